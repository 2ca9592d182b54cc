/*
 * Forwards an object to a peer address as a command packet through UDPSecureSend, and decodes
 * objects from received packets. The shorter forwardObj overloads fill in defaults: 15 for
 * timeoutseq, no key and no extra parameters. forwardObj encodes the object with BeanUtil and
 * passes it to forwardEncodedObj. forwardEncodedObj builds the packet and returns sendSurely's
 * result.
 */
package jp.brisalor.cam.ipmsg.camcommand;

import app.common.ErrorHandler;
import app.util.BeanUtil;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Properties;

import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPSecureSend;

public class UDPForwardUtilZ {
	
	public static String forwardObj(InetSocketAddress address, 
			String commandName, Object object, int retrayCount) {
		return forwardObj(address, commandName, object, retrayCount, 15, null);
	}
	
	public static String forwardObj(InetSocketAddress address, 
			String commandName, Object object, int retrayCount, int timeoutseq, byte[] secretKey) {
		
		return forwardObj(address, commandName, object, retrayCount, 
				timeoutseq, secretKey, null);
	}

	public static String forwardObj(InetSocketAddress address, 
			String commandName, Object object, int retrayCount, int timeoutseq, byte[] secretKey, Properties addparam) {
		
		try {
			return forwardEncodedObj(address, commandName, BeanUtil.encodeObj(object, true, null), 
					retrayCount, timeoutseq, secretKey, addparam);
		} catch(Exception e) {
			ErrorHandler.dispose(e);
			// Any exception from encoding or sending goes to ErrorHandler and is reported as "9".
			return "9";
		}

	}

	public static String forwardEncodedObj(InetSocketAddress address, 
			String commandName, String encodedObject, int retrayCount, 
			int timeoutseq, byte[] secretKey, Properties addparam) {
		
			Packet p = new Packet();
			p.setPacketNumber();
			
			// Each extra parameter is copied onto the packet before the data and the command name
			// are set.
			if(addparam != null) {
				Iterator iter = addparam.keySet().iterator();
				while(iter.hasNext()) {
					String key = (String)iter.next();
					p.addParam(key, addparam.getProperty(key));
				}
			}
			
			p.setData(encodedObject);
			p.addCAMCmdName(commandName);
			UDPSecureSend s = new UDPSecureSend();
			return s.sendSurely(p, address, retrayCount, timeoutseq);

	}

	/**
	 * Decodes the packet data with the same BeanUtil settings used for encoding. Decode failures
	 * are thrown to the caller.
	 */
	public static Object recvObj(Packet pack, byte[] secretKey) throws Exception  {
		
		String s = pack.getData();
		return BeanUtil.decoderObj(s, true, null);
	}
	
}
