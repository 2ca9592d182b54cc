/*
 * Two shutdown paths share static flags. shutdown() is the explicit exit. It sets startShutdown,
 * calls RuntimeUtil.forceQuit(13) and resets absence. It then runs a cleanup thread while
 * sendDelete runs on the calling thread. The cleanup thread does client-only teardown, saves users
 * and config, waits up to 7 s for offline sends, and releases the start lock. shutdown() joins
 * that thread, quits IPMessenger, sets isShutdownOK and calls System.exit(0). run() is the JVM
 * hook and does a shorter set of the same steps. It returns at once when isShutdownOK is set, so
 * the exit triggered by shutdown() does not repeat the work.
 */
package jp.brisalor.cam;

import app.common.ErrorHandler;
import app.util.DateUtil;

import java.util.concurrent.TimeUnit;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.msgstatus.MessageStatusMgr;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.ForwardCalender;
import jp.brisalor.cam.ui.swing.OfflineSend;
import jp.brisalor.cam.ui.swing.browser.Browser;
import jp.brisalor.cam.ui.swing.browser.BrowserSWT;
import jp.brisalor.cam.ui.swing.dialog.AbsenceUtil;
import jp.brisalor.cam.ui.swing.dialog.UserPhotoAction;
import jp.brisalor.cam.ui.swing.util.HotKeyUtil;
import jp.brisalor.cam.ui.swing.util.TaskTrayUtil;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class ShutdownHook extends Thread {

    public ShutdownHook(String name) {
        super(name);
    }
    /**
     * Set just before System.exit(0) so the hook's run() skips its duplicate cleanup.
     */
    public static boolean isShutdownOK = false;
    /**
     * Set to true at the start of shutdown().
     */
    public static boolean startShutdown = false;

    public static void shutdown() {
        try {
            startShutdown = true;
            System.out.println("cam exit start ");

            Thread thred = new Thread() {

                @Override
                public void run() {
                    // UI, hotkey, tray and browser teardown run only outside server mode. An
                    // exception here skips the rest of this block, but the saves below still run
                    // in their own try.
                    if (!RuntimeUtil.isRunningServerMode()) {
                        try {
                            AbsenceUtil.resetAbsence();
                            if (UserManager.isServerAvailable()) {
                                ForwardCalender.send();
                            }
                            MessageStatusMgr.saveSyncForShutdown();
                            UIUtils.savePane();
                            if (Browser.isLoadLibrary) {
                                BrowserSWT.disposeDisplay();
                            }

                            HotKeyUtil.destroy();
                            TaskTrayUtil.removeTrayIcon();
                            UserPhotoAction.threadPool.shutdownNow();

                        } catch (Exception e) {
                            ErrorHandler.dispose(e);
                        }
                    }
                    // 終了処理した設定の保存
                    try {
                        UserManager.save();
                        ApplicationConfig.getInstance().save();

                    } catch (Exception e) {
                        ErrorHandler.dispose(e);
                    }
                    // A separate try, so a failed save does not skip the bounded wait for offline
                    // sends.
                    try {
                        // 最大7秒まで終了を待つ
                        OfflineSend.threadPool.shutdown();
                        OfflineSend.threadPool.awaitTermination(7, TimeUnit.SECONDS);

                    } catch (Exception e) {
                        ErrorHandler.dispose(e);
                    }
                     
                    // The start lock is released as the last step of the cleanup thread.
                    StartLock.getInstance().release();
                }
            };
            RuntimeUtil.forceQuit(13);
            // 不在解除の通知は削除の通知より先に送る（後に届くとオンラインに戻って見える）
            AbsenceUtil.resetAbsence();
            // The thread is started before sendDelete, so cleanup and the delete notice run in
            // parallel.
            thred.start();
            IPMessenger.sendDelete();
            // join holds back IPMessenger.quit until cleanup, including the up-to-7 s wait, has
            // finished.
            thred.join();
        } catch (Exception e) {
            // After any exception the quit, flag and exit below still run, because they follow the
            // catch.
            e.printStackTrace();
        }
        IPMessenger.quit();
        System.out.println("cam exit end " + DateUtil.getStrToday("yyyy/MM/dd HH:mm:ss"));
        isShutdownOK = true;
        System.exit(0);
    }

    @Override
    public void run() {
        // True only when shutdown() reached its end, so the hook adds nothing after an explicit
        // exit.
        if (isShutdownOK)
            return;

        try {
            System.out.println("ShutdownHook start ");
            // The order matches shutdown(): absence is reset before the delete notice is sent.
            AbsenceUtil.resetAbsence();
            IPMessenger.sendDelete();
            
            if (UserManager.isServerAvailable()) {
                // The calendar is forwarded only by non-server instances, and only while the
                // server is available.
                if (!RuntimeUtil.isRunningServerMode()) {
                    ForwardCalender.send();
                }
            }
            IPMessenger.quit();
            StartLock.getInstance().release();

            System.out.println("ShutdownHook start end "
                    + DateUtil.getStrToday("yyyy/MM/dd HH:mm:ss"));

        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
