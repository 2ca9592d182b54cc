/*
 * Attaches named values to any object through a WeakHashMap of per-object maps. Owners match by
 * equals and hashCode, and an owner's entry can be dropped once that object is no longer strongly
 * reachable. The methods synchronize on the class because WeakHashMap is not thread-safe.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 任意のオブジェクト（コンポーネント、クラス名等）に名前付きの値を関連付ける
 */
public class ObjectProperties {

	private static final Map<Object, Map<String, Object>> props = new WeakHashMap<Object, Map<String, Object>>();

	public static synchronized void setProperty(Object obj, String key, Object value) {
		Map<String, Object> map = props.get(obj);
		if (map == null) {
			map = new HashMap<String, Object>();
			props.put(obj, map);
		}
		map.put(key, value);
	}

	public static synchronized Object getProperty(Object obj, String key) {
		Map<String, Object> map = props.get(obj);
		return map == null ? null : map.get(key);
	}

	/** 値を文字列で返す。無ければ null */
	public static String getPropertyString(Object obj, String key) {
		Object o = getProperty(obj, key);
		return o == null ? null : o.toString();
	}
}
