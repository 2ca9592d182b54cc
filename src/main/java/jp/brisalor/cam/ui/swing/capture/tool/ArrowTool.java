/*
 * Draws a straight line and, when the start and end differ, adds two head strokes at the end
 * point.
 */
package jp.brisalor.cam.ui.swing.capture.tool;

import java.awt.Graphics2D;

/** 矢印(終点側に矢じり) */
public class ArrowTool extends PaintTool {
	@Override
	protected void draw(Graphics2D g) {
		g.drawLine(startX, startY, endX, endY);
		// A zero-length line has no direction, so no head is drawn.
		if (startX == endX && startY == endY) {
			return;
		}
		// 矢じりは線の向きから±30度、長さは線幅の4倍(最低10)
		double angle = Math.atan2(endY - startY, endX - startX);
		// For example, width 5 gives a head length of 20.
		double len = Math.max(10, lineStroke.getLineWidth() * 4);
		for (double a : new double[] { angle + Math.PI * 5 / 6, angle - Math.PI * 5 / 6 }) {
			g.drawLine(endX, endY, endX + (int) Math.round(len * Math.cos(a)), endY + (int) Math.round(len * Math.sin(a)));
		}
	}
}
