/*
 * Holds one recipient's delivery record for a message: a status code from the constants below, the
 * user ID, and the sent, opened and downloaded times in epoch milliseconds. The completion checks
 * look only at the timestamps, where 0 means not yet. isProcessed looks only at the status code,
 * so the two can disagree.
 */
package jp.brisalor.cam.config.msgstatus;

/**
 * メッセージ送受信情報をユーザ単位に保持するクラスです。<br>
 */
public class MessageUserStatus {
    /** 未送信 */
    public static final int BEFORE_SEND = -1;

    /** 送受信完了 */
    public static final int SENT_COMPLATE = 0;

    /** ローカルメッセージ保存 */
    public static final int SAVE_LOCAL = 1;

    /** CAMServer 転送済 */
    public static final int SAVE_SERVER = 2;

    /** CAMServer 転送 かつ メール転送済 */
    public static final int SAVE_SERVER_AND_EMAIL = 3;

    /** キャンセル */
    public static final int CANCEL = 9;

    /**
     * 未送信が -1
     */
    int status = BEFORE_SEND;

    String userId;

    /**
     * 0 の場合は未送信(sentTimeだけを見て判定しています) 1970年1月1日起算のミリ秒 <br>
     * 未送信が 0
     */
    long sentTime;

    /**
     * 0 の場合は未開封<br>
     * 1970年1月1日起算のミリ秒
     */
    long openedTime;

    /**
     * ダウンロードが完了した日時
     */
    long downloadedTime;

    /**
     * 一度でも処理されているか否か
     * 
     * @return
     */
    public boolean isProcessed() {
        // True for any code other than BEFORE_SEND, including CANCEL (9).
        return (this.status != BEFORE_SEND);
    }

    public boolean isSentComplate() {
        // Ignores status: for example, status SAVE_SERVER (2) with sentTime 0 still counts as not
        // sent.
        return (sentTime != 0);
    }

    public boolean isOpnedComplate() {
        // Any nonzero openedTime counts as opened.
        return (openedTime != 0);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public long getOpenedTime() {
        return openedTime;
    }

    public void setOpenedTime(long openedTime) {
        this.openedTime = openedTime;
    }

    public long getDownloadedTime() {
        return downloadedTime;
    }

    public void setDownloadedTime(long downloadedTime) {
        this.downloadedTime = downloadedTime;
    }
}
