/*
 * Stand-in for org.jdesktop.jdic.tray.TrayIcon (JDIC, not served by any package registry), with
 * the members TaskTrayUtil calls. Never reached at run time: SystemTray.getDefaultSystemTray
 * throws first, so TaskTrayUtil uses java.awt.SystemTray instead.
 */
package org.jdesktop.jdic.tray;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

public class TrayIcon {
	public TrayIcon(Icon icon, String caption, JPopupMenu menu) {
	}

	public void setIconAutoSize(boolean autoSize) {
	}

	public void setIcon(Icon icon) {
	}

	public void addActionListener(ActionListener l) {
	}

	public void removeActionListener(ActionListener l) {
	}

	public void addBalloonActionListener(ActionListener l) {
	}

	public void displayMessage(String caption, String text, int type) {
	}
}
