/*
 * Replaces the input pane's selection with clipboard text, or inserts it at the caret when nothing
 * is selected. Empty clipboard text or any exception leaves the pane unchanged.
 */
package jp.brisalor.cam.ui.swing.actions.edit;

import app.util.StringUtil;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;

/** 貼り付け */
public class Paste extends EditAction {

	protected void execute(ActionEvent evt) throws Exception {
		try {
			String str = getClipboadString();
			if (StringUtil.isExist(str)) {
				JEditorPane pane = this.getInputTextPane();
				pane.replaceSelection(str);
			}
		} catch (Exception ex) {
		}

	}
}
