/*
 * Clickable hint icon that shows its fixed message in an info dialog on each click; any label text
 * is drawn to the left of the icon.
 */
package jp.brisalor.cam.ui.swing.common;

import app.swing.component.ClickableLabel;

import images.ImageRegistry;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingConstants;

import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

public class HintIconLabel extends ClickableLabel {

	public HintIconLabel(String msg) {
		setIcon(ImageRegistry.getImageIcon("quickassist.gif"));
		setHorizontalTextPosition(SwingConstants.LEFT);
		this.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent evt){
				MsgDialog.showInfoMessage(HintIconLabel.this, msg);
			}
		});
	}
}
