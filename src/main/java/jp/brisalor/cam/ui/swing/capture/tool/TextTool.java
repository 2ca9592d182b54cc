/*
 * Writes one line of typed text at the clicked point instead of drawing a dragged shape.
 */
package jp.brisalor.cam.ui.swing.capture.tool;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ui.swing.capture.CamPaint;
import jp.brisalor.cam.ui.swing.capture.ui.PaintCanvas;

/** テキスト: クリック位置に入力した文字を書く */
public class TextTool extends PaintTool {
	/** 直前のクリックで文字を書いたら true (CamPaint が Undo 履歴に積む) */
	public boolean ok_action;
	private CamPaint paint;

	public TextTool(CamPaint paint) {
		this.paint = paint;
	}

	@Override
	public void onMouseClicked(MouseEvent evt, PaintCanvas canvas) {
		// pressed is never set here, so later drag and release events draw nothing.
		String text = JOptionPane.showInputDialog(paint, "テキストを入力してください。");
		// Cancel (null) or empty input leaves the image and the undo history unchanged.
		ok_action = text != null && text.length() > 0;
		if (!ok_action) {
			return;
		}
		// CamPaint は "Writing text" を2回 Undo するので、書く前と書いた後の2段を積む
		canvas.saveUndo();
		Graphics2D g = createGraphics(canvas);
		g.setFont(CAMConst.boldFont);
		// drawString places the baseline, so adding the ascent puts the top of the text at the
		// click.
		g.drawString(text, evt.getX(), evt.getY() + g.getFontMetrics().getAscent());
		g.dispose();
		canvas.saveUndo();
		canvas.repaint();
	}
}
