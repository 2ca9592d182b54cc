/*
 * Action that opens the log search dialog preset to received messages and runs the search before
 * the dialog is shown.
 */
package jp.brisalor.cam.ui.swing.actions.searchlog;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.dialog.SearchLogDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;

/**
 * 受信したメッセージログの検索
 */
public class RecvLog extends CustomAction {

	/**
	 * Shows the processing popup, then builds the dialog on a new thread so that execute returns
	 * at once.
	 */
	protected void execute(ActionEvent evt) throws Exception {
		PopupView.processing(CAMTaskPane.i, "検索");
		new Thread(){
			public void run(){
				SearchLogDialog dialog = new SearchLogDialog();
				dialog.setTitle("ログ検索");
				dialog.initialize();
				dialog.logTypeRecvRadio.setSelected(true);
				// A null event runs the search directly, so results are already present when the
				// dialog appears.
				dialog.executeButtonPerformed(null);
				dialog.setVisible(true);
			}
		}.start();
	}
}
