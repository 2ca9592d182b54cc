/*
 * Starts two clients on a test LAN, usera and userb, and drives a through named call steps to
 * reserve a schedule with b, then to open b's schedule. The tests run in Order because the second
 * expects the entry the first created. Setup waits up to 20000 ms until a's user list contains b.
 */
package jp.brisalor.cam.ui.swing.calendar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jp.brisalor.cam.TestLan;
import jp.brisalor.cam.TestLan.Peer;
import jp.brisalor.cam.TestPeer;

/** Between two clients: A reserves a schedule with B, A views B's schedule. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScheduleShareTest {
	static TestLan lan;
	static Peer a, b;

	@BeforeAll
	static void up() throws Exception {
		lan = new TestLan(2);
		a = lan.start(0, "usera");
		b = lan.start(1, "userb");
		a.ready();
		b.ready();
		TestLan.until(a, s -> s.contains(b.id), 20000, "users");
	}

	@AfterAll
	static void down() {
		if (lan != null) lan.close();
	}

	/** Peer step: what the month view of the own calendar (カレンダー tab) shows. */
	static String calendar() throws Exception {
		// Named step run on a peer: the texts of its own month view, read on the event thread.
		return TestPeer.edt(() -> TestPeer.texts(CalendarUtil.getMainCalendarPane()));
	}

	@Test
	@Order(1)
	void reservationLandsInBsCalendar() throws Exception {
		a.call("select", b.id);
		a.call("action", "ScheduleReservation");
		TestLan.until(a, s -> s.contains("スケジュールの登録"), 10000, "dialogs");
		a.call("fill", "スケジュールの登録", "0", "定例会議");
		a.call("press", "公開", "スケジュールの登録");
		a.call("press", "登録", "スケジュールの登録");
		// b's month view is read through this class's calendar method, polled for up to 30000 ms
		// until the entry shows with 08:00.
		TestLan.until(b, s -> s.contains("08:00 定例会議"), 30000, ScheduleShareTest.class.getName() + "#calendar");
	}

	@Test
	@Order(2)
	void aViewsBsSchedule() throws Exception {
		a.call("select", b.id);
		a.call("action", "ScheduleMonitor");
		// (?s) lets .* cross line breaks, so the heading line and the entry may sit anywhere in
		// the dialog texts.
		TestLan.until(a, s -> s.matches("(?s).*userb さんのスケジュール\n.*08:00 定例会議.*"), 20000, "dialogs");
	}
}
