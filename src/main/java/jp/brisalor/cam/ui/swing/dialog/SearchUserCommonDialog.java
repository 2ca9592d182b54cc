/*
 * Variant of the user search dialog that, on confirm, replaces the model of a JList supplied by
 * the caller with the checked users, instead of selecting them through UIUtils.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.swing.component.TableSorter;
import app.util.RuntimeUtils;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

public class SearchUserCommonDialog extends SearchUserDialog {

	JList list = null;

	public String helpURL() {
		return "http://help.example/blog-entry-14.html#serch";
	}

	public SearchUserCommonDialog(Frame owner, boolean modal, JList list) {
		super(owner, modal);
		this.list = list;
	}

	public void executeButtonPerformed(ActionEvent e) {
		// Before Java 1.6, a sorted table cannot be used for selection. The dialog shows a notice,
		// hides, and leaves the caller's list untouched.
		if (!RuntimeUtils.isJava16Above() && ((TableSorter) jTable.getModel()).isSorting()) {
			MsgDialog.showInfoMessage("データ並べ替え後の選択はJRE1.6以上が必要ですm(_ _)m");
			setVisible(false);
			return;
		}

		// A fresh model replaces the list's previous contents entirely, and users appear in
		// selectedUserList order.
		DefaultListModel<User> listModel = new DefaultListModel<User>();
		Iterator itr = selectedUserList.iterator();
		while (itr.hasNext()) {
			User user = (User) itr.next();
			listModel.addElement(user);
		}
		list.setModel(listModel);
		setVisible(false);
	}

	public List getSelectedUserList() {
		return selectedUserList;
	}

}
