/*
 * Static checks for input strings: length bounds, whole-string character-class matches via regular
 * expressions, exclusion of a fixed character set, and whether a string survives a round trip
 * through Windows-31j or UTF-8. The methods keep no state and do not depend on each other, except
 * that the two encoding checks share one private helper.
 */
package app.util;

import app.common.ErrorHandler;
import app.util.logging.LoggerMan;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * 入力値検証用ユーティリティ
 *
 */
public class ValidateUtil {

	/**
	 * 文字列長チェック
	 *
	 * @param strValue 判定する文字列
	 * @param intMin 最低文字数
	 * @param intMax 最大文字数
	 * @return true/false
	 */
	public static boolean checkStrLength(String strValue, int intMin, int intMax) {

		// nullの場合は、チェック対象外
		if (StringUtil.isExist(strValue)) {

			// 渡された値の長さを取得
			int intStrLength = strValue.length();

			// 最低文字数以上、最大文字数以内
			if (intStrLength < intMin || intStrLength > intMax) {
				// 不正な場合
				return false;
			}
		}
		// Reached when the length is in range or StringUtil.isExist rejects the value; e.g. "abc"
		// with min 1 and max 2 returns false above, since 3 > 2.
		return true;
	}

	/**
	 * 半角数字判定<br>
	 * 半角数字（0～9）のみをマッチ
	 *
	 * @param strValue 判定する文字列
	 * @return true/false
	 */
	public static boolean checkHankakuNumber(String strValue) {
		// Without the UNICODE_CHARACTER_CLASS flag, \p{Digit} matches only ASCII 0-9, so
		// full-width digits fail.
		Pattern pattern = Pattern.compile("[\\p{Digit}]+");
		Matcher matcher = pattern.matcher(strValue);
		// matches() needs the whole string to fit, and the + quantifier needs at least one
		// character, so an empty string returns false.
		return matcher.matches();
	}

	/**
	 * 半角英数判定<br>
	 * 半角数字、半角アルファベットのみをマッチ
	 *
	 * @param strValue 判定する文字列
	 * @return true/false
	 */
	public static boolean checkHankakuEisu(String strValue) {
		// \p{Alnum} here covers only ASCII letters and digits.
		Pattern pattern = Pattern.compile("[\\p{Alnum}]+");
		Matcher matcher = pattern.matcher(strValue);
		return matcher.matches();
	}

	/**
	 * ASCIIコードであることの判定<br>
	 * ASCIIコード0x00～0x7Fをマッチ
	 *
	 * @param strValue 判定する文字列
	 * @return true/false
	 */
	public static boolean checkAscii(String strValue) {
		Pattern pattern = Pattern.compile("[\\p{ASCII}]+");
		Matcher matcher = pattern.matcher(strValue);
		return matcher.matches();
	}

	/**
	 * 機種依存文字のアンマッチ<br>
	 * 機種依存文字を含まないことのチェック
	 *
	 * @param strValue 判定する文字列
	 * @return true/false
	 */
	public static boolean checkKishuIzon(String strValue) {

		//機種依存文字の①～⑳、Ⅰ～Ⅹ、№、℡、㊤～㊨、㈱㈲㈹、元号、単位記号など
		String regex = "[^"
			+ "\u2460\u2461\u2462\u2463\u2464\u2465\u2466\u2467\u2468\u2469\u246a\u246b\u246c\u246d\u246e\u246f\u2470\u2471\u2472\u2473"
			+ "\u2160\u2161\u2162\u2163\u2164\u2165\u2166\u2167\u2168\u2169"
			+ "\u2116\u33cd\u2121\u32a4\u32a5\u32a6\u32a7\u32a8\uff5e\uff0d\u3231\u3232\u3239"
			+ "\u337e\u337d\u337c\u337b\u339c\u339d\u339e\u338e\u338f"
			+ "\u33c4\u33a1\u3349\u3314\u3322\u334d\u3318\u3327\u3303\u3336\u3351\u3357\u330d\u3326\u3323\u332b\u334a\u333b\u333b"
			+ "]+";

		// The negated class with matches() requires every character to lie outside the listed set;
		// one listed character, or an empty string, gives false.
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(strValue);
		return matcher.matches();

	}

	/**
	 * Windows-31jのチェック
	 * @param strValue 判定する文字列
	 * @return true/false
	 */
	public static boolean isWindows31j(String strValue) {
		return checkCharacterCode(strValue, "Windows-31j");
	}

	/**
	 * UTF8のチェック
	 * @param strValue 判定する文字列
	 * @return true/false
	 */
	public static boolean isUTF8(String strValue) {
		return checkCharacterCode(strValue, "UTF-8");
	}

	// 指定文字コードで変換・復元して元の文字列と一致するかを判定
	private static boolean checkCharacterCode(String strValue, String strCharacterCode) {
		// null counts as valid.
		if (strValue == null) return true;
		try {
			// getBytes substitutes a replacement byte for characters the charset cannot encode, so
			// decoding gives a different string and equals fails.
			byte[] strByteArray = strValue.getBytes(strCharacterCode);
			String strValueEquivalent = new String(strByteArray, strCharacterCode);
			boolean isTrue = strValue.equals(strValueEquivalent);
			// Only mismatches are logged, at config level, with the rejected value.
			if (!isTrue) LoggerMan.getLogger().config("checkCharacterCode :" + strValue);
			return isTrue;
		} catch (UnsupportedEncodingException ex) {
			// An unknown charset name is handed to ErrorHandler and treated as a failed check.
			ErrorHandler.dispose(ex);
			return false;
		}
	}

}
