/*
 * Syncs a shared chat room's node with a peer through a secure XML action. sync asks the connected
 * user for a room by name. The peer's createSendSecureObject answers with its node only when the
 * requester is a member of that room. When the reply arrives, member ids known to UserManager
 * become users, and the room is added, refreshed and stored on the UI thread.
 */
package jp.brisalor.cam.ipmsg.camcommand;

import app.util.RuntimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.UIItem;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.tree.JTreeChat;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.xmlaction.XMLAction;
import jp.brisalor.cam.xmlaction.XMLActionSecure;

/**
 * 共有ChatRoomのNode情報をTCPで同期するためのクラス。3.01.10以上で利用する。
 * 当クラスはサーバとクライアント両方の機能を保有している。
 * @see jp.brisalor.cam.ipmsg.camcommand.SyncChatRoom
 */
public class SyncChatRoomTCP extends XMLActionSecure {

	public static final String AvailableVersion = "3.01.10";

	public String getAvailableVersion() {
		return AvailableVersion;
	}

	public static void sync(User connectUser, String roomName) {

		Properties args = new Properties();
		args.setProperty("roomName", roomName);
		// The error callback is empty, so a failed request leaves the local tree as it was.
		new SyncChatRoomTCP().perform(connectUser, args, new XMLAction.CompleteListener() {
			public void onError(Exception e) {
			}
			public void onComplete(Object ret) {
				final ChatRoomNode rcvNode = (ChatRoomNode)ret;
				final ArrayList members = new ArrayList();
				Iterator iter = rcvNode.getPrivateMemberSet().iterator();
				while(iter.hasNext()) {
					String userid = (String)iter.next();
					User user = UserManager.get(userid);
					// An id with no known user is left out of the members list. It is still kept
					// in the private member set copied below.
					if(user == null) continue;
					members.add(user);
				}
				RuntimeUtils.updateUI(new Runnable() {
					public void run() {
						ChatRoomNode node = UIUtils.addChatRoom(
								rcvNode.toString(), false, members, true, false);
						// Copies the received node's full id set, including any ids skipped above.
						node.setPrivateMemberSet(rcvNode.getPrivateMemberSet());
						// 編集後の保存						
						JTreeChat.doRefreshNode();						
						UIItemMgr.storeUIItems();						
					}
				}, 100);
			}
			
		});
	}
	
	// 要求されたRoom名のRoomNodeを返す
	public Object createSendSecureObject() {
		String roomName = getArgs().getProperty("roomName");
		UIItem item = UIItemMgr.get(roomName);
		if(item == null || item.getNode() == null) {
			// An empty string is sent back when the room or its node is missing, or when the
			// requester is not a member.
			return "";
		}
		User u = getRequestUser();
		// 要求したユーザが参加している場合のみ返す
		if(!item.getNode().hasMember(u.getUserId())) return "";
		return item.getNode();
	}


}
