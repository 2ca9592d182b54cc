/*
 * Checks each insertion before passing it to LimitedDocument.insertString: text with any character
 * outside ASCII letters and digits is dropped whole, so pasting "ab-c" inserts nothing.
 */
package app.swing.check;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * 半角英数字のみ、最大 limit 文字まで入力できる Document（パスワード用）
 */
public class HankakuEisuLimitedDocument extends LimitedDocument {

	public HankakuEisuLimitedDocument(int limit) {
		super(limit);
	}

	public void insertString(int offs, String text, AttributeSet attrs) throws BadLocationException {
		// 半角英数字以外を含む入力は受け付けない
		if (text == null || !text.matches("[0-9A-Za-z]*")) {
			return;
		}
		super.insertString(offs, text, attrs);
	}
}
