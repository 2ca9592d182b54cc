/*
 * Resolves the IP address given as the first argument to a host name, printing it with exit status
 * 0, or exiting with status 9 when no name is found.
 */
package jp.brisalor.cam.util;

import java.net.InetAddress;

public class LookupHost {

	public static void main(final String[] args) {
		final String ip = args[0];
		final String hostName = LookupHost.getHostName(ip);
		// When reverse lookup finds no name, InetAddress returns the address text itself, so
		// equality means no name was found.
		if (ip.equals(hostName)) {
			System.exit(9);
		}
		// getHostName returns this sentinel when resolution throws.
		if ("UnknownHost".equals(hostName)) {
			System.exit(9);
		}
		System.out.println(hostName);
		System.exit(0);
	}

	/**
	 * 指定したIPアドレスからホスト名を取得する。
	 * 取得に失敗した場合は"UnknownHost"が返る。
	 *
	 * @param address 変換を行うIPアドレス
	 */
	private static String getHostName(final String address) {
		try {
			final InetAddress iaddress = InetAddress.getByName(address);
			return iaddress.getHostName();
		} catch (final Exception e) {
			e.printStackTrace();
			return "UnknownHost";
		}
	}

}
