package jp.brisalor.cam.ui.swing.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.brisalor.cam.TestClient;
import jp.brisalor.cam.ui.swing.Main;

/** カレンダー: 予定と ToDo の追加・修正・繰り返し・削除、月表示の祝日、メッセージから予定 */
class CalendarJobsTest {
	/**
	 * Set once in start after the tab is showing and never reassigned; every helper reads its cell
	 * map.
	 */
	static CalendarPane pane;

	@BeforeAll
	static void start() throws Exception {
		TestClient.start();
		// カレンダーのタブを開く
		JTabbedPane tabs = Main.getInstance().getMessageTab();
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("カレンダー")));
		// The pane is read only once it exists and is showing; waitFor polls this for up to 10000
		// ms.
		TestClient.waitFor(() -> CalendarUtil.getMainCalendarPane() != null && CalendarUtil.getMainCalendarPane().isShowing(), 10000);
		pane = CalendarUtil.getMainCalendarPane();
	}

	@AfterEach
	void closeDialogs() throws Exception {
		// Only showing JDialogs are disposed, so the main window stays open for the next test.
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof javax.swing.JDialog && w.isShowing()) w.dispose();
		});
		// 他の月を表示したままなら今月へ戻す
		SwingUtilities.invokeAndWait(TestClient.find(pane, JButton.class, b -> String.valueOf(b.getText()).contains("今月へ"))::doClick);
	}

	/** 今月 (カレンダーを開いた時の月) の yyyyMMdd */
	static String date(int day) {
		// %1$tY and %1$tm take year and month from today, and %2$02d zero-pads the day, so day 5
		// gives the year, the month, then 05, eight digits in all.
		return String.format("%1$tY%1$tm%2$02d", Calendar.getInstance(), day);
	}

	/** 表示中の月のこの日のセル */
	static CalendarItem cell(int day) {
		// Compares each cell's yyyyMMdd with the current month's date; a day not on screen fails
		// with an AssertionError instead of returning null.
		for (Object o : pane.CALENDAR_ITEM_INDEX_MAP.values())
			if (date(day).equals(((CalendarItem) o).yyyyMMdd)) return (CalendarItem) o;
		throw new AssertionError("no cell " + day);
	}

	/** 日のセルに出ている予定 (描き直しを待つ) */
	static void assertTitles(int day, List<String> expected) throws Exception {
		// If waitFor gives up with IllegalStateException, the assertEquals below turns that into a
		// failure showing expected and actual titles.
		try {
			TestClient.waitFor(() -> expected.equals(titles(day)), 5000);
		} catch (IllegalStateException e) {
			assertEquals(expected, titles(day), "day " + day);
		}
	}

	static List<String> titles(int day) {
		List<String> l = new ArrayList<String>();
		// Only JLabel children of the day's center panel count as titles; other components are
		// skipped.
		for (Component c : cell(day).dayCenterPanel.getComponents())
			if (c instanceof JLabel) l.add(((JLabel) c).getText());
		return l;
	}

	static void rightClick(Component c) throws Exception {
		// MOUSE_ENTERED first makes c the component the popup belongs to, then one BUTTON3 click
		// at (5,5) opens its menu.
		SwingUtilities.invokeAndWait(() -> {
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3));
		});
	}

	/**
	 * 右クリックした c のメニューから選ぶ。メニューはポインタの入ったセルに働くので、c へ入り直すのも同じイベントで
	 * (ウィンドウが閉じると、その下の X のポインタが他の日のセルに入る)
	 */
	static void choose(Component c, String item) throws Exception {
		// Waits until the item with exactly this text is showing.
		JMenuItem mi = TestClient.waitShowing(JMenuItem.class, x -> item.equals(x.getText()));
		// Posted with invokeLater so the test thread does not wait on an item that may open a
		// modal dialog; callers wait for that dialog themselves.
		SwingUtilities.invokeLater(() -> {
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
			// Clearing the selected path closes the popup before the item's action runs.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			mi.doClick();
		});
	}

	/** 日のセルの右クリックメニューから */
	static void fromDay(int day, String item) throws Exception {
		rightClick(cell(day).dayCenterPanel);
		choose(cell(day).dayCenterPanel, item);
	}

	/** 予定 (ラベル) の右クリックメニューから */
	static void fromSchedule(int day, String title, String item) throws Exception {
		// Waits until a label containing the title is drawn; matching uses contains, so 定例会議 still
		// finds 定例会議（延期）.
		TestClient.waitFor(() -> titles(day).stream().anyMatch(t -> t.contains(title)), 5000);
		// A one-element array lets the lambda on the event thread hand the clicked label back to
		// the test thread.
		Component[] label = new Component[1];
		SwingUtilities.invokeAndWait(() -> {
			for (Component c : cell(day).dayCenterPanel.getComponents())
				if (c instanceof JLabel && ((JLabel) c).getText().contains(title)) {
					c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
					c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3));
					label[0] = c;
					break;
				}
		});
		choose(label[0], item);
	}

	/** 件名の入力欄 (予定・ToDo のダイアログとも左上の編集可能なコンボ) */
	static void setTitle(java.awt.Container d, String title) throws Exception {
		// Picks the editable combo whose top edge is at y = 25, so the title field must keep that
		// position in both dialogs for this lookup to work.
		JComboBox<?> combo = TestClient.find(d, JComboBox.class, c -> c.isEditable() && c.getBounds().y == 25);
		// setSelectedItem on an editable combo takes text that is not in its list.
		SwingUtilities.invokeAndWait(() -> combo.setSelectedItem(title));
	}

	/** 予定の時刻の入力 (「～」の左右のコンボ) */
	static void setTimes(AddScheduleDialog d, String from, String to) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Values go in as typed; the first test enters 1000 and expects the label to show
			// 10:00.
			d.timeFromComboBox.setSelectedItem(from);
			d.timeToComboBox.setSelectedItem(to);
		});
	}

	static List<CalendarBean> saved(int day) {
		List<CalendarBean> l = new ArrayList<CalendarBean>();
		// getContainer returns a map keyed by yyyyMMdd; a day with nothing saved has no entry and
		// yields an empty list.
		ArrayList<?> list = CalendarUtil.getContainer(date(day)).get(date(day));
		if (list != null) for (Object o : list) l.add((CalendarBean) o);
		return l;
	}

	@Test
	void scheduleIsAddedChangedAndDeletedFromTheMonthView() throws Exception {
		fromDay(10, "スケジュール追加");
		AddScheduleDialog add = TestClient.waitShowing(AddScheduleDialog.class, x -> true);
		setTitle(add, "定例会議");
		// The start is typed without a colon and is drawn as 10:00, while the end is checked in
		// the stored bean as 11:30.
		setTimes(add, "1000", "11:30");
		TestClient.press(add, "登録");
		TestClient.waitFor(() -> !add.isShowing(), 5000);
		assertTitles(10, List.of("10:00 定例会議"));
		assertEquals("11:30", saved(10).get(0).getTimeTo());

		fromSchedule(10, "定例会議", "修正");
		AddScheduleDialog change = TestClient.waitShowing(AddScheduleDialog.class, x -> true);
		// The change dialog opens with the saved title already in the title combo.
		assertEquals("定例会議", TestClient.find(change, JComboBox.class, c -> c.isEditable() && c.getBounds().y == 25).getSelectedItem());
		setTitle(change, "定例会議（延期）");
		TestClient.press(change, "変更");
		TestClient.waitFor(() -> !change.isShowing(), 5000);
		assertTitles(10, List.of("10:00 定例会議（延期）"));
		// Still one bean for the day: the change replaced the schedule instead of adding a second.
		assertEquals(1, saved(10).size());

		fromSchedule(10, "定例会議", "削除");
		AddScheduleDialog delete = TestClient.waitShowing(AddScheduleDialog.class, x -> true);
		// The 削除 menu item only opens the dialog; the schedule goes after its own 削除 button.
		TestClient.press(delete, "削除");
		TestClient.waitFor(() -> !delete.isShowing(), 5000);
		assertTitles(10, List.of());
		assertEquals(0, saved(10).size());
	}

	/** 毎日の繰り返し: 3日～5日に表示され、6日には無い */
	@Test
	void repeatedScheduleIsShownOnEveryDayOfItsRange() throws Exception {
		fromDay(3, "スケジュール追加");
		AddScheduleDialog add = TestClient.waitShowing(AddScheduleDialog.class, x -> true);
		setTitle(add, "朝会");
		setTimes(add, "0900", "0915");
		repeatDaily(add, 5);
		TestClient.press(add, "登録");
		TestClient.waitFor(() -> !add.isShowing(), 5000);
		// Days 3 to 5 each show the same label, and day 6, just past the end, shows none.
		for (int day = 3; day <= 5; day++) assertTitles(day, List.of("09:00 朝会"));
		assertTitles(6, List.of());
	}

	/** 予定・ToDo のダイアログの「設定...」から、lastDay まで毎日の繰り返しにする */
	static void repeatDaily(java.awt.Container d, int lastDay) throws Exception {
		TestClient.press(d, "設定...");
		RepeatDialog repeat = TestClient.waitShowing(RepeatDialog.class, x -> true);
		// The repeat type combo is the one holding five items.
		JComboBox<?> type = TestClient.find(repeat, JComboBox.class, c -> c.getItemCount() == 5);
		jp.co.flatsoft.fscomponent.FSCalenderCombo end = TestClient.find(repeat, jp.co.flatsoft.fscomponent.FSCalenderCombo.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			type.setSelectedItem("毎日");
			// The end date is given in the same yyyyMMdd form that date() builds.
			end.setDate(date(lastDay));
		});
		TestClient.press(repeat, "設定");
		TestClient.waitFor(() -> !repeat.isShowing(), 5000);
	}

	@Test
	void todoIsAddedCompletedAndDeleted() throws Exception {
		fromDay(20, "ToDo追加");
		TodoAddDialog todo = TestClient.waitShowing(TodoAddDialog.class, x -> true);
		setTitle(todo, "報告書の提出");
		TestClient.press(todo, "登録");
		TestClient.waitFor(() -> !todo.isShowing(), 5000);
		assertTitles(20, List.of("報告書の提出"));
		assertTrue(saved(20).get(0).isTodo());

		fromSchedule(20, "報告書の提出", "完了に更新");
		// 完了に更新 opens no dialog, so the test polls the stored bean until it is one entry marked
		// completed.
		TestClient.waitFor(() -> saved(20).size() == 1 && saved(20).get(0).isTodoCompleted(), 5000);

		fromSchedule(20, "報告書の提出", "削除");
		TodoAddDialog delete = TestClient.waitShowing(TodoAddDialog.class, x -> true);
		TestClient.press(delete, "削除");
		TestClient.waitFor(() -> !delete.isShowing(), 5000);
		assertTitles(20, List.of());
		assertEquals(0, saved(20).size());
	}

	/** 繰り返しの ToDo の修正で、進捗率リセットの確認に「いいえ」と答えても ToDo は残る */
	@Test
	void repeatedTodoStaysWhenItsChangeIsNotConfirmed() throws Exception {
		fromDay(24, "ToDo追加");
		TodoAddDialog todo = TestClient.waitShowing(TodoAddDialog.class, x -> true);
		setTitle(todo, "日報");
		repeatDaily(todo, 25);
		TestClient.press(todo, "登録");
		TestClient.waitFor(() -> !todo.isShowing(), 5000);

		fromSchedule(24, "日報", "修正");
		TestClient.press(TestClient.waitShowing(TodoAddDialog.class, x -> true), "変更");
		TestClient.answer("繰り返し登録されたToDoの修正は全ての進捗率がリセットされます", "いいえ");
		assertEquals(1, saved(24).size());
	}

	/** 予定ファイルの無い年 (来年) の「スケジュール一覧」も、空の一覧として開く */
	@Test
	void scheduleListOfAYearWithoutSchedulesOpensEmpty() throws Exception {
		// The year button has no text to match, so it is found by its tooltip.
		SwingUtilities.invokeAndWait(TestClient.find(pane, JButton.class, b -> "次年".equals(b.getToolTipText()))::doClick);
		JLabel menu = TestClient.find(pane, JLabel.class, l -> "メニュー".equals(l.getText()));
		rightClick(menu);
		choose(menu, "スケジュール一覧");
		CalendarListDialog list = TestClient.waitShowing(CalendarListDialog.class, x -> true);
		// The list dialog must open with a table of zero rows.
		assertEquals(0, TestClient.find(list, javax.swing.JTable.class, t -> true).getRowCount());
	}

	/** 月を移ると、その月の祝日だけが日のセルに出る */
	@Test
	void holidaysFollowTheMonthShown() throws Exception {
		JButton next = TestClient.find(pane, JButton.class, b -> "次月".equals(b.getToolTipText()));
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		// MONTH is 0-based, so 12 minus its value clicks end on next January; starting in October
		// (9) gives three clicks.
		for (int m = Calendar.getInstance().get(Calendar.MONTH); m < 12; m++) SwingUtilities.invokeAndWait(next::doClick);
		assertHolidays(year, 1);
		// Holiday labels carry one leading space before the name.
		assertEquals(" 元日", cellOf(year, 1, 1).holidayLabel.getText());
		SwingUtilities.invokeAndWait(next::doClick);
		assertHolidays(year, 2);
		assertEquals(" 建国記念の日", cellOf(year, 2, 11).holidayLabel.getText());
		SwingUtilities.invokeAndWait(TestClient.find(pane, JButton.class, b -> String.valueOf(b.getText()).contains("今月へ"))::doClick);
	}

	/** 6週にわたる月 (2027年1月は金曜始まり) も31日まで出て、12月の表示の後でもその月の日は通常の字の大きさ */
	@Test
	void sixWeekMonthShowsEveryDayInTheNormalFont() throws Exception {
		// Loads the December before the tested January, so one next-month click moves from a
		// December view to the six-week month.
		CalendarUtil.reload(new java.util.GregorianCalendar(2026, Calendar.DECEMBER, 1));
		SwingUtilities.invokeAndWait(TestClient.find(pane, JButton.class, b -> "次月".equals(b.getToolTipText()))::doClick);
		// Each of the 31 day cells must use CalendarPane.defaultFont; the message names the
		// failing day.
		for (int d = 1; d <= 31; d++) assertEquals(CalendarPane.defaultFont, cellOf(2027, 1, d).dayLabel.getFont(), "1/" + d);
		SwingUtilities.invokeAndWait(TestClient.find(pane, JButton.class, b -> String.valueOf(b.getText()).contains("今月へ"))::doClick);
	}

	/**
	 * Like cell, but for any year and month, formatting yyyyMMdd with zero-padded fields.
	 */
	static CalendarItem cellOf(int y, int m, int d) {
		for (Object o : pane.CALENDAR_ITEM_INDEX_MAP.values())
			if (String.format("%04d%02d%02d", y, m, d).equals(((CalendarItem) o).yyyyMMdd)) return (CalendarItem) o;
		throw new AssertionError(y + "/" + m + "/" + d);
	}

	static void assertHolidays(int y, int m) {
		HolidayCalendar h = HolidayCalendar.getinstance(y, m);
		for (Object o : pane.CALENDAR_ITEM_INDEX_MAP.values()) {
			CalendarItem item = (CalendarItem) o;
			// Skips cells with no date or a date outside year y, month m.
			if (item.yyyyMMdd == null || !item.yyyyMMdd.startsWith(String.format("%04d%02d", y, m))) continue;
			// substring(6) is the day part; a day with no holiday gives null and expects an empty
			// label, others expect a space then the name.
			String name = h.getHolidyName(Integer.parseInt(item.yyyyMMdd.substring(6)));
			assertEquals(name == null ? "" : " " + name, item.holidayLabel.getText(), item.yyyyMMdd);
		}
	}
}
