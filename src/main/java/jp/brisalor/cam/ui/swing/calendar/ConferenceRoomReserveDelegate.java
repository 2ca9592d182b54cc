/*
 * Keeps every conference room reservation in one map keyed by yyyyMMdd date, each date holding a
 * map from room name to a ConferenceRoomBean whose list carries that day's CalendarBeans. The map
 * is loaded once in the static initializer, which also drops far-off dates, and every change is
 * written back through XMLPersistence.store. Callers add and remove bookings, read one day merged
 * with the room master, or gather a month's booked rooms. Each method that touches basemap locks
 * on it, so reads, overlap checks and writes from different threads do not interleave.
 */
package jp.brisalor.cam.ui.swing.calendar;

import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.DateCalculate;
import app.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.conferenceroom.ConferenceRoomBean;
import jp.brisalor.cam.config.conferenceroom.ConferenceRoomMasterMap;
import jp.brisalor.cam.config.conferenceroom.ConferenceRoomReserveMap;

public class ConferenceRoomReserveDelegate {
	private static final java.util.logging.Logger logger = java.util.logging.Logger
			.getLogger(ConferenceRoomReserveDelegate.class.getName());
	// 会議室予約 maps
	static ConferenceRoomReserveMap basemap;

	// 会議室予定の読み込みとクリーンアップ（本日との差が120日を超える予定を削除）
	static {
		// Runs once when the class is first used, so the stored map is pruned before any caller
		// sees it; any failure here is only passed to ErrorHandler, leaving basemap as it was.
		try {
			basemap = (ConferenceRoomReserveMap) XMLPersistence.load(ConferenceRoomReserveMap.class, true);
			boolean updFlg = false;
			synchronized (basemap) {
				Iterator iter = basemap.keySet().iterator();
				while (iter.hasNext()) {
					String date = (String) iter.next();
					int diff;
					try {

						diff = DateCalculate.differenceDays(DateUtil.getStrToday(), date);
					} catch (Exception e) {
						ErrorHandler.dispose(e);
						// A key that cannot be compared with today is reported and kept in the
						// map.
						continue;
					}
					if (diff > 120) {
						iter.remove();
						updFlg = true;
					}
				}
				// The file is rewritten only when at least one date was removed.
				if (updFlg) {
					XMLPersistence.store(basemap);
				}
			}
		} catch (Throwable e) {
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * 予定追加にて 会議室予定を追加して、会議室の「予定リスト」を更新します。
	 */
	public static String addCalendarBean(CalendarBean bean) {
		// [日付]-[会議室]-[予約]
		synchronized (basemap) {
			// Returns "10" when the place is in neither the day's reservations nor the room
			// master, "11" when the slot overlaps a booking in that room, and "1" after the bean
			// is added and the whole map is stored.
			String yyyyMMdd = bean.getDate();
			HashMap reserves = (HashMap) basemap.get(yyyyMMdd);
			// 予定テーブルが存在しない
			if (reserves == null) {
				reserves = new HashMap();
				basemap.put(yyyyMMdd, reserves);
			}
			ConferenceRoomBean roomBean = (ConferenceRoomBean) reserves.get(bean.getPlace());
			// 予定会議室が存在しない
			if (roomBean == null) {
				roomBean = (ConferenceRoomBean) getRoomMasters().get(bean.getPlace());
				if (roomBean == null) {
					return "10";
				}
				// The room has to be registered under the date before duplication runs, because
				// duplication fetches it through basemap with no null checks.
				reserves.put(bean.getPlace(), roomBean);
			}

			if (duplication(bean)) {
				// 予定が存在する場合
				return "11";
			}

			roomBean.getCalendarBeanList().add(bean);
			XMLPersistence.store(basemap);
			return "1";
		}
	}

	/**
	 * 会議室予定を削除して、会議室の「予定リスト」を更新します。
	 */
	public synchronized static void removeCalendarBean(String beanID) {
		synchronized (basemap) {
			// The date key is taken from the ID, so only that day is searched; every bean with the
			// ID is removed from every room, and the map is stored even when nothing matched.
			String yyyyMMdd = CalendarBean.getDateFromID(beanID);
			HashMap reserves = (HashMap) basemap.get(yyyyMMdd);
			if (reserves == null) {
				logger.info("会議室削除対象なし reserves = " + reserves);
				return;
			}
			Iterator iter = reserves.values().iterator();
			while (iter.hasNext()) {
				ConferenceRoomBean roomBean = (ConferenceRoomBean) iter.next();
				Iterator iter2 = roomBean.getCalendarBeanList().iterator();
				while (iter2.hasNext()) {
					CalendarBean bean = (CalendarBean) iter2.next();
					if (bean.getID().equals(beanID)) {
						iter2.remove();
						logger.info("会議室予約削除 " + roomBean.getName());
					}
				}
			}
			XMLPersistence.store(basemap);
		}
	}

	public static HashMap getReserves(String yyyyMMdd) {
		// 会議室マスタを取得
		ConferenceRoomMasterMap masters = getRoomMasters();
		HashMap reserves;
		synchronized (basemap) {
			HashMap source = (HashMap) basemap.get(yyyyMMdd);
			if (source == null) {
				source = new HashMap();
			}
			// 会議室マスタに予約メモはないが基本的に同期
			reserves = new HashMap(source);
		}
		// After these two loops the result has exactly the master's room names: unbooked rooms get
		// the master bean and rooms no longer in the master are dropped.
		for (Iterator itr = masters.keySet().iterator(); itr.hasNext();) {
			String place = (String) itr.next();
			if (!reserves.containsKey(place)) {
				reserves.put(place, masters.get(place));
			}
		}
		for (Iterator itr = reserves.keySet().iterator(); itr.hasNext();) {
			String place = (String) itr.next();
			if (!masters.containsKey(place)) {
				itr.remove();
			}
		}
		return reserves;
	}

	private static ConferenceRoomMasterMap getRoomMasters() {
		ConferenceRoomMasterMap roomMap = (ConferenceRoomMasterMap) XMLPersistence.load(ConferenceRoomMasterMap.class,
				true);

		return roomMap;
	}

	/**
	 * 予定重複チェック<br>
	 * ・false ... 重複なし<br>
	 * ・true ... 重複あり<br>
	 */
	private static boolean duplication(CalendarBean bean) {
		String selectPlace = bean.getPlace();
		// Times are compared as strings, so both beans must use the same zero-padded HH:mm form
		// for the ordering checks to hold.
		String from = bean.getTimeFrom();
		String to = bean.getTimeTo();
		HashMap reserveMap = (HashMap) basemap.get(bean.getDate());
		ConferenceRoomBean b = (ConferenceRoomBean) reserveMap.get(selectPlace);
		List list = b.getCalendarBeanList();
		// With an empty list the loop never runs and the method returns false.
		boolean duplication = true;
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			CalendarBean calbean = (CalendarBean) iter.next();
			String[] fromTo = { calbean.getTimeFrom(), calbean.getTimeTo() };
			duplication = DateUtil.isWithinTime(DateUtil.toCalendar(calbean.getSlashDate() + " " + from), fromTo);
			// 開始時間に割り込みがあるか
			if (from.equals(calbean.getTimeTo())) {
				duplication = false;
			}

			if (!duplication) {
				// 終了時間に割り込みがあるか
				duplication = DateUtil.isWithinTime(DateUtil.toCalendar(calbean.getSlashDate() + " " + to), fromTo);
				// 終了時間に割り込みがあるか
				if (to.equals(calbean.getTimeFrom())) {
					duplication = false;
				}
			}

			if (!duplication) {
				// Catches a new slot that encloses an existing one: existing 10:00-11:00 and new
				// 09:00-12:00 give "09:00" <= "10:00" and "11:00" <= "12:00", so it is a conflict.
				if (from.compareTo(calbean.getTimeFrom()) <= 0 && calbean.getTimeTo().compareTo(to) <= 0) {
					duplication = true;
				}
			}
			// 予定が存在する場合
			if (duplication) {
				return true;
			}
		}
		return false;
	}

	public static HashMap getReservesYYYYMM(String yyyyMM) {
		HashMap reserves = new HashMap();
		synchronized (basemap) {
			Iterator iter = basemap.keySet().iterator();
			while (iter.hasNext()) {
				String date = (String) iter.next();
				// Matches date keys whose first characters equal yyyyMM; the result maps each such
				// date to the rooms that have bookings, and dates with none are left out.
				if (date.startsWith(yyyyMM)) {
					HashMap beans = (HashMap) basemap.get(date);
					Iterator biter = beans.values().iterator();
					while (biter.hasNext()) {
						ConferenceRoomBean room = (ConferenceRoomBean) biter.next();
						if (CollectionsUtil.isExist(room.getCalendarBeanList())) {
							ArrayList list = (ArrayList) reserves.get(date);
							if (list == null) {
								list = new ArrayList();
								reserves.put(date, list);
							}
							list.add(room);
						}

					}
				}
			}
		}
		return reserves;
	}
}
