/*
 * Checks three UI rules of the running main window: the order of the messenger member tree,
 * closing user tabs next to the fixed messenger tab, and the 付箋送信 option in the input check-box
 * tree. start fakes four peers by feeding their entry packets straight to the UDP receiver, so the
 * tree holds them without a network. Helpers select users, fire actions by id through
 * ActionManager, and then drain the event queue, so each test reads the state the action left.
 */
package jp.brisalor.cam.ui.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.bushe.swing.action.ActionManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.brisalor.cam.Startup;
import jp.brisalor.cam.TestClient;
import jp.brisalor.cam.TestPeer;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.usercomp.UserComparator;
import jp.brisalor.cam.ui.swing.common.tree.check.CheckBoxNode;
import jp.brisalor.cam.ui.swing.common.tree.check.CheckBoxTree;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

/** UI rules: the member tree's sort order, user tabs beside the messenger tab, the option check-box tree. */
class MemberTreeTabsTest {
	static Main main;
	static String self;

	@BeforeAll
	static void start() throws Exception {
		main = TestClient.start();
		TestClient.waitFor(() -> Startup.isStartingCompleted, 30000);
		// Kept so that tree() can tell the client's own node apart from the others.
		self = RuntimeUtil.getUserId();
		String[][] peers = { { "sato", "佐藤", "営業" }, { "abe", "阿部", "" }, { "ito", "伊藤", "営業" }, { "ueda", "上田", "営業" } };
		for (String[] p : peers) { // their ANSENTRY, as UDPServer takes it
			// Fields are packet number, login name, host, command 3, then nickname, group and
			// options separated by NUL. nanoTime keeps each packet number distinct. abe has an
			// empty group, and the others share 営業.
			String s = "1:" + System.nanoTime() + ":" + p[0] + ":pc:3:" + p[1] + "\0" + p[2] + "\0messengerId=Chat&Messenger\0";
			IPMessenger.udp.receivePacket(new Packet(s.getBytes("Windows-31J"), new InetSocketAddress("127.0.0.1", 2425)));
		}
	}

	/** The messenger tree's users in their order, by login name. */
	static List<String> tree() {
		List<String> l = new ArrayList<String>();
		for (Object n : Collections.list(JTreeMsgr.msgrNode.children()))
			if (n instanceof User) l.add(self.equals(((User) n).getUserId()) ? "self" : ((User) n).getOsUserName());
		return l;
	}

	static void action(String id, String... selectIds) throws Exception {
		SwingUtilities.invokeAndWait(() -> UIUtils.selectUsers(selectIds, true));
		// invokeLater keeps a modal dialog opened by the action from blocking the test, which then
		// answers it through TestClient.answer.
		SwingUtilities.invokeLater(() -> ActionManager.getInstance().getAction(id).actionPerformed(new ActionEvent(main, 0, id)));
		// Three empty invokeAndWait calls let the events the action queues, such as the
		// re-selection, run before the caller checks anything.
		for (int i = 0; i < 3; i++) SwingUtilities.invokeAndWait(() -> {}); // and what it queues (the re-selection)
	}

	/** Right-clicks the message area of the shown tab (then closes its popup): whether メッセージタブを閉じる is enabled there. */
	static boolean closeOffered(String tab) throws Exception {
		MessagePanel p = UIItemMgr.getMessagePanel(tab);
		return TestPeer.edt(() -> {
			// A one-click BUTTON3 event with the popup-trigger flag set opens the pane's menu.
			p.getJTextPane().dispatchEvent(new MouseEvent(p.getJTextPane(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, true, MouseEvent.BUTTON3));
			JPopupMenu menu = (JPopupMenu) TestClient.field(p, "menu");
			// The menu is hidden at once so it does not linger over the next step; only its item's
			// enabled state is read.
			menu.setVisible(false);
			return UIUtils.serchMenuItem(menu, "CloseMessageTab").isEnabled();
		});
	}

	@Test
	void memberTreeSortsByPriorityGroupThenName() throws Exception {
		// users with a group first, then by name (the tree sorts itself after the entries)
		TestClient.waitFor(() -> List.of("self", "ueda", "ito", "sato", "abe").equals(tree()), 10000);
		action("SortMember3", "ABE@PC"); // 優先順位「高」
		action("SortMember0", "UEDA@PC"); // 「非表示」
		TestClient.answer("非表示にしたユーザを再度表示するには", "OK");
		// Hiding ueda asks for confirmation and drops it from the tree, while abe's high priority
		// lifts it above the grouped users.
		TestClient.waitFor(() -> List.of("self", "abe", "ito", "sato").equals(tree()), 5000);

		UserComparator.nameSorter.setIsAsc(-1); // ユーザ名の降順 (SortSettingDialog's check box), then its re-sort
		try {
			SwingUtilities.invokeAndWait(JTreeMsgr.msgrNode::sortChildren);
			// Descending reverses only the name order: abe stays second by priority, and sato now
			// comes before ito.
			assertEquals(List.of("self", "abe", "sato", "ito"), tree());
		} finally {
			// Restored in finally because nameSorter is static and shared with the other tests in
			// this client.
			UserComparator.nameSorter.setIsAsc(1);
		}
	}

	@Test
	void userTabClosesButTheMessengerTabStays() throws Exception {
		JTabbedPane tabs = main.getMessageTab();
		action("AnoterTabForUserAction", "ITO@PC");
		// The new user tab opens next to the messenger tab, at index 1.
		TestClient.waitFor(() -> tabs.indexOfTab("ITO@PC") == 1, 5000);
		assertNull(tabs.getTabComponentAt(0), "no close button on the messenger tab");
		assertEquals(UIItemMgr.MESSENGER_NAME, tabs.getTitleAt(0));
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
		assertTrue(closeOffered("ITO@PC"), "the user tab's message area offers to close it");

		AbstractButton close = TestClient.find((java.awt.Container) tabs.getTabComponentAt(1), AbstractButton.class, b -> "×".equals(b.getText()));
		SwingUtilities.invokeLater(close::doClick);
		TestClient.answer("のタブを閉じますか", "はい");
		// Both the tab and its UIItemMgr entry must be gone after the confirmation.
		TestClient.waitFor(() -> tabs.indexOfTab("ITO@PC") == -1 && UIItemMgr.get("ITO@PC") == null, 5000);

		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(0));
		assertFalse(closeOffered(UIItemMgr.MESSENGER_NAME), "not for the messenger tab");
		// Invoked directly, the action refuses with a message, and the messenger tab stays at
		// index 0.
		action("CloseMessageTab");
		TestClient.answer("このタブは閉じれません", "OK");
		assertEquals(UIItemMgr.MESSENGER_NAME, tabs.getTitleAt(0));
	}

	@Test
	void checkedStickyNoteOptionSendsAStickyNote() throws Exception {
		CheckBoxTree options = TestClient.find(main, CheckBoxTree.class, t -> true);
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) options.getModel().getRoot();
		// Both clicks run in one EDT task. The first click, on the root, expands the options so
		// that the child row exists to be clicked.
		TestPeer.edt(() -> { // one click opens the options, one click on 付箋送信 checks it
			TestPeer.click(options, root);
			TestPeer.click(options, root.getChildAt(InputPanel.OTHER_OPTION_FUSEN_SEND));
			return null;
		});
		// The node is read back from InputPanel to check that the click reached the option's
		// model.
		CheckBoxNode fusen = main.getInputPanel().getOtherOptionView(InputPanel.OTHER_OPTION_FUSEN_SEND);
		assertTrue(fusen.isSelected());
		assertTrue(!main.getInputPanel().getOtherOptionView(InputPanel.OTHER_OPTION_CAPTURE_SEND).isSelected(), "添付を表示 untouched");

		// With the option checked, a message sent to self arrives as a note, which is found below
		// by its text among the Fusen keys.
		TestPeer.select(self);
		TestPeer.type("付箋で届く");
		TestPeer.send();
		TestClient.answer("送信しますか", "はい");
		TestClient.waitFor(() -> Fusen.fusenMap.keySet().stream().anyMatch(m -> m.getInnerMsg().getMessage().contains("付箋で届く")), 10000);
		TestClient.waitFor(() -> !fusen.isSelected(), 5000); // cleared for the next message
	}
}
