/*
 * Collects calendar beans in a HashMap that maps each bean's getDate() string to an ArrayList of
 * the beans added under it. It answers lookups, counts, removals and series-wide status changes
 * over that map. The get and getAll methods sort with CalendarUtil.compare before returning. The
 * get method sorts the stored list itself, so callers receive and share the live list. Repeating
 * entries are matched by getRepeatID, and 0 means the bean is not part of a series.
 */
package jp.brisalor.cam.ui.swing.calendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *	カレンダーの一括データを扱うときのコンテナ
 */
public class CalendarContainer implements CalendarCst {
	private static final Logger logger = Logger.getLogger(CalendarContainer.class.getName());

	private String yyyyMM;

	/**
	 * Every value must be an ArrayList of CalendarBean, because each method casts it; a map passed
	 * to setBeanListMap must follow the same rule.
	 */
	private HashMap beanListMap = new HashMap();

	public void addCalendarBean(CalendarBean bean) {
		String yyyyMMdd = bean.getDate();
		ArrayList list = (ArrayList)beanListMap.get(yyyyMMdd);
		if (list == null) {
			list = new ArrayList();
			beanListMap.put(yyyyMMdd, list);
		}
		// There is no duplicate check, so adding the same bean twice stores it twice under its
		// date.
		list.add(bean);

		// The guard means getCSVStr is only called when CONFIG logging is enabled.
		if (logger.isLoggable(Level.CONFIG)) logger.config("追加-" + bean.getCSVStr());
	}

	public CalendarBean getCalendarBean(String yyyyMMdd, String calendarBeanID) {
		ArrayList list = get(yyyyMMdd);
		if (list == null) {
			return null;
		}
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			CalendarBean bean = (CalendarBean) iter.next();
			// calendarBeanID is the receiver, so a null ID throws NullPointerException once the
			// date has any bean; the first match in sorted order is returned.
			if (calendarBeanID.equals(bean.getID())) {
				return bean;
			}
		}
		return null;
	}

	public ArrayList get(String yyyyMMdd) {

		ArrayList l = (ArrayList)beanListMap.get(yyyyMMdd);
		if (l != null) {
			Collections.sort(l, CalendarUtil.compare);
		}
		return l;
	}

	public ArrayList getAll() {
		ArrayList all = new ArrayList();

		Iterator iter = beanListMap.values().iterator();
		while (iter.hasNext()) {
			ArrayList element = (ArrayList) iter.next();
			all.addAll(element);
		}
		Collections.sort(all, CalendarUtil.compare);
		return all;
	}

	public int getReservedConferenceRoomCount() {
		int count = 0;
		ArrayList all = getAll();
		Iterator iter = all.iterator();
		while (iter.hasNext()) {
			CalendarBean element = (CalendarBean) iter.next();
			if (element.isReservedConferenceRoom()) {
				count ++;
			}
		}
		return count;
	}
	public int removeCalendarBean(CalendarBean bean) {

		Iterator itr = beanListMap.values().iterator();
		while (itr.hasNext()) {
			ArrayList list = (ArrayList) itr.next();
			// ArrayList.remove matches by equals and removes only the first match found, and the
			// list stays in the map even if it becomes empty.
			boolean ret = list.remove(bean);
			if (ret) {
				return 1;
			}
		}
		return 0;
	}

	public int removeRepeatAll(CalendarBean bean) {

		// A repeat ID of 0 marks a bean outside any series, so nothing is removed.
		if (bean.getRepeatID() == 0) {
			return 0;
		}

		int removeCount = 0;
		Iterator itr = beanListMap.values().iterator();
		while (itr.hasNext()) {
			ArrayList list = (ArrayList) itr.next();

			Iterator itr2 = list.iterator();
			while (itr2.hasNext()) {
				CalendarBean b = (CalendarBean) itr2.next();
				if (b.isRepeat()) {
					if (b.getRepeatID() == bean.getRepeatID()) {
						// Removing through the iterator avoids ConcurrentModificationException
						// while the list is being walked.
						itr2.remove();
						if (logger.isLoggable(Level.CONFIG)) logger.config("繰返削除-" + b.getCSVStr());
						removeCount ++;
					}
				}
			}
		}
		return removeCount;
	}

	public int changeCommonScheduleRepeatAll(CalendarBean bean, String userid, String status) {
		if (bean.getRepeatID() == 0) {
			return 0;
		}
		int count = 0;

		Iterator itr = beanListMap.values().iterator();
		while (itr.hasNext()) {
			ArrayList list = (ArrayList) itr.next();

			Iterator itr2 = list.iterator();
			while (itr2.hasNext()) {
				CalendarBean b = (CalendarBean) itr2.next();
				if (b.isRepeat()) {
					if (b.getRepeatID() == bean.getRepeatID()) {
						// Each matching bean's own reservation map gets the new status, which
						// replaces any earlier status for that user.
						b.getReservationUserMap().put(userid, status);
						count ++;
					}
				}
			}
		}
		return count;
	}
	/**
	 * @return Returns the yyyyMM.
	 */
	public String getYyyyMM() {
		return yyyyMM;
	}
	/**
	 * @param yyyyMM The yyyyMM to set.
	 */
	public void setYyyyMM(String yyyyMM) {
		this.yyyyMM = yyyyMM;
	}
	/**
	 * @return Returns the beanListMap.
	 */
	public HashMap getBeanListMap() {
		// The live map is returned, so changes made through it affect this container.
		return beanListMap;
	}
	/**
	 * @param beanListMap The beanListMap to set.
	 */
	public void setBeanListMap(HashMap beanListMap) {
		this.beanListMap = beanListMap;
	}
}
