/*
 * Static string helpers covering presence checks, match counting, numeric tests, padding, trimming
 * of half- and full-width spaces, masking, file-name splitting, character-class extraction, word
 * search and conversion between byte arrays and hex or separated decimal text. None of them keeps
 * state. Several build on each other: isExist, nullString, fillString through lpad, and
 * indexOfIgnoreCase.
 */
package app.util;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.JTextComponent;

/**
 * 文字列ユーティリティ
 */
public class StringUtil {

	/** null でも空文字でもなければ true */
	public static boolean isExist(String s) {
		// Both null and "" give false, so callers need no separate null check.
		return s != null && s.length() > 0;
	}

	public static boolean isExist(String[] s) {
		return s != null && s.length > 0;
	}

	public static boolean isExist(JTextComponent c) {
		// The component's text is tested, so a component holding empty text counts as absent.
		return c != null && isExist(c.getText());
	}

	/** 正規表現を使わずに全置換する */
	public static String replace(String src, String from, String to) {
		// An empty from is rejected because String.replace with an empty target would insert to
		// between every character; a null src comes back as null.
		if (src == null || !isExist(from)) return src;
		return src.replace(from, to);
	}

	public static String getLineSeparator() {
		return System.getProperty("line.separator");
	}

	/** 正規表現 regex に一致する箇所の数 */
	public static int countMatches(String str, String regex) {
		if (str == null) return 0;
		int c = 0;
		// The regex is compiled on every call, and a bad pattern throws PatternSyntaxException.
		// Matches don't overlap, so "aaa" with "aa" counts 1.
		Matcher m = Pattern.compile(regex).matcher(str);
		while (m.find()) c++;
		return c;
	}

	public static int getCharMatchCount(String str, char c) {
		int n = 0;
		if (str == null) return n;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == c) n++;
		}
		return n;
	}

	public static int indexOfIgnoreCase(String str, String search) {
		if (str == null || search == null) return -1;
		return str.toLowerCase().indexOf(search.toLowerCase());
	}

	/** 半角数字のみで構成されていれば true */
	public static boolean isNumber(String s) {
		// Only '0' to '9' pass, so a sign, a decimal point or a full-width digit gives false, and
		// there is no length limit.
		if (!isExist(s)) return false;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') return false;
		}
		return true;
	}

	public static boolean isLong(String s) {
		try {
			// A leading sign is accepted. A null input throws NumberFormatException, which is
			// caught here and gives false.
			Long.parseLong(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isInt(String s) {
		try {
			// Unlike isNumber, "-12" passes here, but a value beyond int range fails.
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** "true"（大小無視）または "1" なら true */
	public static boolean isTrue(String s) {
		// Only these literals count, so null, "yes" and "TRUE " give false.
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}

	public static boolean isMatches(String str, String regex) {
		return str != null && str.matches(regex);
	}

	/** %s 等の書式に値を埋め込む */
	public static String format(String format, Object... args) {
		return String.format(format, args);
	}

	public static String numFormat(int num) {
		// Grouping follows the default locale, so 1234567 gives "1,234,567" where commas group
		// digits.
		return NumberFormat.getInstance().format(num);
	}

	/** 左側を pad で埋めて len 桁にする */
	public static String lpad(String str, int len, String pad) {
		return fillString(str, "L", len, pad);
	}

	/**
	 * str を fill で len 桁まで埋める。"L" なら左側、それ以外は右側を埋める。
	 */
	public static String fillString(String str, String lr, int len, String fill) {
		StringBuilder buf = new StringBuilder(str == null ? "" : str);
		// Whole copies of fill are added until the length reaches len, so a longer fill can
		// overshoot: "7" with len 4 and fill "ab" becomes "ab7" and then "abab7". A str already
		// len long or longer is returned unchanged.
		while (buf.length() < len) {
			if ("L".equalsIgnoreCase(lr)) buf.insert(0, fill);
			else buf.append(fill);
		}
		return buf.toString();
	}

	/** 数値を前ゼロ埋めで len 桁にする */
	public static String getFrontZero(int num, int len) {
		// For example, 42 with len 5 gives "00042".
		return lpad(Integer.toString(num), len, "0");
	}

	public static String nullString(String s) {
		return s == null ? "" : s;
	}

	/** 前後の半角・全角空白を除去する */
	public static String trim(String s) {
		if (s == null) return null;
		// st and end close in from both ends, dropping Character.isWhitespace chars and the
		// ideographic space U+3000, which String.trim keeps. An all-blank string gives "".
		int st = 0, end = s.length();
		while (st < end && (Character.isWhitespace(s.charAt(st)) || s.charAt(st) == '　')) st++;
		while (end > st && (Character.isWhitespace(s.charAt(end - 1)) || s.charAt(end - 1) == '　')) end--;
		return s.substring(st, end);
	}

	/** ログ出力用に先頭3文字以外を * で伏せる */
	public static String mask(String s) {
		// Null and strings of three chars or fewer come back unmasked. "abcdef" gives "abc***".
		if (s == null || s.length() <= 3) return s;
		return s.substring(0, 3) + fillString("", "R", s.length() - 3, "*");
	}

	/** 最後の '.' より前（拡張子を除いた名前） */
	public static String getPreffix(String s) {
		// Only the last dot counts, so "a.tar.gz" gives "a.tar". A name with no dot is returned
		// whole.
		int p = s.lastIndexOf('.');
		return p < 0 ? s : s.substring(0, p);
	}

	/** パスからディレクトリと拡張子を除いたファイル名 */
	public static String getPreffix2(String path) {
		// File.getName removes the directory first, so a dot in a directory name is not taken as
		// the extension.
		return getPreffix(new File(path).getName());
	}

	/** 拡張子（'.' なし）。無ければ空文字 */
	public static String getSuffix(String s) {
		int p = s.lastIndexOf('.');
		// "a.tar.gz" gives "gz", and a name ending in a dot gives "".
		return p < 0 ? "" : s.substring(p + 1);
	}

	/** ASCII 文字を抜き出す。無ければ null */
	public static String extractASCII(String s) {
		return extract(s, 0);
	}

	/** 非ASCII 文字を抜き出す。無ければ null */
	public static String extractNOT_ASCII(String s) {
		return extract(s, 1);
	}

	/** 半角記号（空白含む、英数字以外の ASCII）を抜き出す。無ければ null */
	public static String extractHAN_EI_KIGOU(String s) {
		return extract(s, 2);
	}

	private static String extract(String s, int type) {
		if (s == null) return null;
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean ascii = c < 0x80;
			// Type 0 keeps ASCII and 1 keeps non-ASCII. Any other value keeps printable ASCII from
			// 0x20 to 0x7E that is not a letter or digit, so "a-b 1!" gives "- !".
			boolean hit = type == 0 ? ascii : type == 1 ? !ascii
					: c >= 0x20 && c < 0x7f && !Character.isLetterOrDigit(c);
			if (hit) buf.append(c);
		}
		// Null rather than "" when nothing matched, so callers must check for null.
		return buf.length() == 0 ? null : buf.toString();
	}

	/**
	 * words を空白（全角含む）で分割し、大小文字を無視して str に含まれるか判定する。
	 * all が true なら全語、false ならいずれか1語を含めば true。
	 */
	public static boolean includeIgnoreSplit(String str, String words, boolean all) {
		String s = str == null ? "" : str.toLowerCase();
		// A leading separator yields an empty first element, which the next line skips.
		for (String w : nullString(words).toLowerCase().split("[\\s　]+")) {
			if (w.length() == 0) continue;
			boolean in = s.indexOf(w) != -1;
			if (all && !in) return false;
			if (!all && in) return true;
		}
		// Reached only when no word decided the result. If words holds no words at all, the result
		// is simply all.
		return all;
	}

	/** text 中の search の前後を含む抜粋を返す。含まなければ null */
	public static String containsStr(String text, String search, boolean ignoreCase) {
		if (text == null || !isExist(search)) return null;
		int p = ignoreCase ? indexOfIgnoreCase(text, search) : text.indexOf(search);
		if (p == -1) return null;
		// Up to 30 chars on either side of the hit, clamped to the ends of text.
		return text.substring(Math.max(0, p - 30), Math.min(text.length(), p + search.length() + 30));
	}

	public static ArrayList convArrayList(String[] s) {
		return s == null ? new ArrayList() : new ArrayList(Arrays.asList(s));
	}

	/** カンマ区切りで連結する */
	public static String convString(String[] s) {
		// Elements are joined as they are, so one containing a comma can't be split back out.
		return s == null ? "" : String.join(",", s);
	}

	/** 16進文字列（大文字、1バイト2桁） */
	public static String byteToStringHex(byte[] b) {
		StringBuilder buf = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// The high and low nibbles each become one digit, so byte -1 gives "FF" and 10 gives
			// "0A".
			buf.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 0xf, 16)));
			buf.append(Character.toUpperCase(Character.forDigit(b[i] & 0xf, 16)));
		}
		return buf.toString();
	}

	public static byte[] stringToByteHex(String s) {
		// Two chars make one byte, so an odd last char is ignored: "ABC" yields only 0xAB. A
		// non-hex pair throws NumberFormatException.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	/** 各バイトを符号なし10進で sep 区切りにする（例: 255.255.255.0） */
	public static String byteToString(byte[] b, String sep) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			if (i > 0) buf.append(sep);
			// The & 0xff mask prints negative bytes as 128 to 255.
			buf.append(b[i] & 0xff);
		}
		return buf.toString();
	}

	/** byteToString の逆変換 */
	public static byte[] stringToByte(String s, String sep) {
		if (!isExist(s)) return new byte[0];
		// sep is matched literally, so "." works even though it is a regex metacharacter.
		String[] ss = s.split(Pattern.quote(sep));
		byte[] b = new byte[ss.length];
		for (int i = 0; i < ss.length; i++) {
			// The cast keeps the low 8 bits, so "256" becomes 0 and "255" becomes -1.
			b[i] = (byte) Integer.parseInt(ss[i].trim());
		}
		return b;
	}

	/** "key=value" を前後空白を除いた {key, value} に分ける。最初の '=' で分割し、無ければ null */
	public static String[] parseKeySet(String s) {
		// p <= 0 also rejects a leading '=', so "=x" gives null. "a = b=c" gives {"a", "b=c"}.
		int p = s == null ? -1 : s.indexOf('=');
		if (p <= 0) return null;
		return new String[] { s.substring(0, p).trim(), s.substring(p + 1).trim() };
	}
}
