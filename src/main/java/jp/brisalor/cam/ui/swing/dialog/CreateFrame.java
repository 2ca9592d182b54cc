/*
 * Waits, shows a new CaptureFrame, then calls its createDialog, all on this thread.
 */
package jp.brisalor.cam.ui.swing.dialog;

/**
 * ダイアログを一定の時間後に表示するだけの作業用スレッド
 *
 */
class CreateFrame extends Thread{

	public void run(){

		try {
			// An interrupt only cuts the 500 ms delay short; the frame still appears.
			Thread.sleep(500);
		} catch (Exception ex) {
		}
		CaptureFrame f = new CaptureFrame();
		f.setVisible(true);
		f.createDialog();
	}



}
