/*
 * Periodically opens a fixed remote URL on a minimum-priority background thread and closes the
 * stream without reading it. startForKPI can do one fetch on the caller's thread first, then
 * starts the loop. The loop sleeps intervalHour hours before each fetch and never ends. Every
 * Throwable from a fetch goes to ErrorHandler, so a failed request does not stop the loop.
 */
package jp.brisalor.cam;

import app.common.ErrorHandler;
import app.util.RuntimeUtils;

import java.io.InputStream;

import jp.brisalor.cam.util.URLOpenStream;

public class CheckKPIThread extends Thread {
    /**
     * The default of 4 is always replaced by the constructor argument.
     */
    int intervalHour = 4;

    public CheckKPIThread(int intervalHour) {
        super("CheckKPIThread");
        setPriority(Thread.MIN_PRIORITY);
        this.intervalHour = intervalHour;
    }

    @Override
    public void run() {
        while (true) {
            // Hours become minutes here; the 20 passed by StartupService gives 1200 minutes
            // between fetches.
            RuntimeUtils.sleepMinutes(intervalHour * 60);
            get();
        }
    }

    public static void startForKPI(boolean startOnFirst, int intervalHour) {
        if (startOnFirst) {
            get();
        }
        CheckKPIThread t = new CheckKPIThread(intervalHour);
        t.start();
    }
    
    private static void get() {
        try {
            InputStream is = URLOpenStream
            .openStream("http://vendor.example/cam_info/properties.txt");
            // A null stream is tolerated; only a non-null stream is closed.
            if (is != null) {
                is.close();
            }
        }
        catch (Throwable e) {
            ErrorHandler.dispose(e);
        }
    }
}
