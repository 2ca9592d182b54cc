/*
 * Keeps a process-wide registry of known messenger users, keyed by user ID, in a static UserMap
 * that is persisted through XMLPersistence. load replaces that map with the stored copy, marks
 * every entry offline and drops those offline too long; add then merges each announced user into
 * it and records when it was last updated. The query methods (lists, groups, server lookups,
 * network filters) mostly copy the map's values while synchronized on the map, so callers can
 * iterate the copy without holding the lock. outputUsers turns a user list into separated text for
 * the clipboard or a CSV file, and checkUserID sends a duplicate-ID notice to admin users in
 * server mode.
 */
package jp.brisalor.cam.ipmsg;

import app.util.CollectionsUtil;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.IOUtil;
import app.util.NetInterfaceUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import jp.brisalor.cam.config.AdminUserList;
import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.UserMap;
import jp.brisalor.cam.config.UserSortProperties;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.usercomp.UserComparator;
import jp.brisalor.cam.server.FunctionDef;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.JTreeChat;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.CAMUtil;
import jp.brisalor.cam.util.ClipboardUtil;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.AcquireOutsideUsersAction;

public class UserManager {
    public static final int ABSENCE = 1;

    public static final int OFFLINE = 0;

    public static final int ONLINE = 3;

    public static final String CHAT_MESSENGER = "1";
    public static final String CHAT_MESSENGER_NAME = "Chat" + "&" + "Messenger";
    public static final String IP_MESSENGER = "2";
    public static final String CAM_SERVER_NAME = "CAMServer";
    public static String GTALK = "3";

    /** サーバ接続テストの場合true */
    public static boolean isServerConnectTest = false;

    /** サーバ情報ユーザのID */
    private static String serverID;

    /** ログインユーザ情報一覧 */
    private static UserMap users = new UserMap();

    /** 各ユーザーPC の最終更新時間(ミリセック) */
    private static HashMap<String, Long> userUpdate = new HashMap<String, Long>();

    /**
     * Shared settings instance; add reads the server address and may store changes, and the
     * offline filters read the day limit for keeping offline users.
     */
    private static ApplicationConfig config = ApplicationConfig.getInstance();

    /**
     * Cached by currentUser() on its first successful lookup and not refreshed afterwards.
     */
    public static User currentUser;

    /**
     * Resolved lazily by currentUserAddress(); it stays null when resolution fails, so the next
     * call tries again.
     */
    private static InetAddress currentUserAddress;

    /**
     * Must run before the registry is used, because it replaces the users map object that the
     * other methods synchronize on.
     */
    public static void load() {
        ApplicationConfig config = ApplicationConfig.getInstance();

        // XMLファイルにストアされたユーザ情報をロードする
        users = (UserMap) XMLPersistence.load(UserMap.class, true);

        // Removing through the values iterator also removes the entry from the map itself.
        synchronized (users) {
            Iterator itr = users.values().iterator();
            while (itr.hasNext()) {
                User u = (User) itr.next();

                // 一律オフライン状態で解釈する。
                u.setOffline(true);

                // Entries with no offline date are stamped with today, so their display period
                // starts counting from this load.
                String date = u.getOfflineStartDate();
                if (!StringUtil.isExist(date)) {
                    // 日付がなければオフライン開始日を現在日で更新。該当のUserNodeを生成。

                    u.setOfflineStartDate(DateUtil.getStrToday());

                    CAMTaskPane.addMessngerNode(u);
                } else {
                    // 表示期間を過ぎたユーザは削除し、それ以外はメッセンジャーツリーに追加する。
                    long displayPeriod = 86400L * 1000 * config.getDelOfflineUserDay();
                    long diff = DateUtil.currentTimeMillis() - DateUtil.toCalendar(date).getTime().getTime();
                    if (diff > displayPeriod) {
                        itr.remove();
                    } else {
                        CAMTaskPane.addMessngerNode(u);
                    }
                }
            }
        }
    }

    public static void save() {
        XMLPersistence.store(getUsers());
    }

    /**
     * Merges one announced user into the registry. An existing entry is kept as the same object
     * and refreshed from adduser; an unknown ID stores adduser itself.
     */
    public static void add(User adduser) {
        synchronized (users) {
            String userid = adduser.getUserId();
            User user = (User) users.get(userid);

            // The server ID is remembered so isServerAvailable, getServer and deleteServer can
            // find the server entry later.
            if (adduser.isServer()) { // サーバユーザーのIDを保持する。
                serverID = userid;
                if (!isServerConnectTest) { // サーバ接続テストの場合は設定保存をしない
                    User server = (User) users.get(serverID);
                    // Since load marks every stored user offline, this branch runs when the server
                    // is first seen, or seen again after going offline.
                    if (server == null || server.isOffline()) { // サーバが最初に見つかったとき、起動時のみ動作
                        String configAddress = config.getServerAddress();
                        if (!adduser.getIpAddress().equals(configAddress)) {
                            // 設定とAddressが違う、さらに設定なしか、ドット3つ以上のAddress設定でライセンスありの場合
                            if (!StringUtil.isExist(configAddress) || StringUtil.getCharMatchCount(configAddress, '.') >= 3 && FunctionDef.hasLicence()) {
                                config.setServerAddress(adduser.getIpAddress());
                                XMLPersistence.store(config);
                            }
                        }
                        // The acquisition starts on a separate thread after 3 seconds, so add
                        // returns without waiting and does not hold the users lock while it runs.
                        new Thread() {
                            public void run() {
                                // 少し待ってから、外部ユーザ一覧の抽出を動作する。
                                RuntimeUtils.sleepSec(3);
                                AcquireOutsideUsersAction.startThread();
                            }
                        }.start();
                    }
                }
            }
            if (RuntimeUtil.isRunningServerMode()) { // サーバ動作の場合、sort level を固定する
                adduser.setSortLevel(1);
            }
            else { // ＣＳモードではプロパティーの値を使う
                // 各ユーザーのプロパティーに保存されている値を取得。
                String level = null;
                // Only a stored, non-empty property changes the level; a value that is not numeric
                // makes Integer.parseInt throw out of add.
                if ((level = UserSortProperties.getProperty(userid)) != null && StringUtil.isExist(level)) {
                    adduser.setSortLevel(Integer.parseInt(level));
                }
            }
            if (user == null) { // ユーザが見つからない場合、新規追加し今回追加ユーザを処理対象とする。
                users.put(userid, adduser);
                user = adduser;
            }
            else { // ユーザが既にある場合(接続状態が違う、名前が違う可能性あり)
                // Runs before copy so the comparison still sees the stored entry's address and
                // name.
                checkUserID(user,adduser);
                user.copy(adduser);
                user.setOffline(adduser.isOffline());
                // The user has just been seen, so any offline start date from an earlier load is
                // cleared.
                user.setOfflineStartDate(null);
            }
            // アルファベット変換

            if (CAMUtil.enableConvAlphabet() && !isLastUpdatedTimeWithin(user.getUserId(), 3600)) {
                // 中身を取り出して。アルファベットに変換する。
                user = UserManager.get(adduser.getUserId());
                String alphabet = CAMUtil.convertAlphabet(user.toString());
                user._setUserNameAlphabet(alphabet);

            }

            // The timestamp feeds isLastUpdatedTimeWithin, which gates the alphabet conversion
            // above.
            userUpdate.put(userid, System.currentTimeMillis());
        }
    }


    public static void clear() {
        synchronized (users) {
            users.clear();
        }
    }

    /**
     * Unknown IDs are ignored; the lock is reentrant, so the nested exists call does not block.
     */
    public static void delete(String userid) {
        synchronized (users) {
            if (!exists(userid))
                return ;
            users.remove(userid);
        }
    }
    public static boolean exists(String userid) {
        synchronized (users) {
            return users.containsKey(userid);
        }
    }
    public static User get(String userid) {
        synchronized (users) {
            User returnUser = (User) users.get(userid);
            return returnUser;
        }
    }

    /**
     * Falls back to the ID itself for unknown users, so callers always get text to display.
     */
    public static String getUserName(String userid)
    {
        User user = (User)users.get(userid);
        if (user == null)
            return userid;
        return user.getUserName();
    }

    /**
     * Returns the first user marked isOneself and caches it; when none exists it logs to stderr
     * and returns null.
     */
    public static User currentUser() {
        if (currentUser != null)
            return currentUser;
        synchronized (users) {
            for (Iterator itr = iterator(); itr.hasNext();) {
                User user = (User) itr.next();
                if (user.isOneself()) {
                    currentUser = user;
                    return currentUser;
                }
            }
        }
        System.err.println("CurrentUser is null");
        return null;
    }

    /** ログインユーザのIdを取得する。(ログインユーザが無い場合は空文字となる)
     */
    public static String currentUserId(){
        // Gives callers an empty string instead of null when no login user is found.
        User u = currentUser();
        if (u != null) {
            return u.getUserId();
        }
        return "";
    }

    /**
     * Uses the local host address when no login user exists, otherwise the user's IP string; the
     * result is cached for later calls.
     */
    public static InetAddress currentUserAddress()
    {
        if (currentUserAddress == null)
        {
            try {
                String ip = "";
                User u = currentUser();
                if (u == null)
                {
                    // ログインユーザーが無い場合はLocalhostとする
                    ip = InetAddress.getLocalHost().getHostAddress();
                }
                else
                {
                    ip = u.getIpAddress();
                }
                currentUserAddress = InetAddress.getByName(ip);
            } catch (UnknownHostException e) {
               e.printStackTrace();
            }
        }
        return currentUserAddress;
    }

    /**
     * Returns a new array copied under the lock, empty when there are no users.
     */
    public static User[] getAllUsers() {
        synchronized (users) {
            if(users == null || users.values().size() == 0){
                return new User[0];
            }
            return (User[]) users.values().toArray(new User[users.size()]);
        }
    }
    /**
     * Collects distinct, non-empty group names; the HashSet gives the result no particular order.
     */
    public static String[] getAllGroups() {
    	if(users == null || users.values().size() == 0){
    		return new String[0];
    	}
        HashSet set = new HashSet();
        synchronized (users) {
            for (Iterator itr = iterator(); itr.hasNext();) {
                User user = (User) itr.next();
                if (StringUtil.isExist(user.getGroup())) {
                    set.add(user.getGroup());
                }
            }
        }
        return (String[]) set.toArray(new String[set.size()]);
    }

    public static String[] findUserids(String group) {
        ArrayList list = findUseridList(group);
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Collects the IDs of users whose group equals the given name exactly, copied under the lock.
     */
    public static ArrayList findUseridList(String group){
        ArrayList set  = new ArrayList();
    	if (users == null || users.values().size() == 0){
    		return set;
    	}
        synchronized (users) {
            for (Iterator itr = iterator(); itr.hasNext();) {
                User user = (User) itr.next();
                if (user.getGroup().equals(group)) {
                    set.add(user.getUserId());
                }
            }
        }
        return set;
    }

    /**
     * Filters a snapshot from getUserList, so it needs no lock; server users are always excluded,
     * and only users whose sort level is at least upperLevel are kept.
     */
    public static ArrayList findUserList(int upperLevel){
    	ArrayList set  = new ArrayList();
    	if (users == null || users.values().size() == 0){
    		return set;
    	}
    	for (Iterator itr = getUserList().iterator(); itr.hasNext();) {
    		User user = (User) itr.next();
    		if (!user.isServer() && user.getSortLevel() >= upperLevel)
    			set.add(user);
    	}

    	return set;
    }

    /** ログインユーザ情報をすべてListに格納し返す。
     */
    public static List getUserList(){
        // The snapshot is a new list, so callers may sort or change it without touching the
        // registry.
        List list;
        synchronized (users) {
            list = new ArrayList(users.values());
        }
        return list;
    }

    /**
     * CAM対応ユーザのみArrayListに格納し返す。
     */
    public static List getCAMUserList() {
        // Keeps only users for which isUserChatAndMessenger is true.
        List list;
        synchronized (users) {
           // リストを作り直すのでそれ以外は不要
            list = new ArrayList(users.values());
            for (Iterator itr = list.iterator(); itr.hasNext(); ) {
                User u = (User)itr.next();
                if (!u.isUserChatAndMessenger())
                    itr.remove();
            }
        }
        return list;
    }

    /**
     * オンライン中のユーザのみを格納し返す。
     */
    public static List getOnlineUserList() {
        List list;
        synchronized (users) {
           // リストを作り直すのでそれ以外は不要
            list = new ArrayList(users.values());
            for (Iterator itr = list.iterator(); itr.hasNext(); ) {
                User u = (User)itr.next();
                if (u.isOffline()) {
                    itr.remove();
                }
            }
        }
        return list;
    }

    /**
     * Keeps users for which isAboveVersion(version) is true.
     */
    public static List getCAMUserList(String version) {
        List list;
        synchronized (users) {
           // リストを作り直すのでそれ以外は不要
            list = new ArrayList(users.values());
            for (Iterator itr = list.iterator(); itr.hasNext(); ) {
                User u = (User)itr.next();
                if (!u.isAboveVersion(version))
                    itr.remove();
            }
        }
        return list;
    }

    /**
     * Dial-up users other than the login user, taken from a snapshot.
     */
    public static List getDialUpUsers() {
        List list = new ArrayList();
        for (Iterator itr = getUserList().iterator(); itr.hasNext(); ) {
            User u = (User) itr.next();
            if (u.isDialup() && !u.isOneself())
                list.add(u);
        }
        return list;

    }

    /**
     * Applies no network test: it returns all non-server users except offline ones whose day
     * difference from now to their offline start date is over the configured limit. With a limit
     * of 7, a user offline for 10 days is left out.
     */
    public static List getDiffNetworkUserCalucu() {

        List newlist;

        synchronized (users) {

            Date date = new Date();
            newlist = new ArrayList();

            List list = new ArrayList(users.values());
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                User user = (User) iter.next();
                try {
                    if (user.isServer())
                        continue;
                    String strDate = user.getOfflineStartDate();
                    if (user.isOffline() && StringUtil.isExist(strDate)) {
                        int diff = DateCalculate.differenceDays(date, DateUtil.toDate(strDate));
                        if (diff > config.getDelOfflineUserDay()) {
                            continue;
                        }
                    }
                    newlist.add(user);
                } catch (Exception e) {
                    System.err.println("getDiffNetworkUserCalucu() - " + e.getMessage());
                }
            }
        }
        return newlist;
    }

    /**
     * 要求元アドレスとサブネットマスクで見て、異なるネットワークのユーザだけを返す。
     */
    public static List getDiffNetworkUserCalucu(String ipAddress, String subnetMask) {
        List list = getDiffNetworkUserCalucu();
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            User user = (User) iter.next();
            try {
                if (NetInterfaceUtil.isSameNetworkAddress(ipAddress, user.getIpAddress(), subnetMask)) {
                    iter.remove();
                }
            } catch (Exception e) {
                System.err.println("getDiffNetworkUserCalucu() - " + e.getMessage());
            }
        }
        return list;
    }

    /**
     * Users that are neither local nor the server, taken from the CAM-capable list.
     */
    public static List getExceptLocalUsers() {

        List list = new ArrayList();
        for (Iterator itr = getCAMUserList().iterator(); itr.hasNext(); ) {
            User u = (User) itr.next();
            if (!u.isLocalUser() && !u.isServer())
                list.add(u);
        }
        return list;
    }

    /**
     * Removes non-local users from the registry itself and then saves it, all while holding the
     * lock.
     */
    public static void deleteExceptLocalUsers() {
        synchronized (users) {
            for (Iterator itr = users.values().iterator(); itr.hasNext(); ) {
                User u = (User)itr.next();
                if (!u.isLocalUser())
                    itr.remove();
            }
            UserManager.save();
        }
    }

    /**
     * Iterates the registry directly; the methods in this class that use it hold the users lock
     * while iterating.
     */
    public static Iterator iterator() {
        return users.values().iterator();
    }

    /**
     * Sorts a copied list, so the returned iterator does not reflect later changes to the
     * registry.
     */
    public static Iterator sortIterator() {
        synchronized (users) {
            List list = UserManager.getUserList();
            Collections.sort(list, UserComparator.comparator);
            return list.iterator();
        }
    }

    /**
     * Returns the registry map itself, not a copy; save passes it to XMLPersistence.
     */
    public static UserMap getUsers() {
        return users;
    }

    /**
     * True only when a server entry exists for the remembered ID and is online.
     */
    public static boolean isServerAvailable() {
        User server = (User) users.get(serverID);
        return ((server != null) && !server.isOffline());
    }

    /**
     * Removes the server from the registry and from the messenger tree, and from the common chat
     * tree when chat nodes are in use, refreshing each tree.
     */
    public static void deleteServer() {
        // サーバーユーザーを削除し、ツリーから取り除く
        UserManager.delete(serverID);
        JTreeMsgr.msgrNode.removeUser(serverID);
        JTreeMsgr.doRefreshNode();
        if (SaveWindow.getLocation().isAddChat()){
        	JTreeChat.commonChatNode.removeUser(serverID);
        	JTreeChat.doRefreshNode();
        }
    }

    /**
     * サーバーユーザーを取得する
     * @return サーバーデータ（未登録時は NULL のため NULLチェックのこと）
     */
    public static User getServer() {
        // May be null when no server has been seen since start-up or after deleteServer.
        User server = (User) users.get(serverID);
        return server;
    }

    /**
     * Returns false whenever the server is not available, even if userId matches the stored server
     * ID.
     */
    public static boolean isServer(String userId) {
        if (!isServerAvailable()) {
            return false;
        }
        if (getServer().getUserId().equals(userId)) {
            return true;
        }
        return false;
    }

    /**
     * Maps each User in the list to its ID, keeping order.
     */
    public static ArrayList convertUserIDs(List users) {
        ArrayList userids = new ArrayList();
        for (Iterator iter = users.iterator(); iter.hasNext();) {
            User user = (User) iter.next();
            userids.add(user.getUserId());
        }
        return userids;
    }

    /**
     * IDs with no registry entry are skipped, so the result may be shorter than the input.
     */
    public static ArrayList convertUsers(List userids) {
        ArrayList users = new ArrayList();
        for (Iterator iter = userids.iterator(); iter.hasNext();) {
            String userid = (String) iter.next();
            User user = UserManager.get(userid);
            if (user == null)
                continue;
            users.add(user);
        }
        return users;
    }

    /**
     * ユーザ情報をクリップボードにコピーする。
     * @param list
     */
    public static void copyClipboadUsers(List list) {
        // Builds the text with the comma separator and shows an info dialog after copying.
        ClipboardUtil.copyToClipboad(outputUsers(list, ","));
        MsgDialog.showInfoMessage("ユーザリストをクリップボードへコピーしました。\n各項目をタブ区切りで出力していますので、Excel等に貼り付けて加工できます。");
    }

    public static void openCSVUsers(List list) {
        try {
            // The file name combines a timestamp with "_users.csv" and is resolved against the
            // working directory before it is written and opened.
            String file = DateUtil.getStrToday("yyyyMMdd_HHmmss") +
                "_users.csv";
            file = new File(file).getAbsolutePath();
            String str = outputUsers(list, ",");
            IOUtil.writeFileLine(file, str);
            UIUtils.openFile(file);
        } catch (IOException e) {
            MsgDialog.showCriticalMsg(e);
        }
    }

    /**
     * Produces one header line and one line per user with 11 columns each; values are appended as
     * they are.
     */
    public static String outputUsers(List list, String sep) {
        String header =
            "ユーザ名"
                + "\t"
                + "グループ名"
                + "\t"
                + "コンピュータ名"
                + "\t"
                + "ログオン名"
                + "\t"
                + "IPアドレス"
                + "\t"
                + "状態"
                + "\t"
                + "表示優先順位"
                + "\t"
                + "メッセンジャー"
                + "\t"
                + "暗号化"
                + "\t"
                + "ローカルユーザ"
                + "\t"
                + "通話"
                + StringUtil.getLineSeparator();
        // The header is written with tabs and then converted, so header and rows share one
        // separator; with "," it starts "ユーザ名,グループ名,".
        header = StringUtil.replace(header, "\t", sep);
        StringBuffer buff = new StringBuffer(header);
        for (Iterator itr = list.iterator(); itr.hasNext();) {
            User user = (User) itr.next();
            buff.append(user.getUserName() + sep);
            buff.append(user.getGroup() + sep);
            buff.append(user.getComputerName() + sep);
            buff.append(user.getOsUserName() + sep);
            buff.append(user.getIpAddress() + sep);
            buff.append(
                (user.isOffline() ? "オフライン" : "オンライン") + sep);
            buff.append(User.getSortStr(user.getSortLevel()) + sep);
            buff.append(
                (user.isUserChatAndMessenger()
                    ? (Main.applicationName
                        + " "
                        + StringUtil.nullString(user.getVersion()))
                    : "IP Messenger")
                    + sep);
            buff.append((user.isEncryptopt() ? "対応" : "非対応") + sep);
            buff.append((user.isLocalUser() ? "はい" : "いいえ") + sep);
            // The last column gets no trailing separator, matching the header.
            buff.append(user.availablePhoneStr());
            buff.append(StringUtil.getLineSeparator());
        }
        return buff.toString();
    }


    /** 重複するユーザーIDについて、通知済みのユーザーIDを記録。
     *  サーバー時のみ使用
     */
    private static ArrayList checkUserIDs = new ArrayList();

    /**
     * 重複するユーザーIDについて、通知を行う。(サーバ動作時のみ) 登録済みのユーザーのIPアドレスと、今回追加しようとしているユーザーのIPアドレスが違うなら
     * 重複していると判断する。ユーザー名が同じであれば、ユーザーIDが同じになってもよいと判断することとする。
     *
     * @param user
     * @param adduser
     */
    public static void checkUserID(User user, User adduser) {

        if (!RuntimeUtil.isRunningServerMode())
            return; //サーバーモード用の処理です。

        if (!user.getUserId().equals(adduser.getUserId()))
            return; //そもそもユーザーIDが同じでないため判断しない。

        if (checkUserIDs.contains(user.getUserId()))
            return; //通知済みのユーザでした

        // A matching ID with a different IP address counts as a possible conflict; the names are
        // compared next to tell a rename from a true duplicate.
        if (!user.getIpAddress().equals(adduser.getIpAddress())) {

            //　ユーザーIDが同じでIPアドレスが違うので、どこかのユーザーでユーザーID重複しています。
            // ユーザー名を比較する

            String pattern = "\\[.*\\]"; // [b902]ユーザ名　や　ユーザ名[b902]   の形式の表記を削除する
            // The greedy pattern removes everything from the first "[" to the last "]":
            // "[b902]UserA" and "UserA[b902]" both become "UserA" and raise no notice, while
            // "[a]X[b]" becomes an empty string.
            String user1 = user.getUserName().replaceAll(pattern, "");
            String user2 = adduser.getUserName().replaceAll(pattern, "");

            if (!user1.equals(user2)) {
                //　ユーザー名が違えば、重複する可能性高いので通知します。
                List sendlist = (AdminUserList) XMLPersistence.load(AdminUserList.class,true);
                if (sendlist.isEmpty()) { //　設定されていなければ、通知しません。
                    return;
                }
                // Admin IDs not in the registry are dropped by convertUsers.
                List users = convertUsers(sendlist);
                String str = "次のユーザにおいて、ユーザIDの衝突が検知されました。<br>　　%s 、%s<br><br>いずれかのユーザの cam.ini ファイルに重複しない<br>ユーザIDを英数字で指定してください。<br><br>例） cam.ini ファイル<br>cam.loginUserName=user123";
                str = StringUtil.format(str, new String[]{user.toString(), adduser.toString()});
                Message message = CAMUtil.createMessage(str);
                SendMessage.sendUsers(message, users);
                // One successful send result is enough to mark the ID as reported; if all sends
                // fail, the next conflicting add tries again.
                if (CollectionsUtil.isExist(message.getResults())) {
                    for (Iterator iter = message.getResults().iterator(); iter.hasNext();) {
                        SendResult element = (SendResult) iter.next();
                        if (element.getResult()) {
                            checkUserIDs.add(user.getUserId()); //　一つでもOKなら通知済みユーザーとして処理する。
                        }
                    }
                }
            }
        }
    }

    /**
     * IP-Msg 形式のユーザーIDから &lt; と &gt; を取り除いた文字列を取得します。
     * たとえば、02472-&lt;3d6d&gt; の場合は 02472-3d6d となります。
     *
     * @param userID ユーザーＩＤ
     * @return -&lt; を含む場合は &lt; と &gt; を取り除いたもの、それ以外はそのまま
     */
    public static String removeIPMsgUserIDPubIdentifier(String userID) {
        // Null or empty IDs are returned unchanged.
        if (!StringUtil.isExist(userID))
            return userID;
        final String PUB_IDENTIFIER = "-<";
        // Only IDs containing "-<" are changed, so "abc<1>" is returned as is; when changed, every
        // "<" and ">" is removed, not only the first pair.
        if (!userID.contains(PUB_IDENTIFIER))
            return userID;
        //　括弧を取り除きます
        userID = StringUtil.replace(userID, "<", "");
        userID = StringUtil.replace(userID, ">", "");
        return userID;
    }



    /**
     * 指定されたUserIDの情報更新時間が、今から秒単位以内かどうかを判定します
     * @param userID
     * @param sec 秒
     * @return 　秒以内ならTrue、無ければFalse
     */
    public static boolean isLastUpdatedTimeWithin(String userID, int sec) {
        // IDs never passed to add have no timestamp and return false.
        Long l= userUpdate.get(userID);
        if (l == null) {
            return false;
        }
        // Integer division truncates, so 3,599.9 seconds counts as 3,599 and is still within a
        // 3,600-second window.
        long diff = (System.currentTimeMillis() - ((Long)l).longValue()) / 1000;
        if (diff < sec) {
            LoggerMan.getLogger().config("true userID LastUpdated=" + diff);
            return true;
        }
        return false;
    }

}
