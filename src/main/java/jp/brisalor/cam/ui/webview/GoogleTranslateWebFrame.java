/*
 * Translates Japanese text by loading a translation web page in an embedded JavaFX browser hosted
 * in a Swing window, then reading the text of the page's result element. translate() creates one
 * shared window on first use, masks the product name, calls load(), and then repairs the
 * placeholders, newline escapes and HTML tags that the translation spaced or recased. load()
 * queues a page load on the FX thread and blocks on a latch for up to 7 seconds per attempt. The
 * state listener built in the constructor stores the result in resultStr, resets the page to
 * about:blank and releases the latch.
 */
package jp.brisalor.cam.ui.webview;

import app.common.ErrorHandler;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import com.sun.webkit.dom.HTMLElementImpl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;

import javax.swing.JWindow;

import org.w3c.dom.Document;

public class GoogleTranslateWebFrame extends JWindow {

	public static boolean DEBUG = false;

	static String baseURL       = "https://translate.google.com/";
	/**
	 * Format slots are the target language, then the URL-encoded text; the source language is
	 * fixed to Japanese.
	 */
	static String paramURL     = "https://translate.google.com/#ja/%s/%s";

	static GoogleTranslateWebFrame GoogleTranslate = null;


	public static void main(String[] args) {
		LoggerMan.defaultConfiguration();
		LoggerMan.setLevel("CONFIG");
		translate("Chat&Messenger プレミアムライセンスを購入する。Chat&Messenger を友達に紹介する。", "zh");

		RuntimeUtils.sleep(3000);

    }

	/**
	 * Returns srcString unchanged when no result is read or any Throwable is raised. Being
	 * synchronized, it lets only one call at a time use the shared latch and resultStr.
	 */
	public static synchronized String translate(String srcString, String targetLang) {

		String returnStr = srcString;

		try {

			createGoogleTranslate();

			// The page needs the regional code, so "zh" becomes "zh-CN".
			if ( targetLang.equals("zh")) {
				targetLang = "zh-CN";
			}

			// Protect the product name from being translated
			if ( srcString.contains("Chat&Messenger") ) {
				srcString = srcString.replaceAll("Chat&Messenger", "CCC");
			}

			GoogleTranslate.load(srcString,targetLang);
			if ( StringUtil.isExist(GoogleTranslate.resultStr) ) {
				returnStr = GoogleTranslate.resultStr;

				// Repair formatting broken by the translation
				returnStr = returnStr.replace("[% s]", "[%s]");
				// "[% s]" is handled first so bracketed placeholders gain no space, while "x% s"
				// later becomes "x %s".
				returnStr = returnStr.replace("% S", "%s");
				returnStr = returnStr.replace("% s", " %s");
				returnStr = returnStr.replace("' %s'", "'%s'");
				returnStr = returnStr.replace("％s", "%s");
				returnStr = returnStr.replace("％S", "%s");

				returnStr = returnStr.replace("<Html> ", "<html>");
				returnStr = returnStr.replace("<HTML>", "<html>");
				// Longer variants go first: " \ n." drops the escape entirely, and the rest rejoin
				// "\ n" into "\n".
				returnStr = returnStr.replace(" \\ n.", ".");
				returnStr = returnStr.replace(" \\ n ", "\\n");
				returnStr = returnStr.replace(" \\ n", "\\n");
				returnStr = returnStr.replace("\\ n ", "\\n ");
				returnStr = returnStr.replace(" \\ N ", "\\n");
				returnStr = returnStr.replace(" \\ N", "\\n");
				returnStr = returnStr.replace("\\ N", "\\n");
				returnStr = returnStr.replace("\\ n", "\\n");
				// Every comma gets a backslash, so "a, b" becomes "a\, b".
				returnStr = returnStr.replace(",", "\\,");

				returnStr = returnStr.replace("</ b>", "</b>");
				returnStr = returnStr.replace("</ B>", "</b>");
				returnStr = returnStr.replace("</ u>", "</u>");
				returnStr = returnStr.replace("< / U>", "</u>");
				returnStr = returnStr.replace("</ U>", "</u>");
				returnStr = returnStr.replace("</ a>", "</a>");
				returnStr = returnStr.replace(" & nbsp;", "&nbsp;");
				returnStr = returnStr.replace("http: ", "http:");
				returnStr = returnStr.replace("CAM Server", "CAMServer");
				returnStr = returnStr.replace("※", "* ");
				returnStr = returnStr.replace("CCC", "Chat&Messenger");
				returnStr = returnStr.replace("。 。 。", "．．．");

				returnStr = returnStr.replace("a$HREF","a $HREF");

				// Cleared so a later call cannot reuse this text.
				GoogleTranslate.resultStr = null;
			}


		} catch (Throwable e) {
			ErrorHandler.dispose(e);
		}

		LoggerMan.getLogger().config("src : " + srcString);
		LoggerMan.getLogger().config(targetLang + " : " + returnStr);

		return returnStr;
	}

	/**
	 * A fresh latch is created for each attempt, and the FX listener counts down whichever latch
	 * is current.
	 */
	private CountDownLatch countDownLatch;
	public void load(String srcString, String targetLang)
			throws Exception {

		// Up to five attempts of at most 7000 ms each, so one call can block for about 35 seconds.
		for ( int i = 0; i < 5; i++ ) {
			this.countDownLatch = new CountDownLatch(1);		// カウントダウンラッチ

			String url = String.format(paramURL,targetLang, URLEncoder.encode(srcString, "UTF-8"));
			LoggerMan.getLogger().config(url);
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					WebEngine webEngine = webView.getEngine();
					webEngine.load(url);

				}
			});

			// A timeout is not an error; the loop just checks resultStr and tries again.
			this.countDownLatch.await(7000, TimeUnit.MILLISECONDS);

			if ( StringUtil.isExist(GoogleTranslate.resultStr) ) {
				break;
			}


		}

		// In debug mode the process exits when no text was obtained.
		if ( DEBUG ) {
			if ( StringUtil.isExist(GoogleTranslate.resultStr) ) {
			} else {
				System.exit(0);
			}

		}


	}

	/**
	 * Not synchronized itself; calls through translate are covered by that method's lock.
	 */
	public static void createGoogleTranslate() {
		if(GoogleTranslate==null) {
			GoogleTranslate = new GoogleTranslateWebFrame();
			GoogleTranslate.setVisible(true);
		}

		if (DEBUG) {
			GoogleTranslate.setAlwaysOnTop(true);
		}
	}



	private CAMWebView webView;
    /**
     * The constructor returns before the browser exists, because the FX setup is only queued.
     */
    public GoogleTranslateWebFrame() {

		JFXPanel jfxPanel = new JFXPanel();
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(jfxPanel,BorderLayout.CENTER);

		// The window is shown at zero size unless DEBUG makes it 600x400 at the top-left.
		Dimension dim = new Dimension(0, 0);

		if (DEBUG) {
			dim = new Dimension(600, 400);
		}

		this.setSize(dim);
		this.setLocation(0, 0);

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if ( webView == null ) {
					webView = new CAMWebView();
					// User-Agent	PCに変更
					webView.setUserAgent("Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko");
					WebEngine webEngine = webView.getEngine();
					webEngine.load(baseURL);
				}

				final WebEngine 	webEngine =	webView.getEngine();

				Worker<Void> worker = webEngine.getLoadWorker();
				webEngine.documentProperty().addListener(new ChangeListener<Document>() {
					@Override
					public void changed(ObservableValue<? extends Document> ov, Document oldDoc, Document doc) {

					}
				});

				worker.stateProperty().addListener(new ChangeListener<Worker.State>(){
					@Override
					public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState){

						String url = webEngine.getLocation();

						// Skipped so the reset to about:blank after each result does not release
						// the latch a second time.
						if ("about:blank".equals(url)) {
							// not interested
							return;
						} else if (newState == Worker.State.SUCCEEDED) {
							getText(webEngine);
							webEngine.load("about:blank");
							countDownLatch.countDown();

						} else if (newState == Worker.State.FAILED ) {
							countDownLatch.countDown();
						}
					}

					private void getText(WebEngine webEngine) {

						HTMLElementImpl ele = null;

						// Cast for getInnerText; resultStr is left untouched if the element is
						// missing or empty.
						ele = (HTMLElementImpl) webEngine.getDocument().getElementById("result_box");
						if ( ele!=null && StringUtil.isExist(ele.getInnerText()))  {
							resultStr = ele.getInnerText();
							return;
						}

					}



				});
				Group root  =  new  Group();
				root.getChildren().add(webView.getWebView());
				Scene scene  =  new  Scene(root);
				jfxPanel.setScene(scene);
			}
		});
	}





	/**
	 * Written on the FX thread by the listener, then read and cleared by translate on the calling
	 * thread.
	 */
	private String resultStr;

}
