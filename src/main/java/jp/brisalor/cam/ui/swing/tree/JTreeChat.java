/*
 * A JTree of chat rooms over a static ChatNode root and a shared model, with users as children of
 * each ChatRoomNode. The constructor stores the instance in the static _this, which the static
 * expandPath uses. Expanding a room reloads the model, sorts the room and records its user ids and
 * node. doRefreshIfExpandNode uses that record to reload only when a changed user is in the open
 * room. Mouse handlers switch panes, open the messenger on double-click and build right-click
 * menus whose items follow membership, room type, tab state and offline users.
 */
package jp.brisalor.cam.ui.swing.tree;

import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.RuntimeUtils;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.UIItem;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.actions.chat.DeleteOfflineUserAction;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

import org.bushe.swing.action.ActionManager;
import org.bushe.swing.action.ActionUIFactory;
import org.bushe.swing.action.BasicAction;

/**
 * チャットルーム状態をツリーとして操作させるクラス
 * 
 *
 */
  public class JTreeChat extends JTreeCommon{
	
	public static ChatNode chatNode = new  ChatNode();
	public static ChatRoomNode commonChatNode;

	/**
	 * The model is created over chatNode when the class loads, so every instance shows the same
	 * tree.
	 */
	static DefaultTreeModel chatTreeModel = new DefaultTreeModel( chatNode );
	
    public static JTreeChat _this;

	public JTreeChat(){
		_this = this;
		initialize();
	}
	private void initialize(){
		setModel( chatTreeModel);
		addMouseListener(new TreeListener());
		setCellRenderer(new Renderer());
		// Enter runs the "ChatProperty" action with a null event; the cast requires that id to be
		// registered as a CustomAction.
		addKeyListener(new KeyAdapter(){
			public void keyPressed(java.awt.event.KeyEvent keyevent) {
				int code = keyevent.getKeyCode();
				if(code == KeyEvent.VK_ENTER){
					CustomAction action =  (CustomAction) ActionManager.getInstance().getAction("ChatProperty");
					action.actionPerformed(null);
				}
			}
		});
		addTreeWillExpandListener(new TreeWillExpandListener(){
			// Before expanding, the whole model is reloaded, the expanding path is selected and
			// its children are sorted. The node is cast to GroupNode, so every expandable node
			// must be one.
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				doRefreshNode();
				_this.setSelectionPath( event.getPath());
				GroupNode node = (GroupNode)event.getPath().getLastPathComponent();
				node.sortChildren();
				// Only the most recently expanded room is tracked; each expansion replaces the id
				// list and node.
				expandChatRoomUsers= node.getUserIdList();
				expandGroupNode = node;
			}
			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException	{
				// Collapsing any node clears the tracking, even if it is not the recorded room.
				expandChatRoomUsers.clear();
				expandGroupNode = null;
			}
		});
	}
	public static void doRefreshNodeUI(){
		SwingUtilities.invokeLater(
				new Runnable(){
					public void run(){
						doRefreshNode();
					}
				}
		);
	}
	/**
	 * チャットルームツリーを再読み込みさせるメソッド。
	 */
	public static void doRefreshNode(){
		try{
			if(chatTreeModel == null)
				return;
			// reload fires a structure change from the root, so the view redraws every room and
			// user.
			chatTreeModel.reload();			
		}catch(Exception e){
			ErrorHandler.dispose(e);
		}
	}

	static public void doRefreshNode( String name ){
		try{
			// An unknown name gives a null item; the exception that follows is handed to
			// ErrorHandler.dispose.
			UIItem item = UIItemMgr.get(name);
			doRefreshNode(item.getNode());
		}
		catch( Exception e ){
			ErrorHandler.dispose(e);
		}
	}
	static public void doRefreshNodeUI( final GroupNode node){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				doRefreshNode( node );
			}
		});
	}
	public static synchronized void doRefreshNode( GroupNode node){
		try{
			// The node is expanded again after the reload so the room stays visibly open.
			chatTreeModel.reload();
			expandPath(node);
		}catch(Exception e){
			ErrorHandler.dispose(e);
		}
	}
	public static  synchronized void expandPath( GroupNode node){
		try{
			// Any failure here is ignored, including a null _this before a JTreeChat has been
			// constructed.
			_this.expandPath( new TreePath(node.getPath()) );
		}catch(Exception e){
		}
	}
	public static void doRefreshIfExpandNode( String userid ){
		try{
			/* ツリーの表示が開いてるチャットルームノードのユーザでない場合は、実行しない */
			if( expandChatRoomUsers == null || expandChatRoomUsers.contains( userid ) == false ){
				return;
			}
			doRefreshNode( expandGroupNode );
		}catch(Exception e){
			ErrorHandler.dispose(e);
		}
	}
	/**
	 * マウスイベントクラス 
	 * 
	 *
	 */
	private class TreeListener extends MouseAdapter{
		public void mouseClicked(MouseEvent e){
			// A single click on a user also adds its parent room to the selection.
			if( e.getClickCount() == 1 ){
				TreePath path = CAMTaskPane.jTreeChat.getSelectionPath();
				if( path != null && path.getLastPathComponent() instanceof User){
					CAMTaskPane.jTreeChat.addSelectionPath( path.getParentPath());
				}
			}
			if( e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) ){
				TreePath[] paths = CAMTaskPane.jTreeChat.getSelectionPaths();
				if( paths == null || paths.length == 0)
					return;
				// The double-click acts only when the first selected path ends on a user; it
				// switches to the messenger pane and selects that one user id.
				if(paths[0].getLastPathComponent() instanceof User == false){
					return;
				}
				List selectedUserList = UIUtils.getSelectionUsers();
				if( CollectionsUtil.isExist(selectedUserList) ){
					final User u = ((User)selectedUserList.get(0));
					final ArrayList list = new ArrayList();
					list.add(u.getUserId());
					UIUtils.selectPane( "メッセンジャー");
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							// This runs after the pane switch already queued and blocks the event
							// thread for 100 ms before selecting the user and focusing the input.
							RuntimeUtils.sleep(100);
							UIUtils.selectUsers(list, true);
							Main.getInstance().getInputPanel().getJTextPane().requestFocusInWindow();
						}
					}
					);
				}
				return;
			}
			
            if ( SwingUtilities.isRightMouseButton(e) ) {
        		DefaultMutableTreeNode no = selectedNode( e );
            	if( no instanceof ChatRoomNode){
            		ChatRoomNode node = (ChatRoomNode)no;
                	//アクションファクトリークラスからメニューの選択状態を設定
                    ActionUIFactory factory = ActionUIFactory.getInstance();
                    JPopupMenu chatPopup=null;

        			boolean entry = node.hasMember(UserManager.currentUser()); 
                    // A public room the current user has not joined gets only the "chatNoEntry"
                    // menu and skips the adjustments below. The common room gets "chatPopup"; any
                    // other room gets "chatPopupAll".
                    if( entry == false && node.isPublic() ){
                            chatPopup = factory.createPopupMenu("chatNoEntry");
                            showPopup(chatPopup, e);
                            return;
                    }
                    else if ( node.equals(commonChatNode) ){
                            chatPopup = factory.createPopupMenu("chatPopup");                                       
                    }
                    else{
                            chatPopup = factory.createPopupMenu("chatPopupAll");
                    }
                    // Adjustments run in order: add-ons, sort checks, removal of the open or close
                    // tab item, entry and leave states, offline deletion, and invitation.
                    removeAddonForGroup( chatPopup );
					setSortLevel( chatPopup, node.getName());
					
            		//メッセージタブのオープン・クローズを設定
            		chatPopup = disabledTab( node ,chatPopup );
        			chatPopup = disabledPublicNoEntry( node, chatPopup);
					disabledDelOffUser( node ,chatPopup);
					disabledInvitationChatRoom( node ,chatPopup);
					showPopup(chatPopup, e, no);
				}
				else if( no instanceof User ){
					try{
						User user = (User)no;
						// Only users other than the current user get the "chatRoomUser" menu.
						if(  user.isOneself() == false ){
							JPopupMenu chatPopup = BarFactory.createPopupMenu( "chatRoomUser" );
							showPopup(chatPopup, e);
						}
					}
					catch(Exception e1){
						e1.printStackTrace();
					}
				}
            }
			if( SwingUtilities.isLeftMouseButton(e) ){
			}
		}
		/*
		 * オフラインユーザの有無によりオフラインユーザ削除メニューの有効・無効を設定
		 */
		private void disabledDelOffUser( ChatRoomNode node ,JPopupMenu chatPopup ){
			// The delete-offline item is enabled as soon as one offline user is found; an empty
			// room leaves it disabled.
			JMenuItem deloff = UIUtils.serchMenuItem(chatPopup, DeleteOfflineUserAction.class);
			List subList = node.extractChildrens();
			for( Iterator itr = subList.iterator(); itr.hasNext(); ){
				User user = (User)itr.next();
				if( user.isOffline() ){
					deloff.setEnabled(true);
					return ;
				}
			}
			deloff.setEnabled(false);
			return ;
		}
		/**
		 * チャットルーム招待不可の設定処理
		 */
		private void disabledInvitationChatRoom( ChatRoomNode node, JPopupMenu chatPopup ){ 
			JMenuItem item = UIUtils.serchMenuItem(chatPopup, "InvitationChatRoom" );
			if( item == null )
				return;
			// Invitation is disabled for public rooms and enabled for private ones; a menu without
			// the item is left as is.
			if(node.isPublic()){
				item.setEnabled( false );
			}
			else{
				item.setEnabled( true );
			}
			return;
		}
		/**
		 * パブリックチャットルームの入室・抜室メニューの設定処理
		 * @param node　ChatRoom情報
		 * @param chatPopup　メニュー
		 */
		private JPopupMenu disabledPublicNoEntry( ChatRoomNode node, JPopupMenu chatPopup ){ 
			boolean entry = node.hasMember(UserManager.currentUser());
			
			// In a private room only Entry is adjusted, enabled when the user is not a member. In
			// a public room, Entry and Leave take opposite states.
			if( node.isPublic() == false ){
				JMenuItem enitem = UIUtils.serchMenuItem(chatPopup, "EntryChatRoom" );
				if( enitem != null ){
					enitem.setEnabled( !entry );
				}
				return chatPopup;
			}
			
			JMenuItem enitem = UIUtils.serchMenuItem(chatPopup, "EntryChatRoom" );
			JMenuItem leavingitem = UIUtils.serchMenuItem(chatPopup, "LeavingChatRoom" );

			if( enitem != null ){
				enitem.setEnabled( !entry );
			}
			if( leavingitem != null ){
				leavingitem.setEnabled( entry );
			}
			return chatPopup;
		}
		/** 
		 * メッセージタブを削除・オープンの処理
		 * @param node　オープン状態のチャットルームノード
		 * @param chatPopup 削除したメニューが返る
		 */
		private JPopupMenu disabledTab( ChatRoomNode node ,JPopupMenu chatPopup ){
		boolean ret												//判断・フラグ用変数
			// 指定のグループ名のメッセージタブが開いているかを判断します
			= UIUtils.isOpenTab(node.getName())				//メッセージタブが開いている
			&& UIItemMgr.get(node.getName()).getPanel()	!= null;	//パネルが存在する

				// A tab counts as open only if it is open and its UIItem has a panel. The opposite
				// item is then removed, so the menu shows only Open or only Close.
				if( ret == true ){
					return UIUtils.removeMenu( chatPopup , "OpenMessageTab",false );
				}else{
					return UIUtils.removeMenu( chatPopup , "CloseMessageTab",false );
				}
		}
		/**
		 * ソートレベルの設定処理
		 * @param chatPopup 
		 * @param name
		 */
		private void setSortLevel(JPopupMenu chatPopup, String name){
			UIItem item = UIItemMgr.get(name);
			if( item == null )
				return;
			// The first sort menu found is used. Every child is cast to JCheckBoxMenuItem, and the
			// one whose BasicAction id ends with the item's sort number is checked, so sort 2
			// checks an id ending in "2".
			JMenu menu = (JMenu)UIUtils.serchMenuItem(chatPopup, "SortChatRoomMenu");
			if( menu == null ){
				menu = (JMenu)UIUtils.serchMenuItem(chatPopup, "SortChatRoomMenuAll");
			}
			Component[] components = menu.getMenuComponents();
			for(int i=0;i<components.length;i++){
				JCheckBoxMenuItem citem =  (JCheckBoxMenuItem)components[i];
				if( citem.getAction() instanceof BasicAction){
					BasicAction action = (BasicAction)citem.getAction();
					String id=action.getId();
					if(id.endsWith(Integer.toString(item.getSort()))){
						citem.setSelected(true);
					}else{
						citem.setSelected(false);
					}
				}
			}
		}
		public void mousePressed(MouseEvent e){
			// A press clears the messenger tree selection and stops there while the calendar pane
			// is shown. Otherwise it selects the pane named after the node, falling back to the
			// parent's name.
			removeSelectionPaths(CAMTaskPane.jTreeMsgr);
			if( UIUtils.selectedCalendarPane()){
				return;
			}
			DefaultMutableTreeNode node = selectedNode( e );
			if( node != null && !node.isRoot() ){
				boolean ret = UIUtils.selectPane(node.toString());
				if(ret == false){
					UIUtils.selectPane(((DefaultMutableTreeNode)node.getParent()).toString());
				}
			}
		}
	}
	/**
	 * ツリーのデータ表示をするクラス
	 *
	 */
	private  class Renderer extends DefaultTreeCellRenderer{
		/**
		 * Icons are loaded once per renderer and reused for every cell.
		 */
		Icon status_absence = ImageRegistry.getImageIcon("status_absence.png");
		Icon officon = ImageRegistry.getImageIcon("offline.gif");
		Icon chat_root  = ImageRegistry.getImageIcon("chat_root.gif");

		public Component getTreeCellRendererComponent(
				JTree tree,Object value,boolean selected,boolean expanded,boolean leaf,int row,boolean hasFocus){
			// A new label is made for each cell, using the node's toString text.
			JLabel label = new JLabel(value.toString());
			if(RuntimeUtil.isDefaultFontMeirio()){
				label.setFont(CAMConst.defaultFont12);
			}

			DefaultMutableTreeNode  node = (DefaultMutableTreeNode)value;
			
			if(node.isRoot() ){
				label.setIcon(  chat_root );		
			}
			
			if( node instanceof User){
				User member = (User)node;
				setUserStatusView(label, member);
			}
			
			if( node instanceof ChatRoomNode){
				ChatRoomNode cnode = (ChatRoomNode)node;
				// For example, a private room with a closed tab becomes "private_close.gif" with
				// gray text.
				String iconName = "";
				if(cnode.isPublic()){
					iconName = "public";
				}else{
					iconName = "private";
				}
				if(isOpenedTab(cnode)==false ){
					iconName += "_close";
					label.setForeground( Color.GRAY);
				}
				iconName += ".gif";
				label.setIcon( ImageRegistry.getImageIcon(iconName ));
			}
			UIUtils.setSelectTreeNodeColor( this, label, selected );
			return label;
		}
		/**
		 * Returns false only when the room has a UIItem whose panel reports a closed tab; a
		 * missing item or panel counts as open.
		 */
		private boolean isOpenedTab( ChatRoomNode cnode ){
			UIItem item = UIItemMgr.get(cnode.getName());
			if( item != null 
					&& item.getPanel() != null
					&& item.getPanel().isOpenedTab() == false ){
				return false;
			}
			return true;
		}
	}
	/**
	 * The static refresh methods share this state: treeWillExpand sets it and treeWillCollapse
	 * clears it.
	 */
	public static List expandChatRoomUsers= new ArrayList();
	public static GroupNode expandGroupNode = null;
}
