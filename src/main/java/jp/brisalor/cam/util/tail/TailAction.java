/*
 * Creates an IFrame with tail mode switched on, initializes and shows it, then stores the frame as
 * this action's "TailFrame" property through ObjectProperties.
 */
package jp.brisalor.cam.util.tail;

import app.util.ObjectProperties;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.ui.swing.common.action.CustomAction;

/**
 *
 * ツールメニュー　ログモニター用
 *
 */
public class TailAction extends CustomAction {


	@Override
	protected void execute(ActionEvent evt) throws Exception {
		IFrame	frame = new IFrame();
		frame.setTail(true);
		frame.initialize();
		frame.setVisible(true);

		ObjectProperties.setProperty(this, "TailFrame", frame);

	}

}
