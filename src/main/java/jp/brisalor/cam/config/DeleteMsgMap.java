/*
 * A persisted list loaded from XMLPersistence on the first getInstance and shared after that; save
 * writes the whole list back.
 */
package jp.brisalor.cam.config;

import java.util.ArrayList;

public class DeleteMsgMap extends ArrayList
{
	private static DeleteMsgMap starLabelMap = null; 
	
	public static DeleteMsgMap getInstance()
	{
		if (starLabelMap == null) {
			starLabelMap = (DeleteMsgMap)XMLPersistence.load(DeleteMsgMap.class, true);
		}
		return starLabelMap;
	}
	
	public synchronized void save()
	{
		XMLPersistence.store(this);
	}
}
