/*
 * Handles a packet announcing that a chat room was deleted. When CHAT_NOTICE_TRY is "1", it shows
 * a balloon naming the room and the sending user. It then removes the room from the local list by
 * name, whether or not a notice was shown.
 */
package jp.brisalor.cam.ipmsg.camcommand;

import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * チャットルームを削除します。
 * 
 */
public class CmdDeleteChatRoom extends CmdUIThread {


	public void updateUI(Packet pack) {

		final User u = UserManager.get(pack.getUserId());
		final String name = pack.getParam("CHAT_ROOM_NAME");
		final String nitice = pack.getParam("CHAT_NOTICE_TRY");

		if ("1".equals(nitice)) {
			BalloonView.showChatOpeBallon("チャットルームが削除されました。", 
					"ルーム名 ： " + name + "\n"
					+ "削除者 ： " + u + "\n");
		}
		UIUtils.deleteChatRoom(name);

	}

}
