/*
 * Adapts the application to macOS. It sets the About-menu name property, strips some toolbar
 * buttons and menu items, sets the Dock icon, and checks whether port 2425 already has a listener.
 * The methods are static and independent, but adjustToolBar needs the main window's menu bar to be
 * built first.
 */
package jp.brisalor.cam.util;

import app.common.ErrorHandler;
import app.util.BeanUtil;
import app.util.IOUtil;
import app.util.ProcessUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class Mac {

	/**
	 * Sets the system property the macOS Java runtime reads for the name in the application menu's
	 * About item.
	 */
	public static void setPropertyForMac() {
		System.setProperty("com.apple.mrj.application.apple.menu.about.name",
				"Chat&Messenger");
	}

	/**
	 * Gives each toolbar button a rollover border and removes buttons whose icon file is named
	 * browser.gif. It then removes the shortcut and context-menu entries from the File menu and
	 * two entries from the add-on menu.
	 */
	public static void adjustToolBar(JToolBar bar) {
		ArrayList list = new ArrayList();
		Component[] comps = bar.getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof JButton) {
				final JButton b = (JButton) comps[i];
				b.setBorderPainted(false);
				// The border is painted only while the pointer is over the button.
				b.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseEntered(MouseEvent me) {
						b.setBorderPainted(true);
					}

					@Override
					public void mouseExited(MouseEvent me) {
						b.setBorderPainted(false);
					}

				});

				// The icon's toString is used as a path. matches takes a regular expression, so
				// the dot there matches any character.
				String name = IOUtil.getFileName(b.getIcon().toString());
				if (name.matches("browser.gif")) {
					list.add(b);
				}
			}
		}

		// ツールバーからボタンを削除
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			JButton element = (JButton) iter.next();
			bar.remove(element);
		}

		// ファイルメニューの削除項目
		JMenuBar menuBar = Main.getInstance().getJJMenuBar();
		// The item found under this name is cast to JMenu, so it must be a menu.
		JMenu item = (JMenu) UIUtils.serchMenuItem(menuBar,
				"file-menu-action");
		JPopupMenu fileMenu = item.getPopupMenu();

		UIUtils.removeMenu(fileMenu, "CreateShortCut", false);
		UIUtils.removeMenu(fileMenu, "CreateShortCutOption", false);
		UIUtils.removeMenu(fileMenu, "ReleaseShortCut", true);
		
		UIUtils.removeMenu(fileMenu, "CreateContextMenuRegister", false);
		UIUtils.removeMenu(fileMenu, "CreateContextMenuUnRegister", true);
		
		item = (JMenu) UIUtils.serchMenuItem(menuBar,
				"addon-menu-action");
		JPopupMenu addonMenu = item.getPopupMenu();
		UIUtils.removeMenu(addonMenu, "AddPhone", false);
		UIUtils.removeMenu(addonMenu, "AddBrowser", false);

	}

	public static void setUpOtherForMac() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					// Reflection reaches the Apple application object without a compile-time
					// dependency on its classes. Any failure, such as the class being absent, is
					// passed to ErrorHandler.
					Object app = BeanUtil.invokeStatic("com.apple.eawt.Application", "getApplication", null);
					String imageName = "cam128.png";
					BeanUtil.invoke(app, "setDockIconImage", ImageRegistry.getImage(imageName));
				} catch (Throwable e) {
					ErrorHandler.dispose(e);
				}
			}
		});
	}

	/**
	 * IPMsgが既に動いているかを確認し、既に起動している場合はSocketExceptionを投げる
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static void confirmIPMsgProc() throws IOException,
			InterruptedException {
		
		if (RuntimeUtils.isMac()) {
			// Collects the netstat lines that mention 2425, and the method throws if at least one
			// contains LISTEN. On other systems it returns without checking.
			String ret = ProcessUtil.readCmd("netstat -an | grep 2425");
			if (StringUtil.isExist(ret)) {
				// Listenの数を数える
				int count = StringUtil.countMatches(ret, "LISTEN");
				if (count >= 1) {
					throw new SocketException();
				}
			}
		}
	}

}
