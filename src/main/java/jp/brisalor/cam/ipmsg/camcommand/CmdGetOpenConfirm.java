/*
 * Answers an open-notification request by sending back a packet with command 153 and the name
 * CMD_ANS_OPEN_CONFIRM. The request's data is a packet ID, which is mapped to a message ID through
 * MessagePanel's link table. That message's sealed-letter entry becomes the reply text.
 */
package jp.brisalor.cam.ipmsg.camcommand;

import app.util.StringUtil;

import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.MessagePanel;

/**
 * 開封通知を処理します。
 * 
 */
public class CmdGetOpenConfirm implements CAMCommand {

	@Override
	public String execute(Packet pack) {

         // 開封通知に応答
        Packet p = new Packet();
        p.setCommand(153L);
        p.addCAMCmdName("CMD_ANS_OPEN_CONFIRM");
        p.setPacketNumber();

        // 受信したパケットIDからメッセージIDを引き、開封情報を取得する。
        String id = pack.getData();
        id = (String) MessagePanel.packid_msgid_links.get(id);
 
        String text = (String) MessagePanel.sealedletters.get("MSGID_" + id);
        // A missing or empty entry is replaced with a placeholder text, so the reply always
        // carries some text.
        if (!StringUtil.isExist(text)) {
        	text = "不明";
        }
        p.setData(text);
        User user = UserManager.get(pack.getUserId());
        if (user != null) {
            // 登録済みのユーザにのみ応答する。
            byte [] rawData = p.getBytes();
            // The reply goes back to the address the request came from.
            UDPServer.send(rawData, pack.getAddress());
        }
		return "1";
	}

}
