/*
 * Keeps the application-wide registry of UIItems keyed by name, loaded from XML when the class is
 * first used and written back by storeUIItems. A second map links each user ID to the group nodes
 * that list that user, so arrival and lookup reach every messenger group and chat room of that
 * user; all access to it locks on that map. The init methods rebuild the messenger tree, chat tree
 * and tabs from the registry and drop entries that no longer apply. A comparator sets the order
 * used by both sorted iterators.
 */
package jp.brisalor.cam.ui.swing;

import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.UIItemMap;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.SyncChatRoom;
import jp.brisalor.cam.ipmsg.usercomp.UserComparator;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.tree.GroupNode;
import jp.brisalor.cam.ui.swing.tree.JTreeChat;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;
import jp.brisalor.cam.ui.swing.tree.MsgrGroupNode;
import jp.brisalor.cam.ui.swing.tree.MsgrRootNode;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class UIItemMgr {
	/**
	 * Registry of UIItem by name, where user tabs are keyed by the user's ID; only storeUIItems
	 * holds a lock (the class lock) while reading it.
	 */
	private static Map UIItems;

	/**
	 * Maps a user ID to a List of GroupNode, and every reader and writer locks on this map; lists
	 * can hold a node more than once and stay in place when emptied.
	 */
	private static Map nodeMembers = new HashMap();

	public static final String MESSENGER_NAME = "メッセンジャー";

	public static final String CHAT_NAME = "チャット";

	public static final String COMMON_CHAT_NAME = "共有チャット";
	
	public static final int MESSENGER = 1;

	public static final int CHAT = 2;
	
	public static final int MESSENGER_USER_TAB = 3;

	static{
		// If loading fails for any reason, the error is reported and a new UIItemMap is used and
		// written out at once, so startup goes on without the saved entries.
		try{
			UIItems = (Map)XMLPersistence.load(UIItemMap.class, true);
		}catch(Throwable e){
			ErrorHandler.dispose(e);
			UIItems = new UIItemMap();
			XMLPersistence.store(UIItems);
		}
	}

	public static boolean isChat(Object obj){
		return !isMessenger(obj);
	}

	/**
	 * このObjectからメッセンジャーのタブかどうか判断する。
	 * @param obj
	 * @return
	 */
	public static boolean isMessenger(Object obj){
		if(obj == null)
			return false;
		String name="";
		if(obj instanceof String){
			name = obj.toString();
		}else if(obj instanceof MessagePanel){
			MessagePanel p = (MessagePanel)obj;
			name = p.getName();
		}else if(obj instanceof Message){
			Message m = (Message)obj;
			name = m.getPanelName();
		}else if(obj instanceof UIItem){
			UIItem item = (UIItem)obj;
			name = item.getName();
		}
		// User tabs also count as messenger, so isChat is false for them and true for null.
		return UIItemMgr.MESSENGER_NAME.equals(name) || isMessengerUserTab(name);
	}
	
	/**
	 * メッセンジャーの名前であるかどうか
	 * @param name
	 * @return
	 */
	public static boolean isMessengerName(String name){
		if(name == null)
			return false;
		
		return MESSENGER_NAME.equals(name);
	}

	/**
	 * 現在選択されているタブがメッセンジャーかどうかを取得する
	 * @return
	 */
	public static boolean isActiveMessenger(){
		return isMessenger(UIUtils.getActiveLeftTabPaneName());
	}
	
	/**
	 * 指定された名前のUIItemを取得します。
	 * @param name
	 * @return
	 */
	public static UIItem get(String name){
		return (UIItem)UIItems.get(name);
	}

	public static MessagePanel getMessagePanel(String name){
		UIItem item = (UIItem)UIItems.get(name);
		if(item != null)
			return item.getPanel();
		return null;
	}
	
	public static boolean containsKey(String name){
		return UIItems.containsKey(name);
	}

	public static void remove(String name){
		UIItems.remove(name);
	}
	
	public static void putItem(String name, int type, MessagePanel panel, GroupNode node){
		UIItem item = new UIItem();
		item.setName(name);
		item.setType(type);
		item.setPanel(panel);
		item.setNode(node);
		putItem(item);
	}
	
	/**
	 * Replaces any entry of the same name, then links each member ID of the node; there is no
	 * duplicate check, so putting the same node twice lists it twice per user.
	 */
	public static void putItem(UIItem item){
		put(item.getName(), item);
		if(item.getNode() != null) {
			Iterator itr = item.getNode().getUserIdList().iterator();
			while(itr.hasNext()){
				linkNodeMembers((String)itr.next(), item.getNode());
			}
		}
	}
	
	private static void put(String name, UIItem item){
		UIItems.put(name, item);
	}
	
	public static boolean isLinkNode(User user){
		synchronized(nodeMembers){
			List list = (List)nodeMembers.get(user.getUserId());
			// Only MsgrGroupNode links count, and only while that node still has the user as a
			// member, so a user linked only to chat rooms gives false.
			if(!CollectionsUtil.isExist(list)) {
				return false;
			}
			try{
				Iterator itr = list.iterator();
				while(itr.hasNext()){
					GroupNode node = (GroupNode)itr.next();
					if(!(node instanceof MsgrGroupNode)) {
						continue;
					}							
					if(node.hasMember(user)) {
						return true;
					}
				}
			}catch(java.util.ConcurrentModificationException e){
				ErrorHandler.dispose(e);
			}
		}
		return false;
	}
	
	public static void linkNodeMembers(String userId, GroupNode node){
		synchronized(nodeMembers){
			List list = (List)nodeMembers.get(userId);				
			if(list == null){
				list = new ArrayList();
			}
			list.add(node);
			nodeMembers.put(userId, list);
		}
	}

	public static void addMessngerNode(User user){
		synchronized(nodeMembers){
			List list  = (List)nodeMembers.get(user.getUserId());
			// ノードリンクが存在しない場合は関係ないノード
			if(list == null) {
				return;
			}
			try{
				Iterator itr = list.iterator();
				while(itr.hasNext()){
					GroupNode node = (GroupNode)itr.next();
					// An existing member is swapped for the new User object; a linked node that
					// lacks the user gets a clone, not the shared instance.
					if(node.hasMember(user)){
						node.replace(user);
					}else{
						// 所属していないが、リンクが存在するのは
						// 以前オフライン缶権者と同じグループだと思われる
						node.add((User)user.clone());
					}
				}
			}catch(java.util.ConcurrentModificationException e){
				ErrorHandler.dispose(e);
			}
		}
	}
	
	public static void removeLink(String userid, GroupNode node){
		synchronized(nodeMembers){
			List list = (List)nodeMembers.get(userid);				
			if(list == null)
				return;
			try{
				Iterator itr = list.iterator();
				while(itr.hasNext()){
					GroupNode n = (GroupNode)itr.next();
					// Matches by node name, not identity, so every link to a node of that name is
					// removed.
					if(n.getName().equals(node.getName())){
						itr.remove();
					}
				}
			}catch(java.util.ConcurrentModificationException e){
				ErrorHandler.dispose(e);
			}
		}
	}

	public static Map getUIItems() {
		return UIItems;
	}
	
	/**
	 * Sorts a copy of the values, so removing through the returned iterator leaves UIItems
	 * untouched; callers that drop items also call remove(name).
	 */
	public static Iterator sortedIterator(){
		Collection collection = UIItems.values();
		
		ArrayList list = new ArrayList(collection);
		Collections.sort(list, itemComparator);
		
		return list.iterator();
	}

	public static Iterator sortedReverseIterator(){
		Collection collection = UIItems.values();
		
		ArrayList list = new ArrayList(collection);
		Collections.sort(list, itemComparator);
		Collections.reverse(list);
		
		return list.iterator();
	}
	
	
	public static void saveSortLevel(){
		// On a separate thread, walks the message tabs left to right and gives consecutive levels
		// from 0 only to titles that have an item. For tabs A, X (no item), B this gives A 0 and B
		// 1, so in the comparator's descending order B then sorts before A.
		new Thread(){
			public void run(){
				JTabbedPane pane = Main.getInstance().getMessageTab();
				int level = 0;
				int count = pane.getTabCount();
				for(int i=0; i < count; i++){
					String title = pane.getTitleAt(i);
					UIItem item = get(title);
					if(item != null){
						item.setSort(level);
						level++;
					}
				}
				storeUIItems();
			}
		}.start();
	}
	
	/**
	 * The saved copy replaces two entries with fresh items: the messenger entry keeps its name,
	 * type 1, thread flag, panel and a new MsgrRootNode; the common chat keeps its panel and
	 * thread flag, and gets a new ChatRoomNode carrying only the copied display, tray, send, log
	 * and keyword settings. Other entries are saved as they are, and the write goes through
	 * storeAsync, with failures only reported.
	 */
	public synchronized static void storeUIItems(){
		LoggerMan.getLogger().info("storeUIItems");
		
		UIItemMap saveMap = new UIItemMap();
		saveMap.putAll(UIItems);
		
		Iterator itr = saveMap.keySet().iterator();
		while(itr.hasNext()){
			String key = (String)itr.next();
			UIItem item = (UIItem)saveMap.get(key);			
			// The messenger entry is matched by key, and the common chat by the item's own name.
			if(key.equals(MESSENGER_NAME)){
				UIItem new_item = new UIItem();
				new_item.setName(key);
				new_item.setType(1);
				new_item.setEnableMessageThread(item.isEnableMessageThread());
				new_item.setPanel(item.getPanel());
				new_item.setNode(new MsgrRootNode(MESSENGER_NAME));
				saveMap.put(key, new_item);
			}else if(item.getName().equals(COMMON_CHAT_NAME)){
				ChatRoomNode chatRoomNode = (ChatRoomNode)item.getNode();
				ChatRoomNode cnode = new ChatRoomNode(COMMON_CHAT_NAME);
				cnode.setDisplayChatTime(chatRoomNode.getDisplayChatTime());
				cnode.setTrayIconLight(chatRoomNode.isTrayIconLight());
				cnode.setOfflineSend(chatRoomNode.isOfflineSend());
				cnode.setConfirmSend(chatRoomNode.isConfirmSend());
				cnode.setWriteLog(chatRoomNode.isWriteLog());
				cnode.setKeywardCheck(chatRoomNode.isKeywardCheck());
				cnode.setKeywardText(chatRoomNode.getKeywardText());
				cnode.setKeywardDisplayChatTime(chatRoomNode.getKeywardDisplayChatTime());
				UIItem new_item = new UIItem();

				new_item.setName(COMMON_CHAT_NAME);
				new_item.setType(CHAT);
				new_item.setPanel(item.getPanel());
				new_item.setEnableMessageThread(item.isEnableMessageThread());
				new_item.setNode(cnode);
				saveMap.put(key, new_item);
			}			
		}
		try{
			XMLPersistence.storeAsync(saveMap);
		}catch(Exception e){
			ErrorHandler.dispose(e);
		}
	}

	public static void initMsgGroup(){
		for(Iterator itr = UIItems.values().iterator();itr.hasNext();){
			UIItem item = (UIItem)itr.next();
			// Only stored messenger groups pass: isMessenger skips the root messenger entry and
			// user tabs, and the next check skips items with no node or with a type other than
			// MESSENGER.
			if(isMessenger(item)) {
				continue;
			}							
			if((item.getNode() == null) || (item.getType() != MESSENGER)){
				continue;
			}
			JTreeMsgr.msgrNode.add(item.getNode());
			// offlineUser runs on the node once per member ID, ahead of each link.
			Iterator itr2 = item.getNode().getUserIdList().iterator();
			while(itr2.hasNext()){							
				(item.getNode()).offlineUser();
				UIItemMgr.linkNodeMembers((String)itr2.next(), item.getNode());
			}
		}		
	}
	
	public static void initChatRoom(boolean openTab){
		// Clearing the chat tree keeps repeated calls from adding nodes twice; nodeMembers is not
		// cleared, so each call adds the links again.
		JTreeChat.chatNode.removeAllChildren();
		Iterator itr = sortedIterator();
		while(itr.hasNext()){
			UIItem item = (UIItem)itr.next();
			if(isMessenger(item) || (item.getType() == MESSENGER) || (item.getType() == MESSENGER_USER_TAB)) {
				continue;
			}
			// A chat item is dropped from the registry if it has no node, if it is a room other
			// than the common chat with no children, or if it is a private room with no member set
			// or without the current user's ID.
			if(item.getNode() == null){
				itr.remove();
				remove(item.getName());
				continue;
			}
			// 共有チャットを削除することはない
			if( (!item.getName().equals(UIItemMgr.COMMON_CHAT_NAME)) && !CollectionsUtil.isExist( item.getNode().extractChildrens())){
				// 子がいない存在異常部屋なので削除
				itr.remove();
				remove(item.getName());
				continue;
			}

			if(item.getNode() instanceof ChatRoomNode){
				try{							
					ChatRoomNode chatNode = (ChatRoomNode)item.getNode();
					if((!chatNode.isPublic()) && ((chatNode.getPrivateMemberSet() == null) || (!chatNode.getPrivateMemberSet().contains(RuntimeUtil.getUserId())))){
						itr.remove();
						remove(item.getName());
						continue;
					}
				}catch(Exception e){
					ErrorHandler.dispose(e);
				}
			}

			Iterator itr2 = item.getNode().getUserIdList().iterator();
			while(itr2.hasNext()){							
				(item.getNode()).offlineUser();
				UIItemMgr.linkNodeMembers((String)itr2.next(), item.getNode());
			}
			JTreeChat.chatNode.add(item.getNode());
			// Tabs are added only for items that have a panel: those already open are appended in
			// sorted order, and each is also opened through UIUtils when openTab is set.
			if(item.getPanel() != null){
				(item.getPanel()).initDocument();
				if((item.getPanel()).isOpenedTab()) {
					Main.getInstance().getMessageTab().addTab(item.getName(), item.getIcon(), item.getPanel());
				}
				if(openTab){							
					UIUtils.openTab(item.getName());
				}
			}
		}		
	}

	/**
	 * チャットをイニシャライズする。
	 */
	public static void initChat(){
		// jTreeChatがnullの場合は必ずイニシャライズが必要
		initChatComponent();
		// チャットノードにチャットルームを登録
		initChatRoom(true);
		
		// タスクに追加
		CAMTaskPane.addChatTask();
		// チャットを展開
		CAMTaskPane.expandChat();
		
//		 チャットルームのステータス
		new Thread(){
			// The broadcast and room-list sync run on their own thread, and the tree refresh is
			// then queued on the Swing event thread, so initChat returns before room status
			// arrives.
			public void run(){
//				 ブロードキャスト
				IPMessenger.brEntry();
				// チャットルームのステータスを取得
				SyncChatRoom.getChatRoomNameList();
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						JTreeChat.doRefreshNode();
					}
				});	
			}
		}.start();
	}
	
	/**
	 * チャット用のイニシャライズが必要なコンポーネントが
	 * 初期化しています。
	 * @return
	 */
	public static boolean isInitChat(){
		return (CAMTaskPane.jTreeChat != null);
	}
	
	/**
	 * チャット用のコンポーネントをイニシャライズします。
	 * 設定画面などを開く際には必ず先に実行する必要があります。
	 */
	public static void initChatComponent(){
		// 既にイニシャライズ済みなら何もしない

		if(CAMTaskPane.jTreeChat != null)
			return;

		CAMTaskPane.jTreeChat = new JTreeChat();
		
		UIItem item = UIItemMgr.get(UIItemMgr.COMMON_CHAT_NAME);
		// The common chat is created on first use with sort 1, below the default 2, so it sorts
		// after items still at the default; commonChatNode then points at its node, whether new or
		// loaded.
		if(item == null){
			ChatRoomNode node = new ChatRoomNode(UIItemMgr.COMMON_CHAT_NAME);
			MessagePanel chatPanel = new MessagePanel();
			chatPanel.setName(UIItemMgr.COMMON_CHAT_NAME);
			chatPanel.setSelectedColor(new Color(247, 247, 225, 255));
			chatPanel.initDocument();
			putItem(UIItemMgr.COMMON_CHAT_NAME, UIItemMgr.CHAT, chatPanel, node);
			item = UIItemMgr.get(UIItemMgr.COMMON_CHAT_NAME);
			item.setSort(1);
		}
		JTreeChat.commonChatNode = (ChatRoomNode)item.getNode();
	}
	
	/**
	 * 指定したユーザが所属するノードリストを取得します。
	 * @param user 所属ノードを取得したいユーザ
	 * @param isPublic ノードをパブリックに限定するならtrue
	 * @param isPrivate ノードをプライベートに限定するならtrue
	 * @return このユーザが所属するノードリスト
	 */
	public static List getLinkChatRoom(User user, boolean isPublic, boolean isPrivate){
		// リスナとの同期
		synchronized(nodeMembers){
			// Returns a new list: with both flags set it includes every matching room, with
			// neither it is always empty, and a user with no links gets an empty list.
			ArrayList returns = new ArrayList();
			List list = (List)nodeMembers.get(user.getUserId());
			if(list == null) {
				return returns;
			}
			try{
				Iterator itr = list.iterator();
				while(itr.hasNext()){
					GroupNode node = (GroupNode)itr.next();
					if(!(node instanceof ChatRoomNode)) {
						continue;
					}										
					ChatRoomNode cnode = (ChatRoomNode)node;
					// A link can outlive membership, so each room is checked again for the user.
					if(!node.hasMember(user)) {
						continue;
					}					
					if(cnode.isPublic() && isPublic) {
						returns.add(cnode);
					}
					if(!cnode.isPublic() && isPrivate) {
						returns.add(cnode);
					}
				}
			}catch(java.util.ConcurrentModificationException e){
				ErrorHandler.dispose(e);
			}
			return returns;
		}
	}
	/**
	 * チャットルームを取得します。
	 * @param allOrPubPriv 1:パブリックのみ、2:プライベートのみ、それ以外:すべて
	 * @return
	 */
	public static List<ChatRoomNode> getChatRooms(int allOrPubPriv){
		ArrayList<ChatRoomNode> list = new ArrayList<ChatRoomNode>();
		
		// Rooms come in sortedIterator order, and items whose node is not a ChatRoomNode are
		// skipped whatever the filter.
		Iterator itr = UIItemMgr.sortedIterator();
		while(itr.hasNext()){
			UIItem item = (UIItem)itr.next();
			if(!(item.getNode() instanceof ChatRoomNode))
				continue;
			ChatRoomNode chatNode = (ChatRoomNode)item.getNode();
			if(allOrPubPriv == 1){
				if(chatNode.isPublic()){
					list.add(chatNode);
				}
				
			}else if(allOrPubPriv == 2){
				if(!chatNode.isPublic()){
					list.add(chatNode);
				}
			}else{
				list.add(chatNode);	
			}
		}
		return list;
	}

	/**
	 * 自分が参加しているチャットルームを取得します。
	 * @return
	 */
	public static List<ChatRoomNode> getEntryChatRooms(){
		ArrayList<ChatRoomNode> returns = new ArrayList<ChatRoomNode>();
		List<ChatRoomNode> list = getChatRooms(0);
		for(ChatRoomNode chatRoomNode : list){
			if(chatRoomNode.hasMember(RuntimeUtil.getUserId())){
				returns.add(chatRoomNode);
			}
		}
		return returns;
	}

	public static void initMenssengerUserTab(boolean openTab){
		// Each kept tab is inserted at index 1, so walking in reverse leaves the tabs in forward
		// order after the first one: for sorted A, B, B goes in at 1, then A takes 1 and pushes B
		// to 2.
		Iterator itr = sortedReverseIterator();
		while(itr.hasNext()){
			UIItem item = (UIItem)itr.next();
			if(item.getType() != UIItemMgr.MESSENGER_USER_TAB)
				continue;
			User user = UserManager.get(item.getName());
			// A user tab is dropped from the registry if UserManager does not know the ID, or if
			// premium is unavailable and no server address is configured.
			if(user == null){
				itr.remove();
				remove(item.getName());
				continue;
			}
			if(!RuntimeUtil.isPremiumAvailable() && !StringUtil.isExist(ApplicationConfig.getInstance().getServerAddress())){
				itr.remove();
				remove(item.getName());
				continue;
			}
			(item.getPanel()).initDocument();
			if((item.getPanel()).isOpenedTab()) {
				Main.getInstance().getMessageTab().insertTab(item.getName(), item.getIcon(), item.getPanel(), "", 1);
			}
			UIUtils.loadUserTab(item.getName());
			if(openTab){							
				UIUtils.openTab(item.getName());
			}
		}		
	}
	
	public static String getMessengerRealName(String userId){
		if(isMessengerUserTab(userId)){
			UIItem item = (UIItem)get(userId);
			// The entry is keyed by user ID, so the display name comes from UserManager; if the
			// user is unknown, the ID itself is returned.
			User user = UserManager.get(item.getName());
			if(user != null)
				return user.getUserName();
		}
		
		return userId;
	}
	
	/**
	 * Tray等でtabName（ユーザ名）でタブを開こうとする際に、
	 * メッセンジャーのタブのみ存在する場合は、タブ名を"メッセンジャー"に変換して返します。
	 * 
	 * @param tabName
	 * @return
	 */
	public static String convertMessngerNameIfUserTab(String tabName){
		// Only IDs that have a user-tab entry are mapped to MESSENGER_NAME; any other name passes
		// through unchanged.
		if(isMessengerUserTab(tabName)){
			tabName = UIItemMgr.MESSENGER_NAME;
		}
		return tabName;
	}
	
	/**
	 * ユーザタブを開く権利があれば、パネル名を送信者のユーザIDに置き換えて返す。
	 * @param panelName
	 * @param msg
	 * @return
	 */
	public static String shouldOverridePanelNameWithTabUser(String panelName, Message msg){
		// When a split is allowed, the sender's ID becomes the panel name, which is the key of
		// that user's tab entry.
		if(enableOpenUserTabOnRecv(msg)){
			panelName = msg.getUserId();
		}
		return panelName;
	}

	/**
	 * 受信メッセージからユーザタブを開く権利があるかどうか確認する。
	 * @param message
	 * @return
	 */
	public static boolean enableOpenUserTabOnRecv(Message message){
		// 既に分けられていたらfalse
		if(UIItemMgr.isChat(message.getPanelName())){
			// The checks run in order and the first match returns false; a panel that is already a
			// chat or user tab is not split again.
			return false;
		}
		// タブ分けする許可されていないユーザはfalse
		if(!containsKey(message.getUserId()))
			return false;
		
		// スケジュールアクションに含まれている場合は、分けない
		if(StringUtil.isExist(message.getScheduleReserveAction())) {
			return false;
		}

		// 返信メッセージでメッセンジャータブに対してだけタブ分けしていたらfalseにする。
		String parentMsgid = message.takeParentMsgId();
		// A reply stays in the shared messenger tab if its parent, looked up in
		// MessagePanel.msgIDs, was shown there; an unknown parent does not block the split.
		if(StringUtil.isExist(parentMsgid)){
			// 親メッセージが存在していたら、その指定先を検証します。
			Message parentMsg = (Message)MessagePanel.msgIDs.get(parentMsgid);
			if((parentMsg!=null) &&  UIItemMgr.MESSENGER_NAME.equals(parentMsg.getPanelName())){
				return false;
			}
		}
		return true;
	}
	/**
	 * 指定されたユーザーIDのタブがメッセンジャーユーザータブかどうか判定します。
	 * 
	 * @param userId
	 * @return
	 */
	public static boolean isMessengerUserTab(String userId){
		UIItem item = UIItemMgr.get(userId);
		if(item==null) return false;
		return item.getType() == MESSENGER_USER_TAB;
	}
	
	/**
	 * メッセンジャーユーザータブが含まれているかどうか
	 * @return
	 */
	public static boolean containsMessengerUserTab(){
		List<UIItem> list = new ArrayList<UIItem>(UIItems.values());
		for(Iterator itr = list.iterator(); itr.hasNext();){
			UIItem item = (UIItem)itr.next();
					
			if(item.getType() == MESSENGER_USER_TAB)
				return true;
		}
		return false;
	}

	static ItemComparator itemComparator = new ItemComparator();
	private static class ItemComparator implements Comparator{

		public int compare(Object o1, Object o2) {
			UIItem i1 = (UIItem)o1;
			UIItem i2 = (UIItem)o2;
			// Two user tabs are ordered by UserComparator on their users, and count as equal if
			// either user is unknown.
			if((i1.getType() == MESSENGER_USER_TAB) && (i2.getType() == MESSENGER_USER_TAB)){

				User user1 = UserManager.get(i1.getName());
				User user2 = UserManager.get(i2.getName());
				if((user1==null) || (user2==null)){
					return 0;
				}else{
					return UserComparator.comparator.compare(user1, user2);
				}
			}else{
				// Otherwise the larger sort comes first and ties go by name: sorts 2 and 1 put the
				// 2 first, and two items at 2 named B and A give A then B. A pair of a user tab
				// and another item also takes this branch.
				if(i1.getSort()<i2.getSort()) 
					return 1;
				else if(i1.getSort()>i2.getSort())
					return -1;
				else
					return i1.getName().compareTo(i2.getName());
				
			}
			
			
		}
		
		
		
	}
}
