/*
 * Stand-in for org.jdesktop.jdic.browser.WebBrowserEvent (JDIC, not served by any package
 * registry). The program uses no member of it (BrowserAWT's listener).
 */
package org.jdesktop.jdic.browser;

import java.util.EventObject;

public class WebBrowserEvent extends EventObject {
	public WebBrowserEvent(Object source) {
		super(source);
	}
}
