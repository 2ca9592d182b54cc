/*
 * Compares users by group for sorting: the presence check decides first, and only when both users
 * have a group does String.compareTo decide, so "Dev" sorts before "Sales" when isAsc is 1.
 */
package jp.brisalor.cam.ipmsg.usercomp;

import app.util.StringUtil;

import jp.brisalor.cam.ipmsg.User;

public class GroupSorter extends Sorter {

	public GroupSorter() {
		super();
		this.name = "グループ名";
	}

	public int compare(User u1, User u2) {
		// Users with a group come first when ascending; isAsc flips every result.
		if (!StringUtil.isExist(u1.getGroup()) && StringUtil.isExist(u2.getGroup()))
			return 1 * this.isAsc;
		else if (StringUtil.isExist(u1.getGroup()) && !StringUtil.isExist(u2.getGroup()))
			return -1 * this.isAsc;
		else if (!StringUtil.isExist(u1.getGroup()))
			return 0;
		return u1.getGroup().compareTo(u2.getGroup()) * this.isAsc;
	}

}
