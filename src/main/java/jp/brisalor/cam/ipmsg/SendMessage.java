/*
 * Sends one message to a list of users over UDP and records a result for each recipient. The
 * static sendUsers decides whether encryption applies, then builds one SendMessage per recipient
 * and calls send, which delegates to _send. _send builds the packet and may encrypt it with the
 * recipient's cached or newly requested public key. It then blocks on the instance monitor until
 * notification or setPublicKey wakes it or the retries run out, and finally tries an XML fallback
 * over TCP. The nested SendMessageTCP handles the receiving end of that fallback.
 */
package jp.brisalor.cam.ipmsg;

import app.common.ErrorHandler;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.msgstatus.MessageStatusMgr;
import jp.brisalor.cam.server.ForwardLogUDP;
import jp.brisalor.cam.server.FunctionDef;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.SwingUIListener;
import jp.brisalor.cam.ui.swing.UIItem;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.XMLSend;
import jp.brisalor.cam.xmlaction.XMLSendHandler;

/**
 * Message送信のハンドラ。
 *  
 */
public class SendMessage {
	private static final Logger logger = Logger.getLogger(SendMessage.class
			.getName());

	/**
	 * Set by notification or setPublicKey under this object's monitor; the wait loops in _send and
	 * recvPublicKey read it after each wait to tell a reply from a timeout.
	 */
	private boolean notified;

	/**
	 * Stays true with the two-argument constructor; sendUsers passes the value it computed for the
	 * whole batch.
	 */
	private boolean encryptMsg = true;

	private Message msg;

	private User user;

	// ユーザに対応する暗号化クラス。
	private IPMCipher cipher;

	/**
	 * Number of send-and-wait rounds in both _send and recvPublicKey.
	 */
	private static int limit = CAMConst.limit;

	/**
	 * Milliseconds each round waits through Object.wait.
	 */
	private static long timeout = CAMConst.timeout;

	/**
	 * 送信処理.
	 * 
	 * @param msg
	 * @param users
	 */
	static public void sendUsers(Message msg, List<User> users) {

		MessagePanel.msgIDs.put(msg.getMsgID(), msg);

		// Encryption starts on and is turned off for a non-messenger panel whose node is a public
		// chat room, and for more than 30 recipients.
		boolean encryptMsg = true;
		if (!UIItemMgr.isMessenger(msg.getPanelName())) {
			// メッセンジャー以外
			Iterator<User> iter = users.iterator();
			while (iter.hasNext()) {
				User user = iter.next();
				// The same Message object goes to every recipient, so one UTF-8-capable user
				// switches the whole message to UTF-8.
				if (user.isUTF8OPT()) {
					msg.setUTF8OPT(true);
					break;
				}
			}

			UIItem item = UIItemMgr.get(msg.getPanelName());
			if (item != null && item.getNode() != null) {
				if (item.getNode() instanceof ChatRoomNode) {
					ChatRoomNode chatnode = (ChatRoomNode) item.getNode();
					encryptMsg = !chatnode.isPublic();
				}
			}
		}

		if (users.size() > 30) {
			// 送信先の人数が30人を超える場合は暗号化しない
			encryptMsg = false;
		}

		for (int i = 0; i < users.size(); i++) {
			User user = users.get(i);

			SendMessage sender = new SendMessage(msg, user, encryptMsg);

			// Offline users are not contacted; they get a failed result and save type 1, the same
			// save type a failed send gets.
			if (user.isOffline()) {
				msg.addResult(sender.createSendResult(false));
				MessageStatusMgr.setSaveType(msg.getMsgID(), user.getUserId(),
						1);
			} else {
				boolean ret = sender.send();
				if (ret) {
					msg.addResult(sender.createSendResult(ret));
					MessageStatusMgr.setSentTime(msg.getMsgID(), user
							.getUserId());
				} else {
					// A failed send gets a result marked abnormal, which separates it from an
					// offline recipient whose result is also false.
					msg.addResult(sender.createSendResultAbnormalStatus());
					MessageStatusMgr.setSaveType(msg.getMsgID(), user
							.getUserId(), 1);
				}
				// 送信先ユーザを上にもってくる。
				if (!"共有チャット".equals(msg.getPanelName())
						&& !RuntimeUtil.isRunningServerMode()) {
					user.raisePriority();
				}
			}
		} // for(users)

		// 履歴に保管。
		if (!msg.isOfflineSendAuto()) {
			// History and forwarding run once per call, after all recipients, and both are skipped
			// for automatic offline resends.
			LoggingMsg.write(msg);
		}
		// UDPでフォーワードする。
		if (FunctionDef.forwardLog() && !RuntimeUtil.isRunningServerMode()
				&& !msg.isOfflineSendAuto()) {
			ForwardLogUDP.forwardServer(msg);
		}
	}

	/**
	 * コンストラクタのメッセージを送信する。
	 * 
	 * @param msg
	 * @param _user
	 */
	public SendMessage(Message msg, User _user) {
		this.msg = msg;
		user = _user;
	}

	/**
	 * コンストラクタのメッセージを送信する。
	 * 
	 * @param msg
	 * @param _user
	 * @param encryptMsg
	 */
	public SendMessage(Message msg, User _user, boolean encryptMsg) {
		this.msg = msg;
		user = _user;
		this.encryptMsg = encryptMsg;
	}

	/**
	 * On failure the user's cached public key is dropped, so the next send requests a fresh one,
	 * and the user is taken offline through changeStatusOffline.
	 */
	public boolean send() {

		boolean ret = _send();
		if (!ret) {
			LoggerMan.getLogger().warning(
					"Send failure. id=" + msg.getMsgID() + "length="
							+ msg.getMessage().length() + " user="
							+ StringUtil.mask(user.getUserId()) + " "
							+ user.getIpAddress());
			UDPServer.publicKeys.remove(user.getUserId());

			changeStatusOffline();
		} else {
			LoggerMan.getLogger().info("Send success.");
		}
		return ret;
	}

	/**
	 * 指定されたユーザに指定のメッセージを送信する。
	 * 
	 * 相手から返信されるまで待機する。規定の時間を経過しても返信が無い場合は失敗。
	 * 
	 */
	private boolean _send() {
		if (!user.isUserChatAndMessenger()) {
			// メッセンジャー以外の場合は改行コードをLFに統一
			msg.message = StringUtil.replace(msg.message, "\r\n", "\n");
		}

		// パケット作成。
		Packet pack = new Packet(msg);

		try {
			pack.setPacketNumber();

			if (!msg.isOpened()) {
				// 未読の場合は既読受信用にIDリストに追加
				MessagePanel.packid_msgid_links.put(pack.getId() + "", msg
						.getId()
						+ "");
			}

			// コマンド作成。
			pack.setSendMsgCommand(msg, user);
			// 添付ファイルが有る場合は送信(受信)の許可をとる。
			if (msg.hasAttachment()) {
				// Permission is granted before waiting; the catch block below withdraws it if an
				// exception occurs and the command has the 0x200000 bit set.
				TCPServer.addPermission(pack.id, msg.getAttachments(), user
						.getUserId());
			}

			// 返信待ちスレッドIDリストに登録。
			UDPServer.addSendWaitList(pack, this);

			// 暗号化対象の場合は公開鍵で暗号化します。
			if (isEncrypt(user, msg)) {
				if (logger.isLoggable(Level.CONFIG)) {
					// 暗号化なし状態を表示
					byte[] rawData = pack.getBytes();
					logger.config("暗号化前送信データ:" + new String(rawData));
				}

				// With no cached key, recvPublicKey blocks on this same monitor and fills cipher
				// through setPublicKey; if it times out, the send fails before any message packet
				// goes out.
				cipher = UDPServer.publicKeys.get(user.getUserId());
				if (cipher != null) {
					// ok
				} else {
					// nok
					logger.config(user.getUserId()
							+ "でキャッシュされた公開鍵が無いため取得します。");
					if (recvPublicKey()) {
						// ok
					} else {
						return false; // 公開鍵を取得できない場合は送信失敗
					}
				}

				// On success the data is replaced by ciphertext and a flag bit is OR-ed into the
				// command; on any exception the data stays plain, the user is marked as not
				// supporting encryption, and the packet is still sent unencrypted.
				try {
					pack.data = cipher.encrypt(pack.data, pack.getEncoding());
					logger.config("暗号化後送信データ:" + pack.data);
					pack.command |= 0x400000L;
					msg.encryptMethod = "Blowfish/CBC/PKCS5Padding";
					/*
					 * 暗号化添付ファイル用の共通鍵を暗号化
					 */
					if (msg.hasEncriptFile()) {
						// The one-time attachment key is encrypted with the same cipher and added
						// as a separate property.
						String key = msg
								.getGeneralProperty("PARAM_ONETIME_KEY");
						key = cipher.encrypt(key, pack.getEncoding());
						msg.addGeneralPurposes("PARAM_ATT_KEY", key);
					}
				} catch (Exception e) {
					logger.info("暗号化できませんでした。:" + e.toString());
					user.setEncryptopt(false); // 暗号化非対応に設定
					if (!user.isUserChatAndMessenger()) {
						IPMessenger.addNonSupportCipher(user.getUserId());
					}
				}

			}

			pack.setRecvUserId(user.getUserId());

			// 補足情報をセットします。
			pack.addGeneralPurposes(msg);

			// The bytes are built once and resent unchanged in every retry round and in the TCP
			// fallback.
			byte[] rawData = pack.getBytes();

			// スレッドオブジェクト内で待機する。
			synchronized (this) {
				// Each round sends and waits up to timeout ms. Only after the first miss, a
				// command-1 packet goes to the user's IP and the thread sleeps two seconds. With
				// limit 3, the user gets up to three copies over about 3 × timeout ms plus 2 s.
				for (int i = 0; i < limit; i++) {
					UDPServer.send(rawData, user.getAddress());
					// 返信結果待ち。
					wait(timeout);
					if (notified) {
						// 受信してネットワーク送信待ちから復帰した。
						logger.config("送信待機から復帰完了");
						return true;
					}
					if (i == 0) {
						logger.info("send BR_ENTRY.");
						UDPServer.sendPacket(user.getIpAddress(), 1L);
						RuntimeUtils.sleepSec(2);
					}
					logger.info("send retry=" + i);
				}
			}

			// 最後にXML送信を試みる。
			if (user.isAboveVersion("2.57.35")
					&& UserManager.isLastUpdatedTimeWithin(user.getUserId(),
							3600)) {
				try {
					String data = StringUtil.byteToStringHex(rawData);
					String ret = XMLSendHandler.send("SEND_MESSAGE_TCP", data,
							user);
					logger.info("SEND_MESSAGE_TCP ret=" + ret);
					if ("1".equals(ret)) {
						return true;
					}
				} catch (Exception e) {
					logger.info("SEND_MESSAGE_TCP error");
					ErrorHandler.dispose(e);
				}
			}
			// タイムアウトによりエラー
			logger.warning("send timeout user="
					+ StringUtil.mask(user.getUserId()) + " "
					+ user.getIpAddress());
			return false;

		} catch (Exception e) {
			ErrorHandler.dispose(e);
			if ((pack.command & 0x200000L) != 0L) {
				TCPServer.removePermission(pack.id);
			}
			MsgDialog
					.showErrorMessage(user.getUserName()
							+ "への送信に失敗しました。\n"
							+ "対象ユーザを選択し右クリック「選択ユーザ最新表示」を行い、\n"
							+ "再送信してください。");
			return false;
		} finally {
			// Runs on every exit, including the early return when no public key could be obtained.
			UDPServer.removeSendWaitList(pack);
		}

	}

	/**
	 * 指定したメッセージ、ユーザが暗号化の対象か判断.
	 * 
	 * 暗号化オプションが有効で、指定したユーザが暗号化に対応しており、送信が暗号化対象である場合は暗号化をします.
	 * 
	 * @param user
	 * @param msg
	 * @return
	 */
	private boolean isEncrypt(User user, Message msg) {

		// All three must hold: the global option, the user's capability and the per-batch flag
		// from sendUsers.
		if (!RuntimeUtil.isEncryptopt()) {
			return false;
		}

		if (!user.isEncryptopt()) {
			return false;
		}
		return encryptMsg;
	}

	/**
	 * Wakes the wait in _send. Because the sender holds the monitor until it waits, a call made
	 * before the wait begins is still seen once that wait times out.
	 */
	public synchronized void notification() {
		// スレッドオブジェクト内のwaitから復帰し終了する。
		notified = true;
		notify();
	}

	/**
	 * Requests the recipient's key with command 114, carrying this side's cipher capability as
	 * uppercase hex (255 would be sent as "FF"), and registers the wait under the user ID instead
	 * of a packet.
	 */
	private boolean recvPublicKey() throws InterruptedException, IOException {
		// 送信相手からの暗号化用公開鍵の受信処理を行う。
		logger.info("recvPubKey");
		Packet getPubkeyPacket = new Packet();
		getPubkeyPacket.loginName = msg.loginName;
		getPubkeyPacket.hostName = msg.hostName;
		getPubkeyPacket.command = 114L;
		getPubkeyPacket.setPacketNumber();
		String capability = Long.toString(IPMCipher.getCipherCapability(), 16)
				.toUpperCase();
		getPubkeyPacket.data = capability;

		getPubkeyPacket.setRecvUserId(user.getUserId());
		byte[] rawData = getPubkeyPacket.getBytes();
		UDPServer.addSendWaitList(user.getUserId(), this);

		synchronized (this) {
			for (int i = 0; i < limit; i++) {

				UDPServer.send(rawData, user.getAddress());
				if (logger.isLoggable(Level.CONFIG)) {
					logger.config("userId=" + user.getIpAddress()
							+ "で公開鍵の受信を待機します。");
				}
				// 直列でwaitする。
				wait(timeout);
				if (notified) {
					// Reset so the later wait in _send does not take the key reply for a message
					// acknowledgment.
					notified = false;
					UDPServer.removeSendThread(user.getUserId());
					return true;
				}
				logger.info("recvPubKey retry=" + i);
			}
		}
		// タイムアウトにより終了。
		logger.warning("recvPubKey timeout user="
				+ StringUtil.mask(user.getUserId()) + " " + user.getIpAddress());
		UDPServer.removeSendThread(user.getUserId());
		return false;
	}

	/**
	 * 受信した公開鍵を設定し、待機を解除する。
	 * 
	 * @param cipher
	 */
	synchronized void setPublicKey(IPMCipher cipher) {
		// _send reads cipher right after recvPublicKey returns true.
		this.cipher = cipher;
		notified = true;
		notify();
	}

	public SendResult createSendResult(boolean result) {
		// The OS user name fills the result's loginName, which SendResult.getUserId uses.
		return new SendResult(user.getComputerName(), user.getUserName(), user
				.getOsUserName(), result);
	}

	public SendResult createSendResultAbnormalStatus() {
		SendResult sendResult = this.createSendResult(false);
		sendResult.setAbnormalStatus(true);
		return sendResult;
	}

	/**
	 * 送信失敗時、対象ユーザをオフラインに変える。
	 */
	private void changeStatusOffline() {
		// In server mode only UIUtils.isUserOffline is called and the user list is left alone.
		if (RuntimeUtil.isRunningServerMode()) {
			UIUtils.isUserOffline(user);
			return;
		}
		// Automatic offline resends leave the user's state unchanged.
		Properties p = msg.getGeneralPurposes();
		if (p != null
				&& StringUtil.isExist(p
						.getProperty("OFFLINE_SEND_AUTO"))) {
			// オフライン送信の場合は何もしない
			return;
		}
		// ユーザリスト処理
		user.setOffline(true);
		SwingUIListener.deleteUser(user.getUserId(), false);
		// BR_ENTRYコマンドを１回送信。
		UDPServer.sendPacket(user.getIpAddress(), 1L);
		return;
	}

	/**
	 * TCP経由で受信したメッセージパケットを処理する。
	 */
	public static class SendMessageTCP extends XMLSend {
		@Override
		public String receive(Object receiveObj, User requestUser) {
			try {

				// The body is the hex string sent by the XML fallback; it is decoded and fed
				// through the normal UDP receive path with the requester's address, and "1" or "9"
				// reports the outcome to the sender.
				Packet pack = new Packet(StringUtil.stringToByteHex(receiveObj
						.toString()), requestUser.getAddress());
				IPMessenger.udp.receivePacket(pack);
				return "1";

			} catch (Exception e) {
				ErrorHandler.dispose(e);
				return "9";
			}
		}
	}

}
