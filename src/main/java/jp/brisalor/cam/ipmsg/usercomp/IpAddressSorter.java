/*
 * Orders users by IP address through compareTo on getIpAddress, with the result multiplied by
 * isAsc.
 */
package jp.brisalor.cam.ipmsg.usercomp;

import jp.brisalor.cam.ipmsg.User;

public class IpAddressSorter extends Sorter {

	public IpAddressSorter() {
		super();
		this.name = "IPアドレス";
	}

	public int compare(User u1, User u2) {
		return u1.getIpAddress().compareTo(u2.getIpAddress()) * this.isAsc;
	}

}
