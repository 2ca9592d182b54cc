/*
 * Forwards a chat or messenger message to a user by email through the SMTP account in EmailConfig.
 * It adds a From line and a footer when the sender is known, and uses the sender's own address as
 * the from-address when one is set. It collects attachment paths and builds a subject that names
 * the messenger or the chat room. Any failure is passed to ErrorHandler and returned as false.
 */
package jp.brisalor.cam.server;

import app.common.ErrorHandler;
import app.util.EmailSender;
import app.util.StringUtil;

import java.util.ArrayList;

import jp.brisalor.cam.config.email.EmailConfig;
import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.UIItemMgr;

public class OfflineEmail {

	/**
	 * User宛のメールを送信する
	 *
	 * @param emailConfig
	 *            メール設定
	 * @param toUser
	 *            宛先ユーザ
	 * @param message
	 *            メッセージ
	 * @return 送信成功の場合はtrue
	 */
	public static boolean semdEmail(EmailConfig emailConfig, User toUser, Message message) {

		try {
			String msg = message.getMessage();

			// The from-address defaults to the SMTP login account and is replaced only when the
			// sender has an email address of their own.
			String fromAdress = emailConfig.getAuthUserEmail();

			User fromUser = UserManager.get(message.getUserId());
			// When the sender id is not known to UserManager, the body is sent unchanged, with no
			// From line or footer, from the SMTP account.
			if (fromUser != null) {

				msg += "\n\nFrom " + fromUser.toString();

				msg += "\n\n--------------------------------------";
				msg += "\n※このメッセージはEmailオフライン転送を有効にしていると受信します";
				if (StringUtil.isExist(fromUser.refEmail())) {
					fromAdress = fromUser.refEmail();
				} else {
					msg += "\n※" + message.getUserName() + "さんがEmailアドレスを設定していないため、このメールに返信出来ません";
				}
			}
			ArrayList<String> attList = null;

			ArrayList attachments = message.getAttachments();
			// attList stays null when the message has no attachments, so EmailSender gets null
			// rather than an empty list.
			if (message.hasAttachment()) {
				attList = new ArrayList<String>();
				for (int i = 0; i < attachments.size(); i++) {
					AttachedFile attached = (AttachedFile) attachments.get(i);
					attList.add(attached.getLocalPath());
				}
			}

			String subject = "[Chat&Messenger] %sで %s さんからメッセージを受信";

			// For example, a message from Alice in chat room "dev" gets the subject
			// "[Chat&Messenger] チャットルーム:devで Alice さんからメッセージを受信".
			if (UIItemMgr.isMessenger(message.getPanelName())) {

				subject = String.format(subject, "メッセンジャー", message.getUserName());
			} else {
				subject = String.format(subject, "チャットルーム:" + message.getPanelName(), message.getUserName());
			}

			EmailSender.sendEmail(
					emailConfig.getSmtpServer(),
					emailConfig.getSmtpPort(),
					emailConfig.isSSL(),
					emailConfig.getAuthUserEmail(),
					emailConfig.getAuthUserPassDec(),
					fromAdress,
					toUser.refEmail(),
					subject,
					msg,
					attList);

			return true;

		} catch (Throwable e) {
			// Any Throwable, including a null toUser or an SMTP error, is caught here, so callers
			// only see false and never an exception.
			ErrorHandler.dispose(e);
			return false;
		}
	}
}
