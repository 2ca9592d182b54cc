/*
 * Stand-in for org.jdesktop.jdic.browser.WebBrowserListener (JDIC, not served by any package
 * registry): the callbacks BrowserAWT implements.
 */
package org.jdesktop.jdic.browser;

public interface WebBrowserListener {
	void windowClose(WebBrowserEvent event);

	void downloadStarted(WebBrowserEvent event);

	void downloadCompleted(WebBrowserEvent event);

	void downloadProgress(WebBrowserEvent event);

	void downloadError(WebBrowserEvent event);

	void documentCompleted(WebBrowserEvent event);

	void titleChange(WebBrowserEvent event);

	void statusTextChange(WebBrowserEvent event);
}
