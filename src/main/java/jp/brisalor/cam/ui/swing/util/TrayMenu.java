/*
 * Builds the task-tray right-click menu from one shared list of item descriptors, in either a
 * Swing JPopupMenu or an AWT PopupMenu form. createItem fills itemList through addItem and
 * addSeparator, and each createPopupMenu overload walks that list in order, turning separators,
 * submenus and action items into the matching widgets. The Swing menu is filled lazily, just
 * before it is first shown, while the AWT menu is filled as soon as it is created. Each form
 * stores the absence submenu it builds in a public static field.
 */
package jp.brisalor.cam.ui.swing.util;

import app.util.RuntimeUtils;

import images.ImageRegistry;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import jp.brisalor.cam.ui.swing.Fusen;
import jp.brisalor.cam.ui.swing.actions.edit.Capture;
import jp.brisalor.cam.ui.swing.actions.edit.CreateMsgWithEditor;
import jp.brisalor.cam.ui.swing.actions.fusen.FusenAction;
import jp.brisalor.cam.ui.swing.calendar.CalendarUtil;
import jp.brisalor.cam.ui.swing.dialog.AbsenceUtil;
import jp.brisalor.cam.ui.swing.dialog.FusenListDialog;
import jp.brisalor.cam.ui.swing.dialog.SearchLogDialog;
import jp.brisalor.cam.util.WindowHandle;

import org.bushe.swing.action.ActionManager;
import org.bushe.swing.action.BasicAction;

/**
 * <p>
 * <B>TrayMenu</B> タスクトレイを右クリックをするとメニューが表示されます。<br>
 * メニュー追加や編集を行う場合はこのファイルを編集します。<br>
 * </p>
 */
public class TrayMenu {

	/** メニューを保持するためのList */
	static ArrayList itemList = new ArrayList();

	/** 不在メニューのアイテム */
	public static JMenu absenceMenu;
	/**
	 * AWT counterpart of absenceMenu, assigned only when the AWT form builds the entry titled
	 * 不在モード; like absenceMenu, it stays null until that build happens.
	 */
	public static Menu absenceMenuAWT;

	/**
	 * メニューのアイテムをポップアップメニューに追加するメソッドです。
	 * 
	 * @return JPopupMenu 追加済みのポップアップアップメニュー
	 */
	public static JPopupMenu createPopupMenu() {

		// Declared final so the anonymous listener below can refer to the same popup it fills.
		final JPopupMenu menu = new JPopupMenu();

		menu.addPopupMenuListener(new PopupMenuListener() {
			// Runs before every display, but the zero-component check makes the build happen only
			// the first time; later openings reuse the widgets already added instead of appending
			// a second copy.
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// 初回表示時にメニューを構築する
				if (menu.getComponentCount() == 0) {
					createItem();
					createPopupMenu(menu);
				}
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// NOP
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
				// NOP
			}
		});

		// ポップアップメニューのリターン
		return menu;
	}

	/**
	 * アイテム作成メソッド<br>
	 * 
	 */
	private static void createPopupMenu(JPopupMenu menu) {

		// Iterates itemList in insertion order, so the on-screen order is exactly the order of the
		// addItem and addSeparator calls in createItem.
		Iterator iter = itemList.iterator();
		while (iter.hasNext()) {

			Item item = (Item) iter.next();
			// Each descriptor is one of three kinds: a separator, a submenu header (isMenu), or a
			// clickable item with an optional listener.
			if (item.isSeparator) {
				menu.addSeparator();
			} else if (item.isMenu) {
				// Submenu headers start empty; only the one whose title is exactly 不在モード is
				// filled, by AbsenceUtil, so renaming that title in createItem would leave the
				// submenu empty and absenceMenu null.
				JMenu m = new JMenu(item.title);
				m.setIcon(item.icon);
				menu.add(m);

				if ("不在モード".equals(item.title)) {
					AbsenceUtil.createAbsMenu(m);
					absenceMenu = m;
				}

			} else {
				// A null listener is allowed here; the item is still shown but does nothing when
				// clicked.
				JMenuItem mi = new JMenuItem(item.title, item.icon);
				if (item.listener != null) {
					mi.addActionListener(item.listener);
				}
				menu.add(mi);
			}

		}
	}

	/**
	 * メニューのアイテムをポップアップメニューに追加するメソッドです。
	 * 
	 * @return JPopupMenu 追加済みのポップアップアップメニュー
	 */
	public static PopupMenu createPopupMenuFor16() {

		final PopupMenu menu = new PopupMenu();

		// Unlike the Swing form, the AWT menu is populated immediately rather than on first
		// display.
		createItem();
		createPopupMenu(menu);

		// ポップアップメニューのリターン
		return menu;
	}

	/**
	 * アイテム作成メソッド<br>
	 * 
	 */
	private static void createPopupMenu(PopupMenu menu) {

		Iterator iter = itemList.iterator();
		while (iter.hasNext()) {

			Item item = (Item) iter.next();
			// The editor-message entry is left out of the AWT form, so this menu has one item
			// fewer than the Swing one.
			if ("エディタからメッセージ作成".equals(item.title)) {
				continue;
			}

			if (item.isSeparator) {
				menu.addSeparator();
			} else if (item.isMenu) {
				// AWT Menu and MenuItem are built from the title alone; the icon stored in the
				// descriptor is not used in this form.
				Menu m = new Menu(item.title);

				menu.add(m);

				if ("不在モード".equals(item.title)) {
					AbsenceUtil.createAbsMenuFor16Tray(m);
					absenceMenuAWT = m;
				}

			} else {
				MenuItem mi = new MenuItem(item.title);
				if (item.listener != null) {
					mi.addActionListener(item.listener);
				}
				menu.add(mi);
			}

		}
	}

	/**
	 * アイテム作成メソッド<br>
	 * <p>
	 * 新しいメニューを作成する場合には以下のメソッドを参考にしてください。<br>
	 * アイテム追加メソッド(addItem(String title,ImageIcon icon,ActionListener listener))
	 * <br>
	 * セパレータ追加メソッド(addSeparator)は、メニューアイテムの区切りを示す点線を表示<br>
	 * 
	 * アイコンは、AbstractAction を継承して作ったメニューに設定した方がわかりやすいです。<br>
	 * ここでアイコンを指定する場合はnullを渡してもよいです。<br>
	 * </p>
	 * 
	 */
	private static void createItem() {

		// The order of calls below defines the menu layout; both builders read the resulting list
		// without re-sorting it.
		addItem("エディタからメッセージ作成", ImageRegistry
				.getImageIcon("page_edit.png"), new CreateMsgWithEditor());

		addItem("ログ検索", ImageRegistry.getImageIcon("serch_log.gif"),
				new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						// Opens a non-modal log search dialog owned by the shared root frame, runs
						// the search at once with a null event so results are already listed, then
						// brings the dialog to the front.
						SearchLogDialog dialog = new SearchLogDialog(
								JOptionPane.getRootFrame(), false);
						dialog.setTitle("ログ検索");
						dialog.initialize();
						dialog.executeButtonPerformed(null);
						WindowHandle.active(dialog);
					}
				});

		addSeparator();

		addItem("クリップボードからスケジュール追加",
				ImageRegistry.getImageIcon("date_add.png"),
				new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						CalendarUtil.createNewCal(0);
					}
				});
		addItem("クリップボードからToDo追加",
				ImageRegistry.getImageIcon("todo.png"), new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						CalendarUtil.createNewCal(1);
					}
				});

		addItem("カレンダー表示", ImageRegistry.getImageIcon("calendar.png"),
				new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						CalendarUtil.showSimpleCal();
					}
				});

		addItem("スケジュール一覧",
				ImageRegistry.getImageIcon("calendar_list.png"),
				new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						CalendarUtil.showListCal();
					}
				});

		addSeparator();

		addItem("キャプチャ", ImageRegistry.getImageIcon("capture.gif"),
				new Capture());

		addItem("キャプチャしてｸﾘｯﾌﾟﾎﾞｰﾄﾞへｺﾋﾟｰ", ImageRegistry
				.getImageIcon("capcopy.gif"), new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Shares createCaptureDialog with the next item, which passes 2 instead of 1.
				Capture.createCaptureDialog(1);
			}
		});

		addItem("キャプチャして付箋作成", ImageRegistry
				.getImageIcon("cap_fusen.png"), new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Capture.createCaptureDialog(2);
			}
		});

		addSeparator();

		// On Mac the create-note and send-to-back entries are left out, so the menu is two items
		// shorter there.
		if (!RuntimeUtils.isMac()) {
			addItem("付箋の作成", ImageRegistry.getImageIcon("fusen.png"),
					new FusenAction());
			addItem("付箋を背面に移動", null, new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// 処理なし
				}
			});
		}

		addItem("付箋一覧", ImageRegistry.getImageIcon("fusenList.png"),
				new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						FusenListDialog d = new FusenListDialog(new JFrame(),
								false);
						d.initialize();
						WindowHandle.active(d);
					}
				});
		addItem("付箋ログ検索", ImageRegistry.getImageIcon("serch_log.gif"),
				new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						new Fusen.FusenLog().actionPerformed(e);
					}
				});

		addSeparator();

		addItem("環境設定", ImageRegistry.getImageIcon("config.gif"),
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Fetches the action registered under the key ApplicationConfig, casts it
						// to BasicAction and fires it with a null event.
						BasicAction action = (BasicAction) ActionManager
								.getInstance().getAction("ApplicationConfig");
						action.actionPerformed(null);
					}
				});

		// The boolean overload creates a submenu header with no listener; its contents come from
		// AbsenceUtil when the menu is built, matched by this exact title.
		addItem("不在モード", ImageRegistry.getImageIcon("absence.png"), true);

		// The listener is whatever ActionManager holds under the key ObserveStateDialog; the exit
		// item below is wired the same way.
		addItem("ユーザのステータス監視", null, ActionManager.getInstance()
				.getAction("ObserveStateDialog"));

		/** セパレータ作成 */
		addSeparator();

		/** アプリケーション終了 */
		{
			addItem("終了", ImageRegistry.getImageIcon("attention.png"),
					ActionManager.getInstance().getAction("exit-action"));
		}

		addItem("ヘルプ", ImageRegistry.getImageIcon("help.png"),
				new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						UIUtils.openBrowser("http://app-vendor.example/blog-entry-3.html");
					}
				});

		/** セパレータ作成 */
		addSeparator();
	}

	/**
	 * セパレータ追加メソッド アイテムリストにセパレータを加えます<br>
	 * セパレータは、メニューの区切り線のことです。
	 */
	private static void addSeparator() {
		// The no-argument Item is the separator marker that both builders detect through
		// isSeparator.
		itemList.add(new Item());
	}

	/**
	 * メニューのアイテムを追加するメソッド
	 * 
	 * @param title
	 *            メニューアイテムのタイトル
	 * @param icon
	 *            メニューアイテムの付けられるアイコン、指定しない場合はnull
	 * @param listener
	 *            メニューアイテムにつけるリスナー
	 */
	private static void addItem(String title, ImageIcon icon,
			ActionListener listener) {
		// Appends a clickable entry; icon and listener may be null, and the builders handle a null
		// listener.
		itemList.add(new Item(title, icon, listener));
	}

	private static void addItem(String title, ImageIcon icon, boolean isMenu) {
		// Appends a submenu header; only a title the builders match, as with 不在モード, gets any
		// children.
		itemList.add(new Item(title, icon, isMenu));
	}

}
