package jp.brisalor.cam.xmlaction;

import java.io.Serializable;

import jp.brisalor.cam.ipmsg.User;

/**
 * 内部処理の基となる送信アクション
 */
public abstract class XMLSend implements Serializable {
    
    /**
     * オブジェクトを受信する
     */
    public abstract String receive(Object receiveObj, User requestUser);
}
