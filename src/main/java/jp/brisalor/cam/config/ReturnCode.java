/*
 * Holds the string codes sent in communication replies: 1, 9, 10 and 11 for a reply's result, and
 * 801 to 807 for call states such as cancel, timeout or end.
 */
package jp.brisalor.cam.config;

/**
 * Interface fields are implicitly public static final, so implementing classes can use these codes
 * unqualified; compare them with equals, since they are Strings.
 */
public interface ReturnCode {
	// ★通信の返信リターンコード
	/** 成功 */
	public static final String RETURN_SUCCESS = "1";
	/** エラー */
	public static final String RETURN_ERROR = "9";
	/** 利用できる部屋がない */
	public static final String RETURN_ERROR_NO_ROOM = "10";
	/** 日時重複 */
	public static final String RETURN_ERROR_DUPLICATION = "11";
	// ★通信のステータスリターンコード
	/** キャンセルの応答 */
	public static final String RETURN_CANCEL = "801";
	/** 都合により切断 */
	public static final String RETURN_AMONG_CALLS = "802";
	/** 音声チェックNG */
	public static final String RETURN_NO_TEST = "803";
	/** もう一度かける */
	public static final String RETURN_CALL_AGAIN = "804";
	/** 発信側のキャンセル */
	public static final String RETURN_CALLER_CANCEL = "805";
	/** 音声接続終了 */
	public static final String RETURN_CALL_END = "806";
	/** 着信側のタイムアウト */
	public static final String RETURN_RECVER_TIMEOUT = "807";
}
