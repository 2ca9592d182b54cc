/*
 * Tests drawing tools directly against a PaintCanvas holding a 60x50 white image, calling the tool
 * handlers with synthetic MouseEvents instead of going through Swing. Each test gets a fresh
 * canvas with red as the left colour and zoom 1.0. Pixel checks cover the whole image, so any
 * stray pixel, such as one left by an intermediate drag shape, fails.
 */
package jp.brisalor.cam.ui.swing.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jp.brisalor.cam.ui.swing.capture.tool.LineTool;
import jp.brisalor.cam.ui.swing.capture.tool.PaintTool;
import jp.brisalor.cam.ui.swing.capture.tool.RectTool;
import jp.brisalor.cam.ui.swing.capture.tool.ZoomTool;
import jp.brisalor.cam.ui.swing.capture.ui.PaintCanvas;

/** 描画ツールとキャンバス: 描いた画素、Undo/Redo、拡大率 */
class PaintCanvasTest {
	static final int W = 60, H = 50;
	static final int WHITE = Color.white.getRGB(), RED = Color.red.getRGB();
	PaintCanvas canvas;

	@BeforeEach
	void setUp() {
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				image.setRGB(x, y, WHITE);
			}
		}
		canvas = new PaintCanvas(W, H);
		canvas.setLeftColor(Color.red);
		canvas.setBufferedImage(image);
		canvas.setZoom(1.0);
	}

	MouseEvent event(int id, int x, int y, int button) {
		return new MouseEvent(canvas, id, 0L, 0, x, y, 1, false, button);
	}

	/** 押下 → 途中のドラッグ → 放す (途中の図形は残らないこと) */
	void drag(PaintTool tool, int x1, int y1, int x2, int y2) {
		tool.onMouseClicked(event(MouseEvent.MOUSE_PRESSED, x1, y1, MouseEvent.BUTTON1), canvas);
		// The drag goes to (55,45), away from both end points; any shape kept from it adds red
		// pixels that assertPixels rejects.
		tool.onMouseDraged(event(MouseEvent.MOUSE_DRAGGED, 55, 45, 0), canvas);
		tool.onMouseReleaseed(event(MouseEvent.MOUSE_RELEASED, x2, y2, MouseEvent.BUTTON1), canvas);
	}

	static boolean onRect(int x, int y) {
		// Outline of the rectangle from (10,10) to (30,20) at 1px stroke: both horizontal edges
		// and both vertical edges, ends included.
		return (x >= 10 && x <= 30 && (y == 10 || y == 20)) || (y >= 10 && y <= 20 && (x == 10 || x == 30));
	}

	static boolean onLine(int x, int y) {
		// Horizontal line at y 40 from x 5 to 45, ends included.
		return y == 40 && x >= 5 && x <= 45;
	}

	void assertPixels(boolean rect, boolean line) {
		BufferedImage img = canvas.getBufferedImage();
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				boolean painted = (rect && onRect(x, y)) || (line && onLine(x, y));
				// The message names the first pixel that is wrong.
				assertEquals(painted ? RED : WHITE, img.getRGB(x, y), "pixel " + x + "," + y);
			}
		}
	}

	void drawRectAndLine() {
		RectTool rect = new RectTool();
		rect.setLineStroke(1);
		drag(rect, 30, 20, 10, 10); // 右下から左上へ
		LineTool line = new LineTool();
		line.setLineStroke(1);
		drag(line, 5, 40, 45, 40);
	}

	@Test
	void undoRestoresAndRedoReplays() {
		drawRectAndLine();
		// Undo takes steps back in reverse order of drawing: the line goes first, then the
		// rectangle.
		canvas.undo();
		assertPixels(true, false);
		canvas.undo();
		assertPixels(false, false);
		// redo returns true while a step is left to replay and false once both are reapplied.
		assertTrue(canvas.redo());
		assertTrue(canvas.redo());
		assertPixels(true, true);
		assertFalse(canvas.redo());
	}

	@Test
	void zoomChangesScale() {
		assertEquals(1.0, canvas.getZoom());
		ZoomTool zoom = new ZoomTool();
		// Each left press steps zoom up, 1.0 to 1.5 to 2.0; a right press steps it back down.
		zoom.onMouseClicked(event(MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1), canvas);
		assertEquals(1.5, canvas.getZoom());
		zoom.onMouseClicked(event(MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1), canvas);
		assertEquals(2.0, canvas.getZoom());
		// At 2.0 the view's preferred size is 120x100, twice the image.
		assertEquals(new Dimension(2 * W, 2 * H), canvas.pictureScrollPane.getViewport().getView().getPreferredSize());
		zoom.onMouseClicked(event(MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON3), canvas);
		assertEquals(1.5, canvas.getZoom());
		assertPixels(false, false); // 拡大は画像を変えない
	}
}
