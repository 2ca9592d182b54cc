/*
 * Starts a manual desktop run of the camera player. It sets up logging and the system look and
 * feel, marks the process as a video-enabled caller in debug mode, registers one user with a new
 * RTPController, shows the window, and then creates video and starts transmitting.
 */
package jp.brisalor.cam.jmf.rtp;

import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import javax.swing.UIManager;

import jp.brisalor.cam.jmf.rtp.custom.PlayerUtil;

public class ZZZCameraTest {

    public static void main(String[] args) {
        try {
            System.setProperty( "java.util.logging.Level", "CONFIG" );
            LoggerMan.defaultConfiguration();
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
            System.setProperty("cam.isDebugMode", "true");
            DesktopPlayerMgr.isCaller = true;
            DesktopPlayerMgr.videoEnabled = true;
            PlayerUtil.debugSearchCaptureDevice();
            RTPController controller = new RTPController();
            controller.addUser("DEMOUSER@TEST-PC", "user1", "192.168.0.4");
            // The controller is assigned before showWindow is called, so it is already in place
            // when the window opens.
            DesktopPlayerMgr.controller = controller;
            DesktopPlayerMgr.showWindow();
            if ( DesktopPlayerMgr.videoEnabled ) {
                MediaConnector videoConnector = controller.createVideo();
                videoConnector.createASync();
                // Waits one second after createASync returns before startTransmitting is called.
                RuntimeUtils.sleepSec( 1 );
                videoConnector.startTransmitting();
            }

        } catch (Exception e) {
            // Any failure is only printed, and main then returns normally.
            e.printStackTrace();
        }

        
    }
}
