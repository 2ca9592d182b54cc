/*
 * Defines the browser API the Swing UI drives: navigation, URL and text access, and a factory that
 * picks the engine. getInstance tries the SWT-backed implementation first and, if building it
 * throws anything, reports the error and returns the AWT one instead.
 */
package jp.brisalor.cam.ui.swing.browser;

import app.common.ErrorHandler;

import java.awt.Component;
import java.net.URL;

abstract public class Browser
{
	public static boolean isLoadLibrary = false;


	public abstract void setURL(URL url);
	/**
	 * Optional operations default to no-ops, or null for getText, so engines need not support
	 * them.
	 */
	public void setURL(String url) {}
	public abstract String getURL();
	public String getText() { return null; }
	public abstract void refresh();
	public abstract void back();
	public abstract void forward();
	public abstract Component createBrowser();
	public abstract void setLoadURLListener(OnLoadURLListener listener);
	public void close() {}
	public void dispose() {}

	public static Browser getInstance()
	{
		isLoadLibrary = true;
		try {	
			return new BrowserSWT();
		} catch (Throwable e) {
			ErrorHandler.dispose(e);
		}
		return new BrowserAWT();
	}

	public interface OnLoadURLListener {
		void OnLoading(Browser browser, String url);
		void OnLoad(Browser browser, String url);
	}
}
