/*
 * Builds Message objects, sends them, handles failed deliveries, and finds stored messages by ID,
 * parent or HTML element. sendAsync sends on a scheduled task and collects the users whose send
 * failed. If the server is available, it forwards them there. It then queues local saves:
 * doAbsenceSave prompts for messenger panels, and doAbsenceSaveChat runs silently for chat rooms
 * with offline send enabled. Both build beans through getMsgBean and pass a bean-to-user-ID map to
 * OfflineSend. The lookups read the shared MessageList map, and the date helpers parse an ID by
 * dropping "MSGID_" and its last four characters.
 */
package jp.brisalor.cam.ipmsg;

import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.DateUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.config.MessageList;
import jp.brisalor.cam.config.bean.SaveMsgBean;
import jp.brisalor.cam.config.msgstatus.MessageStatusMgr;
import jp.brisalor.cam.server.ForwardMessage;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.OfflineSend;
import jp.brisalor.cam.ui.swing.UIItem;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.actions.help.FriendInvite;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.dialog.SaveMsgListDialog;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class MessageUtil {

    /**
     * メッセージ送信する
     * @param threadMsg メッセージ
     * @param panelName 対象パネル名
     * @param sendUsers 送信先ユーザ
     */
    public static void sendAsync(final Message threadMsg, final String panelName, final List sendUsers){

        // 全員に送信
        RuntimeUtils.runScheduled(new Runnable(){
            // Runs on the task scheduled by RuntimeUtils.runScheduled, not on the caller's thread,
            // so sendAsync returns before any result is known.
            public void run(){
                //全員に送信
                SendMessage.sendUsers(threadMsg, sendUsers);

                // 送信エラーだった場合の処理
                List errorUsers = new ArrayList();
                // The results are read only after sendUsers has filled them. A failed result whose
                // user ID is not in UserManager is skipped, so it is neither reported nor saved.
                for (Iterator iterator = threadMsg.getResults().iterator(); iterator.hasNext();) {
                    SendResult reslt = (SendResult) iterator.next();
                    if(!reslt.getResult()){
                        User user = UserManager.get(reslt.getUserId());
                        if(user == null) continue;
                        errorUsers.add(user);

                        boolean isNextMsg = reslt.isAbnormalStatus();

                        // 2.57.35 未満に送信した場合エラーのときは注意
                        User targetUser = user;
                        // The warning needs all three conditions: an abnormal status, a recipient
                        // below "2.57.35", and text longer than 300 characters. It is shown once
                        // per such user.
                        if(targetUser!=null && isNextMsg && !targetUser.isAboveVersion("2.57.35") && threadMsg.getMessage().length()>300){
                            MsgDialog.showInfoMessageStop(targetUser.getUserName()
                                                                    + " へ送信したメッセージですが、\n"
                                                                    + "Chat&Messenger v2.57.35 未満のユーザ宛に(IP Messenger 含む)、\n"
                                                                    + "300文字以上のメッセージを送信すると、ネットワーク環境依存で稀に送信に失敗する場合があります。\n"
                                                                    + "再送にも失敗する場合は、メッセージを分割してください。\n\n"
                                                                    + "尚、Chat&Messenger v2.57.35 以上のユーザ同士では問題が発生しません\n"
                                    );
                        }
                    }
                }
                // The invite confirmation runs whether or not any send failed, because it comes
                // before the early return for the no-error case.
                if(FriendInvite.isDoingInviteIPMsg){
                    FriendInvite.confirmInvite(threadMsg);
                }

                // エラーなし
                if(errorUsers.size()==0) return;

                // エラーリストをサーバへ転送
                if(errorUsers.isEmpty()==false){
                    // Forwarding to the server does not replace the local save path; the failed
                    // users still reach the absence handling below.
                    if(RuntimeUtil.isServerAvailable()){
                        ForwardMessage.forwardServer(errorUsers, threadMsg);
                    }
                }

                // エラーなし
                if(errorUsers.isEmpty()) return;

                //エラーの場合、不在転送/保存へ
                if(UIItemMgr.isMessenger(panelName)){
                    // Messenger panels get the interactive save prompt.
                    doAbsenceSave(errorUsers, threadMsg);
                }else{
                    // Any other panel is treated as a chat room. Its failed users are queued only
                    // when the room's offline-send flag is set; otherwise nothing is saved for
                    // them.
                    UIItem item = UIItemMgr.get(panelName);
                    ChatRoomNode node = (ChatRoomNode)item.getNode();
                    boolean b = node.isOfflineSend();
                    if(b){
                        doAbsenceSaveChat(errorUsers, threadMsg);
                    }
                }
            }
        });
    }

    /**
     * 不在時自動送信をする
     * @param offlineUsers
     */
    private static void doAbsenceSaveChat(final List offlineUsers, final Message m) {
        // Builds one bean per offline user with send type 3 and no dialog. The map is keyed by
        // bean, with the user ID as the value.
        Map absenceDataMap = new HashMap();
        for (int i = 0; i < offlineUsers.size(); i++) {
            User user = (User) offlineUsers.get(i);
            SaveMsgBean bean = getMsgBean(m);
            bean.addUsers(user.getUserId());
            bean.setSendType(3);
            absenceDataMap.put(bean, user.getUserId());
        }
        // 不在時自動送信の場合はそのまま追加おｋ
        OfflineSend.addSaveMsgSendWait(absenceDataMap);
    }

    /**
     * Asks per user whether to keep the message, unless it is silent or its schedule-reserve
     * action is other than null, "0" or "1". The answers are 0 for immediate send, 1 for send
     * after confirmation, 2 for no, and -1 when the dialog is closed. Leaving the pre-checked
     * "same after" box selected reuses the first answer. For example, with three offline users and
     * the box kept, one dialog decides for all three.
     */
    private static void doAbsenceSave(final List offlineUsers, final Message m){
        boolean afterSame = false;
        String scheduleReserve = m.getScheduleReserveAction();
        int ans = 0;
        if(m.isSilent()==false && (scheduleReserve==null || "0".equals(scheduleReserve) || "1".equals(scheduleReserve))){
            Map absenceDataMap = new HashMap();
            for (int i = 0; i < offlineUsers.size(); i++) {
                User user = (User) offlineUsers.get(i);
                if(!afterSame)
                {
                    JCheckBox mc = MsgDialog.getAfterSameCheckBox();
                    mc.setSelected(true);
                    ans = MsgDialog.showOptionDialog(Main.getInstance(),
                        "メッセージを保管しますか?",
                        CAMString.getWithTranslated("%s は現在オフラインです。メッセージをローカルファイルへ保管しますか？", user.getUserName())
                            + "\n\n"
                            + "["+CAMString.get("即時送信")+"] ・・・ "+CAMString.getNewLine("%s がオンライン後、自動送信されます。", user.getUserName())
                            + "["+CAMString.get("確認後送信")+"] ・・・ "+CAMString.getNewLine("%s がオンライン後、再度送信の確認を行います。", user.getUserName())
                            + "\n※" + CAMString.get("互いにオンラインになった時にこの処理は実行されます。")
                        ,new String[]{"即時送信",   "確認後送信",   "いいえ"},
                        new char[]{'S',         'C',            'N'},
                        null, mc
                        );
                        afterSame = mc.isSelected();
                }

                // 保管しないを選択したものは保存対象外
                if(ans==2 || ans==-1){
                    // Declined or closed answers record save type 9 and queue nothing for that
                    // user; every other answer records save type 1.
                    MessageStatusMgr.setSaveType(m.getMsgID(), user.getUserId(), 9);
                    continue;
                }else{
                    MessageStatusMgr.setSaveType(m.getMsgID(), user.getUserId(), 1);
                }

                SaveMsgBean bean = getMsgBean(m);
                bean.addUsers(user.getUserId());

                // Answer 0 maps to send type 1, which sends automatically once the user is online.
                // Answer 1 maps to send type 2, which asks again before sending.
                if (ans == 0) bean.setSendType(1);
                if (ans == 1) bean.setSendType(2);

                absenceDataMap.put(bean, user.getUserId());
            }
            // Opens the saved-message list only when something was queued. If nothing was kept and
            // the message has no send results, it is removed from the active right tab pane.
            if(absenceDataMap.size()!=0){
                OfflineSend.addSaveMsgSendWait(absenceDataMap);
                SaveMsgListDialog.openDialog(1);
            }else{
                if(m.getResults().isEmpty()){
                    UIUtils.deleteMessage(m.getMsgID(), UIUtils.getActiveRightTabPane());
                }
            }
        }
        // システムメッセージとスケジュール予約の場合は即時おｋ
        else {
            // Silent messages and schedule-reserve actions skip the prompt and are queued for
            // automatic send (type 1).
            Map absenceDataMap = new HashMap();
            for (int i = 0; i < offlineUsers.size(); i++) {
                User user = (User) offlineUsers.get(i);
                SaveMsgBean bean = getMsgBean(m);
                bean.addUsers(user.getUserId());
                bean.setSendType(1);
                absenceDataMap.put(bean, user.getUserId());
            }
            // 不在時自動送信の場合はそのまま追加おｋ
            OfflineSend.addSaveMsgSendWait(absenceDataMap);
        }
    }

    /**
     * Each call makes a new bean stamped with the current time. Setting the user ID changes the
     * passed Message itself, so all beans from one send share and modify the same Message.
     */
    private static SaveMsgBean getMsgBean(Message m){
        SaveMsgBean bean = new SaveMsgBean();
        bean.setCreateTime(DateUtil.getStrToday("yyyy/MM/dd HH:mm:ss"));
        bean.setMessage(m);
        m.setUserId(UserManager.currentUserId());
        return bean;
    }

    /**
     * メッセージを取得
     * @param msgid
     * @return
     */
    public static Message getMessage(String msgid) {
        Message msg = MessageList.getMessage(msgid);
        return msg;
    }

    /**
     * 親メッセージを取得
     * @param msg
     * @return
     */
    public static Message getParentMessage(Message msg) {
        if(msg==null) return null;
        // Looks up by the ID from takeParentMsgId; when that message is not stored, the result is
        // null.
        return MessageList.getMessage(msg.takeParentMsgId());
    }
    public static Message getParentMessage(String msgid) {
        Message msg = getMessage(msgid);
        return getParentMessage(msg);
    }

    /**
     * メッセージIDから時刻を表す日付を取得する
     */
    public static Date getImportedDay(String msgId){
        // Prefers the parent message's creation date. If neither the message nor its parent is
        // stored, the date is derived from the ID. For example, "MSGID_12345678901230001" becomes
        // "12345678901230001", dropping four characters gives "1234567890123", and that is parsed
        // and passed to DateUtil.toCalendar. Unlike getMessageDayFromID, any parse failure here
        // propagates to the caller.
        Message msg = getMessage(msgId);
        Message pMsg = getParentMessage(msgId);
        if(pMsg!=null) msg = pMsg;
        if (msg == null) {
            msgId = msgId.replace("MSGID_", "");
            String todayMsgId = msgId.substring(0, msgId.length() - 4);
            return DateUtil.toCalendar(Long.parseLong(todayMsgId)).getTime();
        }else{
            return msg.createDate();
        }
    }

    /**
     * メッセージIDから日付を表す数値を取得する（取得できない場合は0）
     */
    public static long getMessageDayFromID(String msgId){
    	// Every failure yields 0, including a null ID or one shorter than four characters after
    	// the prefix is removed, since all throwables are caught.
    	long day = 0l;
    	try{
            msgId = msgId.replace("MSGID_", "");
            String todayMsgId = msgId.substring(0, msgId.length() - 4);
            day = Long.parseLong(todayMsgId);
    	}catch(Throwable t){}
        return day;
    }

    /**
     * スレッドに関連する全メッセージを取得
     * @param thisMsgID
     * @return
     */
    public static List<Message> getAllTargetMessage(final String thisMsgID) {
        // Scans every stored message linearly and collects the message itself plus its direct
        // children, meaning those whose parent ID equals it. A null or empty ID returns an empty
        // list.
        ArrayList<Message> targetMsg = new ArrayList<Message>();
        if(StringUtil.isExist(thisMsgID)){
            Set set = MessageList.getMessageList().entrySet();

            for (Iterator iterator = set.iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Message msg = (Message)entry.getValue();
                if(msg.takeParentMsgId().equals(thisMsgID) ||
                        msg.getMsgID().equals(thisMsgID)){
                    targetMsg.add(msg);
                }
            }
        }
        return targetMsg;
    }

    /**
     * エレメントからメッセージIDを取得する
     * @param element
     * @return
     */
    public static String getMessageID(Element element){
        // Climbs at most five ancestors and stops at the first block element that has an ID
        // attribute. If none within five steps has one, divParent holds the last block element
        // seen, and the ID check below returns null.
        HTMLDocument.BlockElement divParent = null;
        for (int i=0 ; i<5; i++) {
            Element parent = element.getParentElement();
            if(parent == null) break;
            element = parent;
            if(parent instanceof HTMLDocument.BlockElement){
                divParent = (HTMLDocument.BlockElement)parent;
                if(divParent.getAttribute(HTML.Attribute.ID)!=null){
                    break;
                }
            }
        }
        if(divParent == null) return null;
        if(divParent.getAttribute(HTML.Attribute.ID)==null) return null;
        String msgID = divParent.getAttribute(HTML.Attribute.ID).toString();
        // Removing both prefixes maps the inner and outer wrapper divs of one message to the same
        // message ID.
        msgID = msgID.replace("INNER_", "");
        msgID = msgID.replace("OUTER_", "");
        return msgID;
    }

    /**
     * パネル内のラストメッセージのMessageを取得する
     * @param panel
     * @return
     */
    public static Message findLastMessageInPanel(MessagePanel panel) {
        try{
            // The last DIV found under the document root is taken as the panel's latest message.
            // Any error is passed to ErrorHandler and gives null.
            Vector<Element> subDivElem =
                    UIUtils.findChildElement(panel.getHTMLDocument().getDefaultRootElement(), HTML.Tag.DIV);
            if (CollectionsUtil.isExist(subDivElem)) {
                String msgID = MessageUtil.getMessageID(subDivElem.lastElement());
                Message lastMsg = MessageUtil.getMessage(msgID);
                return lastMsg;
            }else{
                return null;
            }
        }catch(Throwable t){
            ErrorHandler.dispose(t);
            return null;
        }
    }

    /**
     * 送信メッセージ作成
     * @return
     */
    public static Message createSendMessage(String panelName, String messageStr){
        return createMessage(0, panelName, messageStr);
    }

    /**
     * Messageインスタンスを作成する
     * @return
     */
    public static Message createMessage(int type, String panelName, String messageStr){
        // New messages start unopened, silent and without logging. The type serves both for ID
        // creation and as the message class; createSendMessage passes 0.
        Message message = new Message();
        message.setPanelName(panelName);
        message.setCurrentTime();
        message.createID(type);
        message.setOpened(false);
        message.setSilent(true);
        message.setNolog(true);
        message.setUserName(ApplicationConfig.getInstance().getUserName());
        message.setLoginName(RuntimeUtil.getLoginName());
        message.setHostName(RuntimeUtil.getHostName());
        message.setMessageClass(type);
        message.setMessage(messageStr);
        return message;
    }

    public static Message createSystemRecvMessage(String msg){
        Message message = createSystemMessage(msg);
        // Identical to a system message except for message class 2.
        message.setMessageClass(2);
        return message;
    }

    /**
     * システムメッセージ作成
     * @return
     */
    public static Message createSystemMessage(String msg){
        // The plain text turns <br> into newlines and drops <b> tags. The tagged version keeps the
        // original HTML inside a span sized 12pt on Windows Vista and above and 13pt otherwise.
        // Tag sanitizing is turned off so that markup renders.
        msg = CAMString.get(msg);

        Message message = new Message();

        message.message = msg.replace("<br>", "\n").replace("<b>", "").replace("</b>", "");

        // タグサニタイズしないから面倒だけど
        int size = 13;
        if(RuntimeUtils.isWindowsVistaAbove()) size = 12;

        message.tagMessage = "<span style='font-size: "+size+"pt;'>"+msg+"</span>";

        message.userName = "System";
        // Fixed sender fields mark the message as a system notice, and it is created already
        // opened.
        message.setHostName("CAM_NOTICE_SYSTEM");
        message.createSendID();
        message.setCurrentTime();
        message.setOpened(true);
        message.panelName = "メッセンジャー";
        message.setSanitizeTag(false);
        return message;
    }
}
