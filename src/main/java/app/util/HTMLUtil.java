package app.util;

import app.common.ErrorHandler;

import java.io.BufferedReader;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTMLに関するユーティリティクラス.
 */
public class HTMLUtil {

	/**
	 * HTML ファイルから不要なタグを削除する
	 */
	public static String removeHTMLFile(String path) throws IOException {
		String s = new String(IOUtil.readFileByte(path));
		return removeHTMLTag(s);
	}

	/**
	 * HTML ファイルから不要なタグを削除する
	 */
	public static String removeHTMLTag(String str) {
		// A <br> followed by CRLF becomes a NUL marker plus CRLF. A line left holding only the marker is
		// kept as an empty line, while real blank lines are dropped.
		str = StringUtil.replace(str, "<br>\r\n", "\0\r\n");

		try {
			return removeHTML(new StringReader(str));
		} catch(Exception e) {
			ErrorHandler.dispose(e);
		}
		return "";
	}
	/**
	 * 読み込んだ文字列からHTMLタグをすべて取り除き、テキストだけを返す。
	 */
	private static String removeHTML(Reader re) throws IOException {
		BufferedReader in = new BufferedReader(new HTMLFilterReader(re));

		try {
			StringBuffer buffer = new StringBuffer();

			// Read from this filter until there is nothing left to read.
			String line;
			while ((line = in.readLine()) != null) {
				// 空行とタブだけの行は読み飛ばす
				if (line.matches("|\\t")) {
					continue;
				}

				if (line.equals("\0")) {
					line = "";
				}
				line = line.replace("\0", "");
				buffer.append(line + "\r\n");
			}
			String ret = buffer.toString().trim();
			// Only these entities are decoded, and only after the tags are gone.
			ret = StringUtil.replace(ret, "&#13;&#10;", "\r\n");
			ret = StringUtil.replace(ret, "&#32;", " ");
			return ret;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * This FilterReader class filters out characters that appear
	 * inside of < > brackets.
	 */
	private static class HTMLFilterReader extends FilterReader {
		public HTMLFilterReader(Reader in) {
			super(in);
		}

		// Are we currently inside a tag?
		boolean intag = false;

		/**
		 * intag is a field, so a tag split across two reads is still dropped. A '<' that is never
		 * closed drops the rest of the input.
		 */
		public int read(char[] buf, int from, int len) throws IOException {
			// Characters are read into buf and compacted in place, discarding
			// the ones inside tags.
			int numchars = 0;
			// Reading repeats when a whole chunk was tag text, so a read does not report 0 chars
			// before the input ends.
			while (numchars == 0) {
				// Loop in case we read some chars, but they were all ignored
				numchars = in.read(buf, from, len);
				if (numchars == -1) {
					return -1; // If there are no more chars, then return
				}
				// Loop through the chars we read, copying only the ones we need
				int last = from; // Index to store next char to
				for(int i = from; i < from+numchars; i++) {
					if (!intag) {
						// If a tag is starting, set flag, else copy char
						if (buf[i] == '<') {
							intag = true;
						} else {
							// Compacting in place works because last never passes i.
							buf[last++] = buf[i];
						}
					} else {
						// We're in a tag, and this char ends it
						if (buf[i] == '>') {
							intag = false;
						}
					}
				}
				// The number of characters we're actually returning
				numchars = last - from;
			}

			// Return the number of characters copied.
			return numchars;
		}

		public int read() throws IOException {
			char[] buf = new char[1];
			int result = read(buf, 0, 1);
			if (result == -1) {
				return -1;
			}
			return buf[0];
		}
	}

	/**
	 * テキストを解析（URLをリンクにする）.
	 */
	public static Pattern convURLLinkPtn = Pattern.compile("((http://|https://){1}[\\w\\.\\-/:,\\#\\?\\=\\&\\;\\%\\~\\+]+|[A-Z]:[\\\\/].*|\\\\.*)", Pattern.CASE_INSENSITIVE);
	static {
		// Windows以外の場合は smb:// と /aaa/bbb.txtの形式のファイルも抽出する
		if (!RuntimeUtils.isWindows()) {
			// Without MULTILINE, ^ matches an absolute path only at the start of the whole text.
			convURLLinkPtn = Pattern.compile("((http://|https://|smb://){1}[\\w\\.\\-/:,\\#\\?\\=\\&\\;\\%\\~\\+]+|^/[\\w\\./ ]+)", Pattern.CASE_INSENSITIVE);
		}
	}
	/**
	 * テキストを解析（URLをリンクにする）.
	 */
	public static String convURLLink(String str) {
		Matcher matcher = convURLLinkPtn.matcher(str);
		// $0 is the whole match and is used as both the href and the link text.
		return matcher.replaceAll("<a href='$0'>$0</a>");
	}
	/**
	 * テキストを解析（メールアドレスをリンクにする）.
	 */
	public static String convMailLink(String strVar) {
		return strVar.replaceAll("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+", "<a href='mailto:$0'>$0</a>");
	}

	/** makeTableTag のセル（幅指定付き） */
	public static class TDInfo {
		int width;
		Object html;

		public TDInfo(int width, Object html) {
			this.width = width;
			this.html = html;
		}
	}

	/**
	 * 1 行のテーブルタグを作る。cells の要素が 1 セル（TDInfo は幅付き、null は省く）.
	 */
	public static String makeTableTag(int cellpadding, int cellspacing, Object[] cells) {
		StringBuilder buff = new StringBuilder();
		buff.append("<table cellpadding='" + cellpadding + "' cellspacing='" + cellspacing + "'><tr>");
		for (Object cell : cells) {
			if (cell instanceof TDInfo) {
				buff.append("<td width='" + ((TDInfo) cell).width + "'>" + ((TDInfo) cell).html + "</td>");
			} else if (cell != null) {
				buff.append("<td>" + cell + "</td>");
			}
		}
		return buff.append("</tr></table>").toString();
	}

	public static void main(String[] args) {
		try {
			String s = "<b> http://informagen.com/JarBundler/  </b>";
			System.out.println(convURLLink(s));

			s = "smb://192.168.0.1/ aaaa  ";
			System.out.println(convURLLink(s));
		} catch (Exception e) {
			System.err.println(e);
			System.err.println("Usage: java RemoveHTMLReader$Test <filename>");
		}
	}


}
