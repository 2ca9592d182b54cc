/*
 * Keeps a static Properties store for user ordering, backed by UserSort.properties in the
 * application's config folder. On class load it first converts an XML file of the same base name
 * into that properties file, then loads it. A missing file is created, and a file with an invalid
 * format is rewritten from the current contents. Reads and writes go to the store in memory, and
 * only storeConfig writes it back to disk.
 */
package jp.brisalor.cam.config;

import app.common.ErrorHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.brisalor.cam.ui.swing.Main;

/**
 * ユーザーの表を入れ替えるためのプロパティです。
 */
public class UserSortProperties {

	/** 設定情報 */
	public static Properties p = new Properties();

	/** 設定ファイルのパス */
	static String path;

	/**
	 * 静的初期化ブロック
	 */
	static {
		try {
			// path must be set before conv runs, because conv writes its output there.
			path = Main.getInstance().getConfigPath() + File.separator + "UserSort.properties";
			//XMLからPropertiesへの変換
			conv();
			// Loaded after conv so that any converted XML contents are read into the store.
			try (InputStream in = new FileInputStream(path)) {
				p.load(in);
			}
		} catch (FileNotFoundException e) {
			//ファイルが無い場合は作成する
			storeConfig();

		} catch (Exception e){
			// Matched by class-name suffix, so only this format error leads to rewriting the file;
			// anything else goes to ErrorHandler.
			if (e.getClass().getName().endsWith("InvalidPropertiesFormatException")){
				//形式が不正な場合は、現在の内容で保存し直す。
				storeConfig();

			} else {
				ErrorHandler.dispose(e);
			}
		}
	}

	/**
	 * XMLから、Propertiesへの変換処理
	 */
	private static void conv() {
		try{
			String xmlpath = Main.getInstance().getConfigPath() + File.separator
				+ "UserSort.xml";
			File xmlfile = new File(xmlpath);
			if (xmlfile.exists() == false) return;

			// This local p hides the static store, so conversion only writes the file; the store
			// is filled by the load that follows.
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(xmlpath)) {
				p.loadFromXML(in);
			}

			try (FileOutputStream os = new FileOutputStream(path)) {
				p.store(os, "");
			}
			// Deleting the XML after a successful write means the conversion happens at most once.
			xmlfile.delete();
		} catch (Throwable e) {
			//エラーは発生しうる。stackTraceしない
		}

	}

	/**
	 * 文字列を返します。
	 * @param key
	 * @return String
	 */
	public static String getProperty(String key) {
		// Returns null for an absent key.
		return p.getProperty(key);
	}

	public static void remove(String key) {
		p.remove(key);
	}

	/**
	 * 値を設定します。
	 * @param key 設定キー
	 * @param value 設定内容
	 */
	public static void setProperty(String key, String value) {
		p.setProperty(key, value);
	}

	/**
	 * 設定情報をファイルに保存します。
	 */
	public static void storeConfig() {
		try {
			// Overwrites the whole file with every entry currently in the store.
			try (FileOutputStream fo = new FileOutputStream(path)) {
				p.store(fo, "");
			}
		} catch (IOException e) {
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * 指定キーの値内容を配列で分けて返します。
	 * @param key
	 * @return String[]
	 */
	public static String[] getPropertyList(String key) {
		String value = p.getProperty(key);
		return valueSplit(value);
	}

	private static String[] valueSplit(String value) {
		// The separator is itself read from the store under key separator and used by split as a
		// regular expression. For example, separator "," and value "a,b" give ["a","b"].
		String separator = getProperty("separator");
		String[] valueArray = value.split(separator);

		return valueArray;
	}
}
