/*
 * Shows, for one day, a table of conference rooms with their booking status, capacity and note
 * plus a reserve button, and lets the user pick a room for the schedule being edited in
 * AddScheduleDialog._this. The rows come from reserveMap, which the caller fills before the rows
 * are built; addRows lists them sorted by name and the search handler refilters them. A click on
 * the reserve column checks the chosen time against that room's bookings and, if it is free,
 * writes the room back to the schedule dialog and closes. A click on the status column lists the
 * room's bookings. Closing without a successful reserve unchecks the schedule dialog's conference
 * room checkbox.
 */
package jp.brisalor.cam.ui.swing.calendar;

import app.common.AppLogger;
import app.util.DateUtil;
import app.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import jp.brisalor.cam.config.conferenceroom.ConferenceRoomBean;
import jp.brisalor.cam.ui.swing.common.table.ColumnBean;
import jp.brisalor.cam.ui.swing.common.table.TableInnerDialog;

public class ConferenceRoomReserveDialog extends TableInnerDialog {
	/**
	 * Room name to ConferenceRoomBean for the shown day; it is read without null checks by
	 * addRows, the search handler and the click handler.
	 */
	public Map reserveMap;
	// 予約ボタンカラム
	private ButtonColumn buttonColumn = new ButtonColumn();
	private static final long serialVersionUID = 1L;
	private JPanel btmPanel = null;
	private JButton jButton = null;
	private JPanel jPanel = null;
	/**
	 * Set only by a successful reserve click, so the close listener can tell a reservation from a
	 * plain close.
	 */
	private boolean selectReserveBtn;

	/**
	 * This is the default constructor
	 */
	public ConferenceRoomReserveDialog() {
		super(AddScheduleDialog._this, true);
	}

	public ConferenceRoomReserveDialog(Frame owner) {
		super(owner, true);
	}

	public void initialize() {
		super.initialize();
		// Cleared first, so the schedule dialog ends with a room only when a reserve click passes
		// the overlap check.
		AddScheduleDialog._this.selectConferenceRoom = null;
		setTitle(DateUtil.toStringDate(AddScheduleDialog._this.dateCalenderCombo.getDateStr(), "MM月dd日")
				+ " の会議室予約状況");
		setSize(650, 450);

		// ダイアログ位置設定
		Point p = AddScheduleDialog._this.conferenceRoomCB.getLocationOnScreen();
		// Placed 50 pixels right of the conference room checkbox; getLocationOnScreen needs that
		// checkbox to be showing, otherwise Swing throws.
		p.setLocation(p.getX() + 50, p.getY());
		setLocation(p);

		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosed(java.awt.event.WindowEvent e) {
				// windowClosed fires after dispose, so both the close button and a successful
				// reserve reach here.
				if (!selectReserveBtn) {
					// 選択解除
					AddScheduleDialog._this.conferenceRoomCB.setSelected(false);
				}
			}
		});

		// テーブルスクロールサイズ
		jScrollPane.setPreferredSize(new Dimension(600, 250));
		jTable.setRowHeight(20);
		// 予約ボタン
		jTable.addMouseListener(new javax.swing.event.MouseInputAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				// Column and row are converted to model indexes, so the checks below follow
				// getColumnList order even if the view is reordered or sorted.
				int col = jTable.convertColumnIndexToModel(jTable.columnAtPoint(e.getPoint()));
				int[] index = convertRowIndexToModel();
				int row = index[0];
				Vector vector = getTableModel().getDataVector();
				Vector vec = (Vector) vector.get(row);

				// Column 4 is the reserve button column.
				if (col == 4) {
					// 予約の場合
					String selectPlace = (String) vec.get(0);
					String from = AddScheduleDialog._this.timeFromComboBox.getSelectedItem().toString();
					String to = AddScheduleDialog._this.timeToComboBox.getSelectedItem().toString();

					// An all-day schedule is checked as 00:00 to 23:59, so it conflicts with any
					// booking that day.
					if (AddScheduleDialog._this.allDayCheckBox.isSelected()) {
						from = "00:00";
						to = "23:59";
					}

					// A time without a colon gets one after its second character, for example
					// "0930" becomes "09:30", to match the HH:mm form of the stored bookings.
					if (from.indexOf(":") == -1) {
						from = new StringBuffer(from).insert(2, ":").toString();
					}
					if (to.indexOf(":") == -1) {
						to = new StringBuffer(to).insert(2, ":").toString();
					}

					ConferenceRoomBean b = (ConferenceRoomBean) reserveMap.get(selectPlace);
					List list = b.getCalendarBeanList();
					boolean duplication = true;
					for (Iterator iter = list.iterator(); iter.hasNext();) {
						CalendarBean bean = (CalendarBean) iter.next();
						// The schedule being edited is skipped, so changing an existing booking
						// does not conflict with itself.
						if (AddScheduleDialog._this.beforeChangeBean != null) {
							if (bean.getID().equals(AddScheduleDialog._this.beforeChangeBean.getID())) {
								// 同じIDなのでスルーする
								continue;
							}
						}
						// Same overlap test as ConferenceRoomReserveDelegate.duplication: start
						// inside an existing slot, end inside it, or the new slot enclosing it;
						// touching edges such as a new 11:00 start after an existing 11:00 end are
						// not counted.
						String[] fromTo = { bean.getTimeFrom(), bean.getTimeTo() };
						duplication = DateUtil
								.isWithinTime(DateUtil.toCalendar(bean.getSlashDate() + " " + from), fromTo);
						// 開始時間に割り込みがあるか
						if (from.equals(bean.getTimeTo())) {
							duplication = false;
						}

						if (!duplication) {
							// 終了時間に割り込みがあるか
							duplication = DateUtil
									.isWithinTime(DateUtil.toCalendar(bean.getSlashDate() + " " + to), fromTo);
							// 終了時間に割り込みがあるか
							if (to.equals(bean.getTimeFrom())) {
								duplication = false;
							}
						}

						if (!duplication) {
							if (from.compareTo(bean.getTimeFrom()) <= 0 && bean.getTimeTo().compareTo(to) <= 0) {
								duplication = true;
							}
						}
						// 予定が存在する場合
						if (duplication) {
							// The message names the room, the requested period and the conflicting
							// booking, then returns with the dialog still open.
							String msg = "<html><b>" + selectPlace + "</b> は ";
							if (AddScheduleDialog._this.allDayCheckBox.isSelected()) {
								msg += "<b>終日</b>で";
							} else {
								msg += "<b>" + from + " ～ " + to + "</b> の間";
							}
							msg += "利用できません。<br>次のグループが既に予約しています。<br><br>" + "<b>[予約状況]</b><br>"
									+ CalendarBean.getConferenceRoomReserveHeaderStr(bean.getConferenceRoomReserveStr());
							JOptionPane.showMessageDialog(e.getComponent(), msg, "会議室予約状況",
									JOptionPane.INFORMATION_MESSAGE);
							return;
						}
					}
					// OK
					AddScheduleDialog._this.selectConferenceRoom = selectPlace;
					AddScheduleDialog._this.placeComboBox.setSelectedItem(selectPlace);
					selectReserveBtn = true;
					dispose();
				} else if (col == 1) {
					// 予約状態クリックした場合
					String place = (String) vec.get(0);
					String status = (String) vec.get(1);
					// 予約無しの場合
					if (status.indexOf("なし") != -1) {
						return;
					}
					StringBuffer buffer = new StringBuffer();
					ConferenceRoomBean b = (ConferenceRoomBean) reserveMap.get(place);
					List list = b.getCalendarBeanList();
					// Sorts the room bean's own list in place, so the stored order changes too.
					Collections.sort(list, CalendarUtil.compare);
					for (Iterator iter = list.iterator(); iter.hasNext();) {
						CalendarBean bean = (CalendarBean) iter.next();
						buffer.append(bean.getConferenceRoomReserveStr());
					}
					JOptionPane.showMessageDialog(e.getComponent(),
							CalendarBean.getConferenceRoomReserveHeaderStr(buffer.toString()),

							DateUtil.toStringDate(AddScheduleDialog._this.yyyyMMdd, "MM/dd") + " 「" + place
									+ "」の利用状況", JOptionPane.INFORMATION_MESSAGE);

				}
			}
		});

		// カラムサイズ設定
		TableColumn col = null;
		// Indexes 0 to 4 follow the column order built in getColumnList; only the reserve column
		// gets the button renderer and editor.
		col = jTable.getColumnModel().getColumn(0);
		col.setMinWidth(100);
		col = jTable.getColumnModel().getColumn(1);
		col.setMinWidth(100);
		col = jTable.getColumnModel().getColumn(2);
		col.setMinWidth(80);
		col = jTable.getColumnModel().getColumn(3);
		col.setMinWidth(180);
		col = jTable.getColumnModel().getColumn(4);
		col.setMaxWidth(80);
		col.setCellRenderer(buttonColumn);
		col.setCellEditor(buttonColumn);
	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	protected JPanel getJContentPane() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new BorderLayout());
			centerPanel.add(getTablePanel(), BorderLayout.CENTER);
			centerPanel.add(getBtmPanel(), BorderLayout.SOUTH);
		}
		return centerPanel;
	}

	/**
	 * This method initializes btmPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getBtmPanel() {
		if (btmPanel == null) {
			btmPanel = new JPanel();
			// The call to getBtmPanel returns the panel created just above, because btmPanel is
			// assigned before this line.
			btmPanel.setLayout(new BoxLayout(getBtmPanel(), BoxLayout.Y_AXIS));
			btmPanel.setPreferredSize(new Dimension(100, 70));
			btmPanel.add(getJPanel(), null);
		}
		return btmPanel;
	}

	/**
	 * This method initializes jButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getJButton() {
		if (jButton == null) {
			jButton = new JButton();
			jButton.setText("閉じる");
			jButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					dispose();
				}
			});
		}
		return jButton;
	}

	/**
	 * Draws a reserve button in every cell of its column; the same two button instances serve all
	 * rows, since their content never depends on the row.
	 */
	class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
		private final JButton renderButton;
		private final JButton editorButton;
		private static final String LABEL = "予約";

		public ButtonColumn() {
			renderButton = new JButton(LABEL);

			editorButton = new JButton(new AbstractAction(LABEL) {
				public void actionPerformed(ActionEvent e) {
					// Ends editing at once when the button is pressed, so the table does not stay
					// in edit mode.
					fireEditingStopped();
				}
			});

			editorButton.setBorder(BorderFactory.createEmptyBorder());
			renderButton.setBorder(BorderFactory.createEmptyBorder());

			editorButton.setFocusPainted(false);
			editorButton.setRolloverEnabled(false);

		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			return renderButton;
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			return editorButton;
		}

		/**
		 * The cell value is always the label, so finishing an edit leaves the column showing the
		 * same text.
		 */
		public Object getCellEditorValue() {
			return LABEL;
		}

	}

	protected String helpURL() {
		return "http://docs.example/blog-entry-109.html";
	}

	/**
	 * This method initializes jPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			jPanel = new JPanel();
			jPanel.setLayout(flowLayout);

			jPanel.add(getJButton(), null);
			jPanel.add(getHelpLabel());
		}
		return jPanel;
	}

	protected void addRows() {
		// Rooms are listed sorted by name.
		ArrayList rlist = new ArrayList(reserveMap.values());
		AppLogger.debug(this, "会議室件数＝" + rlist.size());
		Collections.sort(rlist, new Comparator() {

			public int compare(Object arg1, Object arg2) {
				ConferenceRoomBean bean1 = (ConferenceRoomBean) arg1;
				ConferenceRoomBean bean2 = (ConferenceRoomBean) arg2;
				return bean1.getName().compareTo(bean2.getName());
			}

		});
		for (Iterator iterator = rlist.iterator(); iterator.hasNext();) {
			ConferenceRoomBean b = (ConferenceRoomBean) iterator.next();
			addBean(b);
		}
	}

	private void addBean(ConferenceRoomBean b) {
		// The status cell is HTML: "なし" when empty, otherwise "あり" followed by each booking's
		// start time, for example "あり 09:00～、13:00～", or "終日" for all-day ones.
		StringBuffer buffer = new StringBuffer("<html>");
		List list = b.getCalendarBeanList();
		if (list.isEmpty()) {
			buffer.append("なし");
		} else {
			buffer.append("<u><font size='3' color='#3300FF'>あり ");
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				CalendarBean bean = (CalendarBean) iter.next();
				if (bean.isAllDay()) {
					buffer.append("終日");
				} else {
					buffer.append(bean.getTimeFrom() + "～");
				}
				if (iter.hasNext()) {
					buffer.append("、");
				}
			}
			buffer.append("</font></u>");
		}

		// Only four values are given; the reserve column stays empty and is drawn by ButtonColumn.
		getTableModel().addRow(new Object[] { b.getName(), buffer.toString(), b.getMaximumUsers(), b.getNote() });
	}

	/**
	 * The column order here sets the indexes used by addBean, the column widths and the click
	 * handler.
	 */
	protected List getColumnList() {
		ArrayList columnList = new ArrayList();
		ColumnBean bean = null;
		bean = new ColumnBean("会議室・施設名", String.class, JLabel.LEFT);
		columnList.add(bean);

		bean = new ColumnBean("予約状況", String.class, JLabel.LEFT);
		columnList.add(bean);

		bean = new ColumnBean("利用可能人数", String.class, JLabel.LEFT);
		columnList.add(bean);

		bean = new ColumnBean("備考", String.class, JLabel.LEFT);
		columnList.add(bean);

		bean = new ColumnBean("予約", JButton.class, JLabel.LEFT);
		columnList.add(bean);

		return columnList;
	}

	/**
	 * No cell reports itself as editable; clicks are handled by the mouse listener set up in
	 * initialize.
	 */
	public boolean isTableCellEditable(int row, int column) {
		return false;
	}

	protected void serchActionPerformed(String text, KeyEvent e) {
		DefaultTableModel model = getTableModel();
		// Clears all rows, then re-adds each room whose name, capacity and note, joined together,
		// contain the text ignoring case; unlike addRows the result is not sorted.
		model.setRowCount(0);
		for (Iterator iterator = reserveMap.values().iterator(); iterator.hasNext();) {
			ConferenceRoomBean b = (ConferenceRoomBean) iterator.next();
			String serchstr = b.getName() + b.getMaximumUsers() + b.getNote();
			if (StringUtil.indexOfIgnoreCase(serchstr, text) == -1) {
				continue;
			}
			addBean(b);
		}
	}
}
