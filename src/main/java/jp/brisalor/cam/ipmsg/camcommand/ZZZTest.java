/*
 * A UDP command whose execute runs RefreshThread.refreshing once and answers "1", plus a main that
 * sends two hand-built text datagrams from local port 2425 to a fixed peer on that port: first a
 * message-style packet, then one whose body sets CAM_COMMAND to this command's name.
 */
package jp.brisalor.cam.ipmsg.camcommand;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

import jp.brisalor.cam.RefreshThread;
import jp.brisalor.cam.ipmsg.Packet;

public class ZZZTest extends AbstractUDPCommand {
	public String execute(Packet pack) {
		try {
			RefreshThread refresher = new RefreshThread();
			// Any exception here is only printed, so the caller gets "1" even when refreshing
			// fails.
			refresher.refreshing();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "1";
	}

	public static void main(String[] args) {
		try {
			DatagramSocket socket = new DatagramSocket(2425, InetAddress.getByName("192.168.50.3"));
			String cmd = "1:" + (Packet.getPacketNumber() - 100000L) +
					":test:test:6291457:test\0test\0messengerId=Chat&Messenger:version=2.50.3";
			send(socket, cmd);
			cmd = "1:" +
					(Packet.getPacketNumber() - 100000L) + ":test:test:153:1269015467:" +
					"test\0test\0CAM_COMMAND="
					+ new ZZZTest().getCommandName();
			send(socket, cmd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void send(DatagramSocket socket, String cmd) throws SocketException,
			IOException {
		// Encoded with the platform default charset, so non-ASCII text depends on JVM settings.
		byte[] data = cmd.getBytes();
		DatagramPacket dp = new DatagramPacket(data, data.length, new InetSocketAddress("192.168.50.4", 2425));
		socket.send(dp);
	}
}
