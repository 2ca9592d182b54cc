/*
 * Keeps presence states current on a low-priority thread. After a 40 s delay, it sends a 1L packet
 * once to each offline user in list 2. Then every INTERVAL minutes it raises unread-message
 * notices and saves the pane (Windows only). If SleepWatchThread has set detectResume, it waits
 * another minute. It then re-enters everyone when the own user is missing or offline, and
 * otherwise runs refreshing. refreshing marks every other user offline, sends each a 1L packet,
 * waits 30 s, and sends again to those that were online before and still show offline.
 */
package jp.brisalor.cam;

import app.common.ErrorHandler;
import app.util.RuntimeUtils;

import java.util.ArrayList;
import java.util.HashSet;

import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class HalfHourThread extends Thread {
    /**
     * INTERVAL is in minutes, as it is passed to sleepMinutes.
     */
    int INTERVAL = 30;

    public HalfHourThread() {
        super("RefreshForHightPriorityThread");
        setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    public void run() {
        RuntimeUtils.sleepSec(40);
        // 最初に存在チェック
        ArrayList list = UserManager.findUserList(2);
        for (int i = 0; i < list.size(); i++) {
            User user = (User) list.get(i);
            if (user.isOffline()) {
                UDPServer.sendPacket(user.getIpAddress(), 1L);
                // The 500 ms pause spaces the sends, so N offline users take about N/2 seconds.
                RuntimeUtils.sleep(500);
            }
        }

        while (true) {
            RuntimeUtils.sleepMinutes(this.INTERVAL);
            UIUtils.noticeNotReadMessage();
            if (RuntimeUtils.isWindows()) {
                UIUtils.savePane();
            }
            // detectResume is the static flag that SleepWatchThread sets while recovering from a
            // long gap.
            if (SleepWatchThread.detectResume) {
                RuntimeUtils.sleepSec(60);
            }
            User my = UserManager.currentUser();
            if (my == null || my.isOffline()) {
                IPMessenger.brEntryAll();
            }
            else {
                refreshing();
            }
        }
    }

    private void refreshing() {
        try {
            // Holds the users that were online before the reset below, so that only they get the
            // second send.
            HashSet onlineUsers = new HashSet();

            ArrayList list = UserManager.findUserList(2);
            for (int i = 0; i < list.size(); i++) {
                User user = (User) list.get(i);
                if (!user.isOneself()) {
                    if (user.isOnline()) {
                        onlineUsers.add(user);
                    }
                    // The offline mark is set before sending. After the 30 s wait, a user still
                    // marked offline is one whose flag was not set back during that time.
                    user.setOffline(true);
                    UDPServer.sendPacket(user.getIpAddress(), 1L);
                    RuntimeUtils.sleep(300);
                }
            }

            RuntimeUtils.sleepSec(30);
            for (Object onlineUser : onlineUsers) {
                User user = (User) onlineUser;
                // For example, with five users online before the reset, of whom two still show
                // offline after 30 s, only those two get a second packet.
                if (user.isOffline()) {
                    UDPServer.sendPacket(user.getIpAddress(), 1L);
                    RuntimeUtils.sleep(300);
                }
            }

        } // try
        catch (Throwable e) {
            // Throwable is caught here, so a failure in one cycle does not end the run loop.
            ErrorHandler.dispose(e);
        }

    }

}
