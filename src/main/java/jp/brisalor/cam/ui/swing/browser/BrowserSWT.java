/*
 * Embeds an SWT browser in an AWT Canvas through the SWT_AWT bridge. Each constructor starts a
 * thread that, when no Display exists yet, takes the default Display and runs its event loop; the
 * Display is static and shared by all instances. Browser calls are run on that loop with
 * display.syncExec, and startURL lazily creates the Shell and browser, so back, forward, refresh
 * and close need a prior startURL. disposeDisplay drops the shared Display so the next instance
 * starts a new loop.
 */
package jp.brisalor.cam.ui.swing.browser;

import app.common.ErrorHandler;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.JFrame;

import jp.brisalor.cam.ui.swing.Main;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class BrowserSWT extends Browser
{
	private static final Logger logger = Logger.getLogger(BrowserSWT.class.getName());
	/**
	 * Null until the first loop thread sets it, and again after disposeDisplay.
	 */
	private static Display display;
	/**
	 * Disposed and emptied by disposeShell while holding the list's own lock.
	 */
	private static ArrayList shells = new ArrayList();

	/**
	 * AWT host returned by createBrowser; new_Shell attaches the SWT shell to it.
	 */
	private Canvas canvas = new Canvas();
	private org.eclipse.swt.browser.Browser browser;
	private Shell shell;

	private OnLoadURLListener listener;

	public BrowserSWT() {
		new Thread() {
			public void run() {
				// Only the first thread that sees no Display runs the loop; later instances'
				// threads exit at once.
				if (display != null) return;
				display = Display.getDefault();
				try {
					while (!display.isDisposed()) {
						// readAndDispatch returns false when no event is pending, so the thread
						// sleeps until the next one; any exception ends the loop silently.
						if (!display.readAndDispatch()) {
							display.sleep();
						}
					}
				} catch (Exception e) { }
				logger.config("disposeShell()");
			}
		}.start();
	}

	public void setURL(String url)
	{
		startURL(Main.getInstance().getMessageTab(), url, null, null);
	}

	public void setURL(URL url)
	{
		startURL(Main.getInstance().getMessageTab(), url.toString(), null, null);
	}

	public void setLoadURLListener(OnLoadURLListener listener) {
		this.listener = listener;
	}

	/**
	 * Waits in 500 ms steps for the loop thread to publish display, then blocks until the SWT
	 * thread has issued the navigation. postData is used only when headers is non-null.
	 */
	public synchronized void startURL(final Component owner, final String url, final String postData, final String[] headers)
	{
		while(display == null) {
			RuntimeUtils.sleep(500);
		}
		display.syncExec(new Runnable() {
			public void run() {
				try {
					Dimension d = owner.getSize();
					if (shell == null) {
						// First call only: builds the shell on the canvas with a fill layout, so
						// the browser fills it.
						shell = SWT_AWT.new_Shell(display, canvas);
						shell.setLayout(new FillLayout());
						browser = new org.eclipse.swt.browser.Browser(shell, SWT.NONE);
						// listener is read when each event fires, so a listener set after the
						// first startURL still receives events; its exceptions go to ErrorHandler
						// instead of the SWT loop.
						browser.addLocationListener(new LocationListener() {
							@Override
							public void changing(LocationEvent event) {
								try {
									if (listener != null) {
										LoggerMan.getLogger().config(event.toString());
										listener.OnLoading(BrowserSWT.this, event.location);
									}
								} catch (Exception e) {
									ErrorHandler.dispose(e);
								}
							}
							@Override
							public void changed(LocationEvent event) {
								try {
									if (listener != null) {
										LoggerMan.getLogger().config(event.toString());
										listener.OnLoad(BrowserSWT.this, event.location);
									}
								} catch (Exception e) {
									ErrorHandler.dispose(e);
								}
							}
						});
					}
					if (headers != null) {
						browser.setUrl(url, postData, headers);
					} else {
						browser.setUrl(url);
					}
					// Sizes shell and canvas from the owner, e.g. an 800x600 owner gives 793x600.
					d = owner.getSize();
					int w = d.width -7;
					int h = d.height;
					shell.setSize(w, h);
					canvas.setSize(w, h);
				} catch (Throwable e) {
					ErrorHandler.dispose(e);
				}
			}
		});
	}

	/**
	 * Disposes only this instance's browser and shell; the shared Display keeps running. canvas is
	 * nulled first, so createBrowser and getCanvas return null afterwards.
	 */
	public void close() {
		canvas = null;
		display.syncExec(new Runnable() {
			public void run() {
				browser.dispose();
				shell.dispose();
				logger.config("shell.dispose()");
			}
		});
	}


	public void back()
	{
		display.syncExec(new Runnable() {
			public void run() {
				browser.back();
			}
		});
	}

	public Component createBrowser()
	{
		return canvas;
	}

	public void forward()
	{
		display.syncExec(new Runnable() {
			public void run() {
				browser.forward();
			}
		});
	}

	public String getURL()
	{
		// Null before the first startURL. The value is carried out of the Runnable in a buffer; a
		// null from SWT would be appended as the text "null".
		if (browser == null) return null;
		final StringBuffer url = new StringBuffer();
		display.syncExec(new Runnable() {
			public void run() {
				url.append(browser.getUrl());
			}
		});
		return url.toString();
	}
	
	public String getText()
	{
		if (browser == null) return null;
		final StringBuffer url = new StringBuffer();
		display.syncExec(new Runnable() {
			public void run() {
				url.append(browser.getText());
			}
		});
		return url.toString();
	}

	public void refresh()
	{
		display.syncExec(new Runnable() {
			public void run() {
				browser.refresh();
			}
		});
	}

	public void dispose() {
		disposeDisplay();
	}

	/**
	 * Disposes the listed shells on the SWT thread, then only drops the reference, so a later
	 * constructor's thread sees null and calls Display.getDefault() again.
	 */
	public static void disposeDisplay() {
		if (display == null) return;
		display.syncExec(new Runnable() {
			public void run() {
				disposeShell();
				logger.config("display.dispose()");
			}
		});
		display = null;
	}

	private static void disposeShell() {
		synchronized (shells) {
			for (Iterator iter = shells.iterator(); iter.hasNext();) {
				Shell element = (Shell) iter.next();
				element.dispose();
			}
			shells.clear();
		}
	}

	public Canvas getCanvas() {
		return canvas;
	}

	/**
	 * Loads the page in a throwaway undecorated frame and returns its text. Gives "" if an error
	 * occurs before the first read. The display shared by all SWT browsers is left running.
	 */
	public static String loadURL(String path, String[] headers)
	{
		String ret = "";
		try {
			BrowserSWT swtb = new BrowserSWT();
			JFrame frame = new JFrame();
			try {
			// The canvas is placed in a shown frame before startURL, since SWT_AWT.new_Shell needs
			// a displayable canvas.
			frame.getContentPane().add(swtb.createBrowser(), BorderLayout.CENTER);
			frame.setUndecorated(true);
			frame.setVisible(true);

			// The frame is passed as owner, so the shell and canvas are sized from it.
			swtb.startURL(frame, path, null, headers);
			// poll the page text until it contains the expected marker
			for (int i = 0; i < 14; i++) {
				// Up to 14 reads 500 ms apart, about 7 s; if the marker never appears, ret keeps
				// the last text read, which may be empty.
				ret = swtb.getText();
				if (StringUtil.isExist(ret) && ret.contains("camhome")) {
					break;
				}
				RuntimeUtils.sleep(500);
			}
			} finally {
				try {
					swtb.close();
				} finally {
					frame.setVisible(false);
					frame.dispose();
				}
			}
		} catch (Throwable e) {
			ErrorHandler.dispose(e);
		}
		return ret;
	}
}
