/*
 * Turns a received message into Swing UI updates in two phases. recv logs the message, fixes its
 * target panel name, records its ID, and drops messages that should not appear: empty echoes,
 * relayed automatic resends, schedule notices the delegate declines, reactions and silent
 * messages. Anything left is written into the panel. recvAfter reads the panel name that recv
 * stored on the message, plays sounds, and queues the repaint, photo fetch, tab blink, balloon and
 * parent-ID step on the event thread. It then shows a sticky note, forwards a log to the server
 * and raises the sender's priority. Both phases read the static config.
 */
package jp.brisalor.cam.ui.swing;

import app.swing.util.SoundUtil;
import app.util.CollectionsUtil;
import app.util.DateUtil;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import images.ImageRegistry;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.msgstatus.MessageStatusMgr;
import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ipmsg.LoggingMsg;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.ForwardLogUDP;
import jp.brisalor.cam.server.FunctionDef;
import jp.brisalor.cam.ui.swing.actions.quickmsg.ReactIconUtil;
import jp.brisalor.cam.ui.swing.calendar.NotifyScheduleDelegate;
import jp.brisalor.cam.ui.swing.dialog.UserPhotoAction;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.util.TaskTrayUtil;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * メッセージ受信<br>
 * メッセージ受信に伴うUI処理を引き受ける
 *
 */
public class RecvMessage {

	static ApplicationConfig config = ApplicationConfig.getInstance();

	/**
	 * プロパティに従ってUIへメッセージを反映する。<br>
	 *
	 * @param message メッセージプロパティ
	 * @return UIへ反映した場合true
	 *
	 */
	public static boolean recv(Message message) {
		LoggerMan.getLogger().info("recv");

		//受信ログに出力
		LoggingMsg.write(message);

		//自動判定
		if (!StringUtil.isExist(message.panelName)) {
			message.panelName = "メッセンジャー";
		}

		// The possibly overridden name is written back onto the message, so recvAfter and the UI
		// lookups later see the same panel name.
		message.panelName = UIItemMgr.shouldOverridePanelNameWithTabUser(message.panelName, message);
		UIItem item = UIItemMgr.get(message.panelName);//各ユーザーの場合と常駐の場合がここで判定

		// Messages for panels with no UI item are ignored.
		if (item == null) return false;

		//メッセージIDを登録
		if (message.messageType != -1) {
			// A messageType of -1 skips registration. Otherwise the ID is registered even when the
			// message is dropped further down, for example as an empty echo or a reaction.
			MessagePanel.msgIDs.put(message.getMsgID(), message);
		}

		MessagePanel panel = item.getPanel();
		if (panel == null) return false;
		// A message is dropped only when the text is empty and there is no attachment. An
		// attachment alone is enough to display.
		if (!StringUtil.isExist(message.getMessage()) && !message.hasAttachment()) {
			return false;//再送などの場合のエコー更新では空表示になるため非表示
		}

		//リアルタイム自動送信の場合は送信時にメッセージが表示済みなので二重表示を抑制する
		//１対１のもののみ
		if (RuntimeUtil.isServerAvailable() && message.isOfflineSendAuto()) {
			String pMsgId = message.getGeneralProperty("OFFLINE_SEND_PMSGID");
			if (!StringUtil.isExist(pMsgId)) {
				pMsgId = message.takeParentMsgId();//フィールドからの取得も試みる
			}
			String toUserId = message.getGeneralProperty("FORWARD_TO_USERID");
			// Suppression needs a recipient ID, a parent ID from either source, and a sender that
			// UserManager treats as the server. Instead of showing the message, the sent time is
			// recorded against the parent message and the recipient.
			if (StringUtil.isExist(toUserId) && StringUtil.isExist(pMsgId) && UserManager.isServer(message.getUserId())) {
				//リアル自動送信の場合はサーバ以外から表示済みなので出さない
				//送信時間を更新しておく
				MessageStatusMgr.setSentTime(pMsgId, toUserId);
				return false;
			}
		}

		// Actions "0" and "1" are schedule reservations. For class 2 the first attachment is
		// downloaded to a file name made unique by the current time.
		if ("0".equals(message.getScheduleReserveAction()) || "1".equals(message.getScheduleReserveAction())) {
			//予定予約処理
			if (message.getMessageClass() == 2) {
				//ファイルは一旦パスを取得して物理ファイル
				String path = Main.getInstance().getWorkPath() + File.separator + "schedule" + "_rcv_" + System.currentTimeMillis() + ".xml";
				//ネットから同期で取得 自動受信
				Message msg = message;
				// The same path is then given to NotifyScheduleDelegate, so it receives the file
				// this call has just written.
				PanelWriter.autoDownload(msg, (AttachedFile)message.getAttachments().get(0), new File(path));
				//予定更新に通知する
				NotifyScheduleDelegate.addCommonScheduleReservation(
					UserManager.get(message.getUserId()),
							msg.getScheduleReserveAction(), path, msg);
			}
		} else if (StringUtil.isExist(message.getScheduleReserveAction())) {
			//共有予定の通知処理 プロパティがなければ無視
			String calendarBeanID = message.getGeneralPurposes().getProperty("COMMON_SCHEDULE_BEAN_ID");
			// Other actions need a schedule bean id, or the message is dropped.
			if (!StringUtil.isExist(calendarBeanID)) {
				LoggerMan.getLogger().warning("COMMON_SCHEDULE_BEAN_ID is null");
				return false;
			}
			String notifyUserid = message.getUserId();
			String action = message.getScheduleReserveAction();
			// If the delegate returns false, the message is not shown. If it returns true,
			// processing continues to the reaction and display steps.
			boolean doAfter = NotifyScheduleDelegate.notifyCommonSchedule(calendarBeanID, notifyUserid, action, message);
			if (!doAfter) {
				return false;
			}
		}

		//リアクションアイコンの受信は元メッセージのアイコン表示を更新する
		final String reactMsgId = message.getGeneralProperty("REACT_MSGID");
		if (StringUtil.isExist(reactMsgId)) {
			// The icon update runs later on the event thread, while recv returns false at once.
			// The message is therefore never written as a normal entry. REACT_DELETE "1" removes
			// the stored icon before the display is refreshed; any other value adds the icon.
			SwingUtilities.invokeLater(new Runnable() { public void run() {
				if ("1".equals(message.getGeneralProperty("REACT_DELETE"))) {
					MessageStatusMgr.removeReactIcon(reactMsgId, message.getGeneralProperty("REACT_ICON"), message.getUserId());
					ReactIconUtil.updateReactIcon(reactMsgId, message, message.getUserId(), panel, false);
				} else {
					ReactIconUtil.addReactIcon(reactMsgId, message, message.getUserId(), panel, false);
				}
			}});
			return false;
		}

		//**********************************************
		//Rcv ⇒ UIへの反映
		//**********************************************
		if (message.isSilent()) return false;

		//未初期化チャットはここで初期化
		if (!UIItemMgr.isMessenger(item) && !UIItemMgr.isInitChat() && !SaveWindow.getLocation().isAddChat()) {
			// A chat is initialised only when the panel is not the messenger, chats are not yet
			// initialised, and the saved window location is not in add-chat mode.
			UIItemMgr.initChat();
		}

		//メッセージを反映
		PanelWriter.writeRecvMsg(message, item);
		return true;
	}

	//受信後
	public static void recvAfter(final Message message) {
		//UIに登録されていないパネル宛は何もしない
		if (!UIItemMgr.getUIItems().containsKey(message.panelName)) {
			return;
		}

		//受信完了のサウンドを鳴らす
		if (config.isEnableBeep()) {
			// The beep and the sound file are independent settings. The file plays only if it
			// exists on disk, so a missing path is skipped silently.
			Toolkit.getDefaultToolkit().beep();
		}
		if (config.isEnableSound() && new File(config.getSoundFilePath()).exists()) {
			SoundUtil.startSound(config.getSoundFilePath());
		}

		//受信処理実行
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			// The item is looked up again inside the runnable. The containsKey check at the top of
			// recvAfter guards this lookup.
			UIItem item = UIItemMgr.get(message.panelName);
			MessagePanel panel = item.getPanel();
			panel.repaint();

			//サーバーからの自動再送フィードバックの場合は何もせずリターン
			if (message.isOfflineSendAuto() && UserManager.isServer(message.getUserId())) {
				// Server feedback for automatic resends still gets the repaint but nothing else:
				// no photo fetch, blink, balloon or parent change.
				return;
			}

			//プロフィール写真の取得
			String photoHash = message.getGeneralProperty("PARAM_PHASH");
			UserPhotoAction.getUserPhoto(message.getUserId(), photoHash, null);

			//アイコン通知
			UIUtils.blinkTabIcon(message.getPanelName());

			//風船を出す
			showBalloon(message);

			//入力中の場合は親指定しない
			if (StringUtil.isExist(Main.getInstance().getInputPanel().getJTextPane().getText())) return;

			//表示中のチャットの場合は受信メッセージを親指定にする
			if (!UIItemMgr.isChat(message.getPanelName()) || !UIUtils.getActiveRightTabPaneName().equals(message.getPanelName())) return;

			// This step is reached only if the input box is empty and the message belongs to a
			// chat that is the active right-hand tab.
			InputPanel.giveParentMsgId(message, true);
		}});//受信処理実行

		//***************************************
		//付箋表示
		//画面の真ん中あたり
		//***************************************
		if (message.isFusenSend()) {
			Main main = Main.getInstance();
			Rectangle screen = main.getGraphicsConfiguration().getBounds();
			// Centers about 180px left of middle, with a random 0–49px shift so repeated notes do
			// not stack exactly. A 1920px screen at x 0 gives x from 780 to 829.
			int x = (screen.x + screen.width/2) - 180 + (int)(Math.random()*50);//ランダムオフセット
			int y = (screen.y + screen.height/2) - 150;
			Fusen.show(message, x, y, Fusen.fusenSendColor, true);
		}

		//受信をサーバーにログ送信
		//Messengerのみ、接続先のサーバーバージョン以上のみ
		if (FunctionDef.forwardLog()) {
			// The log is forwarded only for messenger panels, only when this process is not
			// running in server mode, and only when the connected server passes the 2.40.01 check.
			if (UIItemMgr.isMessenger(message.panelName) && !RuntimeUtil.isRunningServerMode()) {
				if (RuntimeUtil.isServerAvailable("2.40.01")) {
					ForwardLogUDP.forwardServer(message);
				}
			}
		}

		//ユーザーリストの優先順位を繰り上げる
		if (!"共有チャット".equals(message.getPanelName())) {
			// Messages from an unknown user ID are skipped without error.
			User user = UserManager.get(message.getUserId());
			if (user != null) {
				user.raisePriority();
			}
		}
	}

	//風船通知
	private static void showBalloon(Message message) {
		//メッセンジャー、または自分以外からの受信の場合に表示する
		if (UIItemMgr.isMessenger(message.panelName) || !RuntimeUtil.getUserId().equals(message.getUserId())) {
			//新着メッセージ到着小窓
			//1タイトル
			//2本文（受信時刻、送信者名、封書有無、メッセージ部）
			String confirmName = UIItemMgr.getMessengerRealName(message.panelName);
			// The title uses the messenger's real name looked up from the panel name.
			String title = "「" + confirmName + "」" + "で受信";
			StringBuffer sb = new StringBuffer();
			//時刻は必須
			sb.append("受信時刻 ： "+DateUtil.toStringDate(message.getLocalTime(), "HH時mm分ss秒"));
			if (config.isBalloonUserIndication()) {
				sb.append("\n送信者 ： " + message.userName);
			}
			if (config.isBalloonSealedView()) {
				sb.append("\n封書 ： " + (message.isOpened()? "無" : "有"));
			}
			if (config.isBalloonMsgHeadingView()) {
				String heading = message.getMessage();
				// With a count of 20, a longer body becomes its first 20 characters plus "...".
				if (heading.length() > config.getBalloonMsgHeadingCount()) {
					heading = heading.substring(0, config.getBalloonMsgHeadingCount()) + "...";
				}
				sb.append("\nメッセージ ： " + heading).append('\n');
			}

			String balMsg = sb.toString();
			int c = StringUtil.getCharMatchCount(balMsg, '\n');//2行は見栄えが悪いので抑制
			// Fewer than 3 line breaks gets a leading newline. For example, the time plus sender
			// has 1 break and is padded.
			if (c < 3) {
				balMsg = "\n" + balMsg;
			}
			//風船表示
			if (UIItemMgr.isMessenger(message.panelName)) {
				// Messenger balloons use only the global tray-light setting.
				BalloonView.showMsgBallon(title, balMsg, message.getMsgID());
				if (config.isTrayIconLight()) {
					TaskTrayUtil.onAndOffLight(ImageRegistry.getImageIcon("cam_light.gif"), null, null);
				}
			} else {
				UIItem item = UIItemMgr.get(message.panelName);
				boolean mentionUser = false;
				//自身宛のメンションか判定
				String mentionUserids = message.getGeneralProperty("MENTION_USERS");
				// The mention list is comma separated. The flag is set when it contains "__ALL__"
				// or this user's own ID.
				if (StringUtil.isExist(mentionUserids)) {
					// "__ALL__" mentions everyone.
					if (CollectionsUtil.split(mentionUserids, ",").contains("__ALL__")) {
						mentionUser = true;
					} else {
						ArrayList<String> userids = CollectionsUtil.split(mentionUserids, ",");
						for (String string : userids) {
							if (RuntimeUtil.getUserId().equals(string)) {
								mentionUser = true;
							}
						}
					}
				}
				// The sender name and body are passed joined with no separator.
				BalloonView.showChatBallon(message.panelName, title, balMsg, message.getMsgID(), message.getUserName()+message.getMessage(), mentionUser);
				ChatRoomNode node = (ChatRoomNode) item.getNode();
				// For example, if the global setting is on and the room's setting is off, b
				// becomes false and the tray light is not flashed.
				boolean b = config.isTrayIconLight();
				// Uses the room's setting whenever it differs from the global one.
				if (!Boolean.valueOf(config.isTrayIconLight()).equals(node.isTrayIconLight())) {
					b = node.isTrayIconLight();
				}
				if (b) {
					TaskTrayUtil.onAndOffLight(ImageRegistry.getImageIcon("cam_light.gif"), null, null);
				}
			}
		}
	}

}
