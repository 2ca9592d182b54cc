/*
 * Orders users by sort level, higher level first before isAsc: levels 3 and 1 give -1 times isAsc.
 */
package jp.brisalor.cam.ipmsg.usercomp;

import jp.brisalor.cam.ipmsg.User;

public class SortLevelSorter extends Sorter {

	public SortLevelSorter() {
		super();
		this.name = "優先順位";
	}

	public int compare(User u1, User u2) {
		if (u1.getSortLevel() < u2.getSortLevel())
			return 1 * this.isAsc;
		else if (u1.getSortLevel() > u2.getSortLevel())
			return -1 * this.isAsc;
		return 0;
	}

}
