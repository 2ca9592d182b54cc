/*
 * Toggles bold, italic, underline, red or blue text in the input pane according to the action
 * command. It reads the current state from the character at the selection start. The result is
 * applied through a toolbar helper that the action creates once and reuses.
 */
package jp.brisalor.cam.ui.swing.actions.edit;

import java.awt.Color;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import jp.brisalor.cam.ui.swing.FontStyleToolBar;

/** フォントスタイル */
public class FontStyle extends EditAction {
	
	/**
	 * Created lazily on the first call and kept after that, while its text pane is reset on every
	 * call.
	 */
	FontStyleToolBar bar = null;
	
	protected void execute(ActionEvent evt) throws Exception {
		// 属性集合インスタンスを生成
		SimpleAttributeSet simpleattr = new SimpleAttributeSet();
		// 文字属性・段落属性を共通設定
		// カーソルの位置から文字属性を取得
		int p = getInputTextPane().getSelectionStart();
		// Only the character at the selection start is read, so a selection that starts with bold
		// text is toggled to not bold.
		AttributeSet attr = ((DefaultStyledDocument) getInputTextPane().getDocument()).getCharacterElement(p).getAttributes();

		// 太字
		if (evt.getActionCommand().equals("Bold")) {
			StyleConstants.setBold(simpleattr, !StyleConstants.isBold(attr));
		}
		// 斜体
		if (evt.getActionCommand().equals("Italic")) {
			StyleConstants.setItalic(simpleattr, !StyleConstants.isItalic(attr));
		}
		// 下線
		if (evt.getActionCommand().equals("Under")) {
			StyleConstants.setUnderline(simpleattr, !StyleConstants.isUnderline(attr));
		}

		// Read for every command, though only the Red and Blue branches use it.
		Color origin = StyleConstants.getForeground(attr);
		// 赤文字
		if (evt.getActionCommand().equals("Red")) {
			Color chage = SystemColor.RED;
			// Choosing the colour already in use switches back to black, so pressing Red twice
			// turns red off again.
			if (origin.equals(chage)) {
				chage = SystemColor.BLACK;
			}
			StyleConstants.setForeground(simpleattr, chage);
		}
		// 青文字
		if (evt.getActionCommand().equals("Blue")) {
			Color chage = SystemColor.BLUE;
			if (origin.equals(chage)) {
				chage = SystemColor.BLACK;
			}
			StyleConstants.setForeground(simpleattr, chage);
		}

		// 配色は共通
		if (bar == null) {
			bar = new FontStyleToolBar();
		}

		bar.setJTextPane(getInputPanel().getJTextPane());
		// For any command other than the five above, the attribute set passed here stays empty.
		bar.setFont(simpleattr);
	}
}
