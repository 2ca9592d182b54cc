/*
 * Stops the application on a matching shutdown packet, and provides the sender that asks an
 * instance on this host to stop. requestShutdown opens a temporary UDP server on a free local port
 * and sends this host's name to loopback or the configured bind address. execute stops only if the
 * name matches and the source address belongs to a local interface.
 */
package jp.brisalor.cam.ipmsg.camcommand;

import app.common.ErrorHandler;
import app.util.NetworkUtil;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.net.InetAddress;
import java.net.NetworkInterface;

import jp.brisalor.cam.ShutdownHook;
import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPServer;

/**
 * CAM停止するコマンド
 * 
 * CAMユーザのチェックなしで受け付ける。
 */
public class CAMShutdown extends AbstractUDPCommand implements NonCheckCAMUser {

	private static final String KEY = "CAMShutdownKey";

	public static void requestShutdown() {
		try {
			int port = NetworkUtil.findLocalUDPPort();
			UDPServer server = new UDPServer();
			server.open(port);
			
			String addr = "127.0.0.1";
			String bindaddr = ApplicationConfig.getInstance().getBindAddress();			
			if (StringUtil.isExist(bindaddr)) {
				addr = bindaddr;
			}
			CAMShutdown atta = new CAMShutdown();
			atta.addProperties(KEY, InetAddress.getLocalHost().getHostName());
			atta.send(addr, 1, 0);
			server.close();
			
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
	}
	
	@Override
	public String execute(Packet pack) {
		try {
			String val = pack.getParam(KEY);
			LoggerMan.getLogger().config(val);
			LoggerMan.getLogger().config(InetAddress.getLocalHost().getHostName());
			// 送信元が自ホストのアドレスで、ホスト名が自ホスト名と一致する場合のみ停止する。
			if (val.equals(InetAddress.getLocalHost().getHostName())
					&& NetworkInterface.getByInetAddress(pack.getAddress().getAddress()) != null) {
				LoggerMan.getLogger().info("CAMShutdown command");
				ShutdownHook.shutdown();
			}
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
		// Returns "1" whether shutdown happened, was refused or failed.
		return "1";
	}

}
