/*
 * Drives the sticky-note (付箋) feature of a running test client through its Swing menus and checks
 * both the screen and the saved MemoList.xml after each step. The five tests run in @Order
 * sequence and share the static note made by the first, so each later test depends on the notes,
 * colour and visibility left behind by the earlier ones. The fourth test adds a second note and
 * hides it, and the fifth rebuilds both from the saved file as at the next start. Helpers open
 * menus with synthetic right-clicks and close input windows with WINDOW_CLOSING, which is what
 * stores the typed text.
 */
package jp.brisalor.cam.ui.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jp.brisalor.cam.TestClient;
import jp.brisalor.cam.config.MemoList;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.bean.MemoBean;
import jp.brisalor.cam.ui.swing.dialog.FusenListDialog;

/** 付箋: 作成、編集、背景色、手前に表示、一覧、保存と次回起動時の読込 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FusenJobsTest {
	/**
	 * Set in test 2 and expected again in tests 3 and 5, both as a screen pixel and as the colour
	 * read back from the saved file.
	 */
	static final Color GREEN = new Color(120, 200, 120);
	/**
	 * Created by the first test and reused by the later ones, so running a later test on its own
	 * leaves it null.
	 */
	static Fusen note;

	@BeforeAll
	static void start() throws Exception {
		TestClient.start();
	}

	static String saved() {
		try {
			return new String(Files.readAllBytes(new File(TestClient.home, "ChatAndMessenger/config/MemoList.xml").toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			// An empty string while the file is missing or unreadable lets callers that poll with
			// contains() keep waiting instead of failing.
			return "";
		}
	}

	/** 付箋の作成 (ファイルメニュー) → 入力ウィンドウに書いて閉じる */
	static Fusen newNote(String text) throws Exception {
		int before = Fusen.fusenMap.size();
		// The click goes through invokeLater so the EDT stays free for the input window it opens,
		// which type then finds and fills.
		SwingUtilities.invokeLater(TestClient.menuItem("Fusen")::doClick);
		type(text);
		TestClient.waitFor(() -> Fusen.fusenMap.size() == before + 1, 5000);
		// The new note is matched by its exact message, which has no trailing newline, unlike the
		// pane text checked in test 1.
		for (Fusen f : Fusen.fusenMap.values())
			if (text.equals(f.getMemoBean().getInnerMsg().getMessage())) return f;
		throw new AssertionError(text);
	}

	static void type(String text) throws Exception {
		Fusen.FusenInputArea area = TestClient.waitShowing(Fusen.FusenInputArea.class, x -> true);
		Window frame = SwingUtilities.getWindowAncestor(area);
		SwingUtilities.invokeAndWait(() -> {
			area.getJTextArea().setText(text);
			// Closing the input window, not a button, turns the typed text into the note: the note
			// is counted only after this close.
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		});
	}

	/** 付箋の右クリックメニューの項目を選ぶ */
	static void popup(Fusen f, String item) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JTextPane p = f.getJTextPane();
			// A synthetic one-click BUTTON3 event at 10,10 in the note's pane opens its context
			// menu without moving the real mouse.
			p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON3));
		});
		JMenuItem mi = TestClient.waitShowing(JMenuItem.class, x -> item.equals(x.getText()));
		SwingUtilities.invokeLater(() -> {
			// Clearing the selected path closes the popup before the item runs, and the click uses
			// invokeLater because an item such as 背景色の設定 opens a dialog the test must reach
			// afterwards.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			mi.doClick();
		});
	}

	static Color pixel(Fusen f) {
		JTextPane p = f.getJTextPane();
		java.awt.Rectangle v = p.getVisibleRect();
		// Samples a point 15 px in from the right and 8 px up from the bottom of the visible pane,
		// away from the text; for a 200 by 100 visible rect at 0,0 that is 185,92.
		Point at = new Point(v.x + v.width - 15, v.y + v.height - 8);
		SwingUtilities.convertPointToScreen(at, p);
		try {
			// Robot reads the real screen, so the colour matches only when the note is actually
			// drawn on top, which test 3 relies on.
			return new Robot().getPixelColor(at.x, at.y);
		} catch (java.awt.AWTException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	@Order(1)
	void noteIsCreatedEditedAndSaved() throws Exception {
		note = newNote("買い物\n牛乳");
		TestClient.waitFor(note::isShowing, 5000);
		// The pane shows the message with a trailing newline that the typed text did not have.
		assertEquals("買い物\n牛乳\n", note.getJTextPane().getText());
		TestClient.waitFor(() -> saved().contains("牛乳"), 5000);

		popup(note, "編集");
		Fusen.FusenInputArea area = TestClient.waitShowing(Fusen.FusenInputArea.class, x -> true);
		// The edit window is filled with the stored message, without the pane's trailing newline.
		assertEquals("買い物\n牛乳", area.getJTextArea().getText());
		type("買い物\n牛乳\nパン");
		TestClient.waitFor(() -> note.isShowing() && note.getJTextPane().getText().contains("パン"), 5000);
		TestClient.waitFor(() -> saved().contains("パン"), 5000);
	}

	@Test
	@Order(2)
	void colourIsChosenFromThePopup() throws Exception {
		popup(note, "背景色の設定");
		JColorChooser chooser = TestClient.waitShowing(JColorChooser.class, x -> true);
		JButton ok = TestClient.find(SwingUtilities.getWindowAncestor(chooser), JButton.class, b -> "OK".equals(b.getText()));
		SwingUtilities.invokeAndWait(() -> {
			chooser.setColor(GREEN);
			ok.doClick();
		});
		TestClient.waitFor(() -> GREEN.equals(pixel(note)), 5000);
		// Only one note exists so far, so the first MemoBean in the file is this one.
		MemoBean stored = (MemoBean) XMLPersistence.load(MemoList.class).iterator().next();
		assertEquals(GREEN, stored.getBackgroundColor());
	}

	@Test
	@Order(3)
	void notesSentBackComeToFrontFromTheViewMenu() throws Exception {
		// 付箋はメイン画面の上に重なっている
		popup(note, "全付箋を背面に移動");
		TestClient.waitFor(() -> !Fusen.isFusenVisible, 5000);
		SwingUtilities.invokeLater(TestClient.menuItem("FusenToFront")::doClick);
		// The pixel check proves the note is drawn in front again and not just flagged as visible.
		TestClient.waitFor(() -> Fusen.isFusenVisible && note.isShowing() && GREEN.equals(pixel(note)), 5000);
	}

	@Test
	@Order(4)
	void listHidesTheChosenNote() throws Exception {
		Fusen other = newNote("会議資料");
		SwingUtilities.invokeLater(TestClient.menuItem("FusenListDialog")::doClick);
		FusenListDialog list = TestClient.waitShowing(FusenListDialog.class, x -> true);
		JTable table = TestClient.find(list, JTable.class, x -> true);
		assertEquals(2, table.getRowCount());
		// Row order is not fixed, so the new note's row is found from column 1, and the other row
		// must then hold the edited first note.
		int row = "会議資料".equals(table.getValueAt(0, 1)) ? 0 : 1;
		assertEquals("買い物\n牛乳\nパン", table.getValueAt(1 - row, 1));
		SwingUtilities.invokeAndWait(() -> {
			table.setRowSelectionInterval(row, row);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3));
		});
		JMenuItem hide = TestClient.waitShowing(JMenuItem.class, x -> "非表示".equals(x.getText()));
		// invokeAndWait here, so the asserts below run only after 非表示 has taken effect.
		SwingUtilities.invokeAndWait(() -> {
			MenuSelectionManager.defaultManager().clearSelectedPath();
			hide.doClick();
		});
		assertFalse(other.isShowing());
		assertEquals("非表示", table.getValueAt(row, 3));
		// The hidden flag reaches the file later, so the test polls for a saved MemoBean whose
		// isVisible is false.
		TestClient.waitFor(() -> {
			for (Object b : XMLPersistence.load(MemoList.class)) if (!((MemoBean) b).isVisible()) return true;
			return false;
		}, 5000);
		SwingUtilities.invokeAndWait(list::dispose);
	}

	/** 次回起動時と同じく、保存ファイルから付箋を作り直す (Fusen の static 初期化と Startup の Fusen.load) */
	@Test
	@Order(5)
	void savedNotesAreRebuiltAtTheNextStart() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Each step mirrors a fresh start: old windows are disposed, the map is emptied, the
			// list is read again from the file, and isLoaded is reset so that load runs again.
			for (Fusen f : Fusen.fusenMap.values()) f.dispose();
			Fusen.fusenMap.clear();
			Fusen.memoList = XMLPersistence.load(MemoList.class, true);
			Fusen.isLoaded = false;
			Fusen.load();
		});
		// Both notes come back, including the hidden one, whose window stays hidden.
		assertEquals(2, Fusen.fusenMap.size());
		for (Fusen f : Fusen.fusenMap.values()) {
			String text = f.getJTextPane().getText();
			if (text.startsWith("買い物")) {
				assertEquals("買い物\n牛乳\nパン\n", text);
				assertEquals(GREEN, f.getJTextPane().getBackground());
				TestClient.waitFor(f::isShowing, 5000);
			} else {
				assertEquals("会議資料\n", text);
				assertFalse(f.isShowing());
			}
		}
	}
}
