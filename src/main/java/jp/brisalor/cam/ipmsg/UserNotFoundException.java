/*
 * Application-level exception raised when the target user is absent from the list, always with a
 * fixed Japanese message.
 */
package jp.brisalor.cam.ipmsg;

import app.base.AppLevelException;

public class UserNotFoundException extends AppLevelException {
	public UserNotFoundException() {
		super("対象ユーザがリストにいません。");
	}
}
