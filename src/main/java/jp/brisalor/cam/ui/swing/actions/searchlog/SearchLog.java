/*
 * Opens the log search dialog on a background thread after calling PopupView.processing, so
 * execute returns at once.
 */
package jp.brisalor.cam.ui.swing.actions.searchlog;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.dialog.SearchLogDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;

public class SearchLog extends CustomAction {
	protected void execute(ActionEvent evt) throws Exception {
		PopupView.processing(CAMTaskPane.i, "検索");
		new Thread() {
			public void run() {
				SearchLogDialog dialog = new SearchLogDialog();
				dialog.setTitle("ログ検索");
				dialog.initialize();
				// The search runs before the dialog becomes visible, so it opens with results
				// already listed.
				dialog.executeButtonPerformed(null);
				dialog.setVisible(true);
			};
		}.start();
	}
}
