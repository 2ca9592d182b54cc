/*
 * Quotes the message pane's selected text into the input panel after dropping one leading \r\n; an
 * empty selection does nothing.
 */
package jp.brisalor.cam.ui.swing.actions.edit;

import app.util.StringUtil;

import java.awt.event.ActionEvent;

/** 範囲選択を引用 */
public class SelectQuotation extends EditAction {

	protected void execute(ActionEvent evt) throws Exception {
		String select = getMessageSelectedText();
		if (!StringUtil.isExist(select)) {
			return;
		}

		if (select.startsWith("\r\n")) {
			select = select.replaceFirst("\r\n", "");
		}
		
		getInputPanel().writeQuotation(select);
	}

	/**
	 * A standalone check of replaceFirst: only the \r is removed, so it prints "11" and "aaa" on
	 * separate lines.
	 */
	public static void main(String[] args) {
		String select = "11\r\naaa";
		select = select.replaceFirst("\r", "");
		System.out.println(select);
	}
}
