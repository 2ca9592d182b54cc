/*
 * Pins DateUtil and DateCalculate behavior: the input formats that parse, strict rejection of
 * impossible values, whole-day differences, in-place calendar arithmetic, and week and half-hour
 * rules.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

class DateUtilTest {

	@Test
	void parsesTheFormatsCallersStore() {
		assertEquals("2024/01/20 10:30:00", DateUtil.toStringDate(DateUtil.toCalendar("20240120 10:30"), "yyyy/MM/dd HH:mm:ss"));
		// The compact and slashed forms parse to the same instant.
		assertEquals("2024/01/20 10:30:00", DateUtil.toStringDate(DateUtil.toCalendar("2024/01/20 10:30"), "yyyy/MM/dd HH:mm:ss"));
		// schedule reminder: the start time is put into the pattern as literal text
		assertEquals("2024/01/20 10:30", DateUtil.toStringDate("20240120", "yyyy/MM/dd 10:30"));
		assertEquals("202401", DateUtil.toStringDate("2024/01/31 23:59:59", "yyyyMM"));
		// strict: an impossible date is an error (DateFieldFocusListener)
		assertThrows(IllegalArgumentException.class, () -> DateUtil.toStringDate("20051341", "yyyy/MM/dd"));
		assertThrows(IllegalArgumentException.class, () -> DateUtil.format("2024-13-01"));
		assertEquals(DateUtil.getStrToday8(), DateUtil.toStringDate(DateUtil.getStrToday(), "yyyyMMdd"));
	}

	@Test
	void differencesCountCalendarDays() throws ParseException {
		// licence: remaining days = termOfValidity - today
		assertEquals(3, DateCalculate.differenceDays("2024/03/01", "2024/02/27"));
		assertEquals(-3, DateCalculate.differenceDays("2024/02/27", "2024/03/01"));
		// offline messages: time of day does not count
		assertEquals(1, DateCalculate.differenceDays("2024/01/02", "2024/01/01 23:59:59"));
		assertTrue(DateCalculate.isEqualDate("20240101", "2024/01/01 08:00:00"));
		// Only year and month count: from January 2024 to February 2025 is 13 months, despite the
		// 31st versus the 1st.
		assertEquals(13, DateCalculate.differenceMonth("2025/02/01", "2024/01/31"));
		assertThrows(ParseException.class, () -> DateCalculate.differenceDays("x", "2024/01/01"));
	}

	@Test
	void addChangesTheGivenCalendar() {
		Calendar cal = DateUtil.toCalendar("20240131");
		// The calendar passed in is changed; the 31st plus one month clamps to the 29th, since
		// February 2024 has 29 days.
		DateCalculate.add(cal, 0, 1, 0, 0, 0, 0, 0);
		assertEquals("20240229", DateUtil.toStringDate(cal, "yyyyMMdd"));
		DateCalculate.addDate(cal, 1);
		DateCalculate.addMinute(cal, -1);
		// Plus one day gives the 1st of March at 00:00, and minus one minute goes back to 23:59 on
		// the 29th.
		assertEquals("20240229 23:59", DateUtil.toStringDate(cal, "yyyyMMdd HH:mm"));
		// A leap day minus one year clamps to the 28th; the default output pattern is
		// "yyyy/MM/dd".
		assertEquals("2023/02/28", DateUtil.toStringDate(DateCalculate.addYera(DateUtil.toCalendar("20240229"), -1)));
	}

	@Test
	void calendarRules() {
		Calendar c = DateUtil.toCalendar("20240129"); // Monday, last Monday of January
		assertEquals(5, DateUtil.getWeekOfMonth(c));
		assertTrue(DateUtil.isLastWeek(c));
		// The 22nd is not in the last week because another Monday (the 29th) follows in the month.
		assertFalse(DateUtil.isLastWeek(DateUtil.toCalendar("20240122")));
		assertEquals("月", DateUtil.getDayOfTheWeekShort(c));
		assertEquals("月曜日", DateUtil.getDayOfTheWeek(c));
		assertTrue(DateUtil.isLastDay("20240229"));
		assertEquals("13:00", DateUtil.toStringDate(DateUtil.getPrev30Minite(DateUtil.toCalendar("20240101 13:10")), "HH:mm"));
		assertEquals("13:30", DateUtil.toStringDate(DateUtil.getNext30Minite(DateUtil.toCalendar("20240101 13:10")), "HH:mm"));
		// A time already on the half hour is kept by getNext30Minite.
		assertEquals("13:30", DateUtil.toStringDate(DateUtil.getNext30Minite(DateUtil.toCalendar("20240101 13:30")), "HH:mm"));
		String[] fromTo = { "10:00", "11:00" };
		// The end of the range is inclusive: 11:00 is within, 11:30 is not.
		assertTrue(DateUtil.isWithinTime(DateUtil.toCalendar("2024/01/01 11:00"), fromTo));
		assertFalse(DateUtil.isWithinTime(DateUtil.toCalendar("2024/01/01 11:30"), fromTo));
	}
}
