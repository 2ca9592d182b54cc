/*
 * Finds long pauses in this thread's own timing and treats them as a resume. Each loop records the
 * time, sleeps 30 s, and check measures the elapsed minutes. A gap over 300 minutes restarts
 * IPMessenger after a short wait and clears the public keys. Any gap over 5 minutes then reloads
 * users, re-enters, and fetches outside users. detectResume is a public static flag, also read by
 * HalfHourThread, that check sets while this recovery runs.
 */
package jp.brisalor.cam;

import app.common.ErrorHandler;
import app.util.RuntimeUtils;

import java.util.logging.Logger;

import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.xmlaction.AcquireOutsideUsersAction;

/**
 * スリープ明け等でネットワーク上のオンライン状態を再判定する
 * 
 */
public class SleepWatchThread extends Thread {

    public static Logger log = Logger.getLogger(RefreshThread.class.getName());
    long execTime = 0;
    public static boolean detectResume = false;

    public SleepWatchThread() {
        super("SleepWatchThread");
        setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    public void run() {

        while (true) {
            execTime = System.currentTimeMillis();
            RuntimeUtils.sleepSec(30);

            check();
        }
    }

    private void check() {
        long nowTime = System.currentTimeMillis();
        // Whole minutes since the loop recorded execTime. A normal 30 s pass gives 0; waking after
        // 8 hours gives 480, and both branches run.
        long diff = (nowTime - execTime) / 1000 / 60;
        boolean is300_Over = false;

        try {
            // Waits 15 s (30 s on Mac) before restarting.
            if (diff > 300) { // 5時間
                detectResume = true;
                is300_Over = true;
                log.config("run refresh over 300m");
                int time = 15;
                if (RuntimeUtils.isMac()) {
                    time = 30;
                }
                RuntimeUtils.sleepSec(time);
                IPMessenger.quit();
                UDPServer.clearPublicKeys();
                IPMessenger.begin();
            }
            if (diff > 5) {
                detectResume = true;
                
                log.config("run refresh over 5m");
                // After a restart in the branch above, this branch skips its own 10 s (or 30 s)
                // wait.
                if (!is300_Over) {
                    int time = 10;
                    if (RuntimeUtils.isMac()) {
                        time = 30;
                    }
                    RuntimeUtils.sleepSec(time);
                }
                UserManager.clear();
                UserManager.load();

                IPMessenger.brEntry();
                RuntimeUtils.sleepSec(4);
                AcquireOutsideUsersAction.getExceptLocalUsers();
            }
            // Reset only on success; after an exception the flag stays true until the next check
            // reaches this line.
            detectResume = false;
        } catch (Throwable e) {
            ErrorHandler.dispose(e);
        }
    }
}
