/*
 * Shows an image file in one shared window that is created on first use, shrinking images taller
 * than the screen and sizing the window from the image. The window hides when it loses focus, on
 * Escape, or on a left click on the image; clearing the icon on deactivation or click drops the
 * label's reference to the image. An overlay bar copies the shown image to the system clipboard or
 * opens the last shown path in CamPaint. Every field is static, so callers go through show, and
 * each call replaces the previous image.
 */
package jp.brisalor.cam.ui.swing.common;

import app.swing.util.ComponentUtil;
import app.swing.util.ImageUtil;
import app.util.RuntimeUtils;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;

import jp.brisalor.cam.ui.swing.capture.CamPaint;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;

public class ImageViewer extends JFrame {
	private static ImageViewer frame;
	private static JLabel imageLable;
	/**
	 * Bounds of the frame's graphics configuration, read once when the frame is created;
	 * graphicsMaxX and graphicsMaxY are its right and bottom edges in virtual-screen coordinates.
	 */
	private static Rectangle graphicsRc;
	private static int graphicsMaxY;
	private static int graphicsMaxX;
	/**
	 * The last path passed to show; the paint button opens this path.
	 */
	private static String imageUrl;

	public static void show(String url) {
		imageUrl = url;
		// ImageIcon's String constructor treats url as a file name.
		ImageIcon image = new ImageIcon(url, "");
		if (frame == null) {
			createImageViewer();
		}
		int imageH = image.getIconHeight();
		int imageW = image.getIconWidth();
		// Images taller than the screen bottom minus 30 are scaled. For example, a bottom of 1080
		// and a height of 2000 give h1 = 1080/2000*90 = 48.6, truncated to 48 and passed as "48%";
		// the label height is then fixed at 1080-60 = 1020.
		if (imageH > (graphicsMaxY - 30)) {
			int h1 = (int) ((((double)graphicsMaxY) / (double)imageH) * 90);//90%
			image = new ImageIcon(ImageUtil.getBufferedImage(image.getImage(), h1 + "%", imageLable));
			imageH = graphicsMaxY - 60;
			imageLable.setPreferredSize(new Dimension(imageW, imageH));
		}
		imageLable.setIcon(image);
		// The window is 20% wider and 30% taller than the image, at least 600x480, and cut to 90%
		// of the screen edge once it would reach that edge. For example, a 400x300 image gives
		// 600x480, and a 1000x800 image on a 1920x1080 screen gives 1200x1040.
		double frameW = Math.max(600, imageW * 1.2);
		double frameH = Math.max(480, imageH * 1.3);
		if(frameW >= graphicsMaxX){
			frameW = graphicsMaxX * 0.9;
		}
		if(frameH >= graphicsMaxY) {
			frameH = graphicsMaxY * 0.9;
		}
		frame.setPreferredSize(new Dimension((int)frameW, (int)frameH));
		frame.pack();
		// pack applies the preferred size, then the window is centred on the screen before
		// ComponentUtil.setLocation is applied.
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		ComponentUtil.setLocation(frame);
		imageLable.requestFocusInWindow();
	}
	private static synchronized void createImageViewer() {
		frame = new ImageViewer();
		frame.setIconImage(ImageRegistry.getImage("picture.png"));
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			// Losing focus hides the window and resets it from maximized or iconified to NORMAL,
			// so the next show starts at the computed size.
			public void windowDeactivated(WindowEvent e) {
				frame.setVisible(false);
				imageLable.setIcon(null);
				frame.setExtendedState(JFrame.NORMAL);
				RuntimeUtils.doLaterGC();
			}
		});
		String ESC_ACTION_KEY = "ESC_ACTION_KEY";
		frame.getRootPane().getActionMap().put(ESC_ACTION_KEY,new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.setVisible(false);
			}});
		// WHEN_IN_FOCUSED_WINDOW lets Escape hide the window whichever component inside it has
		// focus.
		frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),ESC_ACTION_KEY);

		imageLable = new JLabel("", JLabel.CENTER);
		imageLable.setVerticalTextPosition(JLabel.TOP);
		imageLable.setHorizontalTextPosition(JLabel.RIGHT);
		imageLable.setOpaque(true);
		imageLable.setBackground(COLOR_BACK);
		imageLable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					frame.setVisible(false);
					imageLable.setIcon(null);
				}
			}
		});
		frame.getContentPane().add(imageLable);
		graphicsRc = frame.getGraphicsConfiguration().getBounds();
		graphicsMaxY = graphicsRc.y + graphicsRc.height;
		graphicsMaxX = graphicsRc.x + graphicsRc.width;
		// OverlayLayout stacks the button bar over the image inside the label; an X alignment of
		// right and a Y alignment of 0 place the fixed 240x30 bar at the top right.
		imageLable.setLayout(new OverlayLayout(imageLable));
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout());
		Dimension dim = new Dimension(240,30);
		panel.setMaximumSize(dim);
		panel.setPreferredSize(dim);
		panel.setMinimumSize(dim);
		panel.setOpaque(true);
		panel.setBackground(COLOR_BACK);
		panel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		panel.setAlignmentY(0.0f);

		imageLable.add(panel);
		final JButton copyButton = new JButton();
		copyButton.setPreferredSize(new Dimension(100,24));
		copyButton.setAction(new AbstractAction("コピー") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Copies the icon currently in the label, which is the possibly scaled image
				// rather than the file itself.
				ImageIcon image = (ImageIcon)imageLable.getIcon();
				ImageSelection is = new ImageSelection(image.getImage());
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(is, is);
				PopupView.showAutoDispose(imageLable,"クリップボードへコピーしました",0,0,300,3,13,Color.WHITE);
			}
		});
		panel.add(copyButton);
		final JButton paintButton = new JButton();
		paintButton.setPreferredSize(new Dimension(120,24));
		paintButton.setAction(new AbstractAction("ペイント加工") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each press opens a new CamPaint on the last path given to show.
				CamPaint paint = new CamPaint(imageUrl);
				paint.setVisible(true);
				ComponentUtil.setLocation(paint);
			}
		});
		panel.add(paintButton);

	}
	/**
	 * Static initializers run when the class is initialized, before createImageViewer can run, so
	 * COLOR_BACK is already set even though it is declared last.
	 */
	private static Color COLOR_BACK = new Color(0, 78, 152);
}
