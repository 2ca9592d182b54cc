/*
 * Stateless helpers for null-tolerant emptiness checks, joining and splitting strings, parsing
 * key=value lists into maps, and picking list elements by index or collection elements by class.
 * Methods that take a target collection or map add to it in place.
 */
package app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;


/**
 * コレクションユーティリティ
 */
public class CollectionsUtil {

	/** null でも空でもなければ true */
	public static boolean isExist(Collection c) {
		return c != null && !c.isEmpty();
	}

	public static boolean isExist(Map m) {
		return m != null && !m.isEmpty();
	}

	public static List convertList(Object[] array) {
		// Copies into an ArrayList, so the result can grow and is independent of the array, which
		// Arrays.asList alone would not be.
		return array == null ? new ArrayList() : new ArrayList(Arrays.asList(array));
	}

	/** 要素を sep 区切りで連結する */
	public static String entryList(Collection c, String sep) {
		StringBuilder buf = new StringBuilder();
		// The separator goes only between elements: [a, b, c] with "," gives "a,b,c", and an empty
		// collection gives "".
		for (Iterator itr = c.iterator(); itr.hasNext();) {
			buf.append(itr.next());
			if (itr.hasNext()) buf.append(sep);
		}
		return buf.toString();
	}

	/** delim で分割（空要素は除く） */
	public static ArrayList<String> split(String str, String delim) {
		ArrayList<String> list = new ArrayList<String>();
		if (str == null) return list;
		// Each character of delim separates on its own, and runs of separators give no empty
		// tokens, so "a,,b" gives [a, b].
		StringTokenizer st = new StringTokenizer(str, delim);
		while (st.hasMoreTokens()) list.add(st.nextToken());
		return list;
	}

	/** "," または ";" 区切りの値を list に追加する */
	public static void addToken(Collection list, String str) {
		StringTokenizer st = new StringTokenizer(str, ",;");
		while (st.hasMoreTokens()) list.add(st.nextToken());
	}

	/** "key=value,key=value" を map に格納する */
	public static void putToken(Map map, String params) {
		putToken(map, params, ",");
	}

	/** delim 区切りの "key=value" を map に格納する（'=' が無ければ値は空文字） */
	public static void putToken(Map map, String params, String delim) {
		StringTokenizer st = new StringTokenizer(params, delim);
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			// Splits at the first '=', so "a=b=c" stores key "a" with value "b=c"; a repeated key
			// overwrites the earlier value.
			int p = s.indexOf('=');
			if (p < 0) map.put(s, "");
			else map.put(s.substring(0, p), s.substring(p + 1));
		}
	}

	/** index 番目の値。無い（範囲外・null）場合は def */
	public static String getValue(List list, int index, String def) {
		// A null element also yields def, so the result is null only when def is.
		if (list == null || index < 0 || index >= list.size() || list.get(index) == null) return def;
		return list.get(index).toString();
	}

	public static String entrySetDump(Map map) {
		StringBuilder buf = new StringBuilder();
		for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
			Map.Entry e = (Map.Entry) itr.next();
			buf.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		return buf.toString();
	}

	/** clazz のインスタンスを抜き出す（直下のみ。グループ内のユーザは親の一覧に含めない） */
	public static List extract(Collection c, Class clazz) {
		List list = new ArrayList();
		// isInstance accepts subclasses too, and null elements never match.
		for (Object o : c) {
			if (clazz.isInstance(o)) {
				list.add(o);
			}
		}
		return list;
	}
}
