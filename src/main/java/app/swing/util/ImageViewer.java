/*
 * Shows an image in one shared, lazily created window that shrinks images too tall for the screen
 * and sizes itself around the picture. show builds the frame and label on first use, since it
 * reads imageLable and graphicsMaxY, which only createImageViewer sets; later calls reuse them.
 * The window hides when it loses focus, on Escape, or on a left click. The focus-loss and click
 * paths also remove the icon, so the window stops holding the image.
 */
package app.swing.util;

import app.util.RuntimeUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ImageViewer extends JFrame{
	
	private static ImageViewer frame;
	private static JLabel imageLable;
	private static Rectangle graphicsRc;
	private static int graphicsMaxY;
	
	public static void show(ImageIcon image){
		
		if (frame == null) {
			createImageViewer();
		}
		
		int h = image.getIconHeight();
		int w = image.getIconWidth();
		
		// Images that come within 30 pixels of the screen's bottom edge are scaled to 90% of the
		// ratio graphicsMaxY/h. For example, graphicsMaxY 1080 and h 2000 give 1080/2000*90 = 48,
		// which is passed as the text "48%".
		if (h > graphicsMaxY-30) {
			int h1 = (int)(graphicsMaxY/(double)h*90);
			image = new ImageIcon(ImageUtil.getBufferedImage(image.getImage(), h1+"%", imageLable));
			h = image.getIconHeight();
			w = image.getIconWidth();
			imageLable.setPreferredSize(new Dimension(w, h));
		}
		
		imageLable.setIcon(image);
		
		// The frame is at least 600 by 400. A larger image dimension gets a margin of 8% on the
		// width or 10% on the height, so a 500x800 image yields a 600 by 880 frame.
		if( 600 > image.getIconWidth() && 400 > image.getIconHeight() ){
			frame.setPreferredSize(new Dimension(600,400));
		}else if(600 > image.getIconWidth()){
			frame.setPreferredSize(new Dimension(600, (int)(h*1.1)));
		}else if(400 > image.getIconHeight()){
			frame.setPreferredSize(new Dimension((int)(w*1.08), 400));
		}else{
			frame.setPreferredSize(new Dimension((int)(w*1.08), (int)(h*1.1)));
		}
		
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		ComponentUtil.setLocation(frame);
		
		
	}

	private static synchronized void createImageViewer() {

		frame = new ImageViewer();
		frame.setIconImage(new ImageIcon(ImageViewer.class.getResource("picture.png")).getImage());
		frame.setDefaultCloseOperation(HIDE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowDeactivated(WindowEvent e) {
				frame.setVisible(false);
				imageLable.setIcon(null);
				frame.setExtendedState(JFrame.NORMAL);
				//メモリを開放する
				RuntimeUtils.doForceGC();
			}
		});
		String ESC_ACTION_KEY = "ESC_ACTION_KEY";
		frame.getRootPane().getActionMap().put(ESC_ACTION_KEY, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				frame.setVisible(false);
			}
		});
		frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESC_ACTION_KEY);
		imageLable = new JLabel("", JLabel.CENTER);

		imageLable.setOpaque(true);
		imageLable.setBackground(new Color(0, 78, 152));
		imageLable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					frame.setVisible(false);
					imageLable.setIcon(null);
				}
			}
		});

		frame.getContentPane().add(imageLable);
		// Screen bounds come from the configuration the frame is on when it is created, and later
		// show calls do not refresh them.
		graphicsRc = frame.getGraphicsConfiguration().getBounds();
		graphicsMaxY = graphicsRc.y + graphicsRc.height;
	}

}
