/*
 * Abstract Browser subtype whose getWebBrowser returns the instance itself.
 */
package jp.brisalor.cam.ui.swing.browser;

public abstract class BrowserLighat extends Browser {

    /**
     * Returns this, typed as BrowserLighat, so callers need no cast.
     */
    public BrowserLighat getWebBrowser() {
        return this;
    }

}
