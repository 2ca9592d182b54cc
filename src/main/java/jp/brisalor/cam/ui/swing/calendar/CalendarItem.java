/*
 * Represents one day cell of a Swing calendar: its date fields, its panels, and a label-to-bean
 * map kept in step with the labels in the center panel.
 */
package jp.brisalor.cam.ui.swing.calendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

class CalendarItem {

	int dayIndex;
	int year;
	int month;
	String yyyyMMdd;

	JPanel dayPanel;

	JPanel dayTopPanel;

	JPanel dayCenterPanel;

	JLabel dayLabel;

	JLabel holidayLabel;


	private HashMap contentsLabels = new HashMap();

	void clearContentsLabel() {
		contentsLabels.clear();
		// Clearing the map and the panel together keeps lookups matched to what is shown.
		dayCenterPanel.removeAll();
		dayCenterPanel.repaint();
	}

	void addContentsLabel(JLabel contentsLabel, CalendarBean calBean){
		contentsLabels.put(contentsLabel, calBean);
		dayCenterPanel.add(contentsLabel);
	}

	CalendarBean getCalendarBean(JLabel contentsLabel){
		return (CalendarBean) contentsLabels.get(contentsLabel);
	}

	List getCalendarBeanList(){
		// Map values have no order, so the copy is sorted with CalendarUtil.compare.
		ArrayList list = new ArrayList(contentsLabels.values());
		Collections.sort(list, CalendarUtil.compare);
		return list;
	}

}
