/*
 * Draws the ellipse that fits the drag rectangle, whichever way the drag goes.
 */
package jp.brisalor.cam.ui.swing.capture.tool;

import java.awt.Graphics2D;

/** 楕円 */
public class EllipseTool extends PaintTool {
	@Override
	protected void draw(Graphics2D g) {
		g.drawOval(Math.min(startX, endX), Math.min(startY, endY), Math.abs(endX - startX), Math.abs(endY - startY));
	}
}
