/*
 * Freezes the current screen into an image and shows it full-screen in an undecorated frame, where
 * the user drags a rectangle to pick the area to capture. The drag listener builds the rectangle
 * as a polygon, which paint outlines and fills translucently. On release, the rectangle is clipped
 * to the frozen image and the sub-image is cut out. The frame is then cleaned, and the image goes
 * to the CaptureDialog method chosen by captureType. createDialog must run before the first mouse
 * press, since the press and release handlers call the dialog.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.swing.util.ComponentUtil;
import app.util.RuntimeUtils;

import images.ImageRegistry;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

/**
 * スクリーンショットの範囲を選択する画面
 * <br>
 */
public class CaptureFrame extends javax.swing.JFrame {

	/**
	 * Self-reference set in initialize and passed to the dialog; clean() disposes the frame
	 * through it and then nulls it.
	 */
	public CaptureFrame frame;//倉庫
	/**
	 * Source-over at 10% opacity, used for the fill inside the selection outline.
	 */
	private java.awt.AlphaComposite alcomp = java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.1f);
	private java.awt.Polygon polygon = new java.awt.Polygon();
	private javax.swing.JPanel jContentPane = null;
	/**
	 * First corner of the drag; while it is null, paint draws only the screenshot.
	 */
	private java.awt.Point srcPoint = null;
	private CaptureDialog dialog = null;
	private JLabel imgLabel = null;
	/**
	 * Picks which CaptureDialog method receives the image in mouseReleased.
	 */
	private int captureType = CAPTURE_NORMAL;
	public static final int CAPTURE_NORMAL = 0;
	public static final int CAPTURE_COPY = 1;
	public static final int CAPTURE_FUSEN = 2;

	/**
	 * 対象の範囲を表示するためのダイアログインスタンス
	 */
	public void createDialog() {
		dialog = new CaptureDialog();
		dialog.initialize();
		dialog.setVisible(true);
		dialog.toFront();
		// Passes this frame so the dialog can clean it up when it closes or receives the capture.
		dialog.setFrame(frame);
	}

	/**
	 * This is the default constructor
	 */
	public CaptureFrame() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 *
	 * @return void
	 */
	private void initialize() {
		try {
			frame = this;
			this.setResizable(false);
			ComponentUtil.setEscapeCanselAction(this);
			this.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR));
			this.setIconImage(ImageRegistry.getImage("capture.gif"));
			this.setContentPane(getJContentPane());
			// Closing this frame through the window system disposes only this frame.
			this.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
			this.setUndecorated(true);
			this.setExtendedState(java.awt.Frame.MAXIMIZED_BOTH);
			this.setTitle("キャプチャする範囲をマウスで選択してください。");

			// The screen is grabbed during construction, before this frame can be shown, so the
			// image holds only what was on screen already.
			java.awt.Robot robot = new java.awt.Robot();
			// Bounds of the screen this frame belongs to; the frame is placed exactly over them so
			// image and mouse coordinates line up.
			java.awt.Rectangle bounds = getGraphicsConfiguration().getBounds();
			java.awt.image.BufferedImage image = robot.createScreenCapture(bounds);

			this.setBounds(bounds);
			imgLabel = new JLabel(new ImageIcon(image));
			this.getContentPane().add(imgLabel);

			this.addMouseMotionListener(new MotionAdap());
			this.addMouseListener(new MouseAdap());

			if (RuntimeUtils.isJava15Above()) {
				frame.setAlwaysOnTop(true);
			}
		} catch (java.awt.AWTException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private javax.swing.JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new javax.swing.JPanel();
			jContentPane.setLayout(new java.awt.BorderLayout());
		}
		return jContentPane;
	}

	public void paint(java.awt.Graphics g) {
		super.paint(g);
		if (srcPoint == null)
			return;
		java.awt.Graphics2D g2d = (Graphics2D) g;
		g2d.setColor(java.awt.SystemColor.activeCaption);

		g2d.drawPolygon(polygon);
		// The outline is drawn opaque before the 10% composite is set, so only the fill is
		// translucent.
		g2d.setComposite(alcomp);

		try {
			// An IllegalPathStateException from the fill is ignored, and the paint ends there.
			g2d.fillPolygon(polygon);
		} catch (java.awt.geom.IllegalPathStateException e) {
		}
	}

	/**
	 * マウスでドラッグされた時に呼び出される
	 */
	private final class MotionAdap extends MouseMotionAdapter {
		public void mouseDragged(MouseEvent e) {

			// Unless the press already set it, the first drag event fixes the start point, and
			// later drags only move the opposite corner.
			if (srcPoint == null) {
				srcPoint = e.getPoint();
			}

			Point destPoint = e.getPoint();
			polygon.reset();
			polygon.addPoint(srcPoint.x, srcPoint.y);
			polygon.addPoint(destPoint.x, srcPoint.y);
			polygon.addPoint(destPoint.x, destPoint.y);
			polygon.addPoint(srcPoint.x, destPoint.y);
			repaint();
		}
	}

	/**
	 * ドラッグ後、マウスが離された時に
	 */
	private class MouseAdap extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			// When RuntimeUtils.isWindowsVist() is true, the start point is taken at the press
			// instead of at the first drag. The dialog is then sent behind so it does not cover
			// the selection.
			if (srcPoint == null && RuntimeUtils.isWindowsVist()) {
				srcPoint = e.getPoint();
			}
			dialog.toBack();
			repaint();
		}
		public void mouseReleased(MouseEvent e) {
			try {
				if (srcPoint == null) {
					return;
				}
				// The +1 includes the release pixel: a drag from (10,10) to (10,10) gives a 1 by 1
				// area, while a drag leftward or upward gives a width or height of zero or less.
				java.awt.Rectangle bounds =
					new java.awt.Rectangle(
						srcPoint.x,
						srcPoint.y,
						e.getX() - srcPoint.x + 1,
						e.getY() - srcPoint.y + 1);

				// Rejects right-to-left or bottom-to-top drags and resets the state so a new drag
				// can start.
				if (bounds.width <= 0 || bounds.height <= 0) {
					MsgDialog.showInfoMessage("キャプチャする範囲は「左上から右下」へマウスをドラッグしてください。");
					srcPoint = null;
					polygon.reset();
					repaint();
					return;
				}

				java.awt.image.BufferedImage frozenImage =
					(java.awt.image.BufferedImage) ((ImageIcon) imgLabel.getIcon()).getImage();
				// Clips to the frozen image, so releasing past its edge still cuts a valid
				// sub-image.
				bounds = bounds.intersection(new java.awt.Rectangle(frozenImage.getWidth(), frozenImage.getHeight()));
				java.awt.image.BufferedImage captureImage =
					frozenImage.getSubimage(bounds.x, bounds.y, bounds.width, bounds.height);

				// The frame is cleaned before the dialog gets the image; getSubimage shares the
				// frozen image's pixel data, which stays reachable through captureImage.
				clean();

				switch (captureType) {
					case CAPTURE_NORMAL :
						dialog.addCapImage(captureImage);
						break;
					case CAPTURE_COPY :
						dialog.addCapCopy(captureImage);
						// Copy and note modes dispose the dialog themselves, so the reference is
						// dropped; normal mode keeps it for the preview.
						dialog = null;
						break;
					case CAPTURE_FUSEN :
						dialog.addCapFusen(captureImage);
						dialog = null;
						break;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 画面を閉じて保持しているリソースを解放する
	 */
	public void clean() {
		// Detaches the screenshot label before disposing, then nulls every field. Because srcPoint
		// is null again, a later paint returns before it would reach the nulled polygon.
		if (frame != null) {
			frame.setVisible(false);
			try {
				frame.getContentPane().remove(imgLabel);
			} catch (Exception ex) {
			}
			frame.dispose();
		}
		imgLabel = null;
		alcomp = null;
		polygon = null;
		this.jContentPane = null;
		this.srcPoint = null;
		this.frame = null;
	}

	/**
	 * Capture Type を指定する
	 * @param captureType
	 */
	public void setCaptureType(int captureType) {
		this.captureType = captureType;
	}

}
