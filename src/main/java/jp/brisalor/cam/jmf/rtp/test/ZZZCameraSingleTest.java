/*
 * Makes a single test call to one fixed peer with a requested video size of 640. main first sets
 * the logging level, look and feel and debug mode, appends this application's package to the
 * protocol prefix list, and starts IPMessenger. call then sets the static DesktopPlayerMgr fields,
 * shows the window and starts video. Nothing here closes the window afterwards.
 */
package jp.brisalor.cam.jmf.rtp.test;

import app.util.logging.LoggerMan;

import java.util.Vector;

import javax.media.PackageManager;
import javax.swing.UIManager;

import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.jmf.rtp.DesktopPlayerMgr;
import jp.brisalor.cam.jmf.rtp.MediaVideo;
import jp.brisalor.cam.jmf.rtp.RTPController;

public class ZZZCameraSingleTest {
	public static void main(String[] args) {
		try {
			System.setProperty("java.util.logging.Level", "CONFIG");
			LoggerMan.defaultConfiguration();

			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			System.setProperty("cam.isDebugMode", "true");
			{
				@SuppressWarnings("rawtypes")
				Vector v = PackageManager.getProtocolPrefixList();
				// Appended without a contains check, so one run lists the prefix once and a
				// repeated call would list it twice.
				v.add("jp.brisalor.cam.jmf");
				PackageManager.setProtocolPrefixList(v);
			}

			IPMessenger.begin();
			call();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	private static void call() throws Throwable {
		DesktopPlayerMgr.isCaller = true;
		DesktopPlayerMgr.videoEnabled = true;
		RTPController controller = new RTPController();
		controller.addUser("host2.example", "user1", "192.168.0.14");
		DesktopPlayerMgr.controller = controller;
		DesktopPlayerMgr.showWindow();
		if (DesktopPlayerMgr.videoEnabled) {
			MediaVideo videoConnector = controller.createVideo();
			// The size is set before initialize, so it is already in place when the connector is
			// set up.
			videoConnector.setRequestSize(640);
			if (videoConnector.initialize()) {
				videoConnector.createRcvPlayer();
				videoConnector.startTransmitting();
			}
		}
	}
}
