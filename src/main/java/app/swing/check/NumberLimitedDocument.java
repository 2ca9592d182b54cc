/*
 * Rejects a whole insertion unless every character is 0-9, so pasting "12a" adds nothing; null
 * text is ignored, and accepted text goes to LimitedDocument.insertString.
 */
package app.swing.check;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * 半角数字のみ、最大 limit 文字まで入力できる Document
 */
public class NumberLimitedDocument extends LimitedDocument {

	public NumberLimitedDocument(int limit) {
		super(limit);
	}

	public void insertString(int offs, String text, AttributeSet attrs) throws BadLocationException {
		// 数字以外を含む入力は受け付けない
		if (text == null || !text.matches("[0-9]*")) {
			return;
		}
		super.insertString(offs, text, attrs);
	}
}
