/*
 * Validates a selection of users before a call starts, showing a message and returning false at
 * the first rule that fails. It first counts the other users to decide whether this is a
 * multi-party call, then checks each user in turn. Along the way it may remove the local user from
 * the list the caller passed in.
 */
package jp.brisalor.cam.jmf.rtp;

import app.util.NetInterfaceUtil;

import java.util.Iterator;
import java.util.List;

import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.RuntimeUtil;

public class CallCheck {

	static boolean checkUser(final List selectedUserList) {
		if (selectedUserList.isEmpty()) {
			MsgDialog.showInfoMessage("ユーザが選択されていません。");
			return false;
		}
		int otherCount = 0;
		for (final Iterator it = selectedUserList.iterator(); it.hasNext();) {
			if (!((User)it.next()).isOneself()) {
				otherCount++;
			}
		}
		// Example: self plus two others gives otherCount 2, so multiCall is true and the stricter
		// version and test checks apply.
		final boolean multiCall = otherCount > 1;
		final Iterator iter = selectedUserList.iterator();
		while (iter.hasNext()) {
			final User user = (User)iter.next();
			//Ver2.50.00以上
			if (!user.isAboveVersion("2.50.00")) {
				MsgDialog.showInfoMessage("電話を掛ける事ができるユーザは、\n\nChat&Messenger v2.50.00以上のユーザです。");
				return false;
			}
			//複数同時通話はv2.50.04以上
			if (multiCall && !user.isAboveVersion("2.50.04")) {
				MsgDialog.showInfoMessage("複数人同時通話は Chat&Messenger v2.50.04以上が必要です。\n" + user.getUserName() + " さんを含めることができません");
				return false;
			}
			// Size is of the whole list, self included until it is removed below.
			if (selectedUserList.size() > 5) {
				MsgDialog.showInfoMessage("複数人同時通話は最大5人までです。");
				return false;
			}			
			//CAMServerチェック
			if (user.isServer()) {
				MsgDialog.showInfoMessage("CAMServerへ電話をできません。");
				return false;
			}
			//サーバモードチェック
			if (RuntimeUtil.isRunningServerMode()) {
				MsgDialog.showInfoMessage("CAMServerはこの機能を利用できません。");
				return false;
			}
			if (user.isOffline()) {
				MsgDialog.showInfoMessage("オフラインであるユーザへ電話をできません。");
				return false;
			}
			// When isServerAvailable is false, each user must pass isSameNetworkUser on its
			// address.
			if (!UserManager.isServerAvailable()) {
				if (!NetInterfaceUtil.isSameNetworkUser(user.getAddress().getAddress())) {
					MsgDialog.showInfoMessage("ローカルネットワーク以外のユーザ（" + user.getUserName() + " さん）と電話機能を利用する場合は、\nCAMServerを導入する必要があります。\n\n"
							+ "http://docs.example/guide-98.html#CAMServer");
					return false;
				}
			}
			if ("0".equals(user.getAvailablePhone()) && multiCall) {
				MsgDialog.showInfoMessage(user.getUserName() + " さんは音声のテストが未実施です。\n"
						+ "複数人同時通話は全員がテストを行ってから開始してください。\n\n");
				return false;
			}
			//自分は除外する
			if (user.isOneself() && selectedUserList.size() > 1) {
				iter.remove();
			}
		}
		return true;
	}
}
