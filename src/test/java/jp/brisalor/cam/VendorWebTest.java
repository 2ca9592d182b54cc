/*
 * Runs a client with Offline installed before it starts, so the network calls it makes are
 * recorded and fail. It then checks how the version check, the bug report, help and the browser
 * tool bar respond. @AfterAll asserts that Offline recorded no request outside its names, covering
 * startup and every test together.
 */
package jp.brisalor.cam;

import static jp.brisalor.cam.TestClient.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.brisalor.cam.config.RemoteProperties;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.browser.BrowserToolBar;
import jp.brisalor.cam.ui.swing.common.CAMTextArea;
import jp.brisalor.cam.ui.swing.dialog.BugReportDialog;
import jp.brisalor.cam.util.URLOpenStream;

/**
 * The jobs that reach the vendor's web site run to their network call, which
 * fails as offline (see Offline), and report it the way the code does.
 */
class VendorWebTest {

	static Main main;

	@BeforeAll
	static void start() throws Exception {
		// Offline is installed before the client starts, so the version check made at startup is
		// caught as well.
		Offline.install();
		main = TestClient.start();
		TestClient.waitFor(() -> Startup.isStartingCompleted, 40000);
	}

	@AfterAll
	static void nothingOutsideTheVendorsNamesWasAskedFor() {
		assertEquals(List.of(), Offline.outside());
	}

	@Test
	void versionCheckAtStartAndFromTheHelpMenuFailOffline() throws Exception {
		// The startup check asked for properties.txt. If it did not, the failure message lists
		// every recorded call.
		assertTrue(Offline.asked("http://primary.example/info/properties.txt"), String.valueOf(Offline.calls));
		assertFalse(URLOpenStream.directConnect);
		// After the failed check, the client has not switched to a direct connection and camhome
		// is empty.
		assertEquals("", RemoteProperties.getProperty("camhome"));
		SwingUtilities.invokeLater(TestClient.menuItem("AutoVerUpAction")::doClick);
		TestClient.answer("ご利用の環境は自動バージョンアップをご利用できません", "OK");
	}

	@Test
	void bugReportPostFailsAndPointsToTheWebForm() throws Exception {
		BugReportDialog d = TestClient.open("BugReport", BugReportDialog.class);
		// The fields are filled on the event thread. Checked exceptions are wrapped because the
		// Runnable cannot throw them.
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JTextField) field(d, "emailTextField")).setText("user@mail.example");
				((CAMTextArea) field(d, "contentTextArea")).getTextArea().setText("ログ検索で落ちます");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		TestClient.press(d, "送信");
		TestClient.answer("送信しますがよろしいでしょうか", "はい");
		// After the confirmation, the failed post shows an error pane, and the report's URL
		// appears among the recorded calls.
		TestClient.answer("送信中にエラー発生しました", "OK");
		assertTrue(Offline.asked("http://report.example/cgi/cam_report.php"));
		assertTrue(d.isShowing(), "the report stays open to be sent through the web form");
		// Cancel closes the dialog, which the send left open.
		TestClient.press(d, "キャンセル");
	}

	@Test
	void helpPagesGoToTheDesktopBrowserAndFallBackToTheReadme() throws Exception {
		SwingUtilities.invokeLater(TestClient.menuItem("Help")::doClick);
		// no browser on the test display: the code opens its readme instead and reports it cannot
		TestClient.answer(new File("readme.txt").getAbsolutePath() + "を開く事ができません", "OK");
	}

	@Test
	void browserToolBarOffersTheDefaultPages() throws Exception {
		// The assertion runs on the event thread, where the URL field's combo model must already
		// hold the default page.
		SwingUtilities.invokeAndWait(() -> assertTrue(((DefaultComboBoxModel<?>) BrowserToolBar.getInstance().getUrlTextField().getModel())
				.getIndexOf("http://www.google.co.jp/") >= 0));
	}
}
