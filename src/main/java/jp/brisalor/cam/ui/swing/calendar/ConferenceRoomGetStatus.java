/*
 * Asks the server for one day's conference-room reservations and opens the reservation dialog with
 * the reply. The static method checks certification and server availability, returning silently
 * when the server is not available, then sends CONFERENCE_ROOM_GET_STATUS with YYYYMMDD set to the
 * date. createSendObject answers on the server with the map for that day.
 */
package jp.brisalor.cam.ui.swing.calendar;

import app.base.AppLevelException;
import app.util.RuntimeUtils;

import java.util.HashMap;

import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.CertfyPassword;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.xmlaction.XMLAction;
import jp.brisalor.cam.xmlaction.XMLActionHandler;

/**
 * サーバーに会議室予約状況を問い合わせる
 *
 */
public class ConferenceRoomGetStatus extends XMLAction {
	/** XMLリクエストパラメーター */
	public static final String PARAM_YYYYMMDD = "YYYYMMDD";

	/**
	 * 会議室予約状況を問い合わせる
	 * 
	 * @param yyyyMMdd
	 *            yyyyMMdd
	 */
	public static void getGetConferenceRoomReserveStatus(String yyyyMMdd) {
		try {
			if (!CertfyPassword.certifyIfNGDialog()) {
				return;
			}
			if (!UserManager.isServerAvailable()) {
				// サーバー判別不可
				return;
			}

			// サーバーから予約状況を取得
			XMLActionHandler.receiveAndPerform("CONFERENCE_ROOM_GET_STATUS", PARAM_YYYYMMDD + "="
					+ yyyyMMdd, UserManager.getServer());
		} catch (AppLevelException e) {
			// アプリレベルエラー
			// ユーザーの認証確認
			UIUtils.isUserOffline(UserManager.getServer());
			MsgDialog.showInfoMessage("CAMServerを認識できないため実行できません。");
			return;
		} catch (Throwable e) {
			e.printStackTrace();
			MsgDialog.showErrorMessage(e);
		}
	}

	/** サーバー上の送信。 */
	@Override
	public Object createSendObject() {
		String YYYYMMDD = args.getProperty(PARAM_YYYYMMDD);
		HashMap map = ConferenceRoomReserveDelegate.getReserves(YYYYMMDD);
		return map;
	}

	/**
	 * 返信データから時間表示
	 */
	@Override
	public Object receiveAndPerform(Object receiveObj) {
		// Only on Windows, the wait view held by AddScheduleDialog._this is closed first. An empty
		// reply means no rooms are registered, so a message is shown instead of the dialog.
		if (RuntimeUtils.isWindows()) {
			AddScheduleDialog._this.getConferenceRoomWaitView.dispose();
		}
		HashMap map = (HashMap) receiveObj;
		if (map.isEmpty()) {
			MsgDialog.showInfoMessage("利用可能な会議室が登録されていません。");
			return null;
		}

		ConferenceRoomReserveDialog dialog = new ConferenceRoomReserveDialog();
		dialog.reserveMap = map;
		dialog.initialize();
		dialog.setVisible(true);
		return null;
	}
}
