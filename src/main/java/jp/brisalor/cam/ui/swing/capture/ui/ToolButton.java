/*
 * Button that runs a caller-supplied listener on click, defaulting to 48 by 28 pixels when no size
 * is given.
 */
package jp.brisalor.cam.ui.swing.capture.ui;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class ToolButton extends Button {
	public ToolButton(JPanel parent, String iconName, String toolTip, ActionListener listener) {
		this(parent, iconName, toolTip, listener, 48, 28);
	}
	public ToolButton(JPanel parent, String iconName, String toolTip, ActionListener listener, int width, int height) {
		super(parent, iconName, toolTip, width, height);
		addActionListener(listener);
	}
}
