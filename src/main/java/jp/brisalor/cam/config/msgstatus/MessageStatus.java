/*
 * Holds the state of one message: a raw map of per-user MessageUserStatus records, an open-notice
 * flag, an attachment flag, and reaction-icon states kept in insertion order. The two completion
 * checks walk every user record and stop at the first one that is not done. With an empty user map
 * both checks report true, although isAllOpned does so only while open notice is on.
 */
package jp.brisalor.cam.config.msgstatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 送受信情報をメッセージ単位に保持するクラスです。<br>
 */
public class MessageStatus {

    /**
     * userID に対する staus
     */
    HashMap userStatuses = new HashMap();

    /**
     * Defaults to true. When it is false, isAllOpned returns false whatever the user records say.
     */
    boolean isOpenNotice = true;

    boolean isAttache;

    /**
     * アイコン名に対するリアクション状況（追加順）
     */
    LinkedHashMap<String, ReactIconStatus> reactIconStatuses = new LinkedHashMap<String, ReactIconStatus>();

    /**
     * 送受信完了か否かを示します。<br>
     * 
     * @return
     */
    public boolean isAllSentComplate() {
        boolean ret = true;
        // Each value is cast to MessageUserStatus, so any other value type put into the raw map
        // throws ClassCastException here.
        Iterator itr = userStatuses.values().iterator();
        while(itr.hasNext()) {
            MessageUserStatus userStatus = (MessageUserStatus) itr.next();
            if (!userStatus.isSentComplate()) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * 受信者が全員メッセージを開封したか否かを示します。<br>
     * ただし開封通知が無ければ常に false を返します。<br>
     * 
     * @return
     */
    public boolean isAllOpned() {
        if (!isOpenNotice) {
            return false;
        }
        boolean ret = true;
        Iterator itr = userStatuses.values().iterator();
        while(itr.hasNext()) {
            MessageUserStatus userStatus = (MessageUserStatus) itr.next();
            if (!userStatus.isOpnedComplate()) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    public HashMap getUserStatuses() {
        return userStatuses;
    }

    /**
     * Replaces the map reference itself, so later changes made through the caller's map are seen
     * by the completion checks.
     */
    public void setUserStatuses(HashMap userStatuses) {
        this.userStatuses = userStatuses;
    }

    public LinkedHashMap<String, ReactIconStatus> getReactIconStatuses() {
        return reactIconStatuses;
    }

    public void setReactIconStatuses(LinkedHashMap<String, ReactIconStatus> reactIconStatuses) {
        this.reactIconStatuses = reactIconStatuses;
    }

    public boolean isOpenNotice() {
        return isOpenNotice;
    }

    public void setOpenNotice(boolean isOpenNotice) {
        this.isOpenNotice = isOpenNotice;
    }

    public boolean isAttache() {
        return isAttache;
    }

    public void setAttache(boolean isAttache) {
        this.isAttache = isAttache;
    }
}
