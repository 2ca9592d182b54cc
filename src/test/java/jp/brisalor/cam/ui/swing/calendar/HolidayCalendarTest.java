/*
 * Builds one HolidayCalendar per year and month through getinstance and looks up holiday names by
 * day, given as a String or an int, with null for a day without a holiday. Weekday indexes count
 * from 0 for Sunday.
 */
package jp.brisalor.cam.ui.swing.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** 月表示の祝日: 固定日、ハッピーマンデー、春分/秋分、振替休日、国民の休日 */
class HolidayCalendarTest {

	static String name(int y, int m, int d) {
		return HolidayCalendar.getinstance(y, m).getHolidyName(d);
	}

	@Test
	void february2024HasSubstituteHoliday() {
		HolidayCalendar feb = HolidayCalendar.getinstance(2024, 2);
		// The day is passed as a String here and as an int below; both forms are checked.
		assertEquals("建国記念の日", feb.getHolidyName("11"));
		assertEquals("振替休日", feb.getHolidyName("12"));
		assertEquals("天皇誕生日", feb.getHolidyName(23));
		assertNull(feb.getHolidyName(13));
		assertEquals(29, feb.getMonthEnd_Day());
		// The instance method gives the weekday of a day in its month, 4 being Thursday.
		assertEquals(4, feb.getWeekIndex(1)); // 2024/02/01 は木曜日
		assertEquals(0, HolidayCalendar.getWeekIndex(2024, 2, 4)); // 日曜日
	}

	@Test
	void equinoxes() {
		assertEquals("春分の日", name(2024, 3, 20));
		assertEquals("秋分の日", name(2024, 9, 22));
		// The autumn equinox falls on a Sunday, so the next day is a substitute holiday.
		assertEquals("振替休日", name(2024, 9, 23));
		assertEquals("春分の日", name(2023, 3, 21));
		assertEquals("秋分の日", name(2023, 9, 23));
		assertEquals("春分の日", name(1978, 3, 21));
		assertNull(name(2024, 3, 21));
	}

	@Test
	void happyMondays() {
		assertEquals("成人の日", name(2024, 1, 8));
		assertEquals("海の日", name(2024, 7, 15));
		assertEquals("敬老の日", name(2024, 9, 16));
		assertEquals("スポーツの日", name(2024, 10, 14));
		// Before the Monday rule these holidays had fixed dates, and the October one had the older
		// name 体育の日.
		assertEquals("成人の日", name(1999, 1, 15));
		assertEquals("体育の日", name(1999, 10, 10));
	}

	@Test
	void citizensHolidayAndLaterSubstitute() {
		// A weekday between two holidays becomes 国民の休日.
		assertEquals("国民の休日", name(2015, 9, 22));
		assertEquals("国民の休日", name(2019, 4, 30));
		assertEquals("国民の休日", name(2019, 5, 2));
		assertEquals("振替休日", name(2019, 5, 6));
		// 2008/05/04(日)みどりの日 → 翌日以降の最初の平日 05/06
		assertEquals("こどもの日", name(2008, 5, 5));
		assertEquals("振替休日", name(2008, 5, 6));
		assertEquals(31, HolidayCalendar.getinstance(2019, 5).getMonthEnd_Day());
	}
}
