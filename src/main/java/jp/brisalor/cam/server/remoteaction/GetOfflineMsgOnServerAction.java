/*
 * Lets a client list the offline messages the server is holding for it, and delete one of them.
 * getOfflineMsg sends GET_OFFLINEMSG_ON_SERVER. On the server, createSendObject copies the keys of
 * OfflineSend.saveSendWaitMap under the map's lock, dropping send type 99 and every entry whose
 * message user id differs from the requester's. The reply passes through receiveAndPerform
 * unchanged. DeleteOfflineMsg removes the single entry whose id and owner both match, then runs
 * the save thread.
 */
package jp.brisalor.cam.server.remoteaction;

import app.common.ErrorHandler;

import java.util.ArrayList;
import java.util.Iterator;

import jp.brisalor.cam.config.bean.SaveMsgBean;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.OfflineSend;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.XMLAction;
import jp.brisalor.cam.xmlaction.XMLActionHandler;
import jp.brisalor.cam.xmlaction.XMLSend;

public class GetOfflineMsgOnServerAction extends XMLAction {

    /**
     * Never returns null. The list is empty when the server is older than 2.60.03 or the request
     * throws, and an error dialog is shown in the second case.
     */
    public static ArrayList getOfflineMsg() {
        ArrayList<SaveMsgBean> waitList = new ArrayList<SaveMsgBean>();
        if (!RuntimeUtil.isServerAvailable("2.60.03")) return waitList;
        User connectUser = UserManager.getServer();

        try {
            waitList.addAll((ArrayList) XMLActionHandler.receiveAndPerform("GET_OFFLINEMSG_ON_SERVER", "", connectUser));
        } catch (Exception e) {
            if (UIUtils.isUserOffline(connectUser)) {
                if (!RuntimeUtil.isServerAvailable()) MsgDialog.showInfoMessage("CAMServerは現在オフラインのため接続できません");
            } else {
                MsgDialog.showErrorMessage(e);
            }
            return waitList;
        }

        return waitList;
    }

    @Override
    public Object createSendObject() {
        synchronized (OfflineSend.saveSendWaitMap) {
            // Filtering works on a copy of the key set, so removing entries from it leaves
            // saveSendWaitMap untouched.
            ArrayList waitList = new ArrayList(OfflineSend.saveSendWaitMap.keySet());
            Iterator<SaveMsgBean> it = waitList.iterator();
            while (it.hasNext()) {
                SaveMsgBean bean = it.next();
                Message msg = bean.getMessage();
                if (bean.getSendType() == 99) {
                    it.remove();
                    continue;
                }

                // Only entries whose message user id equals the requesting user's id are returned.
                if (!requestUser.getUserId().equals(msg.getUserId())) it.remove();
            }
            return (waitList);
        }
    }

    @Override
    public Object receiveAndPerform(Object receiveObj) {
        return receiveObj;
    }

    static public class DeleteOfflineMsg extends XMLSend {
        @Override
        public String receive(Object receiveObj, User requestUser) {
            SaveMsgBean delBean = (SaveMsgBean) receiveObj;
            synchronized (OfflineSend.saveSendWaitMap) {
                try {
                    ArrayList waitList = new ArrayList(OfflineSend.saveSendWaitMap.keySet());
                    Iterator<SaveMsgBean> it = waitList.iterator();
                    while (it.hasNext()) {
                        SaveMsgBean bean = it.next();
                        // Both the id and the owner must match, so a request can delete only the
                        // requester's own message. The first match returns "1". "9" means no match
                        // or an exception.
                        if (bean.getId() == delBean.getId() && requestUser.getUserId().equals(bean.getMessage().getUserId())) {
                            OfflineSend.remove(bean);
                            // Persistence runs right after the removal, so the deletion is saved.
                            OfflineSend.runSaveThread();
                            return "1";
                        }
                    }
                    return ("9");

                } catch (Exception e) {
                    ErrorHandler.dispose(e);
                    return ("9");
                }
            }
        }
    }

}
