/*
 * Calendar arithmetic and differences between dates, built on DateUtil for parsing and for the
 * current time. The overloads without a Calendar start from DateUtil.getCalendar; those that take
 * a Calendar change it and return the same object.
 */
package app.util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * 日付計算ユーティリティ
 * Calendar を受け取る加算メソッドは引数の Calendar 自体を変更して返す。
 */
public class DateCalculate {

	/**
	 * Milliseconds in a 24-hour day; differenceDays rounds, so 23- and 25-hour days still count as
	 * one.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** 年・月・日・時・分・秒・ミリ秒を加算する */
	public static Calendar add(Calendar cal, int year, int month, int day, int hour, int minute, int second, int millis) {
		// Fields are added from year down to millis, and the order matters: a month added to day
		// 31 first moves to the shorter month's last day, and days are then added from there.
		cal.add(Calendar.YEAR, year);
		cal.add(Calendar.MONTH, month);
		cal.add(Calendar.DATE, day);
		cal.add(Calendar.HOUR_OF_DAY, hour);
		cal.add(Calendar.MINUTE, minute);
		cal.add(Calendar.SECOND, second);
		cal.add(Calendar.MILLISECOND, millis);
		return cal;
	}

	public static Calendar addYera(int year) {
		return addYera(DateUtil.getCalendar(), year);
	}

	public static Calendar addYera(Calendar cal, int year) {
		return add(cal, year, 0, 0, 0, 0, 0, 0);
	}

	public static Calendar addMonth(int month) {
		return addMonth(DateUtil.getCalendar(), month);
	}

	public static Calendar addMonth(Calendar cal, int month) {
		return add(cal, 0, month, 0, 0, 0, 0, 0);
	}

	public static Calendar addDate(int day) {
		return addDate(DateUtil.getCalendar(), day);
	}

	public static Calendar addDate(Calendar cal, int day) {
		return add(cal, 0, 0, day, 0, 0, 0, 0);
	}

	public static Calendar addMinute(Calendar cal, int minute) {
		return add(cal, 0, 0, 0, 0, minute, 0, 0);
	}

	public static Calendar addSecond(int second) {
		return add(DateUtil.getCalendar(), 0, 0, 0, 0, 0, second, 0);
	}

	/** 日数の差（date1 - date2）。時刻は無視し暦日で数える */
	public static int differenceDays(Date date1, Date date2) {
		// Both dates are cut to local midnight before subtracting, so 23:59 on one day and 00:01
		// on the next differ by 1.
		return (int) Math.round((dayStart(date1) - dayStart(date2)) / (double) DAY);
	}

	/** 日付文字列の日数の差（date1 - date2） */
	public static int differenceDays(String date1, String date2) throws ParseException {
		return differenceDays(DateUtil.parse(date1), DateUtil.parse(date2));
	}

	/** 月数の差（date1 - date2）。日は無視する */
	public static int differenceMonth(String date1, String date2) throws ParseException {
		Calendar c1 = DateUtil.toCalendar(DateUtil.parse(date1).getTime());
		Calendar c2 = DateUtil.toCalendar(DateUtil.parse(date2).getTime());
		// Month values are 0-based, which cancels out. A year difference of 1 with months 3 and 11
		// gives 12 + 3 - 11 = 4.
		return (c1.get(Calendar.YEAR) - c2.get(Calendar.YEAR)) * 12 + c1.get(Calendar.MONTH) - c2.get(Calendar.MONTH);
	}

	/** 時間の差（date1 - date2、端数切捨て） */
	public static int differenceHour(Date date1, Date date2) {
		// Integer division truncates toward zero, so 90 minutes gives 1 and -90 minutes gives -1.
		return (int) ((date1.getTime() - date2.getTime()) / (60L * 60 * 1000));
	}

	/** 同じ日付か */
	public static boolean isEqualDate(String date1, String date2) throws ParseException {
		return differenceDays(date1, date2) == 0;
	}

	private static long dayStart(Date date) {
		// Uses the default time zone, the same one DateUtil formats in.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
