/*
 * Tracks when the user last operated the application, keeping the last time in a static field. A
 * scheduled task polls the mouse position, and every key event passes through a dispatcher, so
 * both refresh the time through setOperateTime. isOverLastOperate then compares that time to now.
 * startMonitor sets the starting point and time before either source is registered.
 */
package jp.brisalor.cam.monitor;

import app.timer.ScheduleMgr;
import app.util.DateUtil;
import app.util.logging.LoggerMan;

import java.awt.KeyEventDispatcher;
import java.awt.MouseInfo;
import java.awt.event.KeyEvent;
import java.util.logging.Level;

import javax.swing.FocusManager;

import jp.brisalor.cam.util.RuntimeUtil;

public class OperationMonitor {
	/**
	 * Last seen pointer as "x-y"; it is set before the poll task is registered, so the task never
	 * reads null.
	 */
	private static String preLocation = null;
	private static long preTime = 0;

    public static void startMonitor() {
		preLocation = getCurrentPoint();
		preTime = System.currentTimeMillis();
		if (RuntimeUtil.isRunningServerMode()) return;
		ScheduleMgr.registerSchedule("OperationMonitor", 30, new Runnable() {
			@Override
			public void run() {
				String currentPoint = getCurrentPoint();
				if (!preLocation.equals(currentPoint)) {
					preLocation = currentPoint;
					setOperateTime("mouse " + preLocation);
				}
			}
		});
		// Any key event counts as an operation
		FocusManager.getCurrentManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				setOperateTime(e.toString());
				// Returning false lets the key event continue to normal dispatch.
				return false;
			}
		});
	}
	
	public static void setOperateTime(String operate) {
		preTime = System.currentTimeMillis();
		if (LoggerMan.getLogger().isLoggable(Level.CONFIG)) {
		}
	}
	public static boolean isOverLastOperate(int sec) {
		long latestUpdate = preTime;
		// Whole seconds by truncation: 29,999 ms idle gives 29, which is under a limit of 30.
		long diffSec = (System.currentTimeMillis() - latestUpdate) / 1000;
		if (diffSec >= sec) {
			LoggerMan.getLogger().config("latestUpdate:" + DateUtil.toStringDate(latestUpdate, "yyyy/MM/dd HH:mm:ss"));
			return true;
		}
		return false;
	}
	private static String getCurrentPoint() {
		try {
			String currentPoint = MouseInfo.getPointerInfo().getLocation().x + "-" + MouseInfo.getPointerInfo().getLocation().y;
			return currentPoint;
		} catch (Exception e) {
			// Pointer position unavailable; fall back to a fixed point
		}
		return "0-0";
	}
	
}
