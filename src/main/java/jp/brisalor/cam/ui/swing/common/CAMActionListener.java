/*
 * Base listener that passes each action event to onAction and hands any thrown error, checked or
 * unchecked, to ErrorHandler instead of propagating it.
 */
package jp.brisalor.cam.ui.swing.common;

import app.common.ErrorHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract  class CAMActionListener implements ActionListener {

	abstract public void onAction(ActionEvent e) throws Exception;

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			onAction(e);
		} catch (Throwable ex) {
			ErrorHandler.dispose(ex);
		}
	}
}
