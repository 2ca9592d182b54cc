/*
 * Keeps one tray icon for the main window. At startup it picks either the JDIC tray (only on
 * Windows, and only if its default tray loads) or java.awt.SystemTray reached through reflection,
 * and records the choice in useJDIC. All state is static: createTray sets the frame, tray, icon,
 * menu and current image, and the message, image, removal and menu methods then read them, so
 * createTray must run first. Clicking the icon brings the application forward through active(),
 * and onAndOffLight shows a highlight image until the frame is next activated.
 */
package jp.brisalor.cam.ui.swing.util;

import app.common.ErrorHandler;
import app.util.BeanUtil;
import app.util.RuntimeUtils;

import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import jp.brisalor.cam.ui.swing.Fusen;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.util.RuntimeUtil;

import org.jdesktop.jdic.tray.SystemTray;
import org.jdesktop.jdic.tray.TrayIcon;

/**
 * タスクトレイアイコンをクリックした時に、メインウィンドウを最前面に持ってくるようにするための<BR>
 * メソッドを提供します。<BR>
 * <BR>
 */
public class TaskTrayUtil {

	/** JDICを使用 */
	public static boolean useJDIC = true;
	private static JPopupMenu menu_jdic;
	private static TrayIcon trayIcon_jdic;
	private static SystemTray tray_jdic;

	// java.awt.SystemTray用
	private static PopupMenu menu_java;
	/**
	 * Typed as Object and only touched through BeanUtil reflection calls; both stay null when the
	 * desktop has no tray.
	 */
	private static Object trayIcon_java;
	private static Object tray_java;

	/** タスクトレイと関連つけられたJFrame。 */
	private static JFrame frame;

	/**
	 * Image currently shown on the icon; replaceImage and replaceImageWithDelete compare against
	 * it to skip redundant swaps.
	 */
	private static ImageIcon nowImage;

	/**
	 * 初期化。
	 */
	public static void createTray() {
		// Frame is also set on the no-tray path, so any second call, even after a failed tray
		// setup, does nothing.
		if (frame != null)
			return;

		// Any Throwable from getDefaultSystemTray switches to the AWT path rather than aborting
		// startup.
		if (RuntimeUtils.isWindows()) {
			try {
				tray_jdic = SystemTray.getDefaultSystemTray();
			} catch (Throwable t) {
				useJDIC = false;
			}
		} else {
			useJDIC = false;
		}
		if (useJDIC) {
			createTray(Main.getInstance(), Main.getTryIcon(), TrayMenu.createPopupMenu());
		} else {
			// On a desktop without a tray only the frame is recorded; no icon is created.
			if (!(Boolean) BeanUtil.invokeStatic("java.awt.SystemTray", "isSupported", null)) { // トレイの無いデスクトップ
				frame = Main.getInstance();
				return;
			}
			tray_java = BeanUtil.invokeStatic("java.awt.SystemTray", "getSystemTray", null);
			createTray(Main.getInstance(), Main.getTryIcon(), TrayMenu.createPopupMenuFor16());
		}
	}


	/**
	 * 初期化。
	 *
	 * @param frame タスクトレイと関連つけられたメインフレーム。
	 * @param image タスクトレイアイコン。
	 * @param menu ポップアップメニュー
	 */
	private static void createTray (JFrame frame, ImageIcon image, JPopupMenu menu) {

		// Parses the minor digit of "1.x" versions: "1.4.2" gives 4 and leaves the property alone,
		// while "1.6.0" gives 6 and "11.0.2" does not start with "1.", so both set it.
		if (!System.getProperty("java.version").startsWith("1.") || Integer.parseInt(System.getProperty("java.version").substring(2, 3)) >= 5) {
			System.setProperty("javax.swing.adjustPopupLocationToFit", "false");
		}

		TaskTrayUtil.frame = frame;
		// showMenu later positions and shows this stored JDIC menu.
		TaskTrayUtil.menu_jdic = menu;

		createTrayIcon(image);

	}

	/**
	 * JDICのタスクトレイアイコンを生成して登録する。
	 *
	 * @param image タスクトレイアイコン。
	 */
	private static void createTrayIcon (ImageIcon image) {
		nowImage = image;
		trayIcon_jdic = new TrayIcon(image, "Chat＆Messenger", menu_jdic);
		trayIcon_jdic.setIconAutoSize(true);
		trayIcon_jdic.addActionListener(new ActionListener() {
			// Click-burst state belongs to this listener instance, so rebuilding the icon in
			// replaceImageWithDelete resets it.
			long clickedTime	= 0;
			long clickedCount	= 0;
			public void actionPerformed(ActionEvent ev) {
				int state = Application.getMainWindow().getExtendedState();
				// Returns early when the main window is not minimized and already focused.
				if (state != JFrame.ICONIFIED && (Application.getMainWindow().isFocused()))
					return;	// 最小化されておらず、最前面にあれば、特に何もしない

				// サーバーモードの場合は再起動は行わない
				if (RuntimeUtil.isRunningServerMode()) {
					active();	// タスクトレイをクリックした場合は、システムをアクティベートする
					return;
				}
				// 4秒以内に連続してクリックされた回数が5回を超えたら再起動
				long	nowTime = System.currentTimeMillis();
				// Whole seconds since the burst began: the first click always lands in the else
				// branch because clickedTime starts at 0. Clicks at 0, 1, 1.5, 2, 3 and 3.9 s
				// raise the count to 6, which triggers the restart. The window does not slide,
				// because clickedTime moves only when a click comes 4 s or more after it. active()
				// still runs after the restart call.
				if (((nowTime - clickedTime) / 1000) < 4) {
					clickedCount++;
					if (clickedCount > 5) {
						RuntimeUtil.restartCAM(false);
					}
				} else {
					clickedCount = 1;
					clickedTime = nowTime;
				}
				active();	// タスクトレイをクリックした場合は、システムをアクティベートする
			}
		});
		trayIcon_jdic.addBalloonActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				active();	// タスクトレイをクリックした場合は、システムをアクティベートする
			}
		});

		tray_jdic.addTrayIcon(trayIcon_jdic);
	}


	/**
	 * 初期化。(java.awt.SystemTray用)
	 *
	 * @param frame タスクトレイと関連つけられたメインフレーム。
	 * @param image タスクトレイアイコン。nullでもよいが、その場合はframeのアイコンが使用される。
	 * @param menu ポップアップメニュー
	 */
	public static void createTray (JFrame frame, ImageIcon image, PopupMenu menu) {
		// ----------------------------------------------------------------------------
		// java.awt.SystemTray/java.awt.TrayIconは、リフレクション経由で参照する
		// ----------------------------------------------------------------------------
		nowImage = image;
		TaskTrayUtil.frame = frame;
		menu_java = menu;
		// With a null image nowImage stays null, so the next replaceImage call always swaps.
		if (image == null)	image = new ImageIcon(frame.getIconImage());
		try {
			//----------------------------------------------------------------
			// タスクアイコンを生成
			//----------------------------------------------------------------
			trayIcon_java = BeanUtil.newInstance(
					"java.awt.TrayIcon",
					new Class[]{
							Image.class,
							String.class,
							PopupMenu.class
					},
					new Object[]{
							image.getImage(),
							frame.getTitle(),
							menu
					});
			BeanUtil.invoke(trayIcon_java, "setImageAutoSize", new Boolean(true));
			ActionListener listener = new ActionListener () {
				public void actionPerformed(ActionEvent ev) {
					// 処理なし
				}
			};
			// This listener does nothing; activation comes from mouseClicked below, which AWT
			// fires for a click of any button.
			BeanUtil.invoke(trayIcon_java, "addActionListener", listener);
			MouseListener mlistener = new MouseListener () {
				public void mouseClicked(MouseEvent e) {
					active();	// タスクトレイをクリックした場合は、システムをアクティベートする
				}
				public void mouseEntered(MouseEvent e) {}
				public void mouseExited(MouseEvent e) {}
				public void mousePressed(MouseEvent e) {}
				public void mouseReleased(MouseEvent e) {}
			};
			BeanUtil.invoke(trayIcon_java, "addMouseListener", mlistener);
			BeanUtil.invoke(tray_java, "add", trayIcon_java);
		} catch (Throwable t) {
			// A failure part way through leaves whatever was already created in place and reports
			// through ErrorHandler.
			ErrorHandler.dispose(t);
		}
	}

	/**
	 * バルーンメッセージを表示する。
	 *
	 * @param caption
	 * @param text
	 */
	public static void displayMessage(String caption, String text) {
		// Only returns when both are null; a single null part is still passed on.
		if (caption == null && text == null)	return;
		try {
			if (useJDIC) {
				trayIcon_jdic.displayMessage(caption, text, 0);
			} else {
				// On the AWT path no balloon is shown outside Windows.
				if (RuntimeUtils.isWindows()) {
					BeanUtil.invoke(trayIcon_java, "displayMessage", new Object[]{caption, text, "INFO"});
				}
			}
		} catch (Throwable t) {
			ErrorHandler.dispose(t);
		}
	}

	/**
	 * タスクアイコンを削除する。
	 */
	public static void removeTrayIcon() {
		try {
			if (useJDIC) {
				tray_jdic.removeTrayIcon(trayIcon_jdic);
			} else if (tray_java != null) {
				BeanUtil.invoke(tray_java, "remove", trayIcon_java);
			}
		} catch (Throwable t) {
			ErrorHandler.dispose(t);
		}
	}

	/**
	 * タスクトレイアイコンを点灯させ、ウィンドウがアクティブになったら元に戻す。
	 */
	public static void onAndOffLight (ImageIcon lightImg, String caption, String msg) {

		replaceImage(lightImg);

		// The adapter is an inner class, so a throwaway TaskTrayUtil instance is needed to create
		// it. Each call registers another adapter. After the first one restores the icon, the
		// others find the image unchanged and only detach.
		ChangeLightImgAdapter adap = (new TaskTrayUtil()).new ChangeLightImgAdapter(caption, msg);
		displayMessage(caption, msg);
		frame.addWindowListener(adap);

	}


	/**
	 * タスクトレイアイコンのイメージを変更する
	 *
	 * @param image ImageIcon
	 */
	private static void replaceImage(ImageIcon image) {
		// ImageIcon does not override equals, so only the same instance counts as unchanged;
		// nowImage updates only after a successful swap.
		if (!image.equals(nowImage)) {

			try {
				if (useJDIC) {
					trayIcon_jdic.setIcon(image);
				} else {
					BeanUtil.invoke(trayIcon_java, "setImage", image.getImage());
				}
				nowImage = image;
			} catch (Throwable t) {
				ErrorHandler.dispose(t);
			}
		}
	}

	/**
	 * タスクトレイアイコンを削除して作り直すことで、イメージを変更する
	 *
	 * @param image ImageIcon
	 */
	public static void replaceImageWithDelete(ImageIcon image) {
		if (!image.equals(nowImage)) {
			try {
				if (useJDIC) {
					tray_jdic.removeTrayIcon(trayIcon_jdic);
					// Blocks the calling thread for 300 ms between removing and rebuilding; an
					// interrupt is swallowed.
					try {Thread.sleep(300);} catch (InterruptedException e) {}
					tray_jdic = SystemTray.getDefaultSystemTray();
					createTrayIcon (image);
				} else {
					BeanUtil.invoke(tray_java, "remove", trayIcon_java);
					// Reuses the public AWT createTray, which also resets frame and nowImage and
					// attaches fresh listeners.
					createTray(frame, image, menu_java);
				}
			} catch (Throwable t) {
				ErrorHandler.dispose(t);
			}
		}
	}

	/**
	 * ウィンドウがアクティブになった際に、タスクアイコンをもとに戻すためのアダプタ
	 */
	class ChangeLightImgAdapter implements ActionListener, WindowListener {

		String caption;
		String message;

		public ChangeLightImgAdapter(String _caption, String _message) {
			this.caption = _caption;
			this.message = _message;
		}

		/* (非 Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			displayMessage(caption, message);
		}

		/* (非 Javadoc)
		 * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
		 */
		public void windowActivated(WindowEvent e) {
			// Rebuilds the icon with the normal image, then detaches so this runs only on the
			// first activation.
			replaceImageWithDelete(Main.getTryIcon());
			frame.removeWindowListener(this);
			if (useJDIC) {
				trayIcon_jdic.removeActionListener(this);
			}
		}

		// 未使用
		//-------------------- WindowListner
		public void windowClosed(WindowEvent e) {}
		public void windowClosing(WindowEvent e) {}
		public void windowDeactivated(WindowEvent e) {}
		public void windowDeiconified(WindowEvent e) {}
		public void windowIconified(WindowEvent e) {	}
		public void windowOpened(WindowEvent e) {}
		//--------------------
		public void mouseClicked(MouseEvent e) {}
		public void mouseEntered(MouseEvent e) {	}
		public void mouseExited(MouseEvent e) {	}
		public void mouseReleased(MouseEvent e) {	}
	}

	/**
	 * タスクアイコンをクリックした際に、システムをアクティベートするメソッド
	 */
	private static void active() {
		// Whether the sticky notes appear is read from Fusen at each activation.
		boolean showFusen = Fusen.isShowWhenActive();
		Main.active(showFusen);
		Main.activeAfter();
	}

	/**
	 * タスクアイコンのポップアップメニューを画面右下付近に表示する
	 */
	public static void showMenu () {
		// Deferred to the event dispatch thread because it moves and shows a Swing component.
		SwingUtilities.invokeLater (new Runnable () {
			public void run () {
				int x, y;
				Rectangle sc = frame.getGraphicsConfiguration().getBounds();
				// Places the menu's top-left corner 180 px left of and 330 px above the
				// bottom-right corner of the frame's screen; on a 1920x1080 screen at origin that
				// is (1740, 750).
				x = sc.x + sc.width - 180;
				y = sc.y + sc.height - 330;
				menu_jdic.setLocation (x, y);
				menu_jdic.setVisible (true);
			}
		});
	}
}
