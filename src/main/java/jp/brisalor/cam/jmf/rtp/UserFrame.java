/*
 * Shows one call with one user as an internal window whose content moves through stages: a status
 * label with the user's photo or a calling icon, then call status text, then the video view, and
 * finally, if started, the remote desktop view. initialize must run first, because
 * getMainContentPane creates mainLabel and jContentPane, and every later stage method uses them.
 * fixFrameSize sizes the frame from settings shared through DesktopPlayerMgr and from the aspect
 * ratio of the current video. Remote control goes through a RemoteDesktopMouseKeyboardListener,
 * and close hides the frame and removes it from DesktopPlayerMgr.mgr.
 */
package jp.brisalor.cam.jmf.rtp;

import app.swing.component.IconButton;
import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyVetoException;
import java.io.File;

import javax.media.GainControl;
import javax.media.Player;
import javax.media.rtp.SessionAddress;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.util.RuntimeUtil;

public class UserFrame extends JInternalFrame {

	int ssrc;
	User user;
	boolean isShown = false;
	JPanel jContentPane = null;
	JLabel mainLabel = null;

	Player aPlayer;
	Player vPlayer;
	Player dPlayer;
	/**
	 * Preferred size of the latest video or desktop component; fixFrameSize takes its aspect ratio
	 * from it once it is set.
	 */
	Dimension videoFormatDim;
	Component audioControlPanel;
	GainControl gainControl;

	Component videoPanel;
	Component desktopPanel;

	SessionAddress sessionAddress;

	RemoteDesktopMouseKeyboardListener mouseKeyboardListener;

	public UserFrame(User user) {
		this.user = user;
	}

	public void initialize() {
		this.setContentPane(getMainContentPane());
		this.setResizable(true);
		this.setMaximizable(true);
		this.setIconifiable(true);
		try {
			// Selection can be vetoed, and the veto is ignored so the frame still opens.
			this.setSelected(true);
		} catch (PropertyVetoException e) {
		}
		this.setTitle(CAMString.get("%s へ発信中", user.getUserName()) + " ...");
		this.setFrameIcon(null);
		if (RuntimeUtils.isMac() == false) {

			// Volume button placed in the internal frame's title bar
			final BasicInternalFrameUI ui = (BasicInternalFrameUI) getUI();
			// The cast assumes the Basic look-and-feel UI, which gives access to the title pane so
			// a button can be added to it.
			BasicInternalFrameTitlePane titlePane = (BasicInternalFrameTitlePane) ui.getNorthPane();

			IconButton mikeButton = new IconButton(ImageRegistry.getImageIcon("volume.png"));
			mikeButton.setFocusable(false);
			mikeButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// gainControl is set only in setCalling, so the button does nothing until
					// audio has started.
					if (gainControl == null) {
						return;
					}
					mikeButton.setFocusable(true);
					// The settings key "cam.audioOutLevel<userId>" is the same one setCalling
					// reads to restore the saved level.
					JDialog dialog = PlayerUtil.showVolSliderWindow(String.format("cam.audioOutLevel%s", user.getUserId()), gainControl,
							mikeButton);
					dialog.setVisible(true);
				}

			});
			titlePane.add(mikeButton);
			this.addComponentListener(new ComponentAdapter() {

				@Override
				public void componentResized(ComponentEvent e) {
					// Keeps the button 96 pixels from the right edge and 3 from the top, and moves
					// it again on every resize.
					mikeButton.setBounds(getSize().width - 96, 3, 24, 24);
				}
			});
		}
		this.setVisible(true);
	}

	public void fixFrameSize() {
		double width = 320;
		double height = 240;
		double aspectRate = 320 / (double) 240;
		// 99999 selects a fixed 480-pixel height; any other value is looked up in
		// CameraAspectRates.
		if (DesktopPlayerMgr.controller.videoSize == 99999) {
			height = 480;
		} else {
			height = PhoneConst.CameraAspectRates.get(DesktopPlayerMgr.controller.videoSize);
		}

		// && binds tighter than ||, so an active desktop player alone is enough to use the main
		// window height minus 114.
		if (DesktopPlayerMgr.mainFrame.getExtendedState() == JFrame.MAXIMIZED_BOTH && DesktopPlayerMgr.controller.isMultiUser() == false || dPlayer != null) {
			height = (DesktopPlayerMgr.mainFrame.getSize().height - 114);
		}
		if (videoFormatDim == null) {
			// With no video size known, the ratio is 4:3. For example, a height of 480 gives a
			// width of 640, and the padding below turns that into 656 by 510.
			width = height * aspectRate;
		} else {
			width = height * (videoFormatDim.getWidth() / videoFormatDim.getHeight());
		}
		LoggerMan.getLogger().config("■ fixFrameSize " + user.toString() + " width=" + width + " height=" + height + " " + videoFormatDim);
		// Fixed padding of 16 and 30 pixels is added on top of the video area.
		width = width + 16;
		height = height + 30;
		// Shrink frames when many users are in the call without video
		if (DesktopPlayerMgr.videoEnabled == false
				&& ((RuntimeUtil.isLowGraphicWindow() && DesktopPlayerMgr.getCallUserCount() >= 3)
						|| (RuntimeUtil.isMiddleGraphicWindow() && DesktopPlayerMgr.getCallUserCount() >= 8) || (DesktopPlayerMgr
						.getCallUserCount() >= 13))) {
			width = 256;
			height = PhoneConst.CameraAspectRates.get(240) + 30;
		}
		Dimension d = new Dimension((int) width, (int) height);
		this.setSize(d);
		this.setPreferredSize(d);
		// Sizes under 320 leave little room, so the text is centered vertically over the icon.
		if (DesktopPlayerMgr.controller.videoSize < 320) {
			mainLabel.setVerticalTextPosition(JLabel.CENTER);
		}
		pack();
	}

	public JPanel getMainContentPane() {
		if (jContentPane == null) {
			mainLabel = new JLabel();
			ImageIcon icon = ImageRegistry.getImageIcon("calling.png");
			String path = Main.getInstance().getUserPhotoPath(user.getUserId());
			// A stored photo, scaled to 100x100, replaces the default calling icon.
			if (new File(path).exists()) {
				icon = ImageRegistry.getImageIconFromPath(path, 100, 100, false);
			}

			if (DesktopPlayerMgr.isCaller) {
				mainLabel.setText(CAMString.get("発信中") + " ...");
			} else {
				mainLabel.setText(CAMString.get("待機中") + " ...");
			}
			mainLabel.setIcon(icon);
			mainLabel.setHorizontalTextPosition(JLabel.CENTER);
			mainLabel.setHorizontalAlignment(SwingConstants.CENTER);
			mainLabel.setVerticalTextPosition(SwingConstants.BOTTOM);

			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.setBackground(Color.white);
			jContentPane.add(mainLabel, BorderLayout.CENTER);
		}
		return jContentPane;
	}

	void setResponseOK() {
		this.setTitle(user.getUserName() + " OK");
		// The HTML text lets the label show "OK" and the available phone types on two lines.
		mainLabel.setText("<html><center>OK<br>" + user.availablePhoneStr());
		ImageIcon icon = ImageRegistry.getImageIcon("call.png");
		ImageIcon iconFrame = ImageRegistry.getImageIcon("telephone.png");
		String path = Main.getInstance().getUserPhotoPath(user.getUserId());
		if (new File(path).exists()) {
			icon = ImageRegistry.getImageIconFromPath(path, 100, 100, true);
			iconFrame = ImageRegistry.getImageIconFromPath(path, 16, 16, true);
		}
		mainLabel.setIcon(icon);
		setFrameIcon(iconFrame);
	}

	void setCalling(Player player) {
		this.aPlayer = player;
		gainControl = aPlayer.getGainControl();
		float val = CAMIniFile.getFloat(String.format("cam.audioOutLevel%s", user.getUserId()), 1.0f);
		// Restores the saved output level for this user, defaulting to 1.0.
		gainControl.setLevel(val);
		this.setTitle(CAMString.get("%s と通話中", user.getUserName()));
		if (DesktopPlayerMgr.videoEnabled && user.availableVideoPhone()) {
			mainLabel.setText("<html><center>" + CAMString.get("通話中") + "<br>" + CAMString.get("映像を待機中") + " ...</center>");
		} else {
			mainLabel.setText(CAMString.get("通話中"));
		}
		jContentPane.validate();
		jContentPane.repaint();
	}

	void setVideoStart(Player player) {
		this.vPlayer = player;
		// Takes the status label out so the video can fill the center. Calling this again swaps
		// out the previous video panel instead of stacking a second one.
		jContentPane.remove(mainLabel);
		if (videoPanel != null) {
			jContentPane.remove(videoPanel);
		}
		videoPanel = vPlayer.getVisualComponent();
		LoggerMan.getLogger().config("getVisualComponent " + videoPanel);
		videoFormatDim = videoPanel.getPreferredSize();
		jContentPane.add(videoPanel, BorderLayout.CENTER);
		jContentPane.validate();
		jContentPane.repaint();
	}

	void setDesktopStart(Player player) {
		this.dPlayer = player;
		// The desktop view replaces both the label and any video panel, and its preferred size
		// becomes the ratio fixFrameSize uses.
		jContentPane.remove(mainLabel);
		if (videoPanel != null) {
			jContentPane.remove(videoPanel);
		}
		if (desktopPanel != null) {
			jContentPane.remove(desktopPanel);
		}
		desktopPanel = dPlayer.getVisualComponent();
		LoggerMan.getLogger().config("getVisualComponent " + desktopPanel);
		videoFormatDim = desktopPanel.getPreferredSize();
		jContentPane.add(desktopPanel, BorderLayout.CENTER);
		jContentPane.validate();
		jContentPane.repaint();
	}

	public void addMouseKeyboardListener(String accessToken) {
		mouseKeyboardListener = new RemoteDesktopMouseKeyboardListener(accessToken, this);
		// Wait up to 60 seconds for the desktop view to appear
		for (int i = 0; i < 60; i++) {
			// Each pass sleeps one second only while the desktop panel is still missing, giving up
			// to 60 seconds. Control is then granted whether or not the panel has appeared.
			if (desktopPanel == null) {
				RuntimeUtils.sleepSec(1);
				LoggerMan.getLogger().config("wait desktopPanel...");
			}
		}
		mouseKeyboardListener.grantedRemoteControl();
	}

	public void removeMouseKeyboardListener() {
		if (mouseKeyboardListener != null) {
			mouseKeyboardListener.revokedRemoteControl();
			// Clearing the reference makes a second call do nothing.
			mouseKeyboardListener = null;
		}
	}

	/**
	 * Synchronized so that concurrent closes hide the frame and remove it from the manager one at
	 * a time.
	 */
	synchronized void close() {
		this.setVisible(false);
		DesktopPlayerMgr.mgr.remove(this);
		LoggerMan.getLogger().config("player.close()");
	}
}
