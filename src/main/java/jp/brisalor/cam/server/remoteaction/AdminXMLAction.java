/*
 * Runs an administrator-only remote request against the CAMServer. The static execAdmin checks
 * that the server is available for a given version, asks the user for the admin password in a
 * Swing dialog, encrypts it with CertfyPassword.PASSWORD, and sends it through XMLActionHandler as
 * the ADMINPASS_PARAM argument along with any extra key=value parameters. On the serving side,
 * subclasses call confirmAdminPass in createSendObject to compare the received value with the
 * configured server admin password. On the client, their receiveAndPerform handles the reply and
 * usually treats null as a password mismatch. A failure during the exchange is shown in a dialog
 * and yields null.
 */
package jp.brisalor.cam.server.remoteaction;

import app.util.EncryptUtil;
import app.util.StringUtil;

import java.awt.Component;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.CertfyPassword;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.XMLAction;
import jp.brisalor.cam.xmlaction.XMLActionHandler;

public abstract class AdminXMLAction extends XMLAction
{

    /**
     * Key under which the encrypted admin password travels, both in the argument string built here
     * and in args on the receiving side.
     */
    public static String ADMINPASS_PARAM = "ADMINPASS_PARAM";

    /**
     * Same as the full form, with no extra parameters and no progress dialog.
     */
    public static Object execAdmin(String action, String availableServerversion) {
        return (execAdmin(action, availableServerversion, null, null));
    }

    /**
     * Returns null when the server is unavailable for the version, the user cancels the password
     * dialog, or the exchange throws. Otherwise it returns whatever the subclass's
     * receiveAndPerform produced from the reply.
     */
    public static Object execAdmin(String action, String availableServerversion, HashMap<String, String> params, final String progres) {
        if (!RuntimeUtil.isServerAvailableShowInfo(availableServerversion)) return null;
        User connectUser = UserManager.getServer();
        try {
            String pass = confirmRequestAdminPassOpe();
            if (pass == null) return null;
            pass = EncryptUtil.encryptStr(pass, CertfyPassword.PASSWORD);
            // Arguments form one comma-separated string. For example, params {k=v} gives
            // "ADMINPASS_PARAM=<encrypted>,k=v".
            String args = ADMINPASS_PARAM + "=" + pass;
            if (params != null) {
                Iterator<String> ite = params.keySet().iterator();
                while (ite.hasNext()) {
                    String key = ite.next();
                    args = args.concat(String.format(",%s=%s", key, params.get(key)));
                }
            }
            // The progress dialog appears only when progres is non-empty. It runs on its own
            // thread so it does not hold up the request call below.
            if (StringUtil.isExist(progres)) {
                // 処理中のダイアログを別スレッドで表示
                new Thread() {
                    public void run() {
                        PopupView.processing(CAMTaskPane.i, progres);
                    }
                }.start();
            }

            return (XMLActionHandler.receiveAndPerform(action, args, connectUser));
        } catch (Exception e) {
            // If the server user looks offline, a message appears only when the server is also
            // reported unavailable. In any other case the exception itself is shown.
            if (UIUtils.isUserOffline(connectUser)) {
                if (!RuntimeUtil.isServerAvailable()) MsgDialog.showInfoMessage("CAMServerは現在オフラインのため接続できません");
            } else {
                MsgDialog.showErrorMessage(e);
            }
            return null;
        }
    }

    /**
     * Server-side check: compares the ADMINPASS_PARAM value received in args with the password
     * held in ApplicationConfig.
     */
    protected boolean confirmAdminPass() {
        ApplicationConfig config = ApplicationConfig.getInstance();
        String serverPass = config.getServerAdminPassword();

        return (args.getProperty(ADMINPASS_PARAM).equals(serverPass));
    }

    protected void showPasswordErrMsg(Component comp) {
        MsgDialog.showInfoMessage(comp, "パスワードが異なるためこの機能は実行できません");
    }

    /**
     * The default passes the reply through unchanged. Subclasses override it to act on the reply
     * in the UI.
     */
    @Override
    public Object receiveAndPerform(Object receiveObj) throws Exception {
        return receiveObj;
    }

    /**
     * Shows a modal OK/Cancel dialog with a 24-column password field. It returns the typed text on
     * OK, and null on Cancel or when the dialog is closed.
     */
    public static String confirmRequestAdminPassOpe() {
        JPasswordField jpf = new JPasswordField(24);
        JLabel jl = new JLabel("※ まだの場合 CAMServer上で「管理機能のパスワード登録」を設定してください");
        Object[] ob = {jpf, jl};

        int x = JOptionPane.showConfirmDialog(null, ob, "管理機能のパスワードが必要です", JOptionPane.OK_CANCEL_OPTION);
        if (x == JOptionPane.OK_OPTION) {
            return new String(jpf.getPassword());
        }
        return null;

    }

}
