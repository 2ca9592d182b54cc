package jp.brisalor.cam.jmf.rtp;

import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import javax.swing.UIManager;

import jp.brisalor.cam.ipmsg.User;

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
			// Set before any window or player is created so the debug flag is already visible to
			// them.
			System.setProperty("cam.isDebugMode", "true");

			DesktopPlayerMgr.isCaller = true;
			DesktopPlayerMgr.videoEnabled = true;

			// user1へ接続
			final RTPController controller = new RTPController();
	    	// 相手のIPアドレスは引数で指定する
	    	User user = new User();
	    	user.setUserName("user1");
	    	user.setIpAddress(args[0]);
	    	controller.addUser(user);
	    	DesktopPlayerMgr.controller = controller;

			DesktopPlayerMgr.showWindow();

			MediaConnector mc;
			// Only the video path runs here, and no audio connector is created; the one-second
			// sleep separates createASync from startTransmitting.
			if (DesktopPlayerMgr.videoEnabled){
				mc = controller.getVideo();
				mc.initializeAndRcvPlayerASync();
				RuntimeUtils.sleepSec(1);
				mc.startTransmitting();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
