/*
 * User search dialog whose confirm fills the user list of a linked SearchLogDialog with the
 * checked users. The link must be set through setSearchLogDialog before confirming, because
 * executeButtonPerformed reads that field to find the target list.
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

/**
 * 
 * 選択ユーザを検索あらゆるユーザ検索ログにリストボックスに転送する
 * 
 */
public class SearchUserWithLogSDialog extends SearchUserDialog {

	/**
	 * Remains null until setSearchLogDialog is called.
	 */
	private SearchLogDialog searchLogDialog;

	public String helpURL() {
		return "http://help.example/blog-entry-14.html#serch";
	}

	public SearchUserWithLogSDialog(Frame owner, boolean modal) {
		super(owner, modal);
	}

	public void executeButtonPerformed(ActionEvent e) {
		if (!RuntimeUtils.isJava16Above() && ((TableSorter) jTable.getModel()).isSorting()) {
			MsgDialog.showInfoMessage("データ並べ替え後の選択はJRE1.6以上が必要ですm(_ _)m");
			setVisible(false);
			return;
		}

		// The log dialog's list gets a new model, so any users it showed before are replaced
		// rather than added to.
		DefaultListModel<User> listModel = new DefaultListModel<User>();
		Iterator itr = selectedUserList.iterator();
		while (itr.hasNext()) {
			User user = (User) itr.next();
			listModel.addElement(user);
		}
		JList list = searchLogDialog.getUserList();
		list.setModel(listModel);
		setVisible(false);

	}

	public SearchLogDialog getSearchLogDialog() {
		return searchLogDialog;
	}

	public void setSearchLogDialog(SearchLogDialog searchLogDialog) {
		this.searchLogDialog = searchLogDialog;
	}

	public List getSelectedUserList() {
		return selectedUserList;
	}

}
