/*
 * Opens the log search limited to the users selected in the user list, after the premium check in
 * isServerAvailable passes. A background thread fills the dialog's user list, clears its date
 * checkbox, runs the search and then shows the dialog.
 */
package jp.brisalor.cam.ui.swing.actions.searchlog;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;

import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.dialog.SearchLogDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class SearchLogWithUser extends CustomAction {

	protected void execute(ActionEvent evt) throws Exception {

		if (!isServerAvailable()) {
			return ;
		}

		PopupView.processing(CAMTaskPane.i, "検索");
		new Thread() {
			public void run() {
				SearchLogDialog dialog = new SearchLogDialog();
				dialog.setTitle("ログ検索");
				dialog.initialize();
				// The list model must be a DefaultListModel, or this cast throws and the dialog
				// never opens.
				DefaultListModel listModel = (DefaultListModel) dialog
						.getUserList().getModel();
				// Clearing first leaves only the selected users as search targets.
				listModel.clear();
				List list = UIUtils.getSelectionUsers();
				Iterator itr = list.iterator();
				while (itr.hasNext()) {
					User user = (User) itr.next();
					listModel.addElement(user);
				}
				dialog.searchDateCheckBox.setSelected(false);
				dialog.executeButtonPerformed(null);
				dialog.setVisible(true);
			};
		}.start();
	}

	/**
	 * Returns the result of RuntimeUtil.isAvailablePremiumFunc for this feature's description;
	 * false stops execute before any thread starts.
	 */
	public static boolean isServerAvailable() {
		// 機能制限
		if (!RuntimeUtil.isAvailablePremiumFunc("過去ログから対象ユーザのログを高速に検索します。\n"
				+ "数十万行のログファイルから快適に対象ユーザのログを抽出できます。")) {
			return false;
		}

		return true;
	}
}
