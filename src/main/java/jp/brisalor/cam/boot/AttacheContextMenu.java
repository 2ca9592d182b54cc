/*
 * Passes a file path from a newly started process to the running instance over UDP, and the
 * running instance attaches that file to its message input. onAttache runs in the new process and
 * sends the command; execute runs in the receiving instance.
 */
package jp.brisalor.cam.boot;

import app.common.ErrorHandler;
import app.util.NetworkUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.io.File;
import java.net.URLDecoder;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jp.brisalor.cam.StartLock;
import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.AbstractUDPCommand;
import jp.brisalor.cam.ipmsg.camcommand.NonCheckCAMUser;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class AttacheContextMenu extends AbstractUDPCommand implements NonCheckCAMUser {
	final static String ATTACHED_PATH = "ATTACHED_PATH";

	/**
	 * 他のプロセスとして起動し、ローカルホストからCAMへファイルを添付する
	 */
	@SuppressWarnings("resource")
	public static boolean onAttache(String path) {
		try {
			StartLock.getInstance().lock();
			// If this process obtains the start lock, no other instance holds it, so there is
			// nothing to send to. The lock is released in finally on every path.
			if (StartLock.getInstance().hasLock()) {
				JOptionPane.showMessageDialog(Main.getInstance(),
						CAMString.get("Chat&Messenger が起動していないため利用できません。\n"
						+ "起動しますので再実行してください。"));
				return false;
			}
			// The UDP server on a free local port stays open only around the send and is closed
			// even if sending throws.
			int port = NetworkUtil.findLocalUDPPort();
			UDPServer server = new UDPServer();
			server.open(port);
			try {
				String addr = "127.0.0.1";
				String bindaddr = ApplicationConfig.getInstance().getBindAddress();
				// A configured bind address replaces the loopback address as the target.
				if (StringUtil.isExist(bindaddr)) {
					addr = bindaddr;
				}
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
	public String execute(final Packet pack) {
		try {
			// Packets from another user id get "8" and attach nothing.
			if (!pack.getUserId().equals(UserManager.currentUserId())) {
				return "8";
			}
			String path = pack.getParam(ATTACHED_PATH);
			path = URLDecoder.decode(path, "utf-8");

			if (StringUtil.isExist(path)) {
				Main m = Main.getInstance();
				m.getInputPanel().setAttachedFile(new File(path));
				m.setAlwaysOnTop(true);
				Main.active();
				// The window stays always-on-top until this queued task, which sleeps 500 ms on
				// the event thread, clears it and selects the messenger pane.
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
		// "1" is returned even when an exception was caught.
		return "1";
	}
}
