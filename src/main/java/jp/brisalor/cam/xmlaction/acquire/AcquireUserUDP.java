/*
 * Sends users on another network to the client that asked for them, and receives such a list on
 * the client side. CreateUserServer reads the requester's subnet mask, or uses the server mask if
 * it is empty, and asks UserManager for the users whose network differs from the requester's IP.
 * It then forwards that list to the packet's address as CMD_USERINFOSENED. RecvUserClient decodes
 * a forwarded object and passes it to AcquireOutsideUsersAction.receiveAndPerform. main builds 300
 * sample users and writes them to two files, once as XML and once compressed.
 */
package jp.brisalor.cam.xmlaction.acquire;

import app.util.IOUtil;
import app.util.StringUtil;
import app.util.tools.DataCompress;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.CAMCommand;
import jp.brisalor.cam.ipmsg.camcommand.UDPForwardUtilZ;
import jp.brisalor.cam.xmlaction.AcquireOutsideUsersAction;

/**
 * オンライン・ユーザ一覧が見えないネットワークへ、オンライン・ユーザを取得して送信する(Server)
 * 
 */
public class AcquireUserUDP {


	public static class CreateUserServer implements CAMCommand {
		public String execute(Packet pack) {
			// The requester's IP is read below with no null check, so the sender must already be
			// known to UserManager.
			User requestUser = UserManager.get(pack.getUserId());
			String SUBNET_MASK = pack.getParam("SUBNET_MASK");
			if (!StringUtil.isExist(SUBNET_MASK)) {
				SUBNET_MASK = AcquireOutsideUsersAction.SERVER_SUBNET_MASK;
			}
			// サーバ・ユーザもサーバ・サブネットによりなり振り分けられる
			List list = UserManager.getDiffNetworkUserCalucu(
					requestUser.getIpAddress(), SUBNET_MASK);
			UDPForwardUtilZ.forwardObj(pack.getAddress(), "CMD_USERINFOSENED",
					list, 1);
			// Returns "1" once the forward is issued; the forwardObj result is not checked.
			return "1";
		}

	}

	public static class RecvUserClient implements CAMCommand {

		public String execute(Packet pack) {
			try {
				// recvObj is given null as its second argument, and the decoded object is passed
				// on without checking its type.
				Object obj = UDPForwardUtilZ.recvObj(pack, null);
				AcquireOutsideUsersAction action = new AcquireOutsideUsersAction();
				action.receiveAndPerform(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns "1" even when decoding or handling fails; the exception is only printed.
			return "1";
		}

	}

	public static void main(String[] args) {

		ArrayList list = new ArrayList();
		for (int i = 0; i < 300; i++) {
			User user = new User();
			user.setUserName("ユーザ" + i);
			user.setGroup("グループ" + i);
			user.setOsUserName("OS" + i);
			user.setComputerName("ホスト" + i);
			user.setIpAddress("192.168.5." + i);
			user.setAbsence(true);
			user.setEncryptopt(true);
			user.setDialup(true);
			user.setUTF8OPT(true);
			user.setMessengerId("1");
			user.setVersion("2.50.05");
			user.setAvailablePhone("1");
			list.add(user);
		}

		try {
			System.out.println(list.size());
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			// The XMLEncoder is flushed and closed before the buffer is read, so the bytes hold
			// the complete document.
			XMLEncoder enc = new XMLEncoder(bs);
			enc.writeObject(list);
			enc.flush();
			enc.close();
			IOUtil.writeFileByte("\\a1.txt", bs.toByteArray());
			// The first file gets the plain XML bytes; the second gets the compressed bytes as a
			// string separated by "-".
			byte[] buff = DataCompress.compress(bs.toByteArray());
			String s = StringUtil.byteToString(buff, "-");
			IOUtil.writeFileLine("\\a2.txt", s);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
