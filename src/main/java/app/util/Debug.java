/*
 * Static helpers for looking into a running JVM during development. They list packages and loaded
 * classes, print the current stack, dump collections and object properties, show a string's bytes
 * under several charsets, pause for console input, and report memory and system properties. Output
 * goes either to System.out or to AppLogger. Property dumps get field names and values through
 * BeanUtil, and getPropertySetDump lines them up in columns.
 */
package app.util;

import app.base.SysLevelException;
import app.common.AppLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class Debug {
	
	/**
	 * ロードされているpackageのリスト
	 */
	public static void listPackages() {
		Package[] allPackages = Package.getPackages();
		TreeSet set = new TreeSet();
		for (int i = 0; i < allPackages.length; i++) {
			set.add(allPackages[i].getName());
		}
		// TreeSet.toString gives "[a, b]"; removing the brackets and replacing commas gives one
		// name per line. Every line after the first keeps a leading space, e.g. "java.io\n
		// java.lang".
		String ss = set.toString();
		ss = ss.replaceAll("\\[","");
		ss = ss.replaceAll("\\]","");
		ss = ss.replaceAll(",","\n");
		System.out.println(ss.trim());
	}

	/**
	 * ロードされているクラスのリスト
	 */
	public static void listLoadedClass(){
		ClassLoader loader = Debug.class.getClassLoader();
		try{
			AppLogger.debug("---- listLoadedClass");
			// Reads the ClassLoader's private "classes" field by reflection; any failure, such as
			// the field being absent or not accessible, is caught and its stack trace printed.
			Field f = ClassLoader.class.getDeclaredField("classes");
			f.setAccessible(true);
			Vector v = (Vector)f.get(loader);
			TreeSet set = new TreeSet();
			// Iterates a copy of the Vector, so classes loaded during the walk do not change the
			// collection being iterated.
			Iterator itr = ((Vector)v.clone()).iterator();
			while(itr.hasNext()){
				Class c =  (Class)itr.next();
				set.add(c.getName());
			}
			itr = set.iterator();
			while(itr.hasNext()){
				AppLogger.debug(itr.next().toString());
			}
			AppLogger.debug("---- listLoadedClass end");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 実行ポイントのスタックトレースを出力
	 */
	public static void stackTrace(){
		System.out.println("実行ポイントのスタックトレースを出力");
		StackTraceElement[] el = new Exception().getStackTrace();
		StringBuffer buf = new StringBuffer();
		// Element 0 is stackTrace itself, so the output starts at its caller.
		for(int i =1; i<el.length; ++i){
			buf.append("    " + el[i].toString() + "\n");
   	}
	    System.out.println(buf);
	}
	
	/**
	 * リストをダンプ
	 * @param list
	 */
	public static void outputList(List list){
		Iterator itr = list.iterator();
		while(itr.hasNext()){
			// Each element is dumped with the default level 2 and no exclusions.
			outputProperty(itr.next());
		}
	}
	
	/**
	 * マップをダンプ
	 * @param map
	 */
	public static void outputMap(Map map){
		AppLogger.debug(AppLogger.class,"\n" + CollectionsUtil.entrySetDump(map));
	}
	
	/**
	 * バイト出力
	 * @param tempStr
	 */
	public static void dumpHexString(String tempStr) {
		StringBuffer buff = new StringBuffer();
		// The names are padded only to align the labels and are trimmed before use as charset
		// names.
		String[] encodes = new String[]{
				"Shift_JIS     ",
				"Windows-31J   ",
				"MS932         ",
				"EUC-JP        ",
				"UTF-8       ",
				"ISO-8859-1    ",
				"ISO2022JP     ",
				"UnicodeBig    "
		};
		
		buff.append("tempStr = [" + tempStr + "]\n");
		byte[] bytes = null;
		
		//バイト表示
		for (int i=0; i< encodes.length; i++) {
			buff.append(encodes[i] + " ⇒ ");
			try {
				bytes = tempStr.getBytes(encodes[i].trim());
			} catch (UnsupportedEncodingException e) {
			}
			for (int j=0; j<bytes.length; j++) {
				// Masking with 0xff turns the signed byte into 0–255, so 0xe3 prints "e3", not
				// "ffffffe3". There is no zero padding, so 0x0a prints "a".
				buff.append( " " + Integer.toHexString(0xff & bytes[j]));
			}
			buff.append("\n");
		}
		
		// Java unicode エスケープ
		buff.append("unicode escape ⇒  ");
		char[] cs = tempStr.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			String hex = Integer.toHexString(cs[i]);
			hex = StringUtil.fillString(hex,"L",4,"0");
			buff.append("\\u" + hex);
		}
		AppLogger.info(Debug.class,buff.toString());
	}
	
	/**
	 * バイト出力2
	 * @param tempStr
	 */
	public static void dumpHexString2(String tempStr) {
		StringBuffer buff = new StringBuffer();
		String space = "";
		String[] encodes = new String[]{
				"Shift_JIS     ",
				"Windows-31J   ",
				"MS932         ",
				"EUC-JP        ",
				"ISO-8859-1    ",
				"ISO2022JP     ",
				"UnicodeBig    "
		};

		byte[] bytes = null;
		// Each charset gets three sections: the whole string's bytes in hex, then each character's
		// bytes in hex, then each character's bytes as signed decimals.
		for (int i=0; i< encodes.length; i++) {
			buff.append("-----" + encodes[i].trim() + " --------------------------------------\n");
			buff.append(" " + tempStr);
			buff.append(" ⇒ ");
			try {
				bytes = tempStr.getBytes(encodes[i].trim());
			} catch (UnsupportedEncodingException e) {
			}
			for (int j=0; j<bytes.length; j++) {
				buff.append(" " + Integer.toHexString(0xff & bytes[j]));
			}
			buff.append("\n");
			// 各文字コードで 1文字ずつ16進数に変換していく
			buff.append(" \u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\n");
			buff.append(" 文字 > 16進");
			char[] cs = tempStr.toCharArray();
			for (int j = 0; j < cs.length; j++) {
				try {
					String temp = "" + cs[j];
					// Four spaces are used when StringUtil.extractASCII returns non-null for the
					// character, three otherwise.
					if (StringUtil.extractASCII(temp) != null) {
						space = "    ";
					} else {
						space = "   ";
					}
					// Each char is encoded on its own, so a character outside the BMP is split
					// into its two surrogate chars.
					bytes = temp.getBytes(encodes[i].trim());
					buff.append("   " + temp + space + ">  ");
					for (int k = 0; k < bytes.length; k++) {
						buff.append("  " + Integer.toHexString(0xff & bytes[k]));
					}
					buff.append("\n");
				} catch (UnsupportedEncodingException e) {
				}
			}

			// 各文字コードで 1文字ずつ10進数に変換していく
			buff.append(" \u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\u30fb\n");
			buff.append(" 文字 > バイト\n");
			cs = tempStr.toCharArray();
			for (int j = 0; j < cs.length; j++) {
				try {
					String temp = "" + cs[j];
					if (StringUtil.extractASCII(temp) != null) {
						space = "    ";
					} else {
						space = "   ";
					}
					bytes = temp.getBytes(encodes[i].trim());
					buff.append("   " + temp + space + ">  ");
					for (int k = 0; k < bytes.length; k++) {
						// Bytes print as signed Java values, so 0xe3 appears as -29.
						buff.append( " " + bytes[k]);
					}
					buff.append("\n");
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		AppLogger.info(Debug.class,buff.toString());
	}

	public static void outputProperty(Object object){
		// Dumps at level 2 with nothing excluded.
		outputProperty(object, 2);
	}

	public static void outputProperty(Object object,int level){
		outputProperty(object,level,new ArrayList());
	}

	public static void outputProperty(Object object,int level,String[] escapeList){
		outputProperty(object,level,StringUtil.convArrayList(escapeList));
	}

	/**
	 * オブジェクトのプロパティをダンプする
	 * @param object
	 * @param level　レベル
	 * @param escapeList　除外リスト指定
	 */
	public static void outputProperty(Object object,int level,ArrayList escapeList){
		try{
			if(object == null){
				AppLogger.warn("Debug","outputProperty() で 「obj」がnullです。");
				return;
			}
			// Excluded names are removed from the field-name set before dumping; names not in the
			// set are ignored. Any failure is rethrown wrapped in SysLevelException.
			TreeSet fieldSet = BeanUtil.getAllFields(object);
			if(escapeList != null){
				Iterator itr = escapeList.iterator();
				while(itr.hasNext()){
					String element = (String)itr.next();
					fieldSet.remove(element);
				}
			}
			String dump = getPropertySetDump(object,fieldSet);
			AppLogger.println(AppLogger.class,level,object.getClass().getName() + "のプロパティ情報を出力します。\n" + dump);
		}catch(Exception e){
			throw new SysLevelException(e);
		}
	}
	
	
	/**
	 * 実行時の値を取得する。
	 * @param msg
	 * @return
	 */
	public static String realTimeMonitor(String msg){
		try{
			System.out.println("\nブレークポイント≫≫≫  " + msg);
			// Blocks until a line is read from standard input; end of input gives null, and any
			// exception also returns null.
			String value = new BufferedReader(new InputStreamReader(System.in)).readLine();
			if(value != null){
				value = value.trim();
			}
			System.out.println("\n入力データ≫≫≫  " + value + "\n");
			return value;
		}catch(Exception ex){
			return null;
		}	
	}
	
	/**
	 * プロパティセットダンプ文字列を返す
	 * @param object
	 * @param fieldSet
	 * @return
	 */
	public static String getPropertySetDump(Object object,TreeSet fieldSet){
		// The first pass finds the longest field name, so the second pass can pad every label to
		// that length plus 5. For example, names "id" and "name" give 4, so each label is padded
		// to 9.
		int length = 0;
		StringBuffer buffer = new StringBuffer();
		Iterator itr = fieldSet.iterator();
		while(itr.hasNext()){
			String fieldName = (String)itr.next();
			if(length < fieldName.length()){
				length = fieldName.length();
			}

		}
		itr = fieldSet.iterator();
		while(itr.hasNext()){
			String fieldName = (String)itr.next();
			Object getObj = null;
			try{
				getObj = BeanUtil.getProperty(object,fieldName);
				String temp = StringUtil.fillString(" [" + fieldName + "] ","R",length + 5," ");
				// A property whose read throws is left out of the dump without notice.
				buffer.append(temp + "= '" + getObj + "'\n");
			}catch(Exception e){
			}
		}
		return buffer.toString();
	}
	
	/**
	 * 現在のメモリ情報を取得し、文字列で返却する。
	 * @return
	 */
	public static String getMemoryInfo(){
		DecimalFormat f1 = new DecimalFormat("#,###KB");
		DecimalFormat f2 = new DecimalFormat("##.#");
		// All values are in KB, and the ratio is used over the current heap total, not the
		// maximum. For example, total 262144 and free 65536 give used 196608, which "##.#" prints
		// as "75".
		long free  = Runtime.getRuntime().freeMemory() / 1024;
		long total = Runtime.getRuntime().totalMemory() / 1024;
		long max   = Runtime.getRuntime().maxMemory() / 1024;
		long used  = total - free;
		double ratio  = (used * 100 / (double)total);
		String info = "メモリ ： 合計=" + f1.format(total) + "、"
						+ "使用量=" +  f1.format(used) + " (" + f2.format(ratio) + "%)、" 
						+ "使用可能最大=" + f1.format(max);
		
		return info;
	}
	
	/**
	 * 現在のメモリ使用情報を取得し、文字列で返却する。
	 * @return
	 */
	public static String getUsedMemoryInfo(){
		DecimalFormat f1 = new DecimalFormat("#,####M");
		// The divisions are done on longs before conversion, so values are truncated to whole MB.
		// The pattern groups by four digits, so 12345 prints "1,2345M".
		double free  = Runtime.getRuntime().freeMemory() / 1024 / 1024;
		double total = Runtime.getRuntime().totalMemory() / 1024 / 1024;
		double used  = total - free;
		String info = f1.format(used);
		return info;
	}
	
	/**
	 * JVMのシステムプロパティをすべて表示する。
	 */
	public static void outputSystemProperties(){
		Properties p = System.getProperties();
		TreeMap map = new TreeMap();
		// Copying into a TreeMap sorts the output by key.
		map.putAll(p);
		Iterator itr = map.keySet().iterator();

		while(itr.hasNext()){
			String key = (String)itr.next();
			String value = (String)map.get(key);
			System.out.println(key + "=" + value);
		}
	}
	
	public static void main(String[] args) {
		outputSystemProperties();
	}

}
