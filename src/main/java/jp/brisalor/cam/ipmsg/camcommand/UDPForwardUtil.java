/*
 * Carries a Java object inside a UDP packet as XMLEncoder text, and reads it back. forwardObj
 * serializes the object, puts the UTF-8 XML in the packet data under the given command name and
 * sends it with UDPSecureSend.sendSurely, returning that result or "9" on any failure. recvObj
 * decodes the packet data and returns the first object in it.
 */
package jp.brisalor.cam.ipmsg.camcommand;

import app.common.ErrorHandler;
import app.util.BeanUtil;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPSecureSend;

/**
 * UDPパケットへ乗せるための簡易ユーティリティ
 */
public class UDPForwardUtil {

	public static String forwardObj(InetSocketAddress address, 
			String commandName, Object object, int retrayCount) {
		// Uses 15 as the timeout argument.
		return forwardObj(address, commandName, object, retrayCount, 15);
	}
	
	public static String forwardObj(InetSocketAddress address, 
			String commandName, Object object, int retrayCount, int timeoutseq) {
		XMLEncoder enc = null;
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		try {
			enc = new XMLEncoder(bs);
			enc.writeObject(object);
			// The encoder is closed before the buffer is read because XMLEncoder writes the end of
			// the document on close.
			enc.flush();
			enc.close();

			Packet p = new Packet();
			p.setPacketNumber();
			p.setData(bs.toString("UTF-8"));
			
			p.addCAMCmdName(commandName);
			UDPSecureSend s = new UDPSecureSend();
			return s.sendSurely(p, address, retrayCount, timeoutseq);
		} catch(Exception e) {
			ErrorHandler.dispose(e);
			return "9";
		} finally {
			if (bs != null) {
				try {
					bs.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public static Object recvObj(Packet pack) throws Exception  {
		XMLDecoder dec = null;
		try {
			String s = pack.getData();
			dec = BeanUtil.newXMLDecoder(s.getBytes("UTF-8"));
			Object receiveObj = dec.readObject();
			return receiveObj;
		} finally {
			if (dec != null) dec.close();
		}
	}
	
}
