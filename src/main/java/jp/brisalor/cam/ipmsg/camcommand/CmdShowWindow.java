/*
 * Sends and handles a local UDP command that raises the main window. The sender puts the local
 * host name under a fixed key and sends to loopback or the configured bind address. The receiver
 * acts only when that value matches its own host name and the packet came from an address of a
 * local interface.
 */
package jp.brisalor.cam.ipmsg.camcommand;

import app.common.ErrorHandler;
import app.util.NetworkUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;

import javax.swing.SwingUtilities;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ui.swing.Main;

/**
 * CAMを表示する命令、
 *
 */
public class CmdShowWindow extends AbstractUDPCommand implements NonCheckCAMUser {
	private static final String KEY = "CAMShutdownKey";

	/**
	* このモジュールで使うセキュアキー（CAMインスタンスをセキュア化）をセットした
	* メッセージを送信します。
	*/
	public static void requestShowWindow() {
		try {
			int port = NetworkUtil.findLocalUDPPort();
			UDPServer server	= new UDPServer();
			server.open(port);

			// Loopback is the default, and a bind address that StringUtil.isExist accepts replaces
			// it.
			String addr	= "127.0.0.1";
			String bindaddr = ApplicationConfig.getInstance().getBindAddress();
			if(StringUtil.isExist(bindaddr)) {
				addr	= bindaddr;
			}

			CmdShowWindow atta = new CmdShowWindow();
			atta.addProperties(KEY, InetAddress.getLocalHost().getHostName());
			atta.send(addr, 1, 0);
			server.close();
		}catch(Exception e) {
			ErrorHandler.dispose(e);
		}
	}

	@Override
	public String execute(Packet pack) {
		try {
			String val	= pack.getParam(KEY);
			// Both checks must pass: getByInetAddress returns null for an address no local
			// interface owns.
			if(val.equals(InetAddress.getLocalHost().getHostName())
					&& NetworkInterface.getByInetAddress(pack.getAddress().getAddress()) != null) {
				final Main m = Main.getInstance();

				m.setAlwaysOnTop(true);
				Main.active();
				// The event thread clears always-on-top after a 500 ms pause, so the window stays
				// above others briefly.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						RuntimeUtils.sleep(500);
						m.setAlwaysOnTop(false);
						Main.activeAfter();
					}
				});
			}
		}catch(Exception e) {
			ErrorHandler.dispose(e);
		}

		// Returns "1" whether or not the window was raised or an exception occurred.
		return "1";
	}
}
