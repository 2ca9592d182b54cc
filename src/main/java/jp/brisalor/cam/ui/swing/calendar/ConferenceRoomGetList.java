/*
 * Fetches one month's conference-room reservations from the server and shows them in a list
 * dialog. The static method checks password certification, server availability and server version,
 * then sends CONFERENCE_ROOM_GET_LIST with YYYYMM set to the month. createSendObject answers on
 * the server with that month's reservation map, and receiveAndPerform opens a
 * ConferenceRoomReserveListDialog on it.
 */
package jp.brisalor.cam.ui.swing.calendar;

import app.base.AppLevelException;

import java.util.HashMap;

import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.CertfyPassword;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.XMLAction;
import jp.brisalor.cam.xmlaction.XMLActionHandler;

/**
 * サーバーに会議室の予約一覧を問い合わせる
 *
 */
public class ConferenceRoomGetList extends XMLAction {
	/** XMLリクエストパラメーター */
	public static final String PARAM_YYYYMM = "YYYYMM";

	/**
	 * 会議室の予約一覧を取得する
	 * 
	 * @param yyyyMM
	 *            yyyyMM
	 */
	public static void getGetConferenceRoomReserveList(String yyyyMM) {
		// Each failed check returns early. An AppLevelException also runs the offline check and
		// shows the cannot-reach message, and any other Throwable is printed and shown as an
		// error.
		try {
			if (!CertfyPassword.certifyIfNGDialog()) {
				return;
			}
			if (!UserManager.isServerAvailable()) {
				// サーバー判別不可
				MsgDialog.showInfoMessage("CAMServerを認識できないため実行できません。");
				return;
			}
			// サーバーのバージョンチェック
			if (!RuntimeUtil.isServerAvailable("2.50.16")) {
				// CAMServer v2.50.16以降利用可能な機能
				MsgDialog.showInfoMessage("本機能は、CAMServer v2.50.16から利用可能です。");
				return;
			}
			// サーバーから予約一覧を取得
			XMLActionHandler.receiveAndPerform("CONFERENCE_ROOM_GET_LIST", PARAM_YYYYMM + "="
					+ yyyyMM, UserManager.getServer());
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
		String yyyyMM = args.getProperty(PARAM_YYYYMM);
		HashMap map = ConferenceRoomReserveDelegate.getReservesYYYYMM(yyyyMM);
		return map;
	}

	/**
	 * 返信データから予約一覧画面表示
	 */
	@Override
	public Object receiveAndPerform(Object receiveObj) {
		// Open popups are closed before the list dialog opens.
		PopupView.viewDispose();
		HashMap map = (HashMap) receiveObj;
		ConferenceRoomReserveListDialog dialog = new ConferenceRoomReserveListDialog();
		dialog.reserveMap = map;
		dialog.initialize();
		dialog.setVisible(true);
		return null;
	}
}
