/*
 * Swing dialog base for choosing users from a table and keeping a running list of checked users
 * shown in a text pane. Subclasses supply the user source and the initial selection, while the
 * shared `selectedUserList` is the single record of what is checked. Row clicks, the space key,
 * the check-column editor and Enter in the search box all lead to `SelectAction`, which updates
 * the list, sorts it and refreshes the pane. `serchActionPerformed` rebuilds the table rows from
 * the user source on each search, and a custom focus policy fixes the Tab order.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.swing.util.ComponentUtil;
import app.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.DefaultTableModel;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.usercomp.UserComparator;
import jp.brisalor.cam.ui.swing.common.table.ColumnBean;
import jp.brisalor.cam.ui.swing.common.table.TableInnerDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * UserTableを保持するDialog
 */
public abstract class CreateGroupDialog extends TableInnerDialog{
	/**
	 * Ini-file key for the "Enter checks a single search hit" option, read with default true.
	 */
	final static String SEARCH_ENABLE_AUTO_CHECK_KEY = "cam.EnableSerchAutoCheck" ;

	/**
	 * Static, so the column definitions are built once and shared by every dialog instance of
	 * every subclass.
	 */
	protected static ArrayList columnList = new ArrayList() ;
	private static Color selectedColor = new Color(230, 252 , 252) ;
	private static Color nonSelectedColor = Color.lightGray ;
 
	static{
		createCommonUserListGeneral(columnList) ;

		// 選択カラムの追加
		ColumnBean bean = new ColumnBean( "選択" , Boolean.class , 0 , 60 , 60 , false);
		// The check column comes last; the rows built in `addRows` put the user, group, computer
		// name and this Boolean in that order, so it sits at index 3.
		columnList.add(bean) ;
	}
	/**
	 * Model column of the check Boolean: index 3 in each row vector (0 user, 1 group, 2 computer
	 * name).
	 */
	private static int INDEX_SELECT = 3 ;

	// 選択済みユーザ
	protected List selectedUserList = new ArrayList() ;

	// セレクトしたユーザ一覧
	protected JTextPane selectedUserArea = null ;
	protected JScrollPane selectedUserScrollPane = null ;
	protected JPanel selectedUserInPanel = null ;	
	protected JCheckBox jCheckBox = null ;
	
	/**
	 * One shared handler, so the checkbox editor, mouse clicks and the space key all update
	 * `selectedUserList` the same way.
	 */
	protected SelectAction selectAction = new SelectAction() ;

	public CreateGroupDialog() {
		super();
	}
	public CreateGroupDialog(Frame owner , boolean modal) {
		super( owner , modal);
	}
	public CreateGroupDialog(Dialog owner , boolean modal) {
		super( owner , modal);
	}

	/**
	 * 各種初期化処理(簡単なもののみ)
	 */
	public void initialize() {
		/* 検索文字列のコメント */
		serchHint = SERCH_COMMENT;
		tableComments.add("検索Boxでスペースを入れるとAND検索") ;
		tableComments.add("レコード上でクリック（またはスペースキー）でチェック状態の切替") ;
		tableComments.add("検索後 Ctrl キーで全選択") ;

		// 選択済みユーザの設定
		List list = getSelectedUserList() ;
		// A null result from the subclass keeps the empty list created at construction.
		if (list != null){
			selectedUserList = list ;
		}
		
		super.initialize() ;

		// The clear button empties the pane text and the list, resets the search field, then
		// rebuilds every row; with the list empty, each row comes back unchecked.
		clearButton = new JButton() ;
		executePanel.add(clearButton);
		ComponentUtil.setButtonInputMap(clearButton, "解除", 'Z', new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				selectedUserArea.setText("") ;
				selectedUserList.clear() ;

				serchTextField.setText("") ;
				getTableModel().setRowCount(0);
				addRows() ;
			}});
		setFocusTraversalPolicy(new MyFocusPolicy());
	}

	/** ヘルプ場所 */
	public String helpURL(){
		// The help page is chosen by the concrete subclass: one page for
		// `CreateNewMsgrGroupDialog`, another for all other dialogs.
		if (this instanceof CreateNewMsgrGroupDialog) {
			return "http://help.example/blog-entry-14.html" ;
		}
		return "http://help.example/blog-entry-13.html" ;
	}

	/**
	 * ここで上書き可能
	 */
	@Override
	protected JMenuItem[] getHintMenuItems() {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem("検索結果が1件になった場合、Enterキー押下でチェックonにする");
		// Shows the stored option (true when unset), and each toggle writes the new value back to
		// the ini file as the string "true" or "false".
		item.setSelected(CAMIniFile.getBoolean(SEARCH_ENABLE_AUTO_CHECK_KEY , true));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CAMIniFile.save(SEARCH_ENABLE_AUTO_CHECK_KEY , item.isSelected() + "" );
			}
		});
		return new JMenuItem[] {item} ;
	}

	protected List getColumnList() {
		return columnList;
	}

	public boolean isTableCellEditable(int row, int column) {
		// Only the check column accepts edits; clicks on other columns are handled by the mouse
		// listener in `initTable` instead.
		return column == INDEX_SELECT ;
	}

	protected void initTable(){
		super.initTable() ;

		// 選択カラムのエディタにチェックボックスを設定
		jTable.setDefaultEditor( Boolean.class , new DefaultCellEditor(getJCheckBox()));

		// A click on the check column goes through the checkbox editor and
		// `SelectAction.actionPerformed`. Clicks elsewhere toggle the row through `selectRow`, so
		// one click never toggles twice.
		jTable.addMouseListener(new MouseInputAdapter(){
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					// ヘッダーのソートを許可するかの判断
					confirmIfShowSort() ;
				}
				// 選択カラム以外のクリックで、選択を切り替え
				int col = jTable.getSelectedColumn() ;
				if (col != INDEX_SELECT) {
					selectAction.selectRow() ;
				}
			}
		});
		jTable.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e) {
				// スペースキーで、出力を切り替え
				if (e.getKeyCode() == KeyEvent.VK_SPACE) {
					selectAction.selectRow() ;
				}
			}
		});

		// 検索バーへの入力Enterで、チェック動作
		serchTextField.addKeyListener(new KeyAdapter(){
			// Becomes true once Enter has auto-checked a single remaining row. It is reset
			// whenever the table no longer has exactly one row, so a later Enter only submits
			// right after an auto-check.
			boolean isEnter  = false ;
			public void keyPressed(KeyEvent e){
				// shiftキーは除外
				if (e.getKeyCode() == KeyEvent.VK_SHIFT) return ;
				
				// チェックはずし用
				if (jTable.getRowCount() != 1) isEnter = false ;  

				// 1行に絞られていたら、自動的にEnterで出力にきりかわえる
				if (CAMIniFile.getBoolean(SEARCH_ENABLE_AUTO_CHECK_KEY,true)){
					// With one row, the view row 0 is model row 0, so the data vector can be read
					// directly. Example: the filter leaves one unchecked user; Enter checks it and
					// sets `isEnter`. The next Enter finds the row already checked, so it falls
					// through to the submit branch below.
					if (e.getKeyCode() == KeyEvent.VK_ENTER && jTable.getRowCount() == 1){
						DefaultTableModel model  = getTableModel() ;
						Vector vector = model.getDataVector() ;
						Vector row = (Vector) vector.get(0) ;
						Boolean selected = (Boolean) row.get(INDEX_SELECT) ;
						if (!selected.booleanValue()){
							ListSelectionModel smodel = jTable.getSelectionModel() ;
							smodel.setSelectionInterval(0,0);
							// こちらなら、よしなにしてくれる
							selectAction.selectRow() ;
							isEnter = true ;
							return ;
						}
					}
				}
				// Only `SearchUserDialog` submits on the second Enter. If the auto-check option is
				// off, `isEnter` never becomes true, so this path never runs.
				if (CreateGroupDialog.this instanceof SearchUserDialog){
					// ユーザ検索の場合、 再度enterにて、決定処理
					if (isEnter && selectedUserList.size() > 0 && e.getKeyCode() == KeyEvent.VK_ENTER) {
						executeButtonPerformed(null) ;
					}
				}
			}});
	}

	/**
	 * テーブルを追加する時のレコードデータを追加する場所
	 */
	protected void addRows(){
		DefaultTableModel model  = getTableModel() ;
		
		for (Iterator iter = getUserListIterator() ; iter.hasNext() ;) {
			User user = (User)iter.next() ;
			// `contains` relies on `User` equality, so users already chosen show as checked when
			// the rows are rebuilt.
			boolean checked = selectedUserList.contains(user) ;
			Boolean selected = new Boolean(checked) ;
			model.addRow(new Object[]{
					user, 
					user.getGroup(), 
					user.getComputerName(), 
					selected}) ;
		}
	}

	/**
	 * 検索文字列で絞り込んだレコードデータを追加する場所
	 */
	protected void serchActionPerformed(String text, KeyEvent e) {
		// Ctrlキーの処理(全選択)
		int code = e.getKeyCode();
		boolean allselected = false;
		// Ctrl with search text means "check everything that matches". Every user kept by the
		// filter below is added to the list.
		if (StringUtil.isExist(text) && code == KeyEvent.VK_CONTROL) {
			allselected = true;
		}

		DefaultTableModel model = getTableModel();
		model.setRowCount(0);
		users:
		for (Iterator iter = getUserListIterator(); iter.hasNext();) {
			User user = (User) iter.next();
			// Filter機能
			if (StringUtil.isExist(text) && !SERCH_COMMENT.equals(text)) {
				//検索データの一時格納
				String serchstr =
					user.toString()
					+ " "
					+ user.getGroup()
					+ " "
					+ user._getUserNameAlphabet()
					+ " "
					+ user.getComputerName();
				// Splits on both the ASCII space and the full-width space. Every token that is
				// non-blank after trimming must occur, ignoring case, in the joined display name,
				// group, alphabetic name and computer name. Example: "tan dev" keeps a user only
				// if both "tan" and "dev" appear.
				String arry[] = text.split(" |　");
				// AND検索
				for (int i = 0; i < arry.length; i++) {
					if (StringUtil.isExist(arry[i].trim())
						& StringUtil.indexOfIgnoreCase(serchstr, arry[i])
							== -1) {
						// Skips this user entirely, without adding a row.
						continue users;
					}
				}
			}

			Boolean selected = null;
			if (allselected) {
				selected = new Boolean(allselected);
				if (!selectedUserList.contains(user)) {
					selectedUserList.add(user);
				}
			} else {
				selected = new Boolean(selectedUserList.contains(user));
			}

			model.addRow(
				new Object[] {
					user,
					user.getGroup(),
					user.getComputerName(),
					selected });
		}
		// 全キーにする場合、ユーザの再描画が必要
		if (allselected) {
			// Only the select-all path changes the list here, so only it needs the pane refreshed.
			setUserText();
		}
	}

	/**
	 * ユーザリストのIteratorを取得
	 */
	protected abstract Iterator getUserListIterator() ;

	/**
	 * 選択されたユーザリストを取得
 	 * @return List
	 */
	public abstract List getSelectedUserList() ;

	// 名前の文字が英数記号及びそのJIS倍角以外を含むかチェック / 含むならfalseを返す
	protected static boolean availbleName(String name) {
		// Returns false only for a character in the Basic Latin block that is neither a digit nor
		// a letter. Example: "ab_c" fails at '_', while "タロウ" and the empty string pass.
		// Characters outside that block are never rejected.
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
			if (block == Character.UnicodeBlock.BASIC_LATIN) {
				if (!Character.isDigit(ch) && !Character.isLetter(ch)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 選択メンバーを表示
	 */
	private JTextPane getSelectedUserArea(){
		if (selectedUserArea == null) {
			selectedUserArea = new JTextPane() ;
			selectedUserArea.setPreferredSize(new Dimension(320, 23));
			selectedUserArea.setEditable(false);
			if (RuntimeUtil.isDefaultFontMeirio()){
				selectedUserArea.setFont(CAMConst.defaultFont11);
			}
			// Fills the pane once on creation. `setUserText` dereferences `selectedUserArea`, so
			// it must not run before this getter has built the pane.
			setUserText() ;
		}
		return selectedUserArea ;
	}

	/** 選択ユーザのテキストを設定 */
	protected void setUserText() {
		StringBuffer buff = new StringBuffer() ;

		if (selectedUserList.size() > 0) {
			// The background marks whether anything is selected: one color for a non-empty list,
			// light gray for an empty one.
			selectedUserArea.setBackground(selectedColor);
		} else {
			selectedUserArea.setBackground(nonSelectedColor);
		}
		for (Iterator iter = selectedUserList.iterator() ; iter.hasNext() ;) {
			User user = (User)iter.next() ;
			if (user == null) continue ;
			buff.append(user.toString()) ;
			// Adds the Japanese comma between names, but not after the last element.
			if (iter.hasNext()){
				buff.append("、") ;
			}
		}
		selectedUserArea.setText(buff.toString());
	}

	/**
	 * 選択メンバーを表示するScrollPane
	 */
	private JScrollPane getSelectedUserScrollPane() {
		if(selectedUserScrollPane == null) {
			selectedUserScrollPane = new JScrollPane();
			selectedUserScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			selectedUserScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			selectedUserScrollPane.setPreferredSize(new Dimension(460,40));
			selectedUserScrollPane.setViewportView(getSelectedUserArea());
		}
		return selectedUserScrollPane;
	}
	/**
	 * 選択済みメンバーを表示する場所
	 */	
	protected JPanel getSelectedUserInPanel() {
		if(selectedUserInPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			flowLayout.setVgap(0);
			selectedUserInPanel = new JPanel();
			selectedUserInPanel.setLayout(flowLayout);
			selectedUserInPanel.setBorder(UIUtils.createTitledBorder(getSelectedUserTitle()));
			selectedUserInPanel.setPreferredSize(new Dimension(480, 80));
			// The title comes from `getSelectedUserTitle`, so subclasses can relabel the panel by
			// overriding that method.
			selectedUserInPanel.add(getSelectedUserScrollPane(), null);
		}
		return selectedUserInPanel;
	}

	protected String getSelectedUserTitle(){
		return "現在選択されているユーザ";
	}

	protected JCheckBox getJCheckBox() {
		if (jCheckBox == null){
			jCheckBox = new JCheckBox() ;
			// This checkbox is the editor for every Boolean cell, so toggling any check cell fires
			// `SelectAction.actionPerformed` with it as the source.
			jCheckBox.addActionListener(selectAction) ;
		}
		return jCheckBox ;
	}

	public void setSelectedUserList(List selectedUserList) {
		// This only replaces the reference; the table and pane are not refreshed here.
		this.selectedUserList = selectedUserList;
	}

	/**
	 * チェックボックスの状態を変更したり、スペースキーを検知する
	 */
	class SelectAction implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// Model indices of the selected rows; only the first is used, and nothing happens when
			// no row is selected.
			int index[] = convertRowIndexToModel() ;
			if (index.length <= 0) return ;

			ListSelectionModel smodel = jTable.getSelectionModel() ;

			DefaultTableModel model  = getTableModel() ;
			Vector vector = model.getDataVector() ;
			Vector row = (Vector) vector.get(index[0]) ;
			User user  = (User) row.get(0) ;

			// The source is always the editor checkbox, and its new state decides between adding
			// and removing the user.
			JCheckBox check = (JCheckBox)e.getSource() ;
			if (check.isSelected()){
				if (!selectedUserList.contains(user)){
					selectedUserList.add(user) ;
					int viewIndex = jTable.convertRowIndexToView(index[0]) ;
					smodel.setSelectionInterval(viewIndex, viewIndex);
				}
			}else{
				selectedUserList.remove(user) ;
				smodel.clearSelection() ;
			}
			// The list is kept sorted by `UserComparator` after each toggle, so the pane lists
			// names in that order.
			Collections.sort(selectedUserList , UserComparator.comparator);
			setUserText() ;
		}

		/**
		 * 現在選択されている行のチェック状態を切り替え
		 */
		public void selectRow() {
			// The model index is captured before the rebuild below, because `serchActionPerformed`
			// clears every row and the selection.
			int index[] = convertRowIndexToModel() ;
			if (index.length <= 0) return ;
			int selectIndex = index[0] ;

			DefaultTableModel model  = getTableModel() ;
			Vector vector = model.getDataVector() ;
			Vector row = (Vector) vector.get(selectIndex) ;
			Boolean selected  = (Boolean) row.get(INDEX_SELECT) ;
			User user = (User) row.get(0) ;
			// Toggles from the stored cell value, not from a checkbox, so clicks and the space key
			// can use this method too.
			if (!selected.booleanValue()){
				if (!selectedUserList.contains(user)){
					selectedUserList.add(user) ;
				}
			}else{
				selectedUserList.remove(user) ;
			}
			Collections.sort(selectedUserList , UserComparator.comparator);
			setUserText() ;
			
			ListSelectionModel smodel = jTable.getSelectionModel() ;
			
			// テーブルを再表示
			serchActionPerformed(
					serchTextField.getText() , 
					new KeyEvent(serchTextField , 0, 0, 0, KeyEvent.VK_UNDEFINED, '@'));
			
			int viewIndex = jTable.convertRowIndexToView(index[0]) ;
			smodel.setSelectionInterval(viewIndex,viewIndex);
			// After the rebuild, a row that just became checked is selected again, and an
			// unchecked one loses the selection.
			if (!selected.booleanValue()){
				smodel.setSelectionInterval(viewIndex,viewIndex);
			}else{
				smodel.clearSelection() ;
			}

		}
	}
	
	protected JButton clearButton ;

	/**
	 * フォーカスポリシーを変換
	 */
	class MyFocusPolicy extends LayoutFocusTraversalPolicy {
		public Component getComponentAfter(Container container, Component component){
			// The forward Tab cycle is search field, table, execute, clear, cancel, then back to
			// the search field. Any other component uses the layout default.
			if (component == serchTextField) {
				// 検索バーから、JTableに移動
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						if (jTable.getRowCount() > 0)
							jTable.getSelectionModel().setSelectionInterval(0,0); ;
					}});				
				return jTable ;
			}  else if (component == jTable) {
				return executeButton ;
			}else {
				// 実行ボタンと閉じるボタンのフォーカス順を固定
				if (component == executeButton){
					return clearButton ;
				}else if (component == clearButton) {
					return cancelButton ;
				}else if (component == cancelButton) {
					return serchTextField ;
				}
				return super.getComponentAfter(container, component);
			}
		}

		public Component getComponentBefore(Container container, Component component) {
			// Backward order is the exact reverse of `getComponentAfter`, so Shift+Tab walks the
			// same cycle.
			if (component == serchTextField) {
				// 検索バーから、閉じるボタンに移動
				return cancelButton ;
			} else if (component == jTable) {
				// JTableから、検索バーへ
				return serchTextField ;
			} else if (component == executeButton) {
				// 実行ボタンから、JTableに移動
				return jTable ;
			} else if (component == clearButton) {
				// 解除ボタンから、実行ボタンに移動
				return executeButton ;
			} else if (component == cancelButton) {
				// 閉じるボタンから、解除ボタンに移動
				return clearButton ;
			} else {
				return super.getComponentBefore(container, component);
			}
		}
	}	
}
