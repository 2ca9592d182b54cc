/*
 * Lets an administrator edit the server's e-mail configuration from a client. Running the action
 * saves its name and description. DispatchableEmailGet.execAdmin then fetches the EmailConfig
 * after the password check and opens a DispatchableEmailRegisterDialog bound to it. In that
 * dialog, adding or removing addresses only edits the local emailConfig. The execute button sends
 * the whole config through RemoteEmailConfigRegister, which the server stores. The test button
 * sends it through RemoteDispatchableEmailTest, which mails a test message with those settings and
 * returns text to display. RemoteDispatchableEmailRegister serves a separate command that adds,
 * removes or checks the sender's user id in the dispatchable list. Each server handler holds the
 * EmailConfig.class lock.
 */
package jp.brisalor.cam.server.remoteaction;

import app.common.ErrorHandler;
import app.util.EmailSender;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.email.DispatchableEmailUser;
import jp.brisalor.cam.config.email.EmailConfig;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.AbstractUDPCommand;
import jp.brisalor.cam.ipmsg.camcommand.UDPForwardUtilZ;
import jp.brisalor.cam.server.dialog.DispatchableEmailRegisterDialog;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

public class DispatchableEmailRegistRemoteAction extends CustomAction {

    static String actionName;
    static String desc;

    /**
     * Replaces the stored EmailConfig with the one received. It returns "1" on success and "9"
     * after any exception.
     */
    static public class RemoteEmailConfigRegister extends AbstractUDPCommand
    {
        String ope_type;

        @Override
        public String execute(Packet pack)
        {
            try {
                // This shares the EmailConfig.class lock with the other handlers, so a store never
                // interleaves with a registration or a test send.
                synchronized (EmailConfig.class) {
                    EmailConfig bean = (EmailConfig) UDPForwardUtilZ.recvObj(pack, null);
                    XMLPersistence.store(bean);
                }
                return ("1");
            } catch (Exception e) {
                ErrorHandler.dispose(e);
                return "9";
            }
        }
    }

    /**
     * Maintains the list of user ids allowed to dispatch e-mail. The address in the packet is
     * checked against the config, but what the list stores is pack.getUserId().
     */
    static public class RemoteDispatchableEmailRegister extends AbstractUDPCommand
    {
        String ope_type;

        @Override
        public String execute(Packet pack)
        {
            try {
                synchronized (EmailConfig.class) {
                    DispatchableEmailUser emails = DispatchableEmailUser.getDispatchableEmails();
                    String ope_type = pack.getParam("ope_type");
                    String email = pack.getParam("email").trim();

                    // "0" adds the sender's id only if the config accepts the address, and returns
                    // "4" otherwise. "1" removes the id without checking the address. "2" only
                    // checks the address. Any other value changes nothing and returns "1".
                    if ("0".equals(ope_type)) {
                        // 登録モード
                        if (!EmailConfig.getEmailConfig().isDispatchable(email)) return "4";
                        emails.add(pack.getUserId());
                        XMLPersistence.store(emails);
                    } else if ("1".equals(ope_type)) {
                        // 削除モード
                        emails.remove(pack.getUserId());
                        XMLPersistence.store(emails);
                    } else if ("2".equals(ope_type)) {
                        // 確認モード
                        if (!EmailConfig.getEmailConfig().isDispatchable(email)) return "4";
                    }
                }
                return ("1");
            } catch (Exception e) {
                ErrorHandler.dispose(e);
                return "9";
            }
        }
    }

    /**
     * Sends a test mail from the config's auth address to that same address, using the received
     * SMTP settings rather than the stored ones.
     */
    static public class RemoteDispatchableEmailTest extends AbstractUDPCommand
    {
        @Override
        public String execute(Packet pack)
        {
            try {
                synchronized (EmailConfig.class) {
                    EmailConfig emailConfig = (EmailConfig) UDPForwardUtilZ.recvObj(pack, null);
                    String subject = "CAMServer Email設定のテスト";
                    String message = "OK.";
                    EmailSender.sendEmail(emailConfig.getSmtpServer(), emailConfig.getSmtpPort(), emailConfig.isSSL(), emailConfig.getAuthUserEmail(), emailConfig.getAuthUserPassDec(),
                            emailConfig.getAuthUserEmail(), emailConfig.getAuthUserEmail(), subject, message, null);
                    // The reply is human-readable text in both the success and failure cases, not
                    // a status code, so the client shows it as it is.
                    return emailConfig.getAuthUserEmail() + " 宛にメール送信しました。\n受信出来ている場合は設定完了です。";
                }
            } catch (Exception e) {
                ErrorHandler.dispose(e);
                return "メール送信ができませんでした。\n" + e.toString();
            }
        }
    }

    @Override
    protected void execute(ActionEvent evt) throws Exception {
        actionName = getActionName();
        desc = getLongDescription();
        // The version string is the minimum the server must report before the request is made.
        DispatchableEmailGet.execAdmin("GET_DISPATCHABLE_EMAIL_MASTER", "2.57.00");
    }

    public static class DispatchableEmailGet extends AdminXMLAction
    {
        @Override
        public Object createSendObject() {
            // A null reply tells the client that the password did not match.
            if (!confirmAdminPass()) {
                return null;
            }
            return XMLPersistence.load(EmailConfig.class, true);
        }

        @Override
        public Object receiveAndPerform(Object receiveObj) {
            if (receiveObj == null) {
                showPasswordErrMsg(Main.getInstance());
                return null;
            }
            // The anonymous subclass redirects the dialog's persistence hooks to the received
            // emailConfig and to server commands, instead of local files.
            DispatchableEmailRegisterDialog dialog = new DispatchableEmailRegisterDialog() {
                @Override
                protected void loadEmailMaster() {
                }

                @Override
                protected void executeButtonPerformed(ActionEvent e) {
                    setValue();
                    RemoteEmailConfigRegister register = new RemoteEmailConfigRegister();
                    // The dialog closes after the message whether registration succeeded or
                    // failed.
                    String ret = UDPForwardUtilZ.forwardObj(UserManager.getServer().getAddress(), register.getCommandName(), emailConfig, 2);
                    if (ret.equals("1")) {
                        MsgDialog.showInfoMessage(this, "登録に成功しました。");
                    } else {
                        MsgDialog.showInfoMessage(this, "登録に失敗しました。再実行してください。");
                    }
                    dispose();
                }

                @Override
                protected void storeEmailMaster(String email) {
                    // This edits only the local copy. The change reaches the server when the
                    // execute button sends the whole config.
                    emailConfig.getEmails().add(email);
                }

                @Override
                protected void removeEmailMaster(String name) {
                    emailConfig.getEmails().remove(name);
                }

                @Override
                protected void testSend() {
                    setValue();
                    RemoteDispatchableEmailTest register = new RemoteDispatchableEmailTest();
                    String ret = UDPForwardUtilZ.forwardObj(UserManager.getServer().getAddress(), register.getCommandName(), emailConfig, 2);
                    // The test button is re-enabled and its icon cleared once any reply arrives.
                    testSendButton.setEnabled(true);
                    testSendButton.setIcon(null);
                    MsgDialog.showInfoMessage(ret);
                }
            };
            dialog.setActionName(DispatchableEmailRegistRemoteAction.actionName);
            dialog.setDesc(DispatchableEmailRegistRemoteAction.desc);
            // The dialog edits the config object received from the server. Sending it back is what
            // saves the edits.
            dialog.emailConfig = (EmailConfig) receiveObj;
            dialog.initialize();
            dialog.setVisible(true);
            return null;
        }
    }

}
