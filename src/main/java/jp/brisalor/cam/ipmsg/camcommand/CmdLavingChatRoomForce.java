/*
 * Handles a forced-leave packet by removing the named user from the named room. If the room is
 * private and the removed user is this client, the room is also deleted locally. A notice balloon
 * appears only when the user is known to UserManager and CHAT_NOTICE_TRY is "1".
 */
package jp.brisalor.cam.ipmsg.camcommand;

import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * チャットルームから強制的に退室させます。
 * 
 */
public class CmdLavingChatRoomForce extends CmdUIThread {
	

	public void updateUI(Packet pack) {
		String msg = "チャットルームからメンバーが退出しました。";
			final String name = pack.getParam("CHAT_ROOM_NAME");
			final String userId = pack.getParam("CHAT_LEAVING_FORCE_USER_ID");
			final String nitice = pack.getParam("CHAT_NOTICE_TRY");

			// 該当のユーザをチャットルームから退室させる
			UIUtils.leavingChatRoom(name, userId, false, true);

			boolean isPabulic = true;
			String str = pack.getParam("CHAT_ROOM_ISPUBLIC");
			// Only "0" means private, so a missing parameter counts as public and the room is kept
			// even when this client is the one removed.
			if ("0".equals(str)) {
				isPabulic = false;
			}
			// プライベートかつ自分への指定の場合は
			if (! isPabulic && RuntimeUtil.getUserId().equals(userId)) {
				// プライベートの場合はチャットルーム情報を削除する
				UIUtils.deleteChatRoom(name);
			}

			// 対象ユーザが不明な場合は通知しない
			User u = UserManager.get(userId);
			if(u == null) {
				return;
			}
			
			if ("1".equals(nitice)){
				BalloonView.showChatOpeBallon(msg,
					"ルーム名 ： " + name + "\n"
					+ "退出者 ： " + u + "\n");
			}
	}

}
