/*
 * Keeps a singleton map from message id to MessageStatus, loaded once from XMLPersistence in a
 * static block, with an empty map as the fallback if loading throws. createStatus registers a
 * message's recipients, and the setters then stamp per-user states, sent, open and download times,
 * and reaction icons. The time and reaction setters call save, which starts one background thread
 * that waits 120 seconds, drops the 100 oldest entries once there are more than 700, and writes
 * the whole map. getStatusInfo renders a per-recipient HTML table for the info window and returns
 * its width. Writers lock on the map instance, which the writer thread also holds while storing.
 */
package jp.brisalor.cam.config.msgstatus;

import app.common.ErrorHandler;
import app.util.DateUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * 送受信情報を保持するシングルトンです。<br>
 */
public class MessageStatusMgr extends LinkedHashMap {
    /**
     * 最大数<br>
     * この数を超えるとエントリを破棄します。<br>
     */
    private static final int MAX = 700;

    /**
     * 破棄数<br>
     * MAX を超えた場合、前方から TRAIM_ENTRY 破棄します。<br>
     */
    private static final int TRAIM_ENTRY = 100;

    /**
     * 保存前の待機秒<br>
     */
    private static final int THREAD_WAIT_SEC = 120;

    /**
     * Shared instance that every static method reads or locks; the static block assigns it before
     * any call, using a new empty map when loading throws.
     */
    private static MessageStatusMgr map = null;

    static {
        try {
            synchronized(MessageStatusMgr.class) {
                map = (MessageStatusMgr) XMLPersistence.load(
                        MessageStatusMgr.class, true);
            }
        } catch (Exception e) {
            ErrorHandler.dispose(e);
            map = new MessageStatusMgr();
        }
    }

    /** 保存スレッド実行中か否か */
    public static volatile boolean isRunningThread = false;

    /**
     * 送受信情報を作成します。<br>
     * 内部ステータスは全て未送信状態で作成されます。<br>
     * 
     * @param members
     * @param message
     */
    public static void createStatus(List members, Message message) {
        // 排他必要<br>
        synchronized(map) {
            String msgId = message.getMsgID();
            MessageStatus status = new MessageStatus();
            // Open times are tracked only if the message was not already opened at creation; the
            // flag later decides whether the open-time column is shown.
            status.isOpenNotice = !message.isOpened();
            // The attachment flag is set only when there is no scheduled reservation action;
            // otherwise isAttache keeps the MessageStatus default.
            if (!StringUtil.isExist(message.getScheduleReserveAction())) {
                status.isAttache = message.hasAttachment();
            }

            Iterator iter = members.iterator();
            while(iter.hasNext()) {
                User user = (User) iter.next();
                // Null members are skipped, and a duplicate user id overwrites the earlier entry,
                // leaving one status per user.
                if (user != null) {
                    MessageUserStatus userStatus = new MessageUserStatus();
                    userStatus.userId = user.getUserId();
                    status.userStatuses.put(userStatus.userId, userStatus);
                }
            }
            // A status already stored under the same message id is replaced, discarding the times
            // it recorded; no save is started here.
            map.put(msgId, status);
        }
    }

    /**
     * メッセージの保存種別をセットします。<br>
     * 
     * @param msgId
     * @param userId
     * @param type
     *            0 = 送受信完了 1=メッセージ保存 2=CAMServer 転送
     */
    public static void setSaveType(String msgId, String userId, int type) {
        // For an unknown msgId this creates an empty MessageStatus, so the user lookup returns
        // null and nothing is changed.
        MessageUserStatus userStatus = getMessageUserStatus(msgId, userId);
        if (userStatus != null) {
            // 送受信済みである 且つ 予約キャンセルである
            if (userStatus.isSentComplate() && type == 9) {
                // ステータスを変更しない
            } else {
                // Type 9 is ignored once the user is already sent-complete, so a late reservation
                // cancel does not overwrite a finished delivery; any other type overwrites status,
                // and no save is started.
                userStatus.status = type;
            }
        }
    }

    /**
     * メッセージの送信時間をセットします。<br>
     * 
     * @param msgId
     * @param userId
     */
    public static void setSentTime(String msgId, String userId) {
        MessageUserStatus userStatus = getMessageUserStatus(msgId, userId);
        if (userStatus != null) {
            // 送受信時刻をセットする
            userStatus.sentTime = System.currentTimeMillis();
            // メッセージを送受信済みにする
            if (userStatus.status == MessageUserStatus.BEFORE_SEND) {
                // Only the before-send state advances to sent-complete; a saved or forwarded state
                // keeps its value while sentTime still records the send.
                userStatus.status = MessageUserStatus.SENT_COMPLATE;
            }
            // 全員送受信済みならアイコンを変更する
            MessageStatus status = getStatus(msgId);
            // Checked after each stamp, so the info icon changes when the last recipient is
            // recorded.
            if (status.isAllSentComplate()) {
                UIUtils.changeInfoIconAllSent(msgId);
            }
            // save only schedules a delayed write; the change lives in memory until the writer
            // thread runs.
            save();
        }
    }

    /**
     * メッセージの開封時間をセットします。<br>
     * 
     * @param msgId
     * @param userId
     */
    public static void setOpenTime(String msgId, String userId) {
        // サーバは除外<br>
        if (UserManager.isServer(userId)) {
            // Opens reported under a server user id are ignored, so they neither stamp a time nor
            // count toward all-opened.
            return;
        }
        // ステータスを変更する
        MessageUserStatus userStatus = getMessageUserStatus(msgId, userId);
        if (userStatus != null) {
            // Each report overwrites any earlier open time for that user.
            userStatus.openedTime = System.currentTimeMillis();
            // 開封済みアイコンにする
            MessageStatus status = getStatus(msgId);
            if (status.isAllOpned()) {
                UIUtils.changeInfoIconAllOpend(msgId);
            }
            save();
        }
    }

    /**
     * メッセージのダウンロード時間をセットします。<br>
     * 
     * @param msgId
     * @param userId
     */
    public static void setDownloadTime(String msgId, String userId) {
        // ステータスを変更する
        MessageUserStatus userStatus = getMessageUserStatus(msgId, userId);
        if (userStatus != null) {
            // Each report overwrites the earlier download time; unlike sent and open, no icon
            // change follows.
            userStatus.downloadedTime = System.currentTimeMillis();
            save();
        }
    }

    /**
     * リアクションアイコンの時刻をセットします。<br>
     */
    public static void setReactIconTime(String msgId, String iconName, String userId, long time) {
        // Locked because the icon map and its per-user times are changed in place while the writer
        // thread may be storing them.
        synchronized(map) {
            LinkedHashMap<String, ReactIconStatus> icons = getStatus(msgId).getReactIconStatuses();
            ReactIconStatus iconStatus = icons.get(iconName);
            if (iconStatus == null) {
                // The first reaction with an icon creates its entry; a repeat from the same user
                // overwrites that user's time.
                iconStatus = new ReactIconStatus();
                iconStatus.setIconName(iconName);
                icons.put(iconName, iconStatus);
            }
            iconStatus.getUserReactTimes().put(userId, time);
        }
        // save is called outside the lock; it only checks the flag and may start a thread.
        save();
    }

    /**
     * ユーザのリアクションアイコンを削除します。誰も残らないアイコンは削除します。<br>
     */
    public static void removeReactIcon(String msgId, String iconName, String userId) {
        synchronized(map) {
            LinkedHashMap<String, ReactIconStatus> icons = getStatus(msgId).getReactIconStatuses();
            ReactIconStatus iconStatus = icons.get(iconName);
            if (iconStatus != null) {
                iconStatus.getUserReactTimes().remove(userId);
                // An icon with no users left is removed, so empty entries are not stored; removing
                // from an unknown icon does nothing.
                if (iconStatus.getUserReactTimes().isEmpty()) {
                    icons.remove(iconName);
                }
            }
        }
        save();
    }

    /**
     * メッセージステータスを同期保存します。<br>
     */
    public static void saveSyncForShutdown() {
        synchronized(map) {
            // Writes at once under the lock, without the 120-second wait or the trimming done by
            // save.
            XMLPersistence.store(map);
        }
    }

    public static void save() {
        // 保存スレッドを1本にする.
        if (isRunningThread) {
            return;
        } else {
            isRunningThread = true;
        }
        // スレッドでファイルを書き込む
        new Thread() {
            public void run() {
                // まとめて保存
                RuntimeUtils.sleepSec(THREAD_WAIT_SEC);
                synchronized(map) {
                    // データ量を制限する（古いものほど前方にある）
                    if (map.size() > MAX) {
                        try {
                            int count = 0;
                            Iterator it = map.keySet().iterator();
                            while(it.hasNext()) {
                                it.next();
                                // 過去のメッセージを削除
                                it.remove();
                                // Incrementing before the test stops after exactly TRAIM_ENTRY
                                // removals.
                                if (++count >= TRAIM_ENTRY) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            ErrorHandler.dispose(e);
                        }
                    }
                    XMLPersistence.store(map);
                    // Cleared after the store, so the next save call starts a new delayed thread.
                    isRunningThread = false;
                    LoggerMan.getLogger().config("status save.");
                }
            }
        }.start();
    }

    /**
     * 送受信情報を出力します。<br>
     * 
     * @param msg
     * @param infoBuffer
     * @return
     */
    public static int getStatusInfo(Message msg, StringBuffer infoBuffer) {
        // With no message, the id "000" is looked up and no panel name is passed.
        String msgId = msg == null ? "000" : msg.getMsgID();
        return MessageStatusMgr.getStatusInfo(msgId, infoBuffer,
                msg == null ? null : msg.getPanelName());
    }

    /**
     * 送受信情報を出力します。<br>
     * 
     * @param msgId
     * @param infoBuffer
     * @param panelName
     *            照会の最中にメッセージが削除された場合 MessageStatus が存在しないため、ここで patnelName は
     *            Message から抜き出さなければならない
     * @return InfoFrameのWidth
     */
    public static int getStatusInfo(String msgId, StringBuffer infoBuffer,
            String panelName) {
        // 排他不要
        MessageStatus status = (MessageStatus) map.get(msgId);
        // A status that was trimmed or never created comes back null and produces the
        // no-information text.
        return getStatusInfo(msgId, status, infoBuffer, panelName);
    }

    /**
     * 送受信情報を出力します。<br>
     * 
     * @param msgId
     * @param status
     * @param infoBuffer
     * @param panelName
     *            照会の最中にメッセージが削除された場合 MessageStatus が存在しないため、ここで patnelName は
     *            Message から抜き出さなければならない
     * @return InfoFrameのWidth
     */
    public static int getStatusInfo(String msgId, MessageStatus status,
            StringBuffer infoBuffer, String panelName) {
        // 初期幅
        int width = 440;

        // 排他不要
        if (status == null) {
            // A missing status yields a single notice line and the base width of 440.
            infoBuffer.append("情報がありません"
                    + " ※ 古い情報は削除されます");
            return width;
        }

        infoBuffer
                .append("<br><div style='background-color: #000000;'><table width='100%' cellspacing='1' cellpadding='3'>");
        // ヘッダ
        infoBuffer
                .append("<tr><td width='120' bgcolor='#C0C0C0'>ユーザ名</td><td width='110' align='center' bgcolor='#C0C0C0'>受信時刻</td>");
        if (status.isOpenNotice) {
            infoBuffer
                    .append("<td width='120' align='center' bgcolor='#C0C0C0'>開封時刻</td>");
            // Each optional column adds 120 to the width: with both open notice and attachments it
            // is 440 + 120 + 120 = 680.
            width += 120;
        }
        if (status.isAttache) {
            infoBuffer
                    .append("<td width='120' align='center' bgcolor='#C0C0C0'>ﾀﾞｳﾝﾛｰﾄﾞ時刻</td>");
            width += 120;
        }
        infoBuffer
                .append("<td width='110' align='center' bgcolor='#C0C0C0'>ステータス</td>");
        infoBuffer.append("</tr>");
        // 明細
        boolean noticeServerInfo = false;
        Iterator itr = status.userStatuses.values().iterator();
        while(itr.hasNext()) {
            MessageUserStatus userStatus = (MessageUserStatus) itr.next();
            // Unknown users fall back to their raw id; names and ids are escaped before being
            // placed in the HTML.
            User user = UserManager.get(userStatus.userId);
            // ユーザー
            infoBuffer.append("<tr><td bgcolor='#ffffff'>"
                    + escapeHtml((user != null) ? user.getUserName()
                            : userStatus.userId) + "</td>");
            // 受信 日付
            infoBuffer.append("<td align='center' bgcolor='#ffffff'>"
                    + convTimeStr(userStatus.sentTime) + "</td>");
            // 開封 日付
            if (status.isOpenNotice) {
                // Optional cells follow the same flags as the header cells, so each row lines up
                // with the columns.
                infoBuffer.append("<td align='center' bgcolor='#ffffff'>"
                        + convTimeStr(userStatus.openedTime) + "</td>");
            }
            if (status.isAttache) {
                infoBuffer.append("<td align='center' bgcolor='#ffffff'>"
                        + convTimeStr(userStatus.downloadedTime) + "</td>");
            }
            infoBuffer.append("<td align='center' bgcolor='#ffffff'>"
                    + getSaveTypeStr(userStatus.status, userStatus.sentTime)
                    + "</td>");
            infoBuffer.append("</tr>");
            // Any recipient in the SAVE_SERVER state turns on the server-version notes below the
            // table.
            if (userStatus.status == MessageUserStatus.SAVE_SERVER) {
                noticeServerInfo = true;
            }
        }
        infoBuffer.append("</table></div><br>");
        infoBuffer.append("<font size='2'>※ " + escapeHtml(msgId) + " の送受信状況"
                + "</font>");
        // Each note is added only when some recipient is in that state and
        // RuntimeUtil.isServerAvailable rejects the given version; the second note also requires
        // that the panel is not a messenger panel.
        if (noticeServerInfo && !RuntimeUtil.isServerAvailable("2.53.00")) {
            infoBuffer.append("<br>");
            infoBuffer.append("<font size='2'>※「CAMServer 転送」情報は、"
                    + "CAMServer v2.53.00以降が必要");
        }
        if (noticeServerInfo && !UIItemMgr.isMessenger(panelName)
                && !RuntimeUtil.isServerAvailable("2.61.00")) {
            infoBuffer.append("<br>");
            infoBuffer.append("<font size='2'>※【注意】チャットで"
                    + "「CAMServer 転送」を追跡する場合は、"
                    + "CAMServer 2.61.00 以降が必要");
        }
        return width;
    }

    /**
     * メッセージステータスを持っているか否か
     * 
     * @param msgId
     * @return
     */
    public static boolean has(String msgId) {
        // msgId + "" turns a null id into the key "null" instead of looking up null.
        MessageStatus status = (MessageStatus) map.get(msgId + "");
        if (status == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * メッセージステータスを取得します。存在しなければ作成します。<br>
     * 
     * @param msgId
     * @return
     */
    public static MessageStatus getStatus(String msgId) {
        synchronized(map) {
            // Lookup and creation happen under one lock, so concurrent callers for the same id get
            // the same MessageStatus.
            MessageStatus status = (MessageStatus) map.get(msgId + "");
            if (status == null) {
                status = new MessageStatus();
                // A newly created entry goes to the end of the insertion order, so it is the last
                // to be trimmed.
                map.put(msgId, status);
            }
            return status;
        }
    }

    /**
     * Goes through getStatus, so looking up any message id also leaves an entry for it in the map;
     * returns null when the user is not a recipient.
     */
    private static MessageUserStatus getMessageUserStatus(String msgId,
            String userId) {
        MessageStatus status = getStatus(msgId);
        MessageUserStatus userStatus = (MessageUserStatus) status.userStatuses
                .get(userId);
        return userStatus;
    }

    /**
     * Replaces the five HTML-special characters with entities so names and ids appear as text in
     * the table; null is returned as null and appended as "null".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String convTimeStr(long time) {
        // Zero marks a time that was never recorded and is shown as "-"; other times show month,
        // day and clock time without the year.
        if (time == 0) {
            return "-";
        } else {
            return DateUtil.toStringDate(time, "MM/dd HH:mm:ss");
        }
    }

    /**
     * Maps a user status code to its label; the save states add a sent or unsent marker taken from
     * sentTime, and unknown codes show "-".
     */
    private static String getSaveTypeStr(int status, long sentTime) {
        String s = "-";
        switch (status) {
            case MessageUserStatus.SENT_COMPLATE:
                return "送受信完了";
            case MessageUserStatus.SAVE_LOCAL:
                s = "メッセージ保管 ";
                s += addSentStatus(sentTime);
                return s;
            case MessageUserStatus.SAVE_SERVER:
                // サーバ転送ができる状態であるか
                s = "CAMServer 転送 ";
                // The forwarded label gets its marker only when RuntimeUtil.isServerAvailable
                // accepts the given version; otherwise the label stands alone.
                if (RuntimeUtil.isServerAvailable("2.53.00")) {
                    s += addSentStatus(sentTime);
                }
                return s;
            case MessageUserStatus.SAVE_SERVER_AND_EMAIL:
                s = "CAMServer 転送";
                s += addSentStatus(sentTime);
                s += "<br>Email 転送済";
                return s;
            case MessageUserStatus.CANCEL:
                return "キャンセル";
            default:
                return s;
        }
    }

    private static String addSentStatus(long sentTime) {
        // A zero sentTime means no send was recorded and is shown in red as unsent.
        if (sentTime == 0) {
            return "<font color='#FF0000'>(未送信)</font>";
        } else {
            return "(送受信完了)";
        }
    }
}
