/*
 * End-to-end GUI tests of the running client's file encryption tool and backup dialog, driven
 * through TestClient on a prepared home directory. Files reach the tool through a hand-built drop
 * event, the password prompt and result messages are answered by their text, and outputs are
 * compared byte for byte with the originals. The backup test writes encrypted zips and then
 * restores one through the decrypt tool opened from the backup dialog. All tests share the one
 * client started in start and files under TestClient.home.
 */
package jp.brisalor.cam;

import static jp.brisalor.cam.TestClient.field;
import static jp.brisalor.cam.TestClient.open;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.dialog.BackupConfigDialog;
import jp.brisalor.cam.ui.swing.dialog.FileEncryptToolDialog;
import jp.brisalor.cam.util.RuntimeUtil;

/** Backups of settings and logs and their restore; the file encryption tool. */
class BackupCryptTest {

	/**
	 * One client window for the whole class, started once before any test.
	 */
	static Main main;

	@BeforeAll
	static void start() throws Exception {
		// The home is prepared with userName set to backup, a fresh install that the backup test
		// relies on being a trial user.
		main = TestClient.start(TestClient.preparedHome("userName", "backup"));
	}

	/** Drops the files (at once) on the tool's drop area, as the desktop's drag and drop does. */
	static void drop(FileEncryptToolDialog d, File... f) throws Exception {
		// The tool's drop target belongs to its private label, read by reflection through
		// TestClient.field.
		DropTarget target = ((JLabel) field(d, "label")).getDropTarget();
		// Offers the files only as a Java file list, the flavour that a desktop file drop
		// delivers.
		Transferable t = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				// All files come back in one list, so the tool sees them as one drop.
				return List.of(f);
			}
		};
		// The event is built by hand: getTransferable returns the fake list, and acceptDrop and
		// dropComplete do nothing because no drag session stands behind it.
		DropTargetDropEvent e = new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY,
				DnDConstants.ACTION_COPY_OR_MOVE) {
			@Override
			public Transferable getTransferable() {
				return t;
			}

			@Override
			public void acceptDrop(int dropAction) {
			}

			@Override
			public void dropComplete(boolean success) {
			}
		};
		// The drop handler runs on the event thread, as it does for a real drop.
		SwingUtilities.invokeAndWait(() -> target.drop(e));
	}

	/** Answers the tool's password prompt. */
	static void password(String pass) throws Exception {
		// Waits up to five seconds for the prompt, found by its title text, then types into the
		// first text field it holds.
		TestClient.waitFor(() -> TestClient.pane("パスワードを入力") != null, 5000);
		Dialog d = TestClient.pane("パスワードを入力");
		SwingUtilities.invokeAndWait(() -> TestClient.find(d, JTextField.class, x -> true).setText(pass));
		TestClient.press(d, "OK");
	}

	/** Writes random bytes to a new file in the home and returns them. */
	static byte[] write(File f, int seed) throws Exception {
		// 10000 bytes from a seeded Random, so each seed gives the same content on every run.
		byte[] bytes = new byte[10000];
		new Random(seed).nextBytes(bytes);
		Files.write(f.toPath(), bytes);
		return bytes;
	}

	@Test
	void fileEncryptionToolEncryptsAndDecryptsBack() throws Exception {
		File plain = new File(TestClient.home, "secret.bin"), plain2 = new File(TestClient.home, "secret2.bin");
		byte[] bytes = write(plain, 7), bytes2 = write(plain2, 8);

		// two files in one drop: one password for both
		FileEncryptToolDialog d = open("FileEncryptToolDialog", FileEncryptToolDialog.class);
		drop(d, plain, plain2);
		password("tes7pass");
		// Encrypted copies are named by adding .encryptcam to the plain file's path, and one
		// result message per file names that path.
		File enc = new File(plain.getPath() + ".encryptcam"), enc2 = new File(plain2.getPath() + ".encryptcam");
		TestClient.answer(enc.getPath(), "OK");
		TestClient.answer(enc2.getPath(), "OK");
		assertTrue(enc.exists() && enc2.exists());
		// A 64-byte run of the plain data must not appear in the encrypted file; ISO-8859-1 maps
		// each byte to one char, so the search matches bytes exactly.
		assertFalse(new String(Files.readAllBytes(enc.toPath()), "ISO-8859-1").contains(new String(bytes, 0, 64, "ISO-8859-1")));

		// The plain files are removed first, so decryption has to create them again.
		Files.delete(plain.toPath());
		Files.delete(plain2.toPath());
		drop(d, enc, enc2);
		// One password decrypts both files of the same drop.
		password("tes7pass");
		TestClient.answer(plain.getPath(), "OK");
		TestClient.answer(plain2.getPath(), "OK");
		assertArrayEquals(bytes, Files.readAllBytes(plain.toPath()));
		assertArrayEquals(bytes2, Files.readAllBytes(plain2.toPath()));
		TestClient.press(d, "閉じる");
	}

	@Test
	void wrongPasswordDecryptionCompletesWithTheDialogsMessageAndAsksAgainNextTime() throws Exception {
		File plain = new File(TestClient.home, "wrong.bin");
		byte[] bytes = write(plain, 9);
		FileEncryptToolDialog d = open("FileEncryptToolDialog", FileEncryptToolDialog.class);
		drop(d, plain);
		// Encrypts with one password; the decryption below uses another.
		password("right");
		TestClient.answer("暗号化完了", "OK");
		Files.delete(plain.toPath());

		File enc = new File(plain.getPath() + ".encryptcam");
		drop(d, enc);
		password("wrong");
		TestClient.answer("ファイルを開く事が出来ない場合はパスワードが異なります", "OK");
		// The wrong password still writes a file, but its bytes differ from the original.
		assertFalse(Arrays.equals(bytes, Files.readAllBytes(plain.toPath())));
		JLabel label = (JLabel) field(d, "label");
		// The label returning to its drag prompt marks that the job has ended.
		TestClient.waitFor(() -> label.getText().startsWith("<html>ファイルをドラッグ"), 5000);

		// the wrong password is not kept: the next drop asks again
		drop(d, enc);
		// Asked again, the right password restores the original bytes.
		password("right");
		TestClient.answer("復号化完了", "OK");
		assertArrayEquals(bytes, Files.readAllBytes(plain.toPath()));
		TestClient.press(d, "閉じる");
	}

	@Test
	void backupOfSettingsAndLogsIsEncryptedAndRestored() throws Exception {
		// Backups are a premium job; the fresh home counts as a trial user, for whom premium is
		// available.
		assertTrue(RuntimeUtil.isPremiumAvailable() && !RuntimeUtil.isPremiumRealUser(), "a new install is a trial user");
		BackupConfigDialog d = open("BackupConfigDialog", BackupConfigDialog.class);
		// Ticks config, logs and password protection and sets the backup password, all on the
		// event thread.
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JCheckBox) field(d, "configCheckBox")).doClick();
				((JCheckBox) field(d, "logsCheckBox")).doClick();
				((JCheckBox) field(d, "passCheckBox")).doClick();
				((JPasswordField) field(d, "passwordField")).setText("bak4pass");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Runs the backup once now; the creation question and the success message are answered by
		// their text.
		TestClient.press(d, "一回だけ実行");
		TestClient.answer("作成しますか", "はい");
		TestClient.answer("バックアップに成功しました", "OK");

		// Backup files are named by today's date in yyyyMMdd form and stored under bakup/ in a
		// folder named by the user id.
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File dir = new File(TestClient.home, "ChatAndMessenger/bakup/" + RuntimeUtil.getUserId());
		File config = new File(dir, day + "_config.zip.encryptcam");
		assertTrue(config.exists(), String.valueOf(List.of(String.valueOf(dir.list()))));
		assertTrue(new File(dir, day + "_logs.zip.encryptcam").exists());
		// 成功後にバックアップ先を開く; 試験の画面には開くアプリが無く、その報告が後から出る
		TestClient.answer(dir.getAbsolutePath() + "を開く事ができません", "OK");

		// Saving closes the dialog and writes BackupConfig.xml, which keeps the backup password
		// used by the restore below.
		TestClient.press(d, "設定を保存");
		TestClient.waitFor(() -> !d.isShowing(), 5000);
		assertTrue(new File(TestClient.home, "ChatAndMessenger/config/BackupConfig.xml").exists());

		// restore: the backup dialog's decrypt tool, with the backup password kept in the settings
		BackupConfigDialog d2 = open("BackupConfigDialog", BackupConfigDialog.class);
		// No password is typed for this decryption; the tool takes the one kept in the backup
		// settings.
		TestClient.press(d2, "ファイルを復号");
		TestClient.waitFor(() -> TestClient.showing(FileEncryptToolDialog.class) != null, 5000);
		FileEncryptToolDialog tool = TestClient.showing(FileEncryptToolDialog.class);
		drop(tool, config);
		TestClient.answer("復号化完了", "OK");
		// Decryption writes the zip beside the encrypted file, with .encryptcam removed; its
		// ApplicationConfig.xml entry must equal the live settings file.
		try (ZipFile z = new ZipFile(new File(dir, day + "_config.zip"))) {
			ZipEntry e = z.stream().filter(x -> x.getName().endsWith("ApplicationConfig.xml")).findFirst().orElse(null);
			assertNotNull(e, "the settings are in the backup");
			assertArrayEquals(Files.readAllBytes(new File(TestClient.home, "ChatAndMessenger/config/ApplicationConfig.xml").toPath()),
					z.getInputStream(e).readAllBytes());
		}
		TestClient.press(tool, "閉じる");
		TestClient.press(d2, "キャンセル");
	}
}
