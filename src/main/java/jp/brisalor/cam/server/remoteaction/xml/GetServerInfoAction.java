/*
 * Fetches server environment text. On the client, getServerInfo checks server availability against
 * a version string, then has XMLActionHandler run GET_SERVER_INFO for the server user. On the
 * serving side, createSendObject answers with the environment string and receiveAndPerform passes
 * it back as is.
 */
package jp.brisalor.cam.server.remoteaction.xml;

import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.XMLAction;
import jp.brisalor.cam.xmlaction.XMLActionHandler;

/**
 * サーバ情報を取得するアクション。
 *
 * 送信内容はRuntimeUtil.getEnv()
 */
public class GetServerInfoAction extends XMLAction {


	public static String getServerInfo() {
		// リモートサーバのインフォを取得
		if(!RuntimeUtil.isServerAvailableShowInfo("2.50.53")) {
			// Returns null when the availability check fails, before any request is made.
			return null;
		}
		String info = null;
		User connectUser = UserManager.getServer();
		try {
			info = (String) XMLActionHandler.receiveAndPerform(
					"GET_SERVER_INFO", "", connectUser);
		} catch (Exception e) {
			// An offline server shows an info notice only if RuntimeUtil also reports it
			// unavailable, and returns null. Any other failure shows the error dialog and falls
			// through to return info, which is still null.
			if(UIUtils.isUserOffline(connectUser)) {
				// サーバが利用できない場合のみオフラインを通知
				if(!RuntimeUtil.isServerAvailable()) {
					MsgDialog.showInfoMessage("CAMServerは現在オフラインのため接続できません");
				}
				return null;
			} else {
				MsgDialog.showErrorMessage(e);
			}
		}
		return info;
	}

	@Override
	public Object createSendObject() {
		String ret = RuntimeUtil.getEnv();
		return ret;
	}

	@Override
	public Object receiveAndPerform(Object receiveObj) {
		return receiveObj;
	}

}
