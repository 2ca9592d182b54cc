/*
 * Starts a screen capture, with type 1 for the CaptureCopy command and 0 for any other. It records
 * the main window's visibility and hides the window unless a browser panel is selected. After a
 * 200 ms pause and a forced collection, it opens a capture frame in front and sends the main
 * window back.
 */
package jp.brisalor.cam.ui.swing.actions.edit;

import app.util.RuntimeUtils;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.capture.CaptureFrame;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/** キャプチャ */

public class Capture extends CustomAction {

	/**
	 * Overwritten at the start of every capture with the main window's visibility at that moment.
	 */
	public static boolean isBeforeVisible = true;

	/** キャプチャを開始 */
	public void execute(ActionEvent evt) throws Exception {
		boolean captureCopy = "CaptureCopy".equals(evt.getActionCommand());
		if (captureCopy) {
			createCaptureDialog(1);
		} else {
			createCaptureDialog(0);
		}
	}

	public static void createCaptureDialog(int captureType) {
		isBeforeVisible = Main.getInstance().isVisible();
		if (!UIUtils.selectedBrowserPanel()) {
			// 自身をリアルタイムにキャプチャする場合は表示を隠す
			Main.getInstance().setVisible(false);
		}
		// The pause lets the hide take effect on screen before the capture frame appears.
		RuntimeUtils.sleep(200);

		RuntimeUtils.doForceGC();
		CaptureFrame frame = new CaptureFrame();
		frame.setCaptureType(captureType);
		frame.setVisible(true);
		frame.toFront();
		frame.createDialog();
		Main.getInstance().toBack();
	}
}
