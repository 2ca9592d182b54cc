package jp.brisalor.cam.ipmsg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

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
import jp.brisalor.cam.ui.swing.dialog.RecvAttachedFileDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.MsgrGroupNode;

/** On the test LAN: A sends to B (and C); sealed letters, reply, quote, groups, files, reactions. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MessagingTest {
	static final String PANE = "メッセンジャー";
	static TestLan lan;
	static Peer a, b, c;

	@BeforeAll
	static void up() throws Exception {
		lan = new TestLan(3);
		a = lan.start(0, "usera");
		b = lan.start(1, "userb");
		c = lan.start(2, "userc");
		a.ready();
		b.ready();
		c.ready();
		TestLan.until(a, s -> s.contains(b.id) && s.contains(c.id), 20000, "users");
	}

	@AfterAll
	static void down() {
		if (lan != null) lan.close();
	}

	static void send(String text, boolean sealed, String... to) throws Exception {
		a.call("select", to);
		a.call("type", text);
		a.call("sealed", String.valueOf(sealed));
		a.call("send");
		a.call("press", "はい", "送信しますか");
	}

	@Test
	@Order(1)
	void sealedLetterIsOpenedAndAReceivesTheNotice() throws Exception {
		send("封書のテスト", true, b.id);
		TestLan.until(b, s -> s.contains("From usera"), 20000, "pane", PANE);
		assertFalse(b.call("pane", PANE).contains("封書のテスト"));

		b.call("link", PANE, MessagePanel.open_icon);
		TestLan.until(b, s -> s.contains("封書のテスト"), 10000, "pane", PANE);

		TestLan.until(a, s -> s.contains("メッセージが開封されました。"), 20000, "dialogs");
		a.call("link", PANE, MessagePanel.sealedletter_opened_icon, "封書のテスト");
		String d = TestLan.until(a, s -> s.contains("◆ 開封状況"), 10000, "dialogs");
		assertTrue(d.matches("(?s).*◆ 開封状況\n.*userb.*"), d);
	}

	@Test
	@Order(2)
	void bQuotesAndRepliesToA() throws Exception {
		b.call("sealed", "false");
		b.call("link", PANE, MessagePanel.quotation_icon, "封書のテスト");
		TestLan.until(b, s -> s.contains("封書のテスト"), 10000, MessagingTest.class.getName() + "#input");
		b.call("menu", "了解です。");
		b.call("press", "はい", "送信しますか");
		TestLan.until(a, s -> s.matches("(?s).*From userb.*封書のテスト.*了解です。.*"), 20000, "pane", PANE);

		b.call("link", PANE, MessagePanel.reply_icon, "封書のテスト");
		b.call("menu", "ありがとうございます。");
		b.call("press", "はい", "送信しますか");
		TestLan.until(a, s -> s.contains("ありがとうございます。"), 20000, "pane", PANE);
	}

	/** Peer step: the text in the input area. */
	static String input() throws Exception {
		return TestPeer.edt(() -> jp.brisalor.cam.ui.swing.Main.getInput().jTextPane.getText());
	}

	@Test
	@Order(3)
	void messageToSeveralUsers() throws Exception {
		send("皆さんへ", false, b.id, c.id);
		TestLan.until(b, s -> s.contains("皆さんへ"), 20000, "pane", PANE);
		TestLan.until(c, s -> s.contains("皆さんへ"), 20000, "pane", PANE);
		// the multicast mark lists who else got it
		c.call("link", PANE, MessagePanel.maruti_icon, "皆さんへ");
		TestLan.until(c, s -> s.matches("(?s).*このメッセージを受信したユーザ\n.*userb.*"), 10000, "dialogs");
	}

	/** Peer step: selects the messenger group of this name in the tree. */
	static String selectGroup(String name) throws Exception {
		return TestPeer.edt(() -> {
			Enumeration<?> e = ((DefaultMutableTreeNode) CAMTaskPane.jTreeMsgr.getModel().getRoot()).depthFirstEnumeration();
			while (e.hasMoreElements()) {
				Object n = e.nextElement();
				if (n instanceof MsgrGroupNode && name.equals(((MsgrGroupNode) n).getMsgrGroupName())) {
					CAMTaskPane.jTreeMsgr.setSelectionPath(new TreePath(((MsgrGroupNode) n).getPath()));
					return "";
				}
			}
			throw new IllegalStateException("no group " + name);
		});
	}

	@Test
	@Order(4)
	void messageToAMessengerGroup() throws Exception {
		a.call("select", b.id, c.id);
		a.call("action", "SelectedUserCreateGroup");
		TestLan.until(a, s -> s.contains("グループの名前："), 10000, "dialogs");
		a.call("fill", "グループの名前：", "0", "営業");
		a.call("press", "完了", "グループの名前：");
		a.call(MessagingTest.class, "selectGroup", "営業");
		a.call("type", "グループへ");
		a.call("sealed", "false");
		a.call("send");
		a.call("press", "はい", "グループ 営業 のメンバー全員に送信しますか？");
		TestLan.until(b, s -> s.contains("グループへ"), 20000, "pane", PANE);
		TestLan.until(c, s -> s.contains("グループへ"), 20000, "pane", PANE);

		// after 最新表示 the members are listed (and online) on their own again, besides in the group
		a.call("action", "LatestMemberDisplayAction");
		Pattern online = Pattern.compile("(?m)^" + Pattern.quote(b.id + "|") + "[^|]*\\|$");
		TestLan.until(a, s -> online.matcher(s).find() && s.contains("営業/" + b.id + "|"), 20000, "users");
	}

	/** Peer step: where the files of the clicked message were saved, one path per line. */
	static String saved() {
		RecvAttachedFileDialog d = (RecvAttachedFileDialog) RecvAttachedFileDialog.MSG_DIALOG_MAP.get(MessagePanel.linkedMessage.getIdStr());
		StringBuilder s = new StringBuilder();
		if (d != null) for (Object o : d.message.getAttachments()) s.append(((AttachedFile) o).localPath).append('\n');
		return s.toString();
	}

	@Test
	@Order(5)
	void fileAndFolderReachB() throws Exception {
		File dir = new File(a.home, "送るもの");
		new File(dir, "sub").mkdirs();
		Files.writeString(new File(dir, "sub/memo.txt").toPath(), "フォルダの中身");
		File file = new File(a.home, "報告.txt");
		Files.write(file.toPath(), new byte[100000]);

		a.call("select", b.id);
		a.call("type", "添付です");
		a.call("sealed", "false");
		a.call(MessagingTest.class, "attach");
		a.call("choose", file.getPath(), dir.getPath());
		a.call("send");
		a.call("press", "はい", "送信しますか");
		TestLan.until(b, s -> s.contains("添付です"), 20000, "pane", PANE);

		b.call("link", PANE, MessagePanel.file_open, "添付です");
		String paths = TestLan.until(b, s -> !s.contains("null") && s.split("\n").length == 2, 30000, MessagingTest.class.getName() + "#saved");
		String[] p = paths.split("\n");
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(p[0]).toPath()));
		assertEquals("フォルダの中身", Files.readString(new File(p[1], "sub/memo.txt").toPath()));
		// saved a second time (添付 link, 全て保存): the copy keeps the sender's time too
		b.call(MessagingTest.class, "attachmentLink");
		b.call("press", "全て保存", "添付ファイルの保存");
		b.call("press", "閉じる", "添付ファイルの保存");
		File again = new File(TestLan.until(b, s -> !s.equals(paths), 30000, MessagingTest.class.getName() + "#saved").split("\n")[0]);
		assertEquals(file.lastModified() / 1000, again.lastModified() / 1000);
	}

	/** Peer step: clicks the last 添付：… link (the attachment's name), which opens the save dialog. */
	static String attachmentLink() throws Exception {
		return TestPeer.edt(() -> {
			javax.swing.JTextPane t = jp.brisalor.cam.ui.swing.UIItemMgr.getMessagePanel(PANE).getJTextPane();
			return TestPeer.click(t, e -> e.getAttributes().getAttribute(javax.swing.text.html.HTML.Tag.A) != null
					&& t.getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset()).contains("添付："), "no 添付 link");
		});
	}

	/** Peer step: clicks 添付 (opens the file chooser). */
	static String attach() {
		return TestPeer.later(() -> jp.brisalor.cam.ui.swing.Main.getInput().addFileButton.doClick());
	}

	/** Peer step: clicks the first icon of the reaction bar in the message's menu. */
	static String react() throws Exception {
		return TestPeer.later(jp.brisalor.cam.TestClient.waitShowing(app.swing.component.IconButton.class,
				x -> javax.swing.SwingUtilities.getAncestorOfClass(javax.swing.JPopupMenu.class, x) != null)::doClick);
	}

	/** Peer step: clicks the remove link (remove.png) of the user's own row in the reaction popup. */
	static String unreact() throws Exception {
		return TestPeer.edt(() -> {
			for (java.awt.Window w : TestPeer.windows("")) {
				javax.swing.JTextPane t = jp.brisalor.cam.TestClient.find(w, javax.swing.JTextPane.class, x -> true);
				if (t != null && t.getText().contains("remove.png"))
					return TestPeer.click(t, e -> String.valueOf(e.getAttributes().getAttribute(javax.swing.text.html.HTML.Attribute.SRC)).endsWith("remove.png"), "no remove link");
			}
			throw new IllegalStateException("no remove link");
		});
	}

	@Test
	@Order(6)
	void reactionsReachTheUsersOfTheMessage() throws Exception {
		// B reacts to A's message to B and C: all three count one
		b.call("link", PANE, MessagePanel.etc_icon, "皆さんへ");
		b.call(MessagingTest.class, "react");
		for (Peer p : new Peer[] { a, b, c }) TestLan.until(p, s -> s.matches("(?s).*皆さんへ\\s+1\\s.*"), 20000, "pane", PANE);
		// A reacts to its own message with the same icon: the count is two on each side
		a.call("link", PANE, MessagePanel.etc_icon, "皆さんへ");
		a.call(MessagingTest.class, "react");
		for (Peer p : new Peer[] { a, b, c }) TestLan.until(p, s -> s.matches("(?s).*皆さんへ\\s+2\\s.*"), 20000, "pane", PANE);
		// B clicks the icon under the message, sees who reacted and removes his own: one on each side again
		b.call("link", PANE, "reaction_normal1_ok_1.png", "皆さんへ");
		TestLan.until(b, s -> s.contains("userb") && s.contains("usera"), 10000, "dialogs");
		b.call(MessagingTest.class, "unreact");
		for (Peer p : new Peer[] { a, b, c }) TestLan.until(p, s -> s.matches("(?s).*皆さんへ\\s+1\\s.*"), 20000, "pane", PANE);
	}
}
