/*
 * Lets the user register, overwrite and delete conference rooms in a map keyed by room name, which
 * is persisted through XMLPersistence and shown in a sorted, read-only table. initialize() loads
 * the map before the inherited dialog setup runs. The register button validates the form, puts the
 * bean into the map, saves the whole map and rebuilds the table. Right-clicking a row opens a
 * popup whose delete item removes that room from both the map and the table model.
 */
package jp.brisalor.cam.server.dialog;

import app.common.AppLogger;
import app.swing.check.InputRequiredFieldFocusListener;
import app.swing.check.NumberFieldFocusListener;
import app.swing.component.ShowDialog;
import app.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.conferenceroom.ConferenceRoomBean;
import jp.brisalor.cam.config.conferenceroom.ConferenceRoomMasterMap;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.table.ColumnBean;
import jp.brisalor.cam.ui.swing.common.table.TableInnerDialog;

public class ConferenceRoomRegisterDialog extends TableInnerDialog{

	/**
	 * Map from room name to bean; it is the single source for table rows, so every change goes
	 * through storeRoomMaster or removeRoomMaster, which persist the whole map after each edit.
	 */
	public ConferenceRoomMasterMap roomMasters;
	
	/**
	 * Created lazily once and reused by every popup that getJPopupMenu builds.
	 */
	private JMenuItem deleteItem = null;
	
	private JButton finishButton = null;
	private JPanel mainPanel = null;
	private JLabel nameLabel = null;
	private JLabel maximumUsersLabel = null;
	private JLabel noteLabel = null;
	private JTextField nameTextField = null;
	private JTextField maximumUsersTextField = null;
	private JTextField noteTextField = null;
	private JButton registerButton = null;
	private JPanel centerPanel = null;
	private JPanel tPanel = null;
	private JPanel jPanel = null;

	/**
	 * 会議室の列定義
	 */
	private static ArrayList<ColumnBean> columnList = new ArrayList<ColumnBean>();
	static {
		
		ColumnBean col = null;

		col = new ColumnBean("会議室・施設名");
		columnList.add(col);
		col = new ColumnBean("利用可能人数");
		columnList.add(col);
		col = new ColumnBean("備考");
		columnList.add(col);
	}

	@Override
	protected String helpURL() {
		
		return("http://docs.example/blog-entry-109.html");
	}
	
	@Override
	public void initialize() {
		
		// 実行パネルは不要なのでオフ
		createExecutePanel = false;
		
		// Loaded before super.initialize() so roomMasters is non-null by the time any overridden
		// method that reads it, such as addRows, can run.
		loadRoomMaster();
		
		super.initialize();
		
		setSize(580,650);
		
		jTable.addMouseListener(new MouseInputAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				
				if(!confirmIfShowSort()) {
					return;
				}
				
				if(SwingUtilities.isRightMouseButton(e)) {
					JPopupMenu menu 
						= ConferenceRoomRegisterDialog.this.getJPopupMenu();
					// The popup appears offset 30 pixels right and 5 pixels down from the click
					// point, inside the clicked component.
					menu.show((Component)(e.getSource()), e.getX() + 30, e.getY() + 5);
					return;
				}
			}
		});
		
		jScrollPane.setPreferredSize(new Dimension(480,250));
		
	}
	
	@Override
	protected String getCancelButtonText() {
		return "終了";
	}
	
	protected void loadRoomMaster() {
		
		roomMasters = (ConferenceRoomMasterMap)(XMLPersistence.load(ConferenceRoomMasterMap.class,true));
		
	}
	
	/**
	 * put() replaces any existing entry with the same name, which is how a room is edited, then
	 * the full map is written out.
	 */
	protected void storeRoomMaster(ConferenceRoomBean bean) {
		
		// Holding the class lock keeps put and store together for other code in this JVM that
		// locks the same object.
		synchronized (ConferenceRoomMasterMap.class) {
			
			roomMasters.put(bean.getName(),bean);
			
			XMLPersistence.store(roomMasters);
			
		}
	}
	
	protected void removeRoomMaster(String name) {
		
		roomMasters.remove(name);
		XMLPersistence.store(roomMasters);
		
	}
	
	@Override
	protected void initTable() {
		
		// Added before super.initTable() runs.
		tableComments.add("※変更する場合は、同じ会議室名で登録し直します。");
		tableComments.add("※結果レコードを右クリックで削除メニューを表示します。");
		
		super.initTable();
		
		jTable.addMouseListener(new MouseInputAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				if(me.getClickCount() != 2)
					super.mouseClicked(me);
			}
		});
		
	}
	
	@Override
	public boolean isTableCellEditable(int row, int column) {
		// Cells are never edited in place; a room is changed by registering it again under the
		// same name.
		return false;
	}
	
	@Override
	protected boolean isSearchInnerTable() {
		return false;
	}
	
	@Override
	protected void addRows() {
		
		DefaultTableModel model = getTableModel();
		
		// The model is emptied first so repeated calls, such as after each registration, never
		// duplicate rows.
		model.setRowCount(0);
		
		// ソートのために一度ローカルリストに変換する
		ArrayList rlist = new ArrayList(roomMasters.values());
		AppLogger.debug(this,"会議室件数＝" + rlist.size());
		// 取り出したリストをソートする
		Collections.sort(rlist,new Comparator () {
			@Override
			public int compare(Object o1, Object o2) {
				ConferenceRoomBean bean1
					= (ConferenceRoomBean)o1;
				ConferenceRoomBean bean2
					= (ConferenceRoomBean)o2;
				return(bean1.getName().compareTo(bean2.getName()));
			}
		});
		// ソートしたリストから取り出して追加
		for(Iterator iterator = rlist.iterator();iterator.hasNext();) {
			ConferenceRoomBean element = (ConferenceRoomBean)iterator.next();
			addMsgBean(model,element);
		}
		
		// Minimum widths are reapplied after each refill: 100, 80 and 150 pixels for columns 0 to
		// 2.
		TableColumn col = null;
		col = jTable.getColumnModel().getColumn(0);
		col.setMinWidth(100);
		col = jTable.getColumnModel().getColumn(1);
		col.setMinWidth(80);
		col = jTable.getColumnModel().getColumn(2);
		col.setMinWidth(150);
	}
	
	private void addMsgBean(DefaultTableModel model,ConferenceRoomBean bean) {
		
		// Values are added in columnList order; maximum users is kept as the text entered in the
		// form.
		Vector v = new Vector();
		
		v.add(bean.getName());
		v.add(bean.getMaximumUsers());
		v.add(bean.getNote());
		
		model.addRow(v);
	}
	
	@Override
	protected List getColumnList() {
		
		return(columnList);
	}
	
	private JPopupMenu getJPopupMenu() {
		
		JPopupMenu jPopupMenu = new JPopupMenu();
		jPopupMenu.add(getDeleteItem());
		
		return(jPopupMenu);
	}
	
	private JMenuItem getDeleteItem() {
	
		if(deleteItem == null) {
			deleteItem = new JMenuItem();
			deleteItem.setText("削除");
			deleteItem.addActionListener(new ActionListener() { 
				@Override
				public void actionPerformed(ActionEvent e) {    
					
					if(!confirmIfShowSort(finishButton)) {
						return;
					}
					
					// Zero entries returns silently and more than one shows a message, so each
					// action deletes at most one room.
					int[] index = ConferenceRoomRegisterDialog.this.convertRowIndexToModel();
					if(index.length <= 0)
						return;
					
					if(index.length > 1) {
						MsgDialog.showInfoMessage(jTable
								,"複数選択し削除できません。");
						return;
					}
					
					int modelRow = index[0];
					
					// Column 0 holds the room name, which is also the map key used for removal.
					String name = (String)(ConferenceRoomRegisterDialog.this.getTableModel().getValueAt(modelRow,0));
					
					// Only a return of 0 from the option dialog continues; any other value
					// abandons the delete.
					if(MsgDialog.showOptionDialog(ConferenceRoomRegisterDialog.this
							, name + " を削除しますか？") != 0)
						return;
					
					AppLogger.debug("会議室 = " + name + "を削除しました");
					
					// The entry is removed from the map and saved before the table row goes, so a
					// later addRows would not bring the room back.
					ConferenceRoomRegisterDialog.this.removeRoomMaster(name);
					ConferenceRoomRegisterDialog.this.getTableModel().removeRow(modelRow);
					
				} 
			}); 
		}
		return(deleteItem);
	}
	
	@Override
	protected void serchActionPerformed(String text, KeyEvent e) {
		
		// 検索処理は行わない
	}
	
	/**
	 * This method initializes mainPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getMainPanel() {
		// Labels are created before the text fields because getNameTextField and
		// getMaximumUsersTextField read nameLabel and maximumUsersLabel text; reversing this order
		// would dereference null labels.
		if (mainPanel == null) {
			noteLabel = new JLabel();
			noteLabel.setBounds(new Rectangle(15, 65, 72, 21));
			noteLabel.setText("備考：");
			maximumUsersLabel = new JLabel();
			maximumUsersLabel.setBounds(new Rectangle(15, 40, 88, 21));
			maximumUsersLabel.setText("利用可能人数：");
			nameLabel = new JLabel();
			nameLabel.setText("会議室名：");
			nameLabel.setBounds(new Rectangle(15, 15, 76, 21));
			mainPanel = new JPanel();
			// With no layout manager every child is placed by its setBounds rectangle, so moving
			// one field means editing its coordinates.
			mainPanel.setLayout(null);
			mainPanel.setPreferredSize(new Dimension(200, 120));
			mainPanel.add(nameLabel, null);
			mainPanel.add(maximumUsersLabel, null);
			mainPanel.add(noteLabel, null);
			mainPanel.add(getNameTextField(), null);
			mainPanel.add(getMaximumUsersTextField(), null);
			mainPanel.add(getNoteTextField(), null);
			mainPanel.add(getRegisterButton(), null);
		}
		return mainPanel;
	}

	/**
	 * This method initializes nameTextField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getNameTextField() {
		if (nameTextField == null) {
			nameTextField = new JTextField();
			nameTextField.setBounds(new Rectangle(105, 15, 139, 21));
			// The listener receives the label text, an example value and the inherited
			// cancelButton.
			nameTextField.addFocusListener(new InputRequiredFieldFocusListener(
					nameLabel.getText(),"会議室Ａ",cancelButton));
		}
		return nameTextField;
	}

	/**
	 * This method initializes maximumUsersTextField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getMaximumUsersTextField() {
		if (maximumUsersTextField == null) {
			maximumUsersTextField = new JTextField();
			maximumUsersTextField.setBounds(new Rectangle(105, 40, 70, 22));
			maximumUsersTextField.addFocusListener(new NumberFieldFocusListener(
					maximumUsersLabel.getText()
					,"10"
					,true));
		}
		return maximumUsersTextField;
	}

	/**
	 * This method initializes noteTextField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getNoteTextField() {
		if (noteTextField == null) {
			noteTextField = new JTextField();
			noteTextField.setBounds(new Rectangle(105, 65, 283, 22));
		}
		return noteTextField;
	}

	/**
	 * This method initializes registerButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getRegisterButton() {
		if (registerButton == null) {
			registerButton = new JButton();
			registerButton.setBounds(new Rectangle(305, 90, 82, 25));
			registerButton.setText("登録");
			registerButton.addActionListener(new ActionListener() { 
				@Override
				public void actionPerformed(ActionEvent e) {    
					
					// Name and maximum users are required; the note may be left empty.
					if(!StringUtil.isExist(nameTextField)) {
						ShowDialog.showErrorMessage(nameTextField,"「会議室名」が入力されていません。");
						return;
					}
					
					if(!StringUtil.isExist(maximumUsersTextField)) {
						ShowDialog.showErrorMessage(maximumUsersTextField,"「利用可能人数」が入力されていません。");
						return;
					}
					
					final ConferenceRoomBean bean = new ConferenceRoomBean();
					
					bean.setName(nameTextField.getText());
					bean.setMaximumUsers(maximumUsersTextField.getText());
					bean.setNote(noteTextField.getText());
					
					// A name already in the map asks for confirmation before overwriting.
					if(ConferenceRoomRegisterDialog.this.roomMasters.containsKey(bean.getName())) {
						
						int ret
							= MsgDialog.showOptionDialog(ConferenceRoomRegisterDialog.this
									,"会議室名「" + nameTextField.getText() 
									+ "」は既に登録済みです。\n"
									+ "上書き登録しますか？");
						
						// Only a return of 1 cancels; any other value from the dialog falls
						// through and overwrites the entry.
						if(ret == 1)
							return;
						
					}
					
					// Stores the room, then rebuilds the whole table rather than appending one
					// row, so the new or replaced room appears in name order; for example,
					// registering "A" when "B" exists puts it first.
					ConferenceRoomRegisterDialog.this.storeRoomMaster(bean);
					
					// ソート順を保つため、全件を表示し直す
					ConferenceRoomRegisterDialog.this.addRows();
					
					// Fields are cleared only after a successful store, so a failed validation
					// leaves the input in place for correction.
					nameTextField.setText("");
					maximumUsersTextField.setText("");
					noteTextField.setText("");
				} 
			}); 
		}
		return registerButton;
	}
	/**
	 * This method initializes centerPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	@Override
	protected JPanel getCenterPanel() {
		// The entry form sits at the top and the registered-room list fills the remaining space
		// below it.
		if (centerPanel == null) {
			BorderLayout borderLayout = new BorderLayout();
			borderLayout.setHgap(20);
			centerPanel = new JPanel();
			centerPanel.setLayout(borderLayout);
			centerPanel.add(getMainPanel(), BorderLayout.NORTH);
			centerPanel.add(getJPanel(), BorderLayout.CENTER);
		}
		return centerPanel;
	}

	/**
	 * This method initializes tPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getTPanel() {
		// Wraps the inherited table panel in a titled border at a fixed preferred size of 550 by
		// 350 pixels.
		if (tPanel == null) {
			tPanel = new JPanel();
			tPanel.setBorder(BorderFactory.createTitledBorder(null, "登録済み会議室一覧", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("MS UI Gothic", Font.PLAIN, 12), new Color(0, 70, 213)));
			tPanel.setPreferredSize(new Dimension(550, 350));
			tPanel.add(getTablePanel(), BorderLayout.CENTER);
		}
		return tPanel;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			// A FlowLayout with a 10-pixel horizontal gap centers the titled list panel.
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setHgap(10);
			jPanel = new JPanel();
			jPanel.setLayout(flowLayout);
			jPanel.add(getTPanel(), null);
		}
		return jPanel;
	}

}
