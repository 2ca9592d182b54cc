/*
 * Holds one calendar display setting, the schedule mouse-over popup flag, which starts enabled
 * until the setter changes it.
 */
package jp.brisalor.cam.config;

public class CalendarConfig {
	/** スケジュールマウスオーバーポップアップの可否 */
	private boolean mouseOverSchedulePopup = true;

	public boolean isMouseOverSchedulePopup() {
		return mouseOverSchedulePopup;
	}

	public void setMouseOverSchedulePopup(boolean mouseOverSchedulePopup) {
		this.mouseOverSchedulePopup = mouseOverSchedulePopup;
	}
	
}
