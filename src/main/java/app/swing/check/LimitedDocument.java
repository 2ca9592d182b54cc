/*
 * Swing document that caps total length and accepts an insert only when the StringUtil checks find
 * nothing to reject, storing the text upper-cased. Rejected inserts are dropped whole.
 */
package app.swing.check;

import app.util.StringUtil;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LimitedDocument extends PlainDocument {

	static final String str = ""; //$NON-NLS-1$
	protected int limit;

	public LimitedDocument(int limit) {
		this.limit = limit;
	}

	public void insertString(int offs, String text, AttributeSet attrs) throws BadLocationException {
		if (text == null)
			return;

		// With limit 8 and 6 chars present, pasting 3 gives 9, so the paste is refused with a
		// beep.
		if ((text.length() + getLength()) > limit) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}

		// 非ASCII文字や半角記号等を含む入力は受け付けない
		String ret = StringUtil.extractNOT_ASCII(text);
		// Unlike the length check, a rejected character gives no beep.
		if (StringUtil.isExist(ret)) {
			return;
		}

		ret = StringUtil.extractHAN_EI_KIGOU(text);
		if (StringUtil.isExist(ret)) {
			return;
		}

		super.insertString(offs, text.toUpperCase(), attrs);
	}

	/**
	 * フィールドに設定される最大文字数を設定します
	 *
	 * @param limit
	 */
	public void setLimit(int limit) {
		// Only later inserts see the new limit; text already present is not trimmed.
		this.limit = limit;
	}
}
