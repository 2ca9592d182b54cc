/*
 * Runs the friend-invite action: it picks up to three online contacts, shows a dialog of invite
 * channels and runs the handler registered under the chosen label. executeInvite decides the
 * campaign flag, rebuilds inviteLogics and the option labels, then calls the matching
 * FriendInviteLogic. The messenger route fills the input box and later credits days in
 * confirmInvite once a send succeeds. The share routes open an embedded browser that credits days
 * when a page URL matches. Both credit paths end in enablePrimium, which writes a trial licence
 * capped at 180 days ahead.
 */
package jp.brisalor.cam.ui.swing.actions.help;

import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JDialog;

import jp.brisalor.cam.StartupMessage;
import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.RemoteProperties;
import jp.brisalor.cam.config.bean.IFConfig;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.SendResult;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.LicenceBean;
import jp.brisalor.cam.ui.swing.InputPanel;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.browser.Browser;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.PremiumLicense;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * Menu action that starts the invite flow; all state is static, so the action instance itself
 * holds nothing.
 */
public class FriendInvite extends CustomAction {

    /**
     * IPMsgを使った招待をしたかどうか
     */
    public static boolean isDoingInviteIPMsg = false;

    /**
     * Maps each dialog label to its handler; it is cleared and refilled by createInviteSelect on
     * every executeInvite, so keys must match the option labels exactly.
     */
    static HashMap<String, FriendInviteLogic> inviteLogics = new HashMap<>();

    @Override
    protected void execute(final ActionEvent evt)
            throws Exception {
        // Delegates to the static flow so it can also be started without an ActionEvent.
        executeInvite();
    }

    /**
     * Any exception from building or running an invite is passed to ErrorHandler instead of
     * escaping to the caller.
     */
    public static void executeInvite() {
        try {

            // The campaign flag is stored in the shared static field, which inviteIPMsg and the
            // share handlers read later.
            isCanpane = RuntimeUtil.isFriendInviteCanpaneUser();
            // The handler map must be rebuilt before a label is looked up in it below.
            createInviteSelect();
            List<String> invites = getInviteUsers();

            if (!RuntimeUtil.isDebugMode()) {
                // Outside debug mode the campaign needs three eligible online users; for example,
                // with two found the flag is forced off and the plain option set with Mail is
                // shown.
                if (invites.size() < 3) {
                    isCanpane = false;
                }
            }

            // Keys are the option indices the dialog returns. In campaign mode on a non-Mac host,
            // 0 to 3 are Messenger, Facebook, Twitter and close; on Mac only Messenger is offered;
            // without the campaign, Mail takes index 1.
            LinkedHashMap<Integer, String> selecteds = new LinkedHashMap<Integer, String>();
            selecteds.put(0, "Messenger");
            if (isCanpane) {
                if (!RuntimeUtils.isMac()) {
                    selecteds.put(1, "Facebook");
                    selecteds.put(2, "Twitter");
                    selecteds.put(3, "閉じる");
                }
            } else {
                selecteds.put(1, "Mail");
                selecteds.put(2, "Facebook");
                selecteds.put(3, "Twitter");
                selecteds.put(4, "閉じる");
            }

            String message = "Chat&Messenger を友達に紹介していただけませんか？\n(iOS/Android 版の開発含め、さらなるサービス向上のためにはユーザ数必要です)";
            if (isCanpane) {
                String canpaneText = "\n\n【キャンペーン実施中】";
                // getGrantDays comes from remote properties, so the number shown in the text
                // follows the server value.
                canpaneText += "\n友達へ招待を案内するだけで、プレミアムエディションの機能が直ぐに有効になります\n" +
                        "\n* 1回の案内でプレミアム機能が " + getGrantDays() + " 日間有効になり、案内数に応じて最大6ヶ月先まで有効化出来る\n";

                if (!RuntimeUtils.isMac()) {
                    canpaneText += "* Messenger / Twitter の招待用URLは変更しないでください\n";
                    canpaneText += getContinuousPostDaysMsg();
                }

                message += canpaneText;
            }

            int ret = MsgDialog.showOptionDialog(Main.getInstance(),
                    "友達招待のお願い m(_ _)m",
                    message,
                    selecteds.values().toArray(new String[]{}),
                    ImageRegistry.getImageIcon("friendInvite.png"));
            // Returns not among the keys are ignored. The close label has no handler, so picking
            // it yields a null logic and nothing runs.
            if (selecteds.containsKey(ret)) {
                String name = selecteds.get(ret);
                FriendInviteLogic logic = inviteLogics.get(name);
                if (logic != null) {
                    logic.doInvite(invites);
                }
            }

        } catch (Exception e) {
            ErrorHandler.dispose(e);
        }
    }

    /**
     * Builds the notice that the same share service cannot be credited again until the configured
     * number of days has passed.
     */
    public static String getContinuousPostDaysMsg() {
        String continuousPostDays = "* Facebook / Twitter は同一サービス上で連続投稿しても適用出来ない ※ " +
                getContinuousPostDays()
                + "日間あけてください";
        return continuousPostDays;
    }


    public static int getGrantDays() {
        // Days granted per verified invite; -1 when the remote property is absent.
        return RemoteProperties.getInt("friendInvite.grantDays", -1);
    }


    public static int getContinuousPostDays() {
        // Minimum spacing in days between credited posts on one service; 7 when the remote
        // property is absent.
        return RemoteProperties.getInt("friendInvite.continuousPostDays", 7);
    }


    /**
     * Collects the IDs of online users not flagged by isUserChatAndMessenger, stopping at the
     * third, so the list holds zero to three entries.
     */
    private static List<String> getInviteUsers() {
        //オンライン状態のメンバーいる？
        List<String> invites = new ArrayList<>();
        Iterator it = UserManager.findUserList(2).iterator();
        while (it.hasNext()) {
            final User user = (User) it.next();
            if (user.isOnline() && !user.isUserChatAndMessenger()) {
                invites.add(user.getUserId());
                if (invites.size() >= 3) {
                    break;
                }
            }
        }
        return invites;
    }


    /**
     * IPMsg での招待メッセージを入力欄にセット
     *
     * @param invites
     */
    public static void inviteIPMsg(final List invites) {

        // Selects the invitees as message recipients before the text is placed, so the user only
        // has to send.
        UIUtils.selectUsers(invites, false);

        final InputPanel input = Main.getInstance().getInputPanel();

        // The download link carries the agent number after "ms=", marking it as a messenger
        // invite.
        final String msg = "メッセンジャー、チャット、テレビ会議、カレンダー、付箋が統合された Chat&Messenger がお勧めです！\n"
                + " (メッセンジャーでは IPMessenger 互換) \n\n"
                + "こちらからダウンロードできます。 \n"
                + CAMConst.INVITE_URL + "ms=" + ApplicationConfig.getInstance().getAgentNum()
                + "\n\n";
        //入力欄に自動的に入れておく
        input.getJTextPane().setText(msg);

        if (isCanpane) {
            // Arms confirmInvite so the next sent message is checked for credit.
            isDoingInviteIPMsg = true;  //メッセージ送信ログ確認を
        }
    }


    /**
     * 正しく1ユーザ以上に送信したことを判定
     *
     * @param message
     */
    public static void confirmInvite(final Message message) {
        // The flag is never cleared here, so every later message that contains the invite URL is
        // checked again.
        if (!isDoingInviteIPMsg) {
            return;
        }
        // The check runs later, after sending has produced its per-recipient results.
        RuntimeUtils.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    List results = message.getResults();
                    if (!CollectionsUtil.isExist(results)) {
                        return;
                    }
                    // Only messages that still contain the invite link count; an edited text
                    // without it earns nothing.
                    if (!message.getMessage().contains(CAMConst.INVITE_URL)) {
                        return;
                    }

                    int count = 0;
                    for (Object object : results) {
                        SendResult reslt = (SendResult) object;
                        // Only successful sends are examined. Unknown users or users already on
                        // the app are skipped with a popup.
                        if (reslt.getResult()) {
                            User user = UserManager.get(reslt.getUserId());
                            if (user == null || user.isUserChatAndMessenger()) {
                                String msg = "Chat&Messenger に招待を送ってもプレミアムを適用できません";
                                PopupView.showAutoDispose(
                                        Main.getInstance().getMessageTab(),
                                        msg);
                                LoggerMan.getLogger().info(msg);
                                continue;
                            }
                            // Each accepted recipient is recorded by computer name and adds
                            // grantDays once. For example, two accepted recipients with grantDays
                            // 7 call grantAddDate twice and then offer 14 days.
                            if (IFConfig.getConfig().enableInviteUser(user)) {
                                count++;
                                IFConfig.getConfig().getInvitedOSNames().add(user.getComputerName());
                                int grantDays = getGrantDays();
                                IFConfig.getConfig().grantAddDate(grantDays);
                                LoggerMan.getLogger().info("verified FriendInvite by msg.");
                            } else {
                                String msg = "既に招待を送ったユーザでは、プレミアム期間を延長できません";
                                PopupView.showAutoDispose(
                                        Main.getInstance().getMessageTab(),
                                        msg);
                                LoggerMan.getLogger().info(msg);
                            }
                        }
                    }
                    if (count <= 0) {
                        return;
                    }
                    // The offer dialog is shown only once per message, for the summed days.
                    enablePrimium(count * getGrantDays());

                } catch (Exception e) {
                    ErrorHandler.dispose(e);
                }
            }
        });

    }


    /**
     * Campaign flag set by executeInvite; read by inviteIPMsg and passed into openBrowser by the
     * share handlers.
     */
    static boolean isCanpane = false;

    /**
     * ブラウザを開く
     *
     * @param url
     */
    private static void openBrowser(final String url,
                                    final String verifyUrl,
                                    final boolean hasInviteURL,
                                    final boolean isCanpane,
                                    final long lastInvitedDate) {
        // Without the campaign there is nothing to verify, so the page opens in the system
        // browser.
        if (!isCanpane) {
            UIUtils.openBrowser(url);
            return;
        }

        final JDialog dialog = new JDialog(Main.getInstance());
        openBrowserDialog(dialog, url, new Browser.OnLoadURLListener() {

            // Per-dialog guard; both callbacks can fire for the same URL, and the grant must run
            // once.
            boolean isVerify = false;

            @Override
            public void OnLoading(final Browser browser,
                                  String url) {
                verify(verifyUrl, dialog, url);
            }

            @Override
            public void OnLoad(final Browser browser,
                               String url) {
                verify(verifyUrl, dialog, url);
            }

            // Credits the invite when a decoded page URL contains verifyUrl, and also the invite
            // link when hasInviteURL is set. Decoding first lets encoded share text match the
            // plain invite link.
            public void verify(final String verifyUrl, final JDialog dialog, String url) {
                try {

                    if (!StringUtil.isExist(url)) {
                        return;
                    }
                    url = URLDecoder.decode(url, "UTF-8");
                    LoggerMan.getLogger().config(url);

                    if (!url.contains(verifyUrl)) {
                        return;
                    }
                    if (hasInviteURL) {
                        if (!url.contains(CAMConst.INVITE_URL)) {
                            return;
                        }
                    }
                    //一回のみ実行
                    if (!isVerify) {
                        isVerify = true;
                        LoggerMan.getLogger().info("verified FriendInvite by " + verifyUrl);

                        RuntimeUtils.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // checkContinuous compares against the last credited time for this
                                // service. On success it grants days, stamps the Twitter date when
                                // hasInviteURL is true and the Facebook date otherwise, then
                                // offers the licence.
                                if (IFConfig.getConfig().checkContinuous(lastInvitedDate)) {
                                    //付与
                                    IFConfig.getConfig().grantAddDate(getGrantDays());

                                    //最終招待プレミアム完了日時更新
                                    if (hasInviteURL) {
                                        IFConfig.getConfig().setInvitedTDate(System.currentTimeMillis());
                                    } else {
                                        IFConfig.getConfig().setInvitedFDate(System.currentTimeMillis());
                                    }

                                    enablePrimium(getGrantDays());

                                } else {
                                    String msg = getContinuousPostDaysMsg();
                                    PopupView.showAutoDispose(Main.getInstance().getMessageTab(),
                                            msg);
                                    LoggerMan.getLogger().info(msg);
                                }

                                // The dialog closes whether or not days were granted; closing also
                                // triggers the listener that shuts the browser.
                                dialog.dispose();
                            }
                        }, 2);
                    }

                } catch (Exception e) {
                    ErrorHandler.dispose(e);
                }
            }

        });
    }


    /**
     * The listener is attached before any URL is loaded so the first navigation events reach
     * verify.
     */
    private static void openBrowserDialog(final JDialog dialog, String url,
                                          Browser.OnLoadURLListener listener) {

        final Browser browser = Browser.getInstance();
        browser.setLoadURLListener(listener);
        dialog.getContentPane().add(browser.createBrowser(), BorderLayout.CENTER);

        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // DISPOSE_ON_CLOSE makes both a user close and the dispose in verify fire windowClosed,
        // releasing the browser.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                browser.close();
            }
        });

        dialog.setSize(new Dimension(700, 700));
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);

        // The URL is loaded only after the dialog is shown.
        browser.setURL(url);
    }


    /**
     * プレミアム適用
     */
    private static void enablePrimium(final int grantDays) {
        RuntimeUtils.runLater(new Runnable() {
            @Override
            public void run() {

                String msg = grantDays + "日間分のプレミアム利用権をプレゼントします！\n" +
                        "Chat&Messenger のサイトよりライセンスをゲットしてください。";
                int ret = MsgDialog.showOptionDialog(
                        "プレミアム適用",
                        msg,
                        new String[]{
                                "ライセンス適用",
                                "キャンセル",
                        },
                        null);
                if (ret != 0) {
                    return;
                }

                //ライセンスサイトを開く
                long currentDate = IFConfig.getConfig().getCurrentEndDate();   //既に含まれている
                UIUtils.openBrowser(CAMConst.NOTICE_INVITE_URL
                        + DateUtil.toStringDate(currentDate, "yyyy-MM-dd"));

                LicenceBean bean = new LicenceBean();
                // An existing licence file is made writable so saveEncrypt can overwrite it.
                if (PremiumLicense.licenceFile.exists()) {
                    PremiumLicense.licenceFile.setWritable(true);
                }
                bean.setId("P" + ApplicationConfig.getInstance().getAgentNum());
                bean.setStartDay(DateUtil.getStrToday());
                bean.setTrial(true);

                //180日以内にする
                int diff = DateCalculate.differenceDays(new Date(System.currentTimeMillis()), new Date(currentDate));
                // Caps the end date at 180 days from today; for example, an end date 200 days out
                // becomes today plus 180.
                if (diff > 180) {
                    Calendar cal = DateCalculate.addDate(180);
                    currentDate = cal.getTimeInMillis();
                }
                Calendar cal = DateUtil.toCalendar(currentDate);
                bean.setTermOfValidity(DateUtil.toStringDate(cal));
                LoggerMan.getLogger().info("get PremiumLicense " + bean.getTermOfValidity());
                bean.printPlain();
                try {
                    PremiumLicense.saveEncrypt(bean, PremiumLicense.licenceFile, false);
                } catch (Exception e) {
                    ErrorHandler.dispose(e);
                }
                LoggerMan.getLogger().info(PremiumLicense.licenceFile.getAbsolutePath());
                // Re-reads the licence just written so the premium state takes effect, then
                // persists the config that holds the grant dates.
                PremiumLicense.checkLicense();
                IFConfig.save();

                StartupMessage.showStartupMessage(3);
            }
        });
    }


    /**
     * Registers one handler per label used in executeInvite. Each share handler reads isCanpane
     * and its service's last-credit date at click time.
     */
    private static void createInviteSelect() {
        inviteLogics.clear();
        inviteLogics.put("Messenger",
                new FriendInviteLogic() {
                    @Override
                    public void doInvite(List<String> invites) throws Exception {
                        FriendInvite.inviteIPMsg(invites);
                    }
                });
        inviteLogics.put("Mail",
                new FriendInviteLogic() {
                    @Override
                    public void doInvite(List<String> invites) throws Exception {
                        // Subject and body are URL-encoded for the mailto URI; the link is tagged
                        // "mail=" with the agent number.
                        String m = "mailto:?subject=" +
                                URLEncoder.encode("Chat&Messengerがお勧め！！", "UTF-8") + "&body=" +
                                URLEncoder.encode("メッセンジャー、チャット、テレビ会議、カレンダー、付箋、キャプチャ等が\n統合されたChat&Messengerがお勧めです。\n" +
                                        "(メッセンジャーではIPMessenger互換)\n\n" +
                                        "職場のコミュニケーションソフトに最適です。\n\n" +
                                        "ダンロードはこちらから\n" +
                                        CAMConst.INVITE_URL + "mail=" + ApplicationConfig.getInstance().getAgentNum() + "\n", "UTF-8");
                        URI mailtoURI = new URI(m);

                        Desktop desktop = Desktop.getDesktop();
                        desktop.mail(mailtoURI);

                    }
                });
        inviteLogics.put("Facebook",
                new FriendInviteLogic() {
                    @Override
                    public void doInvite(List<String> invites) throws Exception {
                        String msg = "メッセンジャー、チャット、テレビ会議、カレンダー、付箋が統合された Chat&Messenger がお勧め！"
                                + " IPMessenger互換。ダウンロードはこちら "
                                + CAMConst.INVITE_URL + "f=" + ApplicationConfig.getInstance().getAgentNum();

                        String f = "http://www.facebook.com/sharer/sharer.php?u=http://chat-app.example/";
                        String verifyFUrl = "https://www.facebook.com/?__pc";
                        // Facebook credit needs only the verify URL (hasInviteURL false) and is
                        // timed against the F date.
                        openBrowser(f, verifyFUrl, false, isCanpane, IFConfig.getConfig().getInvitedFDate());
                    }
                });
        inviteLogics.put("Twitter",
                new FriendInviteLogic() {
                    @Override
                    public void doInvite(List<String> invites) throws Exception {
                        // The tweet text is encoded into the intent URL; its link is tagged "t="
                        // with the agent number.
                        String t = "http://twitter.com/intent/tweet?&text=" +
                                URLEncoder.encode(
                                        "メッセンジャー、チャット、テレビ会議、カレンダー、付箋が統合された #ChatAndMessenger がお勧め！"
                                                + " IPMessenger互換。ダウンロードはこちら "
                                                + CAMConst.INVITE_URL + "t=" + ApplicationConfig.getInstance().getAgentNum()
                                        , "UTF-8");
                        String verifyTUrl = "twitter.com/intent/tweet/complete";
                        // Twitter credit also requires the invite link in the completed URL
                        // (hasInviteURL true) and is timed against the T date.
                        openBrowser(t, verifyTUrl, true, isCanpane, IFConfig.getConfig().getInvitedTDate());
                    }
                });

    }

    /**
     * Base handler whose doInvite does nothing; each channel supplies an anonymous subclass that
     * overrides it.
     */
    public static class FriendInviteLogic {
        public void doInvite(List<String> invites) throws Exception {
            //オーバーライド
        }
    }


}
