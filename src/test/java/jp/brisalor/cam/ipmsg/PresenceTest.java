/*
 * Runs two clients, usera and userb, on the test LAN and drives them in the fixed @Order sequence:
 * discovery, B's details seen from A, refresh, B's absence and automatic reply, and B quitting and
 * then starting again. The static peers a and b are shared by all tests, and each test relies on
 * the state the previous one left. For example, test 5 quits a B that is still absent. bInA polls
 * A's member list for B's line, where a trailing gray marks B as absent or offline.
 */
package jp.brisalor.cam.ipmsg;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jp.brisalor.cam.TestLan;
import jp.brisalor.cam.TestLan.Peer;
import jp.brisalor.cam.config.ApplicationConfig;

/** Between two clients on the test LAN: presence, details, absence, offline store. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PresenceTest {
	static TestLan lan;
	static Peer a, b;

	@BeforeAll
	static void up() throws Exception {
		lan = new TestLan(2);
		a = lan.start(0, "usera").ready();
		b = lan.start(1, "userb").ready();
	}

	@AfterAll
	static void down() {
		if (lan != null) lan.close();
	}

	/** Waits until B's line in A's member list (e.g. "userb@Chat&Messenger|gray") matches. */
	static void bInA(String regex) throws Exception {
		// Each line of the users listing is id|label|colour followed by a newline. The id part is
		// matched literally, and the regex must reach exactly to the newline, so "\\|" with
		// nothing after it means an empty colour.
		TestLan.until(a, s -> s.matches("(?s).*" + Pattern.quote(b.id + "|") + regex + "\n.*"), 20000, "users");
	}

	@Test
	@Order(1)
	void peersSeeEachOther() throws Exception {
		bInA("userb@Chat&Messenger\\|");
		// A's line in B's list ends right after the second bar, the same empty colour that B has
		// when online in A.
		assertTrue(b.call("users").contains(a.id + "|usera@Chat&Messenger|\n"));
	}

	/** Peer step: what B enters as its own extra info (shown to others in the details). */
	static String info(String text) {
		// Called through b.call, so the text is set in B's client and is then read by A through
		// the details request.
		ApplicationConfig.getInstance().setUserAdditionInfo(text);
		return "";
	}

	@Test
	@Order(2)
	void detailsOfBComeFromB() throws Exception {
		b.call(PresenceTest.class, "info", "内線 1234");
		a.call("select", b.id);
		a.call("action", "DetailUser");
		String d = TestLan.until(a, s -> s.contains("内線 1234"), 20000, "dialogs");
		// The details dialog lists key=value lines; B is expected with computer name PC2, logon
		// name userb and state online.
		assertTrue(d.contains("コンピュータ名=PC2") && d.contains("ログオン名=userb") && d.contains("状態=オンライン"), d);
		a.call("press", "閉じる", "内線 1234");
	}

	@Test
	@Order(3)
	void refreshKeepsOnlineUsers() throws Exception {
		a.call("action", "LatestMemberDisplayAction");
		bInA("userb@Chat&Messenger\\|");
		// 選択ユーザ最新表示: B is asked again and answers
		a.call("select", b.id);
		a.call("action", "Unicast");
		TestLan.until(a, s -> s.contains("●次のユーザを最新表示にしました\n・userb"), 10000, "dialogs");
		bInA("userb@Chat&Messenger\\|");
	}

	@Test
	@Order(4)
	void absenceShowsInAAndRepliesAutomatically() throws Exception {
		b.call("action", "AbsenceSetting");
		TestLan.until(b, s -> s.contains("[不在モード開始]"), 10000, "dialogs");
		b.call("press", "不在モード開始");
		// Once absence starts, A shows B's label with [外出中] and the line gray.
		bInA("userb\\[外出中\\]@Chat&Messenger\\|gray");

		a.call("select", b.id);
		a.call("type", "いますか");
		a.call("sealed", "false");
		a.call("send");
		a.call("press", "はい", "送信しますか");
		// B's client answers with the absence text, sent from the absent name, without anyone
		// acting on B.
		TestLan.until(a, s -> s.matches("(?s).*From userb\\[外出中\\].*外出中です。.*"), 20000, "pane", "メッセンジャー");
	}

	@Test
	@Order(5)
	void quitShowsOfflineAndMessageWaitsForReturn() throws Exception {
		b.call("quit"); // still absent: the absence is reset, then B leaves
		assertTrue(b.waitExit(30000));
		bInA("userb@Chat&Messenger\\|gray");

		a.call("select", b.id);
		a.call("type", "戻ったら読んでください");
		a.call("sealed", "false");
		a.call("send");
		a.call("press", "はい", "送信しますか");
		TestLan.until(a, s -> s.contains("オフラインです"), 20000, "dialogs");
		// 即時送信 sends at once while B is offline; B's process is confirmed dead afterwards, so the
		// message can only arrive after B restarts.
		a.call("press", "即時送信", "オフラインです");
		assertFalse(b.process.isAlive());

		// B is started again in the same slot with the same login and must show the waiting
		// message, with up to 60 seconds allowed.
		b = lan.start(1, "userb").ready();
		TestLan.until(b, s -> s.contains("戻ったら読んでください"), 60000, "pane", "メッセンジャー");
	}
}
