/*
 * Converts address strings to socket addresses and answers questions about the local host's
 * network interfaces. Parsing tries an IPv4 pattern, then an IPv6 one, then a host name one, and
 * the first full match decides how getMatchedAddress or getMatchedAddressV6 reads the port and
 * resolves the address through InetAddress.getByName. getLocalAddresses enumerates every interface
 * address and backs the locality checks and getLocalAddress. addDefaultBroadcastAddress fills a
 * caller's set with broadcast socket addresses taken from interface data, plus the limited
 * broadcast address.
 */
package app.util;

import app.common.AppLogger;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InetAddressUtils {
	public static void main(String[] args) {
		try {
			HashSet set = new HashSet();
			// Prints the broadcast addresses gathered for a fixed address and port; any exception
			// is swallowed.
			addDefaultBroadcastAddress(new InetSocketAddress(Inet4Address.getByName("192.168.0.6"), 2425),set,true,true);
			System.out.println(set);
		} catch (Exception e) {

		}
	}

	/**
	 * InetSocketAddressを生成する。
	 *<pre>
	 * 対応フォーマット
	 * 	aaa.bbb.ccc.ddd
	 * 	aaa.bbb.ccc.ddd:PPPP
	 *  aaa.com
	 *  aaa.com:PPPP
	 *  1111:2222::ffff
	 *  [1111:2222::ffff]:PPPP
	 *</pre>
	 *
	 */
	public static InetSocketAddress toInetSocketAddress(String addrPort, int defaultPort) {
		Pattern ptn = Pattern.compile("^(\\d+\\.\\d+\\.\\d+\\.\\d+)(:(\\d+))?$");
		Matcher m = ptn.matcher(addrPort);
		if (m.matches()) {
			return getMatchedAddress(defaultPort, m);
		}
		// matches() must cover the whole string with one branch. A bare address in group 1 takes
		// defaultPort; a port needs the bracket form, in groups 3 and 4. Hex
		// digits of either case match.
		ptn = Pattern.compile("^([0-9a-fA-F:%]+)|(\\[([0-9a-fA-F:%]+)\\]:(\\d+))$");
		m = ptn.matcher(addrPort);
		if (m.matches()) {
			return getMatchedAddressV6(defaultPort, m);
		}
		// Names such as aaa.com reach this pattern because their dots and letters beyond a–f fail
		// both earlier patterns; getByName then does a name lookup.
		ptn = Pattern.compile("^([a-zA-Z0-9\\.\\-]+)(:(\\d+))?$");
		m = ptn.matcher(addrPort);
		if (m.matches()) {
			return getMatchedAddress(defaultPort, m);
		}
		// The helpers also return null when the port is out of range or the name cannot be
		// resolved.
		return null;
	}

	/**
	 * インスタンスを再利用して上とおなじ動作をするやつ。
	 */
	public static void toInetSocketAddress(String[] addrPort, int defaultPort, Set socketAddrs) {
		// Patterns are compiled once and each Matcher is reset per element, instead of compiling
		// three patterns per string as the single-string overload does.
		Pattern ptn4 = Pattern.compile("^(\\d+\\.\\d+\\.\\d+\\.\\d+)(:(\\d+))?$");
		Matcher m4 = ptn4.matcher("");
		Pattern ptn6 = Pattern.compile("^([0-9a-fA-F:%]+)|(\\[([0-9a-fA-F:%]+)\\]:(\\d+))$");
		Matcher m6 = ptn6.matcher("");
		Pattern ptnh = Pattern.compile("^([a-zA-Z0-9\\.\\-]+)(:(\\d+))?$");
		Matcher mh = ptnh.matcher("");
		for (int i = 0;i < addrPort.length; i++) {
			// Null and empty entries are skipped; for other entries the helper's result is added
			// as is, so an unresolvable entry adds null.
			if (addrPort[i] == null || addrPort[i].length() == 0) {
				continue;
			}
			m4.reset(addrPort[i]);
			if (m4.matches()) {
				socketAddrs.add(getMatchedAddress(defaultPort, m4));
			} else {
				m6.reset(addrPort[i]);
				if (m6.matches()) {
					socketAddrs.add(getMatchedAddressV6(defaultPort, m6));
				} else {
					mh.reset(addrPort[i]);
					if (mh.matches()) {
						socketAddrs.add(getMatchedAddress(defaultPort, mh));
					}
				}
			}
		}
	}

	private static InetSocketAddress getMatchedAddressV6(int defaultPort, Matcher m) {
		String addr = m.group(1);
		int portNum = 0;
		// A null group 1 means the bracketed alternative matched, so the address is group 3 and
		// the port group 4; e.g. [::1]:8080 gives ::1 and 8080, while [::1]:70000 gives null.
		if (addr == null) {
			addr = m.group(3);
			String port = m.group(4);
			portNum = getPort(port);
			if (portNum < 0) return null;
		} else {
			portNum = defaultPort;
		}
		InetAddress iaddr = null;
		try {
			iaddr = InetAddress.getByName(addr);
		} catch (UnknownHostException e) {
			return null;
		}
		return new InetSocketAddress(iaddr, portNum);
	}

	private static InetSocketAddress getMatchedAddress(int defaultPort, Matcher m) {
		String addr = m.group(1);
		String port = m.group(3);
		int portNum = 0;
		if (port != null) {
			portNum = getPort(port);
			if (portNum < 0) return null;
		} else {
			portNum = defaultPort;
		}

		InetAddress iaddr = null;
		try {
			iaddr = InetAddress.getByName(addr);
		} catch (UnknownHostException e) {
			return null;
		}
		return new InetSocketAddress(iaddr, portNum);
	}

	/**
	 * ポート番号をstringから取得する。
	 */
	public static int getPort(String port) {
		int portNum;
		try {
			portNum = Integer.parseInt(port);
			// Valid ports are 1 to 65535; "0", "70000" and non-numeric text all give -1, which
			// callers treat as failure.
			if (portNum <= 0 || portNum > 65535) {
				return -1;
			}
		} catch (NumberFormatException e) {
			return -1;
		}
		return portNum;
	}

	/**
	 * ローカルのホスト名を取得する
	 */
	public static String getHostName() {
		try {
			InetAddress addr = InetAddress.getLocalHost();
			// The name is upper-cased; null is returned if the local host cannot be resolved.
			return addr.getHostName().toUpperCase();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * ローカルのIPアドレスのリストを返す
	 * @return localip address
	 */
	public static String[] getLocalAddressesString() {

		InetAddress[] addrs = getLocalAddresses();
		String[] strs = new String[addrs.length];
		for (int i = 0; i < strs.length; i++) {
			strs[i] = addrs[i].getHostAddress();
		}
		return strs;
	}


	/**
	 * 指定したアドレスがローカルのアドレスかどうかを返す。
	 * ループバックアドレスもローカルとみなす。
	 */
	public static boolean isLocalAddress(InetAddress addr) {
		if (addr == null) {
			throw new IllegalArgumentException("addr == null");
		}

		if (addr.isLoopbackAddress()) {
			return true;
		}
		// Each call enumerates all interfaces again; isLocalAddressCached takes an array fetched
		// once instead.
		return isLocalAddress(addr,getLocalAddresses());
	}

	/**
	 * ローカルアドレスを引数にキャッシュしておくタイプ
	 */
	public static boolean isLocalAddressCached(InetAddress addr, InetAddress[] localAddresses) {
		if (addr == null) {
			throw new IllegalArgumentException("addr == null");
		}

		if (addr.isLoopbackAddress()) {
			return true;
		}
		return isLocalAddress(addr,localAddresses);
	}

	private static boolean isLocalAddress(InetAddress addr, InetAddress[] localAddresses) {
		if (localAddresses == null || localAddresses.length == 0) {
			return false;
		}

		for (int i = 0;i < localAddresses.length; i++) {
			// InetAddress.equals compares the address, not the host name.
			if (addr.equals(localAddresses[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * ローカルアドレスを取得.
	 * @param  number アドレスの番号　0～n
	 */
	public static InetAddress getLocalAddress(int number) {
		if (number < 0) {
			return null;
		}
		InetAddress[] localAddresses = getLocalAddresses();
		// Indexes follow the order of getLocalAddresses; a number past its end gives null.
		if (number >= localAddresses.length) {
			return null;
		}

		return localAddresses[number];
	}

	/**
	 * ローカルアドレスのIPVersionを取得する。
	 */
	public static int getIpVersion(InetAddress bindAddress) {
		// アドレス指定がある
		if (bindAddress instanceof Inet4Address) {
			return 4;
		} else if (bindAddress instanceof Inet6Address) {
			return 6;
		}
		// それ以外の場合はローカルホストのバージョンを返す
		return InetAddressUtils.getIpVersion();
	}

	/**
	 * ローカルホストのipアドレスのバージョンを返す。
	 * @return -1 unknown 4: IPv4, 6: IPv6
	 */
	public static int getIpVersion() {
		int ipVersion = -1;
		try {
			InetAddress local = InetAddress.getLocalHost();
			if (local != null) {
				if (local instanceof Inet6Address) {
					ipVersion = 6;
				} else if (local instanceof Inet4Address) {
					ipVersion = 4;
				}
			}
		} catch (UnknownHostException ignore) {
			// ignore
		}
		return ipVersion;
	}

	/**
	 * デフォルトブロードキャストアドレスをセットに追加する<br>
	 * socketAddress に指定したIPアドレスを含むインターフェースだけから取得する。
	 * @param addressSet 対象のセット
	 * @param limitedBr 限定ブロードキャストも追加する [255.255.255.255]
	 * @param directedBr 指向ブロードキャストも追加する
	 */
	public static void addDefaultBroadcastAddress(
			InetSocketAddress socketAddress,
			Set addressSet,
			boolean limitedBr,
			boolean directedBr)
	throws SocketException
	{
		InetAddress bindAddress = socketAddress.getAddress();
		int port = socketAddress.getPort();
		if (RuntimeUtils.isJava16Above() && directedBr) {
			if (bindAddress == null || isDefaultRoute(bindAddress) || bindAddress.isAnyLocalAddress()) {
				// アドレス指定がないので、すべてのインターフェースのアドレスを取得する
				Enumeration enu = NetworkInterface.getNetworkInterfaces();
				while (enu.hasMoreElements()) {
					NetworkInterface ni = (NetworkInterface) enu.nextElement();
					collectBroadcastAddressFromNI(ni, port, addressSet);
				}
			} else {
				// 待ち受け指定があるので,１つのインタフェースだけ調べる
				NetworkInterface ni = NetworkInterface.getByInetAddress(bindAddress);
				if (ni != null) {
					collectBroadcastAddressFromNI(ni, port, addressSet);
				}
			}
		}

		// The limited broadcast is added regardless of directedBr and of the Java check, on the
		// same port.
		if (limitedBr) {
			// 限定ブロードキャストを追加
			addressSet.add(new InetSocketAddress("255.255.255.255", port));
		}
	}

	/**
	 * 0.0.0.0 のアドレスは、wildcardアドレスを表す場合と、デフォルト経路の意味で使われる場合があるので調べる。
	 */
	static boolean isDefaultRoute(InetAddress addr) {
		// Only an IPv4 all-zero address counts; the IPv6 :: returns false here but is still caught
		// by isAnyLocalAddress in the caller.
		byte[] bytes = addr.getAddress();
		return (addr instanceof Inet4Address &&
				bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 0);
	}

	private static void collectBroadcastAddressFromNI(
			NetworkInterface ni, int port, Set addressSet)
	throws SocketException
	{
		// Down and loopback interfaces add nothing.
		if (!ni.isUp() || ni.isLoopback()) {
			return;
		}

		// InetAddressに紐付けられたInterfaceAddressを列挙
		// ブロードキャストアドレス（指向性）が存在してれば追加する

		List iaddrs = ni.getInterfaceAddresses();
		for (int i = 0; i < iaddrs.size(); i++) {
			InterfaceAddress iaddr = (InterfaceAddress) iaddrs.get(i);
			InetAddress br = iaddr.getBroadcast();
			// InterfaceAddress.getBroadcast returns null for IPv6 addresses, so only IPv4
			// broadcasts are added, and the Set merges repeats of the same broadcast and port.
			if (br != null) {
				AppLogger.info(iaddr.getAddress().toString() +
						"->" + iaddr.getBroadcast() +
						" " + iaddr.getNetworkPrefixLength());
				addressSet.add(new InetSocketAddress(br, port));
			}
		}
	}

	/**
	 * 表示名の文字化け対策に使う文字セット
	 */
	private static final Charset iso8859_1 = Charset.forName("ISO-8859-1");

	public static String getDisplayName(NetworkInterface ni) {
		if (RuntimeUtils.isJava16Above()) {
			// Each char of the display name is turned back into one ISO-8859-1 byte and the bytes
			// are decoded with the platform default charset.
			return new String(ni.getDisplayName().getBytes(iso8859_1));
		}
		try {
			// Same conversion through the charset-name overload, which declares
			// UnsupportedEncodingException.
			return new String(ni.getDisplayName().getBytes(iso8859_1.name()));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * すべてのネットワークインターフェースのローカルアドレスを取得する
	 */
	public static InetAddress[] getLocalAddresses() {
		ArrayList list = new ArrayList();
		try {
			Enumeration enu = NetworkInterface.getNetworkInterfaces();

			// Every address of every interface is collected, including those of down and loopback
			// interfaces; a null enumeration or a SocketException gives an empty array.
			if (enu == null) {
				return new InetAddress[0];
			}

			while(enu.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) enu.nextElement();
				Enumeration enu2 = ni.getInetAddresses();
				while(enu2.hasMoreElements()) {
					list.add(enu2.nextElement());
				}
			}
			return (InetAddress[])list.toArray(new InetAddress[list.size()]);
		} catch (SocketException e) {
			return new InetAddress[0];
		}
	}

	/**
	 * アドレスの値を取得する
	 */
	public static long getAddressValue(InetAddress addr) {
		long result = 0;
		byte[] bytes = addr.getAddress();
		for (int i = 0;i < bytes.length; i++) {
			result = result ^ ((long)bytes[i] << (i % 8) * 8);
		}
		if (bytes.length <= 4) {
			// ipv4
			result = result << 32;
		}
		return result;
	}
}
