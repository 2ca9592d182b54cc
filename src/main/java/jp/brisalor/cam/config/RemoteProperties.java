/*
 * Loads one process-wide set of settings over HTTP from a main location. It falls back to a second
 * location when the first cannot be found, or loads but has no usable camhome value. Each
 * successful fetch clears the shared store first, so the second fetch replaces the first rather
 * than merging with it. The static getters and setProperty all read and write that same store, so
 * they see server values only after load has run.
 */
package jp.brisalor.cam.config;

import app.util.ExtendedProperties;
import app.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.util.URLOpenStream;

/**
 * <p>
 * プロパティ設定情報のクラスです。
 * サーバ上にあるプロパティ情報(properties.txt)をロードする機能を持ちます。
 *</p>
 */
public class RemoteProperties {

	/** ロガー */
	private final static Logger logger = Logger.getLogger(RemoteProperties.class.getName());

	/** サーバプロパティ */
	private static ExtendedProperties properties = new ExtendedProperties();

	/**
	 * 設定ファイルを読み込みます。
	 * @throws Exception
	 */
	public static void load() throws Exception {
		// If the main fetch fails with anything other than FileNotFoundException, or the fallback
		// fetch fails, the exception reaches the caller of load.
		try {
			//参照先生きてる？
			boolean ret = loadURL("http://primary.example/info/properties.txt");
			//生きてるけど、正しい値がない場合など？ → 予備の参照先を読む
			if (ret && !StringUtil.isExist(properties.getString("camhome"))){
				// The fallback runs only when the main fetch returned true; a false result (no
				// stream) skips it.
				loadURL("http://secondary.example/info/properties.txt");
			}
		} catch (FileNotFoundException e) {
			//参照先死んでる？ → 予備の参照先を読む
			loadURL("http://secondary.example/info/properties.txt");
		}
	}

	/**
	 * 指定URLからファイル読み込み
	 * @param urlpath
	 * @return 読み込めた場合true
	 * @throws Exception
	 */
	private static boolean loadURL(String urlpath) throws Exception{
		InputStream is = null;

		// Returns false without touching the store when no stream is opened, so earlier contents
		// survive that case.
		try {
			is = URLOpenStream.openStream(urlpath);

			if (is == null) {
				return false;
			}

			// Clearing before loading means keys present only in an earlier fetch do not linger.
			properties.clear();
			properties.load(is, "Shift_JIS");

			// 読み込んだ内容をログ出力する
			if (logger.isLoggable(Level.CONFIG)) {
				logger.config(properties.toString());
			}

			return true;

		} catch (FileNotFoundException e) {
			// Rethrown so load can tell a missing resource apart and switch to the fallback
			// location.
			throw e;
		} finally {
			if (is != null) {
				try {
					// A failure while closing is ignored, so a fetch that has already loaded still
					// returns true.
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 設定ファイル情報を文字列で返します。<br>
	 * 有効な値なければ、空文字を返します。
	 * @param key
	 * @return String
	 */
	public static String getProperty(String key) {
		String sep = (String) properties.getProperty(key);
		// Whenever StringUtil.isExist rejects the stored value, an absent key included, callers
		// get an empty string rather than null.
		if (StringUtil.isExist(sep) == false) {
			sep = "";
		}
		return sep;
	}

	public static int getInt(String key, int defaultVal) {
		return properties.getInt(key, defaultVal);
	}

	public static void setProperty(String key, String value){
		properties.setProperty(key, value);
	}

	/**
	 * 設定ファイル情報を配列で返します。
	 * @param key キー
	 * @return String[]　文字列の配列
	 */
	public static String[] getPropertyList(String key) {
		return properties.getStringArray(key);
	}

	/**
	 * 設定情報を返します。
	 * @return Properties
	 */
	public static ExtendedProperties getProperties() {
		// Returns the shared store itself, so changes made through it are seen by every getter
		// here.
		return properties;
	}

	public static void main(String[] args) {
		// Writes a local file first and then attempts the remote load.
		try {
			save();
			load();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void save() throws IOException{
		String summry = "ブロードキャストアドレスにIP Messenger Exchange Serverのサーバーアドレスを設定すると、"
			+ "HostListを受信できるようになりました。"
			+ ",DHCP環境で、IPアドレスが変わった場合に起動できない問題の改善。"
			+ ",不在設定機能の追加。"
			+ ",起動時間の改善。"
			+ ",タスクトレイに格納する時に、最小化して格納するように変更。"
			+ ",リフレッシュ時にNullPointerExceptionが発生していたバグの修正。"
			;

		ExtendedProperties prop = new ExtendedProperties();
		prop.setProperty("version", "2.02");
		prop.setProperty("verUpSummary", summry);

		// Written relative to the working directory with an empty header comment.
		OutputStream stream = new FileOutputStream("properties.txt");
		try {
			prop.save(stream, "");
		} finally {
			stream.close();
		}
	}


}
