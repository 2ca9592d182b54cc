/*
 * Lists one year's schedules in a read-only table, with a detail popup per row and a right-click
 * menu to edit or delete. initialize reads every calendar file of the year into calList, sorted by
 * CalendarUtil.compare and then reversed. addRows, the search field and the label combo box each
 * refill the table from calList with their own filter. Every refill clears the table model and
 * modelCopyList together and appends to both through addMsgBean. A model row index is therefore
 * also the index of its CalendarBean in modelCopyList, which the popups and menu actions rely on.
 */
package jp.brisalor.cam.ui.swing.calendar;

import app.timer.ScheduleMgr;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import jp.brisalor.cam.ui.swing.LabelComboBox;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.common.table.ColumnBean;
import jp.brisalor.cam.ui.swing.common.table.TableInnerDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * スケジュール一覧画面
 *
 */
public class CalendarListDialog extends TableInnerDialog {
	/**
	 * 格子項目リスト
	 */
	private static ArrayList columnList = new ArrayList();
	static {
		// Seven columns in the order addMsgBean fills a row: headers 0 and 1 share the first
		// column (date and time), then headers 2 to 6, then header 9; headers 7 and 8 get no
		// column.
		ColumnBean bean = null;
		bean = new ColumnBean(CalendarBean.HEADER[0] + " " + CalendarBean.HEADER[1]);
		columnList.add(bean);
		bean = new ColumnBean(CalendarBean.HEADER[2]);
		columnList.add(bean);
		bean = new ColumnBean(CalendarBean.HEADER[3]);
		columnList.add(bean);
		bean = new ColumnBean(CalendarBean.HEADER[4]);
		columnList.add(bean);
		bean = new ColumnBean(CalendarBean.HEADER[5]);
		columnList.add(bean);
		bean = new ColumnBean(CalendarBean.HEADER[6]);
		columnList.add(bean);
		bean = new ColumnBean(CalendarBean.HEADER[9]);
		columnList.add(bean);
	}
	/**
	 * カレンダー画面（親）から渡された日付
	 */
	private String initYyyMMdd;
	/**
	 * Row filter used by addRows as a date prefix in slash form.
	 */
	private String selectedYyyMMdd;
	/**
	 * Text of the last search, used by the label combo box.
	 */
	private String serchText;
	private CalendarContainer container;
	/**
	 * All schedules of the year, in reverse CalendarUtil.compare order; every table fill, the CSV
	 * export and both menu actions work from this list.
	 */
	private ArrayList calList;
	/**
	 * コピーリスト
	 */
	private Vector modelCopyList = new Vector();
	private JMenuItem changeItem = null;
	private JMenuItem deleteItem = null;
	private JPanel southPanel = null;
	private JButton finishButton = null;
	/**
	 * csv出力ボタン
	 */
	private JButton csvButton = null;
	private LabelComboBox labelComboBox = null;
	private JPanel labelPanel = null;
	private JLabel lbLabel = null;

	/**
	 * The raw date is kept for the year and month arithmetic, while its slash form becomes the row
	 * filter; initialize takes the year as the first four characters, so the date needs at least
	 * four.
	 */
	public CalendarListDialog(String yyyyMMdd, Frame owner, boolean modal) {
		super(owner, modal);
		this.initYyyMMdd = yyyyMMdd;
		this.selectedYyyMMdd = getYyyyMMddSlash(yyyyMMdd);
	}

	public CalendarListDialog(String yyyyMMdd) {
		this.initYyyMMdd = yyyyMMdd;
		this.selectedYyyMMdd = getYyyyMMddSlash(yyyyMMdd);
	}

	protected String helpURL() {
		return "http://docs.example/blog-entry-84.html#calendar_list";
	}

	/**
	 * ヴィジュアルコンポーネントの初期化
	 */
	public void initialize() {
		tableComments.add(0, "格項目部分一致で検索、スペースで区切るとAND検索");
		setModal(false);
		String yyyy = initYyyMMdd.substring(0, 4);
		setTitle(yyyy + "年" + " " + "スケジュール一覧");
		String[] files = new File(CalendarUtil.getMainCalendarPath()).list();
		ArrayList result = new ArrayList();
		calList = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			if (files[i].startsWith(yyyy)) {
				String m = StringUtil.replace(files[i], ".xml", "");
				container = CalendarUtil.getContainer(m);
				result.addAll(container.getAll());
			}
		}
		if(result.size()>0){
			// calList is a list of its own; it is cleared and filled with the entries of every
			// matched file.
			calList.clear();
			calList.addAll(result);
		}
		// Sorting and then reversing gives the reverse of CalendarUtil.compare order; the edit
		// action repeats both steps after reloading, so both paths give the same order.
		Collections.sort(calList, CalendarUtil.compare);
		Collections.reverse(calList);
		setActionName(getTitle());
		setDesc("レコードを左クリックで詳細を表示。右クリックでポップアップメニューを表示します。");
		// calList is filled before super.initialize, so any table fill that it triggers through
		// addRows finds data.
		super.initialize();
		if (RuntimeUtils.isJava16Above()) {
			setIconImage(ImageRegistry.getImage("calendar.png"));
		}
		setSize(850, 500);
		centerPanel.add(getTablePanel());
		centerPanel.setBorder(UIUtils.createEmpt7TitledBorder("スケジュール一覧"));
		// selectedYyyMMdd already contains a slash, which getYyyyMMddSlash returns unchanged, so
		// the field shows the same prefix addRows filters by, e.g. 2024/05/.
		serchTextField.setText(getYyyyMMddSlash(selectedYyyMMdd));
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				PopupView.viewDispose();
			}
		});
		jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jTable.addMouseListener(new MouseInputAdapter() {
			public void mouseClicked(MouseEvent e) {
				// When confirmIfShowSort refuses, the click is ignored. A right click opens the
				// menu 30 pixels right of and 5 below the cursor. A left click shows the detail
				// popup for the first selected row, converted to its model index so it still
				// matches modelCopyList after sorting.
				if(!confirmIfShowSort())return;
				if (SwingUtilities.isRightMouseButton(e)) {
					JPopupMenu menu = getJPopupMenu();
					menu.show((Component) e.getSource(), e.getX() + 30, e.getY() + 5);
				} else if (SwingUtilities.isLeftMouseButton(e)) {
					int[] index = convertRowIndexToModel();
					if (index.length > 0) {
						showPopup(index[0]);
					}
				}
			}
		});
		jTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				int[] index = jTable.getSelectedRows();
				// The popup is only shown once the selection has settled, so intermediate events
				// don't each open one; selection changes made without a click also show it.
				if (index.length > 0 && e.getValueIsAdjusting() == false) {
					index = convertRowIndexToModel();
					showPopup(index[0]);
				}
			}
		});
	}

	/**
	 * index is a model row, and modelCopyList holds its bean at the same index; the popup width
	 * comes from the bean.
	 */
	private void showPopup(int index) {
		CalendarBean bean = (CalendarBean) modelCopyList.get(index);
		int width = bean.getViewWidth();
		PopupView.show(this, bean.getPopupViewStr(), 500, 200, width, 13, null, new PopupView.DefaultLinkListener(),
				false);
	}

	/**
	 * 検索欄・ラベル検索・テーブルを含むパネル
	 */
	protected JPanel getTablePanel() {
		if (tablePanel == null) {
			tablePanel = new JPanel();
			// This getTablePanel() call returns the panel just assigned rather than building
			// another, since tablePanel is no longer null; the search row, label row and table
			// stack top to bottom.
			tablePanel.setLayout(new BoxLayout(getTablePanel(), BoxLayout.Y_AXIS));
			tablePanel.add(getSerchPanel(), null);
			tablePanel.add(getLabelPanel());
			tablePanel.add(getJScrollPane(), null);
		}
		return tablePanel;
	}

	protected void initTable() {
		super.initTable();
		jTable.addMouseListener(new MouseInputAdapter() {
			public void mouseClicked(MouseEvent me) {
				if (me.getClickCount() != 2) {
					super.mouseClicked(me);
				}
			}
		});
		jTable.setRowHeight(21);
	}

	/**
	 * 編集不可とする
	 */
	@Override
	public boolean isTableCellEditable(int row, int column) {
		return false;
	}

	/**
	 * テーブルに行を追加
	 */
	protected void addRows() {
		// The model and modelCopyList are emptied together so their indices stay aligned. Only
		// beans whose slash date starts with selectedYyyMMdd are kept, e.g. prefix 2024/05/ keeps
		// 2024/05/17 and drops 2024/06/01.
		DefaultTableModel model = getTableModel();
		model.setRowCount(0);
		modelCopyList.clear();
		for (Iterator iterator = calList.iterator(); iterator.hasNext();) {
			CalendarBean element = (CalendarBean) iterator.next();
			if (element.getSlashDate().startsWith(selectedYyyMMdd)) {
				addMsgBean(model, element);
			}
		}
		// Widths follow the seven columns of columnList; the last two, alarm and label, get equal
		// minimum and maximum, which fixes them at 70 pixels.
		TableColumn col = null;
		col = jTable.getColumnModel().getColumn(0);
		col.setMinWidth(130);
		col = jTable.getColumnModel().getColumn(1);
		col.setMinWidth(120);
		col = jTable.getColumnModel().getColumn(2);
		col.setMinWidth(100);
		col = jTable.getColumnModel().getColumn(3);
		col.setMinWidth(150);
		col = jTable.getColumnModel().getColumn(4);
		col.setMinWidth(100);
		col = jTable.getColumnModel().getColumn(5);
		col.setMinWidth(70);
		col.setMaxWidth(70);
		col = jTable.getColumnModel().getColumn(6);
		col.setMinWidth(70);
		col.setMaxWidth(70);
	}

	/**
	 * The first cell joins date and start time, then a full-width tilde and the end time only when
	 * an end time exists, e.g. 2024/05/17 10:00～11:00. The bean is appended right after its row so
	 * modelCopyList stays aligned with the model.
	 */
	private void addMsgBean(DefaultTableModel model, CalendarBean bean) {
		Vector v = new Vector();
		v.add(bean.getSlashDate() + " " + bean.getTimeFrom()
				+ (StringUtil.isExist(bean.getTimeTo()) ? "\uff5e" + bean.getTimeTo() : ""));
		v.add(bean.getTitle());
		v.add(bean.getPlace());
		v.add(bean.getContents());
		v.add(bean.getRepeatStr(false));
		v.add(bean.getAlarmStr());
		v.add(bean.getLabel());
		model.addRow(v);
		modelCopyList.add(bean);
	}

	@Override
	protected List getColumnList() {
		return columnList;
	}

	/**
	 * Searches all of calList, not only the dates matching selectedYyyMMdd, through
	 * StringUtil.includeIgnoreSplit over each bean's search string. The text is kept in serchText
	 * so the edit action and the label combo box apply it again. The key event is not used.
	 */
	protected void serchActionPerformed(String text, KeyEvent e) {
		DefaultTableModel model = getTableModel();
		model.setRowCount(0);
		modelCopyList.clear();
		serchText = text;
		for (Iterator iterator = calList.iterator(); iterator.hasNext();) {
			CalendarBean bean = (CalendarBean) iterator.next();
			String str = bean.getSearchStr();
			if (StringUtil.includeIgnoreSplit(str, text, true)) {
				addMsgBean(model, bean);
			}
		}
	}

	private JPopupMenu getJPopupMenu() {
		JPopupMenu jPopupMenu = new JPopupMenu();
		jPopupMenu.add(getChangeItem());
		jPopupMenu.add(getDeleteItem());
		return jPopupMenu;
	}

	/**
	 * 修正ポップアップメニュー
	 */
	private JMenuItem getChangeItem() {
		if (changeItem == null) {
			changeItem = new JMenuItem();
			changeItem.setText("修正");
			changeItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (confirmIfShowSort(finishButton)) {
						int[] in = convertRowIndexToModel();
						if (in.length <= 0) {
							return;
						}
						CalendarBean bean = (CalendarBean) modelCopyList.get(in[0]);
						CalendarUtil.showScheduleDialog(1, bean);
						// After editing, calList is reloaded from every calendar file of the year.
						calList = getYearCalList();
						Collections.sort(calList, CalendarUtil.compare);
						Collections.reverse(calList);
						// addRows first restores the date-filtered rows, and then a previous
						// search, if any, replaces them, so the table shows the last search again.
						addRows();
						if (serchText != null) {
							serchActionPerformed(serchText, null);
						}
						reloadCalendarPane(bean);
					}
				}
			});
		}
		return changeItem;
	}

	/**
	 * 削除ポップアップメニュー
	 */
	private JMenuItem getDeleteItem() {
		if (deleteItem == null) {
			deleteItem = new JMenuItem();
			deleteItem.setText("削除");
			deleteItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (!confirmIfShowSort(finishButton)) {
						return;
					}
					int[] index = convertRowIndexToModel();
					if (index.length <= 0) {
						return;
					} else if (index.length > 1) {
						MsgDialog.showInfoMessage(jTable, "複数選択できません。");
						return;
					}
					int i = index[0];
					CalendarBean bean = (CalendarBean) modelCopyList.get(i);
					if (bean.isRepeat()) {
						MsgDialog.showInfoMessage(jTable, "繰り返し登録されたスケジュールは、\n" + "この一覧画面から削除できません。");
						return;
					}

					// Only a return of 0, the first option はい, goes on; any other value leaves the
					// schedule in place.
					int ret = MsgDialog.showOptionDialog(jTable, "スケジュールの削除確認", "次のスケジュールを削除しますか？\n" + "「"
							+ bean.getSlashDate() + " " + bean.getTitle() + "」",
							new String[] { "はい", "いいえ" }, null);
					if (ret != 0) {
						return;
					}
					getTableModel().removeRow(i);
					// The row leaves the table first. The file is then updated under
					// NotifyScheduleDelegate.mutex by loading the container for the bean's date,
					// removing the bean and storing the container.
					synchronized (NotifyScheduleDelegate.mutex) {
						// 削除
						CalendarContainer con = CalendarUtil.getContainer(bean.getDate());
						con.removeCalendarBean(bean);
						CalendarUtil.store(con);
					}
					reloadCalendarPane(bean);
					// Afterwards ScheduleMgr.removeScheduler gets the bean's ID, and the bean
					// leaves calList and modelCopyList. Removing it from modelCopyList matches the
					// model row removed above.
					ScheduleMgr.removeScheduler(bean.getID());
					calList.remove(bean);
					modelCopyList.remove(bean);
				}
			});
		}
		return deleteItem;
	}

	@Override
	protected JPanel getSouthPanel() {
		if (southPanel == null) {
			southPanel = new JPanel();
			southPanel.setSize(new Dimension(105, 64));
			southPanel.add(this.getCsvButton(), null);
			southPanel.add(getFinishButton(), null);
		}
		return southPanel;
	}

	private JButton getFinishButton() {
		if (finishButton == null) {
			finishButton = new JButton();
			finishButton.setText("閉じる");
			finishButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// dispose triggers the windowClosed handler set in initialize, which also
					// closes any detail popup.
					dispose();
				}
			});
		}
		return finishButton;
	}

	/**
	 * Turns a compact date into a prefix for startsWith matching. Empty stays empty, text with a
	 * slash is returned as is, 2024 gives 2024/, and 202405 gives 2024/05/. Any other length goes
	 * to DateUtil.toStringDate with pattern yyyy/MM/dd.
	 */
	private String getYyyyMMddSlash(String yyyyMMdd) {
		if (yyyyMMdd.equals("")) {
			return "";
		}
		if (yyyyMMdd.indexOf("/") != -1) {
			return yyyyMMdd;
		}

		// 年のみ、または年月のみ
		if (yyyyMMdd.length() == 4) {
			return yyyyMMdd + "/";
		} else if (yyyyMMdd.length() == 6) {
			return new StringBuffer(yyyyMMdd).insert(4, "/").toString() + "/";
		}

		return DateUtil.toStringDate(yyyyMMdd, "yyyy/MM/dd");

	}

	/**
	 * Rereads the same year's files as initialize and returns a new unsorted list, so the caller
	 * sorts it.
	 */
	private ArrayList getYearCalList() {
		String yyyy = initYyyMMdd.substring(0, 4);
		String[] files = new File(CalendarUtil.getMainCalendarPath()).list();
		ArrayList result = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			if (files[i].startsWith(yyyy)) {
				String m = StringUtil.replace(files[i], ".xml", "");
				result.addAll(CalendarUtil.getContainer(m).getAll());
			}
		}
		return result;
	}

	/**
	 * The value is stored as given, without the slash conversion the constructors apply, so it
	 * must already be a prefix such as 2024/05/ for addRows to match.
	 */
	public void setSelectedYyyMMdd(String selectedYyyMMdd) {
		this.selectedYyyMMdd = selectedYyyMMdd;
	}

	/**
	 * CSVボタン
	 */
	private JButton getCsvButton() {
		if (csvButton == null) {
			csvButton = new JButton();
			csvButton.setText("CSV出力");
			csvButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					CalendarUtil.printCSV(calList, serchTextField.getText());
				}
			});
		}
		return csvButton;
	}

	/**
	 * カレンダーを更新する
	 */
	private void reloadCalendarPane(CalendarBean bean) {
		try {
			// diff is DateCalculate.differenceMonth between the bean's date and the dialog's
			// initial date, both in slash form. The main pane is reinitialised and then moved by
			// that many months. On a ParseException the trace is printed and the pane is left as
			// it was.
			int diff = DateCalculate.differenceMonth(bean.getSlashDate(),
					DateUtil.toStringDate(initYyyMMdd, "yyyy/MM/dd"));

			CalendarUtil.getMainCalendarPane().initialize();
			CalendarUtil.getMainCalendarPane().changeCalender(diff);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * ラベルを検索するコンボボックス
	 */
	private LabelComboBox getLabelComboBox() {
		if (labelComboBox == null) {
			labelComboBox = new LabelComboBox();
			labelComboBox.setPreferredSize(new Dimension(100, 20));
			labelComboBox.addItemListener(new ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// Before any search, the date prefix stands in as the search text, e.g.
					// 2024/05/.
					String ser = serchText != null ? serchText : selectedYyyMMdd;
					// Only the SELECTED event refills; the DESELECTED event for the previous item
					// is ignored.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						DefaultTableModel model = getTableModel();
						model.setRowCount(0);
						modelCopyList.clear();
						for (Iterator iterator = calList.iterator(); iterator.hasNext();) {
							CalendarBean bean = (CalendarBean) iterator.next();
							// Index 0 applies no label filter; any other choice keeps only beans
							// whose label equals the selected item's text.
							if (labelComboBox.getSelectedIndex() != 0
									&& !labelComboBox.getSelectedItem().toString().equals(bean.getLabel())) {
								continue;
							}
							String str = bean.getSearchStr();
							if (StringUtil.includeIgnoreSplit(str, ser, true)) {
								addMsgBean(model, bean);
							}
						}
					}
				}
			});
		}
		return labelComboBox;
	}

	/**
	 * ラベル検索パネル
	 */
	private JPanel getLabelPanel() {
		if (labelPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			flowLayout.setVgap(0);
			lbLabel = new JLabel();
			lbLabel.setText("ラベル検索：");
			labelPanel = new JPanel();
			labelPanel.setPreferredSize(new Dimension(163, 30));
			labelPanel.setSize(new Dimension(163, 30));
			labelPanel.setLayout(flowLayout);
			labelPanel.add(lbLabel, null);
			labelPanel.add(getLabelComboBox(), null);
		}
		return labelPanel;
	}
}
