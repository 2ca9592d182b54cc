/*
 * Startup splash panel that paints splash.png, loaded from its package resources, at the origin.
 * An indeterminate progress bar sits at fixed coordinates with no layout manager. Bootstrap
 * creates the panel by class name, and its own main shows it alone at the same 405x116 size.
 */
package jp.brisalor.cam.boot;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

public class SplashScreen extends JPanel {

	private BufferedImage image;

	private JProgressBar jProgressBar = null;

	public SplashScreen() {
		try {
			image = ImageIO.read(getClass().getResource("splash.png"));
		} catch (IOException ex) {
			ex.printStackTrace();
			image = null;
		}
		initialize();
	}

	private void initialize() {
		setLayout(null);
		add(getJProgressBar(), null);
	}

	public void paintComponent(Graphics g) {
		g.drawImage(image, 0 , 0 , null);
	}

	private JProgressBar getJProgressBar() {
		if (jProgressBar == null) {
			jProgressBar = new JProgressBar();
			// Absolute bounds take effect only because initialize sets a null layout.
			jProgressBar.setBounds(new Rectangle(202, 62, 182, 15));
			jProgressBar.setIndeterminate(true);
		}
		return jProgressBar;
	}

	public static void main(String[] args) {
		JWindow frame = new JWindow();
		frame.add(new SplashScreen());
		frame.setSize(405, 116);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
