/*
 * Holds a JavaScript function name and its arguments; subclasses handle success, and errors are
 * logged as warnings by default.
 */
package jp.brisalor.cam.ui.webview;

import app.util.logging.LoggerMan;

public abstract class JavaBridgeCallBack {

	String jsFunc;
	String[] params;
	public JavaBridgeCallBack(String jsFun,String... params) {
		this.jsFunc = jsFun;
		this.params = params;
	}

	public abstract void onSuccess(String result);

	public void onError(String message) {
		LoggerMan.getLogger().warning(message);
	}
}
