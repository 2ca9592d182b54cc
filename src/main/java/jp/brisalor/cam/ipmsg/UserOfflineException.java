/*
 * Application-level exception for an offline user, whose message is supplied by the caller.
 */
package jp.brisalor.cam.ipmsg;

import app.base.AppLevelException;

public class UserOfflineException extends AppLevelException {
	public UserOfflineException(String msg) {
		super(msg);
	}
}
