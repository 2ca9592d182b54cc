/*
 * Builds chat-room command packets and delivers them to the room's audience. Each public send
 * method gets a base packet from getPacket, may add member or invitation lists, and hands it to
 * sendChatCommand. sendChatCommand picks the recipients: all CAM users for a public room, or the
 * resolved private members otherwise. It then passes delivery to RuntimeUtils.runLater.
 * sendChatPacket sends to each online recipient with acknowledgement and retries through
 * UDPSecureSend, and queues offline recipients as saved messages for OfflineSend.
 */
package jp.brisalor.cam.ipmsg;

import app.util.DateUtil;
import app.util.RuntimeUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.config.bean.SaveMsgBean;
import jp.brisalor.cam.ipmsg.camcommand.CAMCommandCst;
import jp.brisalor.cam.ipmsg.camcommand.SyncChatRoom;
import jp.brisalor.cam.ui.swing.OfflineSend;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;

/**
 * チャットコマンドの送信に関してのクラスです。
 *
 */
public class UDPChat implements CAMCommandCst {

    /** ロガー */
    private static final Logger logger = Logger.getLogger(UDPChat.class.getName());

    /**
     * A private room also carries the comma-joined member list, so recipients learn who belongs to
     * it; a public room sends only the base parameters.
     */
    public static void sendCreateChatRoom(ChatRoomNode node, boolean noticeTry) {
        Packet packet = getPacket(node, "CMD_CREATE_CHAT_ROOM", noticeTry);
        if (node.isPublic()) {
            sendChatCommand(node, packet);
        } else {
            addMumberList(node, packet);
            sendChatCommand(node, packet);
        }
    }

    /**
     * Reuses the CMD_CREATE_CHAT_ROOM command name and adds INVITATION_USER_LIST plus the member
     * list; sendChatCommand still picks recipients from the room itself, not from invitationList.
     */
    public static void sendInvitationChatRoom(ChatRoomNode node, boolean noticeTry, List invitationList) {
        Packet packet = getPacket(node, "CMD_CREATE_CHAT_ROOM", noticeTry);

        StringBuffer param = new StringBuffer("");
        Iterator iter = invitationList.iterator();
        while (iter.hasNext()) {
            String element = (String) iter.next();
            param.append(element);
            // The separator is added only when another element follows, so ["A","B"] gives "A,B"
            // with no trailing comma, and an empty list gives an empty value.
            if (iter.hasNext()) {
                param.append(",");
            }
        }
        packet.addParam("INVITATION_USER_LIST", param.toString());

        addMumberList(node, packet);
        sendChatCommand(node, packet);
    }

    /**
     * Joins the private member IDs in HashSet iteration order, which is unspecified; the member
     * set must be non-null here.
     */
    private static void addMumberList(ChatRoomNode node, Packet packet) {
        StringBuffer param = new StringBuffer("");
        HashSet privateMemberSet = node.getPrivateMemberSet();
        Iterator iter = privateMemberSet.iterator();
        while (iter.hasNext()) {
            String element = (String) iter.next();
            param.append(element);
            if (iter.hasNext()) {
                param.append(",");
            }
        }
        packet.addParam("PRIVATE_MEMBER_LIST", param.toString());
    }

    public static void sendEntryChatRoom(ChatRoomNode node, boolean noticeTry) {
        Packet packet = getPacket(node, "CMD_ENTRY_CHAT_ROOM", noticeTry);
        if (node.isPublic()) {
            sendChatCommand(node, packet);
        } else {
            // After the entry command is handed to sendChatCommand, the resolved member list goes
            // to SyncChatRoom.getChatRoomNameList; public rooms skip this step.
            sendChatCommand(node, packet);
            SyncChatRoom.getChatRoomNameList(getSendList(node));
        }
    }

    public static void sendLeavingChatRoom(ChatRoomNode node, boolean noticeTry) {
        Packet packet = getPacket(node, "CMD_LEAVING_CHAT_ROOM", noticeTry);
        sendChatCommand(node, packet);
    }

    public static void sendLeavingChatRoomForce(ChatRoomNode node, boolean noticeTry, String leavingUserId) {
        Packet packet = getPacket(node, "CMD_LEAVING_CHAT_ROOM_FORCE", noticeTry);
        // Names the user being removed; the packet still goes to the whole room.
        packet.addParam("CHAT_LEAVING_FORCE_USER_ID", leavingUserId);
        sendChatCommand(node, packet);
    }

    public static void sendDeleteChatRoom(ChatRoomNode node, boolean noticeTry) {
        Packet packet = getPacket(node, "CMD_DELETE_CHAT_ROOM", noticeTry);
        sendChatCommand(node, packet);
    }

    private static void sendChatCommand(final ChatRoomNode node, final Packet pack) {

        // The recipient list is resolved here on the calling thread, so membership changes after
        // this call do not alter whom the deferred send reaches.
        List sendlist = null;
        if (node.isPublic()) {
            sendlist = UserManager.getCAMUserList();
        } else {
            sendlist = getSendList(node);
        }

        final List _sendlist = sendlist;
        RuntimeUtils.runLater(new Runnable() {
            public void run() {
                // 公開ルームは1回、非公開ルームは2回まで送信する
                sendChatPacket(pack, _sendlist, node.isPublic() ? 1 : 2);
            }
        });

    }

    /**
     * Walks the list one user at a time; each online send blocks in sendSurely until a reply comes
     * or limit tries of 6 seconds each pass, so one unresponsive member of a private room delays
     * the members after it by up to 2 × 6 = 12 seconds.
     */
    private static void sendChatPacket(Packet _pack, List sendList, int limit) {
        final HashMap absenceDataMap = new HashMap();

        for (int i = 0; i < sendList.size(); i++) {

            User user = (User) sendList.get(i);

            // The user for whom isOneself is true never receives its own command.
            if (!user.isOneself()) {
                byte[] rawData = _pack.getBytes();

                // Each offline user gets its own SaveMsgBean wrapping the same Packet, stored in
                // absenceDataMap with that user's ID as the value.
                if (user.isOffline()) {
                    SaveMsgBean bean = getSaveMsgBean(_pack);
                    bean.addUsers(user.getUserId());
                    absenceDataMap.put(bean, user.getUserId());
                } else {
                    if (logger.isLoggable(Level.CONFIG)) {
                        logger.config("chat send-" + new String(rawData));
                    }
                    UDPSecureSend s = new UDPSecureSend();
                    // The shared packet is re-stamped with each recipient's ID just before that
                    // recipient's send; because sends run one after another, each send carries its
                    // current recipient.
                    _pack.setRecvUserId(user.getUserId());
                    s.sendSurely(_pack, new InetSocketAddress(user.getIpAddress(), IPMessenger.port), limit, 6);
                }
            }
        }

        // Offline notices are handed over in one batch after every recipient has been processed,
        // and only when there is at least one.
        if (!absenceDataMap.isEmpty()) {
            OfflineSend.addSaveMsgSendWait(absenceDataMap);
        }

    }

    /**
     * IDs for which UserManager.get returns null are dropped, and a null member set yields an
     * empty list, so nothing is sent.
     */
    private static ArrayList getSendList(ChatRoomNode node) {
        ArrayList sendlist = new ArrayList();

        if(node.getPrivateMemberSet() == null){
            return sendlist;
        }
        
        Iterator iter = node.getPrivateMemberSet().iterator();
        while (iter.hasNext()) {
            String element = (String) iter.next();
            User user = UserManager.get(element);
            if (user != null) {
                sendlist.add(user);
            }
        }
        return sendlist;
    }

    /**
     * Send type 99 and the fixed text mark the saved message as a notification. The text tells the
     * offline user this is an automatic chat-room operation notice that is deleted once delivered.
     * The timestamp is formatted as yyyy/MM/dd HH:mm:ss.
     */
    private static SaveMsgBean getSaveMsgBean(Packet pack) {
        SaveMsgBean bean = new SaveMsgBean();
        bean.setCreateTime(DateUtil.getStrToday("yyyy/MM/dd HH:mm:ss"));
        bean.setPacket(pack);

        bean.setSendType(99);
        Message message = new Message();
        message.setMessage("※オフラインユーザへ自動送信するチャットルーム操作の通知。\n※通知完了後自動的に削除されます。");
        bean.setMessage(message);
        return bean;
    }

    /**
     * Every chat command shares command value 153 and a fresh packet number. It also carries the
     * room name from node.toString() and "1"/"0" flags for the public state and CHAT_NOTICE_TRY.
     */
    private static Packet getPacket(ChatRoomNode node, String command, boolean noticeTry) {

        Packet pack;
        pack = new Packet();

        pack.setUserGroupName();
        pack.setCommand(153L);
        pack.addCAMCmdName(command);
        pack.setPacketNumber();
        pack.addParam("CHAT_ROOM_NAME", node.toString());
        pack.addParam("CHAT_ROOM_ISPUBLIC", node.isPublic() ? "1" : "0");
        pack.addParam("CHAT_NOTICE_TRY", noticeTry ? "1" : "0");
        return pack;
    }

}
