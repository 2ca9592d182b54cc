/*
 * Hands a file path to a running instance over UDP and, in the receiving instance, attaches that
 * file to the input panel and brings the main window forward. onAttache first tries the shared
 * StartLock. If this process gets the lock, no other instance holds it, so the user is told to
 * retry and false is returned. Otherwise it opens a UDP server on a free local port, sends this
 * command with the path under ATTACHED_PATH, and closes the server. execute is the receiving side,
 * run once per incoming packet. The outer finally releases the lock on every path.
 */
package jp.brisalor.cam;

import app.common.ErrorHandler;
import app.util.NetworkUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.io.File;
import java.net.URLDecoder;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.AbstractUDPCommand;
import jp.brisalor.cam.ipmsg.camcommand.NonCheckCAMUser;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class AttacheContextMenu extends AbstractUDPCommand implements NonCheckCAMUser {

    final static String ATTACHED_PATH = "ATTACHED_PATH";

    public static boolean onAttache(String path) {
        try {
            StartLock.getInstance().lock();
            // hasLock is true only when tryLock succeeded here, so the "not running" dialog is
            // shown in exactly that case.
            if (StartLock.getInstance().hasLock()) {
                JOptionPane.showMessageDialog(Main
                        .getInstance(),
                        "Chat&Messenger が起動していないため利用できません。\n起動しますので再実行してください。");
                return false;
            }

            // The server is closed in the inner finally, so it is closed even when building or
            // sending the command throws.
            int port = NetworkUtil.findLocalUDPPort();
            UDPServer server = new UDPServer();
            server.open(port);

            // Loopback is the default target; any non-empty configured bind address replaces it.
            String addr = "127.0.0.1";
            String bindaddr = ApplicationConfig.getInstance().getBindAddress();
            if (StringUtil.isExist(bindaddr)) {
                addr = bindaddr;
            }

            try {
                AttacheContextMenu atta = new AttacheContextMenu();
                atta.addProperties(ATTACHED_PATH, path);
                atta.send(addr, 1, 0);
            } finally {
                server.close();
            }
            return true;
        } catch (Exception e) {
            ErrorHandler.dispose(e);
            return false;
        } finally {
            StartLock.getInstance().release();
        }
    }

    @Override
    public String execute(Packet pack) {
        try {

            // A packet whose user id differs from the current user gets "8" and changes nothing.
            // Every other path returns "1", including decode or UI failures, which are passed to
            // ErrorHandler.
            if (!pack.getUserId().equals(UserManager.currentUserId())) {
                return "8";
            }

            String path = pack.getParam(ATTACHED_PATH);
            // Decoding happens before the emptiness check, so a path that decodes to empty skips
            // all UI work.
            path = URLDecoder.decode(path, "utf-8");
            if (StringUtil.isExist(path)) {
                Main m = Main.getInstance();
                m.getInputPanel().setAttachedFile(new File(path));
                m.setAlwaysOnTop(true); // 最前面
                Main.active();
                // This runnable clears the always-on-top flag set just above, but only after a 500
                // ms sleep on the event thread. The window stays topmost while it is being
                // activated, then the messenger pane is selected.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        RuntimeUtils.sleep(500);
                        m.setAlwaysOnTop(false);
                        Main.activeAfter();
                        UIUtils.selectPane("メッセンジャー");
                    }
                });
            }
        } catch (Exception e) {
            ErrorHandler.dispose(e);
        }

        return "1";
    }

}
