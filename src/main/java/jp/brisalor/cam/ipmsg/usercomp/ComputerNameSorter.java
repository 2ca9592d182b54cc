/*
 * Orders users by computer name, scaled by isAsc; any exception, such as a null name, ranks them
 * equal.
 */
package jp.brisalor.cam.ipmsg.usercomp;

import jp.brisalor.cam.ipmsg.User;

public class ComputerNameSorter extends Sorter {

	public ComputerNameSorter() {
		super();
		this.name = "コンピュータ名";
	}

	public int compare(User u1, User u2) {
		try {
			return u1.getComputerName().compareTo(u2.getComputerName()) * this.isAsc;
		}
		catch( Exception ex) {
			return 0;
		}
	}

}
