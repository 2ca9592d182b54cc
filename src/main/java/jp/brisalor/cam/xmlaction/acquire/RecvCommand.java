/*
 * Answers a request for the users on other networks by sending them back as XML. execute uses the
 * packet's SUBNET_MASK, or the server's own mask when it is empty, and asks UserManager for the
 * users whose network differs from the requester's IP. It XML-encodes that list and returns it to
 * the requester in a CMD_FORWARD_LOG packet through UDPSecureSend.sendSurely. It always returns
 * "1", and any exception is only printed.
 */
package jp.brisalor.cam.xmlaction.acquire;

import app.util.StringUtil;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPSecureSend;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.CAMCommand;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * オンライン・ユーザ一覧が見えないネットワークへ、オンライン・ユーザを取得して送信する<BR>
 * param SUBNET_MASK<BR>
 * 呼び出し元サブネットと違うサブネットのユーザを CMD_FORWARD_LOG で返送する <br>
 * 
 */
public class RecvCommand implements CAMCommand {

	/**<table border="1" cellpadding="1" cellspacing="1"><TR><TD>型
	 * </TD><TD>文字列 </TD><TD>初期値 </TD><TD>入力可能 </TD> <TR><TD>説明 </TD><TD colspan="3">
	 * サーバ・サブネット</TD></TR></TABLE>*/
	public static final String PARAM_SUBNET_MASK = "SUBNET_MASK";
	/** サーバのサブネットマスク */
	public static final String SERVER_SUBNET_MASK = RuntimeUtil
			.getSubnetMask();
	public static boolean isStart = false;
	private static final Logger logger = Logger.getLogger(RecvCommand.class
			.getName());

	public String execute(Packet pack) {
		XMLEncoder enc = null;
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		try {
			enc = new XMLEncoder(bs);
			String SUBNET_MASK = pack.getParam(PARAM_SUBNET_MASK);
			if (!StringUtil.isExist(SUBNET_MASK)) {
				SUBNET_MASK = SERVER_SUBNET_MASK;
			}
			// The requester must be registered in UserManager, since both its IP and its address
			// are read from that entry.
			User requestUser = UserManager.get(pack.getUserId());
			List list = UserManager.getDiffNetworkUserCalucu(requestUser
					.getIpAddress(), SUBNET_MASK);
			enc.writeObject(list);
			enc.flush();
			// The encoder is closed before the buffer is read, because the closing tags are
			// written only at close.
			enc.close();
			
			Packet p = new Packet();
			p.setPacketNumber();
			// The bytes are read back as UTF-8, the encoding XMLEncoder uses by default.
			p.setData(bs.toString("UTF-8"));
			p.addCAMCmdName("CMD_FORWARD_LOG");
			UDPSecureSend s = new UDPSecureSend();
			s.sendSurely(p, requestUser.getAddress(), 2, 10);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block closes both streams even when encoding or sending fails part way.
			if (bs != null)
				try {
					bs.close();
				} catch (IOException e) {
				}
			if (enc != null)
				enc.close();
		}
		return "1";
	}
}
