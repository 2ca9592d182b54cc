/*
 * Borderless, non-focusable Swing button that sets its own size, tooltip and optional classpath
 * icon, then adds itself to the given panel.
 */
package jp.brisalor.cam.ui.swing.capture.ui;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class Button extends JButton {
	public Button(JPanel parent, String iconName, String toolTip, int width, int height){
		setPreferredSize(new Dimension(width, height));
		setMargin(new Insets(2, 2, 2, 2));
		setToolTipText(toolTip);
		
		if(iconName != null) {
			setIcon(new ImageIcon(getClass().getResource("/images/" + iconName)));
		}

		// The caller never adds the button itself, so the parent must not be null.
		parent.add(this);
		setBorder(null);
		setFocusable(false);
	}
	
}
