/*
 * Translates Japanese text into another language by loading a translation web page in a hidden
 * embedded browser and reading the text the page renders. translate() creates one shared window on
 * first use and calls load(). load() puts the target language and the URL-encoded source into the
 * page address, asks the JavaFX thread to load it, and waits on a latch. A load-state listener set
 * up in the constructor copies the result element's text into resultStr and releases the latch.
 * translate() then repairs the placeholders and markup the translator mangled, and clears
 * resultStr for the next call.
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
	/**
	 * When true, the window is 600x400 and kept on top so the page can be watched; otherwise it
	 * has zero size.
	 */
	public static boolean DEBUG = false;
	static String baseURL = "https://translate.google.co.jp/";
	/**
	 * The first %s is the target language and the second is the encoded source; the source
	 * language is fixed as Japanese in the fragment.
	 */
	static String paramURL = "https://translate.google.co.jp/#ja/%s/%s";
	static GoogleTranslateWebFrame GoogleTranslate = null;
	private CAMWebView webView;
	/**
	 * Written by the listener on the JavaFX thread, and read and cleared by translate() on the
	 * caller's thread.
	 */
	private String resultStr;
	private CountDownLatch countDownLatch;

	/**
	 * Sets logging to CONFIG so URLs and results are logged, then translates two sample strings to
	 * English with a pause between them.
	 */
	public static void main(String[] args){
		LoggerMan.defaultConfiguration();
		LoggerMan.setLevel("CONFIG");
		GoogleTranslateWebFrame.translate("クリップボードへコピーしました。", "en");
		RuntimeUtils.sleep(3000);
		GoogleTranslateWebFrame.translate("お送りしたライセンスキーをコピーして、ここに貼り付けて登録してください。", "en");
	}
	
	/**
	 * returnStr starts as srcString, so the source comes back unchanged when no result arrives or
	 * anything is thrown. Being synchronized keeps calls from sharing the latch and resultStr at
	 * the same time.
	 */
	public static synchronized String translate(String srcString,String targetLang) {
		String returnStr = srcString;
		try {
			if (GoogleTranslate == null) {
				GoogleTranslate = new GoogleTranslateWebFrame();
				GoogleTranslate.setVisible(true);
			}
			if(DEBUG){
				GoogleTranslate.setAlwaysOnTop(true);
			}
			GoogleTranslate.load(srcString,targetLang);
			if (StringUtil.isExist(GoogleTranslate.resultStr)) {
				returnStr = GoogleTranslate.resultStr;
				
				// Repair spacing and casing that the translator inserts into placeholders, markup and escapes
				returnStr =  returnStr.replace("[% s]", "[%s]");
				returnStr =  returnStr.replace("% S", "%s");
				// Runs after the "% S" repair and adds a leading space, so "value% s" becomes
				// "value %s".
				returnStr =  returnStr.replace("% s", " %s");
				returnStr =  returnStr.replace("<Html> ", "<html>");
				returnStr =  returnStr.replace(" \\ n ", "\\n");
				returnStr =  returnStr.replace(" \\ n", "\\n");
				returnStr =  returnStr.replace("\\ n ", "\\n ");
				returnStr =  returnStr.replace(" \\ N ", "\\n");
				returnStr =  returnStr.replace(" \\ N", "\\n");
				// Every comma gets a backslash, so "a, b" becomes "a\, b".
				returnStr =  returnStr.replace(",", "\\,");			
				returnStr =  returnStr.replace("</ u>", "</u>");
				returnStr =  returnStr.replace("</ b>", "</b>");
				returnStr =  returnStr.replace("http: ", "http:");

				returnStr =  returnStr.replace("※", "* ");
				
				

				// Cleared so the next call cannot return this text again.
				GoogleTranslate.resultStr = null;
			}

		} catch (Throwable e) {
			ErrorHandler.dispose(e);
		}

		LoggerMan.getLogger().config("src : " + srcString);
		LoggerMan.getLogger().config(targetLang+" : " + returnStr);
		return returnStr;
	}

	public void load(String srcString,String targetLang) throws Exception {
		// Up to five attempts of up to 7000 ms each, about 35 seconds at worst.
		for (int i=0;i<5;i++) {
			countDownLatch = new CountDownLatch(1);
			final String url = String.format(paramURL, targetLang, URLEncoder.encode(srcString, "UTF-8") );
			LoggerMan.getLogger().config(url);
			Platform.runLater(new Runnable() {
				public void run() {
					final WebEngine webEngine = webView.getEngine();
					webEngine.load(url);					
				}
			});
			// The timeout result is ignored; the check on resultStr decides whether to retry.
			countDownLatch.await(7000, TimeUnit.MILLISECONDS);
			if(StringUtil.isExist(GoogleTranslate.resultStr) ) break;
		}
	}

	public GoogleTranslateWebFrame() {
		final JFXPanel jfxPanel = new JFXPanel();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jfxPanel, BorderLayout.CENTER);
		Dimension dim = new Dimension(0, 0);
		if(DEBUG) dim = new Dimension(600, 400);
		setSize(dim);
		setLocation(0, 0);			
		// The web view must be built on the JavaFX thread.
		Platform.runLater(new Runnable() {
			public void run() {
				if (webView == null) {
					webView = new CAMWebView();
					webView.setUserAgent("Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko");
					WebEngine webEngine = webView.getEngine();
					webEngine.load(baseURL);
				}

				WebEngine webEngine = webView.getEngine();
				final Worker<Void> worker = webEngine.getLoadWorker();
				webEngine.documentProperty().addListener(new ChangeListener<Document>() {
					@Override
					public void changed(final ObservableValue<? extends Document> ov, Document oldDoc, Document doc) {
					}
				});
				worker.stateProperty().addListener(new ChangeListener<Worker.State>() {
					public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {
						final String url = webEngine.getLocation();
						// Ignores the blank page loaded after each result, so that load neither
						// releases the latch nor reads text.
						if("about:blank".equals(url)) return;
						
						if (newState == Worker.State.SUCCEEDED) {
							getText(webEngine);
							webEngine.load("about:blank");
							countDownLatch.countDown();
						}
						else if (newState == Worker.State.FAILED) {
							countDownLatch.countDown();
						}
					}
					
					private void getText(WebEngine webEngine) {
						HTMLElementImpl ele = null;
						// Only non-empty text in the result_box element replaces resultStr, so an
						// empty box leads load() to retry.
						ele = (HTMLElementImpl) webEngine.getDocument().getElementById("result_box");
						if (ele != null && StringUtil.isExist(ele.getInnerText())) {
							resultStr = ele.getInnerText();
						}
					}
				});

				Group root = new Group();
				root.getChildren().add(webView.getWebView());
				Scene scene = new Scene(root);
				jfxPanel.setScene(scene);
				
				
			}
		});
	}
	
	
}
