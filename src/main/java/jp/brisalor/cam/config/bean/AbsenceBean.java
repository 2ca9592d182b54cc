/*
 * Holds absence-mode settings: a message map, whether and after how many minutes absence turns on
 * automatically, the status string to apply, and whether to turn it on at start. One instance is
 * loaded through XMLPersistence on first request, topped up with default messages and cached in a
 * static field. Changes are written back through XMLPersistence.store.
 */
package jp.brisalor.cam.config.bean;

import app.util.CollectionsUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.brisalor.cam.config.XMLPersistence;

/**
 * AbsenceBeanクラス
 */
public class AbsenceBean {
	public static String ABSENCE_STR = "不在";
	private static AbsenceBean absenceBean;
	private LinkedHashMap absenceMsgMap = new LinkedHashMap();
	private boolean autoAbsence = false;
	private int autoMinute = 30;
	private String autoStatus = ABSENCE_STR;//不在モードにするためのステータス文字列
	private boolean autoAbsenceOnStart = false;

	/**
	 * Loads the shared instance, adds one entry, sets the minute count to 60 and writes it back
	 * through XMLPersistence.
	 */
	public static void main(String[] args) {
		AbsenceBean bean = AbsenceBean.loadAbsenceBean();
		bean.getAbsenceMsgMap().put("1", "2");
		bean.setAutoMinute(60);
		XMLPersistence.store(bean);
	}
	
	/**
	 * Synchronized so that concurrent first calls load only once. Later calls return the cached
	 * object, so defaults are merged only on that first load.
	 */
	public static synchronized AbsenceBean loadAbsenceBean() {
		if (absenceBean != null) return absenceBean;
		absenceBean = (AbsenceBean) XMLPersistence.load(AbsenceBean.class, true);

		Map map = absenceBean.getAbsenceMsgMap();
		// Defaults are merged only when isExist rejects the loaded map, and the containsKey check
		// leaves any key already present unchanged.
		if (!CollectionsUtil.isExist(map)) {
			LinkedHashMap absDefault = getDafaultMap();
			for(Iterator iter = absDefault.keySet().iterator();iter.hasNext();) {
				String key = (String) iter.next();
				if (!map.containsKey(key)) {
					map.put(key, absDefault.get(key));
				}
			}
		}
		
		return absenceBean;
	}

	/**
	 * Builds a new map on each call, so a caller that changes it affects no other caller.
	 * LinkedHashMap keeps the six entries in insertion order.
	 */
	public static LinkedHashMap getDafaultMap(){
		LinkedHashMap absDefault = new LinkedHashMap();
		absDefault.put("外出中","外出中です。");
		absDefault.put("会議中","会議中です。");
		absDefault.put("来客中","来客中です。");
		absDefault.put("食事中","食事中です。");
		absDefault.put("休憩中","休憩中です。");
		absDefault.put("不在","席をはずしています。");
		return absDefault;
	}
	
	public boolean isAutoAbsence() {
		return autoAbsence;
	}
	public void setAutoAbsence(boolean autoAbsence) {
		this.autoAbsence = autoAbsence;
	}
	public int getAutoMinute() {
		return autoMinute;
	}
	public void setAutoMinute(int autoMinute) {
		this.autoMinute = autoMinute;
	}
	public String getAutoStatus() {
		return autoStatus;
	}
	public void setAutoStatus(String autoStatus) {
		this.autoStatus = autoStatus;
	}
	public LinkedHashMap getAbsenceMsgMap() {
		return absenceMsgMap;
	}
	public void setAbsenceMsgMap(LinkedHashMap absenceMsgMap) {
		this.absenceMsgMap = absenceMsgMap;
	}
	public boolean isAutoAbsenceOnStart() {
		return autoAbsenceOnStart;
	}
	public void setAutoAbsenceOnStart(boolean autoAbsenceOnStart) {
		this.autoAbsenceOnStart = autoAbsenceOnStart;
	}
}
