/*
 * Wraps one JavaFX WebView, created with this object, and lets callers reach the view and its
 * engine or set the engine's user-agent string.
 */
package jp.brisalor.cam.ui.webview;

import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * JavaFX の WebView を包むクラス。JavaFX のスレッドで生成すること。
 */
public class CAMWebView {

	private final WebView webView = new WebView();

	public WebEngine getEngine() {
		return webView.getEngine();
	}

	public void setUserAgent(String userAgent) {
		webView.getEngine().setUserAgent(userAgent);
	}

	public WebView getWebView() {
		return webView;
	}
}
