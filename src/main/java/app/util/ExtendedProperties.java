/*
 * Loading joins continuation lines itself, hands each logical line to a throwaway
 * java.util.Properties for parsing, then merges the result through addProperty. A repeated key
 * therefore turns its stored value from a String into a Vector of Strings. The getters hide that
 * difference: getString yields the first value, getStringArray all of them, and getVector converts
 * a single value into a stored Vector. save writes each Vector element on its own line, so
 * reloading rebuilds the same Vectors.
 */
package app.util;

import app.common.ErrorHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 * 同じキーを複数持てる Properties。
 * 同じキーの行が複数あると値は Vector にまとめられる。
 * 保存は Properties 互換の形式（ASCII、非ASCII は \\uXXXX）で、複数値は1値1行で書き出す。
 */
public class ExtendedProperties extends Properties {

	/** ISO-8859-1 で読み込む（java.util.Properties と同じ） */
	public synchronized void load(InputStream in) throws IOException {
		load(in, "ISO-8859-1");
	}

	/** 文字コードを指定して読み込む */
	public synchronized void load(InputStream in, String enc) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, enc));
		String line;
		while ((line = r.readLine()) != null) {
			// 行末の \ は継続行（コメント行を除く）
			String t = line.stripLeading();
			// The comment test uses only the first physical line, so a comment that ends in a
			// backslash never swallows the next line.
			while (!t.startsWith("#") && !t.startsWith("!") && endsWithContinuation(line)) {
				String next = r.readLine();
				if (next == null) break;
				line = line.substring(0, line.length() - 1) + next.stripLeading();
			}
			Properties p = new Properties();
			p.load(new StringReader(line));
			for (Map.Entry<Object, Object> e : p.entrySet()) {
				addProperty((String) e.getKey(), (String) e.getValue());
			}
		}
	}

	private static boolean endsWithContinuation(String line) {
		int n = 0;
		// An odd count means the last backslash is unescaped: two trailing backslashes are an
		// escaped literal and end the line, while three continue it.
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) n++;
		return n % 2 == 1;
	}

	/**
	 * キー順に保存する。header は各行を # のコメントとして先頭に書く（空なら書かない）。
	 * Properties.save と同じく IOException は例外にしない（ErrorHandler へ）。
	 */
	public synchronized void save(OutputStream out, String header) {
		try {
			Writer w = new OutputStreamWriter(out, "ISO-8859-1");
			if (StringUtil.isExist(header)) {
				for (String s : header.split("\r\n|\r|\n")) {
					w.write((s.startsWith("#") || s.startsWith("!") ? "" : "#") + escape(s, 2) + "\n");
				}
			}
			// The TreeMap copy sorts the keys, which must be mutually comparable.
			for (Iterator itr = new TreeMap(this).entrySet().iterator(); itr.hasNext();) {
				Map.Entry e = (Map.Entry) itr.next();
				String key = escape(e.getKey().toString(), 0);
				if (e.getValue() instanceof Vector) {
					// An empty Vector writes no line, so its key is gone after a reload.
					for (Object v : (Vector) e.getValue()) w.write(key + "=" + escape(String.valueOf(v), 1) + "\n");
				} else {
					w.write(key + "=" + escape(String.valueOf(e.getValue()), 1) + "\n");
				}
			}
			w.flush();
		} catch (IOException e) {
			ErrorHandler.dispose(e);
		}
	}

	/** Properties.store と同じエスケープ。mode 0:キー 1:値 2:コメント（非ASCIIのみ） */
	private static String escape(String s, int mode) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c > 0x7e) {
				buf.append(String.format("\\u%04X", (int) c));
			} else if (mode == 2) {
				buf.append(c);
			} else if ("\\\t\n\r\f".indexOf(c) != -1) {
				buf.append('\\').append("\\tnrf".charAt("\\\t\n\r\f".indexOf(c)));
			} else if (c == ' ' && (i == 0 || mode == 0) || mode == 0 && "=:#!".indexOf(c) != -1) {
				buf.append('\\').append(c);
			} else if (c < 0x20) {
				buf.append(String.format("\\u%04X", (int) c));
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/** 値を追加する。既に値があれば Vector にまとめる */
	public synchronized void addProperty(String key, String value) {
		Object o = get(key);
		if (o == null) {
			put(key, value);
		} else {
			// Example: lines a=1 then a=2 first store "1"; getVector then wraps it into a stored
			// Vector and 2 is appended, giving [1, 2].
			getVector(key).add(value);
		}
	}

	/** value を末尾に追加し（既存の同じ値は除く）、max 件を超えた古い値を除く */
	public synchronized void addPropertyWithRemove(String key, String value, int max) {
		Vector vec = getVector(key);
		// Removing and then appending moves an existing value to the end, and the oldest values
		// are dropped from the front. Example with max 3: [a, b, c] plus b gives [a, c, b], and
		// plus d gives [c, b, d]. The later put is needed because getVector does not store the new
		// Vector for an absent key.
		vec.remove(value);
		vec.add(value);
		while (vec.size() > max) vec.remove(0);
		put(key, vec);
	}

	/**
	 * 値の Vector（保持しているもの自体なので変更は反映される）。
	 * キーが無ければ空の Vector（保持はしない）。
	 */
	public synchronized Vector getVector(String key) {
		Object o = get(key);
		if (o instanceof Vector) return (Vector) o;
		Vector vec = new Vector();
		if (o != null) {
			vec.add(o);
			put(key, vec);
		}
		return vec;
	}

	/** 値（複数ならカンマ区切りの各値）を配列で返す。無ければ null */
	public synchronized String[] getStringArray(String key) {
		Object o = get(key);
		// Vector elements are returned whole, while a single value is split on commas: "x,y" gives
		// [x, y].
		if (o instanceof Vector) return (String[]) ((Vector) o).toArray(new String[0]);
		return o == null ? null : o.toString().split(",");
	}

	/** 値（複数なら最初の値）。無ければ null */
	public synchronized String getString(String key) {
		Object o = get(key);
		if (o instanceof Vector) return ((Vector) o).isEmpty() ? null : (String) ((Vector) o).get(0);
		return (String) o;
	}

	public String getString(String key, String defaultValue) {
		String s = getString(key);
		return s == null ? defaultValue : s;
	}

	/**
	 * Routing through getString lets a Vector-valued key return its first value; the defaults
	 * table is not consulted.
	 */
	public String getProperty(String key) {
		return getString(key);
	}

	public int getInt(String key) {
		return Integer.parseInt(getString(key).trim());
	}

	public int getInt(String key, int defaultValue) {
		String s = getString(key);
		return s == null ? defaultValue : Integer.parseInt(s.trim());
	}
}
