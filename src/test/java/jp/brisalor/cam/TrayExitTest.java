/*
 * Runs one client, with a tray from an external trayer process, through hiding to the tray and
 * restoring, a second start on the same home, and quitting with its confirmation. The tests are
 * ordered because they share the client in main: the second needs it still running, and the third
 * ends it. The quit test installs a SecurityManager whose checkExit records the first exit status
 * and throws, so the client's exit path runs without ending the test JVM. @AfterAll removes that
 * manager and stops trayer. The tray icon, its menu items and the dialogs are reached through
 * AWT's own lists.
 */
package jp.brisalor.cam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jp.brisalor.cam.ui.swing.Main;

/**
 * Hide to the tray and back, a second start on the same workspace, quit with its
 * confirmation. The tray comes from trayer (Debian package) on the test display.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrayExitTest {

	static Process trayer;
	static Main main;
	/**
	 * This is volatile because checkExit runs on whichever thread asks to exit, while the test
	 * thread reads the value. It stays null until the first exit request.
	 */
	static volatile Integer exitStatus;

	@BeforeAll
	static void start() throws Exception {
		// trayer is started before the client, and SystemTray support is awaited for up to 10 s,
		// so the client finds a tray when it starts.
		trayer = new ProcessBuilder("trayer").redirectErrorStream(true).redirectOutput(new File("trayer.log")).start();
		TestClient.waitFor(SystemTray::isSupported, 10000);
		main = TestClient.start();
	}

	@AfterAll
	static void stop() {
		// Removing the security manager lets the JVM exit normally after the tests.
		System.setSecurityManager(null);
		trayer.destroy();
	}

	/**
	 * The client's icon is taken as the first one in the tray. The result is null when the tray is
	 * empty, which the quit test uses to check that the icon was removed.
	 */
	static TrayIcon trayIcon() {
		TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
		return icons.length == 0 ? null : icons[0];
	}

	/**
	 * Items are matched by exact label, and a missing label throws at the lookup.
	 */
	static MenuItem trayItem(String label) {
		PopupMenu menu = trayIcon().getPopupMenu();
		for (int i = 0; i < menu.getItemCount(); i++)
			if (label.equals(menu.getItem(i).getLabel())) return menu.getItem(i);
		throw new IllegalStateException("no tray item " + label);
	}

	/**
	 * Returns null when no showing dialog has the title, which lets a wait detect that the dialog
	 * has closed.
	 */
	static Dialog dialog(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) return (Dialog) w;
		return null;
	}

	/**
	 * The button is found on the calling thread, but doClick is queued to the event thread.
	 */
	static void press(Window w, String text) {
		SwingUtilities.invokeLater(TestClient.find(w, AbstractButton.class, x -> text.equals(x.getText()))::doClick);
	}

	@Test
	@Order(1)
	void hideToTrayAndRestoreFromTrayIcon() throws Exception {
		assertNotNull(trayIcon(), "the client put its icon in the tray");
		// invokeAndWait makes the handler run before the state is polled.
		SwingUtilities.invokeAndWait(TestClient.menuItem("StoredAwayTrayAction")::doClick);
		TestClient.waitFor(() -> main.getExtendedState() == JFrame.ICONIFIED, 5000);

		TrayIcon icon = trayIcon();
		// The tray icon is not a Component, so a throwaway Label serves as the source. The event
		// has modifiers 0, position 0,0 and click count 1, and it goes straight to the icon's
		// first mouse listener.
		MouseEvent click = new MouseEvent(new java.awt.Label(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 0, 0, 1, false);
		SwingUtilities.invokeLater(() -> icon.getMouseListeners()[0].mouseClicked(click));
		TestClient.waitFor(() -> main.isShowing() && main.getExtendedState() == JFrame.NORMAL, 5000);
	}

	@Test
	@Order(2)
	void secondStartOnTheSameWorkspaceFindsTheFirst() throws Exception {
		// The probe starts only after the first client has finished starting.
		TestClient.waitFor(() -> Startup.isStartingCompleted, 30000);
		String java = System.getProperty("java.home") + "/bin/java";
		// SecondStartProbe runs in another JVM on the same home. Its Japanese locale makes its
		// printed messages match the strings asserted below.
		Process p = new ProcessBuilder(java, "-Duser.home=" + TestClient.home, "-Duser.language=ja", "-cp",
				System.getProperty("java.class.path"), SecondStartProbe.class.getName()).redirectErrorStream(true).start();
		List<String> out = new ArrayList<String>();
		// Output is read on its own thread while waitFor blocks, so a full pipe cannot stall the
		// probe.
		Thread reader = new Thread(() -> {
			try {
				out.addAll(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		reader.start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the second start ended");
		// The join gives the reader up to 5 s to finish collecting after the process ends.
		reader.join(5000);
		String text = String.join("\n", out);
		assertEquals(0, p.exitValue(), text);
		assertTrue(text.contains("TITLE Chat&Messengerが起動できません"), text);
		assertTrue(text.contains("重複して起動されています"), text);
		// The probe prints the refusal dialog's six buttons in their order.
		assertTrue(text.contains("BUTTONS [再確認][こちらを終了][既存を終了][ポート使用状況][閉じる][ヘルプ]"), text);
		assertTrue(main.isShowing(), "the first client goes on");
	}

	@Test
	@Order(3)
	void quitFromTheTrayAsksAndShutsDown() throws Exception {
		// checkPermission does nothing, so every permission other than exit is allowed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				if (exitStatus == null) exitStatus = status;
				// Throwing stops System.exit from ending the test JVM. Only the first status is
				// kept.
				throw new SecurityException("exit " + status);
			}
		});
		MenuItem quit = trayItem("終了");
		ActionEvent e = new ActionEvent(quit, ActionEvent.ACTION_PERFORMED, "終了");
		// The tray item's first action listener is called on the event thread, as a menu selection
		// would call it.
		SwingUtilities.invokeLater(() -> quit.getActionListeners()[0].actionPerformed(e));
		TestClient.waitFor(() -> dialog("アプリケーションの終了") != null, 5000);
		press(dialog("アプリケーションの終了"), "いいえ");
		TestClient.waitFor(() -> dialog("アプリケーションの終了") == null, 5000);
		// The pause gives a shutdown time to show if declining had started one.
		Thread.sleep(500);
		assertTrue(main.isDisplayable() && !ShutdownHook.startShutdown, "いいえ keeps the client running");

		File config = new File(TestClient.home, "ChatAndMessenger/config/ApplicationConfig.xml");
		long before = config.lastModified();
		// The pause of more than one second lets a save show as a later lastModified even where
		// file times have one-second resolution.
		Thread.sleep(1100);
		SwingUtilities.invokeLater(() -> quit.getActionListeners()[0].actionPerformed(e));
		TestClient.waitFor(() -> dialog("アプリケーションの終了") != null, 5000);
		press(dialog("アプリケーションの終了"), "はい");
		// Waits up to 20 s for the shutdown hook to report completion before checking the exit
		// status, the window and the saved settings.
		TestClient.waitFor(() -> ShutdownHook.isShutdownOK, 20000);
		assertEquals(0, exitStatus);
		assertFalse(main.isDisplayable());
		assertTrue(config.lastModified() > before, "settings saved at exit");
		assertEquals(null, trayIcon(), "tray icon removed");
		// A non-null lock from tryLock shows that start.lock is no longer held. The try block
		// closes both the lock and the file.
		try (RandomAccessFile f = new RandomAccessFile(new File(TestClient.home, "ChatAndMessenger/sys/work/start.lock"), "rw");
				FileLock lock = f.getChannel().tryLock()) {
			assertNotNull(lock, "start lock released");
		}
		assertTrue(Files.exists(config.toPath()));
	}
}
