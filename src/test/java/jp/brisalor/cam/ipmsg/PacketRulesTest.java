package jp.brisalor.cam.ipmsg;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.brisalor.cam.Startup;
import jp.brisalor.cam.TestClient;
import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;
import jp.brisalor.cam.util.RuntimeUtil;

/** The protocol rules under messaging: packets as SendMessage builds them, refusal, the user list from entry/exit. */
class PacketRulesTest {
	static final InetSocketAddress PEER = new InetSocketAddress("127.0.0.1", 2425);
	static long no = 1000;

	@BeforeAll
	static void start() throws Exception {
		TestClient.start();
		TestClient.waitFor(() -> Startup.isStartingCompleted, 30000);
	}

	/** A datagram of a peer (login@PEERHOST): ver:no:login:host:command:data \0 group \0 params, in the encoding its flag names. */
	static Packet from(String login, long command, String data, String group, String param, InetSocketAddress addr) throws Exception {
		String s = "1:" + no++ + ":" + login + ":peerhost:" + command + ":" + data + "\0" + group + "\0" + param + "\0";
		return new Packet(s.getBytes((command & IPMSGConst.UTF8OPT) != 0 ? "UTF-8" : "Windows-31J"), addr);
	}

	@Test
	void messageParsesBackInBothEncodings() throws Exception {
		ApplicationConfig.getInstance().setEnableUTF8(false);
		// 「～①髙」 exist in MS932 only (not in plain Shift_JIS); Hangul and the emoji in UTF-8 only
		for (long utf8 : new long[] { 0, IPMSGConst.UTF8OPT }) {
			String text = utf8 == 0 ? "一行目\r\n～①髙: 時刻 12:30" : "한국어 😀\r\n２行目: x";
			User to = from("peer" + utf8, IPMSGConst.BR_ENTRY | utf8, "ピア", "", "messengerId=Chat&Messenger", PEER).toUser();
			assertEquals(utf8 != 0, to.isUTF8OPT());
			Message m = new Message();
			m.createSendID();
			m.panelName = "営業チャット";
			m.message = text;
			m.setOpened(false);
			m.isMulticast = true;
			m.addGeneralPurposes("REPLY_TIME", "12:30:45"); // ':' in a parameter is escaped on the way
			Packet p = new Packet(m); // the steps of SendMessage
			p.setPacketNumber();
			p.setSendMsgCommand(m, to);
			p.setRecvUserId(to.getUserId());
			p.addGeneralPurposes(m);
			byte[] bytes = p.getBytes();
			assertTrue(new String(bytes, utf8 == 0 ? "Windows-31J" : "UTF-8").contains(text.replace("\r\n", "\n")));

			Packet got = new Packet(bytes, PEER);
			assertEquals(IPMSGConst.SENDMSG, got.getPacketClass());
			assertEquals(RuntimeUtil.getUserId(), got.getUserId());
			assertEquals(to.getUserId(), got.getParam("CHK_USREID"));
			Message r = got.toMessage();
			assertEquals(text.replace("\r\n", "\n"), r.message);
			assertEquals("営業チャット", r.panelName);
			assertEquals("12:30:45", r.getGeneralProperty("REPLY_TIME"));
			assertEquals(m.getId(), r.getId());
			assertTrue(!r.isOpened() && r.isMulticast, "sealed, to several");
		}
	}

	@Test
	void malformedOrMisaddressedPacketsAreRefused() throws Exception {
		int users = UserManager.getUserList().size();
		for (String junk : new String[] { "GET / HTTP/1.0\r\n\r\n", "1:77:peer:peerhost", "\0\0\0" }) {
			Packet p = new Packet(junk.getBytes("Windows-31J"), PEER);
			assertEquals(0, p.getCommand(), junk);
			assertNull(p.getLoginName(), junk);
			IPMessenger.udp.receivePacket(p); // dropped as an unknown command
		}
		assertEquals(users, UserManager.getUserList().size());

		// a message for another user id is thrown out before it is dispatched
		Packet other = from("peer", IPMSGConst.SENDMSG, "誤配", "", "CHK_USREID=SOMEONE@ELSE", PEER);
		assertThrows(IllegalPacketException.class, () -> IPMessenger.udp.receivePacket(other));
	}

	@Test
	void entryUpdateAndExitChangeTheUserList() throws Exception {
		String id = "PEER@PEERHOST", cm = "messengerId=Chat&Messenger";
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			s.setSoTimeout(5000);
			InetSocketAddress at = (InetSocketAddress) s.getLocalSocketAddress();
			IPMessenger.udp.receivePacket(from("peer", IPMSGConst.BR_ENTRY, "ピア", "営業", cm, at));
			User u = UserManager.get(id);
			assertEquals("ピア/営業", u.getUserName() + "/" + u.getGroup());
			assertTrue(u.isOnline() && !u.isAbsence() && u.isUserChatAndMessenger() && JTreeMsgr.msgrNode.hasMember(id));

			// the entry is answered (ANSENTRY) with this user's name
			DatagramPacket d = new DatagramPacket(new byte[65536], 65536);
			s.receive(d);
			Packet ans = new Packet(Arrays.copyOf(d.getData(), d.getLength()), at);
			assertEquals(IPMSGConst.ANSENTRY, ans.getPacketClass());
			assertEquals(RuntimeUtil.getUserId(), ans.getUserId());
			assertEquals(ApplicationConfig.getInstance().getUserName(), ans.getData());

			// BR_ABSENCE: the same entry takes the new name, group and absence
			IPMessenger.udp.receivePacket(from("peer", IPMSGConst.BR_ABSENCE | IPMSGConst.ABSENCEOPT, "ピア[会議中]", "開発", cm, at));
			assertSame(u, UserManager.get(id));
			assertEquals("ピア[会議中]/開発", u.getUserName() + "/" + u.getGroup());
			assertTrue(u.isAbsence());

			// BR_EXIT: kept as offline; BR_EXIT with EXIT_COMPLETE: removed
			IPMessenger.udp.receivePacket(from("peer", IPMSGConst.BR_EXIT, "", "", "", at));
			assertTrue(UserManager.get(id).isOffline() && JTreeMsgr.msgrNode.hasMember(id));
			IPMessenger.udp.receivePacket(from("peer", IPMSGConst.BR_EXIT, "", "", "EXIT_COMPLETE=1", at));
			assertFalse(UserManager.exists(id) || JTreeMsgr.msgrNode.hasMember(id));
		}
	}
}
