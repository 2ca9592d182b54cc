/*
 * Stand-in for org.jdesktop.jdic.browser.WebBrowser (JDIC, not served by any package registry;
 * the real one embeds native IE/Mozilla). Written from BrowserAWT: a plain component that shows the
 * current address and opens pages in the system browser through java.awt.Desktop, keeping its own
 * back/forward history.
 */
package org.jdesktop.jdic.browser;

import java.awt.Canvas;
import java.awt.Graphics;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WebBrowser extends Canvas {
	private final List<URL> history = new ArrayList<URL>();
	private int index = -1;
	private final List<WebBrowserListener> listeners = new ArrayList<WebBrowserListener>();

	public WebBrowser() {
	}

	/** keeps url as the current page; it is opened on setURL/refresh */
	public WebBrowser(URL url) {
		history.add(url);
		index = 0;
	}

	public void setURL(URL url) {
		while (history.size() > index + 1) history.remove(history.size() - 1);
		history.add(url);
		index++;
		refresh();
	}

	public URL getURL() {
		return index < 0 ? null : history.get(index);
	}

	public void refresh() {
		if (getURL() == null) return;
		try {
			java.awt.Desktop.getDesktop().browse(getURL().toURI());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		repaint();
		for (WebBrowserListener l : listeners) l.documentCompleted(new WebBrowserEvent(this));
	}

	public void back() {
		if (index > 0) {
			index--;
			refresh();
		}
	}

	public void forward() {
		if (index + 1 < history.size()) {
			index++;
			refresh();
		}
	}

	public void addWebBrowserListener(WebBrowserListener l) {
		listeners.add(l);
	}

	public void paint(Graphics g) {
		if (getURL() != null) g.drawString(getURL().toString(), 10, 20);
	}
}
