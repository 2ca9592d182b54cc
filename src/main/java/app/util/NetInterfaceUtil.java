/*
 * Collects the local machine's IPv4 addresses with their subnet masks and broadcast addresses, and
 * offers mask arithmetic to test whether an address lies on a local network. getEnableIPAddresses
 * builds the table once and caches it in allIPAddresses. On Windows it starts from
 * getBindableAddresses and reads each mask from ipconfig output via getSubnetMask(String);
 * elsewhere it walks NetworkInterface entries and turns prefix lengths into masks via
 * getSubnetMask(int). isSameNetworkUser checks a remote address against every cached entry with
 * isSameNetworkAddress. The remaining methods print interface details to standard output.
 */
package app.util;

import app.common.ErrorHandler;
import app.util.logging.LoggerMan;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * ネットワークインターフェース関連のユーティリティ
 */
public class NetInterfaceUtil {

	private static final Logger logger = Logger.getLogger(NetInterfaceUtil.class.getName());

	/**
	 * 'subnetMask'は8bitずつのサブネットマスクをbyteにしたものです。
	 */
	public static class IPConfig {
		/**
		 * One local address; on the Windows path it is resolved from a literal address string, on
		 * the other path it is taken straight from the interface.
		 */
		public InetAddress address;
		public byte[] subnetMask;
		/**
		 * Computed from address and mask on Windows; taken from InterfaceAddress.getBroadcast on
		 * the other path, which may be null.
		 */
		public InetAddress broadcast;

		@Override
		public String toString() {
			return "addr:" + this.address + " bcast:" + this.broadcast + " netmask:" + getSubnetMaskStr();
		}

		public String getSubnetMaskStr() {
			return getSubnetMask(this.subnetMask);
		}
	}

	/**
	 * Cache filled by the first getEnableIPAddresses call and then returned as is; nothing here
	 * clears it, so interface changes after that call are not seen.
	 */
	public static LinkedHashMap<String, IPConfig> allIPAddresses = null;

	/**
	 * Synchronized so concurrent first calls build the table once; later calls return the same map
	 * instance.
	 */
	public synchronized static LinkedHashMap<String, IPConfig> getEnableIPAddresses() {

		if (allIPAddresses != null) {
			return allIPAddresses;
		}

		LinkedHashMap<String, IPConfig> tempMap = new LinkedHashMap<String, IPConfig>();
		// Null here means the local host name could not be resolved; it becomes an empty array so
		// the loops below simply do nothing.
		String[] addrs = getBindableAddresses();
		if (addrs == null)
			addrs = new String[0];

		// forWindows
		if (RuntimeUtils.isWindows()) {
			for (String addr : addrs) {
				IPConfig ipc = new IPConfig();
				try {
					ipc.address = InetAddress.getByName(addr);
					String mask = getSubnetMask(ipc.address.getHostAddress());
					ipc.subnetMask = InetAddress.getByName(mask).getAddress();
					InetAddress broadcast = getBroadcast(InetAddress.getByName(ipc.address.getHostAddress()),
							ipc.subnetMask);
					ipc.broadcast = broadcast;
					// Keyed by address text, so a repeated address keeps only the last IPConfig
					// put.
					tempMap.put(ipc.address.getHostAddress(), ipc);
				} catch (UnknownHostException e) {
					ErrorHandler.dispose(e);
				}
			}
		}
		// forMacLinux
		else {
			java.util.List<NetworkInterface> list = allNetworkInterface();
			for (int i = 0; i < list.size(); i++) {
				NetworkInterface netInterface = list.get(i);
				if (netInterface.isVirtual()) {
					continue;
				}
				// Each interface can carry several addresses; only non-loopback IPv4 ones are kept
				// below.
				java.util.List nlist = netInterface.getInterfaceAddresses();
				for (Iterator it = nlist.iterator(); it.hasNext();) {
					InterfaceAddress ia = (InterfaceAddress) it.next();
					try {
						if (ia != null) {
							InetAddress addres = ia.getAddress();
							if (ia.getAddress().isLoopbackAddress()) {
							} else if (addres instanceof Inet4Address) {
								IPConfig ipc = new IPConfig();
								ipc.address = addres;
								ipc.broadcast = ia.getBroadcast();
								// mask分
								int len = ia.getNetworkPrefixLength();
								// A length of -1 or 128 cannot form an IPv4 mask here, so it falls
								// back to a /24.
								if (len == -1 || len == 128)
									len = 24;
								try {
									// Lengths outside 0 to 32 make Arrays.fill throw, which the
									// catch maps to a /24 as well.
									ipc.subnetMask = getSubnetMask(len);
								}
								catch (Exception e) {
									// 想定外のmaskが抜けてくる場合も考え24にしておく
									ipc.subnetMask = getSubnetMask(24);
								}
								tempMap.put(ipc.address.getHostAddress(), ipc);
							}
						}
					}
					catch (Exception e) {
						// A failure on one address is logged and the loop goes on with the next.
						LoggerMan.getLogger().warning(e.toString());
					}
				}
			}
		}

		// キーの値でソート(192.168.56.1は末尾)
		List<String> entries = new ArrayList<String>(tempMap.keySet());
		Collections.sort(entries, new Comparator<String>() {
			@Override
			public int compare(String entry1, String entry2) {
				if (entry1.equals("192.168.56.1")) {
					return 1;
				}
				if (entry2.equals("192.168.56.1")) {
					return -1;
				}
				return entry1.compareTo(entry2);
			}
		});

		// On macOS the order is replaced by each address's position in getBindableAddresses;
		// addresses missing from that list go to the end.
		if (RuntimeUtils.isMac()) {
			final ArrayList ips = new ArrayList(Arrays.asList(addrs));
			Collections.sort(entries, new Comparator<String>() {
				public int compare(String entry1, String entry2) {
					int index1 = ips.indexOf(entry1);
					int index2 = ips.indexOf(entry2);
					if (index1 == -1) {
						return 1;
					}
					if (index2 == -1) {
						return -1;
					}
					return index1 - index2;
				}
			});
		}

		// Rebuilt as a LinkedHashMap so the sorted key order is kept when callers iterate it.
		allIPAddresses = new LinkedHashMap<String, IPConfig>();
		for (String ip : entries) {
			final IPConfig config = tempMap.get(ip);
			// Checks CONFIG but logs at FINE, so the entry is only printed when FINE is enabled
			// too.
			if (logger.isLoggable(Level.CONFIG))
				logger.fine(config.toString());
			allIPAddresses.put(ip, config);
		}

		return allIPAddresses;
	}

	// bind出来るIPを列挙する
	public static String[] getBindableAddresses() {
		try {
			// Resolves the local host name and keeps only its IPv4 results, in resolver order; an
			// unresolvable name returns null, not an empty array.
			InetAddress addr = InetAddress.getLocalHost();
			InetAddress[] local = InetAddress.getAllByName(addr.getHostName());

			ArrayList localAddresses = new ArrayList();
			for (int i = 0; i < local.length; i++) {
				if (local[i] instanceof Inet4Address) {
					String addresses = local[i].getHostAddress();
					if ((local.length > 1) && (addresses.startsWith("0:0:0:0"))) {
						// Ignore what we think might be an IPv6 address
					} else {
						localAddresses.add(addresses);
					}
				}
			}
			return (String[]) localAddresses.toArray(new String[0]);

		} catch (UnknownHostException e) {
			return null;
		}
	}

	public static boolean isSameNetworkUser(InetAddress adder) {
		try {
			LinkedHashMap<String, NetInterfaceUtil.IPConfig> allIPAddresses = NetInterfaceUtil.getEnableIPAddresses();
			for (IPConfig ipconfig : allIPAddresses.values()) {
				// The first local network that contains the address ends the search with true.
				boolean ret = isSameNetworkAddress(ipconfig.address, adder, ipconfig.subnetMask);
				if (ret) {
					return true;
				}
			}
		} catch (Exception e) {
			// Any failure, e.g. while building the address table, counts as same network.
			System.out.println(e.toString());
			// 例外の場合は同一ネットワークとしておく
			return true;
		}
		return false;
	}

	// 文字列アドレスでのサブネットマスクと対象アドレスが同一ネットワークかの判定
	public static boolean isSameNetworkAddress(String sourceAddr, String destAddrStr, String subnetMask)
			throws UnknownHostException {
		// All three strings go through InetAddress.getByName, so each must be a literal address or
		// a resolvable name.
		return isSameNetworkAddress(InetAddress.getByName(sourceAddr), InetAddress.getByName(destAddrStr),
				InetAddress.getByName(subnetMask).getAddress());
	}

	//サブネットマスクと対象アドレスが同一ネットワークかの判定
	public static boolean isSameNetworkAddress(InetAddress sourceAddr, InetAddress destAddr, byte[] subnetMask) {
		byte[] sourceAddressB = sourceAddr.getAddress();
		byte[] destAddressB = destAddr.getAddress();
		for (int i = 0; i < subnetMask.length; i++) {
			int sret = subnetMask[i] & sourceAddressB[i];
			int dret = subnetMask[i] & destAddressB[i];
			if (sret != dret) {
				return false;
			}
		}
		return true;
	}

	/**
	 * ネットワークアドレスを返します
	 * @param addrStr
	 * @param maskStr
	 * @return
	 * @throws UnknownHostException
	 * @see #getNetworkAddress(String, byte[])
	 */
	public static InetAddress getNetworkAddress(String addrStr, String maskStr) throws UnknownHostException {
		InetAddress address = InetAddress.getByName(addrStr);
		// Resolves the mask text to its raw bytes before the byte-wise AND.
		return getNetworkAddress(address, InetAddress.getByName(maskStr).getAddress());
	}

	/**
	 * ネットワークアドレスを返します
	 * @param addrStr
	 * @param subnetMask
	 * @return
	 */
	public static InetAddress getNetworkAddress(String addrStr, byte[] subnetMask) {
		try {
			return getNetworkAddress(InetAddress.getByName(addrStr), subnetMask);
		} catch (UnknownHostException e) {
			// Wraps the checked UnknownHostException so callers need not declare it.
			throw new RuntimeException(e);
		}
	}

	/**
	 * ネットワークアドレスを返します
	 * @param addr
	 * @param subnetMask
	 * @return
	 */
	public static InetAddress getNetworkAddress(InetAddress addr, byte[] subnetMask) {
		try {
			byte[] localAddr = addr.getAddress();
			for (int i = 0; i < subnetMask.length; i++) {
				int iii = subnetMask[i] & localAddr[i];
				localAddr[i] = (byte) iii;
			}
			InetAddress iadd = InetAddress.getByAddress(localAddr);
			return iadd;
		} catch (Exception e) {
			ErrorHandler.dispose(e);
			// Any failure is passed to ErrorHandler and null is returned, so callers must expect
			// null.
			return null;
		}
	}

	/**
	 * ブロードキャストアドレスを返します
	 * @param addr
	 * @param subnetMask
	 * @return
	 */
	public static InetAddress getBroadcast(InetAddress addr, byte[] subnetMask) {
		try {
			byte[] localAddr = addr.getAddress();
			for (int i = 0; i < subnetMask.length; i++) {
				int b = (localAddr[i] | ~subnetMask[i]) & 255;
				localAddr[i] = (byte) b;
			}
			InetAddress iadd = InetAddress.getByAddress(localAddr);
			return iadd;
		} catch (Exception e) {
			ErrorHandler.dispose(e);
			return null;
		}
	}

	/**
	 * Cached ipconfig output shared by getSubnetMask(String) calls and cleared by the task
	 * scheduled on first read.
	 */
	private static String ipconfigOut;

	/**
	 * アドレスからsubnetMask取得
	 * @param address
	 * @return subnetMask取得
	 */
	public synchronized static String getSubnetMask(String address) {
		String subnet = "";
		try {
			int maskIndex = -1;
			// ipconfig runs once per cache period, not once per address; the task passed to
			// runLater empties the cache after that delay.
			if (ipconfigOut == null) {
				ipconfigOut = ProcessUtil.readCmd("ipconfig");
				RuntimeUtils.runLater(new Runnable() {
					public void run() {
						// 時間が経過したら更新される
						ipconfigOut = null;
					}
				}, 20);
			}

			// Splits on both CR and LF so Windows line endings leave no empty tokens.
			StringTokenizer tokenicer = new StringTokenizer(ipconfigOut, "\n\r");
			while (tokenicer.hasMoreElements()) {
				String line = tokenicer.nextToken();
				// The first line that contains the address as a whole token is taken.
				if (!line.matches(".*(?<![0-9.])" + Pattern.quote(address) + "(?![0-9.]).*"))
					continue;
				// The mask is expected on the line right after the address; if the address is on
				// the last line, nextToken throws and the catch returns /24.
				final String maskLine = tokenicer.nextToken();
				maskIndex = maskLine.indexOf("255.");
				if (maskIndex != -1) {
					subnet = maskLine;
					break;
				}
			}
			subnet = subnet.substring(maskIndex);
			subnet = subnet.trim();
			// A host-only mask is widened to 255.255.255.0.
			if ("255.255.255.255".equals(subnet))
				subnet = "255.255.255.0";
		}
		catch (Exception e) {
			// ipconfigのせいで起こる問題は一旦無視
			subnet = "255.255.255.0";
		}
		return subnet;
	}

	public static byte[] getSubnetMask(int masklen) {
		// Builds a 32-entry bit array with the first masklen entries set to 1, then reads it back
		// eight bits at a time. Example: 20 gives 255.255.240.0.
		byte[] maskbit = new byte[32];
		Arrays.fill(maskbit, 0, masklen, (byte) 1);
		String s = Arrays.toString(maskbit);
		s = StringUtil.replace(s, "[", "");
		s = StringUtil.replace(s, "]", "");
		s = StringUtil.replace(s, ", ", "");
		int len = 8;
		int p = 0;
		byte[] subnetMask = new byte[4];
		for (int i = 0; i < subnetMask.length; i++) {
			String sub = s.substring(p, len);
			// Parses one octet of the binary text, e.g. "11110000" gives 240.
			final int in = Integer.parseInt(sub, 2);
			subnetMask[i] = (byte) in;
			p += 8;
			len += 8;
		}
		return subnetMask;
	}

	public static String getSubnetMask(byte[] subnetMask) {
		if (subnetMask == null)
			return "unknow";
		return StringUtil.byteToString(subnetMask, ".");
	}

	public static int getMasklen(String maskStr) throws UnknownHostException {
		InetAddress address = InetAddress.getByName(maskStr);
		String maskStrB = NetInterfaceUtil.toBinaryString(address);
		return StringUtil.countMatches(maskStrB, "1");
	}

	public static String toBinaryString(InetAddress address) {
		StringBuffer buffer = new StringBuffer();
		byte[] baddress = address.getAddress();
		for (int i = 0; i < baddress.length; i++) {
			int ret = baddress[i] & 255;

			String binary = Integer.toBinaryString(ret);
			// Left-pads each octet to eight digits, so 5 becomes "00000101" and the bit positions
			// line up.
			binary = StringUtil.lpad(binary, 8, "0");
			buffer.append(binary);
			if (i != baddress.length - 1)
				buffer.append(".");
		}
		return buffer.toString();
	}

	public static int getMasklen(int index) {
		// Always reads from the interface at position 1 of the enumeration; index picks one of its
		// addresses.
		NetworkInterface interface1 = (NetworkInterface) allNetworkInterface().get(1);
		java.util.List list = interface1.getInterfaceAddresses();
		InterfaceAddress address = (InterfaceAddress) list.get(index);
		int masklen = address.getNetworkPrefixLength();
		return masklen;
	}

	public static void showInterfaceDetail(NetworkInterface netInterface) {
		try {
			System.out.println("Name: " + netInterface.getName());
			System.out.println("Display Name: " + netInterface.getDisplayName());

			java.util.List addresses = netInterface.getInterfaceAddresses();
			for (int i = 0; i < addresses.size(); i++) {
				System.out.println("Address: ");
				System.out.println("  Address: "
						+ ((InterfaceAddress) addresses.get(i)).getAddress());
				System.out.println("  Broadcast: "
						+ ((InterfaceAddress) addresses.get(i)).getBroadcast());
				System.out.println("  Prefix Length: "
						+ ((InterfaceAddress) addresses.get(i)).getNetworkPrefixLength());
			}

			// Lists sub-interfaces by display name, then the parent interface if there is one.
			Enumeration subInterfaces = netInterface.getSubInterfaces();
			while (subInterfaces.hasMoreElements()) {
				System.out.println("Sub Interface: "
						+ ((NetworkInterface) subInterfaces.nextElement()).getDisplayName());
			}

			NetworkInterface parent = netInterface.getParent();
			if (parent != null) {
				System.out.println("Parent Interface: " + parent.getDisplayName());
			}

			System.out.println("起動: " + (netInterface.isUp() ? "YES" : "NO"));
			System.out.println("ループバック: " + (netInterface.isLoopback() ? "YES" : "NO"));
			System.out.println("PPP: " + (netInterface.isPointToPoint() ? "YES" : "NO"));
			System.out.println("マルチキャスト: " + (netInterface.supportsMulticast() ? "可" : "不可"));
			byte[] hwAddress = netInterface.getHardwareAddress();
			if (hwAddress != null) {
				System.out.print("MAC アドレス: ");
				for (int i = 0; i < hwAddress.length; i++) {
				}
				System.out.println();
			}
			System.out.println("MTU: " + netInterface.getMTU());
			System.out.println("仮想インタフェース: " + (netInterface.isVirtual() ? "YES" : "NO"));
			System.out.println();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static NetworkInterface getNetworkInterface(int index) {
		// Indexes the current enumeration order; an index out of range throws
		// IndexOutOfBoundsException.
		return (NetworkInterface) allNetworkInterface().get(index);
	}

	public static void showAll() {
		java.util.List list = allNetworkInterface();
		for (int i = 0; i < list.size(); i++) {
			NetworkInterface netInterface = (NetworkInterface) list.get(i);
			showInterfaceDetail(netInterface);
		}
	}

	public static java.util.List<NetworkInterface> allNetworkInterface() {
		try {
			// A SocketException yields an empty list, so callers loop over nothing.
			return Collections.list(NetworkInterface.getNetworkInterfaces());
		} catch (SocketException e) {
			ErrorHandler.dispose(e);
			return new ArrayList<>();
		}
	}

	/**
	 * すべてのインターフェイスを表示する
	 */
	public static void printAll() throws Exception {
		// Unlike showAll, a SocketException here propagates to the caller.
		Enumeration en = NetworkInterface.getNetworkInterfaces();
		while (en.hasMoreElements()) {
			NetworkInterface ni = (NetworkInterface) en.nextElement();
			printParameter(ni);
		}
	}

	public static void printParameter(NetworkInterface ni) throws SocketException {
		System.out.println("********* Name = " + ni.getName() +
				" ******************");
		System.out.println("DisplayName = " + ni.getDisplayName());
		System.out.println("isUp = " + ni.isUp() + " SupportMulticast = " +
				ni.supportsMulticast());
		System.out.println("isLoopback = " + ni.isLoopback() + " isVirtual = " +
				ni.isVirtual() + " isPointToPoint point = " + ni.isPointToPoint());
		System.out.println("Hardware address = " + Arrays.toString(ni.getHardwareAddress()) +
				"MTU = " + ni.getMTU());
		System.out.println("\n-- List of Interface Addresses:");
		java.util.List list = ni.getInterfaceAddresses();
		for (Iterator it = list.iterator(); it.hasNext();) {
			InterfaceAddress ia = (InterfaceAddress) it.next();
			System.out.println(" Address = " + ia.getAddress());
			System.out.println(" Broadcast = " + ia.getBroadcast());
			System.out.println(" Network prefix length = " +
					ia.getNetworkPrefixLength());
			System.out.println("");
		}
		System.out.println("");
	}

	/**
	 * Prints the resolver-based address list, then the cached interface table, to compare the two
	 * sources.
	 */
	public static void main(String[] args) {
		try {
			for (String string : getBindableAddresses()) {
				System.out.println(string);
			}
			System.out.println("____");
			for (String string : getEnableIPAddresses().keySet()) {
				System.out.println(string);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
