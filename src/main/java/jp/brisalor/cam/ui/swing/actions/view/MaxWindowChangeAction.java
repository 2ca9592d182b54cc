/*
 * Toggles the main frame between maximized and normal size.
 */
package jp.brisalor.cam.ui.swing.actions.view;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;

public class MaxWindowChangeAction extends CustomAction {

	protected void execute(ActionEvent evt) throws Exception {
		int state = Application.getMainWindow().getExtendedState();
		// Only an exact MAXIMIZED_BOTH counts; a window maximized only horizontally, or iconified
		// while maximized, is maximized rather than restored.
		boolean isMaximum = state == Frame.MAXIMIZED_BOTH;
		if (isMaximum) {
			Main.getInstance().setExtendedState(Frame.NORMAL);
		} else {
			Main.getInstance().setExtendedState(Frame.MAXIMIZED_BOTH);
		}
	}
}
