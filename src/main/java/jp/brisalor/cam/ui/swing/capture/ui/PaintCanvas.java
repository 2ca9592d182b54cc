/*
 * Holds an editable ARGB copy of the captured image, an undo and redo history of whole-image
 * snapshots, and the zoom used to paint the image inside a scroll pane. Tools draw straight into
 * main_image and call saveUndo before they change it. Undo and redo swap main_image with stored
 * snapshots. setZoom resizes the view and keeps the scroll position in proportion.
 */
package jp.brisalor.cam.ui.swing.capture.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * キャプチャ画像の描画面. 画像(main_image)に直接描き込み、拡大率(zoom)で表示する.
 * マウスイベントは pictureScrollPane で受ける(CamPaint が画像座標に直してツールへ渡す).
 */
@SuppressWarnings("serial")
public class PaintCanvas extends JPanel {
	/** Undoで保持する画像の数(CamPaintの履歴20件、テキストは2段分) */
	private static final int MAX_UNDO = 40;

	public JScrollPane pictureScrollPane;
	/** CamPaint の undo/redo 履歴の添字. レイヤーは0のみ */
	public int currentLayer = 0;
	/** 画像のサイズ */
	public int width, height;
	/** 描画中の画像 */
	public BufferedImage main_image;
	/** ツールが描く線の色 */
	public Color line_color = Color.red;
	private double zoom = 1.0;
	private double oldZoom = 1.0;
	/**
	 * In both lists the newest snapshot is at the end.
	 */
	private LinkedList<BufferedImage> undoList = new LinkedList<BufferedImage>();
	private LinkedList<BufferedImage> redoList = new LinkedList<BufferedImage>();
	// 画像を拡大率で描く(リスナーを持たないので、マウスイベントはスクロールペインに届く)
	private JComponent picture = new JComponent() {
		@Override
		protected void paintComponent(Graphics g) {
			if (main_image != null) {
				// The image is scaled only when painted, so main_image stays at full size and
				// tools work in image pixels.
				g.drawImage(main_image, 0, 0, (int) (width * zoom), (int) (height * zoom), null);
			}
		}
	};

	public PaintCanvas(int width, int height) {
		this.width = width;
		this.height = height;
		setLayout(new BorderLayout());
		pictureScrollPane = new JScrollPane(picture);
		// 枠があるとイベント座標がずれるため無し
		pictureScrollPane.setBorder(null);
		add(pictureScrollPane, BorderLayout.CENTER);
		picture.setPreferredSize(new Dimension(width, height));
		setPreferredSize(new Dimension(width, height));
	}

	public void setLeftColor(Color color) {
		line_color = color;
	}

	/** 描画用にARGBの複製を持つ */
	public void setBufferedImage(BufferedImage image) {
		width = image.getWidth();
		height = image.getHeight();
		// Drawing the source into a new image means later edits never change the caller's image.
		main_image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = main_image.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		// Reapplies the current zoom so the view size follows the new image size.
		setZoom(zoom);
	}

	/** 描画後の画像 */
	public BufferedImage getBufferedImage() {
		return main_image;
	}

	/** 現在の画像の複製 */
	public BufferedImage copyImage() {
		// copyData gives a separate raster, so later drawing on main_image leaves this copy
		// unchanged.
		return new BufferedImage(main_image.getColorModel(), main_image.copyData(null), main_image.isAlphaPremultiplied(), null);
	}

	/** 描画前に呼ぶ: 今の画像を履歴に積み、Redoを捨てる */
	public void saveUndo() {
		undoList.add(copyImage());
		// The oldest snapshot is dropped once the count passes MAX_UNDO.
		if (undoList.size() > MAX_UNDO) {
			undoList.removeFirst();
		}
		// Any new edit throws away the redo branch.
		redoList.clear();
	}

	public void undo() {
		if (undoList.isEmpty()) {
			return;
		}
		// The current image object itself moves to the redo list, not a copy. Undo on an empty
		// history does nothing.
		redoList.add(main_image);
		main_image = undoList.removeLast();
		repaint();
	}

	/** @return やり直す内容が無ければ false */
	public boolean redo() {
		if (redoList.isEmpty()) {
			return false;
		}
		// Redo is the mirror of undo: the current image returns to the undo list.
		undoList.add(main_image);
		main_image = redoList.removeLast();
		repaint();
		return true;
	}

	public double getZoom() {
		return zoom;
	}

	public void setOldZoom(double oldZoom) {
		this.oldZoom = oldZoom;
	}

	/** 拡大率を変え、表示位置を前の拡大率(oldZoom)からの比で合わせる */
	public void setZoom(double zoom) {
		this.zoom = zoom;
		// For example, an 800x600 image at zoom 1.5 gets a 1200x900 view.
		Dimension d = new Dimension((int) (width * zoom), (int) (height * zoom));
		picture.setPreferredSize(d);
		JViewport viewport = pictureScrollPane.getViewport();
		Point p = viewport.getViewPosition();
		viewport.setViewSize(d);
		// The position scales by zoom/oldZoom: x 200 going from zoom 1 to 2 becomes 400. oldZoom
		// is not updated here, so the caller must set it first.
		viewport.setViewPosition(new Point((int) (p.x * zoom / oldZoom), (int) (p.y * zoom / oldZoom)));
		pictureScrollPane.revalidate();
		repaint();
	}
}
