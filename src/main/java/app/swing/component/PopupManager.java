/*
 * Keeps at most one popup window on screen: showPopupPanel first disposes any previous window,
 * then wraps the panel in a new JWindow owned by the invoker's window, or by none when the invoker
 * is null. Both methods lock the single shared instance.
 */
package app.swing.component;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * 軽量ポップアップ（PopupLight）を表示するウィンドウを一つだけ管理する。
 * 新しいポップアップを表示すると前のものは閉じる。
 */
public class PopupManager {
	private static final PopupManager manager = new PopupManager();
	private JWindow window;

	public static PopupManager getPopupManager() {
		return manager;
	}

	/** panel の位置（スクリーン座標）に panel を表示する */
	public synchronized void showPopupPanel(Component invoker, JComponent panel) {
		hideWindow();
		Window owner = invoker == null ? null : SwingUtilities.getWindowAncestor(invoker);
		window = new JWindow(owner);
		window.setFocusableWindowState(true);
		// The window opens where the panel was placed before this call, in screen coordinates.
		window.setLocation(panel.getLocation());
		window.getContentPane().add(panel);
		window.pack();
		window.setVisible(true);
		panel.setFocusable(true);
		panel.requestFocusInWindow();
	}

	public synchronized void hideWindow() {
		if (window != null) {
			window.dispose();
			window = null;
		}
	}
}
