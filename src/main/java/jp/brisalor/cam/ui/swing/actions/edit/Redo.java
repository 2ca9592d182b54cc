/*
 * Redoes the last undone edit through the input panel's UndoManager, the same one Undo uses; when
 * there is nothing to redo, the exception is ignored.
 */
package jp.brisalor.cam.ui.swing.actions.edit;

import java.awt.event.ActionEvent;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.UndoManager;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;

/** やり直し */
public class Redo extends CustomAction {

	protected void execute(ActionEvent evt) throws Exception {
		UndoManager undoManager = Main.getInstance().inputPanel.undoManager;
		try {
			undoManager.redo();
		} catch (CannotRedoException cue) {
		}
	}
}
