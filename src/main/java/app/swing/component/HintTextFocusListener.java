/*
 * Uses the field's starting text as a grey placeholder. Focus gain clears the text only while it
 * still equals the hint. Focus loss restores the hint when the field is empty.
 */
package app.swing.component;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/**
 * 空欄で未フォーカスのテキストフィールドに灰色のヒントを表示する。
 * 生成時にフィールドに入っている文字列をヒントとする。
 */
public class HintTextFocusListener implements FocusListener {
	private final JTextField field;
	private final String hint;
	private final Color foreground;

	public HintTextFocusListener(JTextField field) {
		this.field = field;
		this.hint = field.getText();
		this.foreground = field.getForeground();
		field.setForeground(Color.GRAY);
	}

	public void focusGained(FocusEvent e) {
		if (hint.equals(field.getText())) {
			field.setText("");
		}
		field.setForeground(foreground);
	}

	public void focusLost(FocusEvent e) {
		if (field.getText().length() == 0) {
			field.setForeground(Color.GRAY);
			field.setText(hint);
		}
	}
}
