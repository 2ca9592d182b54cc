/*
 * Cuts the input pane's selection to the clipboard using the editor pane's own cut.
 */
package jp.brisalor.cam.ui.swing.actions.edit;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;

/** カット */
public class Cut extends EditAction {

	protected void execute(ActionEvent evt) throws Exception {
		JEditorPane pane = this.getInputTextPane();
		pane.cut();
	}
}
