/*
 * Hands messages for offline recipients to the CAMServer on the client side, and stores those
 * messages for later delivery on the server side. On the client, forwardServer first checks the
 * whole message: total size, whether it holds only files, whether the server can be reached, and
 * whether any file is encrypted. It then loops over the recipients, may ask the user about each
 * one, tags a clone of the message with forwarding properties and sends it as a
 * CMD_FORWARD_MESSAGE packet. Recipients the server accepted, and those the user declined, are
 * removed from the caller's list. On the server, execute turns the packet back into a plain
 * message, queues it for the recipient, may e-mail it, and returns the status code that the
 * client's sendSurely reads.
 */
package jp.brisalor.cam.server;

import app.common.ErrorHandler;
import app.util.BeanUtil;
import app.util.DateUtil;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import jp.brisalor.cam.config.bean.SaveMsgBean;
import jp.brisalor.cam.config.email.DispatchableEmailUser;
import jp.brisalor.cam.config.email.EmailConfig;
import jp.brisalor.cam.config.msgstatus.MessageStatusMgr;
import jp.brisalor.cam.ipmsg.AutoDownloader;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.MessageConst;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.TCPServer;
import jp.brisalor.cam.ipmsg.UDPSecureSend;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.CAMCommand;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.OfflineSend;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 *
 * オフラインユーザ宛てメッセージのCAMServerへの転送と、
 * サーバー側で転送されてきたメッセージの受信処理。
 *
 */
public class ForwardMessage implements CAMCommand, MessageConst {

	/**
	 * Status codes that execute returns and forwardServer reads back; execute also returns "1" for
	 * plain success and "10" when the attachment download fails.
	 */
	public static final String  RETURN_SUCCESS_AND_EMAIL="20";
	public static final String  RETURN_ERROR="10";
	public static final String  RETURN_ERROR_NOUSER="12";

	/**
	 * サーバへメッセージを転送する
	 */
	public static void forwardServer(List offlineUsers, Message _msg) {

		//オフライン送信のONOFF
		if (!FunctionDef.isSendOffline() && RuntimeUtil.isServerAvailable("2.51.01")) return;

		// このメッセージーはクローンしてから、上書ききしない
		Message msg = (Message)BeanUtil.copy(_msg);

		// ans carries the last dialog answer across iterations; it starts at 0, which equals
		// JOptionPane.YES_OPTION, so a recipient reached without any dialog is treated as a yes.
		int ans = 0;
		// Once true, whether set by the conditions in the loop or by the ticked check box, no
		// further dialog is shown and every later recipient reuses the previous ans.
		boolean afterSame = false; //やりとり中以外の明示的送信

		// An empty list returns here with nothing shown.
		if (offlineUsers.isEmpty()) return;

		// Each early return below leaves offlineUsers untouched, so all recipients stay with the
		// caller; the limit is decimal, 10 * 1000000 = 10,000,000 as counted by sumAttachment.
		if (msg.sumAttachment() > 10 * 1000000) {
			MsgDialog.showInfoMessageStop("オフラインユーザへのファイル転送は、\n合計サイズが 10MB 超える場合、CAMServerへは転送されず、\nローカルで保管します。");
			return;
		}

		if (!msg.isFileOnly()) {
			MsgDialog.showInfoMessageStop("フォルダの送信はCAMServerへは転送されず、\nローカルで保管します。");
			return;
		}

		if (!RuntimeUtil.isServerAvailable()) {
			MsgDialog.showInfoMessageStop("CAMServerが認識できないためローカルで保管します。");
			return;
		}

		if (msg.hasEncriptFile()) {
			MsgDialog.showInfoMessageStop(
						"暗号化ファイルは、CAMServerで復号出来ないため、\n"+
						"ローカルで保管します。");
			return;
		}

		// Above 1,000,000 this is only a notice and forwarding still goes ahead.
		if (msg.sumAttachment() > 1 * 1000000) {
			MsgDialog.showInfoMessageStop("CAMServerへ、オフラインユーザ宛てのファイル転送を行います。\nしばらく時間が掛かる場合があります。");
		}

		// 転送メイン開始
		for(Iterator iter=offlineUsers.iterator(); iter.hasNext(); ) {
			User user = (User)iter.next();

			//　チャットの場合　ファイル送信のみの場合　WARNINGメッセージはユーザーに確認しない
			if (!UIItemMgr.isMessenger(msg.getPanelName()) || msg.isSilent() || StringUtil.isExist(msg.getScheduleReserveAction()) )
				afterSame = true;

			// The question is asked only for a messenger panel whose message is not silent and has
			// no scheduled action.
			if (!afterSame) {

				JCheckBox checkBox = MsgDialog.getAfterSameCheckBox();
				ans = MsgDialog.showOptionDialog(Main.getInstance(),
														"メッセージをCAMServerで保管しますか?",
														user.getUserName()+" さんは現在オフラインです。メッセージをCAMServerで保管し自動送信しますか？\n\n"+
														"・「はい」・・・"+user.getUserName()+" さんがオンライン後、CAMServer が自動送信\n"+
														"・「いいえ」・・・メッセージを破棄\n",
														new String[]{"はい", "いいえ" },
														new char[]  {'Y', 'N'},
														null,
														checkBox);
				// A ticked check box makes this answer apply to all remaining recipients without
				// asking again.
				afterSame = checkBox.isSelected();
			}

			// 「いいえ」または、ダイアログを閉じた場合は送信しない。
			if (ans == JOptionPane.NO_OPTION || ans == JOptionPane.CLOSED_OPTION) {
				// A declined recipient gets save type 9 recorded and is removed from the list, so
				// it is neither forwarded nor left to the caller.
				MessageStatusMgr.setSaveType(msg.getMsgID(), user.getUserId(), 9);
				iter.remove();
				continue;
			}

			//メッセージ転記先
			msg.addGeneralPurposes("FORWARD_TO_USERID",   user.getUserId());
			// execute reads FORWARD_TO_USERID back on the server to find the recipient.
			msg.addGeneralPurposes("FORWARD_FROM_USERID", UserManager.currentUser().getUserId());

			//サーバのバージョンによりPARENT_MSGIDの取得方法を切り替える
			if (UserManager.getServer().isAboveVersion("3.01.00")) {
				// Servers at version 3.01.00 or above get the id from takeParentMsgId; older
				// servers get the message's own id.
				msg.addGeneralPurposes("PARENT_MSGID", msg.takeParentMsgId());
			} else {
				msg.addGeneralPurposes("PARENT_MSGID", msg.getMsgID());
			}

			//バッファログの上書きじゃなくて、新たにコマンド記録
			Packet p = new Packet(msg);            	    //新しくPacket作成
			p.setPacketNumber();                  // パケット番号をセットする
			p.addCAMCmdName("CMD_FORWARD_MESSAGE"); // 独自拡張コマンドを追加する。
			p.setSendMsgCommand(msg, user);
			p.addGeneralPurposes(msg); // 汎用パラメータに追加
			// For an unopened message, the packet id also travels as FORWARD_PACKID and is linked
			// to the message id in packid_msgid_links.
			if (!msg.isOpened()) {
				p.addParam("FORWARD_PACKID", p.getId()+"");
				MessagePanel.packid_msgid_links.put(p.getId()+"", msg.getId()+"");
			}
			// Download permission for the attachments is registered under this packet id for the
			// server's user id.
			if (msg.hasAttachment()) TCPServer.addPermission(p.getId(), msg.getAttachments(), UserManager.getServer().getUserId()); //転送専用

			//タイムアウト進捗の計算
			int timeout = 10; //msg only
			// sendSurely gets 3 tries with a timeout of 10, or 30 when files are attached.
			if (msg.hasAttachment()) {
				timeout = 30; // 添付ファイルありの場合
			}

			UDPSecureSend s = new UDPSecureSend();
			String ret = s.sendSurely(p,
										UserManager.getServer().getAddress(),
										3, // トライ回数
										timeout);

			// Only "1" and "20" remove the recipient from offlineUsers; for "12", "10", an unknown
			// code or an empty reply, the recipient stays in the list.
			if ("1".equals(ret)) { //成功
				LoggerMan.getLogger().info( "forwarded msg to server for "+StringUtil.mask(user.getUserId()));
				MessageStatusMgr.setSaveType(msg.getMsgID(), user.getUserId(), 2);

				//チャットメッセージは自動応答メッセージを出さない
				if (!UIItemMgr.isChat(msg.getPanelName()) && !isNotNoticeInfo(msg) && !_msg.isSilent()) {
					String showMsg =  user.getUserName()+"さんは現在オフラインのため、\n"+
					"メッセージをCAMServerへ転送しました。";
					PopupView.showAutoDispose(Main.getInstance().getMessageTab(), showMsg);
				}
				iter.remove();

			} else if ("20".equals(ret)) { //成功メール
				// Same as "1", but save type 3 is recorded instead of 2 and the popup text also
				// mentions e-mail.
				MessageStatusMgr.setSaveType(msg.getMsgID(), user.getUserId(), 3);

				//チャットメッセージは自動応答メッセージを出さない
				if (!UIItemMgr.isChat(msg.getPanelName()) && !isNotNoticeInfo(msg) && !_msg.isSilent()) {
					String showMsg =  user.getUserName()+"さんは現在オフラインのため、\n"+
					"メッセージをCAMServerへ転送しました。\nEmailでも転送済みです。";
					PopupView.showAutoDispose(Main.getInstance().getMessageTab(), showMsg);
				}
				iter.remove();

			} else if ("12".equals(ret)) { //ユーザーがCAMサーバに未登録
				if (!isNotNoticeInfo(msg)) {
					MsgDialog.showInfoMessageStop("CAMServerは "+user.getUserName()+"さんを認識していないため、\nこのメッセージはCAMServerで保管できません。\n「了解」をクリックするとローカルで保管されます。");
				}

			} else if (StringUtil.isExist(ret) && !RETURN_ERROR.equals(ret) ) { //未定義エラー
				// Any other non-empty code except "10" only prints a stack trace and shows no
				// dialog.
				new Exception().printStackTrace();

			} else {  //エラーまたは応答なし
				// Reached for "10" and whenever StringUtil.isExist rejects ret.
				if (!isNotNoticeInfo(msg) ) {
					MsgDialog.showInfoMessageStop("CAMServerへ " +
											user.getUserName()+ "さんへのメッセージを\n" +
											"転送できませんでした。\n"+
											"「了解」をクリックするとローカルで保管されます。");
				}
			}
		}
	}

	/**
	 * 予約送信の種別が "0"、"1" 以外の場合は通知しない
	 */
	public static boolean isNotNoticeInfo(Message msg) {
		// True only for a non-null action other than "0" and "1"; for example, null gives false
		// and notices are shown, while "2" gives true and notices are suppressed.
		String scheduleReserve = msg.getScheduleReserveAction();
		return (scheduleReserve != null &&
				!"0".equals(scheduleReserve ) &&
				!"1".equals(scheduleReserve ));
	}

	/**
	 * サーバー側で転送されてきたを処理する。
	 */
	@Override
	public String execute(Packet pack) {
		// Maps the stored bean to the recipient id and is handed to
		// OfflineSend.addSaveMsgSendWait.
		HashMap absenceDataMap = new HashMap();

		// Replaces the low 8 bits of the command with 0x20 and keeps the rest; for example 0x121
		// becomes 0x120.
		final long command = (pack.getCommand() & 0xFFFFFF00L) | 0x20L; // SENDMSGに変更する。
		pack.setCommand(command);
		// Built after setCommand so the message reflects the changed command.
		Message msg = pack.toMessage();

		//転記先のユーザーID
		final String touserid = msg.getGeneralPurposes().getProperty("FORWARD_TO_USERID");
		final User toUser = UserManager.get(touserid); //送信先ユーザー

		// サーバにユーザ登録されていない場合は処理しない
		if (toUser == null) {
			// forwardServer reads "12" as a recipient the server does not know and keeps that
			// recipient in its list.
			return "12";
		}

		// 添付ファイルがある場合ダウンロードする
		if (msg.hasAttachment()) {
			try {
				// Files are downloaded before anything is queued, so a failure returns "10" and
				// nothing is stored.
				AutoDownloader.downloadFile(msg);
			} catch (Exception e) {
				ErrorHandler.dispose(e);
				return "10"; // エラーのときは、10
			}
		}

		// オフラインデータ保存。オンライン後に送信する。
		SaveMsgBean bean = getMsgBean(msg);
		bean.addUsers(toUser.getUserId());
		absenceDataMap.put(bean, touserid);
		// The message is queued whether or not the recipient is online.
		OfflineSend.addSaveMsgSendWait(absenceDataMap);

		// オフラインを解除したら、配送する
		if ( !toUser.isOffline()) {
			// When the recipient is already online, delivery runs on its own thread so execute can
			// return its status without waiting.
			new Thread(){ public void run() { OfflineSend.send(toUser); } }.start();
		}

		// "20" is returned only if the recipient is in the dispatchable list, the address is
		// dispatchable, the mail is sent and the sender is known at version 2.57.00 or above;
		// otherwise the result is "1", even when the mail went out.
		DispatchableEmailUser dispatchableEmails = DispatchableEmailUser.getDispatchableEmails();
		if (dispatchableEmails.contains(touserid)) {
			EmailConfig config = EmailConfig.getEmailConfig();
			if (config.isDispatchable(toUser.refEmail())) {
				boolean ret = OfflineEmail.semdEmail(config, toUser, msg);
				if (ret) {
					User fromUser = UserManager.get(msg.getUserId()); //送信元ユーザー
					if (fromUser != null && fromUser.isAboveVersion("2.57.00")) {
						return RETURN_SUCCESS_AND_EMAIL;
					}
				}
			}
		}

		return "1";
	}

	/**
	 * Wraps the message in a SaveMsgBean flagged as forwarded and stamped with the current time;
	 * messenger panels get send type 1 and all other panels get 3.
	 */
	private static SaveMsgBean getMsgBean(Message msg) {
		SaveMsgBean bean = new SaveMsgBean();
		bean.setCreateTime(DateUtil.getStrToday("yyyy/MM/dd HH:mm:ss"));
		bean.setMessage(msg);
		bean.setForwardMessage(true); // これは転送メッセージです。
		if (UIItemMgr.isMessenger(msg.getPanelName())) {
			bean.setSendType(1);
		} else {
			bean.setSendType(3);
		}
		return bean;
	}
}
