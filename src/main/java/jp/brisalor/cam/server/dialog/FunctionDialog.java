/*
 * Shows a dialog of on/off switches for client functions, each read from FunctionDef at build time
 * and written back to FunctionDef.functionMap as "1" or "0" when the execute button is pressed.
 * getCenterPanel builds every component once with absolute bounds. The order of its getter calls
 * matters: the password field is built from the password checkbox, and the file-transfer button
 * reads the file-transfer checkbox. Saving stores the map through XMLPersistence and the server
 * password, encrypted or null, through ApplicationConfig. Then it refreshes the member display.
 */
package jp.brisalor.cam.server.dialog;

import app.swing.component.ClickableLabel;
import app.swing.component.EncryptPasswordField;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.LimitFileTransUserList;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.server.CAMServer;
import jp.brisalor.cam.server.CertfyPassword;
import jp.brisalor.cam.server.FunctionDef;
import jp.brisalor.cam.ui.swing.actions.view.LatestMemberDisplayAction;
import jp.brisalor.cam.ui.swing.common.HelpIconLabel;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * 機能制限管理を行うダイアログ.
 */
public class FunctionDialog extends CommonDialog {

    /**
     * コンテンツペイン.
     */
    private JPanel centerPanel = null;

    /**
     * メッセージ転送ログ保存するチェックボックス.
     */
    private JCheckBox forwardLogCheckBox = null;

    /**
     * 利用ブラウザ制限チェックボックス.
     */
    private JCheckBox availableBrowserCheckBox = null;

    /**
     * ヘルプラベル1.
     */
    private JLabel helpLabel1 = null;

    /**
     * ヘルプラベル2.
     */
    private JLabel helpLabel2 = null;

    /**
     * 自動バージョンアップチェックボックス.
     */
    private JCheckBox autoVerUpCheckBox = null;

    /**
     * ヘルプラベル3.
     */
    private ClickableLabel helpLabel3 = null;

    /**
     * 外部ユーザ取得チェックボックス.
     */
    private JCheckBox acquireOutsideCheckBox = null;

    /**
     * パスワードチェックボックス.
     */
    private JCheckBox requestPasswordCheckBox = null;

    /**
     * ヘルプラベル4.
     */
    private HelpIconLabel helpLabel4 = null;

    /**
     * ヘルプラベル5.
     */
    private JLabel helpLabel5 = null;

    /**
     * 暗号化パスワードフィールド.
     */
    private EncryptPasswordField jPasswordField = null;
    /**
     * パスワードラベル.
     */
    private JLabel passLabel = null;
    /**
     * パスワードコメントラベル.
     */
    private JLabel passCommentLabel = null;
    /**
     * ApplicationConfigのインスタンス.
     */
    private ApplicationConfig config = ApplicationConfig.getInstance();
    /**
     * ファイル転送制限チェックボックス.
     */
    private JCheckBox limitFileTransCheckBox = null;
    /**
     * ファイル転送制限ラベル.
     */
    private JLabel limitFileTransLabel = null;
    /**
     * Button that opens the per-user file transfer restriction list; its text shows how many users
     * are restricted and it is enabled only while limitFileTransCheckBox is checked.
     */
    private JButton limitFileTransButton = null;
    /**
     * Checkbox stored under the "SEND_OFFLINE_NAME" key; its help text at helpLabel6 describes
     * offline messages being held on CAMServer.
     */
    private JCheckBox saveServerCheckBox = null;
    /**
     * Help icon for saveServerCheckBox, placed on the same row.
     */
    private JLabel helpLabel6 = null;

    /**
     * コンストラクタ.
     */
    public FunctionDialog() {
        // Uses the shared CAMConst.commonFrame as owner and passes non-modal, but initialize
        // forces the dialog modal anyway.
        super(CAMConst.commonFrame, false);
    }

    /**
     * コンストラクタ.
     * @param owner 親フレーム
     * @param modal モーダルかどうか
     */
    public FunctionDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }

    @Override
    public void initialize() {
        // Overrides whatever modal flag the constructor received, so the dialog always blocks its
        // owner.
        setModal(true);
        // When the function is not available, no components are built: the dialog is made
        // frameless and a background thread disposes it after two seconds. The early return skips
        // super.initialize and the confirm-mode block, which would otherwise dereference the
        // checkboxes.
        if (!RuntimeUtil.isAvailableFunc()) {
            setUndecorated(true);
            new Thread() {

                @Override
                public void run() {
                    RuntimeUtils.sleepSec(2);
                    dispose();
                }
            }.start();
            return;
        }
        // Everything below assumes super.initialize has created the checkboxes and password
        // components, since the confirm-mode branch uses them without null checks.
        super.initialize();
        setPreferredSize(new Dimension(472, 470));
        setLocationRelativeTo(null);
        // actionID comes from the superclass; in "FunctionConfirmDialog" mode every setting is
        // disabled or hidden, but the help labels stay clickable so the restrictions can still be
        // read.
        if ("FunctionConfirmDialog".equals(actionID)) {
            // 確認ダイアログだった場合設定ができないようにする。
            this.forwardLogCheckBox.setEnabled(false);
            this.availableBrowserCheckBox.setEnabled(false);
            this.autoVerUpCheckBox.setEnabled(false);
            this.acquireOutsideCheckBox.setEnabled(false);
            this.requestPasswordCheckBox.setEnabled(false);
            this.executeButton.setVisible(false);
            this.jPasswordField.setVisible(false);
            this.passLabel.setVisible(false);
            this.passCommentLabel.setVisible(false);
            this.limitFileTransCheckBox.setEnabled(false);
            this.limitFileTransButton.setVisible(false);
            this.saveServerCheckBox.setEnabled(false);
        }
        // pack runs last so the size reflects the components hidden in confirm mode.
        pack();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String helpURL() {
        return "http://vendor-site.example/blog-entry-133.html";
    }

    /**
     * Nothing is saved and the dialog stays open when a password is requested and
     * jPasswordField.check() fails. If the password checkbox is unchecked, the field is never
     * validated.
     */
    @Override
    protected void executeButtonPerformed(ActionEvent e) {
        // パスワードチェック
        if (this.requestPasswordCheckBox.isSelected() && !this.jPasswordField.check()) {
            // チェック失敗なのでなにもせずリターン
            return;
        }
        // Each checkbox is encoded as "1" when selected and "0" otherwise, and the same val
        // variable is reused for all seven keys.
        String val = forwardLogCheckBox.isSelected() ? "1" : "0";
        FunctionDef.functionMap.put("FORWARD_MSGLOG", val);
        val = availableBrowserCheckBox.isSelected() ? "1" : "0";
        FunctionDef.functionMap.put("AVAILABLE_BROWSER", val);
        val = autoVerUpCheckBox.isSelected() ? "1" : "0";
        FunctionDef.functionMap.put("AUTO_VERUP", val);
        val = acquireOutsideCheckBox.isSelected() ? "1" : "0";
        FunctionDef.functionMap.put("ACQUIRE_OUTSIDE_USERS", val);
        val = requestPasswordCheckBox.isSelected() ? "1" : "0";
        FunctionDef.functionMap.put("REQUEST_PASSWORD_NAME", val);
        val = limitFileTransCheckBox.isSelected() ? "1" : "0";
        FunctionDef.functionMap.put("LIMIT_FILETRANS_NAME", val);
        val = saveServerCheckBox.isSelected() ? "1" : "0";
        FunctionDef.functionMap.put("SEND_OFFLINE_NAME", val);
        // The dialog is disposed before the values are recomputed and persisted, so the checkbox
        // states used below were already captured in the map.
        this.dispose();
        // calucu is called only after all seven keys have been written, so it sees the complete
        // new set of values.
        FunctionDef.calucu();
        XMLPersistence.store(FunctionDef.functionMap);
        // The password is stored encrypted with CertfyPassword.PASSWORD, the same key
        // getJPasswordField uses to decrypt it. Unchecking the box stores null, which removes the
        // password requirement.
        if (requestPasswordCheckBox.isSelected()) {
            config.setServerPassword(jPasswordField.getTextEnctipt(CertfyPassword.PASSWORD));
        } else {
            config.setServerPassword(null);
        }
        // config.save runs after setServerPassword so the new or cleared password is written out.
        config.save();
        LatestMemberDisplayAction.latestDisplay();
    }

    @Override
    protected JPanel getCenterPanel() {
        // The panel is built only on the first call; later calls return the same instance with the
        // same components.
        if (centerPanel == null) {
            // Help icons sit at x around 345 and share the y of the checkbox on their row, for
            // example helpLabel6 at y 241 next to saveServerCheckBox at y 243.
            this.helpLabel6 = new HelpIconLabel(
                    "チェックした場合、クライアントはオフラインユーザ宛に送信したメッセージを\nCAMServer へ転送し管理します。オフラインユーザが復帰した際にCAMServerから即時送信されます。");
            this.helpLabel6.setBounds(new Rectangle(346, 241, 37, 25));
            this.limitFileTransLabel = new HelpIconLabel(
                    "チェックした場合、クライアントのファイル転送を制限できます。\n※この制限はクライアントの再起動後に反映されます。"
            );
            this.limitFileTransLabel.setBounds(new Rectangle(346, 186, 28, 23));
            this.helpLabel5 = new HelpIconLabel("クライアントがCAMServerへ接続時にパスワードを\n要求するように設定します。\n文書管理で重要なデータを保存する場合は、設定する事でよりセキュリティを\n高める事ができます。");
            helpLabel5.setBounds(new Rectangle(345, 128, 30, 22));
            this.helpLabel4 = new HelpIconLabel("※チェックを外した場合、クライアントは異なるネットワークセグメント\n　のユーザを取得しません。\n　CAMServerの外部ユーザ取得機能はユーザが増えるため利用しない場合は\n　チェックをはずしてください。");
            helpLabel4.setLocation(new Point(345, 100));
            helpLabel4.setSize(new Dimension(30, 25));
            this.helpLabel3 = new HelpIconLabel("※チェックを外した場合、クライアントはバージョンアップの検知、\n　及び自動バージョンンアップを行うことができません。\n　管理者が許可するバージョンが公開された時のみチェックを\n　有効化する利用方法が可能です。\n※チェックを外した場合でもCAMServerの自動バージョンンアップは可能です。");
            helpLabel3.setLocation(new Point(345, 75));
            helpLabel3.setSize(new Dimension(30, 25));
            // helpLabel1 and helpLabel2 are ClickableLabels that open a MsgDialog on click,
            // instead of HelpIconLabels built with their text.
            helpLabel1 = new ClickableLabel();
            helpLabel1.setBounds(new Rectangle(345, 27, 30, 25));
            helpLabel1.setIcon(ImageRegistry.getImageIcon("help.gif"));
            helpLabel1.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    String msg = "※この機能を利用するには、CAMServerの30ユーザ以上の\n"
                            + "　ライセンスとパスワードが必要です。\n" + "　パスワードは会社名が分かる管理者からの依頼があった場合に\n"
                            + "　にのみお伝えします。\n";
                    // In server mode an extra note about where CAMServer saves data is appended to
                    // the help message.
                    if (RuntimeUtil.isRunningServerMode()) {
                        // サーバモードの場合
                        msg += "※CAMServerの保存先はアプリケーション環境設定\n"
                                + "　のログ出力先と同じです。";
                    }
                    MsgDialog.showInfoMessage(helpLabel1, msg);
                }
            });
            helpLabel2 = new ClickableLabel();
            helpLabel2.setBounds(new Rectangle(345, 50, 30, 25));
            helpLabel2.setText("");
            helpLabel2.setIcon(ImageRegistry.getImageIcon("help.gif"));
            helpLabel2.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    MsgDialog.showInfoMessage(helpLabel2,
                            "※チェックを外した場合、内部ブラウザの利用が制限されます。\n"
                                    + "　またメッセージペイン中のURLリンクをクリックした場合、\n"
                                    + "　デフォルトのブラウザが起動します。");
                }
            });
            // The border title differs by mode: server mode says functions are restricted here,
            // otherwise it says they are restricted by CAMServer.
            String s = "各種機能の制限を行います。";
            if (!RuntimeUtil.isRunningServerMode()) {
                s = "CAMServerにより制限されている機能です。";
            }
            centerPanel = new JPanel();
            // A null layout makes every setBounds call above and below set final positions; the
            // panel does not resize its children.
            centerPanel.setLayout(null);
            centerPanel.setSize(new Dimension(448, 300));
            centerPanel.setBorder(UIUtils.createEmpt5TitledBorder(s));
            centerPanel.add(getForwardingLogCheckBox(), null);
            centerPanel.add(getAvailableBrowserCheckBox(), null);
            centerPanel.add(helpLabel1, null);
            centerPanel.add(helpLabel2, null);
            centerPanel.add(getAutoVerUpCheckBox(), null);
            centerPanel.add(helpLabel3, null);
            centerPanel.add(getAqireCheckBox(), null);
            centerPanel.add(helpLabel4, null);
            // getRequestPasswordCheckBox must run before getJPasswordField, because the password
            // field constructor receives requestPasswordCheckBox and would otherwise get null.
            centerPanel.add(getRequestPasswordCheckBox(), null);
            centerPanel.add(helpLabel5, null);
            centerPanel.add(getJPasswordField(), null);
            // passLabel and passCommentLabel are created after the password checkbox listener is
            // attached. That listener dereferences them, so it must not fire before this point.
            passLabel = new JLabel();
            passLabel.setText("パスワード：");
            passLabel.setBounds(new Rectangle(33, 157, 69, 23));
            // Both password labels start enabled only when the config already holds a server
            // password, not from the checkbox state read from FunctionDef.
            passLabel.setEnabled(StringUtil.isExist(config.getServerPassword()));
            passLabel.setFont(CAMConst.commentFont);
            centerPanel.add(passLabel, null);
            passCommentLabel = new JLabel();
            passCommentLabel.setBounds(new Rectangle(245, 156, 129, 23));
            passCommentLabel.setText("※英数小文字、4文字以上");
            passCommentLabel.setFont(CAMConst.commentFont);
            passCommentLabel.setEnabled(StringUtil.isExist(config.getServerPassword()));
            centerPanel.add(passCommentLabel, null);
            // The file-transfer checkbox must be built before getLimitFileTransButton, because
            // changeBtnName, called while the button is created, reads limitFileTransCheckBox.
            centerPanel.add(getLimitFileTransCheckBox(), null);
            centerPanel.add(this.limitFileTransLabel, null);
            centerPanel.add(getLimitFileTransButton(), null);
            centerPanel.add(getSaveServerCheckBox(), null);
            centerPanel.add(helpLabel6, null);
        }
        return centerPanel;
    }

    /**
     * メッセージログ転送リクエストチェックボックスの取得.
     * @return JCheckBox
     */
    private JCheckBox getForwardingLogCheckBox() {
        // Created once. The initial state comes from FunctionDef.forwardLog(), and the label from
        // the function name for "FORWARD_MSGLOG".
        if (forwardLogCheckBox == null) {
            forwardLogCheckBox = new JCheckBox();
            forwardLogCheckBox.setBounds(new Rectangle(25, 30, 311, 17));
            forwardLogCheckBox.setSelected(FunctionDef.forwardLog());
            forwardLogCheckBox.setText(FunctionDef
                    .getfunctionName("FORWARD_MSGLOG"));
            forwardLogCheckBox.addActionListener(new ActionListener() {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Only checking the box asks for password confirmation; if confirmation fails
                    // the box is unchecked again. Unchecking never asks.
                    if (forwardLogCheckBox.isSelected()) {
                        // チェックの場合パスワードチェック
                        if (!CertfyPassword.confirmRequestPassOpe()) {
                            // チェックを外す
                            forwardLogCheckBox.setSelected(false);
                            return;
                        }
                    }
                }
            });
            // The box starts disabled and is enabled only with a licence and at least 30 effective
            // users. For example, 29 users keeps it disabled even with a licence.
            forwardLogCheckBox.setEnabled(false);
            if (FunctionDef.hasLicence() && CAMServer.getEffectiveUserNumber() >= 30) {
                // ライセンスがあり、有効ユーザ数>=30の場合チェックボックスを活性化
                forwardLogCheckBox.setEnabled(true);
            }
        }
        return forwardLogCheckBox;
    }

    /**
     * {@link #availableBrowserCheckBox}の取得.<br>
     * @return JCheckBox
     */
    private JCheckBox getAvailableBrowserCheckBox() {
        // Like the other simple getters, it sets the initial state from FunctionDef and has no
        // listener, so changes take effect only through executeButtonPerformed.
        if (availableBrowserCheckBox == null) {
            availableBrowserCheckBox = new JCheckBox();
            availableBrowserCheckBox.setBounds(new Rectangle(25, 55, 311, 19));
            availableBrowserCheckBox.setText(FunctionDef
                    .getfunctionName("AVAILABLE_BROWSER"));
            availableBrowserCheckBox.setSelected(FunctionDef.availableBrowser());
        }
        return availableBrowserCheckBox;
    }

    /**
     * {@link #autoVerUpCheckBox}の取得.<br>
     * @return JCheckBox
     */
    private JCheckBox getAutoVerUpCheckBox() {
        if (autoVerUpCheckBox == null) {
            autoVerUpCheckBox = new JCheckBox();
            autoVerUpCheckBox.setSelected(FunctionDef.availableAutoVerup());
            autoVerUpCheckBox.setBounds(new Rectangle(25, 80, 311, 19));
            autoVerUpCheckBox
                    .setText(FunctionDef.getfunctionName("AUTO_VERUP"));
        }
        return autoVerUpCheckBox;
    }

    /**
     * {@link #acquireOutsideCheckBox}の取得.<br>
     * @return JCheckBox
     */
    private JCheckBox getAqireCheckBox() {
        // The initial state comes from FunctionDef.availableAcquireOutsideUsers(), and the label
        // from the function name for "ACQUIRE_OUTSIDE_USERS".
        if (acquireOutsideCheckBox == null) {
            acquireOutsideCheckBox = new JCheckBox();
            acquireOutsideCheckBox.setBounds(new Rectangle(25, 105, 310, 21));
            acquireOutsideCheckBox.setSelected(FunctionDef.availableAcquireOutsideUsers());
            acquireOutsideCheckBox.setText(FunctionDef
                    .getfunctionName("ACQUIRE_OUTSIDE_USERS"));
        }
        return acquireOutsideCheckBox;
    }

    /**
     * {@link #requestPasswordCheckBox}の取得.<br>
     * @return JCheckBox
     */
    private JCheckBox getRequestPasswordCheckBox() {
        if (requestPasswordCheckBox == null) {
            requestPasswordCheckBox = new JCheckBox();
            requestPasswordCheckBox.setBounds(new Rectangle(25, 132, 310, 21));
            requestPasswordCheckBox.setSelected(FunctionDef.isRequestPassword());
            requestPasswordCheckBox.setText(FunctionDef
                    .getfunctionName("REQUEST_PASSWORD_NAME"));
            requestPasswordCheckBox.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    // The listener keeps the password field and both labels enabled exactly when
                    // the box is checked.
                    boolean select = e.getStateChange() == ItemEvent.SELECTED;
                    jPasswordField.setEnabled(select);
                    passCommentLabel.setEnabled(select);
                    passLabel.setEnabled(select);
                    // Clearing the field on uncheck means re-checking starts with an empty
                    // password instead of the previously loaded one.
                    if (!select) {
                        // パスワードをクリア
                        jPasswordField.setText("");
                    }
                }
            });
        }
        return requestPasswordCheckBox;
    }

    /**
     * {@link #jPasswordField}の取得.<br>
     * @return JPasswordField
     */
    private JPasswordField getJPasswordField() {
        if (jPasswordField == null) {
            // Needs requestPasswordCheckBox to already exist. The stored config password is
            // decrypted into the field with the same key used when saving.
            jPasswordField = new EncryptPasswordField(requestPasswordCheckBox);
            jPasswordField.setBounds(new Rectangle(106, 156, 133, 23));
            jPasswordField.setTextDecrypt(config.getServerPassword(),
                    CertfyPassword.PASSWORD);
        }
        return jPasswordField;
    }

    /**
     * {@link #limitFileTransCheckBox}の取得.<br/>
     * ファイル転送制限チェックボックス.
     * @return JCheckBox
     */
    private JCheckBox getLimitFileTransCheckBox() {
        if (limitFileTransCheckBox == null) {
            limitFileTransCheckBox = new JCheckBox();
            limitFileTransCheckBox.setSelected(FunctionDef.isLimitFileTrans());
            limitFileTransCheckBox.setBounds(new Rectangle(25, 187, 317, 22));
            limitFileTransCheckBox.setText(FunctionDef
                    .getfunctionName("LIMIT_FILETRANS_NAME"));
            limitFileTransCheckBox.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Toggling the box also recomputes the button text, so the restricted-user
                    // count appears or disappears immediately.
                    boolean select = e.getStateChange() == ItemEvent.SELECTED;
                    limitFileTransButton.setEnabled(select);
                    changeBtnName();
                }
            });
        }
        return limitFileTransCheckBox;
    }

    /**
     * Called after getLimitFileTransCheckBox; changeBtnName reads that checkbox while the button
     * is being built and needs it to exist.
     */
    private JButton getLimitFileTransButton() {
        if (this.limitFileTransButton == null) {
            this.limitFileTransButton = new JButton();
            this.limitFileTransButton.setBounds(new Rectangle(41, 214, 301, 22));
            changeBtnName();
            this.limitFileTransButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // A new user-list dialog is built on every click; the button text is
                    // recomputed after setVisible returns, from the list stored at that moment.
                    LimitFileTransUserDialog dialog = new LimitFileTransUserDialog();
                    dialog.setActionName("クライアントのファイル転送を制限");
                    dialog.setDesc("クライアントのファイル転送を制限します。ユーザを選択しない場合は、全ユーザに制限が掛ります。");
                    dialog.initialize();
                    dialog.setVisible(true);
                    changeBtnName();
                }
            });
        }
        return this.limitFileTransButton;
    }

    /**
     * Sets the enabled state and text from the checkbox. When the box is checked, it reloads the
     * restricted-user list through XMLPersistence on every call. For example, with 3 stored users
     * the text becomes "制限するユーザを指定 (制限ユーザ：3人)".
     */
    private void changeBtnName() {
        limitFileTransButton.setEnabled(limitFileTransCheckBox.isSelected());
        String limitFileBtnName = "制限するユーザを指定";
        if (limitFileTransCheckBox.isSelected()) {
            @SuppressWarnings("unchecked")
            ArrayList<String> limitUserList = (ArrayList<String>) XMLPersistence.load(LimitFileTransUserList.class, true);
            String num = Integer.toString(limitUserList.size()) + "人";
            // An empty list is shown as "全員" because no selection means the restriction applies to
            // every user.
            if (limitUserList.size() == 0) {
                num = "全員";
            }
            limitFileBtnName = limitFileBtnName.concat(StringUtil.format(" (制限ユーザ：%s)", num));
        }
        limitFileTransButton.setText(limitFileBtnName);
    }

    /**
     * {@link #saveServerCheckBox}の取得.<br/>
     * サーバ保存利用チェックボックス.
     * @return JCheckBox
     */
    private JCheckBox getSaveServerCheckBox() {
        // The initial state comes from FunctionDef.isSendOffline(), and the value is saved under
        // "SEND_OFFLINE_NAME" in executeButtonPerformed.
        if (saveServerCheckBox == null) {
            saveServerCheckBox = new JCheckBox();
            saveServerCheckBox.setBounds(new Rectangle(26, 243, 318, 21));
            saveServerCheckBox.setSelected(FunctionDef.isSendOffline());
            saveServerCheckBox.setText(FunctionDef
                    .getfunctionName("SEND_OFFLINE_NAME"));
        }
        return saveServerCheckBox;
    }

}
