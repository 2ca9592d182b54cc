/*
 * Wraps a jdic WebBrowser behind the Browser API. createBrowser builds the component and stores it
 * in brComponent, and the navigation and URL methods all delegate to that field, so createBrowser
 * must run before any of them. Load listeners are accepted but never fired.
 */
package jp.brisalor.cam.ui.swing.browser;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

import org.jdesktop.jdic.browser.WebBrowser;
import org.jdesktop.jdic.browser.WebBrowserEvent;
import org.jdesktop.jdic.browser.WebBrowserListener;

public class BrowserAWT extends Browser
{
	private WebBrowser brComponent;

	public void setURL(URL url)
	{
		brComponent.setURL(url);
	}

	public String getURL()
	{
		URL url = brComponent.getURL();
		if (url != null) {
			return brComponent.getURL().toString();
		}
		// With no page loaded this returns the bare scheme prefix rather than null, so callers
		// such as BrowserPanel.closeBrowser can call startsWith on the result.
		return "http://";
	}

	public void refresh()
	{
		brComponent.refresh();
	}

	public void back()
	{
		brComponent.back();
	}

	public void forward()
	{
		brComponent.forward();
	}

	public Component createBrowser()
	{
		WebBrowser webBrowser;
		try {
			// Opens on a fixed start page; the no-argument constructor is used only if that
			// literal fails to parse.
			webBrowser = new WebBrowser(new URL("http://www.google.co.jp/"));
		} catch (MalformedURLException e) {
			webBrowser = new WebBrowser();
		}
		// Every callback is empty, so no jdic event reaches the rest of the program.
		webBrowser.addWebBrowserListener(new WebBrowserListener() {
			public void windowClose(WebBrowserEvent event) { }
			public void downloadStarted(WebBrowserEvent event) { }
			public void downloadCompleted(WebBrowserEvent event) { }
			public void downloadProgress(WebBrowserEvent event) { }
			public void downloadError(WebBrowserEvent event) { }
			public void documentCompleted(WebBrowserEvent event) { }
			public void titleChange(WebBrowserEvent event) { }
			public void statusTextChange(WebBrowserEvent event) { }
		});
		// Not focusable, so keyboard focus stays with the surrounding Swing components.
		webBrowser.setFocusable(false);
		brComponent = webBrowser;
		return webBrowser;
	}

	public BrowserAWT getWebBrowser()
	{
		return this;
	}

	/**
	 * The listener is discarded, so OnLoading and OnLoad are never called for this engine.
	 */
	@Override
	public void setLoadURLListener(OnLoadURLListener listener) {
	}
}
