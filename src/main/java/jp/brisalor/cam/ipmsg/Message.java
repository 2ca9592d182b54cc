/*
 * Holds one sent or received message: its numeric IDs, its direction (messageClass) and type, the
 * peer's address and names, the body text, attached files, per-recipient send results and a
 * Properties bag for extra keyed data. The send time is kept as a string in "yyyy/MM/dd HH:mm:ss
 * Z" form by setCurrentTime. The date helpers parse that string back and fall back to null, the
 * raw string or the current time when it cannot be parsed. The attachment list is shared by the
 * add, delete, lookup, size and state checks, and LoggingMsg reads attachments and results when it
 * writes a record. Many fields are public and also have accessors, so direct field writes and
 * setters change the same state.
 */
package jp.brisalor.cam.ipmsg;

import app.common.ErrorHandler;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 * メッセージ<br>
 * <br>
 * メーラーで言うところのそれ<br>
 */
public class Message implements Comparable, Serializable, MessageConst {
    /**
     * Prefix for the textual message ID, e.g. id 42 gives "MSGID_42" in getMsgID and in the log
     * header written by LoggingMsg.
     */
    public final static String MSGID = "MSGID_";

    /**
     * メッセージID<br>
     * <br>
     * 画面表示上のメッセージIDとは違います<br>
     * あくまで内部上の管理名なので、表示上のメッセージIDが必要なときは、このIDをもとに変換すること<br>
     */
    protected long id;

    /**
     * スレッドID
     */
    private long threadID;

    /**
     * パケットID<br>
     * <br>
     * 送信したデータグラムのパケットID<br>
     * <br>
     * 外部アプリとの通信に利用するので、他のIDとは別に管理する
     */
    private long packetID;

    /**
     * メッセージ区分（メッセージ、開封通知）
     */
    public int messageType;

    /**
     * メッセージ
     */
    public final static int MESSAGE = 1;

    /**
     * 開封通知
     */
    public final static int OPEN_NOTICE = 2;

    /**
     * 上記以外
     */
    public final static int TYPE_OTHER = -1;

    /**
     * 送信メッセージ
     */
    public final static int SEND = 0;

    /**
     * 状態：受信
     */
    public final static int RECEIVED = 2;

    /**
     * メッセージ種別
     * <ul>
     * <li>0：送信メッセージ
     * <li>1：既読メッセージ（IPMsgにおける状態報告）
     * <li>2：受信メッセージ
     * </ul>
     */
    public int messageClass = SEND;

    /**
     * マルチキャストのメッセージかどうか
     */
    public boolean isMulticast;

    /** 既読か未読か **/
    private boolean isOpened;

    /** 既読か未読か **/
    public boolean isReadMessage;

    /** パスワードがかかっているかどうか **/
    public boolean isPasswordRequired;

    /** 暗号化方式 **/
    public String encryptMethod;

    /**
     * メッセージ送受信した時間
     */
    public String time;

    /**
     * IPアドレス
     */
    public String ipAddress;

    /**
     * ホスト名
     */
    public String hostName;

    /**
     * ポート番号
     */
    public int port;

    /**
     * ログオン名
     */
    public String loginName;

    /**
     * メッセージを送受信したユーザの名前
     */
    public String userName;

    /**
     * タイトル
     */
    protected String title = "";

    /**
     * 本文
     */
    public String message = "";

    /**
     * タグを含めた本文
     */
    public String tagMessage = "";

    /**
     * 所属しているパネル名
     */
    public String panelName = "";

    /**
     * Defaults to true; within this class it is only read and written through isSanitizeTag and
     * setSanitizeTag.
     */
    private boolean sanitizeTag = true;

    /**
     * ユーザＩＤ
     */
    private String userId;

    /**
     * マルチキャストのユーザリスト
     */
    private String multicastUserlist;

    /**
     * マルチキャストのユーザID一覧
     */
    private String multicastUserIdList;

    /**
     * ふせんか？
     */
    private boolean isFusenSend = false;

    /**
     * スケジュール予約アクション
     * 
     * @see MessageConst#PARAM_SCHEDULE
     */
    private String scheduleReserveAction;

    /**
     * オフライン送信時、サイレント送信
     */
    private boolean isSilent = false;

    /**
     * ログを出力しない
     */
    private boolean isNolog = false;

    /**
     * UTF-8指定のデータグラムか
     */
    private boolean isUTF8OPT = false;

    /**
     * 添付ファイル
     */
    private ArrayList attachments = new ArrayList();

    /**
     * 送信先一覧
     */
    private ArrayList results = new ArrayList();

    /**
     * その他の汎用的なデータを保持する<br>
     * <br>
     * インポート時のファイル名など追加情報を入れるのに使う
     */
    private java.util.Properties generalPurposes = new java.util.Properties();

    public Message() {
        // messageClass already defaults to SEND, so a new message counts as outgoing until
        // initialOpened, initialSealed or setMessageClass changes it.
        messageType = MESSAGE;
    }

    public void createSendID() {
        // The ID comes from RuntimeUtils.createID and replaces any earlier value.
        id = RuntimeUtils.createID();
    }

    /**
     * メッセージIDを決める
     * 
     * @param messageClass
     */
    public void createID(int messageClass) {
        createSendID();
    }

    /**
     * スレッドIDを決める
     * 
     */
    public void createThreadID() {
        // Two calls within the same millisecond produce the same thread ID.
        this.threadID = System.currentTimeMillis();
    }

    /**
     * メッセージIDを文字列化
     * 
     * @return rv
     */
    public String getMsgID() {
        return MSGID + id;
    }

    /**
     * 開封済みのメッセージ<br>
     * <br>
     * 表示用に作成（初期不動）
     */
    public void initialOpened() {
        // Marks the message as received and opened, so LoggingMsg prints no sealed or locked
        // marker for it.
        messageClass = RECEIVED;
        this.isOpened = true;
    }

    /**
     * 未開封のメッセージ<br>
     * <br>
     * 表示用に作成（初期不動）
     */
    public void initialSealed() {
        // Marks the message as received but unopened, so LoggingMsg prints the sealed marker, or
        // the lock marker when a password is required.
        messageClass = RECEIVED;
        this.isOpened = false;
    }

    /**
     * データ送信用のメッセージか？
     * 
     * @return rv
     */
    public boolean isSend() {
        return messageClass == SEND;
    }

    /**
     * ファイル保存等用のキーを発行<br>
     * <br>
     * ホスト名を大文字にした文字列を返す
     * 
     * @return rv
     */
    public String getIdentifier() {
        // hostName must be non-null here; toUpperCase uses the default locale.
        return hostName.toUpperCase();
    }

    /**
     * 順番は時間順
     */
    @Override
    public int compareTo(Object obj) {
        Message msg = (Message) obj;
        // Ordering is by plain string comparison of time, and both times must be non-null; for
        // strings written by setCurrentTime in the same zone this follows time order, because
        // every field has a fixed width and the most significant field comes first.
        return this.time.compareTo(msg.time);
    }

    /**
     * この送信メッセージ、受信メッセージが相手のIPアドレス情報を返す<br>
     * 
     * @return rv
     */
    public InetAddress getAddress() {
        InetAddress rv = null;
        // Tries ipAddress first, then hostName. A null ipAddress goes straight to hostName; an
        // empty string resolves to the loopback address without failing. Returns
        // null only when both lookups fail, and only the second failure is reported.
        try {
        	//IPアドレスがあるか？
        	if (this.ipAddress == null) {
        		throw new UnknownHostException();
        	}
        	rv = InetAddress.getByName(this.ipAddress);
        } catch (UnknownHostException e) {
        	//ホスト名からIPアドレスを取得
            try {
    			rv = InetAddress.getByName(this.hostName);
    		} catch (UnknownHostException e1) {
    			ErrorHandler.dispose(e1);
    		}
		}
        return rv;
    }

    /**
     * 現在時の書式整形
     */
    public void setCurrentTime() {
        // The pattern ends with an RFC 822 zone offset such as +0900, and getCreateDate parses the
        // same pattern back.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
        this.time = format.format(new Date());
    }

    /**
     * 送受信した時間を日付に変換（解析できない場合はnull）
     * 
     */
    public java.util.Date getCreateDate() {
        try {
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy/MM/dd HH:mm:ss Z");
            // Only a ParseException is caught, so a null time is not handled here; createDate and
            // getLocalTime check for null before calling.
            return format.parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 作成日時（time を解析できない場合は現在時刻）
     */
    public Date createDate() {
        // A null or unparseable time gives the current moment, so this method never returns null.
        Date date = (time == null) ? null : getCreateDate();
        return (date != null) ? date : new Date();
    }

    /** 作成日時（表示はローカルタイムゾーン） */
    public Date createLocalTime() {
        return createDate();
    }

    /** 作成日時のミリ秒 */
    public long createdTime() {
        // Milliseconds since the epoch for the same date createDate returns, including its
        // fallback to the current time.
        return createDate().getTime();
    }

    /**
     * ローカルタイムに変換
     * 
     * @return
     */
    public String getLocalTime() {
        java.util.Date date = (time == null) ? null : getCreateDate();
        if (date == null) {
            // When time is null or unparseable, the stored string is returned unchanged (possibly
            // null).
            return time;
        }
        // The zone offset is dropped and the date is shown in the default time zone, e.g. a time
        // stored with +0000 is shown shifted by the local offset.
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss");
        return format.format(date);
    }

    public void addResult(SendResult result) {
        // Results keep the order they were added, and LoggingMsg writes its To lines in that
        // order.
        results.add(result);
    }

    /**
     * 添付ファイルの有無<br>
     * 
     * @return 添付ファイルがあればtrue
     */
    public boolean hasAttachment() {
        // A null list (possible after setAttachments(null)) and an empty list both count as having
        // no attachment.
        if (attachments == null) {
            return false;
        }
        if (attachments.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * 添付ファイルの合計した値を返す
     * 
     * @return rv
     */
    public long sumAttachment() {
        long sum = 0;
        Iterator itr = this.attachments.iterator();
        while (itr.hasNext()) {
            AttachedFile att = (AttachedFile) itr.next();
            // Sizes add up in a long; an empty list gives 0.
            sum += att.size;
        }
        return sum;
    }

    /**
     * ファイル以外に、フォルダやエントリの添付がないかチェック<br>
     * これは通信仕様IPメッセンジャ上
     * 
     * @return rv
     */
    public boolean isFileOnly() {
        Iterator itr = this.attachments.iterator();
        while (itr.hasNext()) {
            AttachedFile att = (AttachedFile) itr.next();
            // Any attachment whose type is not 0 makes this false; an empty list gives true.
            if (att.type != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 添付ファイルに暗号化したファイルがあるかないか
     * 
     * @return rv
     */
    public boolean hasEncriptFile() {
        Iterator itr = this.attachments.iterator();
        while (itr.hasNext()) {
            AttachedFile att = (AttachedFile) itr.next();
            // Stops at the first encrypted attachment; an empty list gives false.
            if (att.isEncript()) {
                return true;
            }
        }
        return false;
    }

    /**
     * その他の付加情報を付け加える
     * 
     * @param key
     * @param value
     */
    public void addGeneralPurposes(String key, Object value) {
        if (generalPurposes == null) {
            // The bag is created again if setGeneralPurposes left it null.
            generalPurposes = new java.util.Properties();
        }
        // Values are stored as Object, but Properties.getProperty returns null for any non-String
        // value, so such entries are not seen by getGeneralProperty.
        generalPurposes.put(key, value);
    }

    /**
     * キーを元にその他の付加情報を取得（付加情報自体がない場合は空文字、キーがない場合はnullが返る）
     */
    public String getGeneralProperty(final String key) {
        if (generalPurposes == null) {
            return "";
        }
        return generalPurposes.getProperty(key);
    }

    /**
     * キーを元にその他の付加情報を取得（ない場合、デフォルト値が返る）
     */
    public String getGeneralProperty(final String key,
            final String defaultVal) {
        if (generalPurposes == null) {
            return defaultVal;
        }
        // The default is returned both when the key is missing and when the bag itself is null.
        return generalPurposes.getProperty(key, defaultVal);
    }

    /**
     * まだ保存されていない添付ファイルが存在する
     * 
     * @return
     */
    public boolean hasUnsavedAttachment() {
        if (!hasAttachment()) {
            return false;
        }
        Iterator itr = this.attachments.iterator();
        while (itr.hasNext()) {
            AttachedFile att = (AttachedFile) itr.next();
            // An attachment with no localPath counts as not yet saved; the first one found gives
            // true.
            if (att.localPath == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * ファイル参照のチェック
     * 
     * @param file
     * @return rv
     */
    public AttachedFile addAttachment(File file) {
        return addAttachment(file.getAbsolutePath());
    }

    /**
     * ファイル添付
     * 
     * @param attachment
     * @return 登録した添付ファイルの情報を返す（すでにアタッチメントに登録されている場合、null）
     */
    public AttachedFile addAttachment(String attachment) {
        // 重複チェック
        if (attachments != null) {
            Iterator itr = attachments.iterator();
            while (itr.hasNext()) {
                AttachedFile att = (AttachedFile) itr.next();
                // Duplicates are matched by exact string equality of localPath, so the same file
                // named through two different path strings is added twice; the File overload
                // passes an absolute path.
                if (att.localPath != null
                        && att.localPath.equals(attachment)) {
                    return null;
                }
            }
        }

        AttachedFile att = new AttachedFile();
        att.localPath = attachment;
        // If getFileInfo reports failure the attachment is not added and null is returned, the
        // same result a duplicate gets.
        if (!att.getFileInfo()) {
            return null;
        }
        attachments.add(att);
        return att;
    }

    /**
     * ファイルを消す
     * 
     * @param number
     *            ファイル通し番号
     */
    public void deleteAttachment(int number) {
        if (!this.hasAttachment()) {
            return;
        }
        int index = number;
        // Negative or too-large indexes are ignored without error, as is a call on an empty or
        // null list.
        if (index < 0) {
            return;
        }
        if (attachments.size() <= index) {
            return;
        }
        attachments.remove(index);
    }

    /**
     * 参照
     * 
     * @param index
     *            Attachmentsの配列番号
     * @return rv
     */
    public AttachedFile referAttachment(int index) {
        // There is no bounds check; an invalid index throws IndexOutOfBoundsException from
        // ArrayList.
        return (AttachedFile) attachments.get(index);
    }

    /**
     * 添付ファイル取得
     * 
     * @param downloadId
     * @return rv
     */
    public AttachedFile findAttachment(int downloadId) {
        // Locks on the list object itself while scanning, and returns the first attachment whose
        // downloadId matches.
        synchronized (attachments) {
            Iterator itr = attachments.iterator();
            while (itr.hasNext()) {
                AttachedFile att = (AttachedFile) itr.next();
                if (att.downloadId == downloadId) {
                    return att;
                }
            }
        }
        return null;
    }

    /**
     * オフラインメッセージ一括送信
     * 
     * @return rv
     */
    public boolean isOfflineSendAuto() {
        Properties p = this.getGeneralPurposes();
        // True only when the bag exists and StringUtil.isExist accepts the OFFLINE_SEND_AUTO
        // value.
        if ((p != null)
                && StringUtil.isExist(p
                        .getProperty(MessageConst.OFFLINE_SEND_AUTO))) {
            return true;
        }
        return false;
    }

    /**
     * 親メッセージIDを取得
     * 
     * @return 親メッセージID
     */
    public String takeParentMsgId() {
        // Returns "" rather than null when no parent ID is set; generalPurposes must not be null
        // here.
        String parentMsgId = this.generalPurposes.getProperty(
                MessageConst.PARENT_MSGID, "");
        return parentMsgId;
    }

    /**
     * 親メッセージIDを設定
     * 
     * @param parentMsgId
     *            親メッセージID
     */
    public void giveParentMsgId(String parentMsgId) {
        // Stored with setProperty, so takeParentMsgId and getGeneralProperty both can read it.
        this.generalPurposes.setProperty(MessageConst.PARENT_MSGID, parentMsgId);
    }

    /**
     * @return attachments
     */
    public ArrayList getAttachments() {
        // Returns the message's own list, so changes made by callers change this message's
        // attachments.
        return attachments;
    }

    /**
     * @param attachments
     *            設定する attachments
     */
    public void setAttachments(ArrayList attachments) {
        this.attachments = attachments;
    }

    /**
     * @return encryptMethod
     */
    public String getEncryptMethod() {
        return encryptMethod;
    }

    /**
     * @param encryptMethod
     *            設定する encryptMethod
     */
    public void setEncryptMethod(String encryptMethod) {
        this.encryptMethod = encryptMethod;
    }

    /**
     * @return hostName
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * @param hostName
     *            設定する hostName
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * @return id
     */
    public long getId() {
        return id;
    }

    /**
     * @return id
     */
    public String getIdStr() {
        // Decimal form of id without the MSGID_ prefix that getMsgID adds.
        return Long.toString(id);
    }

    /**
     * @param id
     *            設定する id
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return ipAddress
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * @param ipAddress
     *            設定する ipAddress
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * @return isMulticast
     */
    public boolean isMulticast() {
        return isMulticast;
    }

    /**
     * @param isMulticast
     *            設定する isMulticast
     */
    public void setMulticast(boolean isMulticast) {
        this.isMulticast = isMulticast;
    }

    /**
     * @return isOpened
     */
    public boolean isOpened() {
        return isOpened;
    }

    /**
     * @param isOpened
     *            設定する isOpened
     */
    public void setOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    /**
     * @return isPasswordRequired
     */
    public boolean isPasswordRequired() {
        return isPasswordRequired;
    }

    /**
     * @param isPasswordRequired
     *            設定する isPasswordRequired
     */
    public void setPasswordRequired(boolean isPasswordRequired) {
        this.isPasswordRequired = isPasswordRequired;
    }

    /**
     * @return 既読か未読か
     */
    public boolean isReadMessage() {
        return isReadMessage;
    }

    /**
     * @param isReadMessage
     *            既読か未読かを設定する。
     */
    public void setReadMessage(boolean isReadMessage) {
        this.isReadMessage = isReadMessage;
    }

    /**
     * @return loginName
     */
    public String getLoginName() {
        return loginName;
    }

    /**
     * @param loginName
     *            設定する loginName
     */
    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    /**
     * @return message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message
     *            設定する message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return messageClass
     */
    public int getMessageClass() {
        return messageClass;
    }

    /**
     * @param messageClass
     *            設定する messageClass
     */
    public void setMessageClass(int messageClass) {
        this.messageClass = messageClass;
    }

    /**
     * @return messageType
     */
    public int getMessageType() {
        return messageType;
    }

    /**
     * @param messageType
     *            設定する messageType
     */
    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /**
     * @return panelName
     */
    public String getPanelName() {
        return panelName;
    }

    /**
     * @param panelName
     *            設定する panelName
     */
    public void setPanelName(String panelName) {
        this.panelName = panelName;
    }

    /**
     * @return port
     */
    public int getPort() {
        return port;
    }

    /**
     * @param port
     *            設定する port
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return results
     */
    public ArrayList getResults() {
        return results;
    }

    /**
     * @param results
     *            設定する results
     */
    public void setResults(ArrayList results) {
        // Replaces the whole results list; results added earlier through addResult are no longer
        // reachable.
        this.results = results;
    }

    /**
     * @return time
     */
    public String getTime() {
        return time;
    }

    /**
     * @param time
     *            設定する time
     */
    public void setTime(String time) {
        this.time = time;
    }

    /**
     * @return userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName
     *            設定する userName
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return sanitizeTag
     */
    public boolean isSanitizeTag() {
        return sanitizeTag;
    }

    /**
     * @param sanitizeTag
     *            設定する sanitizeTag
     */
    public void setSanitizeTag(boolean sanitizeTag) {
        this.sanitizeTag = sanitizeTag;
    }

    /**
     * @return userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId
     *            設定する userId
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return tagMessage
     */
    public String getTagMessage() {
        return tagMessage;
    }

    /**
     * @param tagMessage
     *            設定する tagMessage
     */
    public void setTagMessage(String tagMessage) {
        this.tagMessage = tagMessage;
    }

    /**
     * @return multicastUserlist
     */
    public String getMulticastUserlist() {
        return multicastUserlist;
    }

    /**
     * @param multicastUserlist
     *            設定する multicastUserlist
     */
    public void setMulticastUserlist(String multicastUserlist) {
        this.multicastUserlist = multicastUserlist;
    }

    /**
     * @return multicastUserIdList
     */
    public String getMulticastUserIdList() {
        return multicastUserIdList;
    }

    /**
     * @param multicastUserIdList
     *            設定する multicastUserIdList
     */
    public void setMulticastUserIdList(String multicastUserIdList) {
        this.multicastUserIdList = multicastUserIdList;
    }

    /**
     * @return isFusen
     */
    public boolean isFusenSend() {
        return isFusenSend;
    }

    /**
     * @param isFusen
     *            設定する isFusen
     */
    public void setFusenSend(boolean isFusen) {
        this.isFusenSend = isFusen;
    }

    /**
     * @return scheduleReserve
     */
    public String getScheduleReserveAction() {
        return scheduleReserveAction;
    }

    /**
     * @param scheduleReserveType
     *            設定する scheduleReserve
     */
    public void setScheduleReserveAction(String scheduleReserveType) {
        this.scheduleReserveAction = scheduleReserveType;
    }

    /**
     * @return Returns the generalPurposes.
     */
    public java.util.Properties getGeneralPurposes() {
        return generalPurposes;
    }

    /**
     * @param generalPurposes
     *            generalPurposesを設定する。
     */
    public void setGeneralPurposes(Properties generalPurposes) {
        // Passing null is allowed; addGeneralPurposes then creates a new bag, and the
        // getGeneralProperty methods return "" or the default.
        this.generalPurposes = generalPurposes;
    }

    /**
     * @return isSilent
     */
    public boolean isSilent() {
        return isSilent;
    }

    /**
     * @param isSilent
     *            設定する isSilent
     */
    public void setSilent(boolean isSilent) {
        this.isSilent = isSilent;
    }

    /**
     * ログを出力しない
     * 
     * @return rv
     */
    public boolean isNolog() {
        return isNolog;
    }

    /**
     * ログを出力しない
     * 
     * @param nolog
     */
    public void setNolog(boolean nolog) {
        this.isNolog = nolog;
    }

    /**
     * @return UTF-8指定のデータグラムか
     */
    public boolean isUTF8OPT() {
        return isUTF8OPT;
    }

    /**
     * @param isUTF8OPT
     *            UTF-8指定のデータグラムか設定
     */
    public void setUTF8OPT(boolean isUTF8OPT) {
        this.isUTF8OPT = isUTF8OPT;
    }

    /**
     * @return packetID
     */
    public long getPacketID() {
        return packetID;
    }

    /**
     * @param packetID
     *            設定する packetID
     */
    public void setPacketID(long packetID) {
        this.packetID = packetID;
    }

    /**
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title
     *            設定する title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setFollowTitle(String title) {
        // The prefix is added on every call, e.g. a title of "Re. Plan" becomes "Re. Re. Plan".
        this.title = "Re. " + title;
    }

    /**
     * @return threadID
     */
    public long getThreadID() {
        return threadID;
    }

    /**
     * @param threadID 設定する threadID
     */
    public void setThreadID(long threadID) {
        this.threadID = threadID;
    }
}
