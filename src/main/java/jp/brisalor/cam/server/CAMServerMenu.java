/*
 * Reshapes the main window's menu bar for server mode. The whole edit and add-on menus are
 * removed, and chosen entries are removed from the file, search, view, settings and help menus,
 * each found by its action key. Then a server menu is appended, holding the service submenu
 * between separators and a help item that opens a web page. The bar must already be built and must
 * contain each menu looked up here, because each result is cast to JMenu and its popup is taken
 * without a null check.
 */
package jp.brisalor.cam.server;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import jp.brisalor.cam.boot.Service;
import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class CAMServerMenu {

	/**
	 * メニューから削除する
	 */
	public static void removeMenu() {

		JMenuBar bar = Main.getInstance().getJJMenuBar();

		// 「編集」ＭＥＮＵ
		UIUtils.removeMenu(bar, "edit-menu-action");

		// 「アドオン」MENU
		UIUtils.removeMenu(bar, "addon-menu-action");

		// 「ファイル」メニュー
		JMenu item = (JMenu)UIUtils.serchMenuItem(bar, "file-menu-action");
		JPopupMenu pmenu = item.getPopupMenu();
		UIUtils.removeMenu(pmenu, "CreateNewMsgrGroup");
		UIUtils.removeMenu(pmenu, "CreateNewChatRoom");
		UIUtils.removeMenu(pmenu, "Fusen");
		UIUtils.removeMenu(pmenu, "FusenListDialog");
		UIUtils.removeMenu(pmenu, "SaveMsgListDialog");
		UIUtils.removeMenu(pmenu, "CloseMessageTab");

		UIUtils.removeMenu(pmenu, "CreateContextMenuRegister");
		UIUtils.removeMenu(pmenu, "CreateContextMenuUnRegister", true);

		// 「検索」ＭＥＮＵ
		item = (JMenu)UIUtils.serchMenuItem(bar, "serch-menu-action");
		pmenu = item.getPopupMenu();
		UIUtils.removeMenu(pmenu, "SearchLog");
		UIUtils.removeMenu(pmenu, "SelectGroup");
		UIUtils.removeMenu(pmenu, "SelectedSameGroup");

		// 「表示」ＭＥＮＵ
		item = (JMenu)UIUtils.serchMenuItem(bar, "view-menu-action");
		pmenu = item.getPopupMenu();
		UIUtils.removeMenu(pmenu, "FusenToFront");
		UIUtils.removeMenu(pmenu, "OpenImageFolderAction");
		UIUtils.removeMenu(pmenu, "MaxWindowChangeAction", true);
		UIUtils.removeMenu(pmenu, "DisplayGroupUnit");
		UIUtils.removeMenu(pmenu, "CompactWindowAction");

		// 「設定」MENU
		item = (JMenu)UIUtils.serchMenuItem(bar, "setting-menu-action");
		pmenu = item.getPopupMenu();
		UIUtils.removeMenu(pmenu, "SortMemberSetting");
		UIUtils.removeMenu(pmenu, "AbsenceSetting");
		UIUtils.removeMenu(pmenu, "ObserveStateDialog");

		// 「ヘルプ」MENU
		item = (JMenu)UIUtils.serchMenuItem(bar, "help-menu-action");
		pmenu = item.getPopupMenu();
		UIUtils.removeMenu(pmenu, "CAMServerMenu");
		UIUtils.removeMenu(pmenu, "Premium");
		UIUtils.removeMenu(pmenu, "FriendInvite");

		// サーバメニューの追加
		JMenu mgrMenu = BarFactory.getUIFactory().createMenu("server-menu");

		// Serviceの登録
		mgrMenu.addSeparator();
		// The service submenu comes from a new Service instance and sits between two separators.
		mgrMenu.add(new Service().getServiceMenu());
		mgrMenu.addSeparator();

		// HELP追加
		JMenuItem serverHelpItem = new JMenuItem();
		serverHelpItem.setText("CAMServer ヘルプ");

		// A click opens the server help page in the browser through UIUtils.
		serverHelpItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				UIUtils.openBrowser("http://vendor.example/blog-entry-126.html");
			}
		});

		mgrMenu.add(serverHelpItem);

		// メニューバーに追加
		bar.add(mgrMenu);
	}

}
