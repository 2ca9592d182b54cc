/*
 * Stand-in for org.jdesktop.jdic.tray.SystemTray (JDIC, not served by any package registry).
 * TaskTrayUtil tries JDIC first and falls back to java.awt.SystemTray on any Throwable, so
 * getDefaultSystemTray always throws and the fallback runs.
 */
package org.jdesktop.jdic.tray;

public class SystemTray {
	private SystemTray() {
	}

	public static SystemTray getDefaultSystemTray() {
		throw new UnsupportedOperationException("JDIC tray is not available; use java.awt.SystemTray");
	}

	public void addTrayIcon(TrayIcon icon) {
	}

	public void removeTrayIcon(TrayIcon icon) {
	}
}
