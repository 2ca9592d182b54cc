/*
 * Pairs one icon file name with an insertion-ordered String-to-Long map, both reached through
 * plain getters and setters.
 */
package jp.brisalor.cam.config.msgstatus;

import java.util.LinkedHashMap;

public class ReactIconStatus {
	String iconFileName;
	LinkedHashMap<String,Long> userReactTimes = new LinkedHashMap<String,Long>();

	public String getIconName() {
		return iconFileName;
	}
	
	public void setIconName(String iconName) {
		this.iconFileName = iconName;
	}
	
	/**
	 * Returns the stored map itself, so caller edits change this object.
	 */
	public LinkedHashMap<String,Long> getUserReactTimes() {
		return userReactTimes;
	}
	
	/**
	 * Replaces the map outright; a null argument is stored as is.
	 */
	public void setUserReactTimes(LinkedHashMap<String,Long> userReactTimes) {
		this.userReactTimes = userReactTimes;
	}
	
}
