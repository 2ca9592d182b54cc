/*
 * Applies network events about users and messages to the Swing UI: users joining, changing, going
 * offline or being removed, incoming messages, and open receipts for messages and chats. addUser
 * throttles repeated updates per user through the userUpdateTime map. It then updates UserManager,
 * the task pane nodes and the user-selection refresh while holding the shared mutex. deleteUser
 * takes the same mutex, so the two never interleave their node changes. Received messages go to
 * RecvMessage, and recvAfter is called only when recv asks for it.
 */
package jp.brisalor.cam.ui.swing;

import app.util.DateUtil;
import app.util.NetInterfaceUtil;
import app.util.StringUtil;

import java.awt.Point;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.dialog.ObserveStateDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.GroupUnitNode;
import jp.brisalor.cam.ui.swing.util.SelectUserRefresh;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * swingのユーザーインターフェースを実装するリスナ
 */
public class SwingUIListener {
    /**
     * Guards the UserManager and node changes made in addUser and deleteUser.
     */
    public static Object mutex = new Object();

    private static final Logger logger = Logger.getLogger(SwingUIListener.class.getName());
    private static ApplicationConfig config = ApplicationConfig.getInstance();
    /**
     * Records, per user ID, the last time in milliseconds that addUser processed it. Access is
     * guarded by synchronizing on the map itself, and nothing here ever removes an entry, not even
     * deleteUser.
     */
    private static HashMap<String, Long> userUpdateTime = new HashMap<String, Long>();
    /**
     * Holds the multiple-address warning thread; checkIPAddress starts a new one only while this
     * is null.
     */
    static Thread checkIPt;



    public static void addUser(User user)
    {
        // Uses a 10-second throttle window.
        addUser(user, 10);
    }

    /**
     * 参加中のユーザーを追加
     * @param user ユーザー
     * @param updateUIIntervalSec UIの更新インターバル
     */
    public static void addUser(User user, int updateUIIntervalSec)
    {
        // In server mode, only users for which isUserChatAndMessenger() is true are added. Others
        // return before any state, including the throttle map, is touched.
        if(RuntimeUtil.isRunningServerMode()) {
            if(!user.isUserChatAndMessenger()) {
                return;
            }
        }

        // 連続更新、同一ユーザーの追加はしない。
        // （updateUIIntervalSec秒以内）
        String userId = user.getUserId();
        User originUser = UserManager.get(userId);

        // 既にオンラインで存在している場合のみ
        if(originUser != null) {
            // Throttling applies only to a user already known and online. New or offline users are
            // always processed. Example: with 10 s the limit is 10000 ms, so a call 4000 ms after
            // the last processed one is dropped. A user with no entry compares against 0, so the
            // call passes.
            // 不在の切り替えは間引かない（間引くと状態が次の更新まで反映されない）
            if(originUser.isOnline() && originUser.isAbsence() == user.isAbsence()) {
                long userUpdate = 0;
                synchronized (userUpdateTime) {
                    if(userUpdateTime.containsKey(userId)) {
                        userUpdate = userUpdateTime.get(userId);
                    }
                }
                long diff = System.currentTimeMillis() - userUpdate;
                if(diff < updateUIIntervalSec * 1000) {
                    logger.fine("not update UI diff=" + diff);
                    return;
                }
            }
        }
        // Recorded for every call that gets past the throttle, new users included, so the next
        // call for the same ID is measured from this moment.
        synchronized (userUpdateTime) {
            userUpdateTime.put(userId, System.currentTimeMillis());
        }

        synchronized (mutex) {
            // グループ欄の場合はユーザが移動する時だけここで削除する。
            if(SaveWindow.getLocation().isDisplayGroupUnit()) {
                if(originUser != null && !originUser.getGroup().equals(user.getGroup())) {
                    GroupUnitNode preGroup = CAMTaskPane.getGroupUnitNode(originUser);
                    if(preGroup != null) {
                        preGroup.removeUser(originUser.getUserId());
                    }
                }
            }
            // ユーザーの状態を通知
            ObserveStateDialog.showBallonObservedUser(user);
            UserManager.add(user);
            CAMTaskPane.addMessngerNode(user);
            // The reload flag is set only for a user that was not known before. Updates to known
            // users just run the refresh thread with argument 1.
            if(SelectUserRefresh.reload == false && originUser == null) {
                SelectUserRefresh.reload = true;
            }
            SelectUserRefresh.runUserRefreshThread(1, user.getUserId());
        }
        // オフライン送信分がある場合はここで送信
        OfflineSend.offlineSend(user);

    }

    /**
     * With complete false, the user is marked offline and replaced in every UI item's node; with
     * true, it is removed from UserManager and from each node. An unknown ID returns at once.
     */
    public static void deleteUser(String userid, boolean complete) {

        User user = UserManager.get(userid);
        if(user == null) return;

        synchronized (mutex) {

            // ユーザーを削除、またはオフライン状態にする。
            Iterator itr = UIItemMgr.getUIItems().values().iterator();
            while(itr.hasNext()) {
                UIItem item = (UIItem)itr.next();
                if(item.getNode() != null) {
                    if(!complete) {
                        user.setOffline(true);
                        item.getNode().replace(user);
                    } else {
                        UserManager.delete(userid);
                        item.getNode().removeUser(userid);
                    }
                }
            }
        }
        // As in addUser, reload is set only on complete removal. Going offline just runs the
        // refresh with argument 2.
        if(SelectUserRefresh.reload == false && complete) {
            SelectUserRefresh.reload = true;
        }
        SelectUserRefresh.runUserRefreshThread(2, user.getUserId());
        // Receives the user object fetched before the change; in the offline case, that object has
        // been marked offline.
        ObserveStateDialog.showBallonObservedUser(user);
    }

    /**
     * ユーザー情報を更新する。
     * @param member ユーザー
     */
    public static void updateUser(User member)
    {
        UserManager.add(member);
        ObserveStateDialog.showBallonObservedUser(member);
    }

    /**
     * ユーザーからのメッセージ受信
     */
    public static synchronized void receiveMessage(Message message)
    {

        boolean after = RecvMessage.recv(message);

        // recv()が後処理を要求した場合はここで、recvAfter()を呼ぶ。
        if(after)
        {
            RecvMessage.recvAfter(message);
        }

    }

    /**
     * メッセージの開封通知
     * @param message Message
     */
    public static void openMessage(Message message)
    {
        if(logger.isLoggable(Level.CONFIG))logger.config("開封通知: " + message.toString());

        // The balloon text shows the open time as hours, minutes and seconds. The opener's name is
        // appended only when the config enables balloon user indication.
        StringBuffer sb = new StringBuffer();
        sb.append("開封時刻 ： ");
        sb.append(DateUtil.toStringDate(message.getLocalTime(), "HH時mm分ss秒"));
        if(config.isBalloonUserIndication())
        {
            sb.append("\n開封者 ： ");
            sb.append(message.userName);
        }
        BalloonView.showOpenBallon("メッセージが開封されました。", sb.toString());

        // 代行送信の場合は転送先のユーザーIDを使う
        String userId = message.getUserId();
        String forwardToUserid = message.getGeneralProperty("FORWARD_TO_USERID");
        if(StringUtil.isExist(forwardToUserid)) {
            userId = forwardToUserid;
        }

        // The body of an open receipt is used as the ID of the message that was opened.
        String msgId = message.message;
        MessagePanel.replaceSealedLetterView(msgId, userId, message.getUserName(), message.getLocalTime());
    }

    /**
     * チャットの開封通知
     * @param packet Packet
     */
    public static void openChatMessage(Packet packet)
    {
        // The popup appears only while MessagePanel.chatOpenPoint is set. It is placed at that
        // point on the active right tab's text pane and shows the packet's message text.
        if(MessagePanel.chatOpenPoint != null)
        {
            Point p = MessagePanel.chatOpenPoint;
            String s = packet.toMessage().getMessage();
            PopupView.show(UIUtils.getActiveRightTabPane().getJTextPane(), "◆ 開封状況\n" + s, (int)p.getX(), (int)p.getY());
        }
    }

    /**
     * Starts a background dialog asking for a bind address, but only when the check is enabled, no
     * bind address is set, and more than one bindable address exists.
     */
    private static void checkIPAddress()
    {
        ApplicationConfig config = ApplicationConfig.getInstance();
        if(!config.isCheckMultiIPAddress())
        {
            // 警告の必要が無い場合
            return;
        }
        InetAddress address = RuntimeUtil.getBindAddress();
        // bindAddressが明示されているので、チェック済みと同然なはず
        if(address != null)return;
        String[] adds = NetInterfaceUtil.getBindableAddresses();
        // Exactly one address leaves no choice to make. An empty array still falls through to the
        // warning.
        if(adds.length == 1)
        {
            // アドレス数が一個だけの場合はチェックの必要が無い
            return;
        }

        if(checkIPt == null)
        {
            checkIPt = new Thread()
            {
                public void run()
                {
                    int ret = MsgDialog.showOptionDialog("確認", "ご利用のPCでは複数のIPアドレスが設定されており、\n" +
                            "通信に利用するアドレスをどちらにするか特定できない状況にありました。\n\n" +
                            "通信が不安定になる可能性がありますので、\n" +
                            "「設定」メニュー⇒「アプリケーション環境設定」\n" +
                            "　⇒「ネットワーク」⇒「バインドアドレス」にて、\n" +
                            "通信用のIPアドレスを明示的に指定してください。\n\n" +
                            "※通常はローカルネットワークのIPアドレスを指定します。\n" + "※または、無効なブロードキャストアドレスを指定している可能性もあります。",
                            new String[] {"了解", "以降確認しない"}, null);
                    // Index 1 is the second button; choosing it turns the check off and saves the
                    // config so that later runs skip the warning.
                    if(ret == 1)
                    {
                        config.setCheckMultiIPAddress(false);
                        config.save();
                    }
                }
            };
            checkIPt.start();
        }
    }

}
