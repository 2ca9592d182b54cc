/*
 * Measures elapsed time and used heap between start() and end(). Used heap is total memory minus
 * free memory, in KB, and the results are logged through AppLogger. setSnapshotInterval optionally
 * starts a background thread that logs the memory figure again at a fixed interval until end()
 * clears the shared volatile flag. snapshot is synchronized because both that thread and end()
 * call it, and both update the same result fields. start() must run before end(), or end() does
 * nothing.
 */
package app.util.tools;

import app.common.AppLogger;
import app.util.DateUtil;

import java.text.DecimalFormat;

/**
 * Javaアプリケーションの所要時間・メモリ使用量計測として使用する
 *
 */
public class AppMetre
{

	/** 処理開始時間*/
	private long start;

	/** 処理開始時のメモリ量(KB)*/
	private long startMemory;

	/** 処理終了時間*/
	private long end;

	/** 処理終了時のメモリ量(KB)*/
	private long endMemory;

	/** 所要時間*/
	private double requiredTime;

	/** メモリ使用量(KB)*/
	private long requiredMemory;

	/** スナップショットを取得し続けるか否か*/
	private volatile boolean isSnapshotRun;

	/** スナップショットインターバル*/
	private long snapshotInterval;

	/** スナップショットスレッド*/
	private SnapshotThread snapshot;

	/**
	 * コンストラクタ<br>
	 * ガーベッジコレクションを起動する。
	 */
	public AppMetre()
	{
		// Asks for a garbage collection so that less leftover garbage is counted in the starting
		// memory figure; the JVM may ignore the request.
		System.gc();
	}

	/**
	 * 計測開始
	 *
	 */
	public void start()
	{
		//時間計測開始
		start = DateUtil.currentTimeMillis();

		//メモリ計測(KB)
		long free = Runtime.getRuntime().freeMemory() / 1024;
		long total = Runtime.getRuntime().totalMemory() / 1024;
		startMemory = total - free;
	}

	/** 指定した間隔（秒）でスナップショットを取得する。
	 * @param interval 間隔（秒）
	 *
	 */
	public void setSnapshotInterval(long interval)
	{
		//ミリ秒に変換
		snapshotInterval = interval * 1000;
		// The flag is set before the thread starts, so run() does not exit on its first check.
		isSnapshotRun = true;
		snapshot = new SnapshotThread();
		snapshot.start();
	}

	/**
	 * 計測終了
	 *
	 */
	public void end()
	{
		//startされていない場合は計測を実行しない
		if (start == 0)
		{
			// A start value of 0 means start() was never called.
			return;
		}

		// The thread sees this at its next check, so one more snapshot can still be logged after
		// it wakes from sleep.
		isSnapshotRun = false;

		//スナップショット取得
		snapshot();

		AppLogger.info(this, "所要時間 : " +  requiredTime + " (秒)");

	}

	/**
	 * スナップショットの取得
	 *
	 */
	private synchronized void snapshot()
	{
		//ここで時間測定
		end = DateUtil.currentTimeMillis();

		//終了時のメモリ計測
		long free = Runtime.getRuntime().freeMemory() / 1024;
		long total = Runtime.getRuntime().totalMemory() / 1024;
		endMemory = total - free;

		//start/end間の時間計測
		requiredTime = end - start;
		// Converts milliseconds to seconds, for example 1500 becomes 1.5.
		requiredTime /= 1000;

		//start/end間のメモリ量計測
		requiredMemory = endMemory - startMemory;

		// The used-memory figure can be negative if a collection ran in between; "#,###" prints
		// 12345 as "12,345".
		DecimalFormat fromat = new DecimalFormat("#,###");
		AppLogger.info(this, "メモリ使用量 : " + fromat.format(requiredMemory) + " (KB)");
	}

	/** スナップショットスレッド
	 *
	 */
	private class SnapshotThread extends Thread
	{
		public void run()
		{
			while (true)
			{
				//スレッド終了をチェック
				if(!isSnapshotRun)
				{
					break;
				}

				try
				{
					sleep(snapshotInterval);
					snapshot();
				}
				catch (InterruptedException e)
				{
					// An interrupt is only printed, and the loop keeps running until the flag is
					// cleared.
					e.printStackTrace();
				}
			}
		}
	}
}
