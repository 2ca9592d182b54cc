/*
 * Fetches a URL as an InputStream, falling back through several connection routes and sending a
 * User-Agent built from client details. The static initializer builds that agent string once from
 * the OS name, Java version, configured agent number, run mode and version, a licence type number
 * and user flags; openStream appends a different suffix per route. A successful route sets the
 * shared directConnect flag, and the stream is handed to the caller to read and close.
 */
package jp.brisalor.cam.util;

import app.common.ErrorHandler;
import app.util.HttpClient;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.FunctionDef;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.browser.BrowserSWT;
import jp.brisalor.cam.ui.swing.common.Application;

/**
 * 複数の方式でのHTTP接続を試みる
 */
public class URLOpenStream {
	/**
	 * Written by each openStream call: true after any URLConnection route succeeds, false once all
	 * three fail.
	 */
	public static boolean directConnect; // インターネットに接続出来たか
	/**
	 * Stays null if the initializer fails before its first assignment; a failure at a later step
	 * leaves a partly built string.
	 */
	static String agentNum;
	static {
		try{
		ApplicationConfig config = ApplicationConfig.getInstance();
		// Spaces are removed from the lowercased OS name so the agent string stays a single
		// dash-joined token.
		agentNum = System.getProperty("os.name").toLowerCase().replace(" ", "");
		agentNum += "-" + System.getProperty("java.version");
		agentNum += "-" + config.getAgentNum();
		agentNum += "-" + (RuntimeUtil.isRunningServerMode() ? "s" : "c") + ApplicationConfig.version;
		
		// UA全体のライセンス種別番号
		int licenceType = 0;
		// The first matching condition picks the number: a FunctionDef licence, then an available
		// server, then a premium licence (with its own number when the bean is a trial), then the
		// premium trial user check, else the default.
		if (FunctionDef.hasLicence()) {
			licenceType = 1;
		} else if (UserManager.isServerAvailable()) {
			licenceType = 2;
		} else if(PremiumLicense.okLicence){
			licenceType = 3;
			if(PremiumLicense.bean != null && PremiumLicense.bean.isTrial()){
				licenceType = 5;
			}
		} else if (RuntimeUtil.isPremiumTrialUser()) {
			// 体験版限定のテストユーザー
			licenceType = 6;
		} else {
			licenceType = 4;
		}
		agentNum += "-l"+licenceType;
		// ユーザ区分（addon）
		agentNum += "-u"+SaveWindow.getLocation().getAddonBit();
		// Optional flags: -n when the main window reports a first start, -j when the JRE is
		// bundled.
		if(Application.getMainWindow().isStartFirstTime())agentNum += "-n";
		if(RuntimeUtil.isJreBundle())agentNum += "-j";
		LoggerMan.getLogger().config(agentNum);
		}catch(Throwable e){
			// Any Throwable while building the string goes to ErrorHandler, so class loading still
			// completes.
			ErrorHandler.dispose(e);
		}
	}

	public static InputStream openStream(String urlpath) {
		InputStream is = null;
		try {
			URL url = new URL(urlpath);
			URLConnection uc = url.openConnection();
			uc.setConnectTimeout(CAMConst.TCP_TIMEOUT); // ソケットのタイムアウトをセット
			// Route one is a plain URLConnection tagged -d; setConnectTimeout limits only
			// connecting, not reading.
			uc.setRequestProperty("User-Agent", agentNum +  "-d");
			is = uc.getInputStream();

			directConnect = true;
		} catch (Throwable e) {
			try {
				// Route two goes through HttpClient.open with suffix -p, and route three through
				// HttpClient.openWithVole with -v; each runs only when the one before threw.
				URLConnection con = HttpClient.open(urlpath);
				con.setConnectTimeout(CAMConst.TCP_TIMEOUT);
				con.setRequestProperty("User-Agent", agentNum + "-p");
				is = con.getInputStream();

				directConnect = true;
			} catch (Throwable e2) {
				try {
					URLConnection con = HttpClient.openWithVole(urlpath);
					con.setConnectTimeout(CAMConst.TCP_TIMEOUT);
					con.setRequestProperty("User-Agent", agentNum + "-v");
					is = con.getInputStream();

					directConnect = true;
				} catch (Throwable e3) {
					directConnect = false;
					// Server mode and non-Windows hosts stop here with null.
					if(RuntimeUtil.isRunningServerMode()){
						// サーバーモードの場合はこの時点で終了
						return null;
					}
					if (!RuntimeUtils.isWindows()) {
						// Windows 以外の場合は下記処理をしない（SWT ブラウザは Windows 用）
						return null;
					}

					// Browserでの取得は実行頻度を低下させる
					int day = Calendar.getInstance().get(Calendar.DATE);
					// 4日に1回
					if (day % 4 == 0) {
						// The browser route runs only on days of the month divisible by 4 (4, 8,
						// up to 28); on other days the result stays null.
						try {
							String ret = BrowserSWT.loadURL(urlpath,
									new String[] { "User-agent: " + agentNum
											+ "-b" });
							// The page text is accepted only if it contains camhome; the browser's
							// preview wrapper tags, upper or lower case, are stripped, and the
							// text becomes bytes in the platform default charset.
							if (StringUtil.isExist(ret)
									&& ret.indexOf("camhome") != -1) {
								// プレビューになった場合のHTMLタグの除去
								ret = StringUtil.replace(ret,
										"<HTML><HEAD></HEAD>", "");
								ret = StringUtil.replace(ret, "<BODY><PRE>", "");
								ret = StringUtil.replace(ret,
										"</PRE></BODY></HTML>", "");
								ret = StringUtil.replace(ret,
										"<html><head></head><body><pre>", "");
								ret = StringUtil.replace(ret,
										"</pre></body></html>", "");
								is = new ByteArrayInputStream(ret.getBytes());
							}
						} catch (Throwable e4) {
							System.err.print("rp3");
						}
					}
				}
			}
		}
		// Null when every attempted route failed.
		return is;
	}
}
