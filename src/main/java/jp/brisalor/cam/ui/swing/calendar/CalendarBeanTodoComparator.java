package jp.brisalor.cam.ui.swing.calendar;

import java.util.Comparator;

/**
 * カレンダービーンのコンパレータクラス
 *
 */
public class CalendarBeanTodoComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		CalendarBean b1 = (CalendarBean)o1;
		CalendarBean b2 = (CalendarBean)o2;

		// Returning 1 here and -1 below keeps the comparison symmetric.
		if (b1.isTodoCompleted() == true && b2.isTodoCompleted() == false) {
			// 完了は下へ
			return 1;
		}
		if (b1.isTodoCompleted() == false && b2.isTodoCompleted() == true) {
			//進行中の方が上へ
			return -1;
		}

		// String のコンパレータ使う
		return b1.getDate().compareTo(b2.getDate());
	}
}
