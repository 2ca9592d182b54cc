/*
 * Draws a straight line from the press point to the current point.
 */
package jp.brisalor.cam.ui.swing.capture.tool;

import java.awt.Graphics2D;

/** 直線 */
public class LineTool extends PaintTool {
	@Override
	protected void draw(Graphics2D g) {
		g.drawLine(startX, startY, endX, endY);
	}
}
