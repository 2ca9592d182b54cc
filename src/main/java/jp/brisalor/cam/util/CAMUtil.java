/*
 * Collects static helpers used across the application: HTML escaping and link markup for message
 * text, key/value parameter parsing, size formatting, literal string splitting, file-name cleaning
 * and collision-free file creation or moving, system notice messages, outbound TCP sockets with
 * fallback local addresses, Windows firewall rules through netsh, and romaji conversion of
 * Japanese text. The static initializer picks this OS's forbidden file-name characters and builds
 * the shared Kana2Roma converter before any helper runs. The file, directory and move helpers all
 * number their attempts through makeFilename, giving name, name(2), name(3) and so on. Failures
 * are mostly reported through ErrorHandler, null or empty returns rather than checked exceptions.
 */
package jp.brisalor.cam.util;

import app.base.AppLevelException;
import app.swing.util.ComponentUtil;
import app.common.AppLogger;
import app.common.ErrorHandler;
import app.util.BeanUtil;
import app.util.CollectionsUtil;
import app.util.HTMLUtil;
import app.util.NetInterfaceUtil;
import app.util.ProcessUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.XSS;
import app.util.logging.LoggerMan;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import jp.brisalor.cam.Startup;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Main;

import org.atilika.kuromoji.Token;
import org.atilika.kuromoji.Tokenizer;

public class CAMUtil {

	static final Logger logger = Logger.getLogger(CAMUtil.class.getName());

	// ユーザーの区切り文字
	public static final String USER_SEP = ";,";

	// 禁止ファイル名
	private static String[] tabooName;
	// 禁止文字
	private static char[] tabooChars;

	/**
	 * Created once in the static initializer and reused by every convertAlphabet call.
	 */
	static Kana2Roma k2r;

	static {
		// OS別に違いがある
		String os = System.getProperty("os.name");
		// The OS is matched by substring of the os.name property; anything that is neither Windows
		// nor Mac takes the last branch, which forbids only the slash. The reserved names . and ..
		// are the same in all three branches.
		if (os.indexOf("Windows") != -1) {
			tabooName = new String[] { ".", ".." };
			tabooChars = new char[] { '\\', '/', ':', '*', '?', '"', '<', '>', '|' };
		} else if (os.indexOf("Mac") != -1) {
			tabooName = new String[] { ".", ".." };
			tabooChars = new char[] { '/', ':' };
		} else {
			tabooName = new String[] { ".", ".." };
			tabooChars = new char[] { '/' };
		}

		k2r = new Kana2Roma();
	}

	/**
	 * Returns the text unchanged when the whole string ends in an executable-like extension;
	 * otherwise every match of HTMLUtil.convURLLinkPtn is wrapped in an underlined anchor whose
	 * href and visible text are both the whole match ($0).
	 */
	public static String convURLLink(String strVar) {

		// 実行ファイルへのリンクは貼らない
		if (isExeFile(strVar)) {
			return strVar;
		}

		String ret = "";
		String reolaceStr = "<u><font size='2' color='3300FF'><a href='$0'>$0</a></font></u>";

		// sanitizeTag後の末尾の「&gt;」はリンクに含めない
		if (strVar.endsWith("&gt;")) {
			// A URL running straight into an escaped > would swallow the entity, so one trailing
			// &gt; is cut off before matching and appended again afterwards.
			strVar = strVar.substring(0, strVar.length() - "&gt;".length());
			Matcher objMch = HTMLUtil.convURLLinkPtn.matcher(strVar);
			ret = objMch.replaceAll(reolaceStr) + "&gt;";
		} else {
			Matcher objMch = HTMLUtil.convURLLinkPtn.matcher(strVar);
			ret = objMch.replaceAll(reolaceStr);
		}
		return ret;
	}

	// ExeFileかどうかチェック
	private static boolean isExeFile(String name) {
		// matches needs the whole lowercased name to fit, so only the final extension counts:
		// setup.exe is caught, setup.exe.txt is not.
		String str = "exe|bat|dll|sh|jar|bs|com|cmd|js|wsf|wsh|vbs|vbe";
		if (name.toLowerCase().matches(".*\\.(" + str + ")")) {
			return true;
		}
		return false;
	}

	// sanitizeTag後の文字列に改行処理を追加
	public static String sanitizeTagWithBR(String str) {

		// Sanitizing runs first so the <BR> tags added below are not escaped themselves.
		String sanitizeStr = XSS.sanitizeTag(str);
		// htmlレンダリング時に改行が吸収されるのでBRを挟み込む
		sanitizeStr = StringUtil.replace(sanitizeStr, "\r\n", "\r\n<BR>");
		sanitizeStr = StringUtil.replace(sanitizeStr, "\r", "\r<BR>");
		sanitizeStr = StringUtil.replace(sanitizeStr, "\n", "\n<BR>");
		return sanitizeStr;
	}

	/**
	 * 文字列から値を取得します。
	 *
	 * @param key 取得したい値に対応するキー
	 * @param params 文字列
	 * @return 取得した値
	 */
	public static String getValue(String key, String params) {
		return getValue(key, params, ":");
	}

	/**
	 * 文字列から値を取得します。
	 *
	 * @param key 取得したい値に対応するキー
	 * @param params 文字列
	 * @param delim key=value値の区切り文字
	 * @return 取得した値
	 */
	public static String getValue(String key, String params, String delim) {

		// A cheap substring test skips parsing when the key text appears nowhere; a null params
		// goes on to parsing, and a NullPointerException there yields an empty string. If the key
		// text occurs but no parsed entry has exactly that key, map.get gives null, so callers can
		// receive null as well as an empty string.
		if ((params != null) && (params.indexOf(key) == -1)) {
			return "";
		}

		try {
			Map map = new HashMap();
			CollectionsUtil.putToken(map, params, delim);
			return (String) map.get(key);
		} catch (NullPointerException e) {
			return "";
		}
	}

	public static Properties getParamMap(String params) {
		return getParamMap(params, ":");
	}

	public static Properties getParamMap(String params, String delim) {

		Properties map = new Properties();
		// A NullPointerException while parsing goes to ErrorHandler, and the entries stored before
		// it, possibly none, are still returned.
		try {
			CollectionsUtil.putToken(map, params, delim);
		} catch (NullPointerException e) {
			ErrorHandler.dispose(e);
		}
		return map;
	}

	public static String getParamStr(Properties params) {

		String argStr = "";
		// Produces key=value pairs joined by commas, e.g. a=1 and b=2 give a=1,b=2 or b=2,a=1,
		// since pair order follows the Properties key set; a null argument gives an empty string.
		if (params != null) {
			Iterator itr = params.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				String value = params.getProperty(key);
				argStr = argStr.concat(String.format("%s=%s", key, value));
				if (itr.hasNext()) {
					argStr = argStr.concat(",");
				}
			}
		}
		return argStr;
	}

	/** ファイル長を丸めてKB表示の文字列にします */
	public static String formatSizeKB(long bytes) {
		// kb
		double size = bytes / 1024.0;
		BigDecimal big = new BigDecimal(size);
		// Rounding is away from zero at one decimal and the # pattern drops a trailing .0: 1500
		// bytes is 1.4648 KB and prints as 1.5 KB, 1024 bytes prints as 1 KB, and a single byte
		// still shows 0.1 KB.
		big = big.setScale(1, BigDecimal.ROUND_UP);
		DecimalFormat fromat = new DecimalFormat("#,###.#");
		return fromat.format(big) + " KB";
	}

	/** ファイル長を丸めてMB表示の文字列にします */
	public static String formatSizeMG(long bytes) {
		// mb
		double size = bytes / 1024.0 / 1024.0;
		BigDecimal big = new BigDecimal(size);
		// Same rounding as formatSizeKB: 1,572,864 bytes prints as 1.5 MB and a single byte rounds
		// up to 0.1 MB.
		big = big.setScale(1, BigDecimal.ROUND_UP);
		DecimalFormat fromat = new DecimalFormat("#,###.#");
		return fromat.format(big) + " MB";
	}

	/** 指定位置から0のバイトが現れるまでのバイト数を数えます */
	public static int lengthToZero(byte[] sequence, int start, final int max) {
		// Counts consecutive non-zero bytes from start, stopping at the first zero byte or the end
		// of the array; a start at or past the array length gives 0. For {65, 66, 0} from index 0
		// with max at least 2 the result is 2.
		if (sequence.length <= start) {
			return 0;
		}
		int result = 0;
		while (result <= max) {
			if (sequence.length > start + result && sequence[start + result] != 0) {
				// 見つからない
				result++;
			} else {
				// 見つかった
				break;
			}
		}
		return result;
	}

	public static String[] split(String str, String pattern) {
		// Unlike String.split, the pattern is literal and empty pieces are kept, including a
		// trailing one: a,b, split on a comma gives a, b and an empty string, and an empty input
		// gives one empty element.
		ArrayList result = new ArrayList();
		int endIndex = 0;
		for (int beginIndex = 0; beginIndex <= str.length(); beginIndex = endIndex + pattern.length()) {
			endIndex = str.indexOf(pattern, beginIndex);
			if (endIndex == -1) {
				endIndex = str.length();
			}
			String tmp = beginIndex != endIndex ? str.substring(beginIndex, endIndex) : "";
			result.add(tmp);
		}
		return (String[]) ((String[]) result.toArray(new String[0]));
	}

	/**
	 * 文字列を最大 max 個の要素に分割します。
	 * 文字列の最後がパターンで終わっていた場合、末尾に空の要素を含めます。
	 */
	public static String[] split(String str, String pattern, final int max) {
		ArrayList result = new ArrayList();
		int endIndex = 0;
		for (int beginIndex = 0; beginIndex <= str.length(); beginIndex = endIndex + pattern.length()) {
			endIndex = str.indexOf(pattern, beginIndex);
			// Once max minus one pieces are stored, the rest of the string becomes the last piece:
			// a,b,c with max 2 gives a and b,c.
			if ((endIndex == -1) || (result.size() + 1 >= max)) {
				endIndex = str.length();
			}
			String tmp = beginIndex != endIndex ? str.substring(beginIndex, endIndex) : "";
			result.add(tmp);
		}
		return (String[]) ((String[]) result.toArray(new String[0]));
	}

	public static void replaceAll(StringBuffer str, String from, String to) {
		// After each replacement the search resumes just past the inserted text, so text inside to
		// is never matched again: replacing a with aa turns aba into aabaa.
		for (int i = 0; i != -1; i += to.length()) {
			if ((i = str.indexOf(from, i)) == -1) {
				return;
			}
			str.replace(i, i + from.length(), to);
		}
	}

	/** Little Endian と BigEndian を入れ替えます */
	public static int exchangeEndian(int value) {
		// Swaps the two bytes of a 16-bit value: 0x1234 gives 0x34 * 256 = 0x3400 OR 0x12, that is
		// 0x3412.
		return ((value & 0x000000ff) * 256) | (value >>> 8);
	}

	/** 文字列中の「:」を「;」に置換します */
	public static String escapeColon(String str) {

		// Null passes through, and a string with no colon is returned as the same instance without
		// building a buffer.
		if (str == null) {
			return null;
		} else if (str.indexOf(":") == -1) {
			return str;
		}

		StringBuffer sb = new StringBuffer(str);
		replaceAll(sb, ":", ";");
		return sb.toString();
	}

	/**
	 * エスケープ処理だが、あえて文字列をnewしない
	 *
	 * @param str
	 */
	public static void escape(StringBuffer str) {
		// The buffer is edited in place; after each replacement i moves to the last character of
		// the inserted entity, so the loop's i++ resumes after it and the entity's own & is not
		// escaped again (&lt; has four characters, hence i += 3).
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
				case '<':
					str.replace(i, i + 1, "&lt;");
					i += 3;
					break;
				case '>':
					str.replace(i, i + 1, "&gt;");
					i += 3;
					break;
				case '"':
					str.replace(i, i + 1, "&quot;");
					i += 5;
					break;
				case '\'':
					str.replace(i, i + 1, "&apos;");
					i += 5;
					break;
				case '&':
					str.replace(i, i + 1, "&amp;");
					i += 4;
					break;
			}
		}
	}

	/**
	 * エスケープ処理
	 *
	 * @param str
	 */
	public static String escape(String str) {
		// Builds a fresh string through the appending overload, leaving the argument as it was.
		StringBuffer sb = new StringBuffer();
		escape(sb, str);
		return sb.toString();
	}

	/**
	 * バッファーへの追記処理
	 *
	 * @param sb
	 * @param str
	 */
	public static void escape(StringBuffer sb, String str) {
		// Replaces the five characters <, >, double quote, single quote and & with entities and
		// copies every other character as is; a<b becomes a&lt;b.
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				default:
					sb.append(c);
			}
		}
	}

	/** ファイル名として使えない禁止文字を「_」に、制御文字を空白に置換します */
	public static String validateFileName(String file) {
		// trimを先に処理
		String file2 = file.trim();
		// After trimming, a name that is exactly . or .. becomes a single underscore. Otherwise
		// control characters become spaces and this OS's forbidden characters become underscores,
		// then the result is trimmed again, so leading or trailing control characters vanish; on
		// Windows a:b?.txt becomes a_b_.txt.
		for (int i = 0; i < tabooName.length; i++) {
			if (file2.equals(tabooName[i])) {
				return "_";
			}
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < file2.length(); i++) {
			char c = file2.charAt(i);
			if (Character.isISOControl(c) || c == '\0') {
				sb.append(' ');
			} else {
				int tabooIndex = 0;
				for (; tabooIndex < tabooChars.length; tabooIndex++) {
					if (c == tabooChars[tabooIndex]) {
						break;
					}
				}
				if (tabooIndex == tabooChars.length) {
					sb.append(c);
				} else {
					sb.append('_');
				}
			}
		}
		return sb.toString().trim();
	}

	/**
	 * 既存のファイルと重複しない一意なファイルを作成します。
	 * <p>
	 * 2回目以降の試行ではファイル名に「(番号)」を付加します。
	 * すべてのファイル試行に失敗した場合は null を返します。
	 * </p>
	 *
	 * @param parentDir 親ディレクトリ
	 * @param filename 作成対象のファイル名
	 * @param retry 存在確認回数
	 * @return 作成成功したファイルインスタンス 失敗した場合は null を返す。
	 */
	public static File createUniqueFile(File parentDir, String filename, int retry) {

		// Returns null when parentDir is not a directory, filename is empty, or retry is zero or
		// less. The extension is split at the last dot, so report.txt with retry 3 tries
		// report.txt, report(2).txt and report(3).txt; createNewFile only creates a name that is
		// free, and an IOException on one attempt goes to ErrorHandler before the next is tried.
		if (!parentDir.isDirectory()) {
			return null;
		}

		if ((filename == null) || (filename.length() == 0)) {
			return null;
		}

		String name = filename;
		String ext = "";
		int index = filename.lastIndexOf('.');
		if (index != -1) {
			name = filename.substring(0, index);
			ext = filename.substring(index);
		}

		for (int i = 0; i < retry; i++) {
			File f = new File(parentDir, makeFilename(name, ext, i + 1));
			try {
				if (f.createNewFile()) {
					// 存在しなかったのでファイル作成成功
					return f;
				}
			} catch (IOException e) {
				ErrorHandler.dispose(e);
			}
		}
		return null;
	}

	public static File createUniqueDierectory(File parentDir, String dirname, int retry) {

		if (!parentDir.isDirectory()) {
			return null;
		}

		if ((dirname == null) || (dirname.length() == 0)) {
			return null;
		}

		// Same numbering as createUniqueFile but without an extension split, using mkdir as the
		// test: logs, logs(2), logs(3); a false from mkdir moves on to the next number.
		for (int i = 0; i < retry; i++) {
			File f = new File(parentDir, makeFilename(dirname, "", i + 1));
			if (f.mkdir()) {
				// ディレクトリ作成できた
				return f;
			}
		}
		return null;
	}

	public static File move(File from, File destDir, int retry) {

		// 移動チェック
		if (!from.exists()) {
			return null;
		}

		if ((!destDir.exists()) || (!destDir.isDirectory())) {
			return null;
		}

		String fullname = from.getName();
		String name, ext;
		int index = fullname.lastIndexOf('.');
		// An index of 0 means the only dot leads the name, as in .profile, so such names, names
		// without a dot and directories keep the whole name; archive.tar.gz splits into
		// archive.tar and .gz.
		if ((from.isDirectory()) || (index <= 0)) {
			// ディレクトリの場合
			// ファイルかつ拡張子を持たない場合
			name = fullname;
			ext = "";
		} else {
			name = fullname.substring(0, index);
			ext = fullname.substring(index);
		}

		for (int i = 0; i < retry; i++) {
			File renamed = new File(destDir, makeFilename(name, ext, i + 1));

			// A false result from renameTo moves on to the next numbered name; null comes back
			// when all retry attempts fail, leaving the source where it was.
			if (from.renameTo(renamed)) {
				// リネーム出来たなら成功とみる
				return renamed;
			}
		}
		return null;
	}

	/**
	 * Count 1 leaves the name untouched; from 2 on, (count) goes between name and extension, so a,
	 * .txt and 3 give a(3).txt.
	 */
	private static String makeFilename(String name, String ext, int count) {
		StringBuffer sb = new StringBuffer(name);
		if (count >= 2) {
			sb.append("(").append(count).append(")");
		}
		sb.append(ext);
		return sb.toString();
	}

	/**
	 * 現在このVMにロード済のパッケージ名を標準出力へ出力します。
	 *
	 * @return 現在このVMに存在する(VMにロード済)のパッケージリスト。
	 */
	public static TreeSet listPackages() {
		// The TreeSet sorts the package names before they are printed one per line and returned.
		TreeSet set = new TreeSet();
		Package[] allPackages = Package.getPackages();
		for (int i = 0; i < allPackages.length; i++) {
			set.add(allPackages[i].getName());
		}

		Iterator itr = set.iterator();
		while (itr.hasNext()) {
			String ss = (String) itr.next();
			System.out.println(ss);
		}
		return set;
	}

	/**
	 * 固定のテストデータをフォームへPOSTし、レスポンスを標準出力へ出力します。
	 */
	public static void reportBug() throws IOException {

		String data = null;

		// 送信データ
		data = "&handle=test"
				+ "&mail=" + "user@mail.example"
				+ "&text1=" + "aaa"
				+ "&select1[]=" + "bbb"
				+ "&select2[]=" + "ccc"
				+ "&select3[]=" + "ccc"
				+ "&select4[]=" + "ccc"
				+ "&fname=" + "D:\\develop\\ChatAndMessenger\\20080624_1441-logs.zip"
				+ "&Submit2=" + "送　信" // submitが実行されている印を付加
		;

		OutputStream os = null;
		HttpURLConnection conn = null;
		try {
			// サーバーに接続
			URL url = new URL("http://form1.fc2.com/form/?id=FORM_ID");
			conn = (HttpURLConnection) url.openConnection();
			conn.setAllowUserInteraction(false);

			// 送信データ
			conn.setDoOutput(true);

			// サーバーレスポンス
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			os = conn.getOutputStream();
			// The fixed form fields are sent as EUC-JP bytes, and only the status code and message
			// are printed; the response body is not read.
			os.write(data.getBytes("EUC-JP"));
			os.flush();

			String response = "Response:" + conn.getResponseCode() + " " + conn.getResponseMessage();
			System.out.println(response);

		} finally {
			// The nested finally makes disconnect run even when close throws.
			try {
				if (os != null)
					os.close();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

	/**
	 * 受信メッセージを作成します。
	 *
	 * @param msg
	 * @return
	 */
	public static Message createRecvMessage(String msg) {

		// Builds the system notice first and then overrides its message class, so every other
		// field set by createMessage still applies.
		Message message = createMessage(msg);
		// 作成されたメッセージを受信メッセージとする
		message.setMessageClass(2);
		return message;
	}

	/**
	 * システム通知メッセージを作成します。
	 *
	 * @param msg
	 * @return
	 */
	public static Message createMessage(String msg) {

		Message message = new Message();
		// message keeps plain text, with <br> turned into newlines and <b> tags removed, while
		// tagMessage wraps the original markup in a sized span for rendering.
		message.message = msg.replace("<br>", "\n").replace("<b>", "").replace("</b>", "");
		int size = 13;
		// Vista以降はフォントサイズを小さくする
		if (RuntimeUtils.isWindowsVistaAbove()) {
			size = 12;
		}
		message.tagMessage = "<span style='font-size: " + size + "pt;'>" + msg + "</span>";
		message.userName = "システム";
		// 実在するホストと重ならないようCAM用のホスト名を使う
		message.setHostName("CAM_NOTICE_SYSTEM");
		message.createSendID();
		message.setCurrentTime();
		// 作成時点で開封済みとする
		message.setOpened(true);
		message.panelName = "メッセンジャー";
		// タグをサニタイズしない
		message.setSanitizeTag(false);

		return message;
	}

	/**
	 * 実行可能な形式のファイルであればfalseを返します。
	 */
	public static boolean isSafeFile(String name) {
		// Checks a shorter extension list than isExeFile (js, vbs and cmd, among others, count as
		// safe here), and likewise looks only at the last extension of the whole lowercased name.
		String str = "exe|com|jar|bat|dll|sh";
		if (name.toLowerCase().matches(".*\\.(" + str + ")")) {
			return false;
		}
		return true;
	}

	/**
	 * 特定のＩＰを送信元として使用するために、ソケットのlocalAddressを制限します。
	 */
	public static Socket createClientSocket(InetAddress remoteAddr, int port, String userid) {

		// The first attempt binds to IPMessenger.bindAddress when it is set, with port 0 so the OS
		// picks the local port, and uses CAMConst.TCP_TIMEOUT as both connect and read timeout.
		Socket socket = null;
		try {
			if (IPMessenger.bindAddress != null) {
				socket = new Socket();

				// ソケットに対してローカルホストのIPを明示
				socket.bind(new InetSocketAddress(IPMessenger.bindAddress, 0));
			} else {
				socket = new Socket();
			}

			socket.setSoTimeout(CAMConst.TCP_TIMEOUT);

			socket.connect(new InetSocketAddress(remoteAddr, port), CAMConst.TCP_TIMEOUT);

			if (AppLogger.isDebugEnabled()) {
				logger.config("Socket接続先：" + remoteAddr + ":" + port);
				logger.config("LocalAddress：" + socket.getLocalAddress() + ":" + socket.getLocalPort());
			}
			return socket;
		} catch (IOException e) {

			logger.warning("Socket接続先：" + remoteAddr + ":" + port);
			if (socket != null)
				logger.warning("LocalAddress：" + socket.getLocalAddress() + ":" + socket.getLocalPort());

			// A failed connect to a user already marked offline ends here with a readable
			// AppLevelException; the method declares no checked exception, so AppLevelException is
			// unchecked and reaches the caller directly.
			User user = UserManager.get(userid);
			if ((user != null) && user.isOffline()) {
				throw new AppLevelException(user.getUserName() + " さんは現在オフラインです。\nオンラインのユーザに対してのみ通信処理が可能です。");
			}

			ErrorHandler.dispose(e);

			@SuppressWarnings("unchecked")
			Collection<NetInterfaceUtil.IPConfig> allIPAddresses = NetInterfaceUtil.getEnableIPAddresses().values();

			// With two or more enabled local addresses, each is tried in turn as the bound source
			// with a fixed 5000 ms connect timeout; the previous socket is closed first, the first
			// success is returned, and each failure is logged and skipped.
			if (allIPAddresses.size() > 1) {
				// ローカルIPが2つ以上あれば再接続を試みる

				for (NetInterfaceUtil.IPConfig config : allIPAddresses) {
					try {
						try {
							if (socket != null) {
								socket.close();
							}
						} catch (Exception ex) {
							// ここで発生する例外は無視したい
						}
						socket = new Socket();
						socket.bind(new InetSocketAddress(config.address, 0));
						socket.setSoTimeout(CAMConst.TCP_TIMEOUT);
						socket.connect(new InetSocketAddress(remoteAddr, port), 5000);
						return socket;
					} catch (Exception ex) {
						LoggerMan.getLogger().severe(config.address + " " + ex.toString());
					}
				}
			}
			// Reached when there is at most one enabled local address or every fallback failed.
			throw new AppLevelException(remoteAddr.getHostName() + "(" + remoteAddr + ")へ接続できませんでした。");
		}
	}

	/////////////////////////////////////////////////////////
	/**
	 * スケジュールファイルかどうかを判別します。
	 *
	 * <blockqute>
	 * <pre>
	 * #形式
	 * schedule_${type}_${RND}.xml
	 * ${type} : snd または rcv
	 * </pre>
	 * </blockqute>
	 *
	 * @param fileName
	 * @return
	 */
	public static boolean isFileScheduleFileFromServerReturn(String fileName) {

		if (!StringUtil.isExist(fileName)) {
			return false;
		}
		// The whole name must match: schedule_snd_12.xml and schedule_rcv_3.xml pass, while
		// schedule_snd_.xml or a name with a directory prefix do not.
		return fileName.matches("schedule_(snd|rcv)_[0-9]+\\.xml");
	}

	//########################################################
	// Windows ファイアウォール
	private static String firewallExe() {
		// The add, delete and check methods below all use this name, so in each run mode they
		// refer to the same rule.
		return RuntimeUtil.isRunningServerMode() ? "camserver.exe" : "cam.exe";
	}

	/** Windows ファイアウォールに通信許可ルールを追加する。成功時 true */
	public static boolean addFirewallRule() {
		if (!RuntimeUtils.isWindows()) {
			return false;
		}
		String exe = firewallExe();
		String path = Main.getInstance().installPath + File.separator + exe;
		String cmd = "netsh advfirewall firewall add rule name=\"" + exe + "\" profile=private,domain dir=in action=allow program=\"" + path + "\" enable=yes edge=yes";
		// Windows XP has no advfirewall context, so the older allowedprogram syntax replaces the
		// command built above.
		if (RuntimeUtils.isWindowsXP()) {
			cmd = "netsh firewall add allowedprogram program=\"" + path + "\" name=\"" + StringUtil.replace(exe, ".exe", "") + "\" mode=ENABLE";
		}
		try {
			// Success means the first output line, trimmed, ends with OK; a missing line or any
			// other exception goes to ErrorHandler and gives false. Only success touches
			// Startup.okFirewallRule, so a failure never clears it.
			boolean ok = ProcessUtil.readCommand(cmd)[0].trim().endsWith("OK");
			if (ok) {
				Startup.okFirewallRule = true;
			}
			return ok;
		} catch (Exception e) {
			ErrorHandler.dispose(e);
			return false;
		}
	}

	/** Windows ファイアウォールの CAM のルールを削除する */
	public static void deleteFirewallRule() {
		if (!RuntimeUtils.isWindows()) {
			return;
		}
		String exe = firewallExe();
		String cmd = "netsh advfirewall firewall delete rule name=\"" + exe + "\"";
		if (RuntimeUtils.isWindowsXP()) {
			cmd = "netsh firewall delete allowedprogram program=\"" + Main.getInstance().installPath + File.separator + exe + "\"";
		}
		try {
			// The netsh output is ignored; only exceptions are reported.
			ProcessUtil.readCommand(cmd);
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
	}

	/** Windows ファイアウォールで CAM の通信が許可されているか（Windows 以外は true） */
	public static boolean okFirewall() {
		if (!RuntimeUtils.isWindows()) {
			return true;
		}
		// The install path and the rule listing are both turned to forward slashes and lowercased,
		// so the substring match below ignores separator style and case.
		String exePath = (Main.getInstance().installPath + File.separator + firewallExe()).replace('\\', '/').toLowerCase();
		String[] lines = RuntimeUtil.showFirewallRule().replace('\\', '/').split("\n\r|\n");
		for (int i = 0; i < lines.length; i++) {
			String l = lines[i].trim().toLowerCase();
			// Lines echoing a netsh command, and lines that do not name this executable, are
			// skipped.
			if (l.indexOf("netsh") != -1 || l.indexOf(exePath) == -1) {
				continue;
			}
			// XP は行頭の enable、Vista 以降は以降の行の許可/ブロックで判定
			if (l.startsWith("enable")) {
				return true;
			}
			// Otherwise the scan continues from the matching line onward, and the first allow or
			// block word, in English or Japanese, decides; if neither appears before the end, the
			// outer loop also ends and false is returned.
			for (; i < lines.length; i++) {
				l = lines[i].toLowerCase();
				if (l.indexOf("allow") != -1 || l.indexOf("許可") != -1) {
					return true;
				} else if (l.indexOf("block") != -1 || l.indexOf("ブロック") != -1) {
					return false;
				}
			}
		}
		return false;
	}

	/** ダイアログの親に使う最前面の CAM フレーム（呼び出し側で dispose する） */
	public static Frame getCAMFrame(boolean onTop) {
		Frame f = onTop ? ComponentUtil.getDummyFrameOnTop() : ComponentUtil.getDummyFrame();
		f.setTitle(Main.applicationName);
		return f;
	}

	/** ライセンスキー登録の完了を記録する（キーそのものは記録しない） */
	public static void sendLicenceInput(String encLicenceKey) {
		// A null key is logged as length 0.
		LoggerMan.getLogger().info("licence key registered. length=" + (encLicenceKey == null ? 0 : encLicenceKey.length()));
	}

	//########################################################
	// Kuromoji
	/** kuromojiによるローマ字変換が利用可能かどうかを返す */
	public static boolean enableConvAlphabet() {

		// kuromojiのモジュール操作をクライアントに限定
		if (RuntimeUtil.isRunningServerMode()) {
			return false;
		}
		// Checks by class name, so a missing kuromoji library gives false instead of a linkage
		// error.
		return BeanUtil.isClassExist("org.atilika.kuromoji.Tokenizer");
	}

	/** 漢字交じり文の読みをローマ字に変換して連結して返す */
	public static String convertAlphabet(String kanzi) {
		StringBuilder buff = new StringBuilder();
		try {
			// A new Tokenizer is built on every call; each token's reading goes through the shared
			// Kana2Roma, and a reading that converts to nothing is replaced by one space.
			Tokenizer tokenizer = Tokenizer.builder().build();
			List result = tokenizer.tokenize(kanzi);
			for (int z = 0; z < result.size(); z++) {
				Token token = (Token) result.get(z);
				String add = k2r.kana2roma(token.getReading());
				if (!StringUtil.isExist(add)) {
					add = " ";
				}
				buff.append(add);
			}

		} catch (Throwable e) {
			// Catching Throwable also covers errors raised when kuromoji classes are missing; the
			// text converted up to that point is still returned, so an early failure yields an
			// empty string.
			LoggerMan.getLogger().warning(e.toString());
		}
		return buff.toString();
	}
}
