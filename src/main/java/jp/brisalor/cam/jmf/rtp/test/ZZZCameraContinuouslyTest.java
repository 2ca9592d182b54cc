/*
 * Runs five back-to-back test calls to one fixed peer. Each round shows the player window, starts
 * receiving and transmitting video, and after fifteen seconds closes the window, then waits twelve
 * seconds before the next. main sets the logging level and debug-mode properties before any round
 * runs. call fills the static DesktopPlayerMgr fields before showWindow.
 */
package jp.brisalor.cam.jmf.rtp.test;

import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import javax.media.CaptureDeviceManager;
import javax.swing.UIManager;

import jp.brisalor.cam.jmf.rtp.DesktopPlayerMgr;
import jp.brisalor.cam.jmf.rtp.MediaConnector;
import jp.brisalor.cam.jmf.rtp.RTPController;

public class ZZZCameraContinuouslyTest {
	public static void main(String[] args) {
		try {
			System.setProperty("java.util.logging.Level", "CONFIG");
			LoggerMan.defaultConfiguration();

			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			System.setProperty("cam.isDebugMode", "true");

			// Queries the capture device list once, with a null format, before the loop starts.
			CaptureDeviceManager.getDeviceList(null);
			for (int i = 0; i < 5; i++) {
				call();
				RuntimeUtils.sleepSec(15);
				DesktopPlayerMgr.close();
				RuntimeUtils.sleepSec(12);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	private static void call() throws Throwable {
		DesktopPlayerMgr.isCaller = true;
		DesktopPlayerMgr.videoEnabled = true;
		RTPController controller = new RTPController();
		controller.addUser("tester@host1.example", "user1", "192.168.0.4");
		DesktopPlayerMgr.controller = controller;
		DesktopPlayerMgr.showWindow();
		if (DesktopPlayerMgr.videoEnabled) {
			MediaConnector videoConnector = controller.createVideo();
			// The receive player and transmission start only when initialize returns true;
			// otherwise the round just waits and closes.
			if (videoConnector.initialize()) {
				videoConnector.createRcvPlayer();
				videoConnector.startTransmitting();
			}
		}
	}
}
