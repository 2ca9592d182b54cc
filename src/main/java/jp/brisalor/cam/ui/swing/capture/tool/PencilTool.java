/*
 * Freehand drawing: each drag adds a segment straight onto the image with no backup restore, so
 * all segments build up.
 */
package jp.brisalor.cam.ui.swing.capture.tool;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import jp.brisalor.cam.ui.swing.capture.ui.PaintCanvas;

/** 鉛筆(フリーハンド): 前の点から今の点へ線を足していく */
public class PencilTool extends PaintTool {
	@Override
	public void onMouseDraged(MouseEvent evt, PaintCanvas canvas) {
		if (!pressed) {
			return;
		}
		Graphics2D g = createGraphics(canvas);
		// The segment starts at the previous point, which the press set to where the press
		// happened.
		g.drawLine(endX, endY, evt.getX(), evt.getY());
		g.dispose();
		endX = evt.getX();
		endY = evt.getY();
		canvas.repaint();
	}
}
