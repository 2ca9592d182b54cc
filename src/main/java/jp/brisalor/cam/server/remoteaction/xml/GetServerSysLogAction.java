/*
 * Answers a system-log request with a message, not a return value. It builds a message under the
 * server user's name and attaches a log zip when the admin password matches, or sets a refusal
 * text otherwise. The message is sent to requestUser and null is returned.
 */
package jp.brisalor.cam.server.remoteaction.xml;

import java.io.File;

import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.SendMessage;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.remoteaction.AdminXMLAction;
import jp.brisalor.cam.util.RuntimeUtil;

public class GetServerSysLogAction extends AdminXMLAction {

	@Override
	public Object createSendObject() {
		/** SysLogを取得する */
		Message message = new Message();
		message.createSendID();
		message.setPanelName("メッセンジャー");
		message.setCurrentTime();
		message.setOpened(true);

		message.setUserName(UserManager.getServer().getUserName());
		message.setHostName(UserManager.getServer().getComputerName());

		message.setMessageClass(0);

		if(confirmAdminPass()) {
			// System properties are written out before createLogZip runs. Element 1 of its result
			// is taken as the zip path.
			RuntimeUtil.outputSystemProperties(true);
			String zipPath = RuntimeUtil.createLogZip()[1];

			message.setMessage("CAMServerの syslogs ファイルを転送します。");
			File zipFile = new File(zipPath);
			// The zip stays on disk until the JVM exits.
			zipFile.deleteOnExit();
			message.addAttachment(zipFile);
		} else {
			message.setMessage("管理者用のパスワードが異なります。");
		}
		SendMessage sender = new SendMessage(message, requestUser);
		sender.send();
		return null;
	}

	@Override
	public Object receiveAndPerform(Object receiveObj) {
		return receiveObj;
	}
}
