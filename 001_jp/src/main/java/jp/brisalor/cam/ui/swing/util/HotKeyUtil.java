/*
 * Global hotkeys on Windows through JIntellitype. A static initializer creates one listener and
 * attaches it; on any failure, or on other platforms, available is set to false, and addHotKey and
 * destroy then do nothing. addHotKey binds each fixed numeric id to a key string read from the
 * application config. When a key is pressed, the listener switches on that id to show windows,
 * create sticky notes, capture or manage balloons and calendars. getModifier and getKeyCode split
 * a stored "modifier+key" string using the modifiers table.
 */
package jp.brisalor.cam.ui.swing.util;

import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import com.melloware.jintellitype.HotkeyListener;
import com.melloware.jintellitype.JIntellitype;

import java.awt.Frame;
import java.awt.Point;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JWindow;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.Fusen;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.actions.edit.Capture;
import jp.brisalor.cam.ui.swing.calendar.CalendarUtil;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.dialog.FusenListDialog;
import jp.brisalor.cam.ui.swing.dialog.SearchLogDialog;
import jp.brisalor.cam.util.ClipboardUtil;

/**
 * ホットキーユーティリティ。
 */
public class HotKeyUtil {
	private static ApplicationConfig config = ApplicationConfig.getInstance();
	public static boolean available = true;
	/**
	 * Index 0 is the "none" entry; getModifier and getKeyCode test these entries in this order
	 * with startsWith, and available(String) treats only index 0 as "none".
	 */
	public static final String[] modifiers = new String[]{"なし", "Win",
			"Ctrl+Alt", "Ctrl+Shift"};

	/**
	 * These ids are what registerHotKey sends to JIntellitype and what onHotKey receives back, so
	 * each must stay unique and match a case in the switch.
	 */
	private static final int KILL_MAIN = 10;
	private static final int NEW_FUSEN = 20;
	private static final int SHOW_FUSEN = 21;
	private static final int FUSEN_LIST = 23;

	private static final int SEARCH_LOG = 30;

	private static final int CAPTURE = 40;
	private static final int CAPTURE_AND_COPY = 41;
	private static final int CAPTURE_CREATE_FUSEN = 42;

	private static final int DELETE_ALL_BALLOON = 50;

	private static final int NEW_CALENDAR = 60;
	private static final int CALENDAR_SIMPLE_VIEW = 61;
	private static final int CALENDAR_LIST_VIEW = 62;

	private static MyHotkeyListener listener;

	static {
		// JIntellitype対応はWindowsのみ対応。
		if (RuntimeUtils.isWindows()) {
			// Catching Throwable also covers Errors, not just exceptions, so a failure here only
			// turns the feature off.
			try {
				listener = new MyHotkeyListener();
				JIntellitype.getInstance().addHotKeyListener(listener);
			} catch (Throwable e) {
				available = false;
				ErrorHandler.dispose(e);
			}
		} else {
			available = false;
		}
	}

	/**
	 * Releases the JIntellitype hotkeys; does nothing when the feature was never available.
	 */
	public static void destroy() {
		if (available == false) {
			return;
		}
		try {
			JIntellitype.getInstance().cleanUp();
		} catch (Throwable e) {
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * ホットキーを登録
	 */
	public static void addHotKey() {

		if (available == false) {
			return;
		}

		// Each id is registered on its own; if one fails, available becomes false, but the later
		// ids in this call are still attempted.
		registerHotKey(KILL_MAIN, config.getMainActiveHotkey());
		registerHotKey(NEW_FUSEN, config.getFusenNewHotkey());
		registerHotKey(SHOW_FUSEN, config.getFusenToFrontHotkey());
		registerHotKey(FUSEN_LIST, config.getFusenListHotkey());

		registerHotKey(SEARCH_LOG, config.getSearchLogHotkey());

		registerHotKey(CAPTURE, config.getCaptureHotkey());
		registerHotKey(CAPTURE_AND_COPY, config.getCaptureCopyHotkey());
		registerHotKey(CAPTURE_CREATE_FUSEN, config.getCaptureCreateFusenHotkey());

		registerHotKey(DELETE_ALL_BALLOON, config.getBalloonDeleteHotkey());

		registerHotKey(NEW_CALENDAR, config.getCreateNewCalHotkey());
		registerHotKey(CALENDAR_SIMPLE_VIEW, config.getSimpleCalHotkey());
		registerHotKey(CALENDAR_LIST_VIEW, config.getListCalHotkey());
	}

	public static void registerHotKey(int id, String modifierAndKeyCode) {
		try {
			// Unregistering first lets a changed config replace an existing binding; a null or
			// empty setting leaves the id unbound.
			JIntellitype.getInstance().unregisterHotKey(id);
			if (StringUtil.isExist(modifierAndKeyCode) == false) {
				return;
			}
			JIntellitype.getInstance().registerHotKey(id, modifierAndKeyCode);
		} catch (Throwable e) {
			// Any failure turns the whole feature off, so later addHotKey and destroy calls return
			// at once.
			available = false;
			/**
			  組み合わせのホットキーで他のアプリケーションが既に使っている場合など
			  Exceptionが出る場合がある。その場合、機能自体を使わない様にする。
			*/
			e.printStackTrace();
		}
	}

	/**
	 * Detaches the listener without checking available, so presses of bound keys no longer reach
	 * onHotKey.
	 */
	public static void removeMainHotKey() {
		try {

			JIntellitype.getInstance().removeHotKeyListener(listener);
		} catch (Throwable e) {
			available = false;
			/**
			  組み合わせのホットキーで他のアプリケーションが既に使っている場合など
			  Exceptionが出る場合がある。その場合、機能自体を使わない様にする。
			*/
			e.printStackTrace();
		}
	}

	/**
	 * True for any modifier other than the "none" entry, including null.
	 */
	public static boolean available(String modifier) {
		return modifiers[0].equals(modifier) == false;
	}

	/**
	 * Returns the first table entry that the string starts with; for example, "Ctrl+Shift+F" fails
	 * "なし", "Win" and "Ctrl+Alt", then matches "Ctrl+Shift". An empty or unmatched string gives
	 * the "none" entry.
	 */
	public static String getModifier(String modifierAndKeyCode) {
		if (StringUtil.isExist(modifierAndKeyCode) == false) {
			return modifiers[0];
		}

		for (int i = 0; i < modifiers.length; i++) {
			if (modifierAndKeyCode.startsWith(modifiers[i])) {
				return modifiers[i];
			}
		}
		return modifiers[0];
	}

	/**
	 * For "Ctrl+Alt+K", the modifier prefix is replaced with "" to give "+K", and then "+" is
	 * replaced to leave "K". An empty input gives "", and an input with no known prefix gives "A".
	 */
	public static String getKeyCode(final String modifierAndKeyCode) {
		if (StringUtil.isExist(modifierAndKeyCode) == false) {
			return "";
		}

		for (int i = 0; i < modifiers.length; i++) {
			if (modifierAndKeyCode.startsWith(modifiers[i])) {
				String s = StringUtil.replace(modifierAndKeyCode,
						modifiers[i], "");
				s = StringUtil.replace(s, "+", "");
				return s;
			}
		}
		return "A";
	}

	/**
	 * ホットキー時の処理
	 */
	static class MyHotkeyListener implements HotkeyListener {
		/**
		 * Read when the listener is built, which happens during the static initializer, so it
		 * holds whatever frame CAMConst.commonFrame referred to at that moment.
		 */
		JFrame commonf = CAMConst.commonFrame;

		public void onHotKey(int hotKeyId) {
			// Sets the calling thread's context class loader to this class's loader before
			// dispatching the actions below.
			Thread.currentThread().setContextClassLoader(MyHotkeyListener.class.getClassLoader());

			switch (hotKeyId) {
				case KILL_MAIN: // メインウィンドウの表示・非表示
					// Toggles the main window: it is hidden only when not minimized and focused;
					// otherwise it is activated.
					final int state = Main.getInstance().getExtendedState();

					// 最小化状態でなく、アクティブ状態の場合
					if (state != Frame.ICONIFIED &&
							Application.getMainWindow().isFocused()) {
						// メインウィンドウを閉じる(非表示)
						Main.getInstance().applicationClosing(null);
					}

					// メインウィンドウの表示(最小化されている、またはアクティブでない場合)
					else {
						Main
								.active();

						Main.activeAfter();
					}

					break;
				case NEW_FUSEN: // 新規付箋作成+クリップボードからの値リンク
					try {
						// クリップボードから値を吸い上げ
						final List list = ClipboardUtil.getClipboadFileList();
						String s = "";
						if (CollectionsUtil.isExist(list) == false) {
							s = ClipboardUtil.getClipboadString();
						}

						if (StringUtil.isExist(s) || CollectionsUtil.isExist(list)) {
							final Message message = new Message();
							message.setMessage(s);
							for (Iterator itr = list.iterator(); itr.hasNext();) {
								final File file = (File) itr.next();
								message.addAttachment(file);
							}
							final Point p = commonf.getLocation();
							// The new sticky note opens at the common frame's current screen
							// position.
							Fusen.show(message, (int) p.getX(), (int) p.getY(), false);
						} else {
							Fusen.showNew();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				case SHOW_FUSEN: // 付箋の表示/非表示切り替え
					if (Fusen.isFusenVisible) {
						JWindow w = new JWindow();
						w.setVisible(true);
						Fusen.allVisibleHotkey();
						w.setVisible(false);
						w.dispose();
					} else {
						Fusen.allVisibleHotkey();
					}
					break;
				case FUSEN_LIST: // 付箋リストの表示
					// Each press creates a new non-modal dialog parented to the shared root frame;
					// toFront after showing brings it above other windows.
					final FusenListDialog d = new FusenListDialog(JOptionPane.getRootFrame(), false);
					d.initialize();
					d.setVisible(true);
					d.toFront();
					break;

				case SEARCH_LOG: // ログ検索ダイアログの表示
					final SearchLogDialog dialog = new SearchLogDialog(JOptionPane.getRootFrame(), false);
					dialog.setTitle("ログ検索");
					dialog.initialize();
					dialog.setVisible(true);
					dialog.toFront();
					break;

				case CAPTURE:
					// The three capture hotkeys call the same method and differ only in the
					// integer argument passed.
					Capture.createCaptureDialog(0);
					break;
				case CAPTURE_AND_COPY:
					Capture.createCaptureDialog(1);
					break;
				case CAPTURE_CREATE_FUSEN:
					Capture.createCaptureDialog(2);
					break;

				case DELETE_ALL_BALLOON: /* 吹き出しをすべて消すアクション */
					// Removes every balloon, then updates the tray icon image to match.
					BalloonView.removeAllBallon();
					TaskTrayUtil.replaceImageWithDelete(Main.getTryIcon());
					break;
				case NEW_CALENDAR:
					CalendarUtil.createNewCal(0);
					break;
				case CALENDAR_SIMPLE_VIEW:
					CalendarUtil.showSimpleCal();
					break;
				case CALENDAR_LIST_VIEW:
					CalendarUtil.showListCal();
					break;
				// Ids with no case are ignored.
				default:
					break;
			}
		}
	}

}
