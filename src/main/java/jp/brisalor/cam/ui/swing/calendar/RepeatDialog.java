/*
 * Modal dialog for editing how a calendar entry repeats, backed by a CalendarBean that supplies
 * the start date and any saved settings. Lazy getters build the widgets: a repeat type combo, four
 * detail panels (one per non-daily type), an end-date picker and the OK and cancel buttons. Each
 * getter reads the bean to choose its default. Changing the type shows only its detail panel and
 * resets the default end date. Only the OK button writes back to the bean; cancel and closing
 * leave it as it was.
 */
package jp.brisalor.cam.ui.swing.calendar;

import app.common.AppLogger;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import jp.co.flatsoft.fscomponent.FSCalenderCombo;
import jp.brisalor.cam.ui.swing.common.dialog.AbstractDialog;

public class RepeatDialog extends AbstractDialog implements CalendarCst {

	/**
	 * Shared by every getter as the source of defaults (start date, saved type, end date, weekday
	 * text). The OK handler is the only code that writes to it.
	 */
	private CalendarBean bean;

	private JPanel repetitionPanel = null;

	private JCheckBox repeatCheckBox = null;

	private JComboBox repeatTyepComboBox = null;

	private JLabel repeatLabel = null;

	private FSCalenderCombo repeatEndDateCalCombo = null;

	private JButton okButton = null;

	private JButton canButton = null;

	private JPanel repeatEveryWeekPanel = null;

	private JCheckBox sunCheckBox = null;

	private JCheckBox monCheckBox = null;

	private JCheckBox tueCheckBox = null;

	private JCheckBox wedCheckBox = null;

	private JCheckBox thuCheckBox = null;

	private JCheckBox friCheckBox = null;

	private JCheckBox satCheckBox = null;

	private JLabel weekLabel = null;

	private JPanel repeatEveryMonthByWeekPanel = null;

	/**
	 * Despite its name this is a read-only label holding the weekday text for monthly-by-weekday
	 * repeats. OK copies its text into the bean.
	 */
	private JLabel repeatEveryMonthByWeekComboBox = null;

	/**
	 * Read-only label; its text is derived once from the bean and copied to the bean by OK for
	 * monthly-by-date repeats.
	 */
	private JLabel repeatEveryMonthByDayLabel = null;

	private JPanel basePanel = null;

	/**
	 * Read-only label holding the week-of-month ordinal (or the last-week marker) for
	 * monthly-by-weekday repeats.
	 */
	private JLabel repeatEveryMonthByWeekCycleLabel = null;

	private JPanel repeatEveryMonthByDayPanel = null;

	private JLabel helpLb = null;

	private JPanel repeatEveryMonthByYearPanel = null;

	/**
	 * Read-only label with the yearly month-and-day text, copied to the bean by OK.
	 */
	private JLabel repeatEveryMonthByYearLabel = null;

	private JLabel startDayLabel = null;
	private JLabel startDay = null;

	public RepeatDialog(CalendarBean bean) {
		// Modal, owned by the shared AddScheduleDialog instance. The bean has to be assigned
		// before initialize, because every lazy getter reads it.
		super(AddScheduleDialog._this, true);
		this.bean = bean;
		initialize();
	}

	@Override
	protected String helpURL() {
		return "http://help.example/blog-entry-84.html#calendar_repeat";
	}

	private void initialize() {
		this.setSize(new Dimension(500, 250));
		this.setTitle("繰り返し設定");
		// Building the content pane creates all four detail panels, so changeRepeatType can only
		// run after this call has returned.
		this.setContentPane(getRepetitionPanel());
		// Applies the initial panel visibility for whichever type the combo starts on: the bean's
		// saved type, or the first item.
		changeRepeatType(this.repeatTyepComboBox.getSelectedItem().toString());
	}

	/**
	 * Absolute layout, so each child is placed by its own bounds.
	 */
	private JPanel getRepetitionPanel() {
		if (repetitionPanel == null) {
			startDay = new JLabel();
			startDay.setBounds(new Rectangle(126, 87, 133, 19));
			// Start date shown as the bean's slash-formatted date followed by its short weekday
			// name in parentheses.
			startDay.setText(bean.getSlashDate() + " ("
					+ DateUtil.getDayOfTheWeekShort(bean.getDateCalendar())
					+ ")");
			startDayLabel = new JLabel();
			startDayLabel.setBounds(new Rectangle(27, 87, 79, 19));
			startDayLabel.setText("開始日：");
			helpLb = getHelpLabel();
			helpLb.setText("");
			helpLb.setBounds(new Rectangle(370, 153, 42, 22));
			repeatLabel = new JLabel();
			repeatLabel.setBounds(new Rectangle(27, 108, 91, 21));
			repeatLabel.setText("繰り返し終了日：");
			repetitionPanel = new JPanel();
			repetitionPanel.setLayout(null);
			repetitionPanel.add(getRepeatCheckBox(), null);
			repetitionPanel.add(repeatLabel, null);
			// Must be added before the end-date combo. getBasePanel creates repeatTyepComboBox,
			// which setRepeatEndDateCalCombo reads while the date combo is being built; reversing
			// these two lines would hit a null combo.
			repetitionPanel.add(getBasePanel(), null);
			repetitionPanel.add(getRepeatEndDateCalCombo(), null);
			repetitionPanel.add(getOkButton(), null);
			repetitionPanel.add(getCanButton(), null);
			repetitionPanel.add(helpLb, null);
			repetitionPanel.add(startDayLabel, null);
			repetitionPanel.add(startDay, null);
		}
		return repetitionPanel;
	}

	private JCheckBox getRepeatCheckBox() {
		if (repeatCheckBox == null) {
			repeatCheckBox = new JCheckBox();
			// Selected before the listener is attached, so no event fires here and setAllEnabled
			// does not run before the other widgets exist.
			repeatCheckBox.setSelected(true);
			repeatCheckBox.setBounds(new Rectangle(15, 15, 300, 18));
			repeatCheckBox.setText("繰り返し登録する");
			repeatCheckBox.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					boolean select = e.getStateChange() == ItemEvent.SELECTED;
					// Unchecking disables every repeat input; checking enables them again. Either
					// way, panel visibility is reapplied for the current type.
					setAllEnabled(select);
				}
			});
		}
		return repeatCheckBox;
	}

	private JComboBox getRepeatTyepComboBox() {
		if (repeatTyepComboBox == null) {
			repeatTyepComboBox = new JComboBox(new String[] { "毎日",
					"毎週", "毎月(曜日)",
					"毎月(日付)", "毎年" });
			if (bean.getRepeatTyep() != null) {
				// A saved type that matches none of the five items leaves the first item selected.
				repeatTyepComboBox.setSelectedItem(bean.getRepeatTyep());
			}
			repeatTyepComboBox.setPreferredSize(new Dimension(85, 20));
			repeatTyepComboBox.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// Swing sends a DESELECTED event for the old item and a SELECTED event for the
					// new one. Ignoring the first avoids switching panels twice.
					if (e.getStateChange() != ItemEvent.SELECTED) {
						return;
					}
					String select = e.getItem().toString();
					changeRepeatType(select);
					// force=true, so a type change always replaces the end date with the new
					// type's default, even if the bean already had one saved.
					setRepeatEndDateCalCombo(true);
				}
			});
		}
		return repeatTyepComboBox;
	}

	private FSCalenderCombo getRepeatEndDateCalCombo() {
		if (repeatEndDateCalCombo == null) {
			repeatEndDateCalCombo = new FSCalenderCombo() {
				JPopupMenu menu;

				// Hides the popup created by the superclass, using the reference captured in
				// createPopup. Before any popup has been created this does nothing.
				public void hidePopup() {
					if (menu != null) {
						menu.setVisible(false);
					}
				}

				protected javax.swing.JPopupMenu createPopup(Date date) {
					menu = super.createPopup(date);
					return menu;
				};
			};
			repeatEndDateCalCombo.setBounds(new Rectangle(122, 108, 100, 20));
			// force=false: at build time a saved end date in the bean is kept, and a default is
			// computed only when none exists.
			setRepeatEndDateCalCombo(false);
		}
		return repeatEndDateCalCombo;
	}

	private void setRepeatEndDateCalCombo(boolean force) {
		// When forced, or when the bean has no end date, the default is the start date plus a
		// fixed offset for the selected type. Otherwise the saved end date is shown unchanged.
		if (force || !StringUtil.isExist(bean.getRepeatEndDate())) {
			String repeatTyep = repeatTyepComboBox.getSelectedItem().toString();
			// Each branch passes a different offset to DateCalculate.add: 7 in the third position
			// for daily, 1 in the second for weekly, 3 in the second for both monthly kinds, and 2
			// in the first for yearly.
			Calendar cal = bean.getDateCalendar();
			if ("毎日".equals(repeatTyep)) {
				cal = DateCalculate.add(cal, 0, 0, 7, 0, 0, 0, 0);
			} else if ("毎週".equals(repeatTyep)) {
				cal = DateCalculate.add(cal, 0, 1, 0, 0, 0, 0, 0);
			} else if ("毎月(曜日)".equals(repeatTyep)) {
				cal = DateCalculate.add(cal, 0, 3, 0, 0, 0, 0, 0);
			} else if ("毎月(日付)".equals(repeatTyep)) {
				cal = DateCalculate.add(cal, 0, 3, 0, 0, 0, 0, 0);
			} else if ("毎年".equals(repeatTyep)) {
				cal = DateCalculate.add(cal, 2, 0, 0, 0, 0, 0, 0);
			}
			// The picker receives the default as a yyyyMMdd string.
			repeatEndDateCalCombo.setDate(DateUtil.toStringDate(cal, "yyyyMMdd"));
		} else {
			repeatEndDateCalCombo.setDate(bean.getRepeatEndDate());
		}
	}

	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setBounds(new Rectangle(180, 153, 103, 24));
			okButton.setText("設定");
			okButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// 反復OFF
					if (!repeatCheckBox.isSelected()) {
						// Turning repetition off hands the reset to the bean and leaves the other
						// widgets unread.
						bean.initRepeat();
					} else {
						bean.setRepeat(true);
						String select = repeatTyepComboBox.getSelectedItem()
								.toString();
						// The repeat start date is set to the entry's date the first time, and
						// again whenever the type changes. Re-saving with the same type keeps the
						// original start.
						if (bean.getRepeatStartDate() == null
								|| !select.equals(bean.getRepeatTyep())) {
							// 初回か繰り返しタイプが変更されたら
							bean.setRepeatStartDate(bean.getDate());
						}
						bean.setRepeatTyep(select);
						// A repeat ID of 0 means none has been assigned yet. The current time in
						// milliseconds then becomes the ID, and later saves keep it.
						if (bean.getRepeatID() == 0) {
							// 初回のみ
							bean.setRepeatID(System.currentTimeMillis());
						}
						bean.setRepeatEndDate(repeatEndDateCalCombo.getDateStr());
						// Daily repeats carry no extra detail, so only the other four types copy a
						// detail value into the bean.
						if (!"毎日".equals(select)) {
							if ("毎週".equals(select)) {
								// Builds the checked weekday labels in Sunday-to-Saturday order,
								// each followed by a separator.
								StringBuffer str = new StringBuffer();
								if (sunCheckBox.isSelected()) {
									str.append(sunCheckBox.getText() + "、");//日
								}
								if (monCheckBox.isSelected()) {
									str.append(monCheckBox.getText() + "、");//月
								}
								if (tueCheckBox.isSelected()) {
									str.append(tueCheckBox.getText() + "、");//火
								}
								if (wedCheckBox.isSelected()) {
									str.append(wedCheckBox.getText() + "、");//水
								}
								if (thuCheckBox.isSelected()) {
									str.append(thuCheckBox.getText() + "、");//木
								}
								if (friCheckBox.isSelected()) {
									str.append(friCheckBox.getText() + "、");//金
								}
								if (satCheckBox.isSelected()) {
									str.append(satCheckBox.getText() + "、");//土
								}
								// Drops the trailing separator. With Monday and Wednesday checked
								// the text becomes the two labels joined by one separator. With
								// nothing checked the empty string is stored.
								if (str.length() > 0) {
									str.deleteCharAt(str.length() - 1);
								}
								bean
										.setRepeatEveryWeekSelected(str
												.toString());
							} else if ("毎月(曜日)".equals(select)) {
								// Both monthly-by-weekday values come straight from the label text
								// built at construction, so the dialog always saves the defaults
								// derived from the start date or the saved bean.
								bean
										.setRepeatEveryMonthByWeekCycle(repeatEveryMonthByWeekCycleLabel
												.getText());
								bean
										.setRepeatEveryMonthByWeek(repeatEveryMonthByWeekComboBox
												.getText());
							} else if ("毎月(日付)".equals(select)) {
								bean
										.setRepeatEveryMonthByDay(repeatEveryMonthByDayLabel
												.getText());
							} else if ("毎年".equals(select)) {
								bean
										.setRepeatEveryYear(repeatEveryMonthByYearLabel
												.getText());
							}
						}
					}
					// Logs the resulting repeat fields and the bean's repeat summary before
					// closing the dialog.
					AppLogger.debug(bean.isRepeat() + ","
							+ bean.getRepeatTyep() + "," + bean.getRepeatEveryWeekSelected() + "," + bean.getRepeatEveryMonthByWeekCycle() + "," + bean.getRepeatEveryMonthByWeek()
									+ "," + bean.getRepeatEveryMonthByDay()
									+ "," + bean.getRepeatStartDate() + ","
									+ bean.getRepeatEndDate());
					AppLogger.debug(bean.getRepeatStr(false));
					dispose();
				}
			});
		}
		return okButton;
	}

	private JButton getCanButton() {
		if (canButton == null) {
			canButton = new JButton();
			canButton.setBounds(new Rectangle(291, 153, 100, 23));
			canButton.setText("キャンセル");
			canButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Closes without touching the bean, so every edit made in the dialog is
					// discarded.
					dispose();
				}
			});
		}
		return canButton;
	}

	/**
	 * Runs only from the repeat checkbox listener, after construction, when every widget
	 * referenced here already exists.
	 */
	private void setAllEnabled(boolean select) {
		this.repeatTyepComboBox.setEnabled(select);
		this.repeatEndDateCalCombo.setEnabled(select);
		this.repeatEveryMonthByWeekComboBox.setEnabled(select);
		this.repeatEveryMonthByDayLabel.setEnabled(select);
		this.repeatEveryMonthByWeekCycleLabel.setEnabled(select);
		this.sunCheckBox.setEnabled(select);
		this.monCheckBox.setEnabled(select);
		this.tueCheckBox.setEnabled(select);
		this.wedCheckBox.setEnabled(select);
		this.thuCheckBox.setEnabled(select);
		this.friCheckBox.setEnabled(select);
		this.satCheckBox.setEnabled(select);
		// Reapplies visibility for the current type so the correct detail panel stays shown after
		// enabling or disabling.
		changeRepeatType(repeatTyepComboBox.getSelectedItem().toString());
	}

	private JPanel getRepeatEveryWeekPanel() {
		if (repeatEveryWeekPanel == null) {
			weekLabel = new JLabel();
			weekLabel.setText("曜日：");
			weekLabel.setPreferredSize(new Dimension(33, 20));
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setVgap(2);
			flowLayout.setAlignment(FlowLayout.LEFT);
			flowLayout.setHgap(3);
			repeatEveryWeekPanel = new JPanel();
			// FlowLayout skips invisible children, so whichever detail panel is visible sits right
			// after the type combo inside basePanel.
			repeatEveryWeekPanel.setPreferredSize(new Dimension(350, 33));
			repeatEveryWeekPanel.setBorder(BorderFactory.createLineBorder(
					Color.lightGray, 1));
			repeatEveryWeekPanel.setLayout(flowLayout);
			repeatEveryWeekPanel.add(weekLabel, null);
			repeatEveryWeekPanel.add(getSunCheckBox(), null);
			repeatEveryWeekPanel.add(getMonCheckBox(), null);
			repeatEveryWeekPanel.add(getTueCheckBox(), null);
			repeatEveryWeekPanel.add(getWedCheckBox(), null);
			repeatEveryWeekPanel.add(getThuCheckBox(), null);
			repeatEveryWeekPanel.add(getFriCheckBox(), null);
			repeatEveryWeekPanel.add(getSatCheckBox(), null);
		}
		return repeatEveryWeekPanel;
	}

	private JCheckBox getSunCheckBox() {
		if (sunCheckBox == null) {
			sunCheckBox = new JCheckBox();
			sunCheckBox.setText("日");
			weekSelected(sunCheckBox);
		}
		return sunCheckBox;
	}

	private JCheckBox getMonCheckBox() {
		if (monCheckBox == null) {
			monCheckBox = new JCheckBox();
			monCheckBox.setText("月");
			weekSelected(monCheckBox);
		}
		return monCheckBox;
	}

	private JCheckBox getTueCheckBox() {
		if (tueCheckBox == null) {
			tueCheckBox = new JCheckBox();
			tueCheckBox.setText("火");
			weekSelected(tueCheckBox);
		}
		return tueCheckBox;
	}

	private JCheckBox getWedCheckBox() {
		if (wedCheckBox == null) {
			wedCheckBox = new JCheckBox();
			wedCheckBox.setText("水");
			weekSelected(wedCheckBox);
		}
		return wedCheckBox;
	}

	private JCheckBox getThuCheckBox() {
		if (thuCheckBox == null) {
			thuCheckBox = new JCheckBox();
			thuCheckBox.setText("木");
			weekSelected(thuCheckBox);
		}
		return thuCheckBox;
	}

	private JCheckBox getFriCheckBox() {
		if (friCheckBox == null) {
			friCheckBox = new JCheckBox();
			friCheckBox.setText("金");
			weekSelected(friCheckBox);
		}
		return friCheckBox;
	}

	private JCheckBox getSatCheckBox() {
		if (satCheckBox == null) {
			satCheckBox = new JCheckBox();
			satCheckBox.setText("土");
			weekSelected(satCheckBox);
		}
		return satCheckBox;
	}

	/**
	 * Checks the box when its one-character text occurs anywhere in the weekday source. With no
	 * saved selection the source is the start date's short weekday name, so exactly the matching
	 * day is checked. A saved string such as Monday and Wednesday joined by the separator checks
	 * those two boxes and clears the rest.
	 */
	private void weekSelected(JCheckBox checkBox) {
		String week = "";
		if (!StringUtil.isExist(bean.getRepeatEveryWeekSelected())) {
			week = DateUtil.getDayOfTheWeekShort(bean.getDateCalendar());
		} else {
			week = bean.getRepeatEveryWeekSelected();
		}
		checkBox.setSelected(week.indexOf(checkBox.getText()) != -1);
	}

	/**
	 * This method initializes repeatEveryMonthByWeekPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getRepeatEveryMonthByWeekPanel() {
		if (repeatEveryMonthByWeekPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setHgap(4);
			flowLayout.setAlignment(FlowLayout.LEFT);
			flowLayout.setVgap(2);
			repeatEveryMonthByWeekPanel = new JPanel();
			repeatEveryMonthByWeekPanel.setBorder(BorderFactory
					.createLineBorder(Color.lightGray, 1));
			repeatEveryMonthByWeekPanel.setPreferredSize(new Dimension(100, 28));
			repeatEveryMonthByWeekPanel.setLayout(flowLayout);
			repeatEveryMonthByWeekPanel
					.add(getRepeatEveryMonthByWeekCycleLabel(), null);
			repeatEveryMonthByWeekPanel.add(getRepeatEveryMonthByWeekComboBox(),
					null);
		}
		return repeatEveryMonthByWeekPanel;
	}

	private JLabel getRepeatEveryMonthByWeekComboBox() {
		if (repeatEveryMonthByWeekComboBox == null) {
			repeatEveryMonthByWeekComboBox = new JLabel();
			repeatEveryMonthByWeekComboBox.setPreferredSize(new Dimension(60,
					20));
			// A null saved value falls back to the start date's short weekday name.
			String week = bean.getRepeatEveryMonthByWeek();
			if (week == null) {
				week = DateUtil.getDayOfTheWeekShort(bean.getDateCalendar());
			}
			// Appends the weekday suffix only when it is missing, so a saved value that already
			// ends with it is not doubled.
			if (!week.endsWith("曜日")) {
				week += "曜日";
			}
			repeatEveryMonthByWeekComboBox.setText(week);
		}
		return repeatEveryMonthByWeekComboBox;
	}

	private JLabel getRepeatEveryMonthByDayLabel() {
		if (repeatEveryMonthByDayLabel == null) {
			repeatEveryMonthByDayLabel = new JLabel();
			repeatEveryMonthByDayLabel.setPreferredSize(new Dimension(50, 20));
			String byDay = bean.getRepeatEveryMonthByDay();
			// With no saved value the label is derived from the start date. When the day of month
			// equals DateUtil.getLastDay(cal) the month-end word is used; otherwise it is the day
			// number plus the day suffix. For example, the 15th of a month whose last day is the
			// 31st gives the number 15 with the suffix.
			if (byDay == null) {
				Calendar cal = bean.getDateCalendar();
				int day = cal.get(Calendar.DAY_OF_MONTH);
				int last = DateUtil.getLastDay(cal);
				if (day == last) {
					byDay = "月末";
				} else {
					byDay = day + "日";
				}
			}
			repeatEveryMonthByDayLabel.setText(byDay);
		}
		return repeatEveryMonthByDayLabel;
	}

	/**
	 * This method initializes basePanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getBasePanel() {
		if (basePanel == null) {
			FlowLayout flowLayout4 = new FlowLayout();
			flowLayout4.setAlignment(FlowLayout.LEFT);
			flowLayout4.setVgap(3);
			basePanel = new JPanel();
			basePanel.setBounds(new Rectangle(20, 40, 480, 40));
			basePanel.setLayout(flowLayout4);
			// The combo is created here first, before any detail panel, and the end-date combo
			// depends on it existing.
			basePanel.add(getRepeatTyepComboBox(), null);
			basePanel.add(getRepeatEveryWeekPanel(), null);
			basePanel.add(getRepeatEveryMonthByWeekPanel(), null);
			basePanel.add(getRepeatEveryMonthByDayPanel(), null);
			basePanel.add(getRepeatEveryMonthByYearPanel(), null);
		}
		return basePanel;
	}

	private JLabel getRepeatEveryMonthByWeekCycleLabel() {
		if (repeatEveryMonthByWeekCycleLabel == null) {
			repeatEveryMonthByWeekCycleLabel = new JLabel();
			repeatEveryMonthByWeekCycleLabel
					.setPreferredSize(new Dimension(30, 20));
			String cycle = bean.getRepeatEveryMonthByWeekCycle();
			// A saved cycle wins. Otherwise the last-week marker is used when DateUtil.isLastWeek
			// is true, and if not, the ordinal prefix plus Calendar.WEEK_OF_MONTH; a start date in
			// week 2 gives the prefix followed by 2.
			if (cycle != null) {
				repeatEveryMonthByWeekCycleLabel.setText(cycle);
			} else {
				Calendar cal = bean.getDateCalendar();
				if (DateUtil.isLastWeek(cal)) {
					repeatEveryMonthByWeekCycleLabel.setText("最終");
				} else {
					// WEEK_OF_MONTH follows the calendar's first-day-of-week and minimal-days
					// settings, so the same date can fall in a different week under another
					// locale.
					int week_index = cal.get(Calendar.WEEK_OF_MONTH);
					repeatEveryMonthByWeekCycleLabel.setText("第"
							+ week_index);
				}
			}
		}
		return repeatEveryMonthByWeekCycleLabel;
	}

	/**
	 * Shows at most one detail panel: none for daily, and for each other type only its own. A
	 * string matching no type leaves visibility unchanged. All four panels must already be built,
	 * or this throws.
	 */
	private void changeRepeatType(String select) {
		if ("毎日".equals(select)) {
			repeatEveryWeekPanel.setVisible(false);
			repeatEveryMonthByWeekPanel.setVisible(false);
			repeatEveryMonthByDayPanel.setVisible(false);
			repeatEveryMonthByYearPanel.setVisible(false);
		} else if ("毎週".equals(select)) {
			repeatEveryWeekPanel.setVisible(true);
			repeatEveryMonthByWeekPanel.setVisible(false);
			repeatEveryMonthByDayPanel.setVisible(false);
			repeatEveryMonthByYearPanel.setVisible(false);
		} else if ("毎月(曜日)".equals(select)) {
			repeatEveryWeekPanel.setVisible(false);
			repeatEveryMonthByWeekPanel.setVisible(true);
			repeatEveryMonthByDayPanel.setVisible(false);
			repeatEveryMonthByYearPanel.setVisible(false);
		} else if ("毎月(日付)".equals(select)) {
			repeatEveryWeekPanel.setVisible(false);
			repeatEveryMonthByWeekPanel.setVisible(false);
			repeatEveryMonthByDayPanel.setVisible(true);
			repeatEveryMonthByYearPanel.setVisible(false);
		} else if ("毎年".equals(select)) {
			repeatEveryWeekPanel.setVisible(false);
			repeatEveryMonthByWeekPanel.setVisible(false);
			repeatEveryMonthByDayPanel.setVisible(false);
			repeatEveryMonthByYearPanel.setVisible(true);
		}
	}

	/**
	 * This method initializes repeatEveryMonthByDayPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getRepeatEveryMonthByDayPanel() {
		if (repeatEveryMonthByDayPanel == null) {
			FlowLayout flowLayout1 = new FlowLayout();
			flowLayout1.setHgap(4);
			flowLayout1.setAlignment(FlowLayout.LEFT);
			flowLayout1.setVgap(2);
			repeatEveryMonthByDayPanel = new JPanel();
			repeatEveryMonthByDayPanel.setPreferredSize(new Dimension(100, 28));
			repeatEveryMonthByDayPanel.setBorder(BorderFactory
					.createLineBorder(Color.lightGray, 1));
			repeatEveryMonthByDayPanel.setLayout(flowLayout1);
			repeatEveryMonthByDayPanel
					.add(getRepeatEveryMonthByDayLabel(), null);
		}
		return repeatEveryMonthByDayPanel;
	}

	/**
	 * Leaves bean null and builds no widgets.
	 */
	public RepeatDialog() {
	}

	private JPanel getRepeatEveryMonthByYearPanel() {
		if (repeatEveryMonthByYearPanel == null) {
			repeatEveryMonthByYearLabel = new JLabel();
			repeatEveryMonthByYearLabel.setPreferredSize(new Dimension(50, 20));
			String byYear = bean.getRepeatEveryYear();
			// With no saved yearly value, the label takes the start date's month and day formatted
			// with the month and day suffixes.
			if (byYear == null) {
				Calendar cal = bean.getDateCalendar();
				byYear = DateUtil.toStringDate(cal, "MM月dd日");
			}
			repeatEveryMonthByYearLabel.setText(byYear);
			FlowLayout flowLayout5 = new FlowLayout();
			flowLayout5.setAlignment(FlowLayout.LEFT);
			flowLayout5.setVgap(2);
			flowLayout5.setHgap(4);
			repeatEveryMonthByYearPanel = new JPanel();
			repeatEveryMonthByYearPanel.setPreferredSize(new Dimension(100, 28));
			repeatEveryMonthByYearPanel.setBorder(BorderFactory
					.createLineBorder(Color.lightGray, 1));
			repeatEveryMonthByYearPanel.setLayout(flowLayout5);
			repeatEveryMonthByYearPanel.add(repeatEveryMonthByYearLabel, null);
		}
		return repeatEveryMonthByYearPanel;
	}

}
