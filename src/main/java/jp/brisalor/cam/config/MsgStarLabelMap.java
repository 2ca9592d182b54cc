/*
 * Maps message ids to MsgStarLabel objects persisted through XMLPersistence; looking up an unknown
 * id creates a label, and changeStar toggles the flag and saves the whole map.
 */
package jp.brisalor.cam.config;

import java.util.HashMap;

public class MsgStarLabelMap extends HashMap
{
	private static MsgStarLabelMap starLabelMap = null; 
	
	public static MsgStarLabelMap getInstance()
	{
		if (starLabelMap == null) {
			starLabelMap = (MsgStarLabelMap)XMLPersistence.load(MsgStarLabelMap.class, true);
		}
		return starLabelMap;
	}
	
	public static void changeStar(String msgid) {
		if (starLabelMap == null) getInstance();
		MsgStarLabel msgStarLabel = (MsgStarLabel)starLabelMap.get(msgid);
		msgStarLabel.setStart(!msgStarLabel.isStart());
		starLabelMap.save();
	}
	
	/**
	 * Overloads rather than overrides HashMap.get, so only calls with a String-typed argument
	 * create missing labels; new labels stay in memory until save runs.
	 */
	public MsgStarLabel get(String msgid) {
		MsgStarLabel starLabel = (MsgStarLabel)super.get(msgid);
		if (starLabel == null) {
			starLabel = new MsgStarLabel();
			starLabel.setMsgid(msgid);
			put(msgid, starLabel);
		}
		return starLabel;
	}
	
	public synchronized void save()
	{
		XMLPersistence.store(this);
	}
}
