/*
 * Bundles a request type code with the schedule it applies to, as a bean with a no-argument
 * constructor and getter/setter pairs.
 */
package jp.brisalor.cam.ui.swing.calendar;

import java.io.Serializable;

/**
 * 会議室予約依頼の送信データ（XMLEncoderで送信）
 */
public class ConferenceRoomContainer implements Serializable {

	/** 0:登録 1:変更 2:削除 */
	private int type;

	/** 予約するスケジュール */
	private CalendarBean bean;

	/**
	 * Bean-style decoding creates an empty instance first and then fills it through the setters.
	 */
	public ConferenceRoomContainer() {
	}

	public ConferenceRoomContainer(int type, CalendarBean bean) {
		this.type = type;
		this.bean = bean;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public CalendarBean getBean() {
		return bean;
	}

	public void setBean(CalendarBean bean) {
		this.bean = bean;
	}
}
