/*
 * Keeps a set of user ID strings that is loaded once through XMLPersistence and shared through a
 * static instance, and answers whether a given user ID is in that set.
 */
package jp.brisalor.cam.config.email;

import java.util.HashSet;

import jp.brisalor.cam.config.XMLPersistence;

/**
 * メール転送実行したオフラインユーザを永続化します。<br>
 */
public class DispatchableEmailUser extends HashSet<String> {
    /**
     * Shared instance; it stays null until the first getDispatchableEmails call loads it, and
     * later calls return the same object.
     */
    static DispatchableEmailUser emails = null;

    /**
     * インスタンスを取得します。<br>
     * 
     * @return
     */
    public static DispatchableEmailUser getDispatchableEmails() {
        if (emails == null) {
            emails = (DispatchableEmailUser) XMLPersistence.load(
                    DispatchableEmailUser.class, true);
        }
        return emails;
    }

    /**
     * メール転送実行済のオフラインユーザであるか否かを示します。<br>
     * 
     * @param userID
     * @return
     */
    public boolean hasDispatchableEmai(String userID) {
        return contains(userID);
    }
}
