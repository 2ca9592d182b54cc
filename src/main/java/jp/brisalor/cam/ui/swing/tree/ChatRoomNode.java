/*
 * Holds the settings of one chat group in the tree: who may see it, display and tray options, send
 * confirmation, logging and a keyword check. The private member set starts as null and is created
 * on the first addPrivateMember; removal from a null set does nothing. The other members are plain
 * fields with defaults and direct getters and setters.
 */
package jp.brisalor.cam.ui.swing.tree;

import java.util.HashSet;

/**
 * チャットのグループノード
 * @see  GroupNode
 */
public class ChatRoomNode extends GroupNode {

    //--------------------------------------------------
    // 公開範囲＆プライベートチャット設定情報 
    //--------------------------------------------------
    /** 公開範囲 */
    private boolean isPublic = true;

    /** 非公開の場合のメンバーIDセット */
    private HashSet privateMemberSet;

    //--------------------------------------------------
    // フィルタリング関係
    //--------------------------------------------------
    /** オフライン送信の有無 */
    private boolean isOfflineSend = true;

    /** トレイアイコン点灯抑制 */
    private boolean isTrayIconLight = false;

    /** チャット表示時間 */
    private int displayChatTime = 5;

    //--------------------------------------------------
    // その他設定情報 
    //--------------------------------------------------
    /** 送信前ダイアログの表示有無 */
    private boolean confirmSend = true;

    /** ログ出力するかどうか */
    private boolean writeLog = true;

    /** キーワードチェック を ON にするかどうか */
    private boolean keywardCheck = false;

    /** キーワード */
    private String keywardText = "";
    
    /** キーワードの時の表示時間 */
    private int keywardDisplayChatTime = -1;


    /**
     * Creates the node with the fixed name 共有チャット.
     */
    public ChatRoomNode() {
        super("共有チャット");
    }

    public ChatRoomNode(String chatName) {
        super(chatName);
    }

    //--------------------------------------------------
    // 公開範囲＆プライベートチャット設定情報 
    //--------------------------------------------------
    public boolean isPublic() {
        return isPublic;
    }

    /**
     * Changing visibility leaves the private member set as it is, so members added earlier remain
     * if the room is made private again.
     */
    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    /**
     * May return null when no member has been added or set; the returned set is the node's own
     * object, so changes to it change the node.
     */
    public HashSet getPrivateMemberSet() {
        return privateMemberSet;
    }

    /**
     * Stores the given set itself, null included; later addPrivateMember calls add to that set.
     */
    public void setPrivateMemberSet(HashSet privateMemberList) {
        this.privateMemberSet = privateMemberList;
    }

    /**
     * 非公開リストにユーザを追加する。
     * @param userId 追加するID
     */
    public void addPrivateMember(String userId) {
        // Lazy creation means a node that never had a member added keeps a null set.
        if (this.privateMemberSet == null) {
            this.privateMemberSet = new HashSet();
        }

        this.privateMemberSet.add(userId);

    }

    /**
     * 非公開リストからユーザを削除する。
     * @param userId 削除するID
     */
    public void removePrivateMember(String userId) {

        if (this.privateMemberSet == null) {
            return;
        }

        // Removing an ID that is not present leaves the set unchanged.
        this.privateMemberSet.remove(userId);

    }

    //--------------------------------------------------
    // フィルタリング関係
    //--------------------------------------------------

    public boolean isTrayIconLight() {
        return isTrayIconLight;
    }

    /**
     * Defaults to false, while offline sending, send confirmation and logging default to true.
     */
    public void setTrayIconLight(boolean isTrayIconLight) {
        this.isTrayIconLight = isTrayIconLight;
    }

    public int getDisplayChatTime() {
        return displayChatTime;
    }

    /**
     * Defaults to 5; the value is stored without range checks.
     */
    public void setDisplayChatTime(int displayChatTime) {
        this.displayChatTime = displayChatTime;
    }

    public boolean isOfflineSend() {
        return this.isOfflineSend;
    }

    public void setOfflineSend(boolean isOfflineSend) {
        this.isOfflineSend = isOfflineSend;
    }

    //--------------------------------------------------
    // その他設定情報 
    //--------------------------------------------------
    public boolean isConfirmSend() {
        return this.confirmSend;
    }

    public void setConfirmSend(boolean confirmSend) {
        this.confirmSend = confirmSend;
    }

    public boolean isWriteLog() {
        return this.writeLog;
    }

    public void setWriteLog(boolean writeLog) {
        this.writeLog = writeLog;
    }

    public boolean isKeywardCheck() {
        return keywardCheck;
    }

    /**
     * Keyword checking starts off, with an empty keyword text.
     */
    public void setKeywardCheck(boolean keywardCheck) {
        this.keywardCheck = keywardCheck;
    }

    public String getKeywardText() {
        return keywardText;
    }

    public void setKeywardText(String keywardText) {
        this.keywardText = keywardText;
    }
    /**
     * Defaults to -1, unlike displayChatTime, which defaults to 5.
     */
    public int getKeywardDisplayChatTime() {
        return keywardDisplayChatTime;
    }

    public void setKeywardDisplayChatTime(int keywardDisplayChatTime) {
        this.keywardDisplayChatTime = keywardDisplayChatTime;
    }
}
