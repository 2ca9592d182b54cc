/*
 * Tests of a client whose trial has run out and whose premium.cam holds bytes that are not a
 * licence. start writes that file in the working directory, cuts the network with Offline and
 * prepares a home whose agent number dates the first start 61 days back; stop deletes the file.
 * The tests check the startup state, that the licence dialog refuses typed keys, that premium-only
 * backup settings stay locked, and the ads and invite dialogs offline, comparing premium.cam with
 * FORGED where a key could have been written.
 */
package jp.brisalor.cam;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.CAMTextArea;
import jp.brisalor.cam.ui.swing.actions.help.LicenceInputDialog;
import jp.brisalor.cam.ui.swing.dialog.BackupConfigDialog;
import jp.brisalor.cam.util.PremiumLicense;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * A client whose 60 trial days are over, with a licence file it cannot verify. The
 * checks refuse what they cannot verify and the premium jobs stay closed; no key is made.
 */
class LicenceTest {

	/**
	 * Bytes written as the licence file; comparing the file with them shows nothing overwrote it.
	 */
	static final byte[] FORGED = "12-34-56-not-a-licence".getBytes(StandardCharsets.US_ASCII);
	/**
	 * A relative path, so the file sits in the JVM's working directory rather than in the prepared
	 * home.
	 */
	static final File PREMIUM = new File("premium.cam");
	static Main main;

	@BeforeAll
	static void start() throws Exception {
		Offline.install();
		Files.write(PREMIUM.toPath(), FORGED);
		// first started 61 days ago (the agent number is that time in ms and four more digits)
		long agent = (System.currentTimeMillis() - 61L * 24 * 3600 * 1000) * 10000 + 1234;
		// 61 days is 61*24*3600*1000 = 5,270,400,000 ms back; that time is shifted four decimal
		// places and 1234 fills them, so a start time of 1000 ms would give the agent number
		// 10001234.
		File dir = TestClient.preparedHome("agentNum", String.valueOf(agent), "userName", "licence");
		main = TestClient.start(dir);
	}

	@AfterAll
	static void stop() throws Exception {
		// Write permission is restored before the delete.
		PREMIUM.setWritable(true);
		Files.deleteIfExists(PREMIUM.toPath());
	}

	/**
	 * Returns the first showing dialog whose title is exactly this text, or null.
	 */
	static Dialog titled(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) return (Dialog) w;
		return null;
	}

	@Test
	void theStartRefusesALicenceFileItCannotVerifyAndTheTrialHasEnded() throws Exception {
		// okLicence stays false because the file could not be verified.
		assertFalse(PremiumLicense.okLicence);
		assertFalse(RuntimeUtil.isPremiumAvailable(), "day 61: the trial is over");
		assertFalse(main.getTitle().contains("プレミアム"), main.getTitle());
		// The environment report names the licence as 無料.
		assertTrue(RuntimeUtil.getEnv().contains("ライセンス ： 無料\n"), RuntimeUtil.getEnv());
		assertArrayEquals(FORGED, Files.readAllBytes(PREMIUM.toPath()));
	}

	@Test
	void licenceDialogRefusesKeysItCannotVerify() throws Exception {
		LicenceInputDialog d = TestClient.open("LicenceInputDialog", LicenceInputDialog.class);
		JTextArea text = TestClient.find(d, CAMTextArea.class, x -> true).getTextArea();

		// A short key is met by a prompt to enter a correct licence key.
		SwingUtilities.invokeAndWait(() -> text.setText("ABCDEF-0123"));
		TestClient.press(d, "登録");
		TestClient.waitFor(() -> titled("正しいライセンスキーを入力してください") != null, 5000);
		TestClient.press(titled("正しいライセンスキーを入力してください"), "OK");
		// Waits for that prompt to close before typing the next key.
		TestClient.waitFor(() -> titled("正しいライセンスキーを入力してください") == null, 5000);

		// A text with a thank-you line and a LISENCE line gets a different answer, that the key
		// cannot be registered, and the dialog stays open.
		SwingUtilities.invokeAndWait(() -> text.setText("ご購入ありがとうございます\nLISENCE00112233445566778899aabbccddeeff\n"));
		TestClient.press(d, "登録");
		TestClient.answer("ライセンスキーを登録できません", "OK");
		assertTrue(d.isShowing());
		assertFalse(PremiumLicense.okLicence);
		assertArrayEquals(FORGED, Files.readAllBytes(PREMIUM.toPath()), "no licence file is written");
		TestClient.press(d, "キャンセル");
	}

	@Test
	void premiumJobsStayClosed() throws Exception {
		BackupConfigDialog d = TestClient.open("BackupConfigDialog", BackupConfigDialog.class);
		// ticking a content asks for the premium edition and unticks it again
		SwingUtilities.invokeLater(TestClient.find(d, javax.swing.JCheckBox.class, x -> x.getText().startsWith("設定ファイル"))::doClick);
		// Because the click was posted with invokeLater, this thread stays free to wait for the
		// modal notice and press OK; afterwards the box is unticked again.
		TestClient.waitFor(() -> titled("この機能はプレミアムエディションです") != null, 5000);
		TestClient.press(titled("この機能はプレミアムエディションです"), "OK");
		TestClient.waitFor(() -> titled("この機能はプレミアムエディションです") == null, 5000);
		assertFalse(TestClient.find(d, javax.swing.JCheckBox.class, x -> x.getText().startsWith("設定ファイル")).isSelected());

		// Saving is refused with the same notice, so the dialog stays open and no BackupConfig.xml
		// appears.
		TestClient.press(d, "設定を保存");
		TestClient.waitFor(() -> titled("この機能はプレミアムエディションです") != null, 5000);
		TestClient.press(titled("この機能はプレミアムエディションです"), "OK");
		// Half a second for any close or save that might follow the OK.
		Thread.sleep(500);
		assertTrue(d.isShowing(), "nothing is saved");
		assertFalse(new File(TestClient.home, "ChatAndMessenger/config/BackupConfig.xml").exists());
		TestClient.press(d, "キャンセル");
	}

	@Test
	void adsForAFreeUserFallBackToTheListTheProgramShips() throws Exception {
		// the vendor's information list cannot be fetched offline, so the bundled pr.txt is shown
		TestClient.waitFor(() -> TestClient.find(main.getJToolBar(), javax.swing.JButton.class,
				b -> "Chat&Messengerのご案内".equals(b.getText())) != null, 10000);
		// The bundled list is shown only after the vendor list was asked for, as recorded by
		// Offline's proxy selector.
		assertTrue(Offline.asked("http://files-host.example/cam_info/pr.txt"), String.valueOf(Offline.calls));
		// Every address asked for belongs to one of the *.example hosts.
		assertTrue(Offline.outside().isEmpty(), String.valueOf(Offline.outside()));
	}

	@Test
	void friendInviteGrantsNothingWithoutTheCampaign() throws Exception {
		SwingUtilities.invokeLater(TestClient.menuItem("FriendInvite")::doClick);
		TestClient.waitFor(() -> titled("友達招待のお願い m(_ _)m") != null, 5000);
		Dialog d = titled("友達招待のお願い m(_ _)m");
		// No text component in the invite dialog mentions a running campaign.
		assertNull(TestClient.find(d, javax.swing.text.JTextComponent.class, x -> x.getText().contains("キャンペーン実施中")));
		TestClient.press(d, "閉じる");
		TestClient.waitFor(() -> !d.isShowing(), 5000);
		// Closing the invite dialog grants no licence and no premium access.
		assertFalse(PremiumLicense.okLicence || RuntimeUtil.isPremiumAvailable());
		assertArrayEquals(FORGED, Files.readAllBytes(PREMIUM.toPath()));
	}
}
