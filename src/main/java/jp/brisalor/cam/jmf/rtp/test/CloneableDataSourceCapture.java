/*
 * Shows a live camera view from the "civil:/0" locator in an AWT frame, and each Capture click
 * adds another live view fed from the same source. The constructor registers the FMJ protocol
 * prefix, opens the source and keeps a cloneable wrapper of it in mySource. It then starts the
 * shared static player and adds its view and the button to the panel. main builds the panel before
 * wiring and showing the frame, and closing the window calls playerclose before exiting.
 */
package jp.brisalor.cam.jmf.rtp.test;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.PackageManager;
import javax.media.Player;
import javax.media.protocol.DataSource;
import javax.media.protocol.SourceCloneable;
import javax.swing.JButton;
import javax.swing.JPanel;

import jp.brisalor.cam.jmf.rtp.MediaVideo;
import jp.brisalor.cam.jmf.rtp.custom.PlayerUtil;

@SuppressWarnings("serial")
public class CloneableDataSourceCapture extends JPanel {
	static Frame f = new Frame("SwingCapture");
	static Player player = null;
	JButton capture = null;
	DataSource mySource;

	public CloneableDataSourceCapture() {
		setSize(330, 550);
		capture = new JButton("Capture");
		capture.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Depends on the constructor having set mySource; each click makes a fresh clone
				// and so a separate player for it.
				DataSource ds2 = ((SourceCloneable) mySource).createClone();
				try {
					Player myPlayer = Manager.createRealizedPlayer(ds2);
					myPlayer.start();
					Component c = myPlayer.getVisualComponent();
					if (c != null)
						add(c);
					// Re-packs the shared static frame so it grows to fit the newly added visual
					// component.
					f.pack();

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		try {
			// register the FMJ protocol handlers
			@SuppressWarnings("rawtypes")
			Vector v = PackageManager.getProtocolPrefixList();
			// The contains check keeps the prefix from being listed twice when more than one panel
			// is built in one process.
			if (!v.contains("net.sf.fmj")) {
				v.add("net.sf.fmj");
			}
			PackageManager.setProtocolPrefixList(v);
			MediaLocator ml = new MediaLocator("civil:/0");
			DataSource ds = Manager.createDataSource(ml);
			// The wrapper is kept only for cloning in the Capture handler; the player below is
			// realized on ds itself.
			mySource = Manager.createCloneableDataSource(ds);

			// The format is applied to ds before the player realizes it.
			PlayerUtil.setDefaultVideoFormat(ds, MediaVideo.formatStr320);
			player = Manager.createRealizedPlayer(ds);
			player.start();
			System.out.println(player);

			Component comp;
			if ((comp = player.getVisualComponent()) != null) {
				add(comp);
			}
			add(capture);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		CloneableDataSourceCapture cf = new CloneableDataSourceCapture();
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				playerclose();
				System.exit(0);
			}
		});

		f.add("Center", cf);
		f.pack();
		f.setSize(new Dimension(320, 550));
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}

	/**
	 * player is assigned only by the constructor, so it stays null unless a constructor has
	 * succeeded first.
	 */
	public static void playerclose() {
		if (player == null)
			return;
		player.close();
		player.deallocate();
	}
}
