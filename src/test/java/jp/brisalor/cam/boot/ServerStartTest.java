package jp.brisalor.cam.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import javax.swing.JMenu;

import org.junit.jupiter.api.Test;

import jp.brisalor.cam.TestClient;
import jp.brisalor.cam.TestServer;
import jp.brisalor.cam.ipmsg.IPMSGConst;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ui.swing.Main;

/**
 * The server starts as the README starts it (boot.Service with cam.isServer=true, workspace = the
 * working folder), shows its server menu and answers the clients' look-up (BR_ENTRY) on port 2425
 * with an ANSENTRY that marks it as the server.
 */
class ServerStartTest {

	@Test
	void serverAnswersTheLookUpOnItsPort() throws Exception {
		Main main = TestServer.start("cam.isServer=true");
		assertNotNull(TestClient.find(main.getJJMenuBar(), JMenu.class, m -> "CAMServer管理(M)".equals(m.getText())));

		Packet answer = null;
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(1000);
			for (int i = 0; i < 20 && answer == null; i++) {
				Packet entry = new Packet();
				entry.setUserGroupName();
				entry.setOrganizationCommand(IPMSGConst.BR_ENTRY);
				entry.setPacketNumber();
				byte[] b = entry.getBytes();
				s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 2425));
				try {
					DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
					s.receive(p);
					Packet got = new Packet(Arrays.copyOf(p.getData(), p.getLength()), (InetSocketAddress) p.getSocketAddress());
					if ((got.getCommand() & IPMSGConst.MASK_COMMAND) == IPMSGConst.ANSENTRY) answer = got;
				} catch (SocketTimeoutException e) {
					// not yet listening
				}
			}
		}
		assertNotNull(answer, "no ANSENTRY from port 2425");
		assertEquals("1", answer.getParam("IS_SERVER"));
		assertTrue(answer.toUser().isServer());
	}
}
