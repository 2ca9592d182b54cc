/*
 * Edits the saved list of user IDs whose file transfers are limited, shown through the parent
 * group-selection dialog. initialize loads the persisted LimitFileTransUserList, maps each ID to a
 * User through UserManager and puts those users in selectedUserList before the parent builds its
 * UI. The candidate table is fed by getUserListIterator. The execute button rewrites the same list
 * instance from the current selection and stores it, so initialize must run before it.
 */
package jp.brisalor.cam.server.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.LimitFileTransUserList;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.dialog.CreateGroupDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class LimitFileTransUserDialog extends CreateGroupDialog {
	/**
	 * The center panel.
	 */
	private JPanel centerPanel = null;

	/**
	 * The main panel.
	 */
	private JPanel mainPanel = null;

	/**
	 * Loaded in initialize and later cleared, refilled and stored by executeButtonPerformed.
	 */
	private LimitFileTransUserList limitUserList = null;

	@Override
	public void initialize() {
		helpPageMaked = false;
		limitUserList = (LimitFileTransUserList) XMLPersistence.load(LimitFileTransUserList.class, true);

		ArrayList list = new ArrayList();
		Iterator iter = limitUserList.iterator();
		while (iter.hasNext()) {
			String id = (String) iter.next();
			User u = UserManager.get(id);
			// IDs with no known user are left out of the selection, so they are also dropped from
			// the stored list on the next save.
			if (u == null)
				continue;
			list.add(u);
		}
		this.selectedUserList = list;

		super.initialize();

		setSize(560, 630);
	}

	@Override
	public String helpURL() {
		return "http://help.example/blog-entry-94.html";
	}

	protected String getSelectedUserTitle() {
		return "ファイル転送を制限するユーザ";
	}

	/**
	 * Return the center panel.
	 * 
	 * @return The center panel
	 */
	@Override
	protected JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new BorderLayout());
			centerPanel.setBorder(CAMConst.emptyBorder5);
			centerPanel.setSize(new Dimension(540, 550));
			centerPanel.add(getSelectedUserInPanel(), BorderLayout.NORTH);
			centerPanel.add(getMainPanel(), BorderLayout.CENTER);
		}

		return centerPanel;
	}

	@Override
	protected void executeButtonPerformed(ActionEvent e) {
		// Clearing first makes the stored list mirror the selection exactly: a deselected user's
		// ID is removed, and a null entry is skipped rather than stored.
		limitUserList.clear();
		for (Iterator itr = selectedUserList.iterator(); itr.hasNext();) {
			User user = (User) itr.next();
			if (user == null)
				continue;
			limitUserList.add(user.getUserId());
		}
		XMLPersistence.store(limitUserList);
		this.dispose();
	}

	private JPanel getMainPanel() {
		if (mainPanel == null) {
			FlowLayout flowLayout1 = new FlowLayout();
			mainPanel = new JPanel();
			mainPanel.setLayout(flowLayout1);
			mainPanel.setBorder(UIUtils.createEmpt5TitledBorder("ユーザの選択"));
			mainPanel.add(getTablePanel());
		}
		return mainPanel;
	}

	/**
	 * Builds a new list on each call, keeping UserManager's sorted order and taking only users for
	 * which isUserChatAndMessenger is true and isServer is false.
	 */
	protected Iterator getUserListIterator() {
		ArrayList list = new ArrayList();
		for (Iterator iterator = UserManager.sortIterator(); iterator.hasNext();) {
			User u = (User) iterator.next();
			if (u.isUserChatAndMessenger() && !u.isServer())
				list.add(u);
		}
		return list.iterator();
	}

	public List getSelectedUserList() {
		return this.selectedUserList;
	}

}
