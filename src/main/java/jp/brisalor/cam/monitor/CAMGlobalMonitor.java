/*
 * Starts operation tracking, then, except in server mode or on macOS, schedules a check that
 * pushes the main window to the back once the user has been idle.
 */
package jp.brisalor.cam.monitor;

import app.swing.util.ComponentUtil;
import app.timer.ScheduleMgr;
import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.util.RuntimeUtil;

public class CAMGlobalMonitor {
	public static void startGlobalMonitor() {
		// Runs before the early return, so the idle time read by the scheduled check is tracked in
		// every mode.
		OperationMonitor.startMonitor();
		if (RuntimeUtil.isRunningServerMode() || RuntimeUtils.isMac()) {
			return;
		}
		int checkTime = 30;
		ScheduleMgr.registerSchedule("MultiScreen.check", 30, new Runnable() {
			@Override
			public void run() {
				if (!ComponentUtil.isActive(Main.getInstance())) return;
				if (!RuntimeUtils.isMultiScreen()) return;
				if (!CAMIniFile.getBoolean("isMultiScreen.check", false)) return;
				// There is nothing to do when both windows share a screen.
				if (RuntimeUtils.getScreenIndex(Main.getInstance()) == RuntimeUtils.getScreenIndex(CAMConst.commonFrame)) return;
				if (OperationMonitor.isOverLastOperate(checkTime)) {
					Main.getInstance().toBack();
					LoggerMan.getLogger().config("*** Main.toBack for MultiScreen.");
				}
			}
		});
	}
}
