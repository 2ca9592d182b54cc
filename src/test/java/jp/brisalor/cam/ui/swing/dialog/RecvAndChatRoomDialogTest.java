/*
 * Exercises the receive dialog for attached files and the chat-room creation flow against the
 * running client. recvDialog builds a RecvAttachedFileDialog on the event thread for a Message
 * that carries only a user id. closeDialogs disposes every showing dialog after each test.
 */
package jp.brisalor.cam.ui.swing.dialog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.brisalor.cam.TestClient;
import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.DownloadFileClient;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ui.swing.SaveWindow;

/** 添付ファイルの保存ダイアログと、チャットルーム作成ダイアログ */
class RecvAndChatRoomDialogTest {

	@BeforeAll
	static void start() throws Exception {
		TestClient.start();
	}

	@AfterEach
	void closeDialogs() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) w.dispose();
		});
	}

	static RecvAttachedFileDialog recvDialog(String userId) throws Exception {
		RecvAttachedFileDialog[] d = new RecvAttachedFileDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			Message m = new Message();
			m.setUserId(userId);
			d[0] = new RecvAttachedFileDialog(m);
		});
		return d[0];
	}

	/** 保存オプションを同じフォルダで2回保存できる */
	@Test
	void saveOptionTwiceForTheSameFolder() throws Exception {
		RecvAttachedFileDialog d = recvDialog("root");
		File dir = Files.createTempDirectory(TestClient.home.toPath(), "save").toFile();
		SwingUtilities.invokeAndWait(() -> TestClient.find(d, JComboBox.class, x -> true).setSelectedItem(dir.getPath()));
		AbstractButton save = TestClient.find(d, AbstractButton.class, b -> "保存先、チェックボックスの状態を初期値として保存".equals(b.getToolTipText()));
		// Saves twice to the same folder; each save must show the success message, which answer
		// dismisses with OK.
		for (int i = 0; i < 2; i++) {
			SwingUtilities.invokeLater(save::doClick);
			TestClient.answer("保存オプションを初期値として保存しました", "OK");
		}
	}

	/** 送信者がユーザ一覧にいなくても中止はできる */
	@Test
	void cancelWhileTheSenderIsAbsent() throws Exception {
		// The user id matches no user in the list, so the dialog works without a known sender.
		RecvAttachedFileDialog d = recvDialog("nobody@absent");
		DownloadFileClient client = new DownloadFileClient();
		java.lang.reflect.Field f = RecvAttachedFileDialog.class.getDeclaredField("client");
		f.setAccessible(true);
		// Puts a client into the dialog's private client field by reflection, so cancel has a
		// download to stop.
		f.set(d, client);
		JButton cancel = TestClient.find(d, JButton.class, b -> "中止".equals(b.getText()));
		SwingUtilities.invokeAndWait(() -> {
			// Enables the button first, so doClick is not ignored on a disabled button.
			cancel.setEnabled(true);
			cancel.doClick();
		});
		assertTrue(client.cancel);
	}

	/** チャットが非表示のとき、作成ダイアログでオンにすると設定にオンが保存される */
	@Test
	void chatTurnedOnFromTheCreateDialogIsSaved() throws Exception {
		WindowLocation l = SaveWindow.getLocation();
		// Turns the chat flag off, so creating a room asks whether to show chat.
		SwingUtilities.invokeAndWait(() -> l.setAddChat(false));
		SwingUtilities.invokeLater(TestClient.menuItem("CreateNewChatRoom")::doClick);
		TestClient.waitFor(() -> TestClient.pane("チャットが非表示状態") != null, 10000);
		AbstractButton yes = TestClient.find(TestClient.pane("チャットが非表示状態"), AbstractButton.class, b -> "はい".equals(b.getText()));
		// 「はい」の後しばらくイベントスレッドを止め、後から積まれた処理を待たせる
		SwingUtilities.invokeLater(() -> {
			yes.doClick();
			try {
				// Holding the event thread after "はい" delays whatever was queued behind it, and
				// the test must still see the setting saved.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
		});
		// The in-memory flag turns on first.
		TestClient.waitFor(l::isAddChat, 10000);
		// An empty invokeAndWait returns only after the events queued before it have run,
		// including any save triggered by the answer.
		SwingUtilities.invokeAndWait(() -> { });
		// Reads the saved settings back from storage rather than from memory.
		assertTrue(XMLPersistence.load(WindowLocation.class, false).isAddChat());
	}
}
