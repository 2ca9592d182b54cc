/*
 * Gates client access to the server behind a password that is kept encrypted in the application
 * config. A client calls certification(), which sends the stored or typed password through
 * CertfyServerConfirm. The server compares it with its own stored password and, on a match,
 * records the sender's user id in certifiedUserids under that password, so a changed password
 * starts from an empty list. On the server, certifiedUser() checks that list; for an unknown user
 * it sends CertfyClientNotice, whose client-side handler reruns certification() before replying,
 * and then checks the list again. The static flags isCertified and nonConfirm remember the
 * client's result and a declined prompt, so dialogs are not shown again and again.
 */
package jp.brisalor.cam.server;

import app.common.ErrorHandler;
import app.util.EncryptUtil;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.AbstractUDPCommand;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.RuntimeUtil;

public class CertfyPassword {
	private static final Logger logger = Logger.getLogger(CertfyPassword.class.getName());

	/** サーバーへパスワードを送信する用の変数名 */
	public static String REQUEST_PASSWORD = "REQASSWORD";
	/** パスワード用暗号作成のPASSWORD */
	public static String PASSWORD = "YOUR_ENCRYPTION_KEY";

	/** 操作用パスワード */
	public static String PASSWORD_OPE = "your_operation_password";

	/** サーバーアクセスが認証OKかどうか */
	private static boolean isCertified;

	/** CAMサーバ接続をキャンセルしたかどうか(何度も確認ダイアログを出さないよう) */
	private static boolean nonConfirm;

	/** 認証済みのuserid。サーバーのパス単位 */
	private static HashMap certifiedUserids = new HashMap();

	/**
	 * ユーザーID指定のユーザーがパスワード認証済みか判断する
	 * @param userid
	 * @return
	 */
	public static boolean certifiedUser(String userid) {
		// Every user counts as certified when password mode is off, or when this side has no
		// server password configured.
		if (!FunctionDef.isRequestPassword()) {
			return true;
		}

		ApplicationConfig config = ApplicationConfig.getInstance();
		String serverPass = config.getServerPassword();
		if (!StringUtil.isExist(serverPass)) {
			return true;
		}

		// The lookup runs under the map lock because CertfyServerConfirm adds ids to these same
		// lists.
		ArrayList list;
		boolean ret;
		synchronized (certifiedUserids) {
			list = getCertfiList(serverPass);
			ret = list.contains(userid);
		}
		if (ret) {
			return true;
		}

		// 認証していないので、認証要求する
		CertfyClientNotice response = new CertfyClientNotice();
		// A reply other than "1" ends the check at once. A "1" proves nothing by itself, because
		// the client answers "1" whether its certification succeeded or not, so the list is
		// checked again below.
		String retstr = response.send(UserManager.get(userid));
		if (!"1".equals(retstr)) {
			return false;
		}

		// 認証OK
		synchronized (certifiedUserids) {
			list = getCertfiList(serverPass);
			ret = list.contains(userid);
		}
		return ret;

	}

	/**
	 * サーバーパス単位の認証済みユーザーID一覧リスト
	 * @param serverPass
	 * @return
	 */
	private static ArrayList getCertfiList(String serverPass) {
		// Creates and stores an empty list the first time a password is used, so callers never get
		// null. Callers must hold the certifiedUserids lock.
		ArrayList list = (ArrayList) certifiedUserids.get(serverPass);
		if (list == null) {
			list = new ArrayList();
			certifiedUserids.put(serverPass, list);
		}
		return list;
	}

	/**
	 * パスワード認証サーバーとして、クライアントからの認証要求を受け付ける
	 */
	public static class CertfyServerConfirm extends AbstractUDPCommand {
		@Override
		public String execute(Packet pack) {
			// A server with no password set accepts every request.
			ApplicationConfig config = ApplicationConfig.getInstance();
			String serverPass = config.getServerPassword();
			if (!StringUtil.isExist(serverPass)) {
				return "1";
			}

			String pass = pack.getParam(REQUEST_PASSWORD);
			// A match adds the sender to the current password's list only once and replies "1". A
			// wrong or missing parameter gets "9".
			if (serverPass.equals(pass)) {
				// 認証成功
				String userid = pack.getUserId();
				synchronized (certifiedUserids) {
					ArrayList list = getCertfiList(serverPass);
					if (!list.contains(userid)) {
						list.add(userid);
					}
				}
				logger.config(userid + "を認証しました。");
				return "1";
			}
			return "9";
		}

	}

	/**
	 * Wraps certification() with an error dialog, for callers that only need to stop the
	 * operation.
	 */
	public static boolean certifyIfNGDialog() {
		//パスワード認証チェック
		if (!certification()) {
			MsgDialog.showErrorMessage(
				"パスワードで認証されていないため\n"
					+ "この操作は実行できません");
			return false;
		}
		return true;
	}

	/**
	 * PW認証OKか検証する。<br>
	 * 認証に失敗した場合は、再入力ダイアログが出される為、
	 * このメソッドを呼び出せば、認証の確認も一緒にできる
	 *
	 * @return true:認証OK、false:認証NG
	 */
	public static synchronized boolean certification() {

		// The cheap checks come first: password mode off, server not available, already certified,
		// or a prompt declined earlier. Each of these returns without any network call or dialog.
		if (!FunctionDef.isRequestPassword()) {
			return true;
		}

		if (!RuntimeUtil.isServerAvailable()) {
			return true;
		}

		if (isCertified) {
			return true;
		}

		if (nonConfirm) {
			return false;
		}

		ApplicationConfig config = ApplicationConfig.getInstance();
		String pass = config.getServerPassword();
		if (StringUtil.isExist(pass)) {

			// The stored value is already encrypted, so it is sent as it is; typed passwords below
			// are encrypted with PASSWORD first so they match the same form.
			if (certfy(pass)) {
				return true;
			}

		}

		Main.active();

		//パスワード不明時
		if (!StringUtil.isExist(pass)) {
			int ret =
				MsgDialog.showOptionDialog(Main.getInstance(),
					"CAMSeverへの接続にはパスワードが必要です。\n"
						+ "接続しますか？");
			// Any answer other than the first option sets nonConfirm, so later calls fail at once
			// instead of asking again.
			if (ret != 0) {
				nonConfirm = true;
				return false;
			}

		} else {
			// 認証失敗
			MsgDialog.showInfoMessageStop(
				Main.getInstance(),
				"",
				"再度パスワード認証が必要となりました。\n（CAMSeverへ接続するパスワードが変更されている場合もあります。");
		}

		//パスワード入力インターフェース(3回まで)
		for (int i = 0; i < 3; i++) {

			String s =
				JOptionPane.showInputDialog(
					Main.getInstance(),
					"CAMSeverへ接続するパスワードを入力してください。");

			// An empty entry still uses up one of the three attempts.
			if (!StringUtil.isExist(s)) {
				MsgDialog.showErrorMessageStop(
					Main.getInstance(),
					"パスワード入力されていません。");

				continue;
			}

			String angou = EncryptUtil.encryptStr(s, PASSWORD);

			if (certfy(angou)) {
				// 認証成功
				config.setServerPassword(angou);
				config.save();
				MsgDialog.showInfoMessageStop(
					Main.getInstance(),
					"",
					"パスワード認証が成功しました。");

				return true;
			}

			MsgDialog.showErrorMessageStop(
				Main.getInstance(),
				"CAMSeverへ接続するパスワードが異なります。");
		}

		MsgDialog.showErrorMessageStop(Main.getInstance(), "CAMSeverへの接続を拒否します。");
		// After three failed attempts the server is marked offline. CertfyClientNotice clears this
		// flag when the server asks for authentication again.
		UserManager.getServer().setOffline(true);
		return false;
	}

	/**
	 * 認証サーバへ認証要求する
	 * @param pass
	 * @return
	 */
	private static boolean certfy(String pass) {
		CertfyServerConfirm passwordServer = new CertfyServerConfirm();
		passwordServer.addProperties(REQUEST_PASSWORD, pass);

		// パスワードチェック
		String ret = passwordServer.send(UserManager.getServer(), 3, 20);
		// An empty reply is treated as a timeout. Success is assumed only when the value sent
		// equals the saved config password, so a newly typed password that has not been saved yet
		// fails on timeout.
		if ("".equals(ret)) {
			// タイムアウト時は保存済みパスワードがあれば認証済みとみなす
			logger.config("タイムアウトが発生しています。");
			if (StringUtil.isExist(pass)
				&& pass.equals(ApplicationConfig.getInstance().getServerPassword())) {
				isCertified = true;
				return true;
			}
		}

		if ("1".equals(ret)) {
			logger.config("パスワード認証がＯＫです。");
			isCertified = true;
			return true;
		}

		logger.config("パスワード認証がＮＧです。");
		return false;
	}

	/**
	 * パスワードが必要な操作を行うことができるかを判断する。
	 * @return パスワードが一致した場合にtrue
	 */
	public static boolean confirmRequestPassOpe() {
		String s =
			JOptionPane.showInputDialog(
				"この操作はパスワードが必要です。\n※このパスワードはライセンスがある場合\n　CAMソフトへ問い合わせる必要があります。");
		if (!StringUtil.isExist(s)) {
			return false;
		}

		// The entry is lowercased before the comparison, so the case the user types does not
		// matter.
		if (!PASSWORD_OPE.equals(s.toLowerCase())) {
			MsgDialog.showInfoMessage("パスワードが違います。");
			return false;
		}

		return true;
	}

	/**
	 * <pre>
	 * CAMサーバからクライアントへ、パスワード認証しろという連絡
	 * </pre>
	 */
	public static class CertfyClientNotice extends AbstractUDPCommand {
		@Override
		public String execute(Packet pack) {
			try {
				// 認証を終えてから返信する（サーバは返信のあと認証済みか確かめる）
				Thread certify = new Thread() {
					@Override
					public void run() {
						// Clearing isCertified forces a new check with the server. join makes the
						// reply wait until certification(), including any dialogs, has finished.
						isCertified = false;
						UserManager.getServer().setOffline(false);
						certification();
					}
				};
				certify.start();
				certify.join();
				return "1";
			} catch (Exception e) {
				ErrorHandler.dispose(e);
				return "9";
			}

		}
	}

}
