/*
 * Draws the outline of the drag rectangle. min and abs let the drag go in any direction.
 */
package jp.brisalor.cam.ui.swing.capture.tool;

import java.awt.Graphics2D;

/** 四角形 */
public class RectTool extends PaintTool {
	@Override
	protected void draw(Graphics2D g) {
		g.drawRect(Math.min(startX, endX), Math.min(startY, endY), Math.abs(endX - startX), Math.abs(endY - startY));
	}
}
