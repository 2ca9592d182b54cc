/*
 * Dispatches several server-administration menu commands by their action command: show server
 * info, fetch the system log, fetch this month's message log, or import the server's full user
 * list. Server info needs no password. The log and user commands go through execAdmin, which
 * prompts for the admin password. Any text left in desc is shown in an always-on-top dialog.
 * Branches that present their own result set desc to null. By default desc is the long description
 * with a line break after each "。" or ".", so an unmatched command shows that help text.
 */
package jp.brisalor.cam.server.remoteaction;

import app.swing.util.ComponentUtil;
import app.util.DateUtil;
import app.util.StringUtil;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.usercomp.UserComparator;
import jp.brisalor.cam.server.remoteaction.xml.GetServerAllUserAction;
import jp.brisalor.cam.server.remoteaction.xml.GetServerInfoAction;
import jp.brisalor.cam.server.remoteaction.xml.GetServerMsgLogAction;
import jp.brisalor.cam.server.remoteaction.xml.GetServerSysLogAction;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.util.WindowHandle;

public class GetCAMServerAction extends CustomAction
{
    @Override
    protected void execute(ActionEvent evt) throws Exception {

        if (!RuntimeUtil.isServerAvailable()) {
            MsgDialog.showInfoMessage("CAMServerを認識できないため、この機能は利用できません。");
            return;
        }

        String desc = StringUtil.replace(getLongDescription(), "。", "。\n");
        desc = StringUtil.replace(desc, ".", ".\n");

        if ("GetServerInfoAction".equals(evt.getActionCommand())) {
            // CAMServerの情報の取得
            String ret = GetServerInfoAction.getServerInfo();
            // A null info result becomes an empty body, so the header and the clipboard hint still
            // appear.
            desc = "CAMServerの情報\n\n".concat(ret == null ? "" : ret).concat("\n\n").concat("※この情報は、選択後Ctrl+Cでクリップボードへコピーされます。");
        } else if ("GetServerSysLogAction".equals(evt.getActionCommand())) {
            desc = null;
            GetServerSysLogAction.execAdmin("GET_SERVER_SYSLOG", "2.50.53");
        } else if ("GetServerMsgLogAction".equals(evt.getActionCommand())) {
            desc = null;

            // The message-log request, with its "取得" progress dialog, runs on a new thread so this
            // method returns without waiting.
            new Thread() {
                public void run() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    //	取得するログの年月をテキストで指定
                    params.put("YYYYMM", DateUtil.getStrToday("yyyy/MM"));
                    GetServerMsgLogAction.execAdmin("GET_SERVER_MSGLOG", "2.57.30", params, "取得");
                }
            }.start();
        } else if ("GetUsersFromCAMServerAction".equals(evt.getActionCommand())) {
            // Any null result is reported as a password mismatch. execAdmin also returns null on
            // cancel, on error, or when the server is unavailable.
            ArrayList outsideUsers = (ArrayList) GetServerAllUserAction.execAdmin("GET_SERVER_ALLUSER", "2.50.53");
            if (outsideUsers == null) {
                desc = "パスワードが異なるためこの機能は実行できません";
            } else {
                exceptUsers(outsideUsers);
            }
        }
        if (desc != null) {
            // A throwaway frame is made always-on-top to own the dialog, so the dialog appears in
            // front. The frame is disposed once the dialog closes.
            Frame f = ComponentUtil.getDummyFrame();
            WindowHandle.setAlwaysOnTop(f);
            MsgDialog.showInfoMessageStop(f, "", desc);
            f.dispose();
        }
    }

    /**
     * Sorts the server's users with UserComparator. For each user already known locally by the
     * same id, it copies over the local-user flag and sort level before handing the list to
     * UserManager.openCSVUsers. Any exception is shown as a critical message.
     */
    public void exceptUsers(List outsideUsers) {
        try {
            Collections.sort(outsideUsers, UserComparator.comparator);

            Iterator itr = outsideUsers.iterator();
            while (itr.hasNext()) {
                User user = (User) itr.next();

                User strage = UserManager.get(user.getUserId());
                if (strage != null) {
                    user.setLocalUser(strage.isLocalUser());
                    user.setSortLevel(strage.getSortLevel());
                }
            }
            UserManager.openCSVUsers(outsideUsers);
        } catch (Exception e) {
            MsgDialog.showCriticalMsg(e);
        }
    }
}
