/*
 * Clickable help icon that shows its fixed message in an info dialog, anchored to the label, on
 * every click.
 */
package jp.brisalor.cam.ui.swing.common;

import app.swing.component.ClickableLabel;

import images.ImageRegistry;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

public class HelpIconLabel extends ClickableLabel {
	public HelpIconLabel(final String msg) {
		setIcon(ImageRegistry.getImageIcon("help.gif"));
		this.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent evt){
				MsgDialog.showInfoMessage(HelpIconLabel.this, msg);
			}
		});
	}
}
