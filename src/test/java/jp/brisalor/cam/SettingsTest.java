/*
 * GUI tests of a started client's settings dialogs, run in a fixed @Order because later tests use
 * earlier results, as the 2-second balloon time set in order 1 is measured in order 4. start
 * brings the client up and makes a LAN peer, PEER, appear by sending IP-messenger style UDP
 * packets to the client's own port. Each test changes a dialog, confirms it, then reads the saved
 * file through XMLPersistence, cam.ini or UserSort.properties to show the value survives for the
 * next start, and checks the running client.
 */
package jp.brisalor.cam;

import static jp.brisalor.cam.TestClient.field;
import static jp.brisalor.cam.TestClient.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Properties;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.ObserveStateUserMap;
import jp.brisalor.cam.config.bean.AbsenceBean;
import jp.brisalor.cam.ipmsg.IPMSGConst;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.usercomp.SortList;
import jp.brisalor.cam.ipmsg.usercomp.UserComparator;
import jp.brisalor.cam.jmf.rtp.PhoneConfigDialog;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.dialog.AbsenceSettingDialog;
import jp.brisalor.cam.ui.swing.dialog.ObserveStateDialog;
import jp.brisalor.cam.ui.swing.dialog.SortMemberSettingDialog;
import jp.brisalor.cam.ui.swing.dialog.SortSettingDialog;
import jp.brisalor.cam.ui.swing.util.AutoAbsenceMonitor;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.config.BalloonConfig;
import jp.brisalor.cam.config.InputFontConfig;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.dialog.ApplicationConfigDialog;
import jp.brisalor.cam.ui.swing.dialog.FontSettingDialog;

/** Settings dialogs saved for the next start, fonts, absence, balloons. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsTest {

	/**
	 * One client started for the class; inputFontIsSavedAndApplied reads its input pane.
	 */
	static Main main;

	@BeforeAll
	static void start() throws Exception {
		main = TestClient.start();
		TestClient.waitFor(() -> Startup.isStartingCompleted, 30000);
		// Announces the peer with an entry broadcast, then waits until the user manager lists it.
		peer(IPMSGConst.BR_ENTRY, "ピア");
		TestClient.waitFor(() -> UserManager.get(PEER) != null, 5000);
	}

	/** A packet from a LAN peer (login PEER on host PEERHOST) to this client's UDP port. */
	static void peer(long command, String data) throws Exception {
		// Fields are version, packet number, login, host, command and data, joined by colons, with
		// the group name after a NUL; System.nanoTime gives each packet a new number, and the
		// client lists login peer on host peerhost as PEER@PEERHOST.
		byte[] b = ("1:" + System.nanoTime() + ":peer:peerhost:" + command + ":" + data + "\0ピアG\0").getBytes("Windows-31J");
		try (DatagramSocket s = new DatagramSocket()) {
			// Sent over loopback to IPMessenger.port, the port the client listens on.
			s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), IPMessenger.port));
		}
	}

	static final String PEER = "PEER@PEERHOST";

	/**
	 * Finds a showing balloon whose private title field contains the text; reflection errors are
	 * rethrown unchecked so it can be used inside waitFor lambdas.
	 */
	static BalloonView balloon(String title) {
		try {
			for (Window w : Window.getWindows())
				if (w instanceof BalloonView && w.isShowing() && String.valueOf(field(w, "title")).contains(title)) return (BalloonView) w;
			return null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	@Order(1)
	void applicationSettingsAreSavedForTheNextStart() throws Exception {
		ApplicationConfigDialog d = open("ApplicationConfig", ApplicationConfigDialog.class);
		// The confirm-on-close box starts ticked.
		JCheckBox confirm = TestClient.find(d, JCheckBox.class, x -> "終了時に確認ダイアログを表示".equals(x.getText()));
		assertTrue(confirm.isSelected());
		// Changes are made on the event thread: confirm-on-close off, balloon time 2 seconds,
		// splash on.
		SwingUtilities.invokeAndWait(() -> {
			confirm.setSelected(false);
			try {
				((JTextField) field(d, "displayMsgTextF")).setText("2");
				((JCheckBox) field(d, "showSplashCheckBox")).setSelected(true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		TestClient.press(d, "完了");
		TestClient.waitFor(() -> !d.isShowing(), 10000);

		// The one dialog saves to three places: ApplicationConfig, BalloonConfig and the cam.ini
		// start arguments.
		ApplicationConfig saved = XMLPersistence.load(ApplicationConfig.class);
		assertFalse(saved.isConfirmClose());
		assertEquals(2, XMLPersistence.load(BalloonConfig.class).getDisplayMsgTime());
		String ini = Files.readString(new File(TestClient.home, "ChatAndMessenger/cam.ini").toPath());
		assertTrue(ini.contains("cam.showSplash=true"), ini);
	}

	@Test
	@Order(4)
	void receivedMessageShowsABalloonForTheSetTime() throws Exception {
		// Relies on the 2-second balloon time saved in order 1.
		peer(IPMSGConst.SENDMSG, "こんにちは");
		TestClient.waitFor(() -> balloon("で受信") != null, 5000);
		long shown = System.currentTimeMillis();
		// Waits up to 6 seconds for the balloon to go; more than 1 second shown means it stayed
		// for a set time rather than closing at once.
		TestClient.waitFor(() -> balloon("で受信") == null, 6000);
		assertTrue(System.currentTimeMillis() - shown > 1000, "shown for the 2 s set in the settings");
	}

	@Test
	@Order(3)
	void absenceModeFromItsDialogAndAutoAbsence() throws Exception {
		AbsenceSettingDialog d = open("AbsenceSetting", AbsenceSettingDialog.class);
		// Starting absence mode closes the dialog and shows a balloon.
		TestClient.press(d, "不在モード開始");
		TestClient.waitFor(() -> RuntimeUtil.isAbsence() && !d.isShowing(), 5000);
		TestClient.waitFor(() -> balloon("不在モード設定") != null, 5000);
		assertTrue(UserManager.currentUser().isAbsence());

		AbsenceSettingDialog d2 = open("AbsenceSetting", AbsenceSettingDialog.class);
		TestClient.press(d2, "不在モード解除");
		// Ending absence clears both the runtime flag and the current user's state.
		TestClient.waitFor(() -> !RuntimeUtil.isAbsence() && !UserManager.currentUser().isAbsence() && !d2.isShowing(), 5000);

		AbsenceSettingDialog d3 = open("AbsenceSetting", AbsenceSettingDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JCheckBox) field(d3, "autoAbsenceCheckBox")).setSelected(true);
				((JTextField) field(d3, "autoMinteField")).setText("3");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Saving shows a modal message, so the click is posted with invokeLater and the message is
		// answered here.
		SwingUtilities.invokeLater(((JButton) field(d3, "autoSaveButton"))::doClick);
		TestClient.answer("自動不在設定を行いました", "OK");
		assertTrue(AbsenceBean.loadAbsenceBean().isAutoAbsence());
		assertTrue(XMLPersistence.load(AbsenceBean.class).isAutoAbsence(), "saved for the next start");
		// The monitor thread is found by its name, AutoAbsenceMonitor.
		Thread monitor = Thread.getAllStackTraces().keySet().stream().filter(t -> "AutoAbsenceMonitor".equals(t.getName())).findFirst().get();
		// three minutes without a mouse move: the monitor's own clock is set back, then woken
		Field preTime = AutoAbsenceMonitor.class.getDeclaredField("preTime");
		preTime.setAccessible(true);
		// 181000 ms is just over the 3 minutes set (180000 ms), so the monitor's next check sees
		// the idle time as past the limit.
		preTime.set(null, System.currentTimeMillis() - 181000);
		// Interrupting wakes the monitor at once instead of leaving it to its own next check.
		monitor.interrupt();
		// Auto absence adds the suffix [不在] to the user name.
		TestClient.waitFor(() -> RuntimeUtil.isAbsence() && "[不在]".equals(RuntimeUtil.userNameAbsenceSuffix)
				&& UserManager.currentUser().isAbsence(), 5000);

		// the auto status 不在 is not the first key: a new status saved, then deleted, leaves it chosen and stored
		JComboBox<?> auto = (JComboBox<?>) field(d3, "autoStatusComboBox");
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JComboBox<?>) field(d3, "absStatusComboBox")).setSelectedItem("在宅勤務");
				((JEditorPane) field(d3, "absMsgTextArea")).setText("在宅勤務中です。");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		SwingUtilities.invokeLater(((JButton) field(d3, "absSaveButton"))::doClick);
		TestClient.answer("新規で保存しました", "OK");
		// Saving a new status leaves the auto status on 不在.
		assertEquals("不在", auto.getSelectedItem());
		TestClient.press(d3, "項目削除");
		TestClient.answer("「在宅勤務」を削除しました", "OK");
		// Deleting the new status must not move the auto choice to the first entry.
		assertEquals("不在", auto.getSelectedItem());
		SwingUtilities.invokeLater(((JButton) field(d3, "autoSaveButton"))::doClick);
		TestClient.answer("設定を保存しました", "OK");
		assertEquals("不在", XMLPersistence.load(AbsenceBean.class).getAutoStatus());
		TestClient.press(d3, "閉じる");
	}

	@Test
	@Order(5)
	void observedPeerGoingAwayShowsABalloon() throws Exception {
		ObserveStateDialog d = open("ObserveStateDialog", ObserveStateDialog.class);
		// Adds PEER to the watched list directly, on the event thread.
		SwingUtilities.invokeAndWait(() -> d.getSelectedUserList().add(UserManager.get(PEER)));
		TestClient.press(d, "完了");
		TestClient.waitFor(() -> !d.isShowing(), 5000);
		assertTrue(XMLPersistence.load(ObserveStateUserMap.class).containsKey(PEER), "saved for the next start");

		// A status broadcast with the absence option and a new name for the peer triggers the
		// state-change balloon.
		peer(IPMSGConst.BR_ABSENCE | IPMSGConst.ABSENCEOPT, "ピア[会議中]");
		TestClient.waitFor(() -> balloon("ピア の状態が変更") != null, 5000);
	}

	@Test
	@Order(2)
	void peerPriorityAndSortOrderAreSaved() throws Exception {
		SortMemberSettingDialog d = open("SortMemberSetting", SortMemberSettingDialog.class);
		JTable table = TestClient.find(d, JTable.class, x -> true);
		SwingUtilities.invokeAndWait(() -> {
			// Sets priority 最高 in column 3 on the row whose user is PEER.
			for (int r = 0; r < table.getModel().getRowCount(); r++)
				if (((User) table.getModel().getValueAt(r, 0)).getUserId().equals(PEER)) table.getModel().setValueAt("最高", r, 3);
		});
		TestClient.press(d, "完了");
		TestClient.waitFor(() -> !d.isShowing(), 5000);
		assertEquals(User.USER_SORT_LEVEL_MAX, UserManager.get(PEER).getSortLevel());
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(TestClient.home, "ChatAndMessenger/config/UserSort.properties"))) {
			p.load(in);
		}
		// UserSort.properties keeps the priority as a number: 最高 is stored as 4.
		assertEquals("4", p.getProperty(PEER));

		SortSettingDialog s = open("SortSettingDialog", SortSettingDialog.class);
		// The sort key in second place before the click.
		Object second = UserComparator.sortList.get(1);
		JTable order = TestClient.find(s, JTable.class, x -> true);
		SwingUtilities.invokeAndWait(() -> {
			// Selects row 1 and clicks its column 1, which must move that key to the top.
			order.setRowSelectionInterval(1, 1);
			java.awt.Rectangle cell = order.getCellRect(1, 1, true);
			order.dispatchEvent(new MouseEvent(order, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 1, false));
		});
		// Compared by identity: the same object must now be first.
		TestClient.waitFor(() -> UserComparator.sortList.get(0) == second, 5000);
		// Half a second for the new order to be saved.
		Thread.sleep(500);
		// The loaded list holds new objects, so their classes are compared.
		assertEquals(second.getClass(), XMLPersistence.load(SortList.class).get(0).getClass(), "saved for the next start");
		TestClient.press(s, "閉じる");
	}

	@Test
	@Order(6)
	void inputFontIsSavedAndApplied() throws Exception {
		FontSettingDialog d = open("FontSettingDialog", FontSettingDialog.class);
		Container input = (Container) field(d, "inputFontPanel");
		// The size box is found by its first item, 10.
		JComboBox<?> size = TestClient.find(input, JComboBox.class, x -> "10".equals(x.getItemAt(0)));
		SwingUtilities.invokeAndWait(() -> size.setSelectedItem("20"));
		TestClient.press(d, "完了");
		// The change asks about data on the message pane; はい lets it go on.
		TestClient.answer("メッセージペイン上のデータが", "はい");
		TestClient.waitFor(() -> !d.isShowing(), 5000);

		assertEquals(20, XMLPersistence.load(InputFontConfig.class).getSelectedFontSize());
		// The input pane takes up the new size.
		TestClient.waitFor(() -> main.getInputPanel().getJTextPane().getFont().getSize() == 20, 5000);
	}

	@Test
	@Order(7)
	void microphoneTestRunsToItsResultAndTheDialogCloses() throws Exception {
		PhoneConfigDialog d = open("PhoneConfigDialog", PhoneConfigDialog.class);
		TestClient.press(d, "マイクのテスト");
		// 停止 comes on once the test player plays the selected microphone
		JButton stop = (JButton) field(d, "stopBtn");
		// Up to 20 seconds for the test player to start playing.
		TestClient.waitFor(() -> stop.isEnabled(), 20000);
		TestClient.press(d, "終了");
		TestClient.waitFor(() -> !d.isShowing(), 10000);
		// closing released the player: the event thread goes on
		boolean[] free = new boolean[1];
		// A task posted to the event thread running proves the thread is not blocked after
		// closing.
		SwingUtilities.invokeLater(() -> free[0] = true);
		TestClient.waitFor(() -> free[0], 10000);
	}
}
