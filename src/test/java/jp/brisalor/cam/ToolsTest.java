package jp.brisalor.cam;

import static jp.brisalor.cam.TestClient.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.brisalor.cam.boot.ChatAndMessenger;
import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.dialog.TracePacketDialog;
import jp.brisalor.cam.util.RuntimeUtil;

/** -attache from a second process, opening folders, packet trace, system info. */
class ToolsTest {

	static Main main;

	@BeforeAll
	static void start() throws Exception {
		main = TestClient.start();
		// Tests start only after startup completes, with a limit of 30000 ms, so menus and panels
		// are in place before they are used.
		TestClient.waitFor(() -> Startup.isStartingCompleted, 30000);
	}

	/**
	 * Reads a dialog's message from the first text component inside its JOptionPane when there is
	 * one. Otherwise it uses the pane's message object as a string, which is the case for a pane
	 * that shows a plain string.
	 */
	static String text(Dialog d) {
		JOptionPane p = TestClient.find(d, JOptionPane.class, x -> true);
		JTextComponent t = TestClient.find(p, JTextComponent.class, x -> true);
		return t != null ? t.getText() : String.valueOf(p.getMessage());
	}

	@Test
	void attacheFromASecondProcessHandsTheFileToTheRunningClient() throws Exception {
		// The name holds non-ASCII characters and a space, so the path must pass through the
		// command line intact for the equals check below to match.
		File file = new File(TestClient.home, "資料 1.txt");
		Files.writeString(file.toPath(), "attached");
		// The -attache flag and the path are the only program arguments. Standard error is merged
		// into attache.log.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + TestClient.home,
				"-cp", System.getProperty("java.class.path"), ChatAndMessenger.class.getName(), "-attache", file.getPath())
				.redirectErrorStream(true).redirectOutput(new File(TestClient.home, "attache.log")).start();
		// waitFor returns false if the process is still alive after 60 s, which fails the test
		// instead of hanging it.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), Files.readString(new File(TestClient.home, "attache.log").toPath()));
		// The attachment arrives asynchronously. The test looks for an AttachedFile whose file
		// equals the one written, with a limit of 5000 ms.
		TestClient.waitFor(() -> main.getInputPanel().message.getAttachments().stream()
				.anyMatch(a -> file.equals(((AttachedFile) a).getFile())), 5000);
		assertTrue(main.isShowing());
	}

	@Test
	void callUrlFromASecondProcessReachesTheRunningClientWhoseLicenceCheckRefusesTheCall() throws Exception {
		// started in the workspace (as the README starts it), whose sys/logs gets the hand-over's log
		File ws = new File(main.getWorkSpacePath());
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + TestClient.home,
				"-cp", System.getProperty("java.class.path"), ChatAndMessenger.class.getName(), "cam://call?userName=userb&type=Telephone")
				.directory(ws).redirectErrorStream(true).redirectOutput(new File(TestClient.home, "call.log")).start();
		// the running client takes the URL; without a CAMServer licence it places no call
		TestClient.waitFor(() -> TestClient.pane("This device is not available BusinessPremium.") != null, 30000);
		// the second start waits 5 s for the answer and ends
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), Files.readString(new File(TestClient.home, "call.log").toPath()));
		// Closing the licence message keeps the pane from being found by a later test.
		TestClient.answer("This device is not available BusinessPremium.", "OK");
		// The URL recorded in the workspace log shows that the second start's hand-over reached
		// the client.
		assertTrue(Files.readString(new File(ws, "sys/logs/CallURLScheme.log").toPath()).contains("strUrl cam://call?userName=userb"));
	}

	@Test
	void folderOpeningGoesThroughTheDesktopAndReportsWhenNothingOpensIt() throws Exception {
		// Each row pairs a menu action id with the folder it should open: the workspace, the
		// configured log directory made absolute, and sys/images under the workspace.
		for (String[] job : new String[][] { { "OpenWorkSpaceFolder", main.getWorkSpacePath() },
				{ "OpenLogFolder", new File(ApplicationConfig.getInstance().getLogDir()).getAbsolutePath() },
				{ "OpenImageFolderAction", new File(main.getWorkSpacePath(), "sys/images").getPath() } }) {
			// The click is queued to the event thread so the test thread stays free to wait for
			// the pane it opens.
			SwingUtilities.invokeLater(TestClient.menuItem(job[0])::doClick);
			// no file manager on the test display: the code's fallback reports the folder it could not open
			TestClient.waitFor(() -> TestClient.pane("開く事ができません") != null, 10000);
			String said = text(TestClient.pane("開く事ができません"));
			// The message is the path followed by the fixed suffix. For "/tmp/ws を開く事ができません", the
			// text before the suffix, trimmed, is "/tmp/ws", which is compared as a File with the
			// expected folder.
			assertTrue(new File(said.substring(0, said.indexOf("を開く事ができません")).trim()).equals(new File(job[1])), said);
			// The pane is closed before the next row, or that row's wait would find this one.
			TestClient.answer("開く事ができません", "OK");
		}
	}

	@Test
	void packetTraceStaysClosedWithoutACAMServerLicence() throws Exception {
		SwingUtilities.invokeLater(TestClient.menuItem("TracePacketDialog")::doClick);
		TestClient.answer("この機能はCAMServerのライセンスが必要です", "OK");
		// The refusal must leave the trace dialog unshown, and the static trace flag checked next
		// must stay false.
		TestClient.waitFor(() -> TestClient.showing(TracePacketDialog.class) == null, 5000);
		assertFalse(RuntimeUtil.isPacketTrace);
	}

	@Test
	void windowsOnlyJobsAreNotOfferedOrTellTheyAreNotAvailableHere() throws Exception {
		// For each id, menuItem throws IllegalStateException, which shows the menu here does not
		// hold it.
		for (String id : new String[] { "CreateShortCut", "CreateShortCutOption", "ReleaseShortCut", "CreateContextMenuRegister",
				"CreateContextMenuUnRegister" })
			assertThrows(IllegalStateException.class, () -> TestClient.menuItem(id), id + " is only on Windows");
		// ConfirmFirewall is offered, but it answers with a message naming the Windows versions it
		// runs on.
		SwingUtilities.invokeLater(TestClient.menuItem("ConfirmFirewall")::doClick);
		TestClient.answer("Windows XP、Windows Vista、Windows 7で利用可能です", "OK");
	}

	@Test
	void systemInformationAndLogZip() throws Exception {
		SwingUtilities.invokeLater(TestClient.menuItem("Info")::doClick);
		TestClient.waitFor(() -> TestClient.pane("java version") != null, 10000);
		// The information text must include the running JVM's java.version. The text is also the
		// failure message.
		assertTrue(text(TestClient.pane("java version")).contains(System.getProperty("java.version")), text(TestClient.pane("java version")));
		// The log zip is started from a button on the same information pane.
		TestClient.press(TestClient.pane("java version"), "ログ圧縮");
		TestClient.waitFor(() -> TestClient.pane("を以下へ圧縮しました") != null, 20000);
		String msg = text(TestClient.pane("を以下へ圧縮しました"));
		// The pattern captures the first run of non-space characters ending in -logs.zip. For
		// example, "... /tmp/ws/a-logs.zip" yields that path.
		Matcher m = Pattern.compile("(\\S+-logs\\.zip)").matcher(msg);
		assertTrue(m.find(), msg);
		try (ZipFile z = new ZipFile(m.group(1))) {
			// The zip must hold at least one .log entry. On failure, the message lists every
			// entry.
			assertTrue(z.stream().anyMatch(e -> e.getName().endsWith(".log")), String.valueOf(List.of(z.stream().toArray())));
		}
		TestClient.answer("を以下へ圧縮しました", "閉じる");
	}
}
