/*
 * Undoes the last edit through the input panel's UndoManager, the same one Redo uses. When nothing
 * can be undone, it logs the exception at CONFIG level and otherwise ignores it.
 */
package jp.brisalor.cam.ui.swing.actions.edit;

import app.common.ErrorHandler;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;

/** 元に戻す */
public class Undo extends CustomAction {
	private static final Logger logger = Logger.getLogger(Undo.class.getName());

	protected void execute(ActionEvent evt) throws Exception {
		UndoManager undoManager = Main.getInstance().inputPanel.undoManager;
		try {
			undoManager.undo();
		} catch (CannotUndoException cue) {
			logger.config("ActionEvent - 編集不可=" + ErrorHandler.toString(cue));
		}
	}
}
