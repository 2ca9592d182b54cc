/*
 * Mutable per-user presence record holding an id, a status code and the time that status was set.
 */
package jp.brisalor.cam.config;

public class ObserveState{
	
	// ObserveStateコードID
	public static final String OFFLINE = "__OFFLINE__";
	public static final String ONLINE = "__ONLINE__";
	public static final String ABSENCE = "__ABSENCE__";
	
	public String user_id;
	
	// ステータス
	public String status = OFFLINE;
	/**
	 * Epoch milliseconds at construction; nothing here updates it when status changes.
	 */
	public long changeTime = System.currentTimeMillis();
}
