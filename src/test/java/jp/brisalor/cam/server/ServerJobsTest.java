package jp.brisalor.cam.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.html.HTML;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import app.util.DateUtil;
import jakarta.mail.internet.MimeMessage;
import jp.brisalor.cam.TestClient;
import jp.brisalor.cam.TestLan;
import jp.brisalor.cam.TestLan.Peer;
import jp.brisalor.cam.TestPeer;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.calendar.CalendarBean;
import jp.brisalor.cam.ui.swing.calendar.CalendarCst;
import jp.brisalor.cam.ui.swing.calendar.CalendarUtil;
import jp.brisalor.cam.ui.swing.calendar.ConferenceRoomReserveSendUDP;
import jp.brisalor.cam.ui.swing.doc.MessagePanelDoc;

/**
 * Server jobs: a server (boot.Service, cam.isServer=true, no licence file: it
 * runs as a trial) and clients A and B, each on its own host of the test LAN.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerJobsTest {
	static TestLan lan;
	static Peer s, a, b;

	@BeforeAll
	static void up() throws Exception {
		lan = new TestLan(3);
		s = lan.start(2, "server", "cam.isServer=true");
		a = lan.start(0, "usera");
		b = lan.start(1, "userb");
		s.ready();
		a.ready();
		b.ready();
	}

	@AfterAll
	static void down() {
		if (lan != null) lan.close();
	}

	static File server(String path) {
		return new File(lan.dir("server"), "work/" + path);
	}

	static String read(File f) throws Exception {
		return f.isFile() ? Files.readString(f.toPath(), StandardCharsets.UTF_8) : "";
	}

	/** The line of the user in the peer's member list, e.g. "SERVER@PC3|CAMServer|". */
	static String line(Peer p, String id) throws Exception {
		for (String l : p.call("users").split("\n"))
			if (l.startsWith(id + "|")) return l;
		return "";
	}

	@Test
	@Order(1)
	void clientsShowTheServerWhichRunsAsTrial() throws Exception {
		TestLan.until(() -> line(a, s.id).equals(s.id + "|CAMServer|") && line(b, s.id).equals(s.id + "|CAMServer|"), 30000);
		assertTrue(s.call(ServerJobsTest.class, "title").endsWith(" トライアル版"));
		assertTrue(s.call("pane", "メッセンジャー").contains("CAMServerのお試し期間は残り60日です。"));
		// the trial start is kept in the original home, no licence file is made
		assertEquals(DateUtil.getStrToday(), read(new File(lan.dir("server"), "home/.germac/st.dat")).trim());
		assertFalse(server("licence.cam").exists());
	}

	@Test
	@Order(2)
	void serverMenuRegistersAdminAndAdminPassword() throws Exception {
		s.call(ServerJobsTest.class, "menuItem", "AdminUserDialog");
		TestLan.until(s, d -> d.contains("usera@Chat&Messenger=Chat&Messenger=PC1=false"), 10000, "dialogs");
		s.call(ServerJobsTest.class, "tick", "CAMServerの管理者", "usera@");
		s.call("press", "完了(E)", "CAMServerの管理者");
		TestLan.until(() -> read(server("config/AdminUserList.xml")).contains("<string>USERA@PC1</string>"), 10000);

		s.call(ServerJobsTest.class, "menuItem", "AdminPasswordDialog");
		TestLan.until(s, d -> d.contains("管理機能のパスワード登録"), 10000, "dialogs");
		s.call("fill", "管理機能のパスワード登録", "0", "adm1n");
		s.call("press", "完了(E)", "管理機能のパスワード登録");
		TestLan.until(() -> read(server("config/ApplicationConfig.xml")).contains("serverAdminPassword"), 10000);
		assertFalse(read(server("config/ApplicationConfig.xml")).contains("adm1n"));
	}

	@Test
	@Order(3)
	void adminClientAdministersTheServerRemotely() throws Exception {
		// B is no admin: only the info items stay in its CAMServer menu
		TestLan.until(b, m -> m.equals("CAMServerの情報|機能制限の確認|"), 30000, ServerJobsTest.class.getName() + "#serverMenu");
		// A comes back as admin
		a.call("quit");
		assertTrue(a.waitExit(30000));
		a = lan.start(0, "usera").ready();
		TestLan.until(a, m -> m.contains("CAMServerのユーザ一覧を取得|CAMServerのメッセージログを取得|CAMServerのシステムログを取得|"), 30000,
				ServerJobsTest.class.getName() + "#serverMenu");

		a.call(ServerJobsTest.class, "menuItem", "GetServerInfoAction");
		String info = TestLan.until(a, d -> d.contains("CAMServerの情報"), 20000, "dialogs");
		assertTrue(info.contains("ライセンス ： トライアル版") && info.contains("ユーザStatus ： Online 3 / All 3"), info);
		a.call("press", "OK", "CAMServerの情報");

		// the users: a wrong admin password is refused, the right one gives the CSV
		a.call(ServerJobsTest.class, "menuItem", "GetUsersFromCAMServerAction");
		TestLan.until(a, d -> d.contains("管理機能のパスワードが必要です"), 10000, "dialogs");
		a.call("fill", "管理機能のパスワードが必要です", "0", "wrong");
		a.call("press", "OK", "管理機能のパスワードが必要です");
		TestLan.until(a, d -> d.contains("パスワードが異なるためこの機能は実行できません"), 20000, "dialogs");
		a.call("press", "OK", "パスワードが異なる");
		a.call(ServerJobsTest.class, "menuItem", "GetUsersFromCAMServerAction");
		TestLan.until(a, d -> d.contains("管理機能のパスワードが必要です"), 10000, "dialogs");
		a.call("fill", "管理機能のパスワードが必要です", "0", "adm1n");
		a.call("press", "OK", "管理機能のパスワードが必要です");
		TestLan.until(a, d -> d.contains("CAMServerが認識している全ユーザをCSVファイルへ出力しました。"), 20000, "dialogs");
		File[] csv = new File(lan.dir("usera"), "work").listFiles((d, n) -> n.endsWith("_users.csv"));
		assertEquals(1, csv.length);
		String users = read(csv[0]);
		assertTrue(users.contains("usera,Chat&Messenger,PC1,usera,10.99.0.1,オンライン") && users.contains("userb,Chat&Messenger,PC2,userb,10.99.0.2,")
				&& users.contains("CAMServer,,PC3,server,10.99.0.3,"), users);
		// the CSV is also handed to the desktop's opener; where there is none an error follows
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !a.call("dialogs").contains("を開く事ができません");)
			Thread.sleep(300);
		a.call(ServerJobsTest.class, "closeAll");

		// the system logs come as a zip attached to a message of the server
		a.call(ServerJobsTest.class, "menuItem", "GetServerSysLogAction");
		TestLan.until(a, d -> d.contains("管理機能のパスワードが必要です"), 10000, "dialogs");
		a.call("fill", "管理機能のパスワードが必要です", "0", "adm1n");
		a.call("press", "OK", "管理機能のパスワードが必要です");
		TestLan.until(a, p -> p.matches("(?s).*From CAMServer.*CAMServerの syslogs ファイルを転送します。.*添付：CAMServer_\\d{8}_\\d{4}-logs\\.zip.*"), 30000,
				"pane", "メッセンジャー");
	}

	@Test
	@Order(4)
	void logForwardingStaysClosedWithoutLicence() throws Exception {
		// the server's switch is closed without a licence of 30 users or more
		s.call(ServerJobsTest.class, "menuItem", "FunctionDialog");
		String boxes = TestLan.until(s, c -> c.contains("クライアントはメッセージログをCAMServerへ転送する"), 10000, ServerJobsTest.class.getName() + "#checks",
				"機能制限の設定");
		assertTrue(boxes.contains("クライアントはメッセージログをCAMServerへ転送する=false/false\n"), boxes);
		s.call("press", "キャンセル(Esc)", "機能制限の設定");
		// so messages of the clients are not forwarded
		assertEquals("false", a.call(ServerJobsTest.class, "forwardLog"));
		a.call("select", b.id);
		a.call("sealed", "false");
		a.call("type", "ログは転送されません");
		a.call("send");
		a.call("press", "はい", "送信しますか");
		TestLan.until(b, p -> p.contains("ログは転送されません"), 20000, "pane", "メッセンジャー");
		// and the admin finds no forwarded logs on the server
		a.call(ServerJobsTest.class, "menuItem", "GetServerMsgLogAction");
		TestLan.until(a, d -> d.contains("管理機能のパスワードが必要です"), 10000, "dialogs");
		a.call("fill", "管理機能のパスワードが必要です", "0", "adm1n");
		a.call("press", "OK", "管理機能のパスワードが必要です");
		String found = TestLan.until(a, d -> d.contains("サーバ管理メッセージのログ検索"), 20000, "dialogs");
		assertTrue(found.contains("<全てのログ>") && !found.contains("usera@"), found);
		a.call("press", "閉じる(Esc)", "サーバ管理メッセージのログ検索");
		File logs = server("logs/FORWARD_LOGS");
		assertTrue(!logs.exists() || Files.walk(logs.toPath()).noneMatch(f -> f.toString().endsWith(".log")));
	}

	@Test
	@Order(5)
	void functionsLimitFileTransferOfChosenUsers() throws Exception {
		s.call(ServerJobsTest.class, "menuItem", "FunctionDialog");
		TestLan.until(s, d -> d.contains("[制限するユーザを指定]"), 10000, "dialogs");
		s.call("press", "クライアントのファイル転送を制限する", "機能制限の設定");
		s.call("press", "制限するユーザを指定 (制限ユーザ：全員)", "機能制限の設定");
		TestLan.until(s, d -> d.contains("userb@Chat&Messenger=Chat&Messenger=PC2=false"), 10000, "dialogs");
		s.call(ServerJobsTest.class, "tick", "クライアントのファイル転送を制限します", "userb@");
		s.call("press", "完了(E)", "クライアントのファイル転送を制限します");
		TestLan.until(s, d -> d.contains("[制限するユーザを指定 (制限ユーザ：1人)]"), 10000, "dialogs");
		s.call("press", "完了(E)", "機能制限の設定");
		TestLan.until(() -> read(server("config/LimitFileTransUserList.xml")).contains("<string>USERB@PC2</string>"), 10000);

		// B may no longer attach files, A still may
		TestLan.until(b, r -> r.equals("true"), 20000, ServerJobsTest.class.getName() + "#limited");
		b.call(ServerJobsTest.class, "mainPress", "添付");
		TestLan.until(b, d -> d.contains("この機能は利用できないよう制限されています。"), 10000, "dialogs");
		b.call("press", "OK", "制限されています");
		a.call(ServerJobsTest.class, "mainPress", "添付");
		TestLan.until(a, r -> r.equals("true"), 10000, ServerJobsTest.class.getName() + "#cancelChooser");
	}

	@Test
	@Order(6)
	void conferenceRoomOfTheServerIsReservedByAAndShownToB() throws Exception {
		s.call(ServerJobsTest.class, "menuItem", "ConferenceRoomRegisterDialog");
		TestLan.until(s, d -> d.contains("会議室名："), 10000, "dialogs");
		s.call("fill", "会議室の登録", "0", "第1会議室");
		s.call("fill", "会議室の登録", "1", "8");
		s.call("fill", "会議室の登録", "2", "プロジェクタあり");
		s.call("press", "登録", "会議室の登録");
		TestLan.until(s, d -> d.contains("第1会議室=8=プロジェクタあり"), 10000, "dialogs");
		s.call("press", "終了", "会議室の登録");

		a.call(ServerJobsTest.class, "today");
		TestLan.until(a, d -> d.contains("スケジュールを新規登録します。"), 10000, "dialogs");
		a.call(ServerJobsTest.class, "combo", "スケジュールを新規登録します。", "0", "定例会議");
		a.call(ServerJobsTest.class, "combo", "スケジュールを新規登録します。", "1", "10:00");
		a.call(ServerJobsTest.class, "combo", "スケジュールを新規登録します。", "2", "11:00");
		a.call("press", "会議室予約", "スケジュールを新規登録します。");
		TestLan.until(a, d -> d.contains("第1会議室=<html>なし=8=プロジェクタあり"), 20000, "dialogs");
		a.call(ServerJobsTest.class, "cell", "の会議室予約状況", "0", "4");
		TestLan.until(a, d -> !d.contains("の会議室予約状況"), 10000, "dialogs");
		a.call("press", "登録(E)", "スケジュールを新規登録します。");
		TestLan.until(() -> read(server("config/ConferenceRoomReserveMap.xml")).contains("定例会議"), 20000);

		b.call(ServerJobsTest.class, "roomList");
		String list = TestLan.until(b, d -> d.contains("会議室予約状況の一覧"), 20000, "dialogs");
		String today = DateUtil.getStrToday("yyyy/MM/dd");
		assertTrue(list.contains(today + "=第1会議室=10:00～11:00=usera=10:00 定例会議"), list);
		b.call("press", "閉じる", "会議室予約状況の一覧");

		// a booking moved to a room the server does not have, or onto another booking, is refused and stays
		assertEquals("1,1,10,11", a.call(ServerJobsTest.class, "moveBooking"));
		assertTrue(read(server("config/ConferenceRoomReserveMap.xml")).contains("13:00 移動する会議"));

		// the admin client A registers a room with the admin password
		a.call(ServerJobsTest.class, "menuItem", "ConferenceRoomRegisterClientDialog");
		TestLan.until(a, d -> d.contains("管理機能のパスワードが必要です"), 10000, "dialogs");
		a.call("fill", "管理機能のパスワードが必要です", "0", "adm1n");
		a.call("press", "OK", "管理機能のパスワードが必要です");
		TestLan.until(a, d -> d.contains("会議室名："), 20000, "dialogs");
		a.call("fill", "会議室の登録", "0", "第2会議室");
		a.call("fill", "会議室の登録", "1", "4");
		a.call("press", "登録", "会議室の登録");
		TestLan.until(a, d -> d.contains("登録に成功しました。"), 20000, "dialogs");
		a.call("press", "OK", "登録に成功しました。");
		a.call("press", "終了", "会議室の登録");
		TestLan.until(() -> read(server("config/ConferenceRoomMasterMap.xml")).contains("第2会議室"), 10000);
	}

	@Test
	@Order(7)
	void documentOfAIsListedOpenedAndCommentedByB() throws Exception {
		a.call(ServerJobsTest.class, "menuItem", "AddDocShare");
		b.call(ServerJobsTest.class, "menuItem", "AddDocShare");
		TestLan.until(a, t -> t.contains("[新規投稿]"), 10000, ServerJobsTest.class.getName() + "#show", "文書管理");
		TestLan.until(b, t -> t.contains("[新規投稿]"), 10000, ServerJobsTest.class.getName() + "#show", "文書管理");
		a.call(ServerJobsTest.class, "mainPress", "新規投稿");
		String p = "文書管理へ新規投稿";
		TestLan.until(a, d -> d.contains(p), 10000, "dialogs");
		a.call(ServerJobsTest.class, "choice", p, "回覧版");
		a.call(ServerJobsTest.class, "combo", p, "0", "週報");
		a.call(ServerJobsTest.class, "combo", p, "1", "総務");
		a.call("fill", p, "0", "今週の予定を確認してください。");
		a.call("press", "全員に公開", p);
		a.call("press", "投稿(E)", p);
		TestLan.until(a, d -> d.contains("サーバに送信しますがよろしいですか？"), 10000, "dialogs");
		a.call("press", "はい", "サーバに送信しますが");
		TestLan.until(a, d -> d.contains("投稿処理が完了しました。"), 20000, "dialogs");
		a.call("press", "OK", "投稿処理が完了しました。");

		// B lists it, opens it and confirms it with a comment
		b.call(ServerJobsTest.class, "mainPress", "最新表示");
		TestLan.until(b, t -> t.contains("回覧版=週報=usera="), 20000, ServerJobsTest.class.getName() + "#mainTexts");
		b.call(ServerJobsTest.class, "docRow", "0");
		TestLan.until(b, t -> t.contains("今週の予定を確認してください。"), 20000, ServerJobsTest.class.getName() + "#doc");
		b.call(ServerJobsTest.class, "docLink", "panel-DocShare-confirm.gif");
		TestLan.until(b, d -> d.contains("回覧版の確認"), 10000, "dialogs");
		b.call("fill", "回覧版の確認", "0", "了解しました");
		b.call("press", "登録する", "回覧版の確認");

		// A sees B's comment
		TestLan.until(() -> {
			a.call(ServerJobsTest.class, "mainPress", "最新表示");
			Thread.sleep(1000);
			a.call(ServerJobsTest.class, "docRow", "0");
			Thread.sleep(1000);
			return a.call(ServerJobsTest.class, "doc").contains("了解しました");
		}, 30000);
	}

	@Test
	@Order(8)
	void emailUsersAreRegisteredOnTheServer() throws Exception {
		s.call(ServerJobsTest.class, "smtp");
		s.call(ServerJobsTest.class, "menuItem", "DispatchableEmailRegisterDialog");
		String p = "メール転送の設定";
		TestLan.until(s, d -> d.contains("SMTPサーバ："), 10000, "dialogs");
		s.call("fill", p, "0", "example.com");
		s.call("press", "追加", p);
		s.call("fill", p, "1", "127.0.0.1");
		s.call("fill", p, "2", "3025");
		s.call("fill", p, "3", "camserver@example.com");
		s.call("fill", p, "4", "mailpw1");
		s.call("press", "テスト送信", p);
		TestLan.until(s, m -> m.contains("camserver@example.com|CAMServer Email設定のテスト|"), 20000, ServerJobsTest.class.getName() + "#mails");
		s.call("press", "完了(E)", p);
		TestLan.until(() -> read(server("config/EmailConfig.xml")).contains("<string>example.com</string>"), 10000);

		// B enters its address and asks for offline mails
		b.call("action", "ApplicationConfig");
		p = "アプリケーション環境設定";
		TestLan.until(b, d -> d.contains("Chat&Messenger の動作環境を設定します。"), 10000, "dialogs");
		b.call(ServerJobsTest.class, "tab", p, "ﾕｰｻﾞ情報");
		b.call("fill", p, "3", "userb@example.com");
		b.call("press", "オフライン転送", p);
		b.call("press", "完了(E)", p);
		TestLan.until(() -> read(server("config/DispatchableEmailUser.xml")).contains("<string>USERB@PC2</string>"), 20000);
		// the save ends with a refresh whose entry goes out 0.8 s later
		b.call("dialogs");
		Thread.sleep(2000);
	}

	@Test
	@Order(9)
	void scheduleOfOfflineBComesFromTheServer() throws Exception {
		b.call(ServerJobsTest.class, "today");
		String p = "スケジュールを新規登録します。";
		TestLan.until(b, d -> d.contains(p), 10000, "dialogs");
		b.call(ServerJobsTest.class, "combo", p, "0", "出張");
		b.call(ServerJobsTest.class, "combo", p, "1", "13:00");
		b.call(ServerJobsTest.class, "combo", p, "2", "15:00");
		b.call("press", "公開", p);
		b.call("press", "登録(E)", p);
		TestLan.until(b, d -> !d.contains(p), 10000, "dialogs");
		// A's first check of offline users (40 s after its start) pings them; one that meets B
		// mid-exit is answered by B and shows it online again, so B quits after that check
		TestLan.until(a, r -> r.equals("true"), 90000, ServerJobsTest.class.getName() + "#firstOfflineCheckDone");
		// B hands its public schedules to the server when it quits
		b.call("quit");
		assertTrue(b.waitExit(30000));
		TestLan.until(a, u -> u.contains(b.id + "|userb@Chat&Messenger|gray"), 20000, "users");
		assertTrue(read(server("sys/work/calender/USERB@PC2/" + DateUtil.getStrToday("yyyyMM") + ".xml")).contains("出張"));

		a.call("select", b.id);
		a.call("action", "ScheduleMonitor");
		String shown = TestLan.until(a, d -> d.contains("userb さんのスケジュール"), 20000, "dialogs");
		assertTrue(shown.contains("13:00 出張"), shown);
		a.call(ServerJobsTest.class, "closeAll");
	}

	@Test
	@Order(10)
	void offlineMessageWaitsOnTheServerIsMailedAndReachesBWhenItStarts() throws Exception {
		a.call("select", b.id);
		a.call("sealed", "false");
		a.call("type", "サーバに預けます");
		a.call("send");
		a.call("press", "はい", "送信しますか");
		TestLan.until(a, d -> d.contains("メッセージをCAMServerで保管し自動送信しますか？"), 30000, "dialogs");
		a.call("press", "はい(Y)", "CAMServerで保管し");
		TestLan.until(a, d -> d.contains("メッセージをCAMServerへ転送しました。\nEmailでも転送済みです。"), 20000, "dialogs");
		TestLan.until(() -> read(server("config/SaveMsgSendWaitMap.xml")).contains("サーバに預けます"), 20000);
		String mails = s.call(ServerJobsTest.class, "mails");
		assertTrue(mails.contains("userb@example.com|[Chat&Messenger] メッセンジャーで usera さんからメッセージを受信|サーバに預けます"), mails);

		b = lan.start(1, "userb").ready();
		TestLan.until(b, p -> p.contains("サーバに預けます"), 60000, "pane", "メッセンジャー");
	}

	@Test
	@Order(11)
	void clientsGiveThePasswordTheServerAsks() throws Exception {
		s.call(ServerJobsTest.class, "menuItem", "FunctionDialog");
		String p = "機能制限の設定";
		TestLan.until(s, d -> d.contains("クライアントはCAMServer接続時パスワードが必要"), 10000, "dialogs");
		s.call("press", "クライアントはCAMServer接続時パスワードが必要", p);
		s.call("fill", p, "0", "pass1");
		s.call("press", "完了(E)", p);
		TestLan.until(() -> read(server("config/ApplicationConfig.xml")).contains("serverPassword"), 10000);

		// B's document list now needs the password: a wrong one is refused, the right one passes
		TestLan.until(b, r -> r.equals("true"), 20000, ServerJobsTest.class.getName() + "#requestPassword");
		b.call(ServerJobsTest.class, "show", "文書管理");
		b.call(ServerJobsTest.class, "mainPress", "最新表示");
		TestLan.until(b, d -> d.contains("CAMSeverへの接続にはパスワードが必要です。"), 20000, "dialogs");
		b.call("press", "はい", "接続しますか");
		TestLan.until(b, d -> d.contains("CAMSeverへ接続するパスワードを入力してください。"), 10000, "dialogs");
		b.call("fill", "パスワードを入力してください", "0", "wrong");
		b.call("press", "OK", "パスワードを入力してください");
		TestLan.until(b, d -> d.contains("CAMSeverへ接続するパスワードが異なります。"), 20000, "dialogs");
		b.call("press", "OK", "パスワードが異なります");
		TestLan.until(b, d -> d.contains("CAMSeverへ接続するパスワードを入力してください。"), 10000, "dialogs");
		b.call("fill", "パスワードを入力してください", "0", "pass1");
		b.call("press", "OK", "パスワードを入力してください");
		TestLan.until(b, d -> d.contains("パスワード認証が成功しました。"), 20000, "dialogs");
		b.call("press", "OK", "パスワード認証が成功しました。");
		TestLan.until(b, t -> t.contains("回覧版=週報=usera="), 20000, ServerJobsTest.class.getName() + "#mainTexts");

		// the server asks A, which has not given the password yet: A's answer comes after A has given it
		FutureTask<String> certified = new FutureTask<>(() -> s.call(ServerJobsTest.class, "certified", a.id));
		new Thread(certified).start();
		TestLan.until(a, d -> d.contains("CAMSeverへの接続にはパスワードが必要です。"), 20000, "dialogs");
		a.call("press", "はい", "接続しますか");
		TestLan.until(a, d -> d.contains("CAMSeverへ接続するパスワードを入力してください。"), 10000, "dialogs");
		a.call("fill", "パスワードを入力してください", "0", "pass1");
		a.call("press", "OK", "パスワードを入力してください");
		TestLan.until(a, d -> d.contains("パスワード認証が成功しました。"), 20000, "dialogs");
		a.call("press", "OK", "パスワード認証が成功しました。");
		assertEquals("true", certified.get());
	}

	// ---- peer steps ----

	static String title() {
		return Main.getInstance().getTitle();
	}

	/** Clicks the item of the main menu bar with this actions.xml id. */
	static String menuItem(String id) {
		return TestPeer.later(() -> TestClient.menuItem(id).doClick());
	}

	/** The items of the help menu's CAMServer submenu, "|"-separated. */
	static String serverMenu() throws Exception {
		return TestPeer.edt(() -> {
			javax.swing.JMenuItem info = TestClient.menuItem("GetServerInfoAction");
			javax.swing.JMenu m = (javax.swing.JMenu) ((javax.swing.JPopupMenu) info.getParent()).getInvoker();
			StringBuilder b = new StringBuilder();
			for (Component c : m.getMenuComponents())
				if (c instanceof javax.swing.JMenuItem) b.append(((javax.swing.JMenuItem) c).getText()).append('|');
			return b.toString();
		});
	}

	/** Clicks the button with this text in the main window. */
	static String mainPress(String text) throws Exception {
		AbstractButton b = TestPeer.edt(() -> TestClient.find(Main.getInstance(), AbstractButton.class, x -> text.equals(x.getText()) && x.isShowing()));
		if (b == null) throw new IllegalStateException("no button " + text);
		TestPeer.later(b::doClick);
		return "ok";
	}

	/** Selects the tab of the main window and returns the main window's texts. */
	static String show(String tab) throws Exception {
		TestPeer.edt(() -> {
			selectTab(tab);
			return "";
		});
		return mainTexts();
	}

	static String mainTexts() throws Exception {
		return TestPeer.edt(() -> TestPeer.texts(Main.getInstance()));
	}

	static <T extends Component> List<T> all(String part, Class<T> type) {
		List<T> l = new ArrayList<T>();
		for (Window w : TestPeer.windows(part)) TestClient.find(w, type, x -> x.isShowing() && !l.add(x));
		return l;
	}

	/** Check boxes of the window as "text=selected/enabled" lines. */
	static String checks(String part) throws Exception {
		return TestPeer.edt(() -> {
			StringBuilder b = new StringBuilder();
			for (JCheckBox c : all(part, JCheckBox.class)) b.append(c.getText()).append('=').append(c.isSelected()).append('/').append(c.isEnabled()).append('\n');
			return b.toString();
		});
	}

	/** Checks or unchecks the row of a user table whose first cell shows the text (the space key on the selected row). */
	static String tick(String part, String text) throws Exception {
		return TestPeer.edt(() -> {
			JTable t = all(part, JTable.class).get(0);
			int r = 0;
			while (!String.valueOf(t.getValueAt(r, 0)).startsWith(text)) r++;
			t.setRowSelectionInterval(r, r);
			t.dispatchEvent(new KeyEvent(t, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '));
			return "";
		});
	}

	/** Clicks a cell of the (last) table of the window with the mouse. */
	static String cell(String part, String row, String col) throws Exception {
		List<JTable> l = TestPeer.edt(() -> all(part, JTable.class));
		return click(l.get(l.size() - 1), row, col);
	}

	static String click(JTable t, String row, String col) {
		return TestPeer.later(() -> {
			Rectangle r = t.getCellRect(Integer.parseInt(row), Integer.parseInt(col), true);
			int x = r.x + r.width / 2, y = r.y + r.height / 2;
			long now = System.currentTimeMillis();
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
		});
	}

	/** Enters the value into the n-th editable combo box of the window (typing and Enter). */
	static String combo(String part, String index, String value) throws Exception {
		return TestPeer.edt(() -> {
			all(part, JComboBox.class).stream().filter(JComboBox::isEditable).toList().get(Integer.parseInt(index)).setSelectedItem(value);
			return "";
		});
	}

	/** Chooses the item (by its text) in the first non-editable combo box of the window. */
	static String choice(String part, String item) throws Exception {
		return TestPeer.edt(() -> {
			JComboBox<?> c = all(part, JComboBox.class).stream().filter(x -> !x.isEditable()).findFirst().get();
			for (int i = 0; i < c.getItemCount(); i++)
				if (item.equals(String.valueOf(c.getItemAt(i)))) c.setSelectedIndex(i);
			return String.valueOf(c.getSelectedItem());
		});
	}

	static String tab(String part, String title) throws Exception {
		return TestPeer.edt(() -> {
			JTabbedPane t = all(part, JTabbedPane.class).get(0);
			if (t.indexOfTab(title) < 0) throw new IllegalStateException("no tab " + title);
			t.setSelectedIndex(t.indexOfTab(title));
			return "";
		});
	}

	static String forwardLog() {
		return String.valueOf(FunctionDef.forwardLog());
	}

	static String limited() {
		return String.valueOf(FunctionDef.isLimitFileTransUser());
	}

	static String firstOfflineCheckDone() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			if (t.getKey().getName().equals("RefreshForHightPriorityThread"))
				for (StackTraceElement e : t.getValue())
					if (e.getMethodName().equals("sleepMinutes")) return "true";
		return "false";
	}

	static String requestPassword() {
		return String.valueOf(FunctionDef.isRequestPassword());
	}

	/** Whether the server counts the user as having given its password (asking the client if not). */
	static String certified(String userid) {
		return String.valueOf(CertfyPassword.certifiedUser(userid));
	}

	/**
	 * Books 13:00-13:59 and 15:00-15:59 of today in 第1会議室, then moves the first to 第9会議室, which the
	 * server does not have, and onto the second; the answers of the server.
	 */
	static String moveBooking() throws Exception {
		CalendarBean first = booking("13:00");
		Thread.sleep(1100); // an ID is made of the second it is made in
		CalendarBean second = booking("15:00");
		String answers = ConferenceRoomReserveSendUDP.send(CalendarCst.TYPE_NEW, first) + ","
				+ ConferenceRoomReserveSendUDP.send(CalendarCst.TYPE_NEW, second);
		first.addCommonProps(CalendarCst.COMMON_SCHEDULE_BEFORE_ID, first.getID());
		first.setPlace("第9会議室");
		answers += "," + ConferenceRoomReserveSendUDP.send(CalendarCst.TYPE_CHANGE, first);
		first.setPlace("第1会議室");
		first.setTimeFrom("15:00");
		first.setTimeTo("15:59");
		return answers + "," + ConferenceRoomReserveSendUDP.send(CalendarCst.TYPE_CHANGE, first);
	}

	static CalendarBean booking(String from) {
		CalendarBean bean = new CalendarBean();
		bean.setDate(DateUtil.getStrToday8());
		bean.setTimeFrom(from);
		bean.setTimeTo(from.replace(":00", ":59"));
		bean.setTitle(from + " 移動する会議");
		bean.setPlace("第1会議室");
		bean.createID();
		return bean;
	}

	/** Cancels the file chooser if one shows; true if it did. */
	static String cancelChooser() throws Exception {
		return TestPeer.edt(() -> {
			List<JFileChooser> l = all("", JFileChooser.class);
			l.forEach(JFileChooser::cancelSelection);
			return String.valueOf(!l.isEmpty());
		});
	}

	/** Disposes every dialog showing (as closing them does). */
	static String closeAll() throws Exception {
		return TestPeer.edt(() -> {
			TestPeer.windows("").forEach(w -> {
				if (w instanceof javax.swing.JDialog) w.dispose();
			});
			return "";
		});
	}

	/** Clicks today's day number in the calendar tab, which opens a new schedule. */
	static String today() throws Exception {
		return TestPeer.edt(() -> {
			Object pane = CalendarUtil.getMainCalendarPane();
			selectTab("カレンダー");
			Field map = pane.getClass().getDeclaredField("CALENDAR_ITEM_INDEX_MAP");
			map.setAccessible(true);
			for (Object item : ((Map<?, ?>) map.get(pane)).values()) {
				Field day = item.getClass().getDeclaredField("yyyyMMdd");
				day.setAccessible(true);
				if (!DateUtil.getStrToday8().equals(day.get(item))) continue;
				Field lf = item.getClass().getDeclaredField("dayLabel");
				lf.setAccessible(true);
				JLabel l = (JLabel) lf.get(item);
				// pointer and click in one event: the X pointer rests on another day of the calendar, and an
				// enter event of its own (a window closing over it) in between would make that day the chosen one
				TestPeer.later(() -> {
					long now = System.currentTimeMillis();
					for (java.awt.event.MouseListener m : l.getMouseListeners()) m.mouseEntered(new MouseEvent(l, MouseEvent.MOUSE_ENTERED, now, 0, 3, 3, 0, false));
					l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, now, 0, 3, 3, 2, false, MouseEvent.BUTTON1));
				});
				return "";
			}
			throw new IllegalStateException("no day " + DateUtil.getStrToday8());
		});
	}

	/** The calendar tab's メニュー → 会議室予約状況の一覧. */
	static String roomList() throws Exception {
		TestPeer.edt(() -> {
			selectTab("カレンダー");
			JLabel l = TestClient.find(Main.getInstance(), JLabel.class, x -> "メニュー".equals(x.getText()) && x.isShowing());
			l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 3, 3, 1, false, MouseEvent.BUTTON1));
			return "";
		});
		return TestPeer.menu("会議室予約状況の一覧");
	}

	static void selectTab(String title) {
		JTabbedPane tabs = Main.getInstance().getMessageTab();
		tabs.setSelectedIndex(tabs.indexOfTab(title));
	}

	static MessagePanelDoc docPane() {
		return TestClient.find(Main.getInstance(), MessagePanelDoc.class, x -> true);
	}

	/** Clicks a row of the document list. */
	static String docRow(String row) throws Exception {
		JTable t = TestPeer.edt(() -> {
			selectTab("文書管理");
			return TestClient.find(Main.getInstance(), JTable.class, x -> x.isShowing() && x.getRowCount() > 0);
		});
		return t == null ? "" : click(t, row, "1");
	}

	/** The text of the document shown. */
	static String doc() throws Exception {
		return TestPeer.edt(() -> {
			javax.swing.text.Document d = docPane().getJTextPane().getDocument();
			return d.getText(0, d.getLength());
		});
	}

	/** Clicks the icon link of the document shown. */
	static String docLink(String icon) throws Exception {
		return TestPeer.edt(() -> {
			MessagePanelDoc p = docPane();
			ElementIterator it = new ElementIterator(p.getHTMLDocument());
			for (Element e; (e = it.next()) != null;) {
				Object src = e.getAttributes().getAttribute(HTML.Attribute.SRC);
				Object a = e.getAttributes().getAttribute(HTML.Tag.A);
				if (src == null || a == null || !String.valueOf(src).endsWith(icon)) continue;
				String href = String.valueOf(((javax.swing.text.AttributeSet) a).getAttribute(HTML.Attribute.HREF));
				HyperlinkEvent ev = new HyperlinkEvent(p.getJTextPane(), HyperlinkEvent.EventType.ACTIVATED, null, href, e);
				SwingUtilities.invokeLater(() -> p.getJTextPane().fireHyperlinkUpdate(ev));
				return href;
			}
			throw new IllegalStateException("no link " + icon);
		});
	}

	static GreenMail mail;

	/** Starts the SMTP server on this host's loopback (port 3025, any login). */
	static String smtp() {
		mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		return "";
	}

	/** The mails received, one "to|subject|body" line each. */
	static String mails() throws Exception {
		StringBuilder b = new StringBuilder();
		for (MimeMessage m : mail.getReceivedMessages())
			b.append(m.getAllRecipients()[0]).append('|').append(m.getSubject()).append('|').append(m.getContent()).append('\n');
		return b.toString();
	}
}
