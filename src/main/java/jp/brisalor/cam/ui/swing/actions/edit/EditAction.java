/*
 * Base for edit actions: gives subclasses the main window's input editor and input panel, the
 * clipboard text, and the selection in the active message tab, each looked up at call time via
 * Main or UIUtils.
 */
package jp.brisalor.cam.ui.swing.actions.edit;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JEditorPane;

import jp.brisalor.cam.ui.swing.InputPanel;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.ClipboardUtil;

public abstract class EditAction extends CustomAction {

	/**
	 * 入力テキストエリアを取得します。
	 */
	protected JEditorPane getInputTextPane() {
		JEditorPane pane = Main.getInstance().getInputPanel().getJTextPane();
		return pane;
	}

	protected InputPanel getInputPanel() {
		InputPanel pane = Main.getInstance().inputPanel;
		return pane;
	}

	protected String getClipboadString() throws UnsupportedFlavorException,
			IOException {
		return ClipboardUtil.getClipboadString();
	}

	/**
	 * Returns the selected text with each line trimmed and ended by "\n", or "" when nothing is
	 * selected.
	 */
	protected String getMessageSelectedText() {
		MessagePanel panel = UIUtils.getActiveRightTabPane();
		String select = panel.refJTextPane().getSelectedText();
		if (select == null) {
			return "";
		}
		// Example: " a\r\n b " splits into " a" and " b ", giving "a\nb\n".
		String[] elements = select.split("\n|\r\n");
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < elements.length; i++) {
			buff.append(elements[i].trim() + "\n");
		}
		return buff.toString();
	}

}
