package jp.brisalor.cam.config.bean;

/**
 * Data holder for one schedule notice. All four fields are free strings, nothing is checked here,
 * and unset fields stay null.
 */
public class CommonScheduleNotifyBean {
	/** カレンダーBeanID */
	private String calendarBeanID;
	/** 通知タイプ */
	private String type;
	/** 保存日時ファイル */
	private String saveDate;
	/** 通知対象者ユーザID */
	private String notifyUserid;
	
	
	/**
	 * @return Returns the calendarBeanID.
	 */
	public String getCalendarBeanID() {
		return calendarBeanID;
	}
	/**
	 * @param calendarBeanID The calendarBeanID to set.
	 */
	public void setCalendarBeanID(String calendarBeanID) {
		this.calendarBeanID = calendarBeanID;
	}
	/**
	 * @return Returns the type.
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param type The type to set.
	 */
	public void setType(String type) {
		// Any string is accepted; no list of notify types is enforced here.
		this.type = type;
	}
	/**
	 * @return Returns the saveDate.
	 */
	public String getSaveDate() {
		return saveDate;
	}
	/**
	 * @param saveDate The saveDate to set.
	 */
	public void setSaveDate(String saveDate) {
		this.saveDate = saveDate;
	}
	/**
	 * @return Returns the notifyUserid.
	 */
	public String getNotifyUserid() {
		return notifyUserid;
	}
	/**
	 * @param notifyUserid The notifyUserid to set.
	 */
	public void setNotifyUserid(String notifyUserid) {
		this.notifyUserid = notifyUserid;
	}
}
