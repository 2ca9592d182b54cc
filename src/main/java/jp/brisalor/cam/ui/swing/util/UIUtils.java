/*
 * Static helpers that drive the chat client's Swing window. They open, select, close and blink
 * message tabs, keep the chat and messenger trees' selection in step with the selected tab, edit
 * menus, and build borders and icons. They also open files and URLs, and search and edit the HTML
 * documents shown in message panels. Tab work goes through the main window's message tab pane and
 * UIItemMgr, where each tab name maps to a UIItem holding its panel, icon and tree node. Selecting
 * a tab calls selectTree, which uses the shared prePanelName to skip repeated work. Panel contents
 * are saved per day as HTML by savePane/savePaneTab (after filterToday strips other days) and read
 * back by loadPaneWhenLaunch/laodPane, with the message ID maps stored and merged beside them.
 */
package jp.brisalor.cam.ui.swing.util;

import app.common.AppLogger;
import app.common.ErrorHandler;
import app.swing.component.ClickableLabel;
import app.swing.util.ImageUtil;
import app.swing.util.TableUtil;
import app.swing.util.TextPaneUtil;
import app.util.BeanUtil;
import app.util.CollectionsUtil;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.IOUtil;
import app.util.ProcessUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SingleSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.TCPServer;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.PanelWriter;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.UIItem;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.browser.BrowserToolBar;
import jp.brisalor.cam.ui.swing.calendar.CalendarPane;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.ImageViewer;
import jp.brisalor.cam.ui.swing.common.LeafIterator;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.tree.GroupNode;
import jp.brisalor.cam.ui.swing.tree.GroupUnitNode;
import jp.brisalor.cam.ui.swing.tree.JTreeChat;
import jp.brisalor.cam.ui.swing.tree.JTreeCommon;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;
import jp.brisalor.cam.ui.swing.tree.MsgrGroupNode;
import jp.brisalor.cam.util.CAMUtil;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.util.WindowHandle;

import org.bushe.swing.action.BasicAction;

/**
 * チャットUIの共通ユーティリティクラスです。
 * 
 */

public class UIUtils {

	/**
	 * These static fields are set when the class is first initialized, so Main.getInstance() must
	 * already return the window whose tab pane is wanted. msgTabbedPane keeps the pane seen at
	 * that moment, while most methods fetch main.getMessageTab() again on each call.
	 */
	private static Main main = Main.getInstance();
	private static JTabbedPane msgTabbedPane = Main.getInstance().getMessageTab();
	private static ApplicationConfig config = ApplicationConfig.getInstance();

	/**
	 * エラーメッセージダイアログを表示します。
	 *
	 * @param msg
	 */
	public static void errorMessage( String msg ) {
		// The main window is used as the dialog owner.
		MsgDialog.showErrorMessage( main , msg );
	}

	/**
	 *	メッセージパネルのタブ名を取得します。
	 *
	 * @return
	 */
	public static String getActiveRightTabPaneName() {
		// With no tab selected the index is -1, and JTabbedPane.getTitleAt(-1) throws
		// IndexOutOfBoundsException, so callers need a selected tab.
		JTabbedPane tabbedPane = main.getMessageTab();
		int i = tabbedPane.getSelectedIndex();
		String title = tabbedPane.getTitleAt( i ) ;
		return title;
	}

	/**
	 * Returns the selected tab as a MessagePanel. When the document-sharing add-on is enabled and
	 * its panel is selected, it reaches into that panel by reflection. Any other component, or a
	 * reflection failure, gives null.
	 */
	public static MessagePanel getActiveRightTabPane() {
		JTabbedPane tabbedPane = main.getMessageTab();
		Component component = tabbedPane.getSelectedComponent();
		if (component instanceof MessagePanel) {
			MessagePanel panel = (MessagePanel)component;
			return panel;
		}

		// The document-sharing panel is matched by its class name string, and its
		// getDocMessagePanel is called through BeanUtil.invoke, so that type is never referenced
		// directly here.
		if ( SaveWindow.getLocation().isAddDocShare()
				&& component.getClass().getName().equals("jp.brisalor.cam.ui.swing.doc.DocShareMainPanel")) {
			try {
				return (MessagePanel) BeanUtil.invoke( component , "getDocMessagePanel" , null );
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		return null;
	}

	/**
	 *	タスクパインのタブ名を取得します。
	 *
	 * @return
	 */
	public static String getActiveLeftTabPaneName() {
		JTabbedPane tabbedPane = CAMTaskPane.accordionPane;
		int i = tabbedPane.getSelectedIndex();
		String title = tabbedPane.getTitleAt( i ) ;
		return title;
	}

	/**
	 * タブを選択状態にします。
	 *
	 * @param panelName タブ名
	 * @return 選択された場合はtrue、なければfalse
	 */
	public static boolean selectPane( String panelName ) {
		// Selects the matching tree node as well.
		return selectPane( panelName , true );
	}

	/**
	 * タブを選択状態にします。
	 *
	 * @param panelName
	 * @param selectTree
	 * @return
	 */
	public static boolean selectPane( String panelName , boolean selectTree ) {
		JTabbedPane tabbedPane = main.getMessageTab();

		// indexOfTab matches the exact tab title; a name with no tab returns false and does
		// nothing else.
		int index = tabbedPane.indexOfTab( panelName );
		if( index == -1 )
			return false;

		String activePanelName = getActiveRightTabPaneName();
		// The tab change is queued on the event dispatch thread only when the tab is not already
		// selected. The tree selection below still runs either way, on the calling thread.
		if ( !panelName.equals( activePanelName ) ) {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					SingleSelectionModel s = tabbedPane.getModel();
					s.setSelectedIndex( index );
				}
			} );
		}

		if ( selectTree )
			selectTree( panelName );

		return true;
	}

	/**
	 *	タブアイコン点滅をします。
	 *
	 * @param panelName
	 */
	public static void blinkTabIcon( String panelName ) {
		// Does nothing when the tab is the selected one, so only background tabs blink.
		String tab = getActiveRightTabPaneName();
		if( tab.equals( panelName ) )
			return;

		JTabbedPane tabbedPane = main.getMessageTab();

		UIItem item = UIItemMgr.get( panelName ) ;
		ImageIcon icon = item.getIcon();
		// The image is swapped inside the icon object and the pane repainted. The tab shows the
		// change only if it displays this same ImageIcon, as openTab does by adding
		// item.getIcon().
		icon.setImage( item.getBlinkImage() );
		tabbedPane.repaint();
	}

	/**
	 *	タブ点滅を停止します。
	 *
	 * @param panelName
	 */
	public static void defaultTabIcon( String panelName ) {
		JTabbedPane tabbedPane = main.getMessageTab();
		UIItem item = UIItemMgr.get( panelName ) ;
		ImageIcon icon = item.getIcon();
		Image image = item.getDefaultImage() ;
		// Repaints only when the icon is not already on its default image, so repeated calls on a
		// non-blinking tab cost no repaint.
		if( icon.getImage().equals( image ) == false ) {
			icon.setImage( image );
			tabbedPane.repaint();
		}
	}

	/**
	 *	メッセージパネルのタブを開きます。
	 *
	 * @param name
	 */
	public static void openTab( String name ) {
		// -1 means append at the end.
		openTab( name , -1 );
	}

	/**
	 * メッセージパネルのタブを開きます。
	 *
	 * @param name
	 * @param addIndex
	 */
	public static void openTab( String name , int addIndex ) {
		JTabbedPane tabbedPane = main.getMessageTab();
		UIItem item = UIItemMgr.get( name ) ;
		if( item == null )
			return;

		// An existing tab is not added again; it is only selected at the end.
		int index = tabbedPane.indexOfTab( item.getName() );
		if( index == -1 ) {
			JTabbedPane pane = main.getMessageTab();
			// addIndex -1 appends. Any other value goes to insertTab, which throws
			// IndexOutOfBoundsException outside 0..tabCount.
			if( addIndex == -1 )
				pane.addTab( item.getName() , item.getIcon() , item.getPanel() );
			else
				pane.insertTab( item.getName() , item.getIcon() , item.getPanel() , "" , addIndex );

			// The opened flag is set and the UI items stored right after adding, so the saved
			// state records the tab as open.
			item.getPanel().setOpenedTab( true );
			UIItemMgr.storeUIItems() ;
		}
		selectPane( item.getName() );
	}

	/**
	 * メッセージパネルのタブを閉じます。
	 *
	 * @param name
	 * @param isConfirm
	 */
	public static void closeTab( final String name , boolean isConfirm ) {
		// A name with no tab returns at once, so closing an already closed tab does nothing.
		final int i = main.getMessageTab().indexOfTab( name );
		if( i == -1 )
			return;
		Component com = main.getMessageTab().getComponentAt( i );

		// Browser tabs are closed by calling the static BrowserPanel.closeBrowser through
		// reflection. This skips both the confirmation and the save step below.
		if( isBrowserPanel( com ) ) {
			BeanUtil.invokeStatic( "jp.brisalor.cam.ui.swing.browser.BrowserPanel" , "closeBrowser" , new Object[] {name} );
			return;
		}

		// The dialog appears only when the caller asks for it and the configuration enables it;
		// any answer but OK keeps the tab.
		if( isConfirm && ApplicationConfig.getInstance().isConfirmCloceTab() ) {
			String confirmName = UIItemMgr.getMessengerRealName( name );
			int ret = MsgDialog.showOptionDialog( "[" + confirmName + "] のタブを閉じますか？" );
			if( ret != JOptionPane.OK_OPTION )
				return ;
		}

		// The tab is removed on the calling thread before saving starts. The save and the UIItem
		// updates run on a new thread, so the caller does not wait for file writes.
		main.getMessageTab().remove( i );
		new Thread() {
			public void run() {
				final UIItem item = UIItemMgr.get( name );
				if( item == null || item.getPanel() == null )
					return ;
				else if( UIItemMgr.isMessengerUserTab( name ) ) {
					// Messengerタブ（＝ユーザ）は復活させない
					UIUtils.savePaneTab( name );
					// The messenger user tab is saved before its UIItem is removed, because
					// savePaneTab looks the item up in UIItemMgr by name.
					UIItemMgr.remove( name );
				} else {
					// Other tabs keep their UIItem and are only marked closed, so openTab can
					// reuse their panel and node later.
					item.getPanel().setOpenedTab( false );
					UIUtils.savePaneTab( name );
				}
				UIItemMgr.storeUIItems() ;
			}
		}.start();
	}

	/**
	 * isBrowserPanel
	 *
	 * @return
	 */
	public static boolean selectedBrowserPanel() {
		// Uses the pane captured at class initialization rather than fetching it again.
		Component c = msgTabbedPane.getSelectedComponent();
		if( isBrowserPanel( c ) )
			return true ;
		return false ;
	}

	/**
	 * isBrowserPanel
	 *
	 * @param com
	 * @return
	 */
	public static boolean isBrowserPanel( Component com ) {
		// Compares the exact class name, so subclasses do not count; null gives false.
		if( com != null
				&&	com.getClass().getName().equals( "jp.brisalor.cam.ui.swing.browser.BrowserPanel" ) )
			return true ;
		return false ;
	}

	/**
	 * selectedCalendarPane
	 * @return
	 */
	public static boolean selectedCalendarPane() {
		// Has the same selected-tab precondition as getActiveRightTabPaneName; the check is by the
		// fixed title string.
		int sindex = msgTabbedPane.getSelectedIndex();
		String name = msgTabbedPane.getTitleAt( sindex );
		return "カレンダー".equals( name );
	}

	/**
	 * selectedDocSharePane
	 * @return
	 */
	public static boolean selectedDocSharePane() {
		int sindex = msgTabbedPane.getSelectedIndex();
		String name = msgTabbedPane.getTitleAt( sindex );
		return "文書管理".equals( name ) ;
	}

	/**
	 * isFullScreenTab
	 *
	 * @param name
	 * @return
	 */
	public static boolean isFullScreenTab( String name ) {
		// Names rejected by StringUtil.isExist return false before any comparison. Browser tabs
		// match by title prefix, so every title starting with that word counts.
		if( !StringUtil.isExist( name ) )
			return false;
		return "文書管理".equals( name )
				|| "カレンダー".equals( name )
				|| name.startsWith( "ブラウザ" ) ;
	}

	/**
	 * isOpenTab
	 *
	 * @param name
	 * @return
	 */
	public static boolean isOpenTab( String name ) {
		// A name with no UIItem or no panel counts as not open.
		UIItem item = UIItemMgr.get( name ) ;
		if( item != null && item.getPanel() != null )
			return item.getPanel().isOpenedTab() ;
		return false ;
	}

	/**
	 * テーブルで選択された添付ファイルを開きます。（未選択の場合は先頭）
	 *
	 * @param jTable
	 * @param message
	 */
	public static void openSelectedFiles( JTable jTable , Message message ) {
		// The indexes from TableUtil are used directly as positions in message.getAttachments().
		// With no selection, the first row is selected and opened; on an empty table,
		// setRowSelectionInterval(0,0) throws IllegalArgumentException.
		int[] index = TableUtil.convertRowIndexToModel( jTable );
		if( index == null || index.length == 0 ) {
			index = new int[] { 0 };
			jTable.setRowSelectionInterval( 0 , 0 );
		}
		for( int i=0; i < index.length; i++ ) {
			AttachedFile attachment = (AttachedFile)message.getAttachments().get( index[i] );
			// Each file goes through openFileSafe, so unsafe types ask for confirmation one by
			// one. A 100 ms pause separates consecutive opens.
			openFileSafe( attachment.getFile() );
			try {
				Thread.sleep( 100 );
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * addon-menu のチェック状態をSaveDataから取得して、メニューアクションのチェック状態変更します。
	 */
	public static void selectAddonMenuItem() {
		WindowLocation l = SaveWindow.getLocation();
		// Check marks of the addon-menu items are set from the saved WindowLocation. Each
		// serchMenuItem lookup must find its item, since a null result would fail at setSelected.
		JPopupMenu addonMenu = BarFactory.createPopupMenu( "addon-menu" );
		JMenuItem item = serchMenuItem( addonMenu , "AddChat" );
		item.setSelected( l.isAddChat() );

		item = serchMenuItem( addonMenu , "AddCalendar" );
		item.setSelected( l.isAddCalendar() );

		item = serchMenuItem( addonMenu , "AddPhone" );
		// The phone flag is first overwritten from the audio setting, so that item mirrors
		// ApplicationConfig rather than the saved value.
		l.setAddPhone( ApplicationConfig.getInstance().isAudioEnabled() );
		item.setSelected( l.isAddPhone() );

		item = serchMenuItem( addonMenu , "AddFusen" );
		item.setSelected( l.isAddFusen() );

		item = serchMenuItem( addonMenu , "AddDocShare" );
		item.setSelected( l.isAddDocShare() );

		item = serchMenuItem( addonMenu , "AddBrowser" );
		item.setSelected( l.isAddBrowserToolBar() );

		item = serchMenuItem( addonMenu , "AddImageViewer" );
		item.setSelected( l.isAddImageViewer() );

	}

	/**
	 * 管理者以外はサーバメニューから管理用の項目を削除します。
	 *
	 */
	public static void renameAdminMenuItem(){
		// Nothing is removed in server mode. It is also left alone when a server is known but
		// RuntimeUtil.isServerAvailable rejects the given version string.
		if( RuntimeUtil.isRunningServerMode() )
			return ;
		if( UserManager.getServer() != null && !RuntimeUtil.isServerAvailable( "2.57.30" ) )
			return ;

		new Thread() {
			public void run() {
				// The background thread waits 15 seconds before reading isAdminUser, so the admin
				// flag and the menu bar are checked at that later time; admins keep the full menu.
				RuntimeUtils.sleepSec( 15 );
				if( RuntimeUtil.isAdminUser )
					return ;
				final JMenuBar bar = Main.getInstance().getJJMenuBar();

				// Walks from the help menu to the CAMServerMenu submenu by action id, then removes
				// five actions from that submenu without touching separators.
				final JMenu helpMenu = (JMenu) serchMenuItem( bar , "help-menu-action" );
				JPopupMenu menu = helpMenu.getPopupMenu();
				JMenuItem CAMServerMenu = serchMenuItem( menu , "CAMServerMenu" );

				menu = ((JMenu) CAMServerMenu).getPopupMenu();
				removeMenu( menu , "ConferenceRoomRegisterClientDialog" , false );
				removeMenu( menu , "DispatchableEmailRegistRemoteAction" , false );
				removeMenu( menu , "GetUsersFromCAMServerAction" , false );
				removeMenu( menu , "GetServerMsgLogAction" , false );
				removeMenu( menu , "GetServerSysLogAction" , false );
			}
		}.start();
	}

	/**
	 * 外側に余白3のタイトル付きボーダーを作成します。
	 *
	 * @param tile
	 * @return
	 */
	public static Border createEmpt3TitledBorder( String tile ) {
		// Puts an empty border from CAMConst outside a titled border; the three
		// createEmpt*TitledBorder methods differ only in which empty border they use.
		return BorderFactory.createCompoundBorder( CAMConst.emptyBorder3 , createTitledBorder( tile ) );
	}

	/**
	 * 外側に余白5のタイトル付きボーダーを作成します。
	 *
	 * @param tile
	 * @return
	 */
	public static Border createEmpt5TitledBorder( String tile ) {
		return BorderFactory.createCompoundBorder( CAMConst.emptyBorder5 , createTitledBorder( tile ) );
	}

	/**
	 * 外側に余白7のタイトル付きボーダーを作成します。
	 *
	 * @param tile
	 * @return
	 */
	public static Border createEmpt7TitledBorder( String tile ) {
		return BorderFactory.createCompoundBorder( CAMConst.emptyBorder7 , createTitledBorder( tile ) );
	}

	/**
	 * タイトル付きボーダーを作成します。
	 *
	 * @param tile
	 * @return
	 */
	public static TitledBorder createTitledBorder( String tile ) {
		// A null base border lets BorderFactory use the look and feel's default titled-border
		// line; the font and color come from CAMConst.
		return BorderFactory.createTitledBorder( null , tile , TitledBorder.DEFAULT_JUSTIFICATION , TitledBorder.DEFAULT_POSITION , CAMConst.defaultFont12 , CAMConst.boderColor );
	}

	/**
	 *	アクションクラスに一致するメニュー項目を検索します。
	 *
	 */
	public static JMenuItem serchMenuItem( JPopupMenu menu , Class actionClass ) {
		// Looks only at direct children of the popup, not inside submenus. It returns the first
		// item whose action is a BasicAction of the given class (subclasses included), or null.
		Component[] coms = menu.getComponents();
		for( int i=0; i < coms.length; i++ ) {
			if( coms[i] instanceof JMenuItem ) {
				JMenuItem m = (JMenuItem)coms[i] ;
				if( m.getAction() instanceof BasicAction ) {
					BasicAction a = (BasicAction)m.getAction();
					if( actionClass.isInstance( a ) )
						return m ;
				}
			}
		}
		return null ;
	}

	/**
	 * アクションIDに一致するメニュー項目を削除します。
	 *
	 * @param pmenu
	 * @param actionId
	 * @param deleteSep 直後のセパレータも削除する場合はtrue
	 * @return
	 */
	public static JPopupMenu removeMenu( JPopupMenu pmenu , String actionId , boolean deleteSep ) {
		// Scans a snapshot of the components. On a match it removes the item and breaks, leaving i
		// at that item's index in the snapshot; if nothing matches, i ends equal to coms.length.
		Component[] coms = pmenu.getComponents();
		int i ;
		for( i=0; i < coms.length; i++ ) {
			if( coms[i] instanceof JPopupMenu.Separator )
				;
			else if( coms[i] instanceof JMenuItem ) {
				JMenuItem m = (JMenuItem)coms[i] ;
				if( m.getAction() instanceof BasicAction ) {
					BasicAction a = (BasicAction)m.getAction();
					if( a.getId().equals( actionId ) ) {
						pmenu.remove( m );
						break;
					}
				}
			}
		}
		if( deleteSep ) {
			try {
				int next = i+1;
				// The separator test uses the snapshot, so it checks the component that followed
				// the removed item. For example, removing A from [A, sep, B] gives i=0 and next=1,
				// and the separator is removed. With no match, next exceeds the length and nothing
				// is removed.
				if( coms.length > next && coms[next] instanceof JPopupMenu.Separator )
					pmenu.remove( coms[next] );
			} catch (Exception e) {
				ErrorHandler.dispose( e );
			}
		}
		return pmenu ;
	}
	/**
	 * removeMenu
	 *
	 * @param pmenu
	 * @param actionId
	 */
	public static void removeMenu( JComponent pmenu , String actionId ) {
		// Unlike the JPopupMenu variant, this removes every item with the id, not just the first,
		// and never touches separators. Iterating the snapshot array keeps removals from shifting
		// the loop.
		Component[] coms = pmenu.getComponents();
		for( int i=0; i < coms.length; i++ ) {
			if( coms[i] instanceof JPopupMenu.Separator )
				;
			else if( coms[i] instanceof JMenuItem ) {
				JMenuItem m = (JMenuItem)coms[i] ;
				if( m.getAction() instanceof BasicAction ) {
					BasicAction a = (BasicAction)m.getAction();
					if( a.getId().equals( actionId ) )
						pmenu.remove( m );
				}
			}
		}
	}
	/**
	 * serchMenuItem
	 *
	 * @param menu
	 * @param actionId
	 * @return
	 */
	public static JMenuItem serchMenuItem( JComponent menu , String actionId ) {
		// Matches a BasicAction id among direct children only. Because JMenu is a JMenuItem, this
		// also finds top-level menus on a JMenuBar, as renameAdminMenuItem relies on.
		Component[] coms = menu.getComponents();
		for( int i=0; i < coms.length; i++ ) {
			if( coms[i] instanceof JMenuItem ) {
				JMenuItem m = (JMenuItem)coms[i] ;
				if( m.getAction() instanceof BasicAction ) {
					BasicAction a = (BasicAction)m.getAction();
					String id = a.getId();
					if( id.equals( actionId ) )
						return m ;
				}
			}
		}
		return null ;
	}
	/**
	 * serchMenu
	 *
	 * @param menu
	 * @param text
	 * @return
	 */
	public static JMenuItem serchMenu( JPopupMenu menu , String text ) {
		// Matches the displayed text exactly, whatever the action is.
		Component[] coms = menu.getComponents();
		for( int i=0; i < coms.length; i++ ) {
			if( coms[i] instanceof JMenuItem ) {
				JMenuItem m = (JMenuItem)coms[i] ;
				String t = m.getText() ;
				if( text.equals( t ) )
					return m ;
			}
		}
		return null ;
	}

	/**
	 * MessagePanelにSealedMessage（通知封筒）があるかどうか
	 *
	 * @param panel
	 * @return
	 */

	@SuppressWarnings("unchecked")
	public static boolean hasSealedMessage( MessagePanel panel ) {
		try {
			if( panel == null )
				return false ;
			// Expects the panel's text pane to hold an HTMLDocument. Any failure, such as a failed
			// cast or an IMG without SRC, is passed to ErrorHandler and reported as false.
			HTMLDocument hdoc = (HTMLDocument)panel.getJTextPane().getDocument();
			HTMLDocument.Iterator iterator = new LeafIterator( HTML.Tag.IMG , hdoc );
			while( iterator.isValid() ) {
				HTMLDocument.RunElement run = (HTMLDocument.RunElement)iterator.getAttributes();
				String att = (String)run.getAttribute( HTML.Attribute.SRC );
				// The first IMG whose SRC ends with panel-open.png ends the scan with true.
				if( att.endsWith( "panel-open.png" ) )
					return true;
				iterator.next();
			}
		} catch (Exception e) {
			ErrorHandler.dispose( e );
		}
		return false ;
	}

	/**
	 * Name of the tab last handled by selectTree; it is volatile so a write from any thread is
	 * seen by the next selectTree call.
	 */
	public static volatile String prePanelName = "";
	/**
	 * Created lazily by getSystemIcon and reused to read platform file icons.
	 */
	private static JFileChooser iconchooser;

	/*
	 * タブ選択時時に、対応ノードを選択状態にします。
	 */
	public static void selectTree( String panelName ) {
		// Selecting the same tab again skips the tree work. The exception is a messenger user tab,
		// which selects its user again so the messenger tree follows it.
		if( prePanelName.equals( panelName ) ) {
			if( UIItemMgr.isMessengerUserTab( panelName ) ) {
				UIItem item = UIItemMgr.get( panelName );
				selectUser( item.getName() , true );
			}
			return ;
		}

		// Unknown names clear both trees and leave prePanelName unchanged, so a later call with a
		// known name is not skipped.
		if( UIItemMgr.containsKey( panelName ) == false ) {
			JTreeCommon.removeSelectionPaths( CAMTaskPane.jTreeChat );
			JTreeCommon.removeSelectionPaths( CAMTaskPane.jTreeMsgr );
			return ;
		}

		// Recorded before the branches below, so even the early-returning messenger user tab path
		// counts as handled.
		prePanelName = panelName ;

		// There are three cases. The messenger tab itself only expands the messenger section. A
		// messenger user tab selects its user, expands that section and returns. Anything else
		// expands the chat section and goes on to the chat-tree selection below.
		if( UIItemMgr.isMessengerName( panelName ) ) {
			if( !CAMTaskPane.isExpandMsg() )
				CAMTaskPane.expandMsg();
		} else if( UIItemMgr.isMessengerUserTab( panelName ) ) {
			UIItem item = UIItemMgr.get( panelName );
			selectUser( item.getName() , true );
			if( !CAMTaskPane.isExpandMsg() )
				CAMTaskPane.expandMsg();
			return ;
		} else {
			if( !CAMTaskPane.isExpandChat() )
				CAMTaskPane.expandChat();
		}

		// The tree selection runs later on the event dispatch thread. For chat tabs it clears the
		// messenger tree and, when the chat add-on is on, selects and expands the item's node.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				try {
					if( UIItemMgr.isMessenger( panelName ) ) {
						// クリア
						JTreeCommon.removeSelectionPaths( CAMTaskPane.jTreeChat );
					} else {
						UIItem item = UIItemMgr.get( panelName );
						// クリア
						JTreeCommon.removeSelectionPaths( CAMTaskPane.jTreeMsgr );
						if( SaveWindow.getLocation().isAddChat() ) {
							JTreeChat._this.selectionPath( item.getNode() );
							JTreeChat.expandPath( item.getNode() );
						}
					}
				} catch (Exception e) {
					ErrorHandler.dispose( e );
				}
			}
		});
	}

	/**
	 * チャットパネル上選択されたユーザ情報（単一ユーザ）を取得
	 *
	 */
	public static User getSelectionFirstUser(){
		// Returns the first entry of getSelectionUsers, which is ordered by path depth, or null
		// when nothing is selected.
		List selectedUserList = UIUtils.getSelectionUsers();
		if( !CollectionsUtil.isExist( selectedUserList ) )
			return null ;
		User user = (User)selectedUserList.get( 0 );
		return user ;
	}

	/**
	 * ユーザ情報を取得
	 *
	 */
	public static ArrayList<User> getSelectionUsers() {
		javax.swing.tree.TreePath[] paths = null;
		// Reads the messenger tree when a messenger tab is active, otherwise the chat tree if it
		// exists. No tree or no selection gives an empty list, not null.
		if( UIItemMgr.isActiveMessenger() )
			paths = CAMTaskPane.jTreeMsgr.getSelectionPaths();
		else if( CAMTaskPane.jTreeChat != null )
			paths = CAMTaskPane.jTreeChat.getSelectionPaths();

		ArrayList<User> arrayList = new ArrayList<User>();
		if( paths == null )
			return arrayList ;

		// Arrays.asList is a view of the paths array, so sorting reorders the array itself.
		// Shallower paths come first, so groups are expanded before single users deeper in the
		// tree.
		List<TreePath> list = Arrays.asList( paths );
		Collections.sort( list , new Comparator<TreePath>() {
			public int compare( TreePath o1 , TreePath o2 ) {
				return o1.getPathCount() - o2.getPathCount() ;
			}
		} );

		for( int i = 0; i < list.size(); i++ ) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)list.get( i ).getLastPathComponent();

			// Users are added directly and groups add all their extracted children, with no
			// duplicate check. A user selected both alone and through its group therefore appears
			// twice.
			if( node instanceof User ){
				arrayList.add( (User)node );
			}else if( node instanceof GroupNode ){
				// When the group is a ChatRoomNode, the method returns right after adding its
				// members and drops any deeper selected paths.
				GroupNode mnode = (GroupNode)node ;
				List glist = mnode.extractChildrens();
				Iterator itr = glist.iterator() ;
				while( itr.hasNext() ){
					User user = (User) itr.next() ;
					arrayList.add( user )  ;
				}

				// チャットルームの場合はそこまでのユーザのみ返す
				if( node instanceof ChatRoomNode )
					return arrayList ;
			}
		}
		return arrayList ;
	}

	/**
	 * 指定したユーザIDに一致するNodeをmessengerTreePaneで選択状態にします。
	 *
	 * @param userid
	 * @param moveBar
	 */
	public static void selectUser( String userid , boolean moveBar ) {
		// Wraps the id in a one-element array.
		selectUsers( new String[] { userid } , moveBar );
	}

	/**
	 * ユーザ情報リストを選択状態にします
	 *
	 * @param userids
	 * @param moveBar
	 */
	public static void selectUsers( List userids , boolean moveBar ) {
		// The list may hold only Strings; toArray into a String[] throws ArrayStoreException
		// otherwise.
		String[] ids = (String[])userids.toArray( new String[0] );
		selectUsers( ids , moveBar );
	}

	/**
	 *
	 * @param userids
	 * @param moveBar
	 */
	public static void selectUsers( String[] userids , boolean moveBar ) {
		if( userids == null || userids.length < 1 )
			return;

		// Ids unknown to UserManager leave null slots. selectionPathsMsgr returns early only when
		// the first slot is null.
		TreePath[] treePath = new TreePath[ userids.length ];
		for( int i=0; i < userids.length; i++ ){
			User user = UserManager.get( userids[i] ) ;
			if( user != null )
				treePath[i] = new TreePath( user.getPath() );
		}
		selectionPathsMsgr( treePath , moveBar ) ;
	}

/**
 * 指定したユーザNodeリストをchatTreePaneで選択状態にします。
 *
 * @param userids
 * @param add
 */
	public static void selectChatUsers( List<User> userids , boolean add ) {
		// Uses the same null-slot pattern as selectUsers. add=true extends the chat tree's
		// selection and false replaces it. A missing chat tree raises NullPointerException, which
		// is caught and passed to ErrorHandler.
		if( !CollectionsUtil.isExist( userids ) )
			return ;

		TreePath[] treePath = new TreePath[ userids.size() ];
		for( int i=0; i < userids.size(); i++ ){
			User user = userids.get(i);
			if( user != null )
				treePath[i] = new TreePath( user.getPath() );
		}
		try {
			if( add )
				CAMTaskPane.jTreeChat.addSelectionPaths( treePath );
			else
				CAMTaskPane.jTreeChat.setSelectionPaths( treePath );
		} catch ( NullPointerException e ) {
			ErrorHandler.dispose( e );
		}
	}

	/**
	 *
	 * @param paths
	 * @param moveBar
	 */
	public static void selectionPathsReload( TreePath[] paths , boolean moveBar ) {
		if( paths == null || paths.length < 1 )
			return ;

		// Rebuilds paths against the current tree. Users are looked up again by id so the path
		// ends at the User that UserManager now holds. Messenger group and group-unit nodes keep
		// their own path, and other node types leave null.
		TreePath[] treePath = new TreePath[ paths.length ];
		for( int i=0; i < paths.length; i++ ){
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)paths[i].getLastPathComponent() ;
			if( node instanceof User ){
				User user = (User)node ;
				user = UserManager.get( user.getUserId() );
				if( user != null )
					treePath[i] = new TreePath( user.getPath() );
			} else {
				if( (node instanceof MsgrGroupNode) || (node instanceof GroupUnitNode) ) {
					treePath[i] = new TreePath( node.getPath() );
				}
			}
		}
		selectionPathsMsgr( treePath , moveBar ) ;
	}

	/**
	 *
	 * @param paths
	 * @param moveBar
	 */
	public static void selectionPathsMsgr( TreePath[] paths , boolean moveBar ) {
		// Only the first entry is checked for null; it also drives the scroll step below.
		if( paths == null || paths.length < 1 )
			return ;

		if( paths[0] == null )
			return ;

		try {
			// When the chat add-on is enabled, selecting in the messenger tree clears the
			// chat-tree selection, so only one tree shows a selection.
			CAMTaskPane.jTreeMsgr.setSelectionPaths( paths );
			if( SaveWindow.getLocation().isDisplayGroupUnit() )
				CAMTaskPane.jTreeMsgr.setSelectionPaths( paths );

			if( SaveWindow.getLocation().isAddChat() )
				JTreeCommon.removeSelectionPaths( CAMTaskPane.jTreeChat );

		} catch ( NullPointerException e ) {
			ErrorHandler.dispose( e );
		}

		// Scrolling happens only when the first path ends in a User.
		if( moveBar ){
			// スクロールバーをユーザの位置へ移動
			if( paths[0].getLastPathComponent() instanceof User ){
				User user = (User)paths[0].getLastPathComponent() ;
				moveScrollBar( user.getUserId() );
			}
		}
	}

	/**
	 * setSelectTreeNodeColor
	 *
	 * @param cellRenderer
	 * @param label
	 * @param selected
	 */
	public static void setSelectTreeNodeColor( DefaultTreeCellRenderer cellRenderer , JLabel label , boolean selected ) {
		// Only the selected case is handled; an unselected label keeps the opacity and colors it
		// already had.
		if ( selected ) {
			label.setOpaque( true );
			label.setForeground( cellRenderer.getTextSelectionColor() );
			label.setBackground( cellRenderer.getBackgroundSelectionColor() );
		}
	}

	/**
	 * スクロールバーを、指定したユーザが位置する場所に移動します。 <br>
	 * ＊スクロールバーの位置は「ユーザ人数の比率」 <br>
	 *
	 * @param userId
	 */
	public static void moveScrollBar( String userId ) {
		// The bar is placed by the user's position among all ids, not by pixel row. For example,
		// 50 ids with index 10 give ratio 0.2, and a maximum of 1000 sets the value to 200.
		double size = JTreeMsgr.msgrNode.getUserIdList().size() ;
		int i = JTreeMsgr.msgrNode.getUserIdList().indexOf( userId );
		double ratio = i/size ;

		JScrollBar vBar = CAMTaskPane.msgScrollP.getVerticalScrollBar() ;
		double vBarMax = vBar.getMaximum()*ratio ;
		vBar.setValue( (int)vBarMax );
	}

	/**
	 * ユーザがオフラインかどうかを確認します。
	 *
	 * @param user
	 * @return
	 */
	public static boolean isUserOffline( User user ){
		// Marks the user offline, sends one UDP packet and blocks the caller for 5 seconds. The
		// result is true only if the flag is still set afterwards, in which case both trees are
		// refreshed.
		user.setOffline( true );
		UDPServer.sendPacket( user.getIpAddress() , 1L );

		RuntimeUtils.sleepSec( 5 );
		if( user.isOffline() ){
			JTreeMsgr.doRefreshNodeUI() ;
			JTreeChat.doRefreshNodeUI() ;
			return true ;
		}
		return false ;
	}

	/**
	 *
	 * @param chatRoomName
	 * @param isPublic
	 * @param addUserId
	 */
	public static void addChatRoomNoUpdateUI( String chatRoomName, boolean isPublic, String addUserId  ){
		// Adds the user to the room's model without storing items, refreshing the tree or creating
		// a tab.
		addChatRoom( chatRoomName, isPublic, addUserId , false , false );
	}

	/**
	 * チャットルームを追加します。<br>
	 * 	addUserId で指定されたユーザを追加します。<br>
	 *
	 * @param chatRoomName
	 * @param isPublic
	 * @param addUserId
	 * @param createPanel
	 * @param isStoreAndRefresh
	 * @return
	 */
	public static ChatRoomNode addChatRoom( String chatRoomName, boolean isPublic, String addUserId , boolean createPanel , boolean isStoreAndRefresh ){
		// An unknown user id returns null without creating the room.
		User u = UserManager.get( addUserId );
		if( u == null )
			return null;
		List list = new ArrayList<User>() ;
		list.add( u );
		return addChatRoom( chatRoomName, isPublic, list , createPanel , isStoreAndRefresh );
	}

	/**
	 * addChatRoom
	 *
	 * @param chatRoomName
	 * @param isPublic
	 * @param adduser
	 * @param createPanel
	 * @param isStoreAndRefresh
	 * @return
	 */
	synchronized public static ChatRoomNode addChatRoom( String chatRoomName, boolean isPublic, List adduser , boolean createPanel , boolean isStoreAndRefresh ){
		// Synchronized on the class, like both leaving methods, so joins and leaves run one at a
		// time across threads.
		ChatRoomNode node = null ;
		UIItem item = UIItemMgr.get( chatRoomName );

		// A new room gets a UIItem of type 2 and a ChatRoomNode appended as the last child of the
		// chat root. An existing room reuses its node, which must be a ChatRoomNode.
		if( item == null ){
			item = new UIItem();
			item.setName( chatRoomName );
			item.setType( 2 );
			node = new ChatRoomNode(chatRoomName);
			node.setPublic( isPublic );
			item.setNode( node );
			JTreeChat.chatNode.insert( node , JTreeChat.chatNode.getChildCount() );
		}else{
			node = (ChatRoomNode)item.getNode();
		}
		if( adduser != null ) {
			for (int i = 0; i < adduser.size(); i++) {
				User member = (User) adduser.get( i );
				// New members are added as member.clone(); members already in the node are passed
				// to node.replace instead.
				if( !node.hasMember( member ) ){
					node.add( (User)member.clone() );
				}else{
					node.replace( member );
				}
			}
		}
		// Private rooms get sort value 4, set on every call, including for existing items.
		if( !isPublic )
			item.setSort( 4 );

		// putItem runs even when the item already existed.
		UIItemMgr.putItem( item );

		// With isStoreAndRefresh false the change stays in memory and the tree is not redrawn; the
		// NoUpdateUI variant always passes false.
		if( isStoreAndRefresh ){
			UIItemMgr.storeUIItems() ;
			JTreeChat.doRefreshNode( node );
		}

		if( createPanel ){
			JTabbedPane tabbedPane = main.getMessageTab();
			// The tab is created only if no tab with this title exists. The new panel's document
			// is initialized before the panel is added and selected.
			int index = tabbedPane.indexOfTab( chatRoomName );
			if( index == -1 ){
				MessagePanel chatPanel = new MessagePanel();
				chatPanel.setName( chatRoomName );
				chatPanel.initDocument();
				main.getMessageTab().addTab( chatRoomName, item.getIcon() , chatPanel );
				item.setPanel( chatPanel )  ;
				selectPane( chatRoomName );
			}
		}
		return node ;
	}

	/**
	 * チャットルーム脱退
	 *
	 * @param chatRoomName
	 * @param userid
	 */
	synchronized public static void leavingChatRoomNoUpdateUI( String chatRoomName, String userid ){
		// Removes the member without closing the tab, storing or refreshing.
		leavingChatRoom( chatRoomName, userid , false , false );
	}

	/**
	 *
	 * @param chatRoomName
	 * @param userid
	 */
	synchronized public static void leavingChatRoom( String chatRoomName, String userid , boolean delPanel , boolean isStoreAndRefresh ){
		ChatRoomNode node = null ;
		UIItem item = UIItemMgr.get( chatRoomName );

		// An unknown room does nothing.
		if( item == null ){
			return ;
		}else{
			node = (ChatRoomNode)item.getNode();
			node.removeUser( userid );
			// Removes the member and its user-node link from UIItemMgr. Private rooms also drop
			// the id from their private member list further down.
			UIItemMgr.removeLink( userid , node );	// ユーザとNodeとの関連を削除

			if( delPanel && item.getPanel() != null ){
				final UIItem i = item ;
				// The tab removal is queued on the event dispatch thread. It clears the item's
				// panel reference there, after this method has returned.
				SwingUtilities.invokeLater( new Runnable() {
					public void run() {
						main.getMessageTab().remove( i.getPanel() );
						i.setPanel( null );
					}
				});
			}
			if( !node.isPublic() )	// プライベートのみ
				node.removePrivateMember( userid );
		}

		UIItemMgr.putItem( item );
		if( isStoreAndRefresh ){
			JTreeChat.doRefreshNodeUI( node );
			UIItemMgr.storeUIItems() ;
		}
	}

	/**
	 *	チャットルームを削除します。
	 *
	 * @param chatRoomName
	 */
	public static void deleteChatRoom( final String chatRoomName ){
		// All of the deletion runs on the event dispatch thread, in this order: tab, tree node,
		// UIItem, then the stored items and the tree refresh.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				UIItem item = UIItemMgr.get( chatRoomName );
				if( item != null && item.getPanel() != null )
					main.getMessageTab().remove( item.getPanel() );
				if( item != null && item.getNode() != null ){
					try {
						// An IllegalArgumentException from remove, raised when the node is not a
						// child of the chat root, is ignored so the rest of the deletion still
						// completes.
						JTreeChat.chatNode.remove( item.getNode() );
					} catch (IllegalArgumentException e) {
					}
				}

				UIItemMgr.remove( chatRoomName );
				UIItemMgr.storeUIItems() ;
				JTreeChat.doRefreshNode() ;
			}
		}) ;
	}

	/**
	 *	ノードのディレクトリやURLをブラウザで開きます。
	 *
	 * @param url
	 */
	public static void clickPath( String url ){
		// Any string starting with "http" in any letter case, https included, is treated as a URL;
		// everything else is treated as a local path.
		if ( url.toLowerCase().startsWith( "http" ) ) {
			if( ApplicationConfig.getInstance().isURLOpenInsideBrowser() ) {
				openInsideBrowser( url ) ;
			} else {
				openBrowser( url );
			}
		} else {
			// 内部ビューアで表示
			if( SaveWindow.getLocation().isAddImageViewer()
					&& ImageUtil.isImageFile( url.toLowerCase() ) ) {
				// When that add-on is on, images go to the internal viewer with no existence
				// check. Other paths must exist; otherwise an info dialog names the missing path.
				ImageViewer.show( url );
				return ;
			}

			File file = new File( url );
			if( !file.exists() ) {
				MsgDialog.showInfoMessage( "下記のファイルは存在しません。\n" + url );
				return ;
			}
			openFileSafe( file );
		}
	}

	/**
	 *	内部ブラウザヘ接続する
	 *
	 * @param url
	 */
	public static void openInsideBrowser( String url ) {
		// Runs only on Windows; elsewhere the call does nothing. It brings the main window forward
		// first if that window lacks focus.
		if ( !RuntimeUtils.isWindows() )
			return ;
		if ( !Application.getMainWindow().isFocused() )
			Main.active();
		BrowserToolBar b = BrowserToolBar.getInstance() ;
		b.loadURL( url );
	}

	/**
	 * URLブラウザを開きます
	 *
	 * @param url
	 * @return result
	 */
	public static boolean openBrowser( String url ){
		try{

			// Uses java.awt.Desktop on Java 6 or later and JDIC otherwise. Any Throwable,
			// including a malformed URL, falls back to starting a fixed executable path with the
			// URL. The method returns false only if that also fails.
			if ( RuntimeUtils.isJava16Above() ) {
				Desktop.getDesktop().browse( new URL(url).toURI() );
			} else {
				org.jdesktop.jdic.desktop.Desktop.browse( new URL(url) );
			}
			return true ;
		}catch( Throwable e1 ){
			e1.printStackTrace();
			try {
	        	Runtime.getRuntime().exec( new String[] {  "C:\\Program Files\\Internet Explorer\\iexplore.exe" , url } );
				return true ;
	        } catch (Throwable e2) {}
		}

		return false ;
	}

	/**
	 *	ファイルを開く
	 *
	 * (非同期で実行)
	 *
	 * @param file
	 */
	public static void openFile( String file ) {
		openFile( new File( file ) );
	}

	/**
	 * not safe ファイルを警告後、開く
	 *
	 * @param file
	 */
	public static void openFileSafe( File file ) {
		// A file rejected by CAMUtil.isSafeFile needs OK in a confirmation dialog; any other
		// answer returns without opening it.
		if( !CAMUtil.isSafeFile( file.getName() )  ) {
			int ret = MsgDialog.showOptionDialog( "実行ファイルですが、" + file.getName() + " を開きますか？" );
			if ( ret != JOptionPane.OK_OPTION )
				return ;
		}
		openFile( file );
	}

	/**
	 * ファイルを開きます。
	 *
	 * (非同期で実行)
	 *
	 * @param file
	 */
	public static void openFile( File file ) {
		try {
			// 1.内部ビューアで表示
			if( SaveWindow.getLocation().isAddImageViewer()
				&& ImageUtil.isImageFile( file.getName() ) ) {
				// First choice: images go to the internal viewer when that add-on is enabled.
				ImageViewer.show( file.getAbsolutePath() );
				return;
			}

			// 2.JDICを使う
			if ( RuntimeUtils.isWindows() && TaskTrayUtil.useJDIC ) {
				// Second choice: JDIC on Windows when TaskTrayUtil.useJDIC is set, otherwise
				// java.awt.Desktop.open.
				org.jdesktop.jdic.desktop.Desktop.open( file );
			} else {
				// Java1.6 以上で
				Desktop d = Desktop.getDesktop();
				d.open( file );
			}
		} catch (Exception e) {
			AppLogger.error( e.toString() );
			// 通常の処理では動作しない場合がある
			UIUtils.OpenFile open = ( new UIUtils() ).new OpenFile( file );
			open.start();
		}
	}

	/**
	 * ファイルを別スレッドで同期的に開きます。
	 *
	 */
	private class OpenFile extends Thread {
		/**
		 * File handed to openSync when the thread runs.
		 */
		File _file ;
		OpenFile( File file ) {
			_file = file ;
		}

		public void run() {
			openSync( _file );
		}
	}

	/**
	 * ファイルをダブルクリック相当を行います。
	 *
	 * (同期で処理)

	 *
	 * @param file
	 */
	public static void openSync( File file ) {
		// Runs a shell command and waits for it to finish. On Windows, directories open with
		// explorer.exe and other files with cmd.exe /C. Every failure goes to ErrorHandler and to
		// an error dialog naming the path.
		try {
			String path = file.getAbsolutePath();
			// The path is wrapped in double quotes in the command lines below, so a path that
			// itself contains a quote is refused with an IOException.
			if( path.indexOf( '"' ) != -1 )
				throw new IOException( "invalid file name: " + path );
			// Windows 以外はデスクトップ既定のアプリで開く（開けなければ下の報告へ）
			if( !RuntimeUtils.isWindows() ) {
				// On other systems xdg-open is run, and the third element of readCommand's result
				// must be "0"; anything else becomes an IOException and the error dialog.
				if( !"0".equals( ProcessUtil.readCommand( "xdg-open \"" + path + "\"" )[2] ) )
					throw new IOException( "xdg-open: " + path );
			} else if( file.isDirectory() )
				ProcessUtil.readCommand( "explorer.exe \"" + path + "\"" );
			else
				ProcessUtil.readCommand( "cmd.exe /C \"" + path + "\"" );
		} catch(Exception t) {
			ErrorHandler.dispose( t );
			MsgDialog.showErrorMessage( file.getAbsolutePath() + "を開く事ができません！！" );
		}
	}


	/**
	 * TEXTファイルにしてを開く
	 *
	 * (非同期で実行)
	 *
	 * @param text
	 */
	public static void oepnTextFile( String text ) {
		// The file name is the current time in milliseconds under the work path, e.g.
		// 1234567890123.txt, and it is deleted when the JVM exits. The text is encoded with the
		// platform default charset.
		File f = new File( Main.getInstance().getWorkPath() + File.separator + System.currentTimeMillis() + ".txt" );
		f.deleteOnExit();

		try {
			IOUtil.writeFileByte( f.getAbsolutePath() , text.getBytes() );
			openFile( f );
		} catch (IOException e) {
			MsgDialog.showCriticalMsg( e );
		}
	}

	/**
	 * ファイル読み込み後、変更受付
	 *
	 * @param textc
	 */
	public static void openFileRead( final JEditorPane textc ) {
		// Lets the user edit a text component's content in the system editor. A modal parent
		// dialog is made non-modal first so the preview window and the component stay usable
		// meanwhile.
		Window w = SwingUtilities.getWindowAncestor( textc );
		if ( w instanceof JDialog ) {
			JDialog d = (JDialog)w;
			if (d.isModal())
				d.setModal(false);
		}

		final javax.swing.JFrame frame = new javax.swing.JFrame();
		frame.setTitle( "※エディタ上で保存すると反映" );
		frame.setIconImage(ImageRegistry.getImage("page_edit.png"));
		frame.setPreferredSize(new java.awt.Dimension(430, 380));
		final javax.swing.JEditorPane previewEditor = new javax.swing.JEditorPane();
		previewEditor.setEditable( false );
		previewEditor.setFont(CAMConst.defaultFont12);
		previewEditor.setText( textc.getText() );

		javax.swing.JScrollPane pane = new javax.swing.JScrollPane();
		pane.setViewportView(previewEditor);
		frame.add(pane);

		// Places the preview at the screen's bottom-right corner using its preferred size; on a
		// 1920x1080 screen at origin 0,0 that is x=1490, y=700.
		java.awt.Rectangle sc = frame.getGraphicsConfiguration().getBounds();	//screen bounds
		int x = sc.x + sc.width - frame.getPreferredSize().width ;
		int y = sc.y + sc.height - frame.getPreferredSize().height ;
		frame.setLocation( x , y );

		frame.pack();
		frame.setVisible(true);
		WindowHandle.setAlwaysOnTop( frame );

		File file = null ;
		try {
			// The text is written to a temporary edit_*.txt file; if that fails, a critical
			// message is shown and the method returns.
			file = File.createTempFile( "edit_" , ".txt" );
			IOUtil.writeFileByte( file.getAbsolutePath() , textc.getText().getBytes() );
		} catch (IOException e) {
			MsgDialog.showCriticalMsg( e );
			return ;
		}
		final String path = file.getAbsolutePath() ;
		class MyThread extends Thread {
			/**
			 * Set by the calling thread once openSync returns, telling the poller to stop.
			 */
			boolean complate = false;
			MyThread(){
				super();
			}
			public void run() {
				File f = new File( path );
				long upd = f.lastModified();
				// Polls every 4 seconds for at most 200 rounds (about 800 seconds). Each change in
				// the file's modification time copies the file back into both the text component
				// and the preview. It stops early when complate is set or the component is hidden,
				// and it deletes the temp file at the end.
				for( int i=0; i < 200; i++ ){
					RuntimeUtils.sleepSec( 4 );
					if( complate || !textc.isVisible() ){
						frame.dispose();
						break;
					}

					if( upd != f.lastModified() ){
						upd = f.lastModified();
						try {
							byte[] b = IOUtil.readFileByte( path );
							String str = new String( b )  ;
							textc.setText( str );
							previewEditor.setText( str );

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				f.delete();
			}
		}

		MyThread t = new MyThread();
		t.start();
		// openSync blocks until the editor command returns. The file is then read once more, so
		// the last saved text is applied even if it changed between polls.
		openSync( file );

		try {
			byte[] b = IOUtil.readFileByte( path );
			textc.setText( new String( b ) ) ;
		} catch ( Exception ignore ) {}

		frame.dispose();
		t.complate = true;
	}

	/**
	 * システムアイコンを取得します。
	 *
	 * @param path
	 * @return
	 */
	public static javax.swing.ImageIcon getSystemIcon( String path ) {
		return getSystemIcon( new File( path ) ) ;
	}


	/**
	 * システムアイコンを取得します。
	 *
	 * @param f
	 * @return
	 */
	public static javax.swing.ImageIcon getSystemIcon( File f ) {
		// Lookup order: encrypted files and directories get fixed icons, then a bundled
		// icons/<suffix>.png, then a cached PNG under the image temp dir, then the platform icon
		// from JFileChooser. text.png stays as the result if all of that fails.
		if( f.getName().endsWith( ".encryptcam" ) )
			return ImageRegistry.getImageIcon( "page_key.png" );
		if( f.isDirectory() ) {
				return ImageRegistry.getImageIcon( "icons/dir.png" );
		}

		// For example, report.PDF gives icons/pdf.png.
		String iconFileName = "icons/" + StringUtil.getSuffix( f.getName() ).toLowerCase() + ".png" ;
		java.net.URL url = ImageRegistry.class.getResource( iconFileName ) ;
		if( url != null )
			return ImageRegistry.getImageIcon( iconFileName );

		ImageIcon c = ImageRegistry.getImageIcon( "text.png" );
		try {
			String localPath = AttachedFile.getImageTempDir() + File.separator + iconFileName;
			File localFile = new File( localPath ) ;
			if( localFile.exists() )
				return new javax.swing.ImageIcon( localPath );

			if ( iconchooser == null )
				iconchooser = new javax.swing.JFileChooser();
			// The local cache is keyed only by suffix, so the first file of a suffix sets the
			// image that every later file of that suffix gets. .exe and .ico files are kept out of
			// it and asked from JFileChooser each time.
			c = (javax.swing.ImageIcon)iconchooser.getIcon( f );

			// exe と ico 以外はアイコンをローカルに保存する
			if( f.getName().endsWith( ".exe" ) || f.getName().endsWith( ".ico" ) )
				;
			else {
				// Only the immediate parent directory is created. If the icon image is not a
				// BufferedImage the cast fails, the exception is swallowed, and the icon is still
				// returned uncached.
				if( !localFile.getParentFile().exists() )
					localFile.getParentFile().mkdir();
				javax.imageio.ImageIO.write( (java.awt.image.BufferedImage)c.getImage() , "png" , new File( localPath ) );
			}
		} catch (Exception ingore) {}

		return c ;
	}

	/**
	 * Shared icon instances built once when the class loads and returned by getUserIcon.
	 */
	static ImageIcon userOnlineIcon 	= ImageRegistry.getImageIcon("user_cam.png");
	static ImageIcon userOfflineIcon 	= ImageRegistry.getImageIcon("offline.gif");
	static ImageIcon camserver 			= ImageRegistry.getImageIcon("camserver.png" );
	static ImageIcon camserverOffline 	= ImageRegistry.getImageIcon("camserver_offline.png" );

	static ImageIcon ipmsg 				= ImageRegistry.getImageIcon("ipm.gif");
	static ImageIcon ipmsgOffline 		= ImageRegistry.getImageIcon("ipm_offline.gif");
	static ImageIcon group_unit		= ImageRegistry.getImageIcon("group_unit.gif");
	static ImageIcon status_absence		= ImageRegistry.getImageIcon("status_absence.png");

	/**
	 *	ユーザアイコンを取得します。
	 *
	 * @param member
	 * @return
	 */
	public static javax.swing.ImageIcon getUserIcon( User member ) {
		// Priority order: absence first, then a server's online or offline icon, then users of
		// both chat and messenger (their photo thumbnail if present, otherwise the chat icons),
		// and finally other users with the ipmsg or offline icon.
		if( member.isAbsence() )
			return status_absence ;

		if( member.isServer() )
			return member.isOnline() ? camserver : camserverOffline ;

		if( member.isUserChatAndMessenger() ) {

			String userIconpath = Main.getInstance().getUserPhotoThumbnail( member.getUserId() ) ;
			if( new File( userIconpath ).exists() ) {
				// The thumbnail is loaded at 15x15, with member.isOnline() passed along.
				ImageIcon image = ImageRegistry.getImageIconFromPath( userIconpath , 15 , 15 , member.isOnline() );
				return image ;
			}

			return member.isOnline() ? userOnlineIcon : userOfflineIcon;
		} else {
			return member.isOnline() ? ipmsg : userOfflineIcon;
		}
	}

	/** ユーザ写真保存先
	 *
	 * @param userid
	 * @param dataByteHex
	 * @return 保存先path
	 */
	public static String makeUserPhotoData( String userid , String dataByteHex ) {
		String userPhotoPath = Main.getInstance().getUserPhotoPath( userid );

		try {
			// Decodes the hex text to bytes and writes them to the user's photo path. It then
			// drops that path from ImageRegistry's cache so the new photo is read next time. Any
			// failure goes to ErrorHandler, and the path is still returned.
			byte[] b = (byte[])StringUtil.stringToByteHex( dataByteHex );
			IOUtil.writeFileByte( userPhotoPath , b );
			ImageRegistry.removeCache( userPhotoPath );
		} catch (Exception ignore) {
			ErrorHandler.dispose( ignore );
		}

		return userPhotoPath ;
	}


	/** ユーザ写真のサムネイル保存
	 *
	 * @param userid
	 */
	public static void makeUserThumbnail( String userid ) {
		// Builds the thumbnail from the saved photo. The image is scaled with the "20" size
		// argument, rounded with radius 9, brightened and written as PNG to the thumbnail path.
		// Every cache entry starting with that path is then dropped.
		String userPhotoPath = Main.getInstance().getUserPhotoPath( userid );
		BufferedImage selectImage = ImageUtil.getBufferedImage( userPhotoPath );
		selectImage = ImageUtil.getBufferedImage( selectImage , "20" );
		selectImage = ImageUtil.createRoundedCorner( selectImage , 9 );

		// 画像の明度を上げる
	    RescaleOp OP_BRIGHTER = new RescaleOp( 1.10f , 0, null );
		// Each color sample is multiplied by 1.10 with no offset and clamped: 200 becomes 220, and
		// 240 would be 264 so it is clamped to 255.
		OP_BRIGHTER.filter( selectImage, selectImage);

	    // サムネイル保存
		String userIconpath = Main.getInstance().getUserPhotoThumbnail( userid ) ;
		ImageUtil.writePng( selectImage , userIconpath , false );
		ImageRegistry.removeCacheStartWith( userIconpath );
	}

	/**
	 *	ユーザ写真を削除
	 *
	 * @param userid
	 */
	public static void removeUserPhotoData( String userid ){
		// The cache entry is dropped first; if no photo file exists, the thumbnail is left alone.
		String userPhotoPath = Main.getInstance().getUserPhotoPath( userid );
		ImageRegistry.removeCache( userPhotoPath );

		File f = new File( userPhotoPath );
		if( !f.exists() )
			return ;
		// 写真
		f.delete();
		// thumbnail
		userPhotoPath = Main.getInstance().getUserPhotoThumbnail( userid );
		new File( userPhotoPath ).delete();
		ImageRegistry.removeCacheStartWith( userPhotoPath );
	}

	/**
	 *	ファイルを保存します。
	 *
	 * @param saveName 保存ファイル名
	 * @param saveBuff 保存データ
	 */
	public static void saveFil( String saveName , byte[] saveBuff ) {
		try {
			// Opens in the workspace directory with the given name filled in. The cast needs a
			// look and feel whose file chooser UI extends BasicFileChooserUI. Write failures show
			// an error dialog, and cancel does nothing.
			JFileChooser chooser = new JFileChooser(Main.getInstance().getWorkSpacePath());
			javax.swing.plaf.basic.BasicFileChooserUI ui = (javax.swing.plaf.basic.BasicFileChooserUI)chooser.getUI() ;
			ui.setFileName( saveName );
			int selected = chooser.showSaveDialog( CAMConst.commonFrame );
			if( selected == JFileChooser.APPROVE_OPTION ) {
				File file = chooser.getSelectedFile();
				IOUtil.writeFileByte( file.getAbsolutePath() , saveBuff);
				PopupView.showAutoDispose( "次の場所へ保存しました。\n" + file.getAbsolutePath() );
			}
		} catch (IOException e1) {
			MsgDialog.showErrorMessage( e1 );
		}
	}

	/**
	 * Kept after the calendar tab is closed, so adding the tab again reuses the same panel and its
	 * contents.
	 */
	public static JPanel calendarPane ;

	/** カレンダーパネルを初期化します。 */
	public static JPanel initializeCalendar() {
		JTabbedPane tabbedPane = main.getMessageTab();
		JPanel pane ;

		int index = tabbedPane.indexOfTab( "カレンダー" );
		// If the tab is missing, the cached panel is reused or a new one is created by reflection,
		// and the tab is appended. If the tab is present, its component is used, and a null
		// component is replaced.
		if( index == -1 ) {
			// リロードされた場合は内容保持している
			if( calendarPane != null )
				pane = calendarPane ;
			else {
				pane = (JPanel)BeanUtil.newInstance( "jp.brisalor.cam.ui.swing.calendar.CalendarPane" );
			}

			tabbedPane.addTab( "カレンダー" , ImageRegistry.getImageIcon("calendar.png") , pane );
		} else {
			pane = (JPanel)tabbedPane.getComponentAt( index );
			if( pane == null ) {
				pane = (JPanel)BeanUtil.newInstance( "jp.brisalor.cam.ui.swing.calendar.CalendarPane" );
				tabbedPane.setComponentAt( index , pane );
			}
		}

		// initialize is called through reflection every time, even on a reused panel.
		BeanUtil.invoke( pane , "initialize" , null );

		calendarPane = pane ;

		return pane ;
	}

	/** カレンダーパネルを取得します。（未作成なら初期化） */
	public static JPanel getCalendarPane() {
		// Returns the cached panel without checking the tab, so the tab is created only on first
		// use.
		if( calendarPane != null )
			return calendarPane ;

		return initializeCalendar();
	}

	/**
	 *	カレンダーを表示します。
	 *
	 */
	public static void openCalendar() {
		// Initializes the calendar tab (adding it if needed), reloads it and selects it. It then
		// sets prePanelName and clears both trees itself.
		CalendarPane mainCalendarPane = (CalendarPane)initializeCalendar() ;
		mainCalendarPane.reloadNow();

		JTabbedPane tabbedPane = main.getMessageTab();
		int i = tabbedPane.getSelectedIndex();
		String title = tabbedPane.getTitleAt( i ) ;
		if( !"カレンダー".equals( title ) )
			selectPane( "カレンダー" );

		prePanelName = "カレンダー";
		JTreeCommon.removeSelectionPaths( CAMTaskPane.jTreeMsgr );
		JTreeCommon.removeSelectionPaths( CAMTaskPane.jTreeChat );
	}

	/** 文書管理タブを表示します。 */
	public static void openDocShare() {
		// Follows the same flow as openCalendar for the document tab, whose panel comes from the
		// static getInstance of the document-sharing class. initialize runs last, after selection.
		JTabbedPane tabbedPane = Main.getInstance().getMessageTab();
		JPanel pane ;
		int index = tabbedPane.indexOfTab( "文書管理" );
		if( index == -1 ) {
			pane = getDocShareMainPanel();
			tabbedPane.addTab( "文書管理" , CAMConst.DOC_SHARE_ICON , pane );
		} else {
			pane = (JPanel)tabbedPane.getComponentAt( index );
		}

		int i = tabbedPane.getSelectedIndex();
		String title = tabbedPane.getTitleAt( i ) ;
		if( !"文書管理".equals( title ) ) {
			selectPane( "文書管理" );
		}

		prePanelName = "文書管理";
		JTreeCommon.removeSelectionPaths( CAMTaskPane.jTreeMsgr );
		JTreeCommon.removeSelectionPaths( CAMTaskPane.jTreeChat );

		BeanUtil.invoke( pane , "initialize" , null );
	}

	/** 文書管理パネルを取得します。 */
	public static JPanel getDocShareMainPanel() {
		return (JPanel)BeanUtil.invokeStatic( "jp.brisalor.cam.ui.swing.doc.DocShareMainPanel" , "getInstance" , null );
	}

	/**
	 * 指定タグの要素を子孫から全て取得します。
	 *
	 * @param parent
	 * @param tag
	 * @return
	 */
	public static Vector findElementDown( Element parent , HTML.Tag tag ) {
		// ElementIterator walks depth-first starting at parent itself, so parent is included if
		// its name matches. Names are compared case-insensitively with the tag's string form.
		Vector ret = new Vector();
		ElementIterator eli = new ElementIterator( parent );
		for ( Element thisElement = eli.first(); thisElement != null; thisElement = eli.next() ) {
			if ( thisElement.getName().equalsIgnoreCase( tag.toString() ) ) {
				ret.add( thisElement );
			}
		}
		return ret ;
	}

	/**
	 * div と ID が一致する部分を取得します。
	 *
	 * @param parent
	 * @param id
	 * @return
	 */
	public static HTMLDocument.BlockElement findDivTag( Element parent , String id ) {

		// Returns the first div in depth-first order whose ID attribute equals id exactly, or
		// null.
		ElementIterator eli = new ElementIterator( parent );
		for ( Element thisElement = eli.first(); thisElement != null;
				thisElement = eli.next() ) {
			if ( thisElement.getName().equalsIgnoreCase( "div" ) ) {
				HTMLDocument.BlockElement div = (HTMLDocument.BlockElement)thisElement;
				String elementid = (String)div.getAttribute( HTML.Attribute.ID );
				if( id.equals( elementid ) ) {
					return div ;
				}
			}
		}
		return null ;
	}

	/**
	 * img と ID が一致する部分を取得します。
	 *
	 * @param parent
	 * @param msgid
	 * @param iconName
	 * @param startWith
	 * @return
	 */
	public static AbstractDocument.AbstractElement findImageByID( Element parent , String msgid , String iconName , boolean startWith ) {
		// Image ids follow the pattern msgid_iconName; for example, "123" and "panel-info.png"
		// give "123_panel-info.png".
		return findImageByID( parent , msgid + "_" + iconName ,startWith );
	}
	/**
	 *
	 * @param parent
	 * @param id
	 * @param startWith
	 * @return
	 */
	public static AbstractDocument.AbstractElement findImageByID( Element parent , String id , boolean startWith ) {
		ElementIterator eli = new ElementIterator( parent );
		for ( Element thisElement = eli.first(); thisElement != null;
				thisElement = eli.next() ) {
			if ( thisElement.getName().equalsIgnoreCase( "img" ) ) {
				AbstractDocument.AbstractElement div = (AbstractDocument.AbstractElement)thisElement;
				String elementid = (String)div.getAttribute( HTML.Attribute.ID );
				// With startWith true, the first img whose id begins with id is accepted; with
				// false, an exact match is needed.
				if( startWith ) {
					if( elementid.startsWith( id ) ) {
						return div ;
					}
				} else {
					if( id.equals( elementid ) ) {
						return div ;
					}
				}
			}
		}
		return null ;
	}

	/**
	 * SRC に name を含む img を全て取得します。
	 * @param parent
	 * @param name
	 * @return
	 */
	public static List<AbstractDocument.AbstractElement> findImageByName( Element parent , String name ) {
		List<AbstractDocument.AbstractElement> list = new ArrayList<AbstractDocument.AbstractElement>() ;

		ElementIterator eli = new ElementIterator( parent );
		for ( Element thisElement = eli.first(); thisElement != null;
				thisElement = eli.next() ) {
			if ( thisElement.getName().equalsIgnoreCase( "img" ) ) {
				AbstractDocument.AbstractElement img = (AbstractDocument.AbstractElement)thisElement;
				// Uses a substring match on the SRC value, so "new.gif" matches any path
				// containing it. All matches are returned in document order.
				String imgName = img.getAttributes().getAttribute( HTML.Attribute.SRC ).toString() ;
				if( imgName.contains( name ) )
					list.add( img );
			}
		}
		return list ;
	}

	/**
	 * 指定タグの要素を子孫から全て取得します（parent 自身は含めない）。
	 *
	 * @param parent
	 * @param tag
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Vector<Element> findChildElement( Element parent , HTML.Tag tag ) {
		Vector<Element> ret = findElementDown( parent , tag );
		// Drops parent itself, which findElementDown includes when it matches the tag.
		ret.remove( parent );
		return ret ;
	}

	/**
	 * タグ名と ID が一致する最初の要素を子孫から取得します。
	 *
	 * @param parent
	 * @param tagName
	 * @param id
	 * @return
	 */
	public static AbstractDocument.AbstractElement findTagByID( Element parent , String tagName , String id ) {
		ElementIterator eli = new ElementIterator( parent );
		for ( Element thisElement = eli.first(); thisElement != null; thisElement = eli.next() ) {
			// Returns the first match in depth-first order; parent itself can match.
			if ( thisElement.getName().equalsIgnoreCase( tagName )
					&& id.equals( thisElement.getAttributes().getAttribute( HTML.Attribute.ID ) ) ) {
				return (AbstractDocument.AbstractElement)thisElement ;
			}
		}
		return null ;
	}

	/**
	 * 要素をドキュメントから取り除きます。
	 *
	 * @param doc
	 * @param element
	 * @throws BadLocationException
	 */
	public static void removeElement( HTMLDocument doc , AbstractDocument.AbstractElement element ) throws BadLocationException {
		// 範囲の削除では後続のブロックと結合するため、要素ごと取り除く
		doc.removeElement( element );
	}

	/**
	 * メッセージの始まりインナーを探し出します。
	 *
	 * @param msgId
	 */
	public static Object[] findAllMessageInnerDiv( String msgId ) {

		// Searches only panels whose tab is open, in UIItemMgr's sorted order. The result holds
		// the panel at index 0 and its INNER_ div at index 1, or is null if no panel has the
		// message.
		Object[] ret = new Object[2];

		Iterator itr = UIItemMgr.sortedIterator() ;

		while( itr.hasNext() ) {
			UIItem item = (UIItem)itr.next();
			MessagePanel panel = item.getPanel() ;
			if( panel == null || !panel.isOpenedTab() )
				continue;
			HTMLDocument.BlockElement div = findMessageInnerDiv( msgId , panel );
			if( div != null ){
				ret[0] = panel ;
				ret[1] = div ;
				return ret ;
			}
		}
		return null ;
	}

	/**
	 * メッセージの始まりインナーを探し出します。
	 *
	 * @param msgId
	 * @param panel
	 * @return
	 */
	public static HTMLDocument.BlockElement findMessageInnerDiv( String msgId , MessagePanel panel ) {
		if( !StringUtil.isExist( msgId ) )
			return null ;
		if( panel == null )
			return null ;

		try {
			// Looks for the div whose id is "INNER_" + msgId, e.g. INNER_M42 for msgId M42;
			// failures go to ErrorHandler and give null.
			HTMLDocument.BlockElement div = findDivTag( panel.getHTMLDocument().getDefaultRootElement() , "INNER_" + msgId );
			return div ;
		} catch (Exception e) {
			ErrorHandler.dispose( e );
		}
		return null ;
	}

	/**
	 * メッセージの位置へスクロールし、メッセージ部分を3秒間強調表示します。
	 *
	 * @param panel
	 * @param msg
	 */
	public static void highlightMessage( MessagePanel panel , Message msg ) {
		HTMLDocument.BlockElement div = findMessageInnerDiv( msg.getMsgID() , panel );
		if( div == null )
			return ;
		// Scrolling is handed to moveMessage, while the highlight is added right away.
		moveMessage( panel.getName() , msg.getMsgID() );
		final JTextPane pane = panel.refJTextPane();
		try {
			// Highlights the inner div's offsets in yellow. The tag returned by addHighlight is
			// what the one-shot 3000 ms Swing Timer removes.
			final Object tag = pane.getHighlighter().addHighlight( div.getStartOffset() , div.getEndOffset() ,
					new DefaultHighlighter.DefaultHighlightPainter( Color.YELLOW ) );
			Timer timer = new Timer( 3000 , new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					pane.getHighlighter().removeHighlight( tag );
				}
			} );
			timer.setRepeats( false );
			timer.start();
		} catch ( BadLocationException e ) {
			ErrorHandler.dispose( e );
		}
	}

	/**
	 * メッセージを削除します。
	 *
	 * @param mesgid
	 */
	public static void deleteMessage( String mesgid ) {
		// Needs a selected MessagePanel, which getActiveRightTabPane returns only when one is
		// selected.
		deleteMessage( mesgid , UIUtils.getActiveRightTabPane() );
	}

	/**
	 * 指定パネルのメッセージを削除します。
	 *
	 * @param mesgid
	 * @param panel
	 */
	public static void deleteMessage( String mesgid , MessagePanel panel ) {
		HTMLDocument doc = (HTMLDocument)panel.refJTextPane().getDocument() ;
		// Scans every div for the id "OUTER_" + mesgid; only the first match is handled.
		Vector divs = findElementDown( doc.getDefaultRootElement() , HTML.Tag.DIV );
		for( int i=0; i < divs.size(); i++ ) {
			HTMLDocument.BlockElement element = (HTMLDocument.BlockElement)divs.get( i );
			String attName = (String) element.getAttribute( HTML.Attribute.ID );
			if( attName.startsWith( "OUTER_" ) ) {
				String text = StringUtil.replace( "OUTER_${MSGID}" , "${MSGID}", mesgid );
				if( attName.equals( text ) ) { //ＩＤが等しい場合
					try {
						// The outer div's content is replaced by a single <br> rather than
						// removed. The panel's last write time is updated so the next savePane
						// sees the panel as changed.
						doc.setInnerHTML( element , "<br>" ); // メッセージを削除
						panel.updateLastMsgWriteTime() ;
					} catch (Exception e) {
						ErrorHandler.dispose( e );
					}
					return ;
				}
			}
		}
		return ;
	}

	/**
	 * 指定メッセージの位置へスクロールします。
	 *
	 * @param panelName
	 * @param mesgid
	 */
	public static void moveMessage( final String panelName , final String mesgid ) {
		if( !StringUtil.isExist( mesgid ) )
			return ;
		final UIItem item = UIItemMgr.get( panelName );
		if( item == null || item.getPanel() == null )
			return ;

		// The lookup and scrolling run inside the Runnable passed to RuntimeUtils.updateUI
		// together with 500.
		RuntimeUtils.updateUI( new Runnable() {
			public void run() {
				try {
					MessagePanel panel = item.getPanel();
					HTMLDocument doc = (HTMLDocument)panel.refJTextPane().getDocument() ;
					Vector divs = findElementDown( doc.getDefaultRootElement() , HTML.Tag.DIV );
					for( int i=0; i < divs.size(); i++ ) {
						HTMLDocument.BlockElement element = (HTMLDocument.BlockElement)divs.get( i );
						String attName = (String) element.getAttribute( HTML.Attribute.ID );
						if( attName.startsWith( "OUTER_" ) ) {
							String text = StringUtil.replace( "OUTER_${MSGID}" , "${MSGID}", mesgid );
							if( attName.equals( text ) ) { //ＩＤが等しい場合
								int currentPosition = panel.refJTextPane().getCaretPosition() ;
								int docLen = doc.getLength() ;
								int startOffset = element.getStartOffset();
								int endOffset = element.getEndOffset();
								if ( LoggerMan.isConfigEnable() ) {
									LoggerMan.getLogger().config( "docLen = " + docLen + " currentPosition = " + currentPosition );
									LoggerMan.getLogger().config( "start = " + startOffset + " end = " + endOffset );
								}
								// A message ending within 10 characters of the document end
								// scrolls to the bottom; for example, length 5000 and end offset
								// 4995.
								if( Math.abs( docLen - endOffset ) < 10 ) {
									LoggerMan.getLogger().config( "use endScroll" );
									panel.endScroll();
								} else {
									// Otherwise the caret stays where it is, unless it is past the
									// message or the end offset is out of range; then it moves to
									// one before the message start.
									if( currentPosition > endOffset || endOffset > docLen || endOffset < 0 ) {
										// メッセージの直前へ移動
										currentPosition = startOffset - 1 ;
									}
									LoggerMan.getLogger().config( "CaretPosition " + currentPosition );
									panel.refJTextPane().setCaretPosition( currentPosition );
									panel.repaint();

								}
								return ;
							}
						}
					}
				} catch ( IllegalArgumentException e ) {
					LoggerMan.getLogger().info( e.getMessage() );
				} catch (Exception e) {
					ErrorHandler.dispose( e );
				}
			}
		} , 500 );
	}

	/**
	 * Time of the previous moveMessage(boolean) call, used to detect quick repeated presses. It
	 * starts at 0, so the first call uses the plain step.
	 */
	static long sExecTime = 0;
	/**
	 * Base scroll step in scrollbar units.
	 */
	static int sMove = 20;

	/**
	 * 実行間隔に応じた量だけ、メッセージパネルのスクロールバーを上下に移動します。
	 *
	 * @param up
	 */
	public static void moveMessage( boolean up ) {
		// Needs a selected MessagePanel.
		MessagePanel panel = getActiveRightTabPane();
		JScrollBar vBar = panel.getJScrollPane().getVerticalScrollBar();

		long nowTime = System.currentTimeMillis() ;
		long diff = nowTime - sExecTime;
		sExecTime = nowTime ;
		int move = sMove ;

		// The step depends on the time since the last call: under 100 ms jumps to the top or
		// bottom, under 300 ms moves 220, under 800 ms moves 120, and otherwise moves 20. For
		// example, a press 250 ms after the last one with up=true and value 1000 sets 780.
		if( diff < 100 )	// 連打
			move = up ? vBar.getMinimum() : vBar.getMaximum() ;
		else if( diff < 300 ) {
			move = sMove + 200 ;
			if( up )
				move = -1*move;
			move = vBar.getValue() + move;
		} else if( diff < 800 ) {
			move = sMove + 100 ;
			if( up )
				move = -1*move;
			move = vBar.getValue() + move;
		} else {
			if( up )
				move = -1*move;
			move = vBar.getValue() + move;
		}
		vBar.setValue( move );
	}

	/**
	 * メッセージパネルにファイルアイコンを表示します。
	 *
	 * @param jTextPane
	 * @param f
	 * @param labelmouseClicked
	 */
	public static void addIcon( JTextPane jTextPane , final File f , MouseAdapter labelmouseClicked ) {

		ImageIcon c = null ;
		// Missing files show offline.gif; existing ones show their system icon.
		if( !f.exists() ) {
			c = ImageRegistry.getImageIcon( "offline.gif" ) ;
		} else  {
			c = getSystemIcon( f );
		}
		final JLabel label = new ClickableLabel( c );
		label.setText( f.getName() );
		String path = f.getAbsolutePath() ;
		label.setToolTipText( path );

		// Existing image files show a preview. Images wider than 200 pixels are scaled with "200",
		// others shown at "100%", and the text sits centered below the image.
		if( ImageUtil.isImageFile( f.getName() ) && new File( path ).exists() ){
			try {
				int width = ImageUtil.getWidth( path );
				java.awt.image.BufferedImage bimage = null ;
				if( width > 200 )
					bimage = ImageUtil.getBufferedImage( path , "200" , Main.getInstance() );
				else
					bimage = ImageUtil.getBufferedImage( path , "100%" , Main.getInstance() );

				label.setIcon( new ImageIcon( bimage ) );
				label.setHorizontalTextPosition( JLabel.CENTER );
				label.setVerticalTextPosition( JLabel.BOTTOM );
			} catch (IllegalArgumentException e) {
				ErrorHandler.dispose( e ) ;
			}
		}

		// Hovering turns the label text blue, and leaving turns it black again.
		label.addMouseListener( new MouseAdapter() {
			public void mouseEntered( MouseEvent e ) {
				label.setForeground( Color.blue );
			}

			public void mouseExited( MouseEvent e ) {
				label.setForeground( Color.black );
			}
		} );
		// Without a click handler, a click opens the file through clickPath; a given handler is
		// added instead of that default.
		if( labelmouseClicked == null ) {
			label.addMouseListener( new MouseAdapter() {
				public void mouseClicked( MouseEvent e ) {
					UIUtils.clickPath( f.getAbsolutePath() );
				}
			} );
		} else {
			label.addMouseListener( labelmouseClicked );
		}
		Document document = jTextPane.getDocument();
		try {
			// A line break is appended and the caret moved to the end, so insertComponent puts the
			// label on a new line at the end of the document.
			document.insertString( document.getLength(), "\r\n", new SimpleAttributeSet() );
		} catch (BadLocationException e1) {
			e1.printStackTrace();
		}
		jTextPane.setCaretPosition( document.getLength() );
		jTextPane.insertComponent( label );
	}

	/**
	 * メッセージの履歴が作成されるパスを返します。（最後に区切り文字が追加されます。）
	 *
	 */
	private static String getMessagePaneTodayPath() {
		// Today's save directory is the save pane path plus DateUtil.getStrToday8(). It always
		// ends with a separator, so file names can be appended directly.
		return Main.getInstance().getSavePanePath() + DateUtil.getStrToday8() + File.separator ;
	}

	/**
	 * LOG_HISTORY で始まる DIV を削除します。
	 *
	 * @param doc
	 */
	private static void deleteHistryDivTag( HTMLDocument doc ) {
		// Matches are collected first and removed afterwards, so the element walk is finished
		// before the document changes. Only divs spanning more than 10 characters are removed.
		Vector divElements = findElementDown( doc.getDefaultRootElement() , HTML.Tag.DIV );
		Vector historys = new Vector();
		for( int i=0; i < divElements.size(); i++ ) {
			HTMLDocument.BlockElement element = (HTMLDocument.BlockElement)divElements.get( i );
			String attName = (String) element.getAttribute( HTML.Attribute.ID );
			if( attName.startsWith( "LOG_HISTORY" ) )
				historys.add( element );
		}
		for( int i=0; i < historys.size(); i++ ) {
			HTMLDocument.BlockElement element = (HTMLDocument.BlockElement)historys.get( i );
			try {
				int p1 = element.getStartOffset();
				int p2 = element.getEndOffset();
				int len = p2 - p1;
				if( len > 10 )
					doc.remove( p1 , len );
			} catch (Exception e) {
				System.err.println( "DIV_CLASS_LOG_HISTORY " + e.toString() );
			}
		}
	}

	/**
	 * 起動時に本日分のメッセージパネルを読み込みます。
	 *
	 */
	public static void loadPaneWhenLaunch() {
		try {
			// Nothing happens when today's directory does not exist.
			String paneSavePath = getMessagePaneTodayPath();
			File f = new File( paneSavePath );
			if( !f.exists() )
				return ;

			Iterator itr = UIItemMgr.sortedIterator() ;
			while( itr.hasNext() ) {
				UIItem item = (UIItem)itr.next();
				MessagePanel panel = item.getPanel() ;
				if( panel != null && panel.isOpenedTab() && panel.getHTMLDocument() != null ) {
					laodPane( item.getPanel() , paneSavePath );
					// After loading, the last write time is reset to 0 so savePane does not treat
					// the restored content as new.
					panel.setLastMsgWriteTime( 0 );
				}
			}
			// The ID maps are merged after the panels are loaded.
			loadIDMap( paneSavePath );
		} catch (Exception e) {
			ErrorHandler.dispose( e ) ;
		}
	}

	/**
	 * ユーザタブの本日分のメッセージを読み込みます。（非同期）
	 *
	 * @param userId
	 */
	public static void loadUserTab( final String userId ) {
		// Runs on a new thread and loads today's file for the user's tab if both the directory and
		// the UIItem exist.
		new Thread() {
			public void run() {
				try {
					String paneSavePath = UIUtils.getMessagePaneTodayPath();
					File f = new File( paneSavePath );
					if( !f.exists() )
						return ;
					UIItem item = UIItemMgr.get( userId );
					if( item == null )
						return ;
					UIUtils.laodPane( item.getPanel() , paneSavePath );
				} catch (Exception e) {
					ErrorHandler.dispose( e ) ;
				}
			}
		}.start();
	}

	/**
	 * 保存されたIDマップを読み込みます。
	 *
	 * @param path
	 */
	public static void loadIDMap( String path ) {
		File f = new File( path );
		if( !f.exists() )
			return ;

		// Each map file is loaded and merged with putAll into the existing static maps, so entries
		// already in memory are overwritten only where the keys are equal.
		MessagePanel.downloadIDs.putAll( (HashMap)XMLPersistence.load( HashMap.class , true , path + File.separator + "downloadIDs" ) );
		MessagePanel.sealedletters.putAll( (HashMap)XMLPersistence.load( HashMap.class , true , path + File.separator + "sealedletters" ) );
		MessagePanel.packid_msgid_links.putAll( (HashMap)XMLPersistence.load( HashMap.class , true , path + File.separator + "packid_msgid_links" ) );
		MessagePanel.msgIDs.putAll( (HashMap)XMLPersistence.load( HashMap.class , true , path + File.separator + "msgIDs" ) );

		// 本日分のみ権限情報を読み込む
		if( path.endsWith( DateUtil.getStrToday8() + File.separator ) ) {
			// The permission maps are merged only when path ends with today's folder and a
			// separator, which is the form getMessagePaneTodayPath builds.
			TCPServer.permission.putAll( (HashMap)XMLPersistence.load( HashMap.class , true , path + File.separator + "permission" ) );
			TCPServer.permissionACLs.putAll( (HashMap)XMLPersistence.load( HashMap.class , true , path + File.separator + "permissionACLs" ) );
		}
	}

	/**
	 * 保存されたHTMLをメッセージパネルへ読み込みます。
	 *
	 * @param panel
	 * @param loadDir
	 * @return 読み込んだ場合 true
	 */
	public static boolean laodPane( MessagePanel panel , String loadDir ) {
		try {
			String panelName = panel.getName() ;
			// The file name is the panel name with UserManager's IPMsg public identifier removed,
			// plus .html, inside loadDir.
			panelName = UserManager.removeIPMsgUserIDPubIdentifier( panelName ) ;
			String filename = loadDir + panelName + ".html" ;
			boolean isHistory = filename.indexOf( DateUtil.getStrToday8() ) == -1;
			File f = new File( filename );
			if( !f.exists() )
				return false;

			byte[] buff = IOUtil.readFileByte( filename );
			String msg = new String( buff );
			buff = null;

			// body の中身だけ取り出す
			String startstr = "<body>";
			// Only the text between <body> and </body> is kept and trimmed; a file without <body>
			// is used whole.
			int start = msg.indexOf( startstr );
			if( start != -1 ) {
				msg = msg.substring( start + startstr.length() );
				int end = msg.indexOf( "</body>" );
				msg = msg.substring( 0 , end );
				msg = msg.trim();
			}
			// 一時jarのパスを統一
			msg = msg.replaceAll( "temp[\\d]+\\.jar\\!" , "temp0.jar\\!" );
			if( StringUtil.isExist( msg ) ) {
				// Each <br> gets &#13;&#10; (the CR and LF character references) after it before
				// the HTML is appended and flushed. An empty result returns false.
				msg = StringUtil.replace( msg , "<br>" , "<br>&#13;&#10;" );
				panel.addHTMLBuff( msg );
				panel.flushBuff();
				return true;
			}
		} catch (Exception e) {
			ErrorHandler.dispose( e ) ;
		}
		return false;
	}

	/**
	 * メッセージパネルを保存します。<br>
	 *
	 */
	public static void savePane() {
		// Saves only panels changed since their last save.
		savePane( false );
	}

	/**
	 * メッセージパネルを保存します。<br>
	 *
	 * @param force 更新の有無によらず開いているタブを全て保存する場合 true
	 */
	@SuppressWarnings("resource")
	public static void savePane( boolean force ) {
		try {
			String path = getMessagePaneTodayPath();
			IOUtil.mkdirs( path );

			// The permission maps are stored first whenever they are non-empty, even in server
			// mode or with log writing off. Both of those cases return before any panel is saved.
			if( !TCPServer.permission.isEmpty() )
				XMLPersistence.store( TCPServer.permission , path + File.separator + "permission" );
			if( !TCPServer.permissionACLs.isEmpty() )
				XMLPersistence.store( TCPServer.permissionACLs , path + File.separator + "permissionACLs" );

			if( RuntimeUtil.isRunningServerMode() )
				return ;
			if( !ApplicationConfig.getInstance().isEnabledLogWrite() )
				return ;

			Iterator itr = UIItemMgr.sortedIterator() ;
			boolean isUpdated = false;
			while( itr.hasNext() ) {
				UIItem item = (UIItem)itr.next();
				MessagePanel panel = item.getPanel() ;
				if( panel == null || !panel.isOpenedTab() )
					continue;
				// 保存する内容がなければファイルを作らない
				if( force || panel.getLastMsgWriteTime() > panel.getLastSaveTime() ) {
					// A panel is saved when forced, or when its last message write time is later
					// than its last save time. The save time is set before writing, so a write
					// that fails is not repeated until new content arrives or force is used.
					isUpdated = true;
					panel.setLastSaveTime( System.currentTimeMillis() );
				    savePaneTab( panel.getName() );
				}
			}

			// UI items and non-empty ID maps are stored only when at least one panel was saved.
			if( isUpdated ){
				UIItemMgr.storeUIItems();
				if( !MessagePanel.downloadIDs.isEmpty() )
					XMLPersistence.store( MessagePanel.downloadIDs , path + File.separator + "downloadIDs" );
				if( !MessagePanel.sealedletters.isEmpty() )
					XMLPersistence.store( MessagePanel.sealedletters , path + File.separator + "sealedletters" );
				if( !MessagePanel.packid_msgid_links.isEmpty() )
					XMLPersistence.store( MessagePanel.packid_msgid_links , path + File.separator + "packid_msgid_links" );
				if( !MessagePanel.msgIDs.isEmpty() )
					XMLPersistence.store( MessagePanel.msgIDs , path + File.separator + "msgIDs" );
			}
		} catch (Exception e) {
			ErrorHandler.dispose( e ) ;
		}
	}

	/**
	 * 各タブ単位の内容を保存します。
	 *
	 * @param name
	 */
	private static void savePaneTab( String name ) {
		// Nothing is written when log writing is disabled or the name has no UIItem.
		if( !ApplicationConfig.getInstance().isEnabledLogWrite() )
			return ;
		UIItem item = UIItemMgr.get( name ) ;
		if( item == null )
			return ;

		try {
			MessagePanel panel = item.getPanel();
			String saveDir = getMessagePaneTodayPath();
			IOUtil.mkdirs( saveDir );
			String panelName = panel.getName() ;
			panelName = UserManager.removeIPMsgUserIDPubIdentifier( panelName ) ;
			String filename = saveDir + panelName + ".html" ;
			// filterToday edits the document it is given, so it runs on the object returned by
			// BeanUtil.copy rather than on the panel's own document.
			HTMLDocument doc = (HTMLDocument)BeanUtil.copy( (HTMLDocument)panel.getJTextPane().getDocument() );
			filterToday( doc );

			FileOutputStream out = new FileOutputStream( filename );
			HTMLEditorKit ekit = (HTMLEditorKit) panel.getJTextPane().getEditorKit();
			// The editor kit writes the whole filtered document as HTML to today's file, replacing
			// any earlier file of that name.
			ekit.write( out , doc , 0 , doc.getLength() );
			out.close();
			LoggerMan.getLogger().config( "savePane." );
		} catch (Exception e) {
			ErrorHandler.dispose( e ) ;
		}
	}

	/**
	 * 本日以外のメッセージを除外し、時間の経過した新着アイコンを受信アイコンへ置き換えます。
	 *
	 * @param doc
	 */
	@SuppressWarnings("unchecked")
	private static void filterToday( HTMLDocument doc ) {
		// Keeps only today's messages. Each OUTER_ div's id is read as a time; messages from
		// another day are dropped, and same-day ones older than 5 hours get their new.gif icons
		// swapped for the received icon.
		Date today = new Date() ;

		// OUTER_MSGID_(数値) の DIV を探す
		ElementIterator eli = new ElementIterator( doc.getDefaultRootElement() );
		for ( Element thisElement = eli.first(); thisElement != null;
				thisElement = eli.next() ) {
			if ( thisElement.getName().equalsIgnoreCase( HTML.Tag.DIV.toString() ) ) {
				HTMLDocument.BlockElement element = (HTMLDocument.BlockElement)thisElement;
				String attName = (String)element.getAttribute( HTML.Attribute.ID );
				if( attName.startsWith( "OUTER_" ) ) {
					try {
						// The id loses its OUTER_MSGID_ prefix and then its last 4 characters, and
						// the rest is read as epoch milliseconds; for example,
						// OUTER_MSGID_5000001234 gives 5000001234 and then 500000.
						String msgId = StringUtil.replace( attName , "OUTER_MSGID_" , "" );
						String todayMsgId = msgId.substring( 0 , msgId.length() - 4 );
						int diff = DateCalculate.differenceDays( today , new Date( Long.parseLong( todayMsgId ) ) );
						// Messages from another day are replaced by an empty span rather than
						// removed.
						if( diff != 0 )
							doc.setOuterHTML( element , "<span></span>" );
						else {
							int diffHour = DateCalculate.differenceHour( today , new Date( Long.parseLong( todayMsgId ) ) );
							if( diffHour > 5 ) {
								List<AbstractDocument.AbstractElement> list = findImageByName( element , "new.gif" );
								for( AbstractDocument.AbstractElement abstractElement : list ) {
									// In the received-icon markup, ${MSGID} is replaced by MSGID_
									// plus the message id. That markup then replaces the whole
									// content of each new.gif image's parent.
									String str = StringUtil.replace( PanelWriter.getIconLinkAtMSGID( "recv_msg.gif" ) , "${MSGID}" , "MSGID_" + msgId );
									// 受信メッセージアイコンへ置き換え
									doc.setInnerHTML( abstractElement.getParentElement() , str );
								}
							}
						}
					} catch (Exception e) {
						// Any parse or edit error replaces the div with an empty span, so a
						// malformed id leaves that message out of the saved file.
						LoggerMan.getLogger().warning( e.toString() + " attName=" + attName );
						try {
							doc.setOuterHTML( element , "<span></span>" );	// エラーしたら出力から解除
						} catch (Exception e1) {
							LoggerMan.getLogger().warning( e1.toString() );
						}
					}
				}
			}
		}
	}

	/** 未読メッセージの通知示します。 */
	public static void noticeNotReadMessage() {
		try {
			// Checks each open panel in sorted order; each one may show its own balloon.
			Iterator itr = UIItemMgr.sortedIterator() ;
			while( itr.hasNext() ) {
				UIItem item = (UIItem)itr.next();
				MessagePanel panel = item.getPanel() ;
				if( panel == null || !panel.isOpenedTab() )
					continue;
				noticeNotReadMessage( panel );
			}
		} catch (Exception e) {
			ErrorHandler.dispose( e ) ;
		}
	}


	/**
	 * 未読メッセージを通知します。
	 *
	 * @param panel
	 * @return
	 */
	public static boolean noticeNotReadMessage( MessagePanel panel ) {
		try {
			String panelName = panel.getName();
			// No new balloon is shown while one is already showing for this panel.
			if( BalloonView.isShowing( panelName ) )
				return false;

			HTMLDocument doc = panel.getHTMLDocument() ;
			// 1.IMG検索
			Vector divs =  findElementDown( doc.getDefaultRootElement() , HTML.Tag.IMG );

			for( int i=0; i < divs.size(); i++ ) {
				AbstractDocument.LeafElement element = (AbstractDocument.LeafElement)divs.get( i );
				String attName = (String) element.getAttribute( HTML.Attribute.SRC );
				// The first IMG whose SRC ends with panel-open.png shows one balloon naming the
				// panel's real messenger name and returns true. Any exception gives false.
				if( attName.endsWith( "panel-open.png" ) ) {
					String name = UIItemMgr.getMessengerRealName( panel.getName() );
					BalloonView.showNotReadBallon( "未開封通知があります" , "場所 : " + name , panel.getName() );
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * インフォメーションアイコンの表示を「未開封（panel-info.png）」から「開封済み（印刷済み）」<br>
	 * 「panel-info_sent.png」へと変更します
	 *
	 * @param msgID
	 */
	public static void changeInfoIconAllSent( String msgID ) {
		// Searches exact ids (startWith false).
		changeInfoIcon( msgID , "panel-info_sent.png" , "panel-info.png" , false );
	}

	/**
	 * インフォメーションアイコンの表示を「未開封（panel-sealedletter.png）」から「開封済み」<br>
	 * 「panel-sealedletter_opened.png」へと変更します
	 *
	 * @param msgID
	 */
	public static void changeInfoIconAllOpend( String msgID ) {
		changeInfoIcon( msgID , "panel-sealedletter_opened.png" , "panel-sealedletter.png" , false );
	}

	/**
	 * インフォメーションアイコンの状態を更新します。（画面内）
	 *
	 * @param msgID 対象メッセージのメッセージID
	 * @param changeIcon 新しいインフォメーション・アイコン名
	 * @param originIcon 元のインフォメーション・アイコン名
	 * @param startWith 前方一致で検索する場合はtrue
	 */
	private static void changeInfoIcon( String msgID , String changeIcon , String originIcon , boolean startWith ) {
		// Finds the first open panel holding the message. It then searches the inner div's parent
		// for the img with id msgID_originIcon and passes that img's parent to the panel's own
		// changeInfoIcon.
		Object[] ret = findAllMessageInnerDiv( msgID );
		if( ret == null )
			return ;
		MessagePanel panel = (MessagePanel)ret[0];
		if( panel == null )
			return ;

		HTMLDocument.BlockElement div = (HTMLDocument.BlockElement)ret[1];
		Element imgElm = findImageByID( div.getParentElement() , msgID , originIcon , startWith );
		if( imgElm != null )
			panel.changeInfoIcon( msgID , imgElm.getParentElement() , changeIcon );
	}

	/**
	 *	HTMLドキュメントを取得します。
	 * @return
	 */
	public static HTMLDocument getHTMLDocument() {
		// Returns a new document on each call, with the default font name and size from CAMConst.
		return TextPaneUtil.getHTMLDocument( CAMConst.defaultFontName , CAMConst.defaultFontSize );
	}

}
