/*
 * Holds one peer's attributes as a Swing tree node. Its identity is the upper-cased logon name and
 * computer name joined by "@", and equals and hashCode both use it. Sort levels 0–4 map to display
 * labels through the static sortViews table and back through convSortLevel, and raisePriority
 * persists one level change via UserSortProperties. showInfo, toString and availablePhoneStr
 * format the stored fields, while copy moves peer state from another instance without touching the
 * tree structure.
 */
package jp.brisalor.cam.ipmsg;

import app.util.EncryptUtil;
import app.util.StringUtil;
import app.util.XSS;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;

import javax.swing.tree.DefaultMutableTreeNode;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.UserSortProperties;
import jp.brisalor.cam.server.CertfyPassword;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * UDPSend/UDPReceiveで通信しているユーザー情報を保持するクラスです。
 */
@SuppressWarnings("serial")
public class User extends DefaultMutableTreeNode implements Cloneable {

    /**
     * ユーザー優先順位のコード値<br>
     * SortLevel順(最大)
     */
    public static final int USER_SORT_LEVEL_MAX = 4;
    /**
     * ユーザー優先順位のコード値<br>
     * SortLevel順(高)
     */
    public static final int USER_SORT_LEVEL_HIGHT = 3;
    /**
     * ユーザー優先順位のコード値<br>
     * SortLevel順(中)
     */
    public static final int USER_SORT_LEVEL_MIDDLE = 2;
    /**
     * ユーザー優先順位のコード値<br>
     * SortLevel順(低)
     */
    public static final int USER_SORT_LEVEL_LOW = 1;

    /**
     * Level 0, shown as "非表示" (hidden); with the four constants above it forms the five keys of
     * sortViews.
     */
    public static final int USER_SORT_LEVEL_NODISPLAY = 0;

    /**
     * Keys are the levels as strings, inserted from 4 down to 0, and LinkedHashMap keeps that
     * order for anything iterating the labels; a level outside 0–4 has no entry.
     */
    public static LinkedHashMap sortViews = new LinkedHashMap();

    static {
        sortViews.put(Integer.toString(USER_SORT_LEVEL_MAX), "最高");
        sortViews.put(Integer.toString(USER_SORT_LEVEL_HIGHT), "高");
        sortViews.put(Integer.toString(USER_SORT_LEVEL_MIDDLE), "中");
        sortViews.put(Integer.toString(USER_SORT_LEVEL_LOW), "低");
        sortViews.put(Integer.toString(USER_SORT_LEVEL_NODISPLAY), "非表示");
    }

    public void copy(User user) {
        computerName = user.getComputerName();
        group = user.getGroup();
        ipAddress = user.getIpAddress();
        messengerId = user.getMessengerId();
        osUserName = user.getOsUserName();
        userName = user.getUserName();
        encryptopt = user.isEncryptopt();
        sortLevel = user.getSortLevel();
        isAbsence = user.isAbsence();
        isOffline = user.isOffline();
        isDialup = user.isDialup();
        isUTF8OPT = user.isUTF8OPT();
        version = user.getVersion();
        isServer = user.isServer();
        isLocalUser = user.isLocalUser();
        availablePhone = user.availablePhone;
        enableClipboardoptForIPMsg = user.enableClipboardoptForIPMsg;
        email = user.email;
        photoHash = user.photoHash;
    }

    /** ユーザーのバージョン情報 */
    private String version = "";

    /** コンピュータ名称 */
    private String computerName;

    /** グループ名称 */
    private String group;

    /** IPアドレス */
    private String ipAddress;

    /** IPMessangerの識別子 */
    private String messengerId;

    /**
     * Holds either a plain address or an encrypted form without "@"; refEmail tells them apart.
     */
    private String email = "";
    
    /**
     * Defaults to empty rather than null and is carried across by copy.
     */
    private String photoHash = "";

    /** OSのlogin名称 */
    private String osUserName;

    /** ユーザー名称(ニックネーム) */
    private String userName;

    /** ユーザー名称(アルファベットニックネーム) */
    private String userNameAlphabet;

    /** 暗号化オプションがあるかどうかの値 */
    private boolean encryptopt;

    /** ユーザー優先順位 */
    private int sortLevel = USER_SORT_LEVEL_LOW;

    /** 不在状態 */
    private boolean isAbsence;

    /** オフライン：状態 */
    private boolean isOffline;

    /** ダイアルアップで接続してるかどうか */
    private boolean isDialup;

    private boolean enableClipboardoptForIPMsg;

    /**
     * Not transferred by copy, so it stays with the receiving instance.
     */
    private String offlineStartDate;

    /** UTF8でメッセージを受け付けるか */
    private boolean isUTF8OPT;

    /** CAMサーバが動いているかどうか */
    private boolean isServer;

    /** ローカルのユーザーかどうか */
    private boolean isLocalUser = true; // デフォルトtrue

    /**
     * "0" by default, which availablePhoneStr shows as unavailable; "1" and "2" are the only
     * values it recognises.
     */
    private String availablePhone = "0";

    public User() {
    }

    /**
     * ユーザー情報をHTML形式で取得します。
     * 
     * @return ユーザー情報の表
     */
    public String showInfo() {
        // The local variable shadows the userName field and holds the logon name for the table;
        // osUserName must be non-null here.
        String userName = getOsUserName();
        if (userName.contains("<")) {
            // Cuts the name one character before "<", dropping the separator: in "taro <x>" the
            // "<" is at index 5, giving substring(0, 4) = "taro". When "<" comes first, Math.max
            // keeps the end at 0 and the result is empty.
            userName = userName.substring(0, Math.max(0, userName.indexOf("<") - 1));
        }
        // Free-text fields pass through XSS.sanitizeTag before going into the HTML; a null field
        // comes back null and shows as the text "null" after concatenation.
        userName = toHtmlText(userName);
        String message = "●ユーザ情報<br><table border='0'>";
        message = message + "<tr><td>ユーザ名　　　</td><td>　：　" + toHtmlText(getUserName()) + "</td></tr>";
        message = message + "<tr><td>グループ名　　</td><td>　：　" + toHtmlText(getGroup()) + "</td></tr>";
        message = message + "<tr><td>コンピュータ名</td><td>　：　" + toHtmlText(getComputerName()) + "</td></tr>";
        message = message + "<tr><td>ログオン名　　</td><td>　：　" + userName + "</td></tr>";
        message = message + "<tr><td>IPアドレス　　</td><td>　：　" + getIpAddress() + "</td></tr>";
        message = message + "<tr><td>状態　　　　　</td><td>　：　"
                + (isOffline() ? "オフライン" : "オンライン") + "</td></tr>";
        message = message + "<tr><td>表示優先順位　</td><td>　：　" + getSortStr() + "</td></tr>";
        // Peers whose messengerId is "1" show the application name and version; all others are
        // labelled IP Messenger.
        message = message + "<tr><td>メッセンジャー</td><td>　：　"
                + (isUserChatAndMessenger() ? Main.applicationName + " " + toHtmlText(StringUtil.nullString(getVersion()))
                        : "IP Messenger") + "</td></tr>";
        message = message + "<tr><td>暗号化　　　　</td><td>　：　"
                + (isEncryptopt() ? "対応" : "非対応") + "</td></tr>";
        message = message + "<tr><td>ローカルユーザ</td><td>　：　"
                + (isLocalUser ? "はい" : "いいえ") + "</td></tr>";
        message = message + "<tr><td>通話　　　　　</td><td>　：　" + availablePhoneStr() + "</td></tr>";
        message = message + "</table>";
        return message;
    }

    private static String toHtmlText(String value) {
        if (value == null) {
            return null;
        }
        return XSS.sanitizeTag(value);
    }

    /**
     * @param availablePhone
     *            the availablePhone to set
     */
    public void setAvailablePhone(String availablePhone) {
        this.availablePhone = availablePhone;
    }

    /**
     * @return the availablePhone
     */
    public String getAvailablePhone() {
        return availablePhone;
    }

    public String availablePhoneStr() {
        // Maps "1" to voice calls and "2" to voice and video calls. Anything else, including null
        // and the default "0", maps to unavailable.
        if ("1".equals(this.availablePhone)) {
            return "音声通話可";
        } else if ("2".equals(this.availablePhone)) {
            return "音声・ビデオ通話可";
        }
        return "利用不可";
    }

    /**
     * @param isAbsence
     *            the isAbsence to set
     */

    public void setAbsence(boolean isAbsence) {
        this.isAbsence = isAbsence;
    }

    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (!(obj instanceof User))
            return false;
        // Equality depends only on the user ID, so two instances for the same logon and computer
        // are equal whatever their other fields hold.
        return this.getUserId().equals(((User) obj).getUserId());
    }

    public int hashCode() {
        // Consistent with equals. The ID is computed from mutable fields, so changing osUserName
        // or computerName while the user is in a hash-based collection leaves it filed under its
        // old hash.
        return getUserId().hashCode();
    }

    /**
     * ユーザーのIDを取得します。
     * <p>
     * ユーザーIDは[ログオン名+"@"+コンピュータ名]を大文字にしたものとなります。
     * 
     * @return ユーザーID
     */
    public String getUserId() {
        StringBuffer sb = new StringBuffer();
        // Uses the raw fields, not getComputerName, so a missing part appears as "null" before
        // upper-casing; logon taro on pc01 gives "TARO@PC01".
        sb.append(osUserName).append("@").append(computerName);
        return sb.toString().toUpperCase();
    }

    /**
     * ユーザーの状態を判別します。
     * 
     * @return 不在なら1、それ以外は3
     */
    public int getStatus() {
        // Absence is the only state checked; offline users that are not absent still report 3.
        if (isAbsence)
            return 1;
        return 3;
    }

    public String getSortStr() {
        // Returns null for a level with no sortViews entry.
        return (String) sortViews.get(getSortLevel() + "");
    }

    public static String getSortStr(int level) {
        return (String) sortViews.get(level + "");
    }

    public boolean isOneself() {
        // True only when the computed ID equals the string from RuntimeUtil.getUserId().
        return getUserId().equals(RuntimeUtil.getUserId());
    }

    /**
     * Inverse of sortViews: each of the five labels returns its level, and any other string,
     * including null, throws IllegalStateException.
     */
    public static int convSortLevel(String levelstr) {
        if ("高".equals(levelstr))
            return 3;
        if ("中".equals(levelstr))
            return 2;
        if ("低".equals(levelstr))
            return 1;
        if ("最高".equals(levelstr))
            return 4;
        if ("非表示".equals(levelstr))
            return 0;

        throw new IllegalStateException();
    }

    public void raisePriority() {
        // Does nothing in server mode. Otherwise only a user at LOW (1) moves to MIDDLE (2), and
        // the new level is written under the user ID and stored at once. Users at MIDDLE or above,
        // or hidden at 0, keep their level.
        if (RuntimeUtil.isRunningServerMode())
            return;
        if (getSortLevel() == USER_SORT_LEVEL_LOW) {
            setSortLevel(User.USER_SORT_LEVEL_MIDDLE);
            UserSortProperties.setProperty(getUserId(), Integer.toString(USER_SORT_LEVEL_MIDDLE));
            UserSortProperties.storeConfig();
        }
    }

    public boolean isUserChatAndMessenger() {
        // messengerId must be non-null here.
        return messengerId.equals("1") ? true : false;
    }

    public boolean isAboveVersion(String ver) {
        // False for any peer whose messengerId is not "1". The version check is plain string
        // comparison, so it orders versions correctly only in the same zero-padded layout:
        // "3.10.00" counts as at or above "3.04.00" because '1' sorts after '0' at index 2.
        return isUserChatAndMessenger() && version.compareTo(ver) >= 0;
    }

    /**
     * テレビ通話できるユーザか（通話は v3.04.00 以上のクライアント同士に限られる）
     */
    public boolean availableVideoPhone() {
        return isAboveVersion("3.04.00");
    }

    public String toString() {
        String ret = userName;
        // The configured type picks the format. Type 1 appends "@group" when a group exists, 2
        // adds "(ipAddress)", and 3 combines both. Type 4 adds "(computerName)" and 5 combines
        // that with the group. Type 0 and any unlisted type give the bare user name.
        switch (ApplicationConfig.getInstance().getUserToStringType()) {
        case 0:
            return ret;
        case 1:
            return ret + (StringUtil.isExist(group) ? "@" + group : "");
        case 2:
            return ret + "(" + ipAddress + ")";
        case 3:
            return ret + "(" + ipAddress + ")" + (StringUtil.isExist(group) ? "@" + group : "");
        case 4:
            return ret + "(" + computerName + ")";
        case 5:
            return ret + "(" + computerName + ")" + (StringUtil.isExist(group) ? "@" + group : "");
        }

        return ret;
    }

    /**
     * コンピュータ名称を取得します。
     * 
     * @return コンピュータ名称
     */
    public String getComputerName() {
        // Substitutes "unknown" for a missing name; getUserId bypasses this and reads the field
        // directly.
        if (computerName == null)
            return "unknown";
        return computerName;
    }

    /**
     * @param computerName
     *            コンピュータ名称
     */
    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    /**
     * グループ名を取得します。
     * 
     * @return グループ名称
     */
    public String getGroup() {
        return group;
    }

    /**
     * @param group
     *            the group to set
     */
    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * @return the iPアドレス
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * @param ipAddress
     *            IPアドレス
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * @return 不在か否か
     */
    public boolean isAbsence() {
        return isAbsence;
    }

    /**
     * IPMessangerの識別子を取得します。
     * 
     * @return IPMessangerの識別子
     */
    public String getMessengerId() {
        return messengerId;
    }

    /**
     * @param messengerId
     *            the messengerId to set
     */
    public void setMessengerId(String messengerId) {
        this.messengerId = messengerId;
    }

    /**
     * loginのユーザ名を取得します。
     * 
     * @return loginのユーザ名
     */
    public String getOsUserName() {
        return osUserName;
    }

    /**
     * @param userName
     *            the userName to set
     */
    public void setOsUserName(String userName) {
        this.osUserName = userName;
    }

    /**
     * @return ユーザー名（表示用）
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName
     *            ユーザー名（表示用）
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return sortLevel を戻します。
     */
    public int getSortLevel() {
        return sortLevel;
    }

    /**
     * @param sort
     *            設定する ユーザー優先順位
     */
    public void setSortLevel(int sort) {
        this.sortLevel = sort;
    }

    /**
     * ユーザーに暗号化オプションが含まれているかどうかを返します。
     * 
     * @return ユーザーに暗号化オプションが含まれているかどうか
     **/
    public boolean isEncryptopt() {
        return this.encryptopt;
    }

    /**
     * @param encryptopt
     *            暗号化オプション
     */
    public void setEncryptopt(boolean encryptopt) {
        this.encryptopt = encryptopt;
    }

    /**
     * アドレスを生成して取得するメソッドです。
     * 
     * @return ipAddressとIPMessenger.portを組み合わせたInetSocketAddress
     */
    public InetSocketAddress getAddress() {
        // Builds a new address on each call from the current ipAddress and IPMessenger.port.
        return new InetSocketAddress(ipAddress, IPMessenger.port);
    }

    /**
     * @return オフライン状態になった日付。
     */
    public String getOfflineStartDate() {
        return offlineStartDate;
    }

    /**
     * @param absencedDate
     *            オフライン状態になった日付。
     */
    public void setOfflineStartDate(String absencedDate) {
        this.offlineStartDate = absencedDate;
    }

    /**
     * @return CAMバージョン情報
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version
     *            CAMバージョン情報を設定します。
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return isOffline を戻す
     */
    public boolean isOffline() {
        return isOffline;
    }

    /**
     * @return isOnline を戻す
     */
    public boolean isOnline() {
        // The inverse of isOffline; there is no separate online flag.
        return !isOffline;
    }

    /**
     * @param isOffline
     *            設定するオンライン状態
     */
    public void setOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    /**
     * @return the isUTF8OPT
     */
    public boolean isUTF8OPT() {
        return isUTF8OPT;
    }

    /**
     * @param isUTF8OPT
     *            サポートしているUTF８かどうか
     */
    public void setUTF8OPT(boolean isUTF8OPT) {
        this.isUTF8OPT = isUTF8OPT;
    }

    /**
     * @return the isServer
     */
    public boolean isServer() {
        return isServer;
    }

    /**
     * @param isServer
     *            CAMサーバが動いているかどうか
     */
    public void setServer(boolean isServer) {
        this.isServer = isServer;
    }

    /**
     * @return the isLocalUser
     */
    public boolean isLocalUser() {
        return isLocalUser;
    }

    /**
     * @param isLocalUser
     *            ローカルのユーザーかどうか
     */
    public void setLocalUser(boolean isLocalUser) {
        this.isLocalUser = isLocalUser;
    }

    /**
     * @return the isDialup
     */
    public boolean isDialup() {
        return isDialup;
    }

    /**
     * @param isDialup
     *            ダイアルアップでの接続かどうか
     */
    public void setDialup(boolean isDialup) {
        this.isDialup = isDialup;
    }

    public boolean isEnableClipboardoptForIPMsg() {
        return enableClipboardoptForIPMsg;
    }

    public void setEnableClipboardoptForIPMsg(boolean enableClipboardoptForIPMsg) {
        this.enableClipboardoptForIPMsg = enableClipboardoptForIPMsg;
    }

    public String getEmail() {
        return email;
    }

    public String refEmail() {
        // A value that StringUtil.isExist accepts and that lacks "@" is taken as encrypted and
        // decrypted with CertfyPassword.PASSWORD. Anything else, including an ordinary address, is
        // returned unchanged.
        if(StringUtil.isExist(email) && !email.contains("@")){
            return EncryptUtil.decryptStr(email, CertfyPassword.PASSWORD);
        }
        return email;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * ユーザーの名前（アルファベット表示用）を取得します。
     * 
     * @return userNameAlphabetを返す
     */
    public String _getUserNameAlphabet() {
        return userNameAlphabet;
    }

    /**
     * ユーザーの名前（アルファベット表示用）を設定します。
     * 
     * @param userNameAlphabet
     *            userNameAlphabet
     */
    public void _setUserNameAlphabet(String userNameAlphabet) {
        this.userNameAlphabet = userNameAlphabet;
    }

    public String getPhotoHash() {
        return photoHash;
    }

    public void setPhotoHash(String photoHash) {
        this.photoHash = photoHash;
    }
    
}
