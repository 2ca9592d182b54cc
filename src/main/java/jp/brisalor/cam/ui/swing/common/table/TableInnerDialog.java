/*
 * Abstract Swing dialog base that shows rows in a sortable table, with an incremental search field
 * and a hint button above it. The subclass supplies the columns through getColumnList and fills
 * the rows in addRows. getTablePanel builds the search panel and scroll pane on first use, and the
 * scroll pane in turn builds the table. Sorting uses TableRowSorter, reached by reflection, on
 * Java 1.6 and above, and a TableSorter wrapper below that. The row-index helpers convert view
 * rows to model rows to match whichever sorter is in use.
 */
package jp.brisalor.cam.ui.swing.common.table;

import app.swing.component.HintTextFocusListener;
import app.swing.component.IconButton;
import app.swing.component.TableSorter;
import app.swing.util.ComponentUtil;
import app.util.BeanUtil;
import app.util.CollectionsUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.ui.swing.common.UserOperatingException;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

public abstract class TableInnerDialog extends CommonDialog {

	public static String SERCH_COMMENT = "インクリメンタルサーチ";

	/**
	 * Key in CAMIniFile whose value defaults to true; it chooses kana-kanji IME or alphanumeric
	 * IME for the search field and is written by the hint menu checkbox.
	 */
	public static String SEARCH_ENABLE_INPUT_IME_KEY = "cam.EnableSerchTextFieldIME";

	/**
	 * Added to tableComments in initialize on non-Mac systems and also used as the tooltip of the
	 * IME checkbox.
	 */
	static final String enable_input_ime_help = "日本語入力ONにチェックすると検索テキストにフォーカスした時に、"
			+ "IMEの「かな漢字変換」を自動的に有効化";

	/**
	 * Applied only if it is non-null when the search field is first created; it is then shown as
	 * initial text with a HintTextFocusListener and the comment font.
	 */
	protected String serchHint;

	/**
	 * Each entry becomes one line, prefixed with a bullet, in the message shown by the hint menu's
	 * first item.
	 */
	public ArrayList<String> tableComments = new ArrayList<String>();

	protected JTable jTable = null;

	protected JScrollPane jScrollPane = null;

	protected JPanel tablePanel = null;

	protected JTextField serchTextField = null;

	protected JPanel serchPanel = null;

	IconButton hintButton;

	/**
	 * This is the default constructor
	 */
	public TableInnerDialog() {
		super();
	}

	/**
	 * This method initializes
	 * 
	 * @param owner
	 *            親のウィンドウ
	 */
	public TableInnerDialog(Frame owner, boolean modal) {
		super(owner, modal);
	}

	/**
	 * This method initializes
	 * 
	 * @param owner
	 *            親のウィンドウ
	 */
	public TableInnerDialog(Dialog owner, boolean modal) {
		super(owner, modal);
	}

	/**
	 * The IME help line is added before super.initialize runs, and the 530x550 size is set after
	 * it.
	 */
	public void initialize() {
		if (!RuntimeUtils.isMac()) {
			tableComments.add(enable_input_ime_help);
		}
		super.initialize();
		setSize(530, 550);
	}

	/**
	 * Returns null when the search field was never built, for example when isSearchInnerTable
	 * returns false.
	 */
	protected JComponent getFocusComponent() {
		return serchTextField;
	}

	/**
	 * 共通ユーザー選択のカラムを生成。
	 * 
	 * @param columnList
	 */
	protected static void createCommonUserList(List columnList) {

		ColumnBean bean = null;

		// Four left-aligned String columns with widths left at 0, which getJTable treats as no
		// width limit.
		bean = new ColumnBean("ユーザ表示名", String.class, JLabel.LEFT);
		columnList.add(bean);
		bean = new ColumnBean("グループ名", String.class, JLabel.LEFT);
		columnList.add(bean);

		bean = new ColumnBean("コンピュータ名", String.class, JLabel.LEFT);
		columnList.add(bean);

		bean = new ColumnBean("IPアドレス", String.class, JLabel.LEFT);
		columnList.add(bean);
	}

	/**
	 * 一般端末選択用のテーブルをColumnListに追加。
	 * 
	 * @param columnList
	 */
	protected static void createCommonUserListGeneral(List columnList) {

		ColumnBean bean = null;

		// The first two columns get min/max widths; the third keeps 0 widths, so Swing's defaults
		// stay in place.
		bean = new ColumnBean("ユーザ表示名", String.class, JLabel.LEFT, 150, 180, true);
		columnList.add(bean);
		bean = new ColumnBean("グループ名", String.class, JLabel.LEFT, 130, 160, true);
		columnList.add(bean);

		bean = new ColumnBean("コンピュータ名", String.class, JLabel.LEFT);
		columnList.add(bean);
	}

	/**
	 * This method initializes jTable
	 * 
	 * @return JTable
	 */
	protected JTable getJTable() {
		// Only creation is lazy; the IME setting and the two action overrides below run again on
		// every call, replacing the same action keys.
		if (jTable == null) {
			jTable = new JTable() {
				// Maps the view column to the model column, so a column dragged to another
				// position keeps its declared class; falls back to Object.class when
				// CollectionsUtil.isExist is false for the list.
				public Class getColumnClass(int column) {
					if (CollectionsUtil.isExist(getColumnList())) {
						ColumnBean bean = (ColumnBean) getColumnList().get(convertColumnIndexToModel(column));
						return bean.getColumnClass();
					} else {
						return Object.class;
					}
				}
			};
			// initTable must run first so the model has its columns before addRows fills it and
			// before the width loop reads column i, which still matches list index i because
			// nothing has been reordered yet.
			initTable();
			addRows();

			List l = getColumnList();
			for (int i = 0; i < l.size(); i++) {
				ColumnBean element = (ColumnBean) l.get(i);
				TableColumn col = jTable.getColumnModel().getColumn(i);
				if (element.getMinWidth() != 0) {
					col.setMinWidth(element.getMinWidth());
				}
				if (element.getMaxWidth() != 0) {
					col.setMaxWidth(element.getMaxWidth());
				}
			}
		}

		ComponentUtil.enableIME_EISU(jTable);

		ActionMap am = jTable.getActionMap();
		// JTable binds Shift+Tab to selectPreviousColumnCell and Tab to selectNextColumnCell;
		// these overrides move focus out of the table instead of between cells, back to the search
		// field or forward to the button from getNextFocusButtonFromTable.
		am.put("selectPreviousColumnCell", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (serchTextField != null) {
					serchTextField.requestFocus();
				}
			}
		});
		am.put("selectNextColumnCell", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton button = getNextFocusButtonFromTable();
				if (button != null) {
					button.requestFocus();
				}
				ListSelectionModel smodel = jTable.getSelectionModel();
				// The selection is cleared after the focus request when focus leaves forward, even
				// if no button was found.
				smodel.clearSelection(); // それまで選択されていたものをクリア
			}
		});
		return jTable;
	}

	/**
	 * Defaults to CommonDialog's executeButton; subclasses can return another button, or null to
	 * leave focus where it is.
	 */
	protected AbstractButton getNextFocusButtonFromTable() {
		return executeButton;
	}

	protected void initTable() {
		// Replaces JTable's default Enter handling, which moves the selection down a row, with an
		// action that does nothing.
		jTable.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				"Enter");
		jTable.getActionMap().put("Enter", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
			}
		});

		// Used for every column whose class has no more specific JTable renderer, including String
		// columns.
		Renderer tr = new Renderer();
		jTable.setDefaultRenderer(Object.class, tr);

		Vector vec = getHeaderList();
		// Starts with zero rows and the header names in column-list order; editability is
		// delegated to isTableCellEditable.
		DefaultTableModel model = new DefaultTableModel(vec, 0) {

			public boolean isCellEditable(int row, int column) {
				return TableInnerDialog.this.isTableCellEditable(row, column);
			}
		};
		setTableSorter(model);
		jTable.setRowHeight(22);
	}

	protected void setTableSorter(DefaultTableModel model) {
		// The model is set before the sorter is attached; if reflection throws, the exception is
		// swallowed and the table keeps the plain model with no row sorter.
		if (RuntimeUtils.isJava16Above()) {
			try {
				jTable.setModel(model);
				Object obj = BeanUtil.newInstance("javax.swing.table.TableRowSorter");
				BeanUtil.invoke(obj, "setModel", new Object[] { model });
				BeanUtil.invoke(jTable, "setRowSorter", new Object[] { obj });
			} catch (Exception e) {
			}
		} else {
			// The table's model is the TableSorter wrapper, so getTableModel and confirmIfShowSort
			// must unwrap or cast it.
			TableSorter sorter = new TableSorter(model);
			jTable.setModel(sorter);
			sorter.setTableHeader(jTable.getTableHeader());
		}
	}

	/**
	 * All cells are editable by default; subclasses override to restrict editing.
	 */
	public boolean isTableCellEditable(int row, int column) {
		return true;
	}

	protected class Renderer extends JLabel implements TableCellRenderer {

		public Renderer() {
			setOpaque(true);

			setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// Selected rows use the selection colors; unselected rows alternate by view row, with
			// 0, 2, 4 in inactiveCaptionColor, so the stripes follow the displayed order after
			// sorting.
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			} else {
				setForeground(table.getForeground());
				if (row % 2 == 0) {
					setBackground(CAMConst.inactiveCaptionColor);
				} else {
					setBackground(table.getBackground());
				}
			}

			// カラム定義に従って水平方向の整列を設定
			int sortedColumn = table.convertColumnIndexToModel(column);
			if (CollectionsUtil.isExist(getColumnList())) {
				ColumnBean bean = (ColumnBean) getColumnList().get(sortedColumn);
				setHorizontalAlignment(bean.getHorizontalAlignment());
			}

			setFont(table.getFont());
			setText((value == null) ? "" : value.toString());

			return this;
		}
	}

	/**
	 * @return columnListからcolumnNameのリストを抜き取って、Vectorを構築。
	 */
	private Vector getHeaderList() {
		// The order of this vector fixes the model column indexes used by getColumnClass and
		// Renderer.
		Vector vec = new Vector();
		List l = getColumnList();
		for (Iterator iter = l.iterator(); iter.hasNext();) {
			ColumnBean element = (ColumnBean) iter.next();
			vec.add(element.getColumnName());
		}
		return vec;
	}

	protected abstract void addRows();

	protected abstract List getColumnList();

	/**
	 * Must be called after getJTable has built the table; on 1.6+ the model is the
	 * DefaultTableModel itself, while below 1.6 it is taken out of the TableSorter.
	 */
	protected DefaultTableModel getTableModel() {
		if (RuntimeUtils.isJava16Above()) {
			DefaultTableModel model = (DefaultTableModel) jTable.getModel();
			return model;
		} else {
			TableSorter sorter = (TableSorter) jTable.getModel();
			DefaultTableModel model = (DefaultTableModel) sorter.getTableModel();
			return model;
		}
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return JScrollPane
	 */
	protected JScrollPane getJScrollPane() {
		// The vertical scrollbar is always shown; the first call also builds the table.
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setPreferredSize(new Dimension(480, 250));
			jScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			jScrollPane.setViewportView(getJTable());
		}
		return jScrollPane;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return JPanel
	 */
	protected JPanel getTablePanel() {
		if (tablePanel == null) {
			tablePanel = new JPanel();
			tablePanel.setLayout(new BorderLayout());
			// When this returns false the search field is never created here, so getFocusComponent
			// returns null and the Shift+Tab action does nothing.
			if (isSearchInnerTable()) {
				tablePanel.add(getSerchPanel(), BorderLayout.NORTH);
			}
			tablePanel.add(getJScrollPane(), BorderLayout.CENTER);
		}
		return tablePanel;
	}

	protected boolean isSearchInnerTable() {
		return true;
	}

	/**
	 * This method initializes jTextField
	 * 
	 * @return JTextField
	 */
	public JTextField getSerchTextField() {
		if (serchTextField == null) {
			serchTextField = new JTextField();
			if (serchHint != null) {
				serchTextField.setText(serchHint);
				serchTextField.addFocusListener(new HintTextFocusListener(serchTextField));
				serchTextField.setFont(CAMConst.commentFont);
			}
			serchTextField.setPreferredSize(new Dimension(170, 20));

			serchTextField.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					// Releasing Tab, Enter or Alt is ignored; releasing any other key, arrows and
					// Shift included, runs the search with the full current text, which is logged
					// at config level when it is non-empty.
					switch (e.getKeyCode()) {
					case KeyEvent.VK_TAB:
					case KeyEvent.VK_ENTER:
					case KeyEvent.VK_ALT:
						break;
					default:
						String input = serchTextField.getText();
						if (LoggerMan.isConfigEnable() && StringUtil.isExist(input)) {
							LoggerMan.getLogger().config(input);
						}
						serchActionPerformed(input, e);
					}
				}

				public void keyTyped(KeyEvent e) {
					// On Mac, a typed character reaches serchActionPerformed from keyTyped and
					// again from keyReleased.
					if (RuntimeUtils.isMac()) {
						// Mac では keyTyped でも検索を実行する
						String input = serchTextField.getText();
						serchActionPerformed(input, e);
					}
				}
			});

			// A missing setting counts as true, so the kana-kanji IME is the default.
			if (CAMIniFile.getBoolean(SEARCH_ENABLE_INPUT_IME_KEY, true)) {
				ComponentUtil.enableIME_KANJI(serchTextField, true, false);
			} else {
				ComponentUtil.enableIME_EISU(serchTextField);
			}
		}
		return serchTextField;
	}

	protected abstract void serchActionPerformed(String input, KeyEvent e);

	/**
	 * This method initializes jPanel
	 * 
	 * @return JPanel
	 */
	protected JPanel getSerchPanel() {
		// Holds only the search field and the hint button, left-aligned.
		if (serchPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(java.awt.FlowLayout.LEFT);
			serchPanel = new JPanel();
			serchPanel.setLayout(flowLayout);
			serchPanel.setPreferredSize(new Dimension(250, 40));
			serchPanel.add(getSerchTextField(), null);
			serchPanel.add(getHintButton());
		}
		return serchPanel;
	}

	private JButton getHintButton() {
		if (hintButton == null) {
			hintButton = new IconButton();
			hintButton.setIcon(ImageRegistry.getImageIcon("quickassist.gif"));
			hintButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {

					// The popup and its items are rebuilt on every click, so the checkbox always
					// reflects the saved setting.
					String enable_input_ime = "日本語入力ON(検索用)";

					JPopupMenu menu = new JPopupMenu();
					JMenuItem item = new JMenuItem("ヒント");
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							String hint = "";
							// For example, comments "a" and "b" give the text "・a\n・b\n".
							for (int i = 0; i < tableComments.size(); i++) {
								hint += "・" + tableComments.get(i) + "\n";
							}
							MsgDialog.showInfoMessage(serchPanel, hint);
						}
					});
					menu.add(item);
					if (!RuntimeUtils.isMac()) {
						final JCheckBoxMenuItem item1 = new JCheckBoxMenuItem(enable_input_ime);
						item1.setSelected(CAMIniFile.getBoolean(SEARCH_ENABLE_INPUT_IME_KEY, true));
						item1.setToolTipText(enable_input_ime_help);
						item1.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {

								// Saves "true" or "false", reads it back to switch the field's
								// IME, then returns focus to the search field.
								CAMIniFile.save(SEARCH_ENABLE_INPUT_IME_KEY, item1.isSelected() + "");
								if (CAMIniFile.getBoolean(SEARCH_ENABLE_INPUT_IME_KEY, true)) {
									ComponentUtil.enableIME_KANJI(serchTextField, true, false);
								} else {
									ComponentUtil.enableIME_EISU(serchTextField);
								}
								ComponentUtil.focus(serchTextField);
							}
						});
						menu.add(item1);
					}

					// Items from subclasses are appended after the built-in ones.
					JMenuItem[] menuItems = getHintMenuItems();
					if (menuItems != null) {
						for (int i = 0; i < menuItems.length; i++) {
							JMenuItem jMenuItem = menuItems[i];
							menu.add(jMenuItem);
						}
					}

					menu.show(hintButton, 25, 0);
				}
			});
		}
		return hintButton;
	}

	protected JMenuItem[] getHintMenuItems() {
		return null;
	}

	/**
	 * 選択行(モデルのインデックス)に in が含まれていればtrue
	 * 
	 * @param in
	 */
	protected boolean isSelected(int in) {
		// Selected view rows are converted to model rows on 1.6+; if a conversion fails, the trace
		// is printed and that view index is kept. Below 1.6 the view indexes are compared
		// unchanged, so they match model rows only while TableSorter is not sorting, which
		// confirmIfShowSort checks.
		int index[] = jTable.getSelectedRows();
		if (RuntimeUtils.isJava16Above()) {
			Object args[] = new Object[1];
			for (int i = 0; i < index.length; i++) {
				try {
					args[0] = new Integer(index[i]);
					Integer inte = (Integer) BeanUtil.invoke(jTable, "convertRowIndexToModel", args);
					index[i] = inte.intValue();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		for (int j = 0; j < index.length; j++) {
			if (index[j] == in)
				return true;
		}
		return false;
	}

	/**
	 * Below 1.6 this returns the view selection as is, possibly empty, without the empty check. On
	 * 1.6+, an empty selection throws UserOperatingException and a reflection failure is rethrown
	 * as RuntimeException; a sorted table showing model row 3 at view row 0 turns the selection
	 * [0] into [3].
	 */
	protected int[] convertRowIndexToModel() {
		if (!RuntimeUtils.isJava16Above()) {
			return jTable.getSelectedRows();
		}

		int index[] = jTable.getSelectedRows();
		if (index.length == 0) {
			throw new UserOperatingException("選択されたレコードがありませんでした。\nテーブル内の選択は左クリックでお願いします。");
		}

		Object args[] = new Object[1];
		for (int i = 0; i < index.length; i++) {
			try {
				args[0] = new Integer(index[i]);
				Integer inte = (Integer) BeanUtil.invoke(jTable, "convertRowIndexToModel", args);
				index[i] = inte.intValue();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return index;
	}

	protected boolean confirmIfShowSort() {
		return confirmIfShowSort(jTable);
	}

	protected boolean confirmIfShowSort(Component parentComponent) {
		// Only below 1.6, while TableSorter is actively sorting, does this show the message and
		// return false; on 1.6+ it always returns true. The cast relies on setTableSorter having
		// installed a TableSorter as the model.
		if (!RuntimeUtils.isJava16Above() && ((TableSorter) jTable.getModel()).isSorting()) {
			String msg = "データ並べ替え後の操作はJRE1.6以上が必要です";
			if (parentComponent == null) {
				MsgDialog.showInfoMessage(msg);
			} else {
				MsgDialog.showInfoMessage(parentComponent, msg);
			}
			return false;
		}
		return true;
	}
}
