/*
 * Handles a sort-order command for the chat room selected in the chat tree. It stores the new
 * order on the room's UI item. Then, on the event thread, it discards every non-messenger message
 * tab, rebuilds the tabs, reselects the room and sends a packet to the room members' addresses. A
 * separate thread waits one second, expands the chat tree and saves the UI items. Nothing ties
 * that thread to the queued rebuild, so their order rests only on the delay.
 */
package jp.brisalor.cam.ui.swing.actions.chat;

import app.util.RuntimeUtils;

import java.awt.event.ActionEvent;
import java.net.InetSocketAddress;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.UIItem;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/** チャットルームソート */
public class SortChatRoomAction extends CustomAction {

	protected void execute(ActionEvent evt) throws Exception {
		TreePath path = CAMTaskPane.jTreeChat.getSelectionPath();
		if (path != null && path.getLastPathComponent() instanceof ChatRoomNode) {
			final ChatRoomNode node = (ChatRoomNode) path.getLastPathComponent();
			final String name = node.toString();
			String command = evt.getActionCommand();
			// The level is the last character of the action command; for example, a command ending
			// in "3" gives level 3, and a non-digit ending makes parseInt below throw.
			String level = command.substring(command.length() - 1);

			// 変更順序を格納
			final UIItem item = UIItemMgr.get(name);
			item.setSort(Integer.parseInt(level));

			// ソート順序の変更でグループチャットを作り直す
			// 対象ユーザーイベントを投げる
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// メッセージタブを一度破棄する（ただしメッセンジャーは除く）
					JTabbedPane pane = Main.getInstance().getMessageTab();
					// Removing tab i shifts the next tab into slot i, so the index steps back to
					// recheck that slot; messenger tabs are skipped and stay.
					for (int i = 0; i < pane.getTabCount(); i++) {
						try {
							String title = pane.getTitleAt(i);
							if (!UIItemMgr.isMessenger(title)) {
								pane.remove(i);
								i--;
							}
						} catch (ArrayIndexOutOfBoundsException e) {
							break;
						}
					}
					// メッセージタブを再構築
					Main.getInstance().initUIItem();
					// 選択を戻す
					UIUtils.selectPane(name);

					// 再構築後、グループチャットへ入る
					List sendList = node.extractChildrens();
					InetSocketAddress[] address = UDPServer.convAddress(sendList);
					// A packet goes out only when the room's members map to at least one address.
					if (address.length > 0) {
						UDPServer.sendPacket(address, 1L);
					}
				}
			});

			new Thread() {
				public void run() {
					RuntimeUtils.sleepSec(1);
					CAMTaskPane.expandChat();
					// メッセージタブの情報を保存します。
					UIItemMgr.storeUIItems();
				}
			}.start();

		} else {
			// Shown when nothing is selected or the selected node is not a chat room.
			UIUtils.errorMessage("チャットルームが選択されていません。");
		}
	}
}
