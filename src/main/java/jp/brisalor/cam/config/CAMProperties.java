/*
 * Caches one properties object per name, backed by name.properties in Main's config directory. The
 * first getInstance for a name loads that file, or creates it empty when it is missing; later
 * calls return the cached object. setProperty and remove change only memory until store writes the
 * whole set back in the encoding chosen at creation.
 */
package jp.brisalor.cam.config;

import app.common.ErrorHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Properties;

import jp.brisalor.cam.ui.swing.Main;

public class CAMProperties {
	/**
	 * Keyed by name only: the encoding given on the first call is kept, and later calls with
	 * another encoding get the same object.
	 */
	private static HashMap<String, CAMProperties> hashMap = new HashMap<String, CAMProperties>();
	private String path;
	private Properties p = new Properties();
	/** ファイルの文字コード（null の場合は Properties 標準の ISO-8859-1 + エスケープ） */
	private String encoding;

	private CAMProperties() {
	}
	public static CAMProperties getInstance(String name) {
		return getInstance(name, null);
	}

	public static CAMProperties getInstance(String name, String encoding) {
		if (hashMap.containsKey(name)) {
			return hashMap.get(name);
		} else {
			CAMProperties prop = new CAMProperties();
			prop.encoding = encoding;
			try {
				prop.path = Main.getInstance().getConfigPath() + File.separator + name + ".properties";
				InputStream in = new FileInputStream(prop.path);
				try {
					// Without an encoding the byte-stream load reads ISO-8859-1 with unicode
					// escapes; with one, a Reader decodes the file in that charset.
					if (encoding == null) {
						prop.p.load(in);// プロパティファイルのロード
					} else {
						prop.p.load(new InputStreamReader(in, encoding));
					}
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				// store needs path, which is assigned above before the file is opened; other
				// errors are only reported, and the object is cached either way.
				prop.store();// 作成
			} catch (Exception e) {
				ErrorHandler.dispose(e);
			}
            hashMap.put(name, prop);
			return prop;
		}
	}
	
	public Properties getProperties() {
		return p;
	}

	public boolean has(String key) {
	    return p.containsKey(key);
	}
	
	public String getProperty(String key) {
		return p.getProperty(key);
	}
	
	public void remove(String key) {
		p.remove(key);
	}
	
	public void setProperty(String key, String value) {
		p.setProperty(key, value);
	}
	
	/**
	 * プロパティーを保存
	 */
	public void store() {
		try {
			FileOutputStream f = new FileOutputStream(path);
			if (encoding == null) {
				p.store(f, "");
			} else {
				p.store(new OutputStreamWriter(f, encoding), "");
			}
			f.close();
		} catch (IOException e) {
			ErrorHandler.dispose(e);
		}
	}
	
	/**
	 * 指定されたプロパティーをセパレータで分割し文字列配列に格納した値を返す
	 */
	public String[] getPropertyList(String key) {
		String value = p.getProperty(key);
		return valueSplit(value);
	}
	
	/**
	 * プロパティー separator の値を基準に文字列を分割する
	 * 分割した値をString型配列に保存する
	 * @param value  セパレータで連結された値
	 * @return 連結された値を分割配列
	 */
	private String[] valueSplit(String value) {
		// String.split treats the separator as a regular expression: with separator "," the value
		// "a,b" gives [a, b], and trailing empty strings are dropped.
		String separator = getProperty("separator");
		String[] valueArray = value.split(separator);
		return valueArray;
	}
	

}
