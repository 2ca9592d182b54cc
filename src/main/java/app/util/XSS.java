/*
 * Escapes HTML-special characters in text and screens URL strings before they are written into a
 * page. sanitizeTag replaces & < > " ' with entity references through StringUtil.replace, and
 * sanitizeTagWithBR does the same and then turns line breaks into <BR>. sanitizeURL rejects any
 * scheme other than http or https and any character outside a fixed allowed set, escaping & and '
 * on the way. For null or empty input, each of the three sanitizers returns an empty string.
 */
package app.util;

/**
 * クロスサイトスクリプティング（XSS）対応用ユーティリティクラス
 *
 */
public class XSS
{
	private static final String blankStr = "";

	private static final String andStr = "&";

	private static final String syokakkoStr = "<";

	private static final String daikakkoStr = ">";

	private static final String doublequotStr = "\"";

	private static final String singlequotStr = "'";

	private static final String sanitizeAnd = "&amp;";

	private static final String sanitizeSyokakko = "&lt;";

	private static final String sanitizeDaikakko = "&gt;";

	private static final String sanitizeDoublequot = "&quot;";

	private static final String sanitizeSinglequot = "&#39;";

	/**
	 * Every character sanitizeURL accepts; any other character, including space, < and ", makes it
	 * return an empty string.
	 */
	private static final String arrowStr = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ;/?:@&=+$,-_.!~*'()%";

	/**
	 * 無効タグサニタイズ
	 *
	 * @param str
	 * @return String
	 *
	 */
	public static String sanitizeTag(String str)
	{
		String sanitizeStr = null;

		if (str == null || str.equals(blankStr))
		{
			sanitizeStr = blankStr;
		}
		else
		{
			// The & must be escaped first; otherwise the & in each later entity would be escaped
			// again, turning "<" into "&amp;lt;".
			sanitizeStr = StringUtil.replace(str, andStr, sanitizeAnd);
			sanitizeStr = StringUtil.replace(sanitizeStr, syokakkoStr, sanitizeSyokakko);
			sanitizeStr = StringUtil.replace(sanitizeStr, daikakkoStr, sanitizeDaikakko);
			sanitizeStr = StringUtil.replace(sanitizeStr, doublequotStr, sanitizeDoublequot);
			sanitizeStr = StringUtil.replace(sanitizeStr, singlequotStr, sanitizeSinglequot);
		}

		return sanitizeStr;
	}

	/**
	 * 無効タグサニタイズ(改行有り)
	 *
	 * @param str
	 * @return String
	 *
	 */
	public static String sanitizeTagWithBR(String str)
	{
		String sanitizeStr = null;

		if (str == null || str.equals(blankStr))
		{
			sanitizeStr = blankStr;
		}
		else
		{
			sanitizeStr = StringUtil.replace(str, andStr, sanitizeAnd);
			sanitizeStr = StringUtil.replace(sanitizeStr, syokakkoStr, sanitizeSyokakko);
			sanitizeStr = StringUtil.replace(sanitizeStr, daikakkoStr, sanitizeDaikakko);
			sanitizeStr = StringUtil.replace(sanitizeStr, doublequotStr, sanitizeDoublequot);
			sanitizeStr = StringUtil.replace(sanitizeStr, singlequotStr, sanitizeSinglequot);
			// "\r\n" is replaced before the lone "\r" and "\n", so a CRLF pair becomes one <BR>
			// and not two. These tags are added after the < and > escaping, so their brackets stay
			// literal.
			sanitizeStr = StringUtil.replace(sanitizeStr, "\r\n", "<BR>");
			sanitizeStr = StringUtil.replace(sanitizeStr, "\r", "<BR>");
			sanitizeStr = StringUtil.replace(sanitizeStr, "\n", "<BR>");
		}

		return sanitizeStr;
	}

	/**
	 * URLパラメタサニタイズ
	 *
	 * @param str
	 * @return String
	 *
	 */
	public static String sanitizeURL(String str)
	{
		if (str == null || str.equals(blankStr))
		{
			return blankStr;
		}
		else
		{
			StringBuffer sb = new StringBuffer();

			// 「http」、「https」以外で始まるURLは許容しない
			if (str.indexOf(":") > 0)
			{
				// 「：」以前の文字列を拾う
				String scheme = str.substring(0, str.indexOf(":"));
				// 「http」or「https」以外であれば無視
				if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
				{
					// Only a colon after the first character triggers this check; for example
					// "javascript:alert(1)" gives the scheme "javascript" and an empty result,
					// while "/path?x=1" has no colon and goes straight to the character filter.
					return blankStr;
				}
			}

			// 「JavaScript」等他スキームによる攻撃を防ぐ為、英数と一部の記号以外は許容しない
			char[] strChar = str.toCharArray();
			for (int i = 0; i < strChar.length; i++)
			{
				// 許可文字以外は無視
				if (arrowStr.indexOf(strChar[i] + blankStr) < 0)
				{
					return blankStr;
				}

				// The & and ' are allowed but written as entities, so "a=1&b=2" becomes
				// "a=1&amp;b=2".
				if (strChar[i] == '&')
				{
					sb.append(sanitizeAnd);
				}
				else if (strChar[i] == '\'')
				{
					sb.append(sanitizeSinglequot);
				}
				else
				{
					sb.append((char) strChar[i]);
				}
			}

			return sb.toString();
		}
	}

	/**
	 *
	 * NGワードが入っているかどうかをチェック
	 *
	 * @param str
	 * @return　boolean
	 *
	 */
	public static boolean isIncludeTag(String str)
	{
		// The five characters escaped by sanitizeTag are passed as one space-separated string;
		// StringUtil.includeIgnoreSplit decides how that string and the false flag are used.
		return StringUtil.includeIgnoreSplit(str, "& < > \" '", false);
	}
}
