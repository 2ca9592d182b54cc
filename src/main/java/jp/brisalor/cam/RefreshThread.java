/*
 * Periodic housekeeping, run every interval minutes: 120 normally, 30 in server mode. refreshing
 * clears the cached IP address list and current user, then saves config, sort properties and UI
 * items. It copies config XML files to the backup path through Filter and runs a timed user
 * backup. In server mode it then saves, clears and reloads users, re-enters, waits, starts offline
 * sending and saves again. Otherwise it updates the latest-member display, forwards the calendar
 * when the server is available, and adds today's schedule. All Throwables are only printed, so the
 * loop keeps running.
 */
package jp.brisalor.cam;

import app.util.IOUtil;
import app.util.NetInterfaceUtil;
import app.util.RuntimeUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.BackupConfig;
import jp.brisalor.cam.config.UserSortProperties;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.ForwardCalender;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.OfflineSend;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.actions.view.LatestMemberDisplayAction;
import jp.brisalor.cam.ui.swing.doc.server.DocShareDelegate;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.util.RuntimeUtil;

public class RefreshThread extends Thread {
    int interval = 120;

    public RefreshThread() {
        super("RefreshThread");
        setPriority(Thread.MIN_PRIORITY);
        // The mode is read once at construction, so changing the mode later does not change the
        // interval.
        if (RuntimeUtil.isRunningServerMode()) {
            interval = 30;
        }
    }

    @Override
    public void run() {

        while (true) {
            RuntimeUtils.sleepMinutes(interval);

            refreshing();
        }
    }

    public void refreshing() {
        try {
            // Both caches are cleared just before getEnableIPAddresses is called, so that call
            // starts without the old address list or current user.
            NetInterfaceUtil.allIPAddresses = null;
            UserManager.currentUser = null;
            NetInterfaceUtil.getEnableIPAddresses();

            ApplicationConfig.getInstance().save();
            UserSortProperties.storeConfig();
            UIItemMgr.storeUIItems();
            bakup();
            userBakup();

            if (RuntimeUtil.isRunningServerMode()) {
                // Users are saved before clear and load, so in-memory changes are on disk before
                // the list is rebuilt. They are saved again after offline sending starts.
                UserManager.save();
                UserManager.clear();
                UserManager.load();
                IPMessenger.brEntry();
                // Six seconds pass between the entry broadcast and the start of offline sending.
                RuntimeUtils.sleepSec(6);
                OfflineSend.startOfflineSend();
                UserManager.save();
            }
            else {
                LatestMemberDisplayAction.latestDisplay();
                if (UserManager.isServerAvailable()
                        && !RuntimeUtil.isRunningServerMode()) {
                    ForwardCalender.send();
                }
                CAMTaskPane.addTodaySchedule();
            }

            System.gc();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void bakup() throws IOException {
        Main m = Main.getInstance();

        // Only *.xml files from the config path are considered; Filter then decides for each file.
        IOUtil.copyDir(m.getConfigPath(), "*.xml", m.getBakupPath(), new Filter());
    }

    /**
     * バックアップ実行時間のインスタンス保持
     */
    private static long userBakupExecTime = System.currentTimeMillis();

    /**
     * 自動バックアップの間隔を過ぎていればユーザーバックアップを実行する
     */
    public void userBakup() {
        // When premium is not available, nothing runs and the timestamp stays unchanged.
        if (!RuntimeUtil.isPremiumAvailable()) {
            return;
        }
        BackupConfig bConfig = BackupConfig.getInstance();
        if (bConfig.isRepeatAuto()) {
            long nowTime = System.currentTimeMillis();
            // Minutes since the last backup, or since class load at first. With a 24-hour setting,
            // execMinute is 1440; on 120-minute cycles the backup runs on the first cycle at or
            // after 1440 minutes.
            long diffMinute = (nowTime - userBakupExecTime) / 1000 / 60;
            
            long execMinute = bConfig.getBakupIntervalHour() * 60;
            if (diffMinute >= execMinute) {
                bConfig.execBackup();
                // The timestamp advances only when a backup actually ran, and it uses the time
                // taken before the backup.
                userBakupExecTime = nowTime;
            }
        }
    }

    /**
     * Rejects UserSort.xml and, in server mode, anything under ATTACHE_DIR. DOC_ files are read
     * with docStoreKey in server mode; all other files are read with no key.
     */
    class Filter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            if (name.equals("UserSort.xml"))
                return false;
            byte[] secretKey = null;
            if (RuntimeUtil.isRunningServerMode()) {
                if (dir.getAbsolutePath().startsWith(DocShareDelegate.ATTACHE_DIR))
                    return false;
                if (name.startsWith("DOC_")) {
                    secretKey = DocShareDelegate.docStoreKey;
                }
            }

            // バックアップ出来ない物を除外する。
            try {
                String objPath = dir.getAbsolutePath() + File.separator + name;
                Object obj = IOUtil.readXML(objPath, secretKey);

                // Only a file that reads as a non-String object is copied. A String result, or any
                // read failure, excludes the file.
                if (!(obj instanceof String)) {
                    return true;
                }
            }
            catch (Throwable t) {
                return false;
            }
            return false;
        }

    }

}
