package jp.brisalor.cam.ipmsg;

/**
 * データグラム定数定義
 *
 */
public interface MessageConst {

	/**
	 * プロパティの「MESSENGER_ID」（ローカルユーザのユーザＩＤ）.
	 * メッセンジャにログイン時にサーバからメッセージとして送信されてくる
	 **/
	public final static String PARAM_MESSENGER_ID = "messengerId";
	
	/**
	 *  プロパティの「THIS_MESSENGER_VERSION」（バージョン情報）
	 * */
	public final static String PARAM_VERSION_ID = "version";

	/**
	 * プロパティの「THIS_MSGID_」（自分自身が送信したメッセージID）
	 * このメッセージIDと一致したら、このメッセンジャの送信データと解釈するための判定
	 */
	public final static String PARAM_THIS_MSGID = "thisMsgId";

	/** TCPポートのみ利用 **/
	public final static String PARAM_PANEL_NAME = "panelName";

	/** IPMSG_BR_ISGETLIST プロトコルの同報／サーバの割り振りも部分で使用 **/
	public final static String PARAM_IS_SERVER = "IS_SERVER";

	/** Mobile側のAvailableを使うかどうか（JMSからのPHS判定。 電話回線）*/
	public final static String PARAM_AVAILABLE_PHONE = "AVAILABLE_PHONE";

	//Eメール情報をサーバーに送るとき使用（FINチャット機能の”Eメール通知”）
	public final static String PARAM_EMAIL = "EMAIL";

	/** 0(ON)か1(OFF)か */
	public final static String PARAM_IS_SILENT = "IS_SILENT";

	/** 0(ログ出力)か1(ログ出力しない)か */
	public final static String PARAM_IS_NOLOG = "IS_NOLOG";

	/** ユーザID指定*/
	public final static String PARAM_CHK_USREID = "CHK_USREID";

	/** IPMSG_BR_ISGExxx指定用 **/
	public final static String PARAM_TAG = "tag";

	/** TCPでレスポンスするユーザリスト格納先 **/
	public final static String MULTICAST_USERLIST = "MULTICAST_USERLIST";
	
	/**
	 * ふせんかどうか.<br>
	 * true:ふせん　false:ふせんじゃない
	 */
	public final static String PARAM_FUSEN = "fusen";

	/** スケジュール予約したアクション */
	public final static String PARAM_SCHEDULE = "schedule";
	
	/** オフライン送信完了を通知する */
	public final static String PARAM_EXIT_COMPLETE = "EXIT_COMPLETE";

	/** 管理ユーザかどうか */
	public final static String PARAM_ADMINUSER = "ADMINUSER";
	/**
	 * チャットに参加できるか トライしてみる
	 */
	public final static String CHAT_NOTICE_TRY = "CHAT_NOTICE_TRY";
	/** チャットルーム名 */
	public final static String CHAT_ROOM_NAME = "CHAT_ROOM_NAME";
	/** チャットルームが公開されているかどうか */
	public final static String CHAT_ROOM_ISPUBLIC = "CHAT_ROOM_ISPUBLIC";
	/** チャットルームの参加メンバーリスト */
	public final static String PRIVATE_MEMBER_LIST = "PRIVATE_MEMBER_LIST";
	/** チャットルームに招待するユーザリスト */
	public final static String INVITATION_USER_LIST = "INVITATION_USER_LIST";
	/** チャットルームに新規追加するユーザID */
	public final static String CHAT_ADD_USER = "CHAT_ADD_USER";

	/** 新規、チャットルームIDの作成のみ行う。部屋などの構成情報は、IPMSG_SENDCHATADDUSERに任せる　**/
	public final static String CHAT_ROOM_LIST = "CHAT_ROOM_LIST";

	/** 強制的に「退室」可能かをｍ＠ｓｔでチェックする　**/
	public final static String CHAT_LEAVING_FORCE_USER_ID = "CHAT_LEAVING_FORCE_USER_ID";

	/** メンション機能（含めるユーザ）*/
	public final static String MENTION_USERS = "MENTION_USERS";

	/** サーバー側でパスワードのパスハッシュ化*/
	public final static String PARAM_PHASH = "PARAM_PHASH";

	/** オフラインメッセージ一括送信 */
	public final static String OFFLINE_SEND_AUTO = "OFFLINE_SEND_AUTO";

	/** オフライン送信の送信後も失敗したメッセージID */
	public final static String OFFLINE_SEND_PMSGID = "OFFLINE_SEND_PMSGID";

	/** オフライン送信の作成日時 */
	public final static String OFFLINE_SEND_CREATE_TIME = "OFFLINE_SEND_CREATE_TIME";

	/** 親メッセージID */
	public final static String PARENT_MSGID = "PARENT_MSGID";

	/** 転送先ユーザID */
	public final static String FORWARD_TO_USERID = "FORWARD_TO_USERID";

	/** 転送元ユーザID */
	public final static String FORWARD_FROM_USERID = "FORWARD_FROM_USERID";

	/** 転送パケットID */
	public final static String FORWARD_PACKID = "FORWARD_PACKID";

}
