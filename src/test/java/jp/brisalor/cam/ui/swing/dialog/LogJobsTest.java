/*
 * Checks log viewing and searching, and the export and re-import of the user list as CSV, through
 * the running client's UI. start sends TEXT to self once and waits until the messenger log holds
 * it twice, once sent and once received, so every test can rely on both rows. selectSelf and
 * sendToSelf are also used by ComposeJobsTest. searchFrom opens a search dialog from a menu action
 * and returns its result table. directions reduces the rows that contain TEXT to a sorted string
 * of directions.
 */
package jp.brisalor.cam.ui.swing.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.brisalor.cam.TestClient;
import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;

/** ログの参照と検索、ユーザ一覧の CSV 出力と CSV からのユーザ選択 */
class LogJobsTest {
	/** 実行ごとに違う本文 (ログフォルダは作業フォルダにあり、他のテストと共有される) */
	static final String TEXT = "ログ検索の確認 " + Long.toString(System.nanoTime(), 36);

	@BeforeAll
	static void start() throws Exception {
		TestClient.start();
		sendToSelf(TEXT);
		// split with limit -1 keeps trailing empty parts, so n occurrences give n+1 parts. For
		// example, "aTEXTbTEXT" gives ["a", "b", ""], so length 3 means exactly two occurrences.
		TestClient.waitFor(() -> log().split(TEXT, -1).length == 3, 10000); // 送信 (To) と受信 (From)
	}

	@AfterEach
	void closeDialogs() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) w.dispose();
		});
	}

	static String log() {
		try {
			// Reads the whole messenger log as UTF-8 from the configured log folder.
			return new String(Files.readAllBytes(new File(ApplicationConfig.getInstance().getLogDir(), "メッセンジャー.log").toPath()), "UTF-8");
		} catch (Exception e) {
			// Any read failure, such as a log not yet created, gives "". Polling callers then
			// simply keep waiting: "" splits into one part.
			return "";
		}
	}

	static JTree tree() {
		// The messenger tree is a static field of CAMTaskPane.
		return CAMTaskPane.jTreeMsgr;
	}

	/** 左のメッセンジャーのツリーで自分を選ぶ */
	static void selectSelf() throws Exception {
		// Waits until the tree has rows before selecting in it.
		TestClient.waitFor(() -> tree().getRowCount() > 0, 10000);
		SwingUtilities.invokeAndWait(() -> {
			CAMTaskPane.accordionPane.setSelectedIndex(CAMTaskPane.accordionPane.indexOfTab("メッセンジャー"));
			// setSelectionRow replaces the selection, so the last User row found ends up selected.
			for (int r = 0; r < tree().getRowCount(); r++)
				if (tree().getPathForRow(r).getLastPathComponent() instanceof User) tree().setSelectionRow(r);
		});
	}

	/** ツリーで自分を選び、入力欄に書いて送信 → 送信確認で「はい」 */
	static void sendToSelf(String text) throws Exception {
		selectSelf();
		SwingUtilities.invokeAndWait(() -> Main.getInstance().getInputPanel().getJTextPane().setText(text));
		JButton send = TestClient.find(Main.getInstance().getInputPanel(), JButton.class, b -> "送信".equals(b.getText()));
		// invokeLater, because the click opens the modal send confirmation that the next line
		// waits for.
		SwingUtilities.invokeLater(send::doClick);
		JDialog confirm = TestClient.waitShowing(JDialog.class, d -> "送信確認".equals(d.getTitle()));
		SwingUtilities.invokeLater(TestClient.find(confirm, JButton.class, b -> "はい".equals(b.getText()))::doClick);
	}

	/** 検索メニューの項目から検索ダイアログを開き、結果の表を返す */
	static JTable searchFrom(String actionId) throws Exception {
		SwingUtilities.invokeLater(TestClient.menuItem(actionId)::doClick);
		SearchLogDialog dialog = TestClient.waitShowing(SearchLogDialog.class, x -> true);
		JTable table = TestClient.find(dialog, JTable.class, x -> true);
		// Results may load after the dialog shows, so the test waits for at least one row.
		TestClient.waitFor(() -> table.getRowCount() > 0, 5000);
		return table;
	}

	/**
	 * 結果の行の「送信/受信」列 (From/To) で、本文に TEXT を含むもの（名前順）。自分宛ての送信と受信は
	 * 秒単位の日時で新しい順に並ぶため、秒の境目を挟むかどうかで前後が入れ替わる
	 */
	static String directions(JTable table) {
		// Column 3 is the body and column 1 the direction. Sorting removes the timing-dependent
		// order: ["To", "From"] becomes "From To".
		List<String> d = new ArrayList<>();
		for (int r = 0; r < table.getRowCount(); r++)
			if (String.valueOf(table.getValueAt(r, 3)).contains(TEXT)) d.add(String.valueOf(table.getValueAt(r, 1)));
		Collections.sort(d);
		return String.join(" ", d);
	}

	@Test
	void searchByTextNarrowsTheRows() throws Exception {
		JTable table = searchFrom("SearchLog");
		// More than the two TEXT rows, because the startup notice is in the log as well.
		assertTrue(table.getRowCount() > 2); // 起動時のお知らせも入っている
		JTextField field = (JTextField) ((SearchLogDialog) SwingUtilities.getWindowAncestor(table)).getFocusComponent();
		SwingUtilities.invokeAndWait(() -> {
			// Searches for only the base-36 suffix after the first space, which occurs only in
			// this run's messages.
			field.setText(TEXT.substring(TEXT.indexOf(' ') + 1));
			// A synthetic key release follows setText so the field's key handling runs and the
			// table is filtered before the row count is checked.
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
		});
		assertEquals(2, table.getRowCount());
		assertEquals("From To", directions(table));
	}

	@Test
	void receivedAndSentLogsKeepTheirDirection() throws Exception {
		JTable recv = searchFrom("RecvLog");
		// Every row of the receive log must be marked From, not only the TEXT rows.
		for (int r = 0; r < recv.getRowCount(); r++) assertEquals("From", recv.getValueAt(r, 1));
		assertEquals("From", directions(recv));
		// Closes the receive-log dialog before opening the send-log one; searchFrom would
		// otherwise pick the first showing SearchLogDialog.
		closeDialogs();
		JTable sent = searchFrom("SendLog");
		for (int r = 0; r < sent.getRowCount(); r++) assertEquals("To", sent.getValueAt(r, 1));
		assertEquals("To", directions(sent));
	}

	@Test
	void searchWithUserKeepsOnlyThatUsersMessages() throws Exception {
		// Selects self first, so the user search starts with that user as its only entry.
		selectSelf();
		JTable table = searchFrom("SearchLogWithUser");
		JList<?> users = TestClient.find(SwingUtilities.getWindowAncestor(table), JList.class, x -> true);
		assertEquals(1, users.getModel().getSize());
		assertEquals("root", ((User) users.getModel().getElementAt(0)).getOsUserName());
		// 自分とのメッセージだけが残り、起動時のお知らせ (From: システム) は外れる
		for (int r = 0; r < table.getRowCount(); r++) assertEquals("root", table.getValueAt(r, 2));
		assertEquals("From To", directions(table));
	}

	/** ログファイル一覧から選んだファイルを、設定したエディタ (%1 にパス) で開く */
	@Test
	void logFileChosenFromTheListOpensInTheEditor() throws Exception {
		File viewed = new File(TestClient.home, "viewed.log");
		// Sets the log editor command to a copy of %1 into viewed.log, so opening a log produces a
		// file the test can read.
		ApplicationConfig.getInstance().setLogEditor("cp %1 " + viewed.getAbsolutePath());
		// 表示中のタブ (カレンダー) とは別のログを選ぶ
		JTabbedPane tabs = TestClient.find(Main.getInstance(), JTabbedPane.class, t -> t.indexOfTab("カレンダー") >= 0);
		// Shows the calendar tab so the messenger log picked from the menu is not the one for the
		// current tab.
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("カレンダー")));
		SwingUtilities.invokeLater(TestClient.menuItem("LogMainMenuAction")::doClick);
		// Matches on the separator plus the file name, so only the messenger log's entry
		// qualifies.
		JMenuItem item = TestClient.waitShowing(JMenuItem.class, x -> x.getText().endsWith(File.separator + "メッセンジャー.log"));
		SwingUtilities.invokeLater(() -> {
			MenuSelectionManager.defaultManager().clearSelectedPath();
			item.doClick();
		});
		TestClient.waitFor(() -> viewed.length() > 0, 10000);
		assertTrue(new String(Files.readAllBytes(viewed.toPath()), "UTF-8").contains(TEXT));
		// Puts the messenger tab back for later tests.
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("メッセンジャー")));
	}

	/** ユーザ一覧を CSV に出力し、その CSV からユーザを選択する */
	@Test
	void memberListCsvSelectsTheUsersAgain() throws Exception {
		File dir = new File("").getAbsoluteFile();
		// Only files modified from one second before the export count, so an older *_users.csv in
		// the working folder is ignored.
		long before = System.currentTimeMillis() - 1000;
		SwingUtilities.invokeLater(TestClient.menuItem("OutputUserListAction")::doClick);
		File[] csv = new File[1];
		TestClient.waitFor(() -> {
			for (File f : dir.listFiles())
				if (f.getName().endsWith("_users.csv") && f.lastModified() >= before) csv[0] = f;
			// Also requires content, because the file may exist before it is fully written.
			return csv[0] != null && csv[0].length() > 0;
		}, 5000);
		// Splits on both \n and \r\n: a header line plus one line for root.
		String[] lines = new String(Files.readAllBytes(csv[0].toPath())).split("\r?\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0].startsWith("ユーザ名,グループ名,コンピュータ名,ログオン名,"), lines[0]);
		assertTrue(lines[1].startsWith("root,Chat&Messenger,"), lines[1]);
		// 出力後に CSV を開く; 試験の画面には開くアプリが無く、その報告が後から出る (選択の前に閉じる)
		TestClient.answer(csv[0].getAbsolutePath() + "を開く事ができません", "OK");

		// Clears the selection so that a selection count of 1 afterwards proves the CSV selected
		// the user.
		SwingUtilities.invokeAndWait(tree()::clearSelection);
		SwingUtilities.invokeLater(TestClient.menuItem("SelectedUserWithCSV")::doClick);
		JFileChooser chooser = TestClient.waitShowing(JFileChooser.class, x -> true);
		SwingUtilities.invokeLater(() -> {
			// Sets the file and approves on the event thread, which the modal chooser leaves free
			// to run queued tasks.
			chooser.setSelectedFile(csv[0]);
			chooser.approveSelection();
		});
		TestClient.waitFor(() -> tree().getSelectionCount() == 1, 5000);
		assertEquals("root", ((User) tree().getSelectionPath().getLastPathComponent()).getOsUserName());
	}
}
