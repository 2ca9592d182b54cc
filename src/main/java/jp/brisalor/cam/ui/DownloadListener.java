package jp.brisalor.cam.ui;

import jp.brisalor.cam.ipmsg.AttachedFile;

/**
 * Callbacks for an attachment download: progress, finish, abort, and free-text messages.
 */
public interface DownloadListener {
	/**
	 * ダウンロード進捗
	 *
	 *
	 * @param attachedFile 添付ファイル
	 * @param doneSize 現在の完了サイズ
	 * @param fileLength ファイルのサイズ
	 */
	public void onProgress(AttachedFile attachedFile, long doneSize, long fileLength);

	/**
	 * ダウンロード終了
	 *
	 *
	 * @param attachedFile 添付ファイル
	 * @param errorMsg エラーメッセージ
	 */
	public void onFinished(AttachedFile attachedFile, String errorMsg);

	/**
	 * ダウンロード中断時
	 *
	 *
	 * @param attachedFile 添付ファイル
	 * @param errorMsg エラーメッセージ
	 */
	public void onAbort(AttachedFile attachedFile, String errorMsg);

	/**
	 * Receives a plain string that is not tied to any attached file.
	 */
	public void onMessege(String string);
}
