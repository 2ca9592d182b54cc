/*
 * Dialog for choosing which users are server administrators, built on CreateGroupDialog's
 * user-selection UI. The stored AdminUserList of user ids is loaded from XML into a shared static
 * field, and each id that UserManager knows becomes a pre-selected User. On execute, the list is
 * cleared and refilled with the selected users' ids, then stored back. The users offered for
 * selection are limited to Chat&Messenger clients that are not servers.
 */
package jp.brisalor.cam.server.dialog;

import app.util.CollectionsUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jp.brisalor.cam.config.AdminUserList;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.dialog.CreateGroupDialog;

public class AdminUserDialog extends CreateGroupDialog {



	private JPanel centerPanel = null;
	private JPanel buttomPanel = null;
	private JPanel mainPanel = null;

	/**
	 * The list is static and public, so every instance and any other class share it. It is loaded
	 * once when the class loads and again on each initialize.
	 */
	public static AdminUserList adminUserList = null;

	static {
		adminUserList	= (AdminUserList) XMLPersistence.load(AdminUserList.class, true);
	}

	@Override
	public void initialize() {

		// Reloading here drops any change to the shared list that was never stored.
		adminUserList	= (AdminUserList) XMLPersistence.load(AdminUserList.class, true);
		ArrayList list = new ArrayList();

		Iterator iter = adminUserList.iterator();

		while (iter.hasNext()) {
			String id = (String) iter.next();
			User u = UserManager.get(id);
			// An id with no known user is skipped. Since execute rebuilds the list only from the
			// selected users, such ids are lost at the next save.
			if (u == null)
				continue;
			list.add(u);
		}

		selectedUserList = list;
		super.initialize();
		this.setSize(550, 550);
	}

	@Override
	public String helpURL() {
		return "http://help.example/blog-entry-94.html";
	}

	@Override
	protected String getSelectedUserTitle() {
		return "管理者として登録されるユーザ";
	}

	@Override
	protected JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			// centerPanel is already set, so this getCenterPanel() call returns it without
			// recursing.
			centerPanel.setLayout(new BoxLayout(getCenterPanel(),
					BoxLayout.Y_AXIS));
			centerPanel.setSize(new Dimension(540, 389));
			centerPanel.add(getSelectedUserInPanel(), null);
			centerPanel.add(getButtomPanel(), null);
		}
		return centerPanel;
	}

	@Override
	protected void executeButtonPerformed(ActionEvent e) {

		// An empty or missing selection shows an error and keeps the dialog open, leaving the
		// stored list untouched.
		if (CollectionsUtil.isExist(selectedUserList) == false) {
			JOptionPane.showMessageDialog(Application.getMainWindow(), "ユーザが選択されていません", "",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The whole list is replaced rather than merged. The clear happens only after the
		// selection has been checked as non-empty.
		adminUserList.clear();

		Iterator itr = selectedUserList.iterator();
		while (itr.hasNext()) {
			User user = (User) itr.next();
			// Null entries in the selection are skipped instead of adding a null id.
			if (user == null)
				continue;
			adminUserList.add(user.getUserId());
		}

		// 保存
		XMLPersistence.store(adminUserList);

		dispose();
	}

	private JPanel getMainPanel() {
		if (mainPanel == null) {
			FlowLayout flowLayout1 = new FlowLayout();
			flowLayout1.setHgap(5);
			flowLayout1.setVgap(5);
			mainPanel = new JPanel();
			mainPanel.setPreferredSize(new Dimension(300, 270));
			mainPanel.setLayout(flowLayout1);
			mainPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(
					null, "管理者に指定するユーザの選択",
					javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
					javax.swing.border.TitledBorder.DEFAULT_POSITION,
					new java.awt.Font("MS UI Gothic", Font.PLAIN, 12),
					new Color(0, 70, 213)));

			mainPanel.add(getTablePanel());
			// jScrollPane is inherited from the parent dialog and is resized only after
			// getTablePanel() has been added.
			jScrollPane.setPreferredSize(new Dimension(480, 200));

		}
		return mainPanel;
	}

	private JPanel getButtomPanel() {
		if (buttomPanel == null) {
			buttomPanel = new JPanel();
			buttomPanel.setLayout(new BorderLayout());
			buttomPanel.setPreferredSize(new Dimension(530, 300));
			buttomPanel.add(new JPanel(), BorderLayout.EAST);
			buttomPanel.add(getMainPanel(), BorderLayout.CENTER);
			buttomPanel.add(new JPanel(), BorderLayout.WEST);
		}
		return buttomPanel;
	}

	/**
	 * Chat&Messengerのユーザのみ対象とし、サーバはListからはじく
	 */
	@Override
	protected Iterator getUserListIterator() {
		// The result is a new list built from the sorted UserManager order, so later changes in
		// UserManager do not affect an iterator already returned.
		ArrayList list = new ArrayList();
		Iterator iterator = UserManager.sortIterator();
		while (iterator.hasNext()) {
			User u = (User) iterator.next();
			if (u.isUserChatAndMessenger() && !u.isServer())
				list.add(u);
		}
		return list.iterator();

	}

	@Override
	public List getSelectedUserList() {
		// Returns the live inherited list, not a copy, so a caller's changes alter what execute
		// saves.
		return selectedUserList;
	}
}
