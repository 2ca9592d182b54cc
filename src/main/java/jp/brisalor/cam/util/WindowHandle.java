/*
 * Brings windows to the front. One method shows a frame and keeps it topmost; the others raise a
 * window on the event thread.
 */
package jp.brisalor.cam.util;

import app.util.RuntimeUtils;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * ウインドウの表示制御を行います。
 */
public class WindowHandle {

	/**
	 * 指定したウインドウを常に最前面に表示する
	 * 
	 * @param window
	 */
	public static void setAlwaysOnTop(Frame window) {
		// The window is shown even on runtimes below Java 1.5, where the topmost flag is skipped.
		// Any error is only printed.
		try {
			window.setVisible(true);
			// JRE 1.5以上のみ
			if (!RuntimeUtils.isJava15Above()) {
				return;
			}
			window.setAlwaysOnTop(true);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void active(final Window frame) {
		active(frame, null);
	}

	/**
	 * WindowをActive化する
	 * Windows以外では一時的にalwaysOnTopにしてから解除する
	 * @param frame
	 * @param afterInvoker 解除後に起動するRunnable
	 */
	public static void active(final Window frame, final Runnable afterInvoker) {
		// Outside Windows, alwaysOnTop is switched on and cleared in a later queued event, and
		// afterInvoker runs in a further event after that. On Windows afterInvoker runs at once.
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				frame.setVisible(true);
				frame.toFront(); // frameが前面に表示されるように
				if( RuntimeUtils.isWindows() ){
					if( afterInvoker != null ){
						afterInvoker.run();
					}
					return;
				}
				frame.setAlwaysOnTop(true);
				// EventQueueのキューの最後尾に登録したのでイベントが消化されて動くはず
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						frame.setAlwaysOnTop(false);
						if( afterInvoker != null ){
							SwingUtilities.invokeLater( new Runnable(){
								public void run(){
									afterInvoker.run();
								}
							});
						}
					}
				});
			}
		});
	}

}
