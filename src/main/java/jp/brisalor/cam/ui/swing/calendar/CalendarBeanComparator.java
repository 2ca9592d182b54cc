package jp.brisalor.cam.ui.swing.calendar;

import java.util.Comparator;

/**
 * カレンダービーンのコンパレータクラス
 *
 */
class CalendarBeanComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		CalendarBean b1 = (CalendarBean)o1;
		CalendarBean b2 = (CalendarBean)o2;

		if (b1.isStatusReserved() == true && b2.isStatusReserved() == false) {
			// 未確認はTOP
			return -1;
		}
		if (b1.isStatusReserved() == false && b2.isStatusReserved() == true) {
			// 未確認はTOP
			return 1;
		}

		if (b1.isTodo() == true && b2.isTodo() == false) {
			// todoより通常スケジュールを上に表示
			return 1;
		}
		if (b1.isTodo() == false && b2.isTodo() == true) {
			// todoより通常スケジュールを上に表示
			return -1;
		}


		// Date and start time are joined and compared as plain text, so the order is textual, not
		// numeric.
		StringBuffer buf1 = new StringBuffer();
		buf1.append(b1.getDate());
		buf1.append(b1.getTimeFrom());


		StringBuffer buf2 = new StringBuffer();
		buf2.append(b2.getDate());
		buf2.append(b2.getTimeFrom());

		// String のコンパレータ使う
		return buf1.toString().compareTo(buf2.toString());
	}

}
