/*
 * Copies chat and messenger messages from a client into log files on the server. forwardServer()
 * encrypts the text of a copy of the message, encodes the message as XML and sends it as a
 * CMD_FORWARD_LOG packet on a background thread. On the receiving side, execute() decodes the XML.
 * receive() then decrypts the text and writes it with LoggingMsg under a folder for the current
 * month. Messenger messages go into one file per user and chat messages into one file per panel.
 */
package jp.brisalor.cam.server;

import app.common.ErrorHandler;
import app.util.BeanUtil;
import app.util.DateUtil;
import app.util.IOUtil;
import app.util.StringUtil;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.LoggingMsg;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.SendResult;
import jp.brisalor.cam.ipmsg.UDPSecureSend;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.CAMCommand;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.util.Encrypt;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * <pre>
 * チャットのログをサーバに転送する
 * </pre>
 */
public class ForwardLogUDP
	implements
		CAMCommand {

	/** フォワードログのディレクトリ */
	public static String FORWARD_LOG_DIR = ApplicationConfig.getInstance().getLogDir() + File.separator + "FORWARD_LOGS" + File.separator;
	/** グループログの取り扱い用セパレータ*/
	public static final String SEP_GROUP = "__";

	/**
	 * サーバへログ転送する
	 * @param message
	 */
	public static void forwardServer(final Message message) {
		// Older servers get no forwarded logs at all.
		if (!RuntimeUtil.isServerAvailable("2.40.01")) {
			return;
		}

		// The send runs on its own thread, so the caller is not blocked while the send is retried.
		new Thread() {
			@Override
			public void run() {
				XMLEncoder enc = null;
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				try {
					enc = new XMLEncoder(bs);

					// 暗号化対応
					Message msg = (Message)BeanUtil.copy(message);
					String ss = Encrypt.angou(msg.getMessage());
					msg.setMessage(ss);

					enc.writeObject(msg);

					enc.flush();
					// The encoder is closed before bs is read, because XMLEncoder writes the end
					// of the document on close.
					enc.close();

					Packet p = new Packet();
					p.setPacketNumber();

					p.setData(bs.toString("UTF-8"));
					p.addCAMCmdName("CMD_FORWARD_LOG");
					UDPSecureSend s = new UDPSecureSend();
					s.sendSurely(p, UserManager.getServer().getAddress(), 2, 10);

				} catch (Exception e) {
					ErrorHandler.dispose(e);

				} finally {
					if (bs != null) {
						try {
							bs.close();
						} catch (IOException e1) {
						}
					}
				}

			}

		}.start();

	}

	@Override
	public String execute(Packet pack) {
		XMLDecoder dec = null;
		try {

			User requestUser = UserManager.get(pack.getUserId());
			// Packets from unknown users get an empty reply and are not logged.
			if (requestUser == null) {
				System.out.println("ユーザが存在しない");
				return "";
			}

			String s = pack.getData();

			dec = BeanUtil.newXMLDecoder(s.getBytes("UTF-8"));
			Object receiveObj = dec.readObject();

			receive(receiveObj, requestUser);

		} catch (Exception e) {
			e.printStackTrace();
			// A decode or write failure is printed and still answered with "1", the same reply as
			// a success.
			return "1";

		} finally {
			if (dec != null) {
				dec.close();
			}
		}

		return "1";
	}

	/**
	 * 受信したメッセージを復号してフォワードログへ書き込む
	 *
	 * @param receiveObj
	 * @param requestUser
	 * @return
	 */
	private synchronized static String receive(Object receiveObj, User requestUser) {
		// This method is static and synchronized, so only one received message is written at a
		// time.
		Message msg = (Message) receiveObj;

		// Logs are grouped by the month in which the server receives them, not by the time in the
		// message.
		String dir = FORWARD_LOG_DIR + File.separator + DateUtil.getStrToday("yyyyMM")+File.separator;
		// チャット、メッセンジャー振り分け
		if ( UIItemMgr.isMessenger(msg.getPanelName()) ) {
			// For message class 2, the sender is added as a successful send result before the
			// message is written.
			if ( msg.getMessageClass() == 2) {
				msg.addResult(new SendResult(requestUser.getComputerName(), requestUser.getUserName(), requestUser.getOsUserName(), true));
			}
			
			dir += "メッセンジャー" + File.separator;
			IOUtil.mkdirs(dir);
			
			String group = requestUser.getGroup();
			// With a group, the file is named group__userid.log. For example, id u1 in group Sales
			// gives Sales__u1.log if the name needs no change for the file system. Without a
			// group, the file is userid.log.
			if(StringUtil.isExist(group)) {
				group = IOUtil.getWinLinuxSafeFileName(group);
				dir = dir + group + SEP_GROUP + requestUser.getUserId() + ".log";
			} else{
				dir = dir + requestUser.getUserId() + ".log";
			}
		} else {
			dir += "チャット" + File.separator;
			IOUtil.mkdirs(dir);
			dir = dir + IOUtil.getWinLinuxSafeFileName(msg.getPanelName()) + ".log";
		}
		
		// 暗号化対応
		String s = Encrypt.hukugou(msg.getMessage());
		msg.setMessage(s);

		LoggingMsg.write(msg, dir, false);

		return "1";
	}

}
