/*
 * Network helpers for the management tools: local and reverse host name lookup, an HTTP GET that
 * returns the body text, a search for a free UDP port, and a single ping whose exit code is
 * corrected using its output. Each method stands alone and reports failure by a return value,
 * apart from connectURL, which throws IOException.
 */
package app.util;

import app.util.tools.AppMetre;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;

/**
 * 管理ツール用ネットワーク系ユーティリティ
 */
public class NetworkUtil {
	/**
	 * ホスト名を解決します。
	 * 
	 * @return ホスト名。エラーの時は"UnknownHost"を返す。
	 */
	public static String getHostName() {
		try {
			InetAddress ia = InetAddress.getLocalHost();
			// Any failure returns the text "UnknownHost" instead of throwing.
			return ia.getHostName();
		} catch (Exception e) {
			e.printStackTrace();
			return "UnknownHost";
		}
	}

	public static String getHostName(String address) {
		try {
			InetAddress iaddress = InetAddress.getByName(address);
			// Does a reverse lookup; if no name is found, getHostName returns the address text
			// itself.
			return iaddress.getHostName();
		} catch (Exception e) {
			e.printStackTrace();
			return "UnknownHost";
		}
	}

	/**
	 * URLに対して接続を行い、その結果を返します。<br>
	 * <br>
	 * 
	 * @param strUrl
	 *            接続を行うURL(文字列)
	 * @return 文字列
	 */
	public static String connectURL(String strUrl) throws IOException {
		URL url = new URL(strUrl);

		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		// Reads the body with the platform default charset and joins lines without separators, so
		// line breaks are lost.
		urlConn.setRequestMethod("GET");

		BufferedReader br = null;

		try {
			br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			StringBuffer buff = new StringBuffer();
			String line = "";
			while ((line = br.readLine()) != null) {
				buff.append(line);
			}

			return buff.toString();
		} finally {
			// Closes the reader and disconnects even when reading throws.
			if (br != null)
				br.close();
			if (urlConn != null)
				urlConn.disconnect();
		}
	}

	/**
	 * 利用可能なUDPポートを取得する。
	 * 
	 * @return UDPポート番号。見つかるまで探し続ける。
	 */
	public static int findLocalUDPPort() {
		boolean found = false;
		int i = -1;
		while (!found) {
			do
			{
				double num = Math.random();
				i = (int) (num * 65535);
				// Odd numbers are bumped to the next even one: a draw of 0.5 gives 32767, which
				// becomes 32768. The loop only accepts 1024 to 65534.
				if (i % 2 != 0)
					i = i + 1;
			} while (i < 1024 || i > 65534);
			try {
				DatagramSocket s = new DatagramSocket(i);
				s.setReuseAddress(true);
				// The port is released before return, so the caller must bind it again itself.
				s.close();
				found = true;
			} catch (SocketException e) {
				found = false;
			}
		}
		return i;
	}

	/**
	 * 
	 * Pingにより、疎通確認を行う
	 * 
	 * 
	 * 
	 * <PRE>
	 * 指定のホストにPingを発行して、疎通確認を行う。
	 * 戻り値は、Ping実行コマンドの標準出力と戻りコードを返却する。
	 * リターンコード：[2]が"0"の場合は正常終了。"-1"の場合はTimeout、それ以外は異常と判別する。
	 * 
	 * </PRE>
	 * 
	 * 
	 * 
	 * @param hostname 接続先ホスト
	 * 
	 * 
	 * 
	 * @return Pingのコマンドの実行結果。リターンコードの意味については前述。エラーの場合はnullを返す。
	 */
	public static String[] ping(String hostname) {
		try {
			String[] temps = ProcessUtil.execCommand(new String[] { "ping", "-n", "1", "-w", "5000", hostname });

			// A nonzero exit code, in temps[2], is passed on as is.
			if (!"0".equals(temps[2]))
				return temps;

			// A zero exit code is turned into -1 when stdout shows the Japanese unreachable-host
			// message or "timed out".
			if (temps[0].indexOf("宛先ホストに到達できません") != -1) {
				temps[2] = "-1";
				return temps;
			}

			if (temps[0].toLowerCase().indexOf("timed out") != -1) {
				temps[2] = "-1";
				return temps;
			}
			return temps;
		} catch (Exception e) {
			return null;
		}
	}

	public static void main(String[] args) {
		AppMetre a = new AppMetre();
		a.start();
		final String name = getHostName("10.250.30.999");
		System.out.println("ホスト名 = '" + name + "'");
		a.end();
	}

}
