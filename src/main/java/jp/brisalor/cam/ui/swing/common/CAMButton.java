/*
 * Button created with its label text and one error-handling action listener.
 */
package jp.brisalor.cam.ui.swing.common;

import javax.swing.JButton;

public class CAMButton extends JButton {

	public CAMButton(String name, CAMActionListener listener) {
		setText(name);
		addActionListener(listener);
	}
}
