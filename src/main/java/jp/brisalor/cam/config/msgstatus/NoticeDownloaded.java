/*
 * Sends and handles a UDP command that reports a message download back to the user it was
 * forwarded from. The static sendDownloadTime builds a command carrying the parent message ID and
 * sends it on a new thread. execute runs where the packet arrives and records a download time for
 * that message ID and the packet's user ID through MessageStatusMgr.
 */
package jp.brisalor.cam.config.msgstatus;

import app.util.StringUtil;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.AbstractUDPCommand;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * ダウンロードした旨を送信元へ通知します。<br>
 */
public class NoticeDownloaded extends AbstractUDPCommand {
    /**
     * ダウンロード時間を送ります。<br>
     * サーバ経由の自動オフライン送信の場合に通知されます。<br>
     */
    public static void sendDownloadTime(Message message) {
        // CAMServer 利用可能か
        // CAMServer から転送されたときに通知先があるか
        if (RuntimeUtil.isServerAvailable() && message.isOfflineSendAuto()) {
            final String pMsgId = message.takeParentMsgId();
            final String fromUserId = message.getGeneralPurposes().getProperty(
                    "FORWARD_FROM_USERID");

            // The target is looked up from the FORWARD_FROM_USERID property. Nothing is sent if
            // that user is unknown or is below version 2.53.00.
            User u = UserManager.get(fromUserId);
            if (u != null && u.isAboveVersion("2.53.00")) {
                if (StringUtil.isExist(fromUserId)
                        && StringUtil.isExist(pMsgId)) {
                    // 呼び出し元をブロックしないよう別スレッドで送信
                    new Thread() {
                        public void run() {
                            NoticeDownloaded notice = new NoticeDownloaded();
                            notice.addProperties("PARENT_MSGID", pMsgId);
                            notice.send(u.getIpAddress(), 2,
                                    CAMConst.timeoutSec);
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * 通知元ユーザのダウンロード時間を更新します。<br>
     * 
     * @see jp.brisalor.cam.ipmsg.camcommand.AbstractUDPCommand#execute(jp.brisalor.cam.ipmsg.Packet)
     */
    @Override
    public String execute(Packet pack) {
        String srcMsgId = pack.getParam("PARENT_MSGID");
        MessageStatusMgr.setDownloadTime(srcMsgId, pack.getUserId());
        // Returns "1" in every case, even when PARENT_MSGID is absent from the packet.
        return "1";
    }

}
