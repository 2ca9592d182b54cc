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

	static Main main;

	@BeforeAll
	static void start() throws Exception {
		main = TestClient.start(TestClient.preparedHome("userName", "backup"));
	}

	/** Drops the file on the tool's drop area, as the desktop's drag and drop does. */
	static void drop(FileEncryptToolDialog d, File f) throws Exception {
		DropTarget target = ((JLabel) field(d, "label")).getDropTarget();
		Transferable t = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return List.of(f);
			}
		};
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
		SwingUtilities.invokeAndWait(() -> target.drop(e));
	}

	/** Answers the tool's password prompt. */
	static void password(String pass) throws Exception {
		TestClient.waitFor(() -> TestClient.pane("パスワードを入力") != null, 5000);
		Dialog d = TestClient.pane("パスワードを入力");
		SwingUtilities.invokeAndWait(() -> TestClient.find(d, JTextField.class, x -> true).setText(pass));
		TestClient.press(d, "OK");
	}

	@Test
	void fileEncryptionToolEncryptsAndDecryptsBack() throws Exception {
		File plain = new File(TestClient.home, "secret.bin");
		byte[] bytes = new byte[10000];
		new Random(7).nextBytes(bytes);
		Files.write(plain.toPath(), bytes);

		FileEncryptToolDialog d = open("FileEncryptToolDialog", FileEncryptToolDialog.class);
		drop(d, plain);
		password("tes7pass");
		TestClient.answer("暗号化完了", "OK");
		File enc = new File(plain.getPath() + ".encryptcam");
		assertTrue(enc.exists());
		assertFalse(new String(Files.readAllBytes(enc.toPath()), "ISO-8859-1").contains(new String(bytes, 0, 64, "ISO-8859-1")));

		Files.delete(plain.toPath());
		drop(d, enc);
		password("tes7pass");
		TestClient.answer("復号化完了", "OK");
		assertArrayEquals(bytes, Files.readAllBytes(plain.toPath()));
		TestClient.press(d, "閉じる");
	}

	@Test
	void backupOfSettingsAndLogsIsEncryptedAndRestored() throws Exception {
		assertTrue(RuntimeUtil.isPremiumAvailable() && !RuntimeUtil.isPremiumRealUser(), "a new install is a trial user");
		BackupConfigDialog d = open("BackupConfigDialog", BackupConfigDialog.class);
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
		TestClient.press(d, "一回だけ実行");
		TestClient.answer("作成しますか", "はい");
		TestClient.answer("バックアップに成功しました", "OK");

		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File dir = new File(TestClient.home, "ChatAndMessenger/bakup/" + RuntimeUtil.getUserId());
		File config = new File(dir, day + "_config.zip.encryptcam");
		assertTrue(config.exists(), String.valueOf(List.of(String.valueOf(dir.list()))));
		assertTrue(new File(dir, day + "_logs.zip.encryptcam").exists());
		// 成功後にバックアップ先を開く; 試験の画面には開くアプリが無く、その報告が後から出る
		TestClient.answer(dir.getAbsolutePath() + "を開く事ができません", "OK");

		TestClient.press(d, "設定を保存");
		TestClient.waitFor(() -> !d.isShowing(), 5000);
		assertTrue(new File(TestClient.home, "ChatAndMessenger/config/BackupConfig.xml").exists());

		// restore: the backup dialog's decrypt tool, with the backup password kept in the settings
		BackupConfigDialog d2 = open("BackupConfigDialog", BackupConfigDialog.class);
		TestClient.press(d2, "ファイルを復号");
		TestClient.waitFor(() -> TestClient.showing(FileEncryptToolDialog.class) != null, 5000);
		FileEncryptToolDialog tool = TestClient.showing(FileEncryptToolDialog.class);
		drop(tool, config);
		TestClient.answer("復号化完了", "OK");
		File zip = new File(dir, day + "_config.zip");
		try (ZipFile z = new ZipFile(zip)) {
			ZipEntry e = z.stream().filter(x -> x.getName().endsWith("ApplicationConfig.xml")).findFirst().orElse(null);
			assertNotNull(e, "the settings are in the backup");
			assertArrayEquals(Files.readAllBytes(new File(TestClient.home, "ChatAndMessenger/config/ApplicationConfig.xml").toPath()),
					z.getInputStream(e).readAllBytes());
		}
		TestClient.press(tool, "閉じる");
		TestClient.press(d2, "キャンセル");
	}
}
