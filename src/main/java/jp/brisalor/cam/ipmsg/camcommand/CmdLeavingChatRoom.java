/*
 * Handles notice that a member has left a chat room. Through CmdUIThread it looks up the leaving
 * user and may show a balloon. It then removes that user from the named room.
 */
package jp.brisalor.cam.ipmsg.camcommand;

import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * <p>チャットルームからメンバーが退出したことを知らせる</p>
 */
public class CmdLeavingChatRoom extends CmdUIThread {

	public void updateUI(Packet pack) {
		String msg = "チャットルームからメンバーが退出しました。";
		// 退出したユーザ
		User u = UserManager.get(pack.getUserId());
		// ルームの名前
		String name = pack.getParam("CHAT_ROOM_NAME");
		// 通知の有無 ("1"なら通知する)
		String nitice = pack.getParam("CHAT_NOTICE_TRY");
		// NoticeがあるときはBallonで知らせる
		if("1".equals(nitice)) {
			// The balloon shows only when CHAT_NOTICE_TRY is exactly "1". The removal below runs
			// in every case.
			BalloonView.showChatOpeBallon(msg, "ルーム名 ： "+name+"\n"
					+"退出者 ： "+u+"\n");
		}
		// ChatRoomからユーザを削除する
		UIUtils.leavingChatRoom(name, pack.getUserId(), false, true);
	}
	
}
