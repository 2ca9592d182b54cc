/*
 * Keeps chat-room membership in step with other CAM users over UDP. getChatRoomNameList sends a
 * CMD_GET_CHAT_ROOM query to online peers, one per second. CmdGetChatRoom answers with
 * getMyChatRoomList's name=status list, and CmdAnsChatRoomList applies a received list by adding
 * the sender to or removing them from local rooms, then schedules one save and refresh. Private
 * rooms that are missing locally are fetched by syncPrivateChatRoom over TCP or as
 * CMD_SYNC_CHATROOM over UDP. SyncChatRoomRecv answers that request with the room node serialized
 * as XML, and SyncChatRoomSendRecv rebuilds the room from it.
 */
package jp.brisalor.cam.ipmsg.camcommand;

import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPSecureSend;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.UIItem;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.tree.GroupNode;
import jp.brisalor.cam.ui.swing.tree.JTreeChat;
import jp.brisalor.cam.ui.swing.util.SelectUserRefresh;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * <p>各ユーザが参加しているChatRoomを更新する処理</p>
 * <p>CMD_GET_CHAT_ROOMを使用</p>
 */
public class SyncChatRoom {

	/**
	 * Holds the decoded names of private rooms that a peer reported with status 3. Entries are
	 * only ever added in this file, inside the CmdAnsChatRoomList lock.
	 */
	public static final HashSet noEntryPrivateNames = new HashSet();

	/**
	 * 返答するChatRoomが無い場合に送信するダミーの名称
	 */ 
	public static final String NO_CHAT_ROOM_LIST = "__NO_CHAT_ROOM_LIST";
	
	/** Logger. */
	private static final Logger logger = 
		Logger.getLogger(SyncChatRoom.class.getName());
	
	/** 公開・個人部屋 不参加 */
	private static final int CHAT_STATUS_PUBLIC_OR_PRIVATE_NOT_JOIN = 0;
	
	/** 公開 */
	private static final int CHAT_STATUS_PUBLIC_JOIN = 1;

	/** 個人部屋参加 メンバー内 */
	private static final int CHAT_STATUS_PRIATE_JOIN_EACH_OTHER = 2;

	/** 個人部屋参加 メンバー外 */
	private static final int CHAT_STATUS_PRIATE_JOIN = 3;
	
	/**
	 * Queries every CAM user known to UserManager; the list overload skips oneself and offline
	 * users.
	 */
	public static void getChatRoomNameList() {
		List sendList = UserManager.getCAMUserList();
		getChatRoomNameList(sendList);
	}

	/**
	 * Queries only the users that UserManager.findUserList returns for level 2.
	 */
	public static void getChatRoomNameListLevelMiddle() {
		// ユーザレベル2のユーザに問い合わせる
		ArrayList list = UserManager.findUserList(2);
		getChatRoomNameList(list);
	}
	
	/**
	 * <p>
	 * 参加しているChatRoom一覧を取得する
	 * </p>
	 */
	public static void getChatRoomNameList(final List sendList) {
		// Runs later off the caller's thread because it sleeps one second before each send, so 20
		// online peers take about 20 seconds. One packet object is built once and its bytes are
		// sent to each recipient.
		RuntimeUtils.runLater(new Runnable() {
			public void run() {

				Packet pack = new Packet();
				pack.setUserGroupName();
				pack.setCommand(153L);
				pack.addCAMCmdName("CMD_GET_CHAT_ROOM");
				pack.setPacketNumber();
				pack.setPacketNumber();

				// 検索用に設定
				pack.addParam("CHAT_ROOM_NAME", "ALL");

				for (int i = 0; i < sendList.size(); i++) {
					User user = (User) sendList.get(i);
					if (!user.isOneself() && !user.isOffline()) {
						// 送信
						try {
							Thread.sleep(1000); // 送信間隔を空ける
							byte[] rawData = pack.getBytes();
							UDPServer.send(rawData, user.getAddress());
						}catch(Exception e){
							ErrorHandler.dispose(e);
						}
					}
				}
			}
		});
	}

	/**
	 * Chatルーム一覧取得
	 */
	public static class CmdGetChatRoom implements CAMCommand {

		/**
		 * {@link jp.brisalor.cam.ipmsg.camcommand.CAMCommand#execute(Packet)}
		 */
		public String execute(Packet pack) {
			
			// 送り返す
			User user = UserManager.get(pack.getUserId());
			
			Packet p = new Packet();
			p.setUserGroupName();
			p.setCommand(153L);
			p.addCAMCmdName("CMD_ANS_CHAT_ROOM_LIST");
			p.setPacketNumber();
			
			String list = getMyChatRoomList(pack.getUserId());
			// 空なら相手が2.50.42以上の場合ダミーを設定
			if(!StringUtil.isExist(list) && user != null && user.isAboveVersion("2.50.42")) {
				// The dummy entry __NO_CHAT_ROOM_LIST=0 makes the reply non-empty so the peer
				// still gets an answer; CmdAnsChatRoomList skips that name.
				list = NO_CHAT_ROOM_LIST+"=0";
			}
			
			// With an empty list, older or unknown senders get no reply; the result is "1" either
			// way.
			if(!StringUtil.isExist(list)) return "1";
			logger.config(UserManager.currentUser().getUserName()+" 自分のチャットルームリストを返答 => "+list);

			p.addParam("CHAT_ROOM_LIST", list);
			// Only a sender already known to UserManager gets the list, sent to the packet's
			// source address.
			if (user != null) {
				byte[] rawData = p.getBytes();
				UDPServer.send(rawData, pack.getAddress());
			}
			return "1";
		}

	}
	
	/**
	 * 自分の知っているチャットルームと参加状態のリストをカンマ区切りで返す。
	 * @param fromUserid 
	 * @return ex)A=1,B=0,
	 */
	private static String getMyChatRoomList(String fromUserid) {
		
		// Iterates a copy of the UI item map and skips type-1 items, the item named 共有チャット and
		// non-chat-room nodes. Each kept room adds name=status plus a comma, so a public room A
		// the user is in and a room B they are not in give "A=1,B=0," in map order.
		String format = "%s=%d,";
		Map UIItems = new HashMap(UIItemMgr.getUIItems());
		String ret = "";
		
		Iterator itr = UIItems.keySet().iterator();
		while(itr.hasNext()) {
			String key = (String)itr.next();
			UIItem item = (UIItem)UIItems.get(key);

			if(	item.getType() != 1 && 
				!item.getName().equals("共有チャット") &&
				item.getNode() instanceof ChatRoomNode) {

				ChatRoomNode chatnode = ((ChatRoomNode)item.getNode());
				
				// メンバーに自分がいる場合
				if(chatnode.hasMember(UserManager.currentUser())) {
					
					// Public
					if(chatnode.isPublic()) {
						ret += String.format(format, item.getName(),
								Integer.valueOf(CHAT_STATUS_PUBLIC_JOIN));
						continue;
					}
					
					// Private
					HashSet s = chatnode.getPrivateMemberSet();
					
					// 相手もメンバーに含まれている
					if(s != null && s.contains(fromUserid)) {
						// Status 2: a private room whose private member set lists the asking user.
						ret += String.format(format, item.getName(),
								Integer.valueOf(CHAT_STATUS_PRIATE_JOIN_EACH_OTHER));
						continue;
					}

					// 相手がメンバー外の個人チャットルームは名前を変換して送る
					try {
						// For a private room the asker is not in, the name is sent as its UTF-8
						// bytes run through StringUtil.byteToString with "-"; CmdAnsChatRoomList
						// reverses this with stringToByte.
						String str = StringUtil.byteToString(item.getName().getBytes("UTF-8"), "-");
						ret += String.format(format, str,
								Integer.valueOf(CHAT_STATUS_PRIATE_JOIN));
					}
					// 当処理は使用されないはず
					catch (Exception e) {
						continue;
					}
					
				} else {
					// ステータス 共有チャットが存在するが参加していない
					ret += String.format(format, item.getName(),
							Integer.valueOf(CHAT_STATUS_PUBLIC_OR_PRIVATE_NOT_JOIN));
				}
				
			}
			
		}
		
		return ret;
	}
	
	/**
	 * Applies one peer's list under a class-wide lock, so lists from several peers are processed
	 * one at a time. Changes use the NoUpdateUI helpers and only set isUpdate; the save and tree
	 * refresh run once at the end.
	 */
	public static class CmdAnsChatRoomList implements CAMCommand {
		/**
		 * {@link jp.brisalor.cam.ipmsg.camcommand.CAMCommand#execute(Packet)}
		 */
		public String execute(Packet pack) {

			synchronized (CmdAnsChatRoomList.class) {

				boolean isUpdate = false;
				HashSet publicNames = new HashSet();
				
				String ss = pack.getParam("CHAT_ROOM_LIST");
				logger.config(pack.getUserId()+"さんのチャットルームリストを更新= "+ss);

				String fromUserId = pack.getUserId();
				User syncRemoteUser = UserManager.get(fromUserId);
				// Lists from senders unknown to UserManager are ignored.
				if(syncRemoteUser == null) return "1";
				
				HashMap listMap = new HashMap();
				CollectionsUtil.putToken(listMap, ss, ",");
				
				Iterator itr = listMap.keySet().iterator();
				while(itr.hasNext()) {

					String name = (String)itr.next();
					// ダミーの名称は無視する
					if(NO_CHAT_ROOM_LIST.equals(name)) continue;

					// True when the local node already has the sender as a member; each status
					// case compares the peer's claim with this.
					boolean entryChatSyncUserInSelf = false;

					// 自分側のNode情報
					UIItem item = UIItemMgr.get(name);
					if(item != null) {

						GroupNode node = item.getNode();
						if(node != null && node.hasMember(syncRemoteUser)) {
							entryChatSyncUserInSelf = true;
						}
					}
					
					int param = 0;
					try {
						// A status that is not an integer skips the room; integers other than 0 to
						// 3 match no case and change nothing.
						param = Integer.parseInt((String)listMap.get(name));
					}
					catch(Exception e) {
						continue;
					}

					switch(param) {

						case SyncChatRoom.CHAT_STATUS_PUBLIC_OR_PRIVATE_NOT_JOIN:
							// 相手が参加していないのに自分側で参加扱いなら退出させる
							if(entryChatSyncUserInSelf) {
								isUpdate = true; // 一括更新させる
								UIUtils.leavingChatRoomNoUpdateUI(name, fromUserId);
							}
							break;
						// 参加しているはず
						case SyncChatRoom.CHAT_STATUS_PUBLIC_JOIN:
							// Collected for syncPublicRoom, which afterwards removes the sender
							// from local public rooms missing from this set.
							publicNames.add(name);
							// 共有チャットに存在しないときは再作成する	
							if(!entryChatSyncUserInSelf) {
								isUpdate = true; // 一括更新させる
								UIUtils.addChatRoomNoUpdateUI(name, true, fromUserId);
							}
							continue;
						// 個人チャットルームに参加している
						case SyncChatRoom.CHAT_STATUS_PRIATE_JOIN_EACH_OTHER:

							// 参加済みのものはチェックしない
							if(entryChatSyncUserInSelf) {
								continue;
							}	

							// For a private room unknown here, peers at 2.50.22 or later are asked
							// for the room and nothing more is done now. For older peers the room
							// is created locally with this user, and the sender is then added.
							if(item == null) {
								// 相手から取得して同期する
								if(syncRemoteUser.isAboveVersion("2.50.22")) {
									SyncChatRoom.syncPrivateChatRoom(syncRemoteUser, name);
									continue;
								}
								// 自分側で作成する
								else {
									RuntimeUtils.updateUI(new Runnable() {
										public void run() {
											UIUtils.addChatRoom(name, false, UserManager.currentUser().getUserId(), true, false);
										}
									});
								}
							}
							UIUtils.addChatRoomNoUpdateUI(name, false, fromUserId);
							isUpdate = true;
							break;
						// 個人チャットルームに参加しているが自分は存在しない
						case SyncChatRoom.CHAT_STATUS_PRIATE_JOIN:
							try {
								// Turns the dash-encoded name back into the UTF-8 room name; if
								// decoding fails the set stays unchanged.
								String privName = new String(StringUtil.stringToByte(name, "-"), "UTF-8");
								noEntryPrivateNames.add(privName); // 参加できないRoomに設定
							} catch (UnsupportedEncodingException e) {
							}
							break;
					}
				}
				
				// 公開チャットルーム反映
				boolean ret = syncPublicRoom(syncRemoteUser, publicNames);
				if(ret) isUpdate = true;
				
				// 共有チャットを修正してあれば更新を実施
				if(isUpdate) {
					// The runnable, handed to updateUIMerge with this class name and 60000, stores
					// the UI items and refreshes the chat tree and the selection.
					RuntimeUtils.updateUIMerge(SyncChatRoom.class.getName(), new Runnable() {
						public void run() {
							UIItemMgr.storeUIItems();
							JTreeChat.doRefreshNode();
							SelectUserRefresh.doSelectPaths();
							logger.config("end runSaveThread()");
						}
					}, 60000);
				}

				return "1";
				
			}
			
		}

	}
	
	/**
	 * Removes fromUser from each public room that getLinkChatRoom returns for them but publicNames
	 * lacks, and returns true if any room was left. A peer that reports no public rooms is
	 * therefore removed from all of them; an exception is reported and returns the flag as it
	 * stood.
	 */
	private static boolean syncPublicRoom(User fromUser, HashSet publicNames) {
		
		boolean isUpdate = false;
		try {
			
			List chatrooms = UIItemMgr.getLinkChatRoom(fromUser, true, false);
			logger.config(fromUser.getUserName()+"が参加している Public  = "+CollectionsUtil.entryList(chatrooms, ","));

			Iterator iter = chatrooms.iterator();
			while(iter.hasNext()) {
				ChatRoomNode node = (ChatRoomNode)iter.next();
				String roomName = node.getName();
				if(!publicNames.contains(roomName)) {

					UIUtils.leavingChatRoomNoUpdateUI(roomName, fromUser.getUserId());
					isUpdate = true;
				}
			}
		}catch(Exception e) {
			ErrorHandler.dispose(e);
		}
		
		return isUpdate;
	}
	
	// 個人チャットルームを相手と同期する
	private static void syncPrivateChatRoom(final User user, final String roomName) {
		
		// TCP
		if(user.isAboveVersion("3.01.10")) {
			// Peers at 3.01.10 or later sync over TCP. Older ones get a CMD_SYNC_CHATROOM request
			// through sendSurely on another thread, with 2 and 10 passed as the retry count and
			// timeout.
			SyncChatRoomTCP.sync(user, roomName);
		}
		else {
	
			RuntimeUtils.runLater(new Runnable() {
				public void run() {
	
					// UDPで送信、リトライ回数とタイムアウトを設定
					Packet p = new Packet();
					p.setPacketNumber();
					p.addCAMCmdName("CMD_SYNC_CHATROOM");
					p.addParam("roomName", roomName);
		
					UDPSecureSend s = new UDPSecureSend();
					s.sendSurely(p, new InetSocketAddress(user.getIpAddress(), IPMessenger.port), 2, 10);
				}
			});
		
		}
	}
	
	
	/**
	 * Chatルーム同期問い合わせ処理
	 */
	public static class SyncChatRoomRecv implements CAMCommand {

		/**
		 * {@link jp.brisalor.cam.ipmsg.camcommand.CAMCommand#execute(Packet)}
		 */
		public String execute(Packet pack) {

			String roomName = pack.getParam("roomName");
			UIItem item = UIItemMgr.get(roomName);
			// Returns "9" for an unknown room, a room without a node, or a private room whose
			// member set lacks the requester. Otherwise the node is sent back through forwardObj
			// with one retry and the default timeout of 15, its result is ignored, and "1" is
			// returned.
			if(item == null || item.getNode() == null) {
				return "9";
			}

			// 個人チャットルームはメンバーにのみ送る
			GroupNode reqNode = item.getNode();
			if(reqNode instanceof ChatRoomNode && !((ChatRoomNode)reqNode).isPublic()) {
				HashSet s = ((ChatRoomNode)reqNode).getPrivateMemberSet();
				if(s == null || !s.contains(pack.getUserId())) {
					return "9";
				}
			}

			// 送信・受信ともにリトライ
			UDPForwardUtil.forwardObj(pack.getAddress(),
					"CMD_SYNC_CHATROOM_SEND", item.getNode(), 1);
					
			return "1";

		}

	}
	
	/**
	 * Chatルーム同期があった後の受信処理
	 */
	public static class SyncChatRoomSendRecv implements CAMCommand {

		/**
		 * {@link jp.brisalor.cam.ipmsg.camcommand.CAMCommand#execute(Packet)}
		 */
		public String execute(Packet pack) {

			try {
				// The data must be the XMLEncoder form of a ChatRoomNode. Another type, or a node
				// with no private member set, throws into the catch and no room is created.
				final ChatRoomNode rcvNode = (ChatRoomNode)UDPForwardUtil.recvObj(pack);
				
				final ArrayList members = new ArrayList();

				Iterator iter = rcvNode.getPrivateMemberSet().iterator();
				while(iter.hasNext()) {

					String userid = (String)iter.next();
					User user = UserManager.get(userid);
					// Ids unknown to UserManager are left out of the members used to build the
					// room, but the full id set is still copied onto the node below.
					if(user == null) continue;
					
					members.add(user);
				}
				
				RuntimeUtils.updateUI(new Runnable() {
					public void run() {

						ChatRoomNode node = UIUtils.addChatRoom(
								rcvNode.toString(), false, members, true, false);
						
						node.setPrivateMemberSet(rcvNode.getPrivateMemberSet());
							
						JTreeChat.doRefreshNode();
						// 編集後の保存
						UIItemMgr.storeUIItems();						
						
					}
				}, 100);

			} catch (Exception e) {
				ErrorHandler.dispose(e);
			}

			return "1";

		}

	}
	
}
