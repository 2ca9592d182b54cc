/*
 * Shared stroke handling for the drawing tools: subclasses override draw for a shape, or override
 * the mouse handlers for other behavior. Calls must come in press, drag, release order, because
 * drag does nothing until press sets pressed and the backup image.
 */
package jp.brisalor.cam.ui.swing.capture.tool;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import jp.brisalor.cam.ui.swing.capture.ui.PaintCanvas;

/**
 * ペイントツールの共通処理. 座標は CamPaint が画像座標に直したもの.
 * 押下で元画像を退避し、ドラッグ毎に元画像へ戻して始点～現在点の図形を描く.
 */
public abstract class PaintTool {
	/**
	 * Default width is 5, with round caps and joins.
	 */
	protected BasicStroke lineStroke = new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	/** 始点・終点(PhotoCapture が選択範囲の表示に読む) */
	public int startX, startY, endX, endY;
	/** 押下時の画像(描画前) */
	protected BufferedImage backupImage;
	/** 押下から放すまで true */
	protected boolean pressed;

	public void setLineStroke(int lineWidth) {
		setLineStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
	}

	public void setLineStroke(BasicStroke stroke) {
		lineStroke = stroke;
	}

	/** マウス押下 */
	public void onMouseClicked(MouseEvent evt, PaintCanvas canvas) {
		canvas.saveUndo();
		// The snapshot is taken after saveUndo, so each drag can rebuild the picture without
		// earlier previews.
		backupImage = canvas.copyImage();
		startX = endX = evt.getX();
		startY = endY = evt.getY();
		pressed = true;
	}

	public void onMouseDraged(MouseEvent evt, PaintCanvas canvas) {
		// Drags before a press, or after a release, are ignored.
		if (!pressed) {
			return;
		}
		endX = evt.getX();
		endY = evt.getY();
		// Putting back the pre-press pixels erases the last preview, so only the newest shape
		// stays on the image.
		canvas.main_image.setData(backupImage.getRaster());
		Graphics2D g = createGraphics(canvas);
		draw(g);
		g.dispose();
		canvas.repaint();
	}

	public void onMouseReleaseed(MouseEvent evt, PaintCanvas canvas) {
		// Release draws the final shape at the release point before it ends the stroke.
		onMouseDraged(evt, canvas);
		pressed = false;
	}

	/** 始点(startX,startY)～終点(endX,endY)の図形を描く */
	protected void draw(Graphics2D g) {
	}

	protected Graphics2D createGraphics(PaintCanvas canvas) {
		Graphics2D g = canvas.main_image.createGraphics();
		g.setColor(canvas.line_color);
		g.setStroke(lineStroke);
		return g;
	}
}
