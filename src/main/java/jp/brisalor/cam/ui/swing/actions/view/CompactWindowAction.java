/*
 * Toggles the main window between compact mode 1 and normal mode 0, held in the saved
 * WindowLocation.
 */
package jp.brisalor.cam.ui.swing.actions.view;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

public class CompactWindowAction extends CustomAction {

	@Override
	protected void execute(ActionEvent evt) throws Exception {
		WindowLocation l = SaveWindow.getLocation();
		int mode = l.getMode();
		// 1: コンパクト画面, 0: 通常画面
		if (mode == 1) {
			l.setMode(0);
			SaveWindow.defaultWindow();
			LatestMemberDisplayAction.latestDisplay();
		} else {
			int ret = MsgDialog.showOptionDialog(
					"コンパクト画面にすると、\nツールバーとユーザアイコンが非表示になります。\nよろしいですか？");
			if (ret == 0) {
				l.setMode(1);
				SaveWindow.compactWindow();
			}
		}
	}
}
