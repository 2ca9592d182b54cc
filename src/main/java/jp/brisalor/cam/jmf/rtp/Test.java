/*
 * Starts a calling session with video: it sets up logging and the system look-and-feel, registers
 * one peer with an RTPController, shows the desktop window, then creates a video MediaConnector
 * and starts transmitting.
 */
package jp.brisalor.cam.jmf.rtp;

import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import javax.swing.UIManager;

/**
 * <pre>
 * 自分でカメラが起動する例
 * </pre>
 */
public class Test {

	public static void main(String[] args) {
		try{
			LoggerMan.defaultConfiguration();
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			System.setProperty("cam.isDebugMode", "true");

			DesktopPlayerMgr.isCaller = true;
			DesktopPlayerMgr.videoEnabled = true;

			// user1へ接続
			final RTPController controller = new RTPController();
	    	controller.addUser("TESTUSER@TEST-PC", "user1", "192.168.11.5");
	    	DesktopPlayerMgr.controller = controller;

			DesktopPlayerMgr.showWindow();

			MediaConnector mc;
			if (DesktopPlayerMgr.videoEnabled){
				mc = controller.createVideo();
				mc.createASync();
				// Waits one fixed second after createASync before startTransmitting, with no other
				// check here that creation has finished.
				RuntimeUtils.sleepSec(1);
				mc.startTransmitting();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
