/*
 * Daemon thread that sleeps, then runs its task itself or, when ui is set, hands it to the Swing
 * event thread. A thread with a key is registered in RuntimeUtils.merges and unregisters itself.
 */
package app.util;

import javax.swing.SwingUtilities;

/**
 * 遅延実行用スレッド。cancel() で未実行の処理を取り消す.
 */
public class RunLaterThread extends Thread {
    private final String key;
    private final Runnable runnable;
    private final long delayMillis;
    private final boolean ui;
    private volatile boolean canceled;

    RunLaterThread(String key, Runnable runnable, long delayMillis, boolean ui) {
        super("RunLater" + (key == null ? "" : "-" + key));
        setDaemon(true);
        this.key = key;
        this.runnable = runnable;
        this.delayMillis = delayMillis;
        this.ui = ui;
    }

    public void run() {
        if (delayMillis > 0) {
            RuntimeUtils.sleep((int) delayMillis);
        }
        // 実行開始前にマージ登録を外す（実行中の呼び出しは次回分として登録される）
        if (key != null) {
            // remove(key, this) drops the entry only if it still maps to this thread.
            RuntimeUtils.merges.remove(key, this);
        }
        if (canceled) {
            return;
        }
        if (ui) {
            SwingUtilities.invokeLater(runnable);
        } else {
            runnable.run();
        }
    }

    public void cancel() {
        // A cancel that comes after run has passed its check does not stop the task.
        canceled = true;
        if (key != null) {
            RuntimeUtils.merges.remove(key, this);
        }
    }
}
