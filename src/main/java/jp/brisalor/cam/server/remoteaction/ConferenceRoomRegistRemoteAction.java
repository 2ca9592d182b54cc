/*
 * Lets an administrator view and edit the server's conference-room master from a client. Running
 * the action saves its name and description in static fields. ConferenceRoomGet.execAdmin then
 * prompts for the admin password and requests the map. The server returns the map only if the
 * password matches, and the client opens a ConferenceRoomRegisterRemoteDialog seeded with that map
 * and the password. Saves and deletes in the dialog travel over UDP as
 * CMD_CONFERENCE_ROOM_MASTER_REGISTER_SEND with ope_type 0 or 1. RemoteRoomRegister handles that
 * command on the server, where "1" means success and "9" means failure.
 */
package jp.brisalor.cam.server.remoteaction;

import app.common.ErrorHandler;

import java.awt.event.ActionEvent;
import java.util.Properties;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.conferenceroom.ConferenceRoomBean;
import jp.brisalor.cam.config.conferenceroom.ConferenceRoomMasterMap;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.AbstractUDPCommand;
import jp.brisalor.cam.ipmsg.camcommand.UDPForwardUtilZ;
import jp.brisalor.cam.server.dialog.ConferenceRoomRegisterDialog;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

public class ConferenceRoomRegistRemoteAction extends CustomAction {

    /**
     * Static so that ConferenceRoomGet.receiveAndPerform, which holds no reference to this action,
     * can label the dialog. These fields are overwritten on every execute.
     */
    static String actionName;
    static String desc;

    /**
     * Server-side handler for the register/delete command sent by the remote dialog.
     */
    static public class RemoteRoomRegister extends AbstractUDPCommand
    {
        String ope_type;
        @Override
        public String execute(Packet pack)
        {
            try {
                // 管理機能のパスワードが合う場合だけ会議室マスタを変える
                if (!pack.getParam(AdminXMLAction.ADMINPASS_PARAM, "").equals(ApplicationConfig.getInstance().getServerAdminPassword())) {
                    return "9";
                }
                // The bean is deserialised only after the password has matched.
                ConferenceRoomBean bean = (ConferenceRoomBean) UDPForwardUtilZ.recvObj(pack, null);
                // Locking the class object serialises load-modify-store cycles among callers that
                // use the same monitor, so one request cannot overwrite another's change with a
                // stale map.
                synchronized (ConferenceRoomMasterMap.class) {
                    // The map is reloaded from persistence on every request, so it reflects the
                    // stored state rather than a cached copy.
                    ConferenceRoomMasterMap roomMasters = (ConferenceRoomMasterMap) XMLPersistence.load(ConferenceRoomMasterMap.class, true);
                    String ope_type = pack.getParam("ope_type");

                    // "0" puts the bean by room name, so registering an existing name replaces it.
                    // "1" removes by name. Any other value, or a missing one, returns "9" without
                    // storing.
                    if ("0".equals(ope_type)) {
                        // 登録モード
                        roomMasters.put(bean.getName(), bean);
                        XMLPersistence.store(roomMasters);
                    } else if ("1".equals(ope_type)) {
                        // 削除モード
                        roomMasters.remove(bean.getName());
                        XMLPersistence.store(roomMasters);
                    } else {
                        return "9";
                    }
                }
                return ("1");
            } catch (Exception e) {
                ErrorHandler.dispose(e);
                return "9";
            }
        }
    }

    @Override
    protected void execute(ActionEvent evt) throws Exception {
        actionName = getActionName();
        desc = getLongDescription();
        // The version string is the minimum the server must report for the request to be sent.
        ConferenceRoomGet.execAdmin("GET_CONFERENCE_MASTER_CLIENT", "2.50.58");
    }

    public static class ConferenceRoomGet extends AdminXMLAction
    {
        @Override
        public Object createSendObject() {
            // A null reply is the client's signal that the password was wrong.
            if (!confirmAdminPass()) {
                return null;
            }

            return XMLPersistence.load(ConferenceRoomMasterMap.class, true);
        }

        @Override
        public Object receiveAndPerform(Object receiveObj) {
            // Null comes back when the server-side password check failed, so the password error is
            // shown.
            if (receiveObj == null) {
                showPasswordErrMsg(Main.getInstance());
                return null;
            }
            ConferenceRoomMasterMap map = (ConferenceRoomMasterMap) receiveObj;
            ConferenceRoomRegisterRemoteDialog dialog = new ConferenceRoomRegisterRemoteDialog();
            dialog.setActionName(ConferenceRoomRegistRemoteAction.actionName);
            dialog.setDesc(ConferenceRoomRegistRemoteAction.desc);
            dialog.roomMasters = map;
            // The password that passed the check is kept so each later UDP command can
            // authenticate again with it.
            dialog.adminPass = args.getProperty(ADMINPASS_PARAM);
            dialog.initialize();
            dialog.setVisible(true);
            return null;
        }
    }

    public static class ConferenceRoomRegisterRemoteDialog extends ConferenceRoomRegisterDialog
    {
        /** 会議室マスタを取得したときの管理機能のパスワード */
        String adminPass;

        /**
         * Left empty because roomMasters is supplied from the server reply, not loaded locally.
         */
        @Override
        protected void loadRoomMaster() {
        }

        @Override
        protected void storeRoomMaster(ConferenceRoomBean bean) {
            // リモートなので通信処理
            Properties props = new Properties();
            props.setProperty("ope_type", "0");
            props.setProperty(AdminXMLAction.ADMINPASS_PARAM, adminPass);
            // The server checks ADMINPASS_PARAM again before applying the change.
            String ret = UDPForwardUtilZ.forwardObj(UserManager.getServer().getAddress(), "CMD_CONFERENCE_ROOM_MASTER_REGISTER_SEND", bean, 2, 15, null, props);
            // ret = "1" 以外はエラーとする。
            if ("1".equals(ret)) {
                // The local map changes only after the server confirms, which keeps the dialog's
                // view in step with the server.
                roomMasters.put(bean.getName(), bean);
                MsgDialog.showInfoMessage(this, "登録に成功しました。");
            } else {
                MsgDialog.showErrorMessage(this, "登録に失敗しました。");
            }
        }

        @Override
        protected void removeRoomMaster(String name) {
            // リモートなので通信処理
            ConferenceRoomBean bean = (ConferenceRoomBean) roomMasters.get(name);
            Properties props = new Properties();
            props.setProperty("ope_type", "1");
            props.setProperty(AdminXMLAction.ADMINPASS_PARAM, adminPass);
            String ret = UDPForwardUtilZ.forwardObj(UserManager.getServer().getAddress(), "CMD_CONFERENCE_ROOM_MASTER_REGISTER_SEND", bean, 2, 15, null, props);
            // ret = "1" 以外はエラーとする。
            if (ret.equals("1")) {
                MsgDialog.showInfoMessage(this, "削除に成功しました。");
                // The entry is dropped locally only on "1". With any other reply no message
                // appears and the entry stays.
                roomMasters.remove(name);
            }
        }

    }
}
