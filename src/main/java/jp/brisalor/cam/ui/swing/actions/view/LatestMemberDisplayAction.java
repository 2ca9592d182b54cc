/*
 * Rebuilds the user tree from scratch and then re-discovers users on the network. execute
 * throttles repeated clicks, while latestDisplay is static and is also called directly by other
 * view actions, which bypasses the throttle. The tree rebuild runs on the caller's thread; the
 * network steps run on a background thread in a fixed order with waits between them.
 */
package jp.brisalor.cam.ui.swing.actions.view;

import app.common.ErrorHandler;
import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.SyncChatRoom;
import jp.brisalor.cam.ui.swing.OfflineSend;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.JTreeChat;
import jp.brisalor.cam.ui.swing.tree.JTreeCommon;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;
import jp.brisalor.cam.ui.swing.util.SelectUserRefresh;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.AcquireOutsideUsersAction;

public class LatestMemberDisplayAction extends CustomAction {

	/**
	 * Selection paths saved at the start of each rebuild, kept static so other code can read them
	 * afterwards.
	 */
	public static TreePath[] msgPaths;

	public static TreePath[] chatPaths;

	/**
	 * 0 at start, so the first run is never throttled; it is updated only when a refresh actually
	 * runs.
	 */
	static long execTime = 0; // 前回実行時刻

	static int interval = 10; // 前回実行から 10秒は連続実行しない

	protected void execute(ActionEvent evt) throws Exception {

		long nowTime = System.currentTimeMillis();
		// 前回実行から interval 秒以内の場合は、処理を行わない
		if (!RuntimeUtil.isDebugMode() && (nowTime - execTime) / 1000 <= interval) {
			MsgDialog.showInfoMessage("最新表示は連続して実行する必要ありません。\nしばらく間隔を空けてください。\n\n"
					+ "必要な場合、ユーザリスト内で対象ユーザを選択後、\n右クリックから「選択ユーザ最新表示」を行ってください。");
			return;
		}

		execTime = nowTime;

		latestDisplay();
	}

	public static void latestDisplay() {
		LoggerMan.getLogger().info("latestDisplay");

		UserManager.save();

		msgPaths = CAMTaskPane.jTreeMsgr.getSelectionPaths();
		if (SaveWindow.getLocation().isAddChat()) {
			// When chat is off, chatPaths keeps its previous value.
			chatPaths = CAMTaskPane.jTreeChat.getSelectionPaths();
		}

		// ユーザ削除
		List dels = new ArrayList();
		// Only User children are removed; other children of the node, such as group nodes, stay.
		List list = Collections.list(JTreeMsgr.msgrNode.children());
		Iterator itr = list.iterator();
		while (itr.hasNext()) {
			DefaultMutableTreeNode element = (DefaultMutableTreeNode) itr
					.next();
			if (element instanceof User) {
				dels.add(element);
			}
		}
		itr = dels.iterator();
		while (itr.hasNext()) {
			DefaultMutableTreeNode element = (DefaultMutableTreeNode) itr
					.next();
			JTreeMsgr.msgrNode.remove(element);
		}

		if (SaveWindow.getLocation().isDisplayGroupUnit()) {
			CAMTaskPane.removeGroupUnitReflash();
		}

		// フォルダクリア
		if (SaveWindow.getLocation().isAddChat()) {
			JTreeChat.commonChatNode.removeAllChildren();
		}

		// Users are cleared and reloaded after the tree nodes are gone, then sorted and refreshed.
		UserManager.clear();
		UserManager.load();

		// アイコンなど更新
		JTreeCommon.sortChildren();
		JTreeMsgr.doRefreshNode();

		new Thread() {
			public void run() {
				try {
					// The 800 ms pause comes before the network steps begin.
					sleep(800);

					JTreeMsgr.expandGroups.clear();
					
					// ENTRY ブロードキャスト
					OfflineSend.duringStart = true;
					SelectUserRefresh.reload = true;
					IPMessenger.brEntry();
					

					if (SaveWindow.getLocation().isAddChat()) {
						// ルームのリスト要求
						SyncChatRoom.getChatRoomNameListLevelMiddle();
					}
					// LOCALのsendlist情報更新
					IPMessenger.sendLocalBroadcastPacket();


					// 待つ
					RuntimeUtils.sleepSec(4);
					

					// ローカル以外のユーザ一覧要求
					AcquireOutsideUsersAction.getExceptLocalUsers();
					// 待つ
					RuntimeUtils.sleepSec(10);

					// オフラインリスト
					OfflineSend.startOfflineSend();

					// 保存ユーザ情報更新
					UserManager.save();


					WindowLocation l = SaveWindow.getLocation();
					if (l.isAddDocShare()) {
						// 共有ドキュメント更新
						CAMTaskPane.updLatestDocs();
					}
				} catch (IllegalStateException e) {
					// IllegalStateException is reported as a port binding problem asking for a
					// restart; any other exception goes only to ErrorHandler.
					ErrorHandler.dispose(e);
					MsgDialog.showErrorMessage("Chat&Messengerが使用するポートでバインドが出来ていません。\n再起動お願いします。");
				} catch (Exception e) {
					ErrorHandler.dispose(e);
				}
			}
		}.start();
	}
}
