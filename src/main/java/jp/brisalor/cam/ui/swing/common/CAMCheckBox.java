/*
 * Check box that can show a hint icon label at its right edge, placed through a grid bag layout.
 */
package jp.brisalor.cam.ui.swing.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;

public class CAMCheckBox extends JCheckBox {

	public void setHint(String hint) {
		
		GridBagLayout gbl = new GridBagLayout();
		this.setLayout(gbl);
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.EAST;
		
	    // Each call adds another label and replaces the layout.
	    HintIconLabel hdc = new HintIconLabel(hint);
		gbl.setConstraints(hdc, gbc);
		this.add(hdc);
	}
}
