/*
 * Runs as a manual test harness for calls. It sets logging, debug mode and the look and feel, then
 * probes capture driver indices and prints each device found. After that it runs five cycles, each
 * of which opens a call, waits, closes the player window and waits again.
 */
package jp.brisalor.cam.jmf.rtp.test;

import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import com.sun.media.protocol.vfw.VFWCapture;
import com.sun.media.protocol.vfw.VFWSourceStream;

import javax.media.CaptureDeviceInfo;
import javax.swing.UIManager;

import jp.brisalor.cam.jmf.rtp.DesktopPlayerMgr;
import jp.brisalor.cam.jmf.rtp.MediaConnector;
import jp.brisalor.cam.jmf.rtp.RTPController;
import jp.brisalor.cam.jmf.rtp.custom.PlayerUtil;

@SuppressWarnings("javadoc")
public class ZZZCameraTest
{

	public static void main(String[] args)
	{
		/**
		 * <ul>
		 * <li>初期化(Windows)</li>
		 * <li>ビデオ・デバイスの列挙</li>
		 * <li>通話の開始と終了の繰り返し</li>
		 * </ul>
		 */
		try
		{
			System.setProperty("java.util.logging.Level", "CONFIG");
			LoggerMan.defaultConfiguration();

			//LFのセット
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			System.setProperty("cam.isDebugMode", "true");
			PlayerUtil.autoDetect();

			// Probes indices 0 to 9. The catch inside the loop lets the scan go on past an index
			// that throws.
			for (int i = 0; i < 10; i++)
			{
				try
				{
					String capGetDriverDescriptionName = VFWCapture.capGetDriverDescriptionName(i);
					if (capGetDriverDescriptionName != null)
					{
						// Skips null and one-character descriptions before trying to detect a
						// device.
						if (capGetDriverDescriptionName.length() > 1)
						{
							CaptureDeviceInfo devInfo;
							devInfo = VFWSourceStream.autoDetect(i);
							if (devInfo != null)
								System.out.println(devInfo);
						}
					}

				} catch (Exception ioEx)
				{
					ioEx.printStackTrace();
				}
			}
			// Each cycle takes about 30 s: 3 s inside call, 15 s of talking and 12 s of pause, so
			// five cycles take roughly 150 s.
			for (int i = 0; i < 5; i++)
			{
				call();
				RuntimeUtils.sleepSec(15);
				DesktopPlayerMgr.close();
				RuntimeUtils.sleepSec(12);
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	private static void call() throws Throwable
	{
		// These are static fields on DesktopPlayerMgr, set before showWindow runs.
		DesktopPlayerMgr.isCaller = true;
		DesktopPlayerMgr.videoEnabled = true;

		RTPController controller = new RTPController();
		controller.addUser("ALICE@DESKTOP-01", "user1", "192.168.0.4");
		DesktopPlayerMgr.controller = controller;
		DesktopPlayerMgr.showWindow();
		MediaConnector audioFace = controller.createAudio();
		audioFace.createASync();
		audioFace.startTransmitting();

		// Audio starts transmitting first. Video is set up only after a 3 s pause, and only if
		// videoEnabled is still true.
		RuntimeUtils.sleepSec(3);
		if (DesktopPlayerMgr.videoEnabled)
		{
			MediaConnector videoFace = controller.createVideo();
			// The receive player and transmission start only when initialize returns true.
			if (videoFace.initialize())
			{
				videoFace.createRcvPlayer();
				videoFace.startTransmitting();
			}
		}
	}

}
