/*
 * Lets the user set a display priority, or sort level, for each known user in a table. Each row
 * holds the User object, its group, its computer name, and an editable priority column whose
 * choices come from a shared combo box. Pressing execute checks and applies all levels, saves both
 * the user data and the sort properties, and refreshes the member display. The search box rebuilds
 * the rows from a filtered list of all users.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.util.StringUtil;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import jp.brisalor.cam.config.UserSortProperties;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.actions.view.LatestMemberDisplayAction;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.table.ColumnBean;
import jp.brisalor.cam.ui.swing.common.table.TableInnerDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class SortMemberSettingDialog extends TableInnerDialog {

	private static final Logger logger = Logger.getLogger(SortMemberSettingDialog.class.getName());
	
	private JPanel centerPanel = null;

	public SortMemberSettingDialog() {
		super();
	}
	
	public void initialize() {
		// The note is added before super.initialize() runs.
		tableComments.add("非表示にしたユーザを再度表示する場合もこの画面で変更する事をお忘れなく");
		super.initialize();
	}

	public String helpURL() {
		return "http://docs.example/blog-entry-61.html";
	}

	public static void main(String[] args) {
		CommonDialog dialog = new SortMemberSettingDialog();
		dialog.initialize();
		dialog.setVisible(true);
	}

	public boolean isTableCellEditable(int row, int column) {
		// only the sort level column is editable
		return (column == 3);
	}

	protected JPanel getCenterPanel() {
		if (centerPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setHgap(10);
			flowLayout.setVgap(15);
			centerPanel = new JPanel();
			centerPanel.setLayout(flowLayout);
			centerPanel.setSize(new java.awt.Dimension(363, 320));
			centerPanel.setBorder(UIUtils.createEmpt7TitledBorder("各ユーザの表示優先順位を設定します。"));
			centerPanel.add(getTablePanel(), null);
		}
		return centerPanel;
	}

	/**
	 * Each model row is read back with the User in cell 0 and the chosen priority string in cell
	 * 3. convSortLevel turns that string into the numeric level.
	 */
	public void executeButtonPerformed(ActionEvent e) {
		DefaultTableModel model = getTableModel();
		Vector vector = model.getDataVector();
		List members = new ArrayList();
		List levels = new ArrayList();
		for (Iterator itr = vector.iterator(); itr.hasNext();) {
			Vector vec = (Vector) itr.next();
			User member = (User) vec.get(0);
			String levelStr = (String)vec.get(3);

			int level = User.convSortLevel(levelStr);

			// Level 0 is refused for oneself, the server and any user in a messenger group. The
			// first refused row stops the loop; no row has its new level set and nothing is
			// saved.
			if (0 == level) {
				if (member.isOneself()) {
					MsgDialog.showInfoMessage("自分自身を非表示にできません。");
					return;

				} else if (member.isServer()) {
					MsgDialog.showInfoMessage("CAMServerを非表示にできません。");
					return;

				} else if (UIItemMgr.isLinkNode(member)) {
					MsgDialog.showInfoMessage("メッセンジャーグループに参加しているユーザを\n非表示設定にできません。");
					return;
				}
			}
			members.add(member);
			// Levels are kept in a list parallel to members, so index i in one belongs to index i
			// in the other.
			levels.add(new Integer(level));
		}
		// Levels are applied only after every row passes.
		for (int i = 0; i < members.size(); i++) {
			User member = (User) members.get(i);
			int level = ((Integer) levels.get(i)).intValue();
			member.setSortLevel(level);

			// The level is saved under the user's id as a decimal string, so level 2 is stored as
			// "2". UserManager.save and UserSortProperties.storeConfig run once, after all rows.
			UserSortProperties.setProperty(member.getUserId(), level + "");
		}
		UserManager.save();
		UserSortProperties.storeConfig();

		// The member display is refreshed later on the event thread, and the dialog hides right
		// away.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					LatestMemberDisplayAction.latestDisplay();

				} catch (Exception e) {
				
				}
			}
		});

		setVisible(false);
	}

	/**
	 * Rows follow UserManager.sortIterator order. Column 3 is filled with the display string for
	 * the user's current level, matching the combo box choices.
	 */
	protected void addRows() {
		DefaultTableModel model = getTableModel();
		for (Iterator iterator = UserManager.sortIterator(); iterator.hasNext();) {
			User user = (User) iterator.next();
			model.addRow(new Object[] {user, user.getGroup(), user.getComputerName(), User.getSortStr(user.getSortLevel())});
		}
	}

	/**
	 * Clears the rows and adds back only users whose combined text contains the input, ignoring
	 * case. Group and computer name are joined without a space, so a match can span both: group
	 * "ab" with computer "cd" matches "bc".
	 */
	protected void serchActionPerformed(String text, java.awt.event.KeyEvent e) {
		DefaultTableModel model = getTableModel();

		model.setRowCount(0);

		for (Iterator iterator = UserManager.sortIterator(); iterator.hasNext();) {
			User user = (User) iterator.next();
			String serchstr = user.toString() + " " + user._getUserNameAlphabet() + " " + user.getGroup()
					+ user.getComputerName();
			if (-1 == StringUtil.indexOfIgnoreCase(serchstr, text)) {
				continue;
			}

			if (logger.isLoggable(Level.CONFIG)) {
				logger.config("hit userstr="+serchstr+", input="+text);
			}
			model.addRow(new Object[] {user, user.getGroup(), user.getComputerName(), User.getSortStr(user.getSortLevel())});
		}
	}

	protected void initTable() {
		super.initTable();
		
		jTable.setDefaultEditor(JComboBox.class, new DefaultCellEditor(getJComboBox()));

	}

	
	protected List getColumnList() {
		return columnList;
	}

	/**
	 * Shared by all instances and filled once when the class loads: the common user columns first,
	 * then the priority column, whose JComboBox class links it to the combo editor.
	 */
	private static ArrayList columnList = new ArrayList();
	static {
		createCommonUserListGeneral(columnList);
		
		ColumnBean bean = new ColumnBean("優先順位", JComboBox.class, 0);
		columnList.add(bean);
	}
	
	/**
	 * A single static combo box serves as the cell editor for every instance. It is created on
	 * first use from the values of User.sortViews.
	 */
	private static JComboBox jComboBox = null;
	private JComboBox getJComboBox() {
		if (jComboBox == null) {
			jComboBox = new JComboBox(new Vector(User.sortViews.values()));
		}
		return jComboBox;
	}

	
	
}
