/*
 * Admin-only remote action that sends the user list from UserManager when the admin password check
 * passes, or null when it fails; the receiving side returns the result unchanged.
 */
package jp.brisalor.cam.server.remoteaction.xml;

import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.remoteaction.AdminXMLAction;

public class GetServerAllUserAction extends AdminXMLAction {

	@Override
	public Object createSendObject() {
		if(!confirmAdminPass()) {
			return null;
		}
		return UserManager.getUserList();
	}

	@Override
	public Object receiveAndPerform(Object receiveObj) {
		return receiveObj;
	}
}
