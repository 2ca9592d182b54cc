/*
 * Small borderless popup that lists every group name from UserManager; choosing groups selects all
 * of their members in the application. Double-clicking, or releasing Enter, in the list calls
 * select. select gathers the user ids of each chosen group, passes them to UIUtils.selectUsers,
 * and closes the popup. The popup is non-modal and disposes itself as soon as it loses activation,
 * so clicking elsewhere dismisses it.
 */
package jp.brisalor.cam.ui.swing.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * グループを簡単に選択する小さなポップアップウィンドウです。
 */
public class SelectGroupDialog extends CommonDialog {

	private static final long serialVersionUID = 1L;

	private JScrollPane jScrollPane = null;

	private JList jList = null;

	protected JPanel centerPanel = null;

	public SelectGroupDialog() {
		super();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	public void initialize() {
		super.initialize();
		setSize(130, 230);
		// The popup opens 110 px right of and 20 px below the on-screen origin of CAMTaskPane.i.
		// getLocationOnScreen requires that component to be showing.
		Point p = CAMTaskPane.i.getLocationOnScreen();
		p.setLocation(p.getX() + 110, p.getY() + 20);
		this.setLocation(p);
		this.setUndecorated(true);
		this.setModal(false);
		this.notDisplayNorthPanel();
		this.notDisplaySouthPanel();
		this.addWindowListener(new WindowAdapter() {
			public void windowDeactivated(WindowEvent e) {
				dispose();
			}
		});
	}

	protected JPanel getCenterPanel() {

		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new BorderLayout());
			centerPanel.setSize(new Dimension(391, 187));
			centerPanel.add(getJScrollPane(), BorderLayout.CENTER);
		}
		return centerPanel;
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			jScrollPane.setViewportView(getJList());
			jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		}
		return jScrollPane;
	}

	/**
	 * This method initializes jList
	 * 
	 * @return javax.swing.JList
	 */
	private JList getJList() {
		if (jList == null) {

			// Group names are read once, when the list is first built, so groups added later do
			// not appear in this popup instance.
			String[] groups = UserManager.getAllGroups();
			jList = new JList(groups);
			jList.setBackground(new Color(250, 250, 221));
			jList.setToolTipText("Ctrlキーを押しながら複数のグループを選択可能です。");
			jList.setFont(new java.awt.Font("ＭＳ ゴシック", Font.PLAIN, 12));
			jList.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Only a double click selects; a single click just changes the list selection.
					if (e.getClickCount() == 2) {
						select();
					}
				}
			});
			jList.addKeyListener(new KeyAdapter() {

				public void keyReleased(KeyEvent e) {
					final int code = e.getKeyCode();
					// Enter is handled on key release, not on key press.
					if (code == KeyEvent.VK_ENTER) {
						select();
					}
				}

			});

		}
		return jList;
	}

	private void select() {
		// Every selected group is used, so several groups picked with Ctrl-click are handled
		// together.
		Object[] groups = (Object[]) jList.getSelectedValues();
		if (groups == null) {
			return;
		}
		List ret = new ArrayList();
		// Ids from each selected group are appended in order and duplicates are not removed. A
		// user who is in two selected groups therefore contributes their id twice.
		for (int i = 0; i < groups.length; i++) {
			ret.addAll(UserManager.findUseridList((String) groups[i]));
		}
		UIUtils.selectUsers((String[]) ret.toArray(new String[ret.size()]), true);
		// The popup is hidden and then disposed, which also releases its window resources.
		setVisible(false);
		dispose();
	}

}
