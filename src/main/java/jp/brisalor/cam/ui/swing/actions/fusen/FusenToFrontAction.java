/*
 * Brings every sticky note window to the front by calling Fusen.allVisible with true.
 */
package jp.brisalor.cam.ui.swing.actions.fusen;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.ui.swing.Fusen;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;

/**
 * 付箋を全部最前面に移動する.
 */
public class FusenToFrontAction extends CustomAction {

	protected void execute(ActionEvent evt) throws Exception {
		Fusen.allVisible(true);
	}

}
