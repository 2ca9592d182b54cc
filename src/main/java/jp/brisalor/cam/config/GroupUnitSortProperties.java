/*
 * Holds one static Properties set backed by GroupUnitSort.properties in Main's config directory,
 * loaded at class initialization or created empty there when the file is missing. Setters change
 * only memory until storeConfig writes the whole set back. getPropertyList splits a value with the
 * separator entry kept in the same set.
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

public class GroupUnitSortProperties {

	public static Properties p = new Properties();
    // 	プロパティファイルのパス
	static String path;
	
	static {
		try {
			path=Main.getInstance().getConfigPath() + File.separator + "GroupUnitSort.properties";
			InputStream in = new FileInputStream(path);
			try {
				p.load(in);//プロパティファイルのロード
			} finally {
				in.close();
			}
	    }catch(FileNotFoundException e){
			// path is assigned before the file is opened, so storeConfig can create the file here.
			GroupUnitSortProperties.storeConfig();// 作成
		}catch(Exception e){
			ErrorHandler.dispose(e);
		}
	}


	/**
	 * 指定されたプロパティーの値を返す
	 */
	public static String getProperty(String key){
		return p.getProperty(key);
	}
	
	
	/**
	 * 指定されたプロパティーを削除
	 */
	public static void remove(String key){
		p.remove(key);
	}
	
	/**
	 * プロパティーの値
	 */
	public static void setProperty(String key,String value){
		p.setProperty(key,value);
	}

	
	/**
	 * プロパティーを保存
	 */
	public static void storeConfig() {
	    try {
			FileOutputStream f = new FileOutputStream(path);
			try {
				p.store(f, "");
			} finally {
				f.close();
			}
	    } catch(IOException e) {
	       ErrorHandler.dispose(e);
	    }
	}
	
	
	/**
	 * 指定されたプロパティーをセパレータで分割し文字列配列に格納した値を返す
	 */
	
	public static String[] getPropertyList(String key) {
		String value = p.getProperty(key);
		// A missing key gives null, as getProperty does.
		if (value == null) {
			return null;
		}
		return valueSplit(value);
	}
	
	/**
	 * プロパティー separator の値を基準に文字列を分割する
	 * 分割した値をString型配列に保存する
	 * @param value  セパレータで連結された値
	 * @return 連結された値を分割配列
	 */
	
	private static String[] valueSplit(String value) {
		String separator = GroupUnitSortProperties.getProperty("separator");
		// Without a separator entry the value is not split.
		if (separator == null) {
			return new String[] { value };
		}
		// The separator is a regular expression: separator "," turns "a,b,c" into three items, and
		// trailing empty items are dropped.
		String[] valueArray = value.split(separator);
		return valueArray;
		
	}
}
