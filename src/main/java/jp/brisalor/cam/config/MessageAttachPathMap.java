/*
 * Maps each message id to a list of file paths, persisted through XMLPersistence and rewritten in
 * full after each savePath call that gets past the checks.
 */
package jp.brisalor.cam.config;

import app.util.IOUtil;

import java.util.ArrayList;
import java.util.HashMap;

import jp.brisalor.cam.util.CAMUtil;

public class MessageAttachPathMap extends HashMap
{
    private static MessageAttachPathMap attachPathMap = null; 
	
	public static synchronized MessageAttachPathMap getInstance()
	{
		if (attachPathMap == null) {
			attachPathMap = (MessageAttachPathMap)XMLPersistence.load(MessageAttachPathMap.class, true);
		}
		return attachPathMap;
	}
	
	public static void savePath(String msgid, String path) {
		if (msgid == null) return;
		try {
			// Paths that CAMUtil.isFileScheduleFileFromServerReturn accepts are not recorded; if
			// that check throws, the path is recorded anyway.
			if (CAMUtil.isFileScheduleFileFromServerReturn(IOUtil.getFileName(path))) return;
		} catch (Exception e) {
			// do nothing
		}
		if (attachPathMap == null) getInstance();
		ArrayList list = (ArrayList)attachPathMap.get(msgid);
		if (list == null) {
		    list = new ArrayList();
            attachPathMap.put(msgid, list);
		}
		// A duplicate path is skipped, but the map is still saved.
		if (!list.contains(path)) list.add(path);
		attachPathMap.save();
	}
	
	private synchronized void save()
	{
		XMLPersistence.store(this);
	}
}
