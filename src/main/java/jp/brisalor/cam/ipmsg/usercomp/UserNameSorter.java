/*
 * Orders users by user name, scaled by isAsc; an exception such as a null name ranks the pair
 * equal.
 */
package jp.brisalor.cam.ipmsg.usercomp;

import jp.brisalor.cam.ipmsg.User;

public class UserNameSorter extends Sorter {

	public UserNameSorter() {
		super();
		this.name = "ユーザ名";
	}

	public int compare(User u1, User u2) {
		try {
			return u1.getUserName().compareTo(u2.getUserName()) * this.isAsc;
		}
		catch( Exception ex) {
			//Null文字を考慮
			return 0;
		}
	}

}
