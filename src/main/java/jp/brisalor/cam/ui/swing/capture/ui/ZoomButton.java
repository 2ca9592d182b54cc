/*
 * Text button in the zoom panel that, when pressed, switches the canvas to its fixed zoom factor
 * and moves the zoom highlight to itself.
 */
package jp.brisalor.cam.ui.swing.capture.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import jp.brisalor.cam.ui.swing.capture.CamPaint;

public class ZoomButton extends Button{
	public ZoomButton(JPanel parent,String textName,double zoomSize){
			super(parent,null,"",42,16);
			this.setText(textName);
			// 押されたボタンの倍率に切り替える
			this.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					// The old zoom must be saved before setZoom overwrites it.
					// CamPaint.currentZoom must already be non-null, and the new selection is
					// highlighted in the current drawing colour.
					CamPaint.i.canvas.setOldZoom(CamPaint.i.canvas.getZoom());
					CamPaint.i.canvas.setZoom(zoomSize);
					CamPaint.i.canvas.repaint();
					CamPaint.currentZoom.setBackground(Color.lightGray);
					CamPaint.currentZoom = (JButton)evt.getSource();
					CamPaint.currentZoom.setBackground(CamPaint.currentColor);
				}
			});
	}
}
