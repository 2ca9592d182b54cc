/*
 * GUI tests of a started client: global hot keys entered in the application settings, and add-on
 * menu switches that remove and restore message tabs. Keys are pressed at the operating-system
 * level through java.awt.Robot, menu items are clicked through TestClient, and results are checked
 * on the main window and in the WindowLocation file saved for the next start.
 */
package jp.brisalor.cam;

import static jp.brisalor.cam.TestClient.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.dialog.ApplicationConfigDialog;
import jp.brisalor.cam.ui.swing.dialog.SearchLogDialog;

/** Global hot keys set in the settings and pressed on the display; add-on switches. */
class HotkeyAddonTest {

	static Main main;

	@BeforeAll
	static void start() throws Exception {
		main = TestClient.start();
		// Waits up to 30 seconds for startup to finish before any test uses the menus.
		TestClient.waitFor(() -> Startup.isStartingCompleted, 30000);
	}

	/**
	 * Presses the keys in order and releases them in reverse, as a person holds modifiers down;
	 * waitForIdle lets the events be handled before returning.
	 */
	static void keys(int... codes) throws Exception {
		Robot r = new Robot();
		for (int c : codes) r.keyPress(c);
		for (int i = codes.length - 1; i >= 0; i--) r.keyRelease(codes[i]);
		r.waitForIdle();
	}

	/**
	 * Clicks the menu item on the event thread, then gives its action half a second.
	 */
	static void click(String id) throws Exception {
		SwingUtilities.invokeAndWait(TestClient.menuItem(id)::doClick);
		Thread.sleep(500);
	}

	static boolean tab(String title) {
		// indexOfTab gives -1 when no tab has this title.
		return main.getMessageTab().indexOfTab(title) != -1;
	}

	@Test
	void hotKeysSetInTheSettingsCallTheirActions() throws Exception {
		ApplicationConfigDialog d = TestClient.open("ApplicationConfig", ApplicationConfigDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JComboBox<?>) field(d, "mainActiveHotkeyCb")).setSelectedItem("Ctrl+Alt");
				((JTextField) field(d, "mainActiveHotkeyTf")).setText("M");
				((JComboBox<?>) field(d, "searchLogHotkeyCb")).setSelectedItem("Ctrl+Shift");
				((JTextField) field(d, "searchLogHotkeyTf")).setText("L");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Confirming saves the hot keys; the dialog closing marks the save as done.
		TestClient.press(d, "完了");
		TestClient.waitFor(() -> !d.isShowing(), 10000);

		// The window is put away to the tray first, so the main-window hot key has something to
		// bring back.
		click("StoredAwayTrayAction");
		TestClient.waitFor(() -> main.getExtendedState() == JFrame.ICONIFIED, 5000);
		// Ctrl+Alt+M must show the main window again in its normal state.
		keys(KeyEvent.VK_CONTROL, KeyEvent.VK_ALT, KeyEvent.VK_M);
		TestClient.waitFor(() -> main.isShowing() && main.getExtendedState() == JFrame.NORMAL, 5000);

		keys(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_L);
		TestClient.waitFor(() -> TestClient.showing(SearchLogDialog.class) != null, 5000);
		// Disposes the search dialog so it does not stay open for later tests.
		SwingUtilities.invokeAndWait(() -> TestClient.showing(SearchLogDialog.class).dispose());
	}

	@Test
	void addOnSwitchesTurnTheirPartsOffAndOn() throws Exception {
		assertTrue(tab("共有チャット") && tab("カレンダー"));
		click("AddChat");
		// AddCalendar asks before closing its tab, so it is clicked with invokeLater, which leaves
		// this thread free to answer the question.
		SwingUtilities.invokeLater(TestClient.menuItem("AddCalendar")::doClick);
		TestClient.answer("[カレンダー] のタブを閉じますか", "はい");
		click("AddFusen");
		click("AddImageViewer");
		TestClient.waitFor(() -> !tab("共有チャット") && !tab("カレンダー"), 5000);
		WindowLocation saved = XMLPersistence.load(WindowLocation.class);
		// Switching the add-ons off is written to the WindowLocation file at once.
		assertFalse(saved.isAddChat() || saved.isAddCalendar() || saved.isAddFusen() || saved.isAddImageViewer(), "saved for the next start");

		click("AddChat");
		click("AddCalendar");
		click("AddDocShare");
		TestClient.waitFor(() -> tab("共有チャット") && tab("カレンダー") && tab("文書管理"), 5000);
		saved = XMLPersistence.load(WindowLocation.class);
		assertTrue(saved.isAddChat() && saved.isAddCalendar() && saved.isAddDocShare());
		// AddFusen was not switched on again, so it stays off in the saved file.
		assertEquals(saved.isAddFusen(), false);
	}
}
