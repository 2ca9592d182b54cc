/*
 * Handles a packet announcing that a member joined a chat room. When CHAT_NOTICE_TRY is "1", it
 * shows a notice balloon, and it then adds the sender to the named room in the local list.
 */
package jp.brisalor.cam.ipmsg.camcommand;

import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * チャットルームに参加します。
 * 
 */
public class CmdEntryChatRoom extends CmdUIThread {


	public void updateUI(Packet pack) {
		boolean isPabulic = true;
		String str = pack.getParam("CHAT_ROOM_ISPUBLIC");
		// Only an explicit "0" marks the room private, so a missing parameter leaves it public.
		if ("0".equals(str)) {
			isPabulic = false;
		}
		final User u = UserManager.get(pack.getUserId());
		final String name = pack.getParam("CHAT_ROOM_NAME");
		String s = "ルーム名 ： " + name + "\n" + "参加者 ： " + u;

		final String nitice = pack.getParam("CHAT_NOTICE_TRY");

		if ("1".equals(nitice)) {
			BalloonView.showChatOpeBallon("チャットルームにメンバーが参加しました。", s);
		}
		UIUtils.addChatRoom(name, isPabulic, pack.getUserId(), false, true);
	}

}
