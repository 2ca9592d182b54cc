/*
 * Handles a packet announcing a new chat room by first registering the room locally. For a public
 * room it shows a notice balloon if CHAT_NOTICE_TRY is "1", then stops. For a private room it
 * records the listed members and brings the main window forward. It then asks the current user to
 * join, unless that user is already a member. Accepting adds the room as joined and sends an entry
 * packet. Declining sends a leaving packet and deletes the room locally.
 */
package jp.brisalor.cam.ipmsg.camcommand;

import images.ImageRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPChat;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.WindowHandle;

/**
 * チャットルームを作成します。
 * 
 */
public class CmdCreateChatRoom extends CmdUIThread {

	public void updateUI(Packet pack) {
		ChatRoomNode node= null;
		final ChatRoomNode _node;
		final String name = pack.getParam("CHAT_ROOM_NAME");
		final String isPabulicStr = pack.getParam("CHAT_ROOM_ISPUBLIC");
		User u = UserManager.get(pack.getUserId());
		final User user = u;
		// Any value other than "0" counts as public, and so does a missing parameter.
		final boolean isPabulic = !"0".equals(isPabulicStr);
		final boolean isNotice = "1".equals(pack.getParam("CHAT_NOTICE_TRY"));
		// 未だチャットコンポーネントが存在しない場合は、ここでリソースを初期化する
		UIItemMgr.initChatComponent();
		node =UIUtils.addChatRoom(name, isPabulic, pack.getUserId(), false, true);
		if (isPabulic){
			String nitice = pack.getParam("CHAT_NOTICE_TRY");
			if ("1".equals(nitice)) {
				String s = getMessage(name, isPabulic, user);
				BalloonView.showChatOpeBallon("チャットルームが作成されました。", s);
			}
			return;
		}
		if (!isPabulic){
		String privateMembers = pack.getParam("PRIVATE_MEMBER_LIST");
		// PRIVATE_MEMBER_LIST is split on commas, and each token is added to the node as a private
		// member.
		StringTokenizer token = new StringTokenizer(privateMembers, ",");
		while (token.hasMoreTokens()){
			node.addPrivateMember(token.nextToken());
		}
		}
		// Copied into a final variable so the anonymous Runnable below can capture it.
		_node = node;
		WindowHandle.active(Main.getInstance(), new Runnable() {
			@Override
			public void run() {
				// Starts at 0, which equals JOptionPane.YES_OPTION. A user who is already in the
				// room skips the dialog and is treated as having accepted.
				int ans = 0;
				if (!_node.hasMember(UserManager.currentUser())) {
					StringBuilder title = new StringBuilder();
					title.append("プライベートなチャットルームへ招待されました。\n"
							+ "参加しますか？\n\n");
					title.append("ルーム名 ： " + name + "\n");
					title.append("アクセス制限 ： " + (isPabulic ? "公開" : "プライベート")
							+ "\n");
					title.append("作成者 ： " + user + "\n");
					title.append("\n");

					// An always-on-top frame is created only to parent the dialog, so the dialog
					// appears in front of other windows.
					JFrame frame = new JFrame();
					frame.setLocationRelativeTo(null);
					frame.setAlwaysOnTop(true);
					ans = JOptionPane.showConfirmDialog(frame, title
							.toString(), "チャットルームへ招待されました。",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.INFORMATION_MESSAGE, ImageRegistry.getImageIcon("private.gif"));
				}
				if (ans == JOptionPane.YES_OPTION) {
					UIUtils.addChatRoom(name, _node.isPublic(), UserManager
							.currentUser().getUserId(), true, true);
					List sendlist = new ArrayList();
					sendlist.add(user);
					UDPChat.sendEntryChatRoom(_node, isNotice);

					// 設定上はアドオンからチャットルームを表示しない場合は
					// ここでアドオンを表示する。
					WindowLocation l = SaveWindow.getLocation();
					if (!l.isAddChat()) {
						// The menu, the task pane and the saved window layout are updated later on
						// the Swing event thread. The AddChat flag is set to true and saved as
						// part of this.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								JPopupMenu viewMenu = BarFactory.createPopupMenu("addon-menu");
								JMenuItem item = UIUtils.serchMenuItem(viewMenu, "AddChat");
								item.setSelected(true);
								l.setAddChat(true);
						        
								CAMTaskPane.addChatTask();
								CAMTaskPane.expandChat();
								// treeSize
								Main.getInstance().decisionTreeSize();
								SaveWindow.saveWindowLocation();
							}
						});
					}

				} else {
					// Declining sends a leaving packet with false as its flag and then removes the
					// room from the local tree by name.
					UDPChat.sendLeavingChatRoom(_node, false);
					UIUtils.deleteChatRoom(_node.toString());
				}
			}
		});

	}

	/**
	 * 作成通知のメッセージを組み立てます。
	 * 
	 * @param name
	 * @param isPabulic
	 * @param user
	 * @return
	 */
	private String getMessage(String name, boolean isPabulic, User user) {
		// Public rooms get an extra line that explains how to join through the right-click menu.
		String s = "ルーム名 ： " + name + "\n" + "アクセス制限 ： "
				+ (isPabulic ? "公開" : "プライベート") + "\n" + "作成者 ： " + user;
		if (isPabulic) {
			s = s
					+ "\n\n"
					+ "※チャットルームに参加する場合は対象のチャットルームを選択し、右クリックで「このチャットルームに参加」を実行してください。";
		}
		return s;
	}

}
