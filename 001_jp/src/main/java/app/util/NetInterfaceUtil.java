/*
 * Wraps java.net interface queries and IPv4 mask arithmetic, passing addresses and masks as raw
 * byte arrays. getSubnetMask turns a prefix length into four mask bytes and getMasklen turns a
 * dotted mask back into a length. getNetworkAddress, getBroadcast and isSameNetworkAddress combine
 * address and mask bytes position by position. allNetworkInterface feeds the index-based lookups
 * and the print helpers, which write interface details to standard output; nothing is kept between
 * calls.
 */
package app.util;

import app.common.ErrorHandler;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class NetInterfaceUtil {

	private static final Logger logger = Logger
			.getLogger(NetInterfaceUtil.class.getName());
	
	public static void main(String[] args) {
		
		try {		
			InetAddress address=InetAddress.getByName("192.168.0.0");
			System.out.println(getBroadcast(address, getSubnetMask(getMasklen("255.255.255.0"))));
			
			List list=allNetworkInterface();
			for(int i=0;i<list.size();i++){
				NetworkInterface netInterface=(NetworkInterface) list.get(i);
				List nlist=netInterface.getInterfaceAddresses();
				Iterator it=nlist.iterator();
				while(it.hasNext()){
					InterfaceAddress ia=(InterfaceAddress) it.next();
					InetAddress addres=ia.getAddress();
					if(addres instanceof Inet4Address){
						System.out.println(" Address = " + addres);
						System.out.println(" Broadcast = " + ia.getBroadcast());
						System.out.println(" Network prefix length = " + ia.getNetworkPrefixLength());
						System.out.println(" Network prefix length = " + ia.getBroadcast());
						System.out.println("");					
					}
				}
			}	
				
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * Returns the interfaces the OS reports, or null when the lookup throws SocketException;
	 * callers in this class use the result directly, so that case becomes a NullPointerException
	 * there.
	 */
	public static List allNetworkInterface(){
		
			try {
				return Collections.list(NetworkInterface.getNetworkInterfaces());
			} catch (SocketException e) {
				e.printStackTrace();
			}
			return null;		
	}
	
	/**
	 * All three strings go through InetAddress.getByName, so host names are resolved too and an
	 * unresolvable one throws UnknownHostException.
	 */
	public static boolean isSameNetworkAddress(String sourceAddr, String destAddrStr, String subnetMask)
			throws UnknownHostException {
		return isSameNetworkAddress(InetAddress.getByName(sourceAddr), InetAddress.getByName(destAddrStr),
				InetAddress.getByName(subnetMask).getAddress());
	}
	
	public static boolean isSameNetworkAddress(InetAddress sourceAddr, InetAddress destAddr, byte[] subnetMask) {
		byte[] sourceAddressB=sourceAddr.getAddress();
		byte[] destAddressB=destAddr.getAddress();
		for(int i=0;i<subnetMask.length;i++){
			int sret=subnetMask[i] & sourceAddressB[i];
			int dret=subnetMask[i] & destAddressB[i];
			if(sret!=dret){
				return false;
			}
		}
		return true;
	}
	
	public static InetAddress getNetworkAddress(String addrStr, String maskStr) throws UnknownHostException {
		InetAddress address=InetAddress.getByName(addrStr);
		return getNetworkAddress(address, InetAddress.getByName(maskStr).getAddress());
	}
	
	/**
	 * Wraps the checked UnknownHostException in a RuntimeException.
	 */
	public static InetAddress getNetworkAddress(String addrStr, byte[] subnetMask) {
		try {
			return getNetworkAddress(InetAddress.getByName(addrStr), subnetMask);
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}

	public static InetAddress getNetworkAddress(InetAddress addr, byte[] subnetMask) {
		try {
		byte bb[] = addr.getAddress();
		for (int i = 0; i < subnetMask.length; i++) {
			int iii = subnetMask[i] & bb[i];
			bb[i] = (byte) iii;
		}
		InetAddress iadd = InetAddress.getByAddress(bb);		
		return iadd;
		}catch (Exception e) {
			ErrorHandler.dispose(e);
		}
		return null;
	}
	
	public static InetAddress getBroadcast(InetAddress addr, byte[] subnetMask) {
		try {
		byte bb[] = addr.getAddress();
		for (int i = 0; i < subnetMask.length; i++) {
			int b=(bb[i] | ~subnetMask[i]) & 0xff;
			
			bb[i] = (byte) b;			
		}
		InetAddress iadd = InetAddress.getByAddress(bb);		
		return iadd;
		}catch (Exception e) {
			ErrorHandler.dispose(e);
		}
		return null;
	}

	/**
	 * Takes the interface at list position 1 and its address at the given index, then applies that
	 * address's own prefix length; too few entries raise IndexOutOfBoundsException.
	 */
	public static InetAddress getNetworkAddress(int index) {
		NetworkInterface netInterface=(NetworkInterface) allNetworkInterface().get(1);
		List list=netInterface.getInterfaceAddresses();
		InterfaceAddress address=(InterfaceAddress) list.get(index);
		int masklen=address.getNetworkPrefixLength();
		return getNetworkAddress(address.getAddress(), getSubnetMask(masklen));
	}

	/**
	 * A masklen above 32 or below 0 makes Arrays.fill throw.
	 */
	public static byte[] getSubnetMask(int masklen) {
		byte[] maskbit=new byte[32];
		Arrays.fill(maskbit, 0, masklen, (byte)1);
		// Arrays.toString gives text like "[1, 1, 0]"; with brackets and ", " separators removed,
		// s holds 32 binary digits.
		String s=Arrays.toString(maskbit);
		
		s=StringUtil.replace(s,"[","");
		s=StringUtil.replace(s,"]","");
		s=StringUtil.replace(s,", ","");
		
		int len=8;
		int p=0;
				
		byte[] subnetMask=new byte[4];
		
		// Parses four 8-digit slices in base 2. For masklen 24: 11111111 three times, then
		// 00000000, giving 255, 255, 255, 0; the cast stores 255 as byte -1, still 255 as an
		// address byte.
		for(int i=0;i<subnetMask.length;i++){			
			String sub=s.substring(p,len);
			int in= Integer.parseInt(sub,2);
			subnetMask[i]=(byte) in;
			
			p=p+8;
			len=len+8;
		}
		return subnetMask;		
	}

	public static int getMasklen(String maskStr) throws UnknownHostException {
		InetAddress address=InetAddress.getByName(maskStr);
		String maskStrB=toBinaryString(address);
		
		return StringUtil.countMatches(maskStrB,"1");	
	}

	public static String toBinaryString(InetAddress address) {
		StringBuffer buffer=new StringBuffer();
		byte[] baddress=address.getAddress();
		for(int i=0;i<baddress.length;i++){
			// Masking with 0xFF makes bytes unsigned, so 255 prints as 11111111 rather than a
			// 32-bit two's-complement string; the padding keeps every group 8 wide.
			int ret=baddress[i] & 0xFF;
			String binary=Integer.toBinaryString(ret);
			binary=StringUtil.lpad(binary, 8, "0");
			buffer.append(binary);
						
			if(i!=baddress.length-1){
				buffer.append(".");	
			}
		}
		
		return buffer.toString();
	}

	/**
	 * Same lookup as getNetworkAddress(int), returning the prefix length itself.
	 */
	public static int getMasklen(int index) {
		NetworkInterface netInterface=(NetworkInterface) allNetworkInterface().get(1);
		List list=netInterface.getInterfaceAddresses();
		InterfaceAddress address=(InterfaceAddress) list.get(index);
		int masklen=address.getNetworkPrefixLength();
		
		return masklen;
	}

	/**
	 * あるネットワークインターフェイスについての、ネットワークインターフェース名やIPアドレスなど、詳細情報を表示します
	 */
	  public static void showInterfaceDetail(NetworkInterface netInterface)
	  {
	    try
	    {
	      //インターフェイス名の取得
	      System.out.println("Name: " + netInterface.getName() );
	      //インターフェイス表示名の取得
	      System.out.println("Display Name: " + netInterface.getDisplayName() );

	      //InterfaceAddressの取得
	      List addresses = netInterface.getInterfaceAddresses();
	      for(int i = 0;i < addresses.size();i++)
	      {
	        System.out.println("Address: ");
	        //IPアドレスの取得
	        System.out.println("  Address: " + ((InterfaceAddress)addresses.get(i)).getAddress());
	        //ブロードキャストアドレスの取得
	        System.out.println("  Broadcast: " + ((InterfaceAddress)addresses.get(i)).getBroadcast());
	        //ネットワーク部分のビット長の取得
	        System.out.println("  Prefix Length: " + ((InterfaceAddress)addresses.get(i)).getNetworkPrefixLength());
	      }

	      Enumeration subInterfaces = netInterface.getSubInterfaces();
	      while (subInterfaces.hasMoreElements())
	      {
	        //サブインターフェイス名の取得
	        System.out.println("Sub Interface: " + ((NetworkInterface) subInterfaces.nextElement()).getDisplayName());
	      }
	      //上位レイヤーネットワークインターフェイスの取得
	      NetworkInterface parent = netInterface.getParent();
	      // getParent is null for an interface that is not a subinterface.
	      if (parent != null)
	      {
	        //上位レイヤーネットワークインターフェイス表示名の取得
	        System.out.println("Parent Interface: " + parent.getDisplayName());
	      }

	      //稼働状態の取得
	      System.out.println("起動: " + (netInterface.isUp() ? "YES" : "NO"));
	      //ループバック状態の取得
	      System.out.println("ループバック: " + (netInterface.isLoopback() ? "YES" : "NO"));
	      //PPP状態の取得
	      System.out.println("PPP: " + (netInterface.isPointToPoint() ? "YES" : "NO"));
	      //マルチキャスト対応状況の取得
	      System.out.println("マルチキャスト: " + (netInterface.supportsMulticast() ? "可" : "不可"));

	      byte hwAddress[] = netInterface.getHardwareAddress();
	      if (hwAddress != null)
	      {
	        System.out.print("MAC アドレス: ");
	        for(int i = 0;i < hwAddress.length;i++)
	        {
	        }
	        System.out.println();
	      }
	      //MTUの取得
	      System.out.println("MTU: " + netInterface.getMTU());
	      //仮想インタフェースの取得
	      System.out.println("仮想インタフェース: " + (netInterface.isVirtual() ? "YES" : "NO"));

	      System.out.println();
	    }
	    catch(Exception e)
	    {
	      // A SocketException ends the listing for this interface only; the method returns
	      // normally.
	      e.printStackTrace();
	    }
	  }
	  
	  /**
	   * A null list from allNetworkInterface causes a NullPointerException here.
	   */
	  public static void showAll()
	  {		  
		List list=allNetworkInterface();
			for(int i=0;i<list.size();i++){
				NetworkInterface netInterface=(NetworkInterface)list.get(i);
				showInterfaceDetail(netInterface);
			}	      
	  }

	  public static NetworkInterface getNetworkInterface(int index)
	  {		  
		return (NetworkInterface) allNetworkInterface().get(index);  	      
	  }


	  /**
	   * Reads the enumeration directly, so a SocketException reaches the caller instead of
	   * becoming null.
	   */
	  public static void printAll() throws Exception {
		    Enumeration en = NetworkInterface.getNetworkInterfaces();
		    while(en.hasMoreElements()) {
		      NetworkInterface ni = (NetworkInterface) en.nextElement();
		      printParameter(ni);
		    }
		  }

		  public static void printParameter(NetworkInterface ni) throws SocketException {
		    System.out.println(" Name = " + ni.getName());
		    System.out.println(" Display Name = " + ni.getDisplayName());
		    System.out.println(" Is up = " + ni.isUp());
		    System.out.println(" Support multicast = " + ni.supportsMulticast());
		    System.out.println(" Is loopback = " + ni.isLoopback());
		    System.out.println(" Is virtual = " + ni.isVirtual());
		    System.out.println(" Is point to point = " + ni.isPointToPoint());
		    // Arrays.toString prints "null" when there is no hardware address.
		    System.out.println(" Hardware address = " + Arrays.toString(ni.getHardwareAddress()));
		    System.out.println(" MTU = " + ni.getMTU());

		    System.out.println("\nList of Interface Addresses:");
		    List list = ni.getInterfaceAddresses();
		    Iterator it = list.iterator();

		    while(it.hasNext()) {
		      InterfaceAddress ia = (InterfaceAddress) it.next();
		      System.out.println(" Address = " + ia.getAddress());
		      System.out.println(" Broadcast = " + ia.getBroadcast());
		      System.out.println(" Network prefix length = " + ia.getNetworkPrefixLength());
		      System.out.println("");
		    }
		  }

}
