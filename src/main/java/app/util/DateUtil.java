/*
 * Parses date strings by digit count after stripping separators, formats dates with
 * SimpleDateFormat patterns, and answers calendar questions such as month end or week of month.
 * The current time comes from SystemDate through currentTimeMillis, and the today-based helpers
 * build on it. The public converters turn parse errors into IllegalArgumentException, while parse
 * keeps the checked ParseException. A new SimpleDateFormat is created on every call.
 */
package app.util;

import app.config.SystemDate;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日付ユーティリティ
 * 日付文字列は区切り（/ : 空白 等）を除いた桁数で判別する:
 * yyyyMM, yyyyMMdd, yyyyMMddHHmm, yyyyMMddHHmmss, yyyyMMddHHmmssSSS。
 * 日付の無い時刻（HH:mm / HH:mm:ss）は本日の時刻とする。
 */
public class DateUtil {

	/** 曜日・日付表示のロケール（日本語以外の起動時に CAMString が設定） */
	public static Locale defaultLocale = Locale.JAPAN;

	/** 日付文字列を解析する（厳密） */
	static Date parse(String s) throws ParseException {
		if (s == null) throw new ParseException("null", 0);
		// Strips slashes, hyphens, colons, spaces, dots and the kanji unit marks, so "yyyy/MM/dd
		// HH:mm" text leaves 12 digits.
		String d = s.replaceAll("[/\\-: .年月日時分秒]", "");
		// A time alone has a colon, no slash and at most 6 digits left; "09:30" gives 4 digits,
		// and today's yyyyMMdd prefix makes 12, read as yyyyMMddHHmm.
		if (s.indexOf(':') != -1 && s.indexOf('/') == -1 && d.length() <= 6) {
			d = getStrToday8() + d; // 時刻のみ
		}
		String[] patterns = { "yyyyMM", "yyyyMMdd", "yyyyMMddHHmm", "yyyyMMddHHmmss", "yyyyMMddHHmmssSSS" };
		for (String p : patterns) {
			// Only the length decides the pattern; 10 digits (a date plus hour only) match none
			// and fall through to the exception.
			if (p.length() == d.length()) {
				SimpleDateFormat f = new SimpleDateFormat(p);
				// Strict parsing makes month 13 or day 32 an error instead of rolling over into
				// the next month.
				f.setLenient(false);
				return f.parse(d);
			}
		}
		throw new ParseException("日付形式が不正です: " + s, 0);
	}

	/** 解析エラーを非チェック例外にする */
	private static Date toDateRt(String s) {
		try {
			return parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public static long currentTimeMillis() {
		try {
			// Falls back to the JVM clock only when SystemDate throws ParseException.
			return SystemDate.getInstance().currentTimeMillis();
		} catch (ParseException e) {
			return System.currentTimeMillis();
		}
	}

	/** システム日時（yyyy/MM/dd HH:mm:ss.SSS） */
	public static String getSysDate() {
		return SystemDate.getInstance().getSysDate();
	}

	public static Calendar getCalendar() {
		return toCalendar(currentTimeMillis());
	}

	public static Calendar toCalendar(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return cal;
	}

	public static Calendar toCalendar(String s) {
		return toCalendar(toDateRt(s).getTime());
	}

	public static Date toDate(String s) {
		return toDateRt(s);
	}

	public static java.sql.Date toSqlDate(String s) {
		return new java.sql.Date(toDateRt(s).getTime());
	}

	/** 形式チェックし、yyyy/MM/dd HH:mm:ss.SSS にして返す（不正なら IllegalArgumentException） */
	public static String format(String s) {
		return toStringDate(s, "yyyy/MM/dd HH:mm:ss.SSS");
	}

	/** yyyy/MM/dd */
	public static String toStringDate(Calendar cal) {
		return toStringDate(cal, "yyyy/MM/dd");
	}

	public static String toStringDate(Calendar cal, String pattern) {
		return toStringDate(cal.getTime(), pattern);
	}

	public static String toStringDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String toStringDate(long time, String pattern) {
		return toStringDate(new Date(time), pattern);
	}

	/** 日付文字列を別の形式に変換する */
	public static String toStringDate(String s, String pattern) {
		return toStringDate(toDateRt(s), pattern);
	}

	/** 本日（yyyy/MM/dd） */
	public static String getStrToday() {
		return getStrToday("yyyy/MM/dd");
	}

	public static String getStrToday(String pattern) {
		return toStringDate(currentTimeMillis(), pattern);
	}

	/** 本日（yyyyMMdd） */
	public static String getStrToday8() {
		return getStrToday("yyyyMMdd");
	}

	/** 本日から addDay 日後 */
	public static String getStrDay(int addDay, String pattern) {
		return toStringDate(DateCalculate.addDate(addDay), pattern);
	}

	/** 現在時刻（HH:mm:ss） */
	public static String getTime() {
		return getStrToday("HH:mm:ss");
	}

	public static String getMMddHHmmssLocalDate(String s) {
		return toStringDate(s, "MM/dd HH:mm:ss");
	}

	public static String getMMddLocalDate(Date date) {
		return toStringDate(date, "MM/dd");
	}

	public static String getLocalMediumDate(Date date) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM, defaultLocale).format(date);
	}

	/** 曜日の短縮名（日本語なら "月"） */
	public static String getDayOfTheWeekShort() {
		return getDayOfTheWeekShort(getCalendar());
	}

	public static String getDayOfTheWeekShort(Calendar cal) {
		return new SimpleDateFormat("EEE", defaultLocale).format(cal.getTime());
	}

	/** 曜日名（日本語なら "月曜日"） */
	public static String getDayOfTheWeek(Calendar cal) {
		return new SimpleDateFormat("EEEE", defaultLocale).format(cal.getTime());
	}

	public static int getLastDay(Calendar cal) {
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** yyyyMMdd が月末日か */
	public static boolean isLastDay(String yyyyMMdd) {
		// Goes through the general parser, so any accepted length works, not just yyyyMMdd.
		Calendar cal = toCalendar(yyyyMMdd);
		return cal.get(Calendar.DAY_OF_MONTH) == getLastDay(cal);
	}

	/** 月の第何週目の曜日か（1日～7日が第1） */
	public static int getWeekOfMonth(Calendar cal) {
		// Days 1 to 7 give 1, 8 gives 2 and 29 gives 5.
		return (cal.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1;
	}

	/** その月の最後の同じ曜日か */
	public static boolean isLastWeek(Calendar cal) {
		// True when no later day with the same weekday fits in the month: in a 30-day month day 24
		// gives 31 > 30, true, and day 23 gives 30, false.
		return cal.get(Calendar.DAY_OF_MONTH) + 7 > getLastDay(cal);
	}

	/** cal の時刻(HH:mm)が fromTo[0]～fromTo[1] の範囲内（両端含む）か */
	public static boolean isWithinTime(Calendar cal, String[] fromTo) {
		String hhmm = toStringDate(cal, "HH:mm");
		// Plain string comparison works because HH:mm is zero-padded, so fromTo must use the same
		// "HH:mm" form. A range with the start later than the end, such as "22:00" to "02:00",
		// matches nothing.
		return hhmm.compareTo(fromTo[0]) >= 0 && hhmm.compareTo(fromTo[1]) <= 0;
	}

	/** 直前の30分単位に切り下げる */
	public static Calendar getPrev30Minite(Calendar cal) {
		Calendar c = (Calendar) cal.clone();
		// Integer division rounds down: 10:47 becomes 10:30.
		c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) / 30 * 30);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** 次の30分単位に切り上げる（ちょうどならそのまま） */
	public static Calendar getNext30Minite(Calendar cal) {
		Calendar c = getPrev30Minite(cal);
		// 10:47 becomes 11:00 and 10:30:15 becomes 11:00, while 10:30:00 stays; milliseconds are
		// not checked, so 10:30:00.500 stays 10:30.
		if (c.get(Calendar.MINUTE) != cal.get(Calendar.MINUTE) || cal.get(Calendar.SECOND) != 0) {
			c.add(Calendar.MINUTE, 30);
		}
		return c;
	}

	public static boolean isToday(long time) {
		// Compares yyyyMMdd strings in the default time zone against today's date from the system
		// clock.
		return toStringDate(time, "yyyyMMdd").equals(getStrToday8());
	}

	public static boolean isYesterday(long time) {
		// Yesterday is one day before the system date, so this also follows SystemDate.
		return toStringDate(time, "yyyyMMdd").equals(toStringDate(DateCalculate.addDate(-1), "yyyyMMdd"));
	}
}
