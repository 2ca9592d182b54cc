package jp.brisalor.cam.config.bean;

/**
 * Holds only an ID and a save-date string; neither is checked or parsed here, so both stay null
 * until set.
 */
public class CommonScheduleDeleteBean {

	/** カレンダーBeanID */
	private String calendarBeanID;
	/** カレンダー保存日時ファイル */
	private String saveDate;
	
	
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
}
