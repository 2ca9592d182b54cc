/*
 * Holds a meeting room's name, maximum user count, note and an untyped list, and rooms compare
 * equal by name alone.
 */
package jp.brisalor.cam.config.conferenceroom;

import java.util.ArrayList;

/**
 * 会議室Bean
 * 
 */
public class ConferenceRoomBean {
	private String name;
	private String maximumUsers;
	private String note;
	private ArrayList calendarBeanList = new ArrayList();

	/**
	 * Casts the argument, so an argument that is not a room throws ClassCastException, and a null
	 * name on this bean throws NullPointerException.
	 */
	public boolean equals(Object obj){
		return this.name.equals(((ConferenceRoomBean)obj).getName());
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getMaximumUsers() {
		return maximumUsers;
	}

	public void setMaximumUsers(String maximumUsers) {
		this.maximumUsers = maximumUsers;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList getCalendarBeanList() {
		return calendarBeanList;
	}

	public void setCalendarBeanList(ArrayList calendarBeanList) {
		this.calendarBeanList = calendarBeanList;
	}
}
