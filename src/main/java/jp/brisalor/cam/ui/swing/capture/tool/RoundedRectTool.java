/*
 * Works like the rectangle tool, but rounds the corners with a 20-pixel arc width and height.
 */
package jp.brisalor.cam.ui.swing.capture.tool;

import java.awt.Graphics2D;

/** 角丸四角形 */
public class RoundedRectTool extends PaintTool {
	@Override
	protected void draw(Graphics2D g) {
		g.drawRoundRect(Math.min(startX, endX), Math.min(startY, endY), Math.abs(endX - startX), Math.abs(endY - startY), 20, 20);
	}
}
