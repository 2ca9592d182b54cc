/*
 * Runs the service-mode startup, which creates no UI. It loads users and adds a firewall rule on
 * first start. It begins IPMessenger and sends a register only if begin succeeded. It then starts
 * server mode, broadcasts, registers ShutdownHook, and runs the temp-file, syslog and version
 * steps. After 3 s it posts the admin notice, marks startup complete and starts RefreshThread.
 * After another 7 s it saves users and starts offline sending. Finally it runs testDecrypt and
 * starts the KPI thread with an immediate fetch and a 20-hour interval. Any Throwable stops the
 * remaining steps and goes to ErrorHandler.
 */
package jp.brisalor.cam;

import app.common.ErrorHandler;

import jp.brisalor.cam.config.AdminUserList;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.OfflineSend;
import jp.brisalor.cam.ui.swing.RecvMessage;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * サービスモード向けStartup
 * 
 */
public class StartupService extends Startup {

    public static void startCAM() {

        StartupService startup = new StartupService();
        startup.initService();
    }

    /**
     * 通常起動と違いUIの作成をしない
     */
    private void initService() {
        try {

            UserManager.load();

            if (Application.getMainWindow().isStartFirstTime()) {
                addFirewallRule();
            }
            boolean ok = IPMessenger.begin();
            if (ok) {
                IPMessenger.sendRegister();
            }
            startServerMode();

            IPMessenger.sendLocalBroadcastPacket();
            // ShutdownHook.run performs the network and lock cleanup when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new ShutdownHook("ShutdownHook"));

            delTempFile();
            camSyslog();
            saveVersion();

            Thread.sleep(3000);
            noticeAdmin();
            // Set only after the registration, hook, housekeeping and admin-notice steps have
            // finished.
            isStartingCompleted = true;
            new RefreshThread().start();
            Thread.sleep(7000);
            UserManager.save();
            OfflineSend.startOfflineSend();

            testDecrypt();
            // KPIの取得
            CheckKPIThread.startForKPI(true, 20);
        } catch (Throwable e) {
            ErrorHandler.dispose(e);
        }
    }

    /**
     * 管理者登録を促すメッセージの表示
     */
    private void noticeAdmin() {
        // Skipped in Windows service mode. Otherwise, an empty admin list produces one received
        // message asking for an administrator to be registered.
        if (RuntimeUtil.isWinServiceMode()) {
            return;
        }
        AdminUserList adminUserList = 
            (AdminUserList) XMLPersistence.load(AdminUserList.class, true);

        if (adminUserList.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            sb.append("[管理]メニュー→[管理者の登録]で CAMServer の管理者を登録してください。<br>");
            sb.append("管理者を登録する事で、ライセンス期限切れなどでサービスが停止する前に<br>事前に通知します。");

            Message message = createMessage(sb.toString());
            RecvMessage.recv(message);
        }
    }
}
