/*
 * Steps the canvas zoom through the levels 1, 1.5 and 2, one level per click.
 */
package jp.brisalor.cam.ui.swing.capture.tool;

import java.awt.event.MouseEvent;

import jp.brisalor.cam.ui.swing.capture.ui.PaintCanvas;

/** 拡大: クリックで一段拡大、右クリックで一段縮小(100%,150%,200%) */
public class ZoomTool extends PaintTool {
	private static final double[] ZOOMS = { 1, 1.5, 2 };

	@Override
	public void onMouseClicked(MouseEvent evt, PaintCanvas canvas) {
		int i = 0;
		// Finds the first level that is not below the current zoom. For example, zoom 1.5 gives
		// index 1, then a left click moves to 2 and a right click to 1.
		while (i < ZOOMS.length - 1 && ZOOMS[i] < canvas.getZoom()) {
			i++;
		}
		i = evt.getButton() == MouseEvent.BUTTON3 ? Math.max(0, i - 1) : Math.min(ZOOMS.length - 1, i + 1);
		// The old zoom is stored first so that setZoom can scale the scroll position by the ratio.
		canvas.setOldZoom(canvas.getZoom());
		canvas.setZoom(ZOOMS[i]);
		canvas.repaint();
	}
}
