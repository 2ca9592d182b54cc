/*
 * Tests chat rooms between two clients on the test LAN in a fixed @Order. A creates rooms, and B
 * learns of them both at its own start and from the create notice. B then joins and both sides
 * exchange messages. A sealed chat message is opened and its open status is queried. Finally B
 * leaves and A deletes a room. Only A is started in up, because B must start inside the first test
 * for the startup room sync to be seen. The peer steps rooms and room are called by name through
 * STEP. say first brings the room's tab to the front, then types and sends with confirmation.
 */
package jp.brisalor.cam.ipmsg.camcommand;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jp.brisalor.cam.TestLan;
import jp.brisalor.cam.TestLan.Peer;
import jp.brisalor.cam.TestPeer;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/** Chat rooms and their commands (room sync, open confirm) between two clients. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatRoomTest {
	static TestLan lan;
	static Peer a, b;
	/**
	 * Prefix for calling this class's static peer steps by name, for example STEP + "rooms".
	 */
	static final String STEP = ChatRoomTest.class.getName() + "#";

	@BeforeAll
	static void up() throws Exception {
		lan = new TestLan(2);
		a = lan.start(0, "usera").ready();
	}

	@AfterAll
	static void down() {
		if (lan != null) lan.close();
	}

	/** Peer step: the chat tree, one line per room: "name: member, member". */
	static String rooms() throws Exception {
		return TestPeer.edt(() -> {
			StringBuilder s = new StringBuilder();
			// The depth-first walk visits every node of the chat tree, but only ChatRoomNode
			// entries are written. Each one appears as its text, a colon and its children, for
			// example "企画: usera@Chat&Messenger userb@Chat&Messenger".
			Enumeration<?> e = ((DefaultMutableTreeNode) CAMTaskPane.jTreeChat.getModel().getRoot()).depthFirstEnumeration();
			while (e.hasMoreElements()) {
				Object n = e.nextElement();
				if (!(n instanceof ChatRoomNode)) continue;
				s.append(n).append(':');
				for (Enumeration<?> m = ((ChatRoomNode) n).children(); m.hasMoreElements();) s.append(' ').append(m.nextElement());
				s.append('\n');
			}
			return s.toString();
		});
	}

	/** Peer step: clicks the room in the chat tree (selects it and shows its tab). */
	static String room(String name) throws Exception {
		return TestPeer.edt(() -> {
			Enumeration<?> e = ((DefaultMutableTreeNode) CAMTaskPane.jTreeChat.getModel().getRoot()).depthFirstEnumeration();
			while (e.hasMoreElements()) {
				Object n = e.nextElement();
				// Rooms are matched by node text, so the first node in depth-first order with that
				// name is the one clicked.
				if (n instanceof ChatRoomNode && name.equals(n.toString())) {
					TestPeer.click(CAMTaskPane.jTreeChat, (ChatRoomNode) n);
					// Returns the active right tab's name, so that a caller can poll until it
					// equals the room.
					return UIUtils.getActiveRightTabPaneName();
				}
			}
			// Throwing here makes the peer step fail when the tree has no such room.
			throw new IllegalStateException("no room " + name);
		});
	}

	static void createRoom(String name) throws Exception {
		// The dialog class name is passed along with the action name.
		a.call("action", "CreateNewChatRoom", "jp.brisalor.cam.ui.swing.dialog.CreateNewChatRoomDialog");
		TestLan.until(a, s -> s.contains("ルーム名："), 10000, "dialogs");
		a.call("fill", "ルーム名：", "0", name);
		a.call("press", "完了", "ルーム名：");
	}

	static void say(Peer p, String room, String text, boolean sealed) throws Exception {
		// Polls the room step until the room's tab is in front, so that the typed text and the
		// send go to that room.
		TestLan.until(p, s -> s.equals(room), 5000, STEP + "room", room); // its tab comes to the front
		p.call("type", text);
		p.call("sealed", String.valueOf(sealed));
		p.call("send");
		// The confirmation text names the room, so only that room's dialog is pressed.
		p.call("press", "はい", "チャットルーム「" + room + "」に送信しますか？");
	}

	@Test
	@Order(1)
	void roomsReachBBySyncAtStartAndByCreateNotice() throws Exception {
		createRoom("企画");
		// Before B exists, A's own tree lists the room with A as its only member.
		TestLan.until(a, s -> s.contains("企画: usera@Chat&Messenger"), 10000, STEP + "rooms");

		b = lan.start(1, "userb").ready(); // asks the others for their rooms at start
		TestLan.until(b, s -> s.contains("企画: usera@Chat&Messenger"), 20000, STEP + "rooms");

		createRoom("開発");
		TestLan.until(b, s -> s.contains("開発: usera@Chat&Messenger"), 20000, STEP + "rooms");
		// Besides the tree update, B also gets a dialog announcing the new room.
		TestLan.until(b, s -> s.contains("チャットルームが作成されました。"), 10000, "dialogs");
	}

	@Test
	@Order(2)
	void bJoinsAndMessagesReachBoth() throws Exception {
		b.call(STEP + "room", "企画");
		b.call("action", "EntryChatRoom");
		b.call("press", "はい", "チャットルーム「企画」へ参加しますか？");
		// Both members must be listed in this order, and the newline right after them rules out a
		// third member.
		TestLan.until(a, s -> s.matches("(?s).*企画: usera@Chat&Messenger userb@Chat&Messenger\n.*"), 20000, STEP + "rooms");

		say(a, "企画", "会議は3時から", false);
		TestLan.until(b, s -> s.contains("会議は3時から"), 20000, "pane", "企画");
		say(b, "企画", "承知しました", false);
		TestLan.until(a, s -> s.contains("承知しました"), 20000, "pane", "企画");
		// A room message must not also appear in A's messenger pane.
		assertFalse(a.call("pane", "メッセンジャー").contains("承知しました"));
	}

	@Test
	@Order(3)
	void sealedChatLetterAndOpenConfirm() throws Exception {
		say(a, "企画", "資料は机の上", true);
		// Splitting on "From usera" gives three parts when it occurs twice: once for 会議は3時から and
		// once for this sealed message, whose text stays hidden until it is opened.
		TestLan.until(b, s -> s.split("From usera").length == 3, 20000, "pane", "企画"); // its second message from A
		b.call("link", "企画", MessagePanel.open_icon);
		TestLan.until(b, s -> s.contains("資料は机の上"), 10000, "pane", "企画");
		// B asks A (CMD_GET_OPEN_CONFIRM) who has opened it; A answers (CMD_ANS_OPEN_CONFIRM)
		b.call("link", "企画", MessagePanel.sealedletter_chat_icon, "資料は机の上");
		String d = TestLan.until(b, s -> s.contains("◆ 開封状況"), 10000, "dialogs");
		// B opened the letter, so B's name must follow the open-status heading.
		assertTrue(d.matches("(?s).*◆ 開封状況\n.*userb.*"), d);
	}

	@Test
	@Order(4)
	void bLeavesAndADeletesTheRoom() throws Exception {
		b.call(STEP + "room", "企画");
		b.call("action", "LeavingChatRoom");
		b.call("press", "はい", "チャットルーム「企画」から退出しますか？");
		// The newline after A's name shows that B is no longer a member of 企画.
		TestLan.until(a, s -> s.contains("企画: usera@Chat&Messenger\n"), 20000, STEP + "rooms");

		a.call(STEP + "room", "企画");
		a.call("action", "DeleteChatRoom");
		a.call("press", "はい", "を削除しますか？");
		// Deleting 企画 removes it from B's tree while 開発 stays.
		TestLan.until(b, s -> !s.contains("企画:") && s.contains("開発:"), 20000, STEP + "rooms");
		assertFalse(a.call(STEP + "rooms").contains("企画:"));
	}
}
