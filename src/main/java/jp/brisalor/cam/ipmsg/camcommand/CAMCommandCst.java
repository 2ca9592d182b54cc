/*
 * Holds the string constants for extended commands. These are the packet parameter key and the
 * command names that may follow it, as in CAM_COMMAND=CMD_GET_CHAT_ROOM. Each command value spells
 * out its own constant name, so a name read from a packet is equal to the constant with the same
 * identifier.
 */
package jp.brisalor.cam.ipmsg.camcommand;

/**
 * 拡張コマンドの定数を定義します。<br>
 *
 */
public interface CAMCommandCst {
	
	/**
	 * パケットパラメータに示される拡張コマンドキー名です。<br>
	 * <pre>
	 * CAM_COMMAND=[コマンド名]
	 *  ↑  ↑       ↑
	 *  │  │       │
	 *  │  │       └─この値を使って CAMCommand登録のクラスを取得
	 *  │  └─ ＝
	 *  └───パケットパラメータ名
	 * </pre>
	 */
	public static final String EX_CAM_COMMAND_NAME = "CAM_COMMAND";
	
//チャット関連
	public static final String CMD_CREATE_CHAT_ROOM = "CMD_CREATE_CHAT_ROOM";
	/**
	 * Some chat names form request and answer pairs, such as CMD_GET_OPEN_CONFIRM with
	 * CMD_ANS_OPEN_CONFIRM, so changing a value's text changes what packets must carry.
	 */
	public static final String CMD_ENTRY_CHAT_ROOM  = "CMD_ENTRY_CHAT_ROOM";
	public static final String CMD_LEAVING_CHAT_ROOM = "CMD_LEAVING_CHAT_ROOM";
	public static final String CMD_DELETE_CHAT_ROOM = "CMD_DELETE_CHAT_ROOM";
	public static final String CMD_GET_CHAT_ROOM   = "CMD_GET_CHAT_ROOM";
	public static final String CMD_ANS_CHAT_ROOM_LIST   = "CMD_ANS_CHAT_ROOM_LIST"; 
	public static final String CMD_LEAVING_CHAT_ROOM_FORCE    = "CMD_LEAVING_CHAT_ROOM_FORCE";
	public static final String CMD_GET_OPEN_CONFIRM    = "CMD_GET_OPEN_CONFIRM";
	public static final String CMD_ANS_OPEN_CONFIRM    = "CMD_ANS_OPEN_CONFIRM";
	public static final String CMD_ENTRY_TO_SERVEREMULATE     = "CMD_ENTRY_TO_SERVEREMULATE";
	
	public static final String CMD_FORWARD_MESSAGE = "CMD_FORWARD_MESSAGE";
	public static final String CMD_FORWARD_LOG  = "CMD_FORWARD_LOG";
	
	/** データの受け取りを保証するように送信 **/
	public static final String CMD_UDP_SECURE_SEND = "CMD_UDP_SECURE_SEND";
	
	/**
	 * The three telephone names share a prefix, but they are distinct whole strings, so each one
	 * is matched only in full.
	 */
	public static final String CMD_TELEPHONE = "CMD_TELEPHONE";
	public static final String CMD_TELEPHONE_CANCEL = "CMD_TELEPHONE_CANCEL";
	public static final String CMD_TELEPHONE_CHANGE = "CMD_TELEPHONE_CHANGE";
	
	/** ユーザー情報取得 **/
	public static final String CMD_USERINFOGET = "CMD_USERINFOGET";
	/** ユーザー情報返送 **/
	public static final String CMD_USERINFOSENED = "CMD_USERINFOSENED";
	
	public static final String CMD_CONFERENCE_ROOM_RESERVESENDUDP = "CMD_CONFERENCE_ROOM_RESERVESENDUDP";
	
	/** ChatRoom同期 **/
	public static final String CMD_SYNC_CHATROOM = "CMD_SYNC_CHATROOM";
	/** ChatRoom同期時に転送するパケット **/
	public static final String CMD_SYNC_CHATROOM_SEND = "CMD_SYNC_CHATROOM_SEND";
	
	/** 共有筆談会議室リモートマスター登録  **/
	public static final String CMD_CONFERENCE_ROOM_MASTER_REGISTER_SEND = "CMD_CONFERENCE_ROOM_MASTER_REGISTER_SEND";
	

}
