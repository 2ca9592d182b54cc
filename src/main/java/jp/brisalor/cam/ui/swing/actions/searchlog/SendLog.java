/*
 * Action that opens the log search dialog preset to sent messages and runs the search before
 * showing it. The date restriction depends on whether premium is available.
 */
package jp.brisalor.cam.ui.swing.actions.searchlog;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.dialog.SearchLogDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * 送信したメッセージログの検索
 */
public class SendLog extends CustomAction {

	/**
	 * Shows the processing popup, then builds the dialog on a separate thread so that execute
	 * returns immediately.
	 */
	protected void execute(ActionEvent evt) throws Exception {
		PopupView.processing(CAMTaskPane.i, "検索");
		new Thread(){
			public void run(){
				SearchLogDialog dialog = new SearchLogDialog();
				dialog.setTitle("ログ検索");
				dialog.initialize();
				dialog.logTypeSendRadio.setSelected(true);
				
                // プレミアムアカウントの場合は全てが検索対象
                dialog.searchDateCheckBox.setSelected(true);
                // The date filter is first switched on and then cleared for premium, so only
                // non-premium searches are limited by date.
                if(RuntimeUtil.isPremiumAvailable()){
                    dialog.searchDateCheckBox.setSelected(false);
                }
                
				// Searches with the radio and checkbox settings chosen above, so the dialog opens
				// showing the results.
				dialog.executeButtonPerformed(null);
				dialog.setVisible(true);
			}
		}.start();
	}
}
