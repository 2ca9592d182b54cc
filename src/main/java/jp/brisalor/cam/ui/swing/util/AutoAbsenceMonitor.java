/*
 * Background thread that marks the user absent once the mouse pointer has stayed at the same
 * screen position for the configured number of minutes. startMonitor starts it only when the Java
 * version check and the auto-absence setting pass, seeding the static last position and time. run
 * polls once a minute, comparing pointer positions as strings. On timeout it sets the absence
 * status and message, shows a balloon, updates the current user, refreshes both trees and sends an
 * update. The loop ends when the setting is turned off and then clears the static thread
 * reference.
 */
package jp.brisalor.cam.ui.swing.util;

import app.common.AppLogger;
import app.util.RuntimeUtils;

import java.awt.MouseInfo;

import jp.brisalor.cam.config.bean.AbsenceBean;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.dialog.AbsenceUtil;
import jp.brisalor.cam.ui.swing.tree.JTreeChat;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * 自動的に不在モードに変更
 */
public class AutoAbsenceMonitor extends Thread
{
	private static AbsenceBean absenceBean = AbsenceBean.loadAbsenceBean();
	private static String preLocation;
	private static long preTime;
	private static AutoAbsenceMonitor monitor;

	/**
	 * 自動不在モードを起動
	 */
	public static void startMonitor()
	{
		// Starts only when no monitor thread is alive; the last pointer position and time are
		// seeded first so the first poll measures from now.
		if (RuntimeUtils.isJava15Above() && absenceBean.isAutoAbsence() && (monitor == null || !monitor.isAlive()))
		{
			if (monitor == null)
			{
				monitor = new AutoAbsenceMonitor();
				monitor.setName("AutoAbsenceMonitor");
			}
			preLocation = getCurrentPoint();
			preTime = System.currentTimeMillis();
			monitor.start();
			AppLogger.debug("自動不在モードの監視を開始しました。");
			AppLogger.debug("不在モードにする待機時間＝" + absenceBean.getAutoMinute() * 60);
		}
	}

	/**
	 * 起動時に不在にする設定の場合は不在にしてバルーン表示
	 */
	public static void startIfAutoAbsenceOnStart()
	{
		if (absenceBean.isAutoAbsenceOnStart())
		{
			setAbsenceMsgAndShowBalloon();
		}
	}

	/**
	 * 自動不在モードの監視
	 */
	@Override
	public void run()
	{
		// すでに設定されている場合は監視中になる
		while (absenceBean.isAutoAbsence())
		{
			try
			{
				Thread.sleep(1000 * 60); // 1分ごとで監視
			}
			catch (InterruptedException e)
			{
			}
			// 既に不在になっていたらなにもしない
			// 設定されていなかったら終了する
			if (RuntimeUtil.isAbsence() || !absenceBean.isAutoAbsence())
			{
				// While the user is already absent the loop just keeps polling; it ends only at
				// the while check, once the setting is off.
				continue;
			}
			try
			{
				// マウスが動いているかどうか判定
				String currentPoint = getCurrentPoint();
				if (preLocation.equals(currentPoint))
				{
					// マウスが動いていない時
					long diffs = (System.currentTimeMillis() - preTime) / 1000;
					if (AppLogger.isDebugEnabled())
					{
						AppLogger.debug(AutoAbsenceMonitor.class, "stop time : " + diffs + " condition:" + (absenceBean.getAutoMinute() * 60));
					}
					// 設定時間経過
					if (diffs >= (absenceBean.getAutoMinute() * 60))
					{
						// ここでモード不在に変更
						setAbsenceMsgAndShowBalloon();
						// Copies the global absence flag onto the current user before the trees
						// are redrawn and the update is sent.
						UserManager.currentUser().setAbsence(RuntimeUtil.isAbsence());
						// 一覧を更新
						JTreeMsgr.doRefreshNodeUI();
						JTreeChat.doRefreshNodeUI();
						IPMessenger.sendUpdate();
						// リセット
						preLocation = currentPoint;
						preTime = System.currentTimeMillis();
					}
				}
				else
				{
					// 動いている場合はリセット
					preLocation = currentPoint;
					preTime = System.currentTimeMillis();
				}
			}
			catch (Exception e)
			{
				// マウス位置の取得エラーは無視
			}
		}
		// Cleared so a later startMonitor builds a new thread.
		monitor = null;
	}

	private static void setAbsenceMsgAndShowBalloon()
	{
		RuntimeUtil.setAbsence(true);
		AbsenceBean absenceBean = AbsenceBean.loadAbsenceBean();
		String status = absenceBean.getAutoStatus();
		// The name suffix is the configured status in brackets, and the absence message is looked
		// up in the map by that same status.
		RuntimeUtil.userNameAbsenceSuffix = "[" + status + "]";
		String msg = (String) absenceBean.getAbsenceMsgMap().get(status);
		RuntimeUtil.setAbsenceMsg(msg);
		AbsenceUtil.showBalloon();
	}

	private static String getCurrentPoint()
	{
		// Encodes the position as "x-y", for example 120-45, so two positions can be compared with
		// equals.
		String currentPoint = MouseInfo.getPointerInfo().getLocation().x + "-" + MouseInfo.getPointerInfo().getLocation().y;
		return currentPoint;
	}

	public static void main(String[] args)
	{
		AutoAbsenceMonitor m = new AutoAbsenceMonitor();
		m.start();
	}
}
