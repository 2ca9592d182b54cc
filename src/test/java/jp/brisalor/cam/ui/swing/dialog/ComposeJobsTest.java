/*
 * Drives the running messenger client through its Swing screens to check composing features: quick
 * messages, reactions, templates, editor compose, saved drafts and a schedule made from a message.
 * start launches the shared client once and keeps its input panel. closeDialogs runs after every
 * test: it disposes any showing dialog and empties the input so the next test starts clean.
 * Several tests send to self through LogJobsTest, find the echoed copy with received, and then act
 * on it with clickIcon.
 */
package jp.brisalor.cam.ui.swing.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.html.HTML;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.util.DateUtil;
import jp.brisalor.cam.TestClient;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ui.swing.InputPanel;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.calendar.AddScheduleDialog;
import jp.brisalor.cam.ui.swing.calendar.CalendarBean;
import jp.brisalor.cam.ui.swing.calendar.CalendarUtil;

/** クイックメッセージ、リアクション、定型文、エディタで作成、下書きの保存、メッセージから予定 */
class ComposeJobsTest {
	/**
	 * Input panel shared by every test, fetched once in start after the client is up.
	 */
	static InputPanel input;

	@BeforeAll
	static void start() throws Exception {
		TestClient.start();
		input = Main.getInstance().getInputPanel();
	}

	@AfterEach
	void closeDialogs() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) w.dispose();
			// Clears text a test left behind, such as a copied template, so it cannot satisfy a
			// later assertion.
			input.getJTextPane().setText("");
		});
	}

	/**
	 * Uses invokeLater, not invokeAndWait, so a modal dialog opened by the action does not block
	 * the test thread. Clearing the selected path first closes the open menus before the item
	 * fires.
	 */
	static void click(JMenuItem item) {
		SwingUtilities.invokeLater(() -> {
			MenuSelectionManager.defaultManager().clearSelectedPath();
			item.doClick();
		});
	}

	/** メッセンジャーの画面で、この本文の受信メッセージ */
	static Message received(String text) throws Exception {
		// A one-element array lets the lambda hand back its match, since a local variable cannot
		// be assigned inside it.
		Message[] hit = new Message[1];
		TestClient.waitFor(() -> {
			try {
				SwingUtilities.invokeAndWait(() -> {
					for (Message m : MessagePanel.msgIDs.values())
						if (text.equals(m.getMessage().trim()) && !m.isSend()) hit[0] = m;
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Returning true ends the polling wait.
			return hit[0] != null;
		}, 10000);
		return hit[0];
	}

	@Test
	void quickMessageIsSentFromTheEditMenu() throws Exception {
		// Selecting self makes the quick message go to this client, so it comes back as a received
		// message.
		LogJobsTest.selectSelf();
		SwingUtilities.invokeLater(TestClient.menuItem("QuickMessage")::doClick);
		click(TestClient.waitShowing(JMenuItem.class, x -> "お疲れ様です。".equals(x.getText())));
		JDialog confirm = TestClient.waitShowing(JDialog.class, d -> "送信確認".equals(d.getTitle()));
		// The send-confirmation dialog is modal, so its "はい" button is clicked through
		// invokeLater.
		SwingUtilities.invokeLater(TestClient.find(confirm, JButton.class, b -> "はい".equals(b.getText()))::doClick);
		assertNotNull(received("お疲れ様です。"));
	}

	/** メッセージの「その他」アイコンのメニューでリアクションを付ける */
	@Test
	void reactionIsAddedUnderTheMessage() throws Exception {
		// The nanoTime suffix makes the body unique, so received cannot match a message from an
		// earlier test or run.
		String text = "リアクション " + System.nanoTime();
		LogJobsTest.sendToSelf(text);
		Message msg = received(text);
		MessagePanel panel = UIItemMgr.getMessagePanel("メッセンジャー");
		clickIcon(panel, msg.getMsgID(), MessagePanel.etc_icon);
		// メニュー先頭のリアクションのバー: 最近使ったアイコンと「more」
		AbstractButton first = TestClient.waitShowing(AbstractButton.class, b -> !(b instanceof JMenuItem)
				&& SwingUtilities.getAncestorOfClass(JMenuItem.class, b) != null);
		// The wait above takes the first showing button that is not a menu item but sits inside
		// one: a button of the reaction bar at the top of the menu.
		SwingUtilities.invokeLater(first::doClick);
		// Success is the panel's HTML document gaining an element with the id "REACT_ICON_" plus
		// the message id.
		TestClient.waitFor(() -> panel.getHTMLDocument().getElement("REACT_ICON_" + msg.getMsgID()) != null, 10000);
	}

	/**
	 * Walks every element of the message document and looks for an image whose src ends with icon,
	 * inside a link whose href is the message id. It takes that image's rectangle on screen, with
	 * later matches overwriting earlier ones. Then it scrolls there and dispatches a left click.
	 */
	static void clickIcon(MessagePanel panel, String msgId, String icon) throws Exception {
		JTextPane pane = panel.getJTextPane();
		Rectangle[] at = new Rectangle[1];
		SwingUtilities.invokeAndWait(() -> {
			ElementIterator it = new ElementIterator(panel.getHTMLDocument());
			for (Element e = it.first(); e != null; e = it.next()) {
				AttributeSet a = e.getAttributes();
				Object src = a.getAttribute(HTML.Attribute.SRC);
				AttributeSet link = (AttributeSet) a.getAttribute(HTML.Tag.A);
				if (src != null && src.toString().endsWith(icon) && link != null && msgId.equals(link.getAttribute(HTML.Attribute.HREF))) {
					try {
						at[0] = pane.modelToView(e.getStartOffset());
					} catch (Exception ex) {
						throw new IllegalStateException(ex);
					}
				}
			}
			pane.scrollRectToVisible(at[0]);
			// Clicks 4 px right of the image's left edge, halfway down. For example, a rectangle
			// x=100, y=40, height=16 gives a click at (104, 48).
			pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, 0, 0, at[0].x + 4, at[0].y + at[0].height / 2, 1, false, MouseEvent.BUTTON1));
		});
	}

	/** メッセージの「その他」メニューから予定を作成: 本文の1行目が件名になり、今日の予定として登録される */
	@Test
	void scheduleIsCreatedFromAMessage() throws Exception {
		String text = "企画会議 " + System.nanoTime();
		// The body has two lines. The test expects the first line to become the title and the
		// second to land in the contents.
		LogJobsTest.sendToSelf(text + "\n会議室Aで");
		Message msg = received(text + "\n会議室Aで");
		clickIcon(UIItemMgr.getMessagePanel("メッセンジャー"), msg.getMsgID(), MessagePanel.etc_icon);
		click(TestClient.waitShowing(JMenuItem.class, x -> "メッセージから予定を作成".equals(x.getText())));
		AddScheduleDialog dialog = TestClient.waitShowing(AddScheduleDialog.class, x -> true);
		TestClient.press(dialog, "登録");
		// Waits until the dialog has closed before reading the calendar, so the registration has
		// finished.
		TestClient.waitFor(() -> !dialog.isShowing(), 5000);
		String today = DateUtil.getStrToday8();
		// Reads the list stored under today's key; its last entry is taken as the schedule just
		// registered.
		ArrayList<?> saved = CalendarUtil.getContainer(today).get(today);
		assertEquals(text, ((CalendarBean) saved.get(saved.size() - 1)).getTitle());
		assertTrue(((CalendarBean) saved.get(saved.size() - 1)).getContents().contains("会議室Aで"));
	}

	@Test
	void templateIsCopiedIntoTheInput() throws Exception {
		SwingUtilities.invokeLater(TestClient.menuItem("TemplateDialog")::doClick);
		TemplateDialog dialog = TestClient.waitShowing(TemplateDialog.class, x -> true);
		JList<?> list = TestClient.find(dialog, JList.class, x -> true);
		// Stays -1 if no template starts with "otsukaresama"; the last matching row wins.
		int row = -1;
		for (int i = 0; i < list.getModel().getSize(); i++)
			if (String.valueOf(list.getModel().getElementAt(i)).startsWith("otsukaresama")) row = i;
		// Copies row into an effectively final variable for the lambda.
		int r = row;
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(r));
		// invokeAndWait makes sure the copy has finished before the assertion reads the input.
		SwingUtilities.invokeAndWait(TestClient.find(dialog, JButton.class, b -> "入力エリアへコピー".equals(b.getText()))::doClick);
		assertEquals("お疲れ様です。rootです。", input.getJTextPane().getText().trim());
	}

	/** 保存ボタンで下書きを保存し、保存メッセージの一覧から入力エリアへ戻す */
	@Test
	void draftIsSavedAndCopiedBackFromTheSavedList() throws Exception {
		String text = "下書き " + System.nanoTime();
		SwingUtilities.invokeAndWait(() -> input.getJTextPane().setText(text));
		JButton save = TestClient.find(input, JButton.class, b -> "保存".equals(b.getText()));
		// invokeLater, because saving opens SaveMsgListDialog and must not block the test thread.
		SwingUtilities.invokeLater(save::doClick);
		SaveMsgListDialog list = TestClient.waitShowing(SaveMsgListDialog.class, x -> true);
		SwingUtilities.invokeAndWait(list::dispose);
		// Saving a draft is expected to empty the input area.
		assertEquals("", input.getJTextPane().getText());

		SwingUtilities.invokeLater(TestClient.menuItem("SaveMsgListDialog")::doClick);
		SaveMsgListDialog again = TestClient.waitShowing(SaveMsgListDialog.class, x -> true);
		JTable table = TestClient.find(again, JTable.class, x -> x.isShowing());
		// The table may fill after the dialog shows, so the test waits for rows. Column 4 of row 0
		// is expected to hold the newest draft.
		TestClient.waitFor(() -> table.getRowCount() > 0, 5000);
		assertEquals(text, table.getValueAt(0, 4));
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		SwingUtilities.invokeAndWait(TestClient.find(again, JButton.class, b -> b.getText().startsWith("入力エリアへコピー"))::doClick);
		assertEquals(text, input.getJTextPane().getText().trim());
	}

	/** エディタで作成: 入力内容を一時ファイルに書いてデスクトップの既定アプリで開く (このテスト環境には無く、開けなかったと報告される) */
	@Test
	void editorComposeHandsTheTextToTheDesktopEditor() throws Exception {
		SwingUtilities.invokeAndWait(() -> input.getJTextPane().setText("エディタで書く"));
		SwingUtilities.invokeLater(TestClient.menuItem("CreateMsgWithEditor")::doClick);
		// Confirms the prompt shown before the text is handed to the desktop application.
		AbstractButton ok = TestClient.waitShowing(AbstractButton.class, b -> "了解".equals(b.getText()));
		SwingUtilities.invokeLater(ok::doClick);
		TestClient.waitFor(() -> TestClient.pane("を開く事ができません") != null, 10000);
		javax.swing.text.Document doc = TestClient.find(TestClient.pane("を開く事ができません"), javax.swing.text.JTextComponent.class, t -> t.getText().contains("を開く事ができません")).getDocument();
		String said = doc.getText(0, doc.getLength());
		// Cuts the file path out of the error text, from the first '/' through ".txt". For
		// example, "/tmp/edit_1.txt を開く事ができません" gives "/tmp/edit_1.txt".
		java.io.File file = new java.io.File(said.substring(said.indexOf('/'), said.indexOf(".txt") + 4));
		assertTrue(file.getName().startsWith("edit_"), said);
		// Failing to open the editor must leave the input text untouched.
		assertEquals("エディタで書く", input.getJTextPane().getText().trim());
	}
}
