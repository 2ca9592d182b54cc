/*
 * Hosts one browser tab: each panel gets its own Browser from Browser.getInstance(), a sequential
 * name, and the engine's component in its centre. closeBrowser finds a tab by that name in the
 * main message tab pane, removes it and closes its engine.
 */
package jp.brisalor.cam.ui.swing.browser;

import app.common.AppLogger;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import jp.brisalor.cam.ui.swing.Main;

public class BrowserPanel extends JPanel
{
     public static final ImageIcon icon = ImageRegistry.getImageIcon("browser.gif");
	 static
	 {
		 AppLogger.debug(BrowserPanel.class, "@load");
	}
	  /**
	   * Shared across panels and pre-incremented, so the first panel is named NAME_PREFIX + "1",
	   * the second NAME_PREFIX + "2".
	   */
	  private static int id = 0;
	 public static final String NAME_PREFIX = "ブラウザ";

	private String  browserName = NAME_PREFIX;
	/**
	 * Field initializers run before the constructor body, so b already exists when init calls
	 * createBrowser.
	 */
	private Browser b = Browser.getInstance();

	JPanel jBrowserPanel = new JPanel();

	public BrowserPanel()
	{
		browserName += ++id;
		init();
	}

	private void init()
	{
		setLayout(new BorderLayout());
		Component com = b.createBrowser();
		jBrowserPanel.setLayout(new BorderLayout());
		jBrowserPanel.add(com, BorderLayout.CENTER);

		this.add(jBrowserPanel, BorderLayout.CENTER);
	}

    public String getBrowserName()
    {
            return browserName;
    }
    public Browser getBrowser()
    {
            return b;
    }

    /**
     * Returns silently when no tab has this title; the component at the found index must be a
     * BrowserPanel or the cast throws.
     */
    public static void closeBrowser(String name)
    {
    	int i = Main.getInstance().getMessageTab().indexOfTab(name);
    	if (i == -1) return;
    	Component com = Main.getInstance().getMessageTab().getComponentAt(i);
    	BrowserPanel p = (BrowserPanel)com;
    	String url = p.getBrowser().getURL();
		// The order differs by URL: for http pages the tab is removed before the engine is closed,
		// otherwise the engine is closed first.
		if(url.startsWith("http")) {
			Main.getInstance().getMessageTab().remove(i);
			p.getBrowser().close();
		}
		else{
			p.getBrowser().close();
			Main.getInstance().getMessageTab().remove(i);
		}
    }
}
