/*
 * Builds the dialog that creates a messenger user group, or edits or copies one when actionID is
 * CHANGE_ID or COPY_ID. For edit and copy, the group node selected in the tree supplies the
 * prefilled name, extra users for the list, and the pre-chosen members. On execute, a new group
 * node is built from the selected users and inserted at the top of the messenger tree. An edited
 * group's old node is removed, then the new node is registered as a type-1 UI item, the items are
 * stored and the tree is refreshed.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.util.StringUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.usercomp.UserComparator;
import jp.brisalor.cam.ui.swing.UIItem;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;
import jp.brisalor.cam.ui.swing.tree.MsgrGroupNode;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class CreateNewMsgrGroupDialog extends CreateGroupDialog {

	/**
	 * Compared with the inherited actionID to choose edit mode. In edit mode, execute replaces the
	 * selected group.
	 */
	public final static String CHANGE_ID = "ChangeMsgrGroup";
	/**
	 * Compared with actionID to choose copy mode. The name is prefilled with a prefix, and the
	 * original group is kept.
	 */
	public final static String COPY_ID = "CopyMsgrGroup";

	private JLabel jLabel = null;
	private JPanel centerPanel = null;
	private JPanel topPanel = null;
	private JPanel mainPanel = null;
	private JTextField jTextField = null;

	private MsgrGroupNode node;
	private JPanel selectUserPanel = null;

	public CreateNewMsgrGroupDialog() {
		super();
	}

	public void initialize() {
		// Editing or copying starts from the group selected in the tree
		if ( CHANGE_ID.equals( actionID ) || COPY_ID.equals( actionID ) ) {
			TreePath path = CAMTaskPane.jTreeMsgr.getSelectionPath();
			if ( path != null && path.getLastPathComponent() instanceof MsgrGroupNode ) {
				node = (MsgrGroupNode)path.getLastPathComponent();
			}
		}
		// node is looked up before super.initialize runs, so any panel built from there already
		// sees it.
		super.initialize();
		this.setSize(530, 640);
	}

	public String helpURL() {
		return "http://help.example/blog-entry-14.html#creategroup";
	}

	protected JComponent getFocusComponent() {
		return jTextField;
	}
	protected JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout( new BoxLayout(getCenterPanel(), BoxLayout.Y_AXIS));
			centerPanel.setBorder( CAMConst.emptyBorder10 );
			centerPanel.setSize(new Dimension(500, 450));
			centerPanel.add( getTopPanel() );
			centerPanel.add( getSelectUserPanel() );
			centerPanel.add( getMainPanel() );
		}
		return centerPanel;
	}

	protected void executeButtonPerformed(ActionEvent e) {
		String groupName = jTextField.getText();
		if (! StringUtil.isExist( groupName )) {
			MsgDialog.showErrorMessage(this, "グループ名が入力されていません。" );
			return;
		}
		// A group must hold at least one selected user.
		if ( selectedUserList.size() == 0 ) {
			MsgDialog.showErrorMessage(this, "ユーザが選択されていません。" );
			return;
		}
		MsgrGroupNode msgGroupNode = new MsgrGroupNode();
		// The duplicate check, the node name and the stored item key all use the internal form of
		// the name, not the typed text.
		groupName = msgGroupNode.getInternalName( groupName );
		UIItem i = UIItemMgr.get( groupName );
		// The duplicate check is skipped only when an edited group keeps its own name.
		boolean sameAsEdited = CHANGE_ID.equals( actionID ) && node != null
				&& groupName.equals( node.getInternalName( node.getName() ) );
		if ( i != null && ! sameAsEdited ) {
			MsgDialog.showErrorMessage(this, "グループ名は既に使用されています。\nチャットルームも含めて重複できません。" );
			return;
		}
		msgGroupNode.setName( groupName );
		// Index 0 places the new group first under msgrNode.
		JTreeMsgr.msgrNode.insert(msgGroupNode, 0);
		Iterator itr = selectedUserList.iterator();
		while( itr.hasNext() ) {
			User member = (User)itr.next();
			// Each member is added as a clone rather than the User object from selectedUserList.
			msgGroupNode.add( (User)member.clone() );
		}
		// When editing, the new group replaces the old one
		if ( CHANGE_ID.equals( actionID ) && UIItemMgr.containsKey( node.getInternalName( node.getName() ) ) ) {
			JTreeMsgr.msgrNode.remove( node );
			UIItemMgr.remove( node.getInternalName( node.getName() ) );
		}
		// Registered as type 1 and stored, and the tree refresh runs only after the old node is
		// gone.
		UIItemMgr.putItem(groupName, 1, null, msgGroupNode );
		UIItemMgr.storeUIItems();
		JTreeMsgr.doRefreshNode();
		this.setVisible( false );
	}

	private JPanel getTopPanel() {
		if (topPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			flowLayout.setVgap(13);
			flowLayout.setHgap(12);
			topPanel = new JPanel();
			topPanel.setLayout(flowLayout);
			topPanel.setPreferredSize(new Dimension(348, 25));
			jLabel = new JLabel();
			jLabel.setText("グループの名前：");
			topPanel.add(jLabel, null);
			topPanel.add(getJTextField(), null);
		}
		return topPanel;
	}

	private JPanel getMainPanel() {
		if (mainPanel == null) {
			FlowLayout flowLayout1 = new FlowLayout();
			flowLayout1.setHgap(5);
			flowLayout1.setVgap(5);
			mainPanel = new JPanel();
			mainPanel.setPreferredSize(new Dimension(300, 300));
			mainPanel.setLayout(flowLayout1);
			mainPanel.setBorder( UIUtils.createTitledBorder("グループ化するユーザの選択"));
			mainPanel.add( getTablePanel() );
		}
		return mainPanel;
	}

	private JTextField getJTextField() {
		if (jTextField == null) {
			jTextField = new JTextField();
			jTextField.setPreferredSize(new Dimension(200, 22));
			// With no node (plain create) the field starts empty. In copy mode the old name gets a
			// prefix, so the default differs from the source group's name.
			if ( node != null ) {
				String name = node.getMsgrGroupName();
				if ( COPY_ID.equals( actionID ) ) {
					name = "コピー ～ " + name;
				}
				jTextField.setText( name );
				jTextField.setBounds(new Rectangle(151, 9, 200, 23));
			}
		}
		return jTextField;
	}

	/**
	 * Members of the edited or copied group who are missing from UserManager's list are appended
	 * so they can still be shown. The current user and servers are then removed, and the result is
	 * sorted with UserComparator.
	 */
	protected Iterator getUserListIterator() {
		List allList = UserManager.getUserList();
		if ( node != null ) {
			List childrens = node.extractChildrens();
			Iterator iter = childrens.iterator();
			while(iter.hasNext()) {
				User u = (User)iter.next();
				if ( ! allList.contains( u ) ) {
					allList.add( u );
				}
			}

		}
		Iterator iter = allList.iterator();
		while( iter.hasNext() ) {
			User u = (User)iter.next();
			if ( u.isOneself() || u.isServer() ) {
				iter.remove();
			}
		}
		Collections.sort( allList, UserComparator.comparator );
		return allList.iterator();
	}

	public List getSelectedUserList() {
		// In edit or copy mode, the group's current children are returned instead of
		// selectedUserList.
		if ( node != null ) {
			return node.extractChildrens();
		}
		return selectedUserList;
	}

	/**
	 * Lets a caller supply the group node directly instead of relying on the tree selection read
	 * in initialize.
	 */
	public void setNode(MsgrGroupNode node) {
		this.node = node;
	}

	private JPanel getSelectUserPanel() {
		if (selectUserPanel == null) {
			selectUserPanel = getSelectedUserInPanel();
		}
		return selectUserPanel;
	}

}
