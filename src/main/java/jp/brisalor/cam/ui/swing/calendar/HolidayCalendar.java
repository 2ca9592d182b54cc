/*
 * Builds one year's Japanese public holidays into a shared per-year cache and answers lookups for
 * the year and month held by an instance. Each year's map is keyed month*100+day. getHolidays
 * builds it on first request through createHolidays. That method adds dated holidays by year
 * range, then substitute holidays, then days lying between two holidays. Weekday and month-length
 * answers come straight from GregorianCalendar.
 */
package jp.brisalor.cam.ui.swing.calendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 祝日カレンダー
 * <pre>
 * 指定年月の日本の祝日（国民の祝日に関する法律 1948/07/20施行）を求める。
 * 固定日・ハッピーマンデー・春分/秋分（近似式）・振替休日・国民の休日。
 * </pre>
 */
public class HolidayCalendar {

	/** 年ごとの祝日 key=年 value=(月*100+日 → 祝日名) */
	private static final Map yearMap = new HashMap();

	private final int year;
	private final int month;

	private HolidayCalendar(int year, int month) {
		this.year = year;
		this.month = month;
	}

	/**
	 * @param year 年
	 * @param month 月（1～12）
	 */
	public static HolidayCalendar getinstance(int year, int month) {
		return new HolidayCalendar(year, month);
	}

	/**
	 * 祝日名を返す。祝日でない場合はnull
	 * @param day 日（"1"～"31"）
	 */
	public String getHolidyName(String day) {
		// 月表示の消去中のセルは空欄
		if (day.trim().length() == 0) {
			return null;
		}
		// A non-numeric value makes parseInt throw NumberFormatException.
		return getHolidyName(Integer.parseInt(day.trim()));
	}

	public String getHolidyName(int day) {
		// May 3 gives key 503; a year before 1948 has an empty map, so every lookup returns null.
		return (String) getHolidays(year).get(Integer.valueOf(month * 100 + day));
	}

	/** 月末日 */
	public int getMonthEnd_Day() {
		return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** 曜日のインデックス（日曜日=0～土曜日=6） */
	public int getWeekIndex(int day) {
		return getWeekIndex(year, month, day);
	}

	public static int getWeekIndex(int year, int month, int day) {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives 0 to 6.
		return new GregorianCalendar(year, month - 1, day).get(Calendar.DAY_OF_WEEK) - 1;
	}

	/**
	 * The lock keeps concurrent first requests from writing the shared HashMap at once; a built
	 * year stays cached for the life of the class.
	 */
	private static synchronized Map getHolidays(int y) {
		Map map = (Map) yearMap.get(Integer.valueOf(y));
		if (map == null) {
			map = createHolidays(y);
			yearMap.put(Integer.valueOf(y), map);
		}
		return map;
	}

	private static Map createHolidays(int y) {
		TreeMap h = new TreeMap();
		if (y < 1948) {
			return h;
		}
		// 1948年は施行日(7/20)以降の祝日のみ
		boolean all = y >= 1949;
		put(h, all, 1, 1, "元日");
		put(h, all && y < 2000, 1, 15, "成人の日");
		put(h, y >= 2000, 1, monday(y, 1, 2), "成人の日");
		put(h, y >= 1967, 2, 11, "建国記念の日");
		put(h, all && y <= 1988, 4, 29, "天皇誕生日");
		put(h, y >= 1989 && y <= 2018, 12, 23, "天皇誕生日");
		put(h, y >= 2020, 2, 23, "天皇誕生日");
		put(h, all, 3, equinox(y, true), "春分の日");
		put(h, y >= 1989 && y <= 2006, 4, 29, "みどりの日");
		put(h, y >= 2007, 4, 29, "昭和の日");
		put(h, all, 5, 3, "憲法記念日");
		put(h, y >= 2007, 5, 4, "みどりの日");
		put(h, all, 5, 5, "こどもの日");
		if (y == 2020 || y == 2021) {
			// 東京オリンピック・パラリンピックの特例
			put(h, true, 7, y == 2020 ? 23 : 22, "海の日");
			put(h, true, 7, y == 2020 ? 24 : 23, "スポーツの日");
			put(h, true, 8, y == 2020 ? 10 : 8, "山の日");
		} else {
			put(h, y >= 1996 && y <= 2002, 7, 20, "海の日");
			put(h, y >= 2003, 7, monday(y, 7, 3), "海の日");
			put(h, y >= 2016, 8, 11, "山の日");
			put(h, y >= 1966 && y <= 1999, 10, 10, "体育の日");
			put(h, y >= 2000 && y <= 2019, 10, monday(y, 10, 2), "体育の日");
			put(h, y >= 2022, 10, monday(y, 10, 2), "スポーツの日");
		}
		put(h, y >= 1966 && y <= 2002, 9, 15, "敬老の日");
		put(h, y >= 2003, 9, monday(y, 9, 3), "敬老の日");
		put(h, true, 9, equinox(y, false), "秋分の日");
		put(h, true, 11, 3, "文化の日");
		put(h, true, 11, 23, "勤労感謝の日");
		// 皇室の行事等による休日
		put(h, y == 1959, 4, 10, "皇太子明仁親王の結婚の儀");
		put(h, y == 1989, 2, 24, "昭和天皇の大喪の礼");
		put(h, y == 1990, 11, 12, "即位礼正殿の儀");
		put(h, y == 1993, 6, 9, "皇太子徳仁親王の結婚の儀");
		put(h, y == 2019, 5, 1, "天皇の即位の日");
		put(h, y == 2019, 10, 22, "即位礼正殿の儀");

		// 振替休日（1973/04/12～）。2007年以降は祝日が続く場合その後の最初の平日
		List holidays = new ArrayList(h.keySet());
		for (Iterator iter = holidays.iterator(); iter.hasNext();) {
			int key = ((Integer) iter.next()).intValue();
			Calendar cal = toCalendar(y, key);
			// y*10000+key forms yyyymmdd, e.g. Apr 29 1973 gives 19730429, which is on or after
			// the cutoff.
			if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY || y * 10000 + key < 19730412) {
				continue;
			}
			cal.add(Calendar.DATE, 1);
			// For a Sunday May 3 in 2009, May 4 and 5 are skipped and May 6 becomes the
			// substitute; before 2007 only the next day is tried.
			while (y >= 2007 && holidays.contains(Integer.valueOf(toKey(cal)))) {
				cal.add(Calendar.DATE, 1);
			}
			Integer next = Integer.valueOf(toKey(cal));
			// A substitute landing in the next year or on an existing holiday is dropped.
			if (cal.get(Calendar.YEAR) == y && !h.containsKey(next)) {
				h.put(next, "振替休日");
			}
		}

		// 国民の休日（1985/12/27～）：祝日に挟まれた日。2006年までは日曜日を除く
		if (y >= 1986) {
			Calendar cal = new GregorianCalendar(y, Calendar.JANUARY, 2);
			// Scanning stops before the year's last day, so the following day never falls in the
			// next year.
			while (cal.get(Calendar.YEAR) == y && cal.get(Calendar.DAY_OF_YEAR) < cal.getActualMaximum(Calendar.DAY_OF_YEAR)) {
				Integer key = Integer.valueOf(toKey(cal));
				// Stepping back one, forward two, and back one tests both neighbours and returns
				// to the candidate day.
				cal.add(Calendar.DATE, -1);
				boolean before = holidays.contains(Integer.valueOf(toKey(cal)));
				cal.add(Calendar.DATE, 2);
				boolean after = holidays.contains(Integer.valueOf(toKey(cal)));
				cal.add(Calendar.DATE, -1);
				// In 2009, Sep 21 and Sep 23 are holidays, so Sep 22 is added.
				if (before && after && !h.containsKey(key)
						&& (y >= 2007 || cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)) {
					h.put(key, "国民の休日");
				}
				cal.add(Calendar.DATE, 1);
			}
		}
		return h;
	}

	private static void put(Map h, boolean valid, int month, int day, String name) {
		if (valid) {
			h.put(Integer.valueOf(month * 100 + day), name);
		}
	}

	/** 第n月曜日の日 */
	private static int monday(int y, int month, int n) {
		int first = getWeekIndex(y, month, 1);
		// (8-first)%7 is the offset from day 1 to the first Monday: for a Tuesday start (2) it is
		// 6, giving the 7th.
		return 1 + (8 - first) % 7 + (n - 1) * 7;
	}

	/**
	 * 春分日・秋分日（近似式 1900～2150年）
	 */
	private static int equinox(int y, boolean vernal) {
		double base;
		if (y <= 1979) {
			base = vernal ? 20.8357 : 23.2588;
		} else if (y <= 2099) {
			base = vernal ? 20.8431 : 23.2488;
		} else {
			base = vernal ? 21.8510 : 24.2488;
		}
		int diff = y - 1980;
		int leap = y <= 1979 ? (y - 1983) / 4 : diff / 4;
		// In 2009 (autumn), 23.2488+0.242194*29-7 is about 23.27, truncated to 23.
		return (int) (base + 0.242194 * diff - leap);
	}

	private static Calendar toCalendar(int y, int key) {
		// Subtracting 1 turns the 1-based month into Calendar's zero-based month.
		return new GregorianCalendar(y, key / 100 - 1, key % 100);
	}

	private static int toKey(Calendar cal) {
		return (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DATE);
	}
}
