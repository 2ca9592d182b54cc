/*
 * Fixed 36 by 16 button with an empty tooltip that picks a line width by passing its width and
 * itself to CamPaint.i.changeLineStrokeAction.
 */
package jp.brisalor.cam.ui.swing.capture.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import jp.brisalor.cam.ui.swing.capture.CamPaint;

public class LineButton extends Button{
	public int lineWidth;
	
	public LineButton(JPanel parent, String iconPath, int lineWidth){
		super(parent, iconPath, "", 36, 16);
		this.lineWidth = lineWidth;
		addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				// Uses the captured constructor argument, so later changes to the lineWidth field
				// do not change the width sent.
				CamPaint.i.changeLineStrokeAction(lineWidth, (JButton)evt.getSource());
			}
		});
	}
}
