/*
 * Holds the client feature switches as bits of FUNCTION_VALUE and answers per-feature queries by
 * masking that value. In server mode, class loading runs initFunctionMap. It loads the persisted
 * map from name to "0"/"1", sets the licence entry from the licence file, fills missing entries
 * with defaults, folds the map into FUNCTION_VALUE through calucu and stores the map again. When
 * file transfer is limited, calucu also builds an encrypted list of limited user ids, which
 * isLimitFileTransUser decrypts and checks against the current user.
 */
package jp.brisalor.cam.server;

import app.common.AppLogger;
import app.util.CollectionsUtil;
import app.util.EncryptUtil;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.brisalor.cam.config.FunctControl;
import jp.brisalor.cam.config.LimitFileTransUserList;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * クライアント機能制限定義<br>
 * FUNCTION_VALUE = bit<br>
 * HAS_LICENCE            0x01  // ライセンス<br>
 * AVAILABLE_BROWSER      0x02  // 許可<br>
 * FORWARD_MSGLOG         0x04  // ログを許可<br>
 */
public class FunctionDef {


	/**
	 * Bit masks tested by availableFunc; each is a separate power of two, so any combination can
	 * be set at once.
	 */
	public final static int HAS_LICENCE             = 0x01;  // 1 <br>
	public final static int AVAILABLE_BROWSER       = 0x02;  // 2 <br>
	public final static int FORWARD_MSGLOG          = 0x04;  // 4 <br>
	public final static int AUTO_VERUP              = 0x08;  // 8 <br>
	public final static int ACQUIRE_OUTSIDE_USERS   = 0x10;  // 16 <br>
	public final static int REQUEST_PASSWORD        = 0x20;  // 32 <br>
	public final static int LIMIT_FILE_TRANS        = 0x40;  // 64 <br>
	public final static int SEND_OFFLINE            = 0x80;  // 128 <br>

	/**
	 * Keys into both functionMap and functionNames.
	 */
	public final static String HAS_LICENCE_NAME          = "HAS_LICENCE";
	public final static String AVAILABLE_BROWSER_NAME    = "AVAILABLE_BROWSER";
	public final static String FORWARD_MSGLOG_NAME       = "FORWARD_MSGLOG";
	public final static String AUTO_VERUP_NAME           = "AUTO_VERUP";
	public final static String ACQUIRE_OUTSIDE_USERS_NAME= "ACQUIRE_OUTSIDE_USERS";
 	public final static String REQUEST_PASSWORD_NAME     = "REQUEST_PASSWORD_NAME";
	public final static String LIMIT_FILETRANS_NAME      = "LIMIT_FILETRANS_NAME";
 	public final static String SEND_OFFLINE_NAME         = "SEND_OFFLINE_NAME";

	public final static String NG_MSG = "この機能は利用できないよう制限されています。";

	public static final String PARAM_FUNCTION="PARAM_FUNCTION";

	/**
	 * Starts as 0x02 + 0x08 + 0x10 = 26 until calucu recomputes it; initFunctionMap leaves it
	 * unchanged outside server mode.
	 */
	public static int FUNCTION_VALUE = AVAILABLE_BROWSER + AUTO_VERUP + ACQUIRE_OUTSIDE_USERS;

	/**
	 * ENC_LIMIT_FILETRANS_USERS holds either this ALL marker, meaning every user is limited, or
	 * the encrypted user list from calucu.
	 */
	private static String  ENC_LIMIT_FILETRANS_ALL="ALL";
	public static String  ENC_LIMIT_FILETRANS_USERS=ENC_LIMIT_FILETRANS_ALL; //すべてのユーザーを対象とする


	/**
	 * Stays null until initFunctionMap loads it in server mode or main builds one; calucu reads
	 * its values.
	 */
	public static FunctControl functionMap;

	/**
	 * Display text for each feature name, looked up by getfunctionName.
	 */
	private static HashMap functionNames = new HashMap();
	static
	{
		functionNames.put(AVAILABLE_BROWSER_NAME     , "内部ブラウザでインターネットの閲覧を許可する");// 2 <br>
		functionNames.put(FORWARD_MSGLOG_NAME        , "クライアントはメッセージログをCAMServerへ転送する"); // 4 <br>
		functionNames.put(HAS_LICENCE_NAME           , "CAMServerのライセンスが有効"); // 1 <br>
		functionNames.put(AUTO_VERUP_NAME            , "クライアントの自動バージョンアップを許可する");// 8 <br>
		functionNames.put(ACQUIRE_OUTSIDE_USERS_NAME , "クライアントは異なるLANのユーザを取得する");// 16 <br>
		functionNames.put(REQUEST_PASSWORD_NAME      , "クライアントはCAMServer接続時パスワードが必要");// 32 <br>
		functionNames.put(LIMIT_FILETRANS_NAME       , "クライアントのファイル転送を制限する");// 64 <br>
		functionNames.put(SEND_OFFLINE_NAME          , "オフラインユーザへのメッセージをCAMServerへ転送する");// 128 <br>
	}

	static  {
		// Static initializers run in textual order, so functionNames and the fields above are
		// already set when initFunctionMap, and calucu through it, runs.
		initFunctionMap();
	}

	/**
	 * サーバーモードの機能制限マップを読み込み、ライセンス有無を反映して保存する
	 */
	public static void initFunctionMap() {
		// Outside server mode nothing is loaded and FUNCTION_VALUE keeps its current value.
		if (RuntimeUtil.isRunningServerMode()) {

			// The persisted map is loaded only when CollectionsUtil.isExist rejects the current
			// one, so a repeated call reuses the map already held.
			if (!CollectionsUtil.isExist(functionMap)) {
				functionMap = (FunctControl)XMLPersistence.load(FunctControl.class, true);
			}

			// ライセンスがあるかどうか
			functionMap.put(HAS_LICENCE_NAME ,
							CAMServer.licenceFile.exists()  ? "1" : "0");

			// Missing keys get defaults: browser, auto update, outside users and offline sending
			// are on; message log, password and file-transfer limit are off.
			if (!functionMap.containsKey(AVAILABLE_BROWSER_NAME      )) functionMap.put(AVAILABLE_BROWSER_NAME      , "1");
			if (!functionMap.containsKey(FORWARD_MSGLOG_NAME         )) functionMap.put(FORWARD_MSGLOG_NAME         , "0");
			if (!functionMap.containsKey(AUTO_VERUP_NAME             )) functionMap.put(AUTO_VERUP_NAME             , "1");
			if (!functionMap.containsKey(ACQUIRE_OUTSIDE_USERS_NAME  )) functionMap.put(ACQUIRE_OUTSIDE_USERS_NAME  , "1");
			if (!functionMap.containsKey(REQUEST_PASSWORD_NAME)) functionMap.put(REQUEST_PASSWORD_NAME , "0");
			if (!functionMap.containsKey(LIMIT_FILETRANS_NAME)) functionMap.put(LIMIT_FILETRANS_NAME  , "0");
			if (!functionMap.containsKey(SEND_OFFLINE_NAME           )) functionMap.put( SEND_OFFLINE_NAME          , "1");

			// Runs once the map is complete and before it is stored, so the stored map and
			// FUNCTION_VALUE agree.
			calucu();

			//XML再保存
			XMLPersistence.store(functionMap);
		}
	}

	/**
	 * Joins the map's values in iteration order, reverses the string and parses it as binary, so
	 * the first value becomes bit 0x01; for example, values "1","1","0" give "011", which is 3.
	 * Every value must be "0" or "1" for parseInt to succeed.
	 */
	public static void calucu() {
		StringBuffer buff = new StringBuffer();
		ArrayList list = new ArrayList(functionMap.values());
		for (int i = 0; i < list.size(); i++) {
			String s = (String)list.get(i);
			buff.append(s);
		}
		String s = buff.reverse().toString();

		FUNCTION_VALUE  = Integer.parseInt(s, 2);
		AppLogger.debug(FunctionDef.class, "クライアント機能制限値＝"+ FUNCTION_VALUE + "  " + s);

		// Uses the value just computed; when the limit bit is off, ENC_LIMIT_FILETRANS_USERS keeps
		// its previous value.
		if (isLimitFileTrans()) {
			LimitFileTransUserList limitUserList = (LimitFileTransUserList)XMLPersistence.load(LimitFileTransUserList.class, true);
			buff=new StringBuffer("");
			Iterator itr=limitUserList.iterator();
			while(itr.hasNext()) {
				String userid = (String)itr.next();
				// User ids are joined with ";" before encryption.
				buff.append(userid).append(";");
			}
			String strLimitFiletrans = buff.toString();
			// An empty list falls back to ALL, so every user is limited rather than none.
			if (StringUtil.isExist(strLimitFiletrans)) {
				strLimitFiletrans = EncryptUtil.encryptStr(strLimitFiletrans, CertfyPassword.PASSWORD);
				ENC_LIMIT_FILETRANS_USERS = strLimitFiletrans;
			} else {
				ENC_LIMIT_FILETRANS_USERS = ENC_LIMIT_FILETRANS_ALL;
			}
		}
	}


	/**
	 * Standalone check of calucu with a hand-built five-entry map; prints the FORWARD_MSGLOG and
	 * AVAILABLE_BROWSER results.
	 */
	public static void main(String[] args) {

		functionMap = new FunctControl();
		functionMap.put(HAS_LICENCE_NAME      , "0");
		functionMap.put(AVAILABLE_BROWSER_NAME, "1");
		functionMap.put(FORWARD_MSGLOG_NAME   , "0");
		functionMap.put(AUTO_VERUP_NAME       , "1");
		functionMap.put(ACQUIRE_OUTSIDE_USERS_NAME  , "1");
		calucu();
		System.out.println(availableFunc(FORWARD_MSGLOG));
		System.out.println(availableFunc(AVAILABLE_BROWSER));
	}


	/**
	 * このクライアントはブラウザが使えるかどうか
	 */
	public static boolean availableBrowser() {
		return availableFunc(FunctionDef.AVAILABLE_BROWSER);
	}
	/**
	 * このクライアントはメッセージログをCAMServerへ転送できるかどうか
	 */
	public static boolean forwardLog() {
		return availableFunc(FORWARD_MSGLOG);
	}
	public static boolean hasLicence() {
		return availableFunc(HAS_LICENCE);
	}
	public static boolean availableAutoVerup() {
		return availableFunc(AUTO_VERUP);
	}

	/**
	 *
	 * クライアントは異なるLANのユーザを取得できるかどうか
	 *
	 */
	public static boolean availableAcquireOutsideUsers(){
		return availableFunc(ACQUIRE_OUTSIDE_USERS);
	}

	/**
	 *
	 * クライアントはCAMServer接続時パスワードが必要
	 *
	 */
	public static boolean isRequestPassword() {
		return availableFunc(REQUEST_PASSWORD);
	}
	/**
	 *
	 * クライアントのファイル転送を制限する
	 *
	 */
	public static boolean isLimitFileTrans() {
		return availableFunc(LIMIT_FILE_TRANS);
	}

	public static boolean isLimitFileTransUser() {

		// With the limit bit off, no user is limited.
		if (!isLimitFileTrans()) return false; //そもそも制限なし

		// The ALL marker limits every user without decrypting anything.
		if (ENC_LIMIT_FILETRANS_ALL.equals(ENC_LIMIT_FILETRANS_USERS)) return true;

		// Decrypted with the same password calucu used; the current user is limited only if its id
		// is among the tokens.
		String users = EncryptUtil.decryptStr(ENC_LIMIT_FILETRANS_USERS, CertfyPassword.PASSWORD);
		ArrayList list = new ArrayList();
		CollectionsUtil.addToken(list, users);
		return list.contains(UserManager.currentUserId());
	}
	/**
	 *
	 * オフラインユーザへのメッセージをCAMServerへ転送する
	 *
	 */
	public static boolean isSendOffline() {
		return availableFunc(SEND_OFFLINE);
	}

	/**
	 * 機能ごとの利用可能判定
	 */
	private static boolean availableFunc(int function) {
		// Tests one bit; for example, with 26, FORWARD_MSGLOG gives 26 & 0x04 = 0, so false, and
		// AUTO_VERUP gives 26 & 0x08 = 8, so true.
		int result =  FUNCTION_VALUE & function;

		if (result != 0) {
			return true; // 有効
		}
		return false;
	}

	/**
	 * 機能名取得
	 */
	public static String getfunctionName(String name) {
		// Returns null for a name that is not in functionNames.
		return (String)functionNames.get(name);
	}

	/**
	 * Show Message 機能制限
	 */
	public static void showMsg() {
		MsgDialog.showInfoMessage("この機能は、CAMServerのクライアント利用制限にて許可されていません。");
	}



}
