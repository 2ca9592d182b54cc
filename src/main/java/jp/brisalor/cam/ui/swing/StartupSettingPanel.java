/*
 * Shows a first-run setup form in a modal option dialog, then copies the chosen user name, group,
 * display type and add-on startup choices into the application config and the saved window state.
 * The constructor builds the form once from lazily created panels and check boxes. The user
 * section comes from an ApplicationConfigDialog instance, whose fields are read back after the
 * dialog closes. Main.active() is then called. The config, window state, splash flag and optional
 * startup shortcut are persisted on a separate thread. In server mode the add-on section is left
 * out and its choices are not applied.
 */
package jp.brisalor.cam.ui.swing;

import app.swing.util.ComponentUtil;
import app.util.RuntimeUtils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ui.swing.actions.filemenu.CreateShortCutAction;
import jp.brisalor.cam.ui.swing.common.HintIconLabel;
import jp.brisalor.cam.ui.swing.dialog.ApplicationConfigDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.util.WindowHandle;

public class StartupSettingPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Each panel and check box field stays null until its getter first builds it, so initialize
     * goes through the getters rather than the fields.
     */
    private JPanel userPanel = null;

    private JLabel jLabel = null;

    /**
     * Supplies the user-name field, the group combo box and the display-type combo box.
     * showSetting reads them after the dialog closes, so this must be the same instance whose
     * panel is shown in the form.
     */
    private ApplicationConfigDialog configDialog = new ApplicationConfigDialog();

    private JPanel etcPanel = null;

    private JCheckBox showSplashCheckBox = null;

    private JCheckBox createShortcutCheckBox = null;

    private JPanel hintPanel = null;

    private JPanel addonPanel = null;

    private JCheckBox chatCheckBox = null;

    private JCheckBox calendarCheckBox = null;

    private JLabel hintLabel = null;

    private JCheckBox fusenCheckBox = null;

    private JCheckBox imageViewerCheckBox = null;

    private JCheckBox docCheckBox = null;

    /**
     * Blocks until the single button is pressed or the dialog is closed. The return value of
     * showOptionDialog is ignored, so either way the values currently in the form are applied.
     */
    public static void showSetting() {

        StartupSettingPanel main = new StartupSettingPanel();
        // This undecorated frame serves only as the dialog's parent and is disposed as soon as the
        // dialog returns.
        JFrame f = new JFrame();
        f.setTitle("初期設定");
        f.setUndecorated(true);
        f.setLocationRelativeTo(null);
        WindowHandle.setAlwaysOnTop(f);
        ComponentUtil.focus(main.configDialog.getUserNameField());
        JOptionPane.showOptionDialog(f, main, "初期設定をしてください", JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, new String[] { "設定" },
                "設定");
        f.dispose();

        // 設定ロジック開始
        ApplicationConfig config = ApplicationConfig.getInstance();
        String name = main.configDialog.getUserNameField().getText();
        config.setUserName(name);

        // getSelectedItem() is dereferenced directly, so the group combo box must have a selection
        // here; otherwise showSetting ends before anything is saved.
        String gname = main.configDialog.getGroupComboBox()
                .getSelectedItem().toString();
        config.setGroupName(gname);

        // The selected index is stored, not the item text; with no selection, -1 would be stored.
        int type = main.configDialog.getUserToStringTypeComboBox().getSelectedIndex();
        config.setUserToStringType(type);

        // location is captured here and persisted later by the background thread, so the add-on
        // flags must be set on it before that thread starts.
        WindowLocation location = SaveWindow.getLocation();
        // The add-on check boxes are created only outside server mode, because initialize calls
        // getAddonPanel under the same test. This guard must stay in step with that one, or the
        // fields read below would be null.
        if (!RuntimeUtil.isRunningServerMode()) {
            // チャット、カレンダー、付箋、画像ビューワ、文書管理の初期表示設定
            location.setAddChat(main.chatCheckBox.isSelected());
            location.setAddCalendar(main.calendarCheckBox.isSelected());
            location.setAddFusen(main.fusenCheckBox.isSelected());
            location.setAddImageViewer(main.imageViewerCheckBox.isSelected());
            location.setAddDocShare(main.docCheckBox.isSelected());
        }

        // 初期設定完了後のメイン処理の開始
        Main.active();

        // Any exception is printed and the remaining steps are skipped. For example, if
        // config.save() fails, the window state, the splash flag and the shortcut are not written.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Queued to the Swing event thread, so this menu update has no fixed order
                    // relative to the saves that follow on this thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.selectAddonMenuItem();
                        }
                    });
                    config.save();

                    // 画面状態保存の設定をここで保存する。
                    XMLPersistence.store(location);

                    // スプラッシュウィンドウの表示設定をiniファイルに保存
                    CAMIniFile.save("cam.showSplash", main.showSplashCheckBox.isSelected() + "");

                    // The box is hidden when a shortcut already exists, when the shortcut
                    // directory is missing, or under Web Start. It is never preselected, so in
                    // those cases it stays unselected and no shortcut is created.
                    if (main.createShortcutCheckBox.isSelected()) {
                        // ショートカットファイルの作成
                        CreateShortCutAction action = new CreateShortCutAction();
                        action.setSilent(true);
                        ActionEvent evt = new ActionEvent(main, 0, "CreateShortCut");
                        action.actionPerformed(evt);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    public StartupSettingPanel() {
        initialize();
    }

    /**
     * Stacks the sections vertically with 5-pixel struts between them: user, general settings,
     * add-ons (omitted in server mode), then the note label. jLabel must be created before
     * getHintPanel runs, because that method adds it.
     */
    private void initialize() {
        jLabel = new JLabel();
        jLabel.setText("※設定メニュー、拡張機能メニューで後から変更できます。");
        jLabel.setBackground(CAMConst.fusenColor);
        jLabel.setOpaque(true);
        jLabel.setPreferredSize(new Dimension(350, 30));
        jLabel.setHorizontalAlignment(JLabel.CENTER);
        jLabel.setHorizontalTextPosition(JLabel.CENTER);
        jLabel.setFont(CAMConst.defaultFont12);
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setPreferredSize(new Dimension(380, 420));
        this.add(getUserPanel(), null);
        this.add(Box.createVerticalStrut(5));
        this.add(getEtcPanel(), null);
        if (!RuntimeUtil.isRunningServerMode()) {
            // サーバーモードでは、パネルを非表示にする
            this.add(Box.createVerticalStrut(5));
            this.add(getAddonPanel(), null);
        }
        this.add(Box.createVerticalStrut(5));
        this.add(getHintPanel(), null);
    }

    private JPanel getUserPanel() {
        if (userPanel == null) {
            // Reuses the configuration dialog's user section, so the fields showSetting reads are
            // exactly the ones shown here.
            userPanel = configDialog.getUserBasePanel(false);
            userPanel.setPreferredSize(new Dimension(350, 110));
        }
        return userPanel;
    }

    private JPanel getEtcPanel() {
        if (etcPanel == null) {
            FlowLayout flowLayout3 = new FlowLayout();
            flowLayout3.setAlignment(FlowLayout.LEFT);
            etcPanel = new JPanel();
            etcPanel.setBorder(UIUtils.createTitledBorder("初期設定"));
            etcPanel.setLayout(flowLayout3);
            etcPanel.setPreferredSize(new Dimension(350, 120));
            etcPanel.add(getCreateShortcutCheckBox(), null);
            etcPanel.add(getShowSplashCheckBox(), null);
        }
        return etcPanel;
    }

    private JCheckBox getShowSplashCheckBox() {
        if (showSplashCheckBox == null) {
            showSplashCheckBox = new JCheckBox();
            // Hidden in server mode, yet showSetting still saves its state. It starts selected
            // only on Windows XP, so elsewhere "false" is saved unless the user ticks it.
            showSplashCheckBox.setVisible(!RuntimeUtil.isRunningServerMode());
            showSplashCheckBox.setText("起動時にスプラッシュウィンドウを表示する");
            showSplashCheckBox.setSelected(RuntimeUtils.isWindowsXP());
            showSplashCheckBox.setPreferredSize(new Dimension(350, 25));
        }
        return showSplashCheckBox;
    }

    private JCheckBox getCreateShortcutCheckBox() {
        if (createShortcutCheckBox == null) {
            createShortcutCheckBox = new JCheckBox();
            boolean visible = true;
            // Hidden when the shortcut file already exists, when its target directory does not
            // exist, or when running under Web Start.
            if (new File(CreateShortCutAction.getShortCutPath())
                    .exists() || !new File(CreateShortCutAction
                    .getShortCutDir()).exists() || RuntimeUtil.isWebStart()) {
                visible = false;
            }
            createShortcutCheckBox.setVisible(visible);
            createShortcutCheckBox.setText("スタートアップフォルダにショートカットを作成する");
            createShortcutCheckBox.setToolTipText("スタートアップフォルダにショートカットを作成し、Windowsと同時に起動する。");
        }
        return createShortcutCheckBox;
    }

    private JPanel getHintPanel() {
        if (hintPanel == null) {
            hintPanel = new JPanel();
            hintPanel.setLayout(new FlowLayout());
            hintPanel.setPreferredSize(new Dimension(360, 30));
            hintPanel.add(jLabel, null);
        }
        return hintPanel;
    }

    private JPanel getAddonPanel() {
        if (addonPanel == null) {
            // The hint label is created together with the add-on panel, so it too exists only
            // outside server mode.
            hintLabel = new HintIconLabel("拡張機能について、起動時に初期表示（ライブラリのロード）を行うか\n"
                    + "どうかの選択です。\n" + "常時利用しない拡張機能のチェックをオフにする事で、PCのメモリを\n"
                    + "節約できます。\n\n" + "チェックをオフにした場合でも、初めてその機能を利用する操作を行った時、\n" + "または他のユーザから要求があった時に、一時的に利用が可能です。\n\n" + "(※例えば、チャットの拡張機能をオフにしていた場合でも、\n" + "　チャットで受信した時に一時的にメッセージを表示し確認できます。)");
            hintLabel.setPreferredSize(new Dimension(20, 20));
            FlowLayout addonFlowLayout = new FlowLayout();
            addonFlowLayout.setAlignment(FlowLayout.LEFT);
            addonPanel = new JPanel();
            addonPanel.setPreferredSize(new Dimension(376, 110));
            addonPanel.setLayout(addonFlowLayout);
            addonPanel.setBorder(UIUtils.createTitledBorder("初期表示(初期ロード)する拡張機能"));
            addonPanel.add(getChatCheckBox(), null);
            addonPanel.add(getCalendarCheckBox(), null);
            addonPanel.add(getFusenCheckBox(), null);
            addonPanel.add(getImageViewerCheckBox(), null);
            addonPanel.add(getDocCheckBox(), null);
            addonPanel.add(hintLabel, null);
        }
        return addonPanel;
    }

    private JCheckBox getChatCheckBox() {
        if (chatCheckBox == null) {
            chatCheckBox = new JCheckBox();
            chatCheckBox.setSelected(true);
            chatCheckBox.setText("チャット");
            chatCheckBox.setPreferredSize(new Dimension(150, 21));
        }
        return chatCheckBox;
    }

    private JCheckBox getCalendarCheckBox() {
        if (calendarCheckBox == null) {
            calendarCheckBox = new JCheckBox();
            calendarCheckBox.setSelected(true);
            calendarCheckBox.setText("カレンダー");
            calendarCheckBox.setPreferredSize(new Dimension(150, 21));
        }
        return calendarCheckBox;
    }

    private JCheckBox getFusenCheckBox() {
        if (fusenCheckBox == null) {
            fusenCheckBox = new JCheckBox();
            fusenCheckBox.setText("付箋");
            fusenCheckBox.setSelected(true);
            fusenCheckBox.setPreferredSize(new Dimension(150, 21));
        }
        return fusenCheckBox;
    }

    private JCheckBox getImageViewerCheckBox() {
        if (imageViewerCheckBox == null) {
            imageViewerCheckBox = new JCheckBox();
            imageViewerCheckBox.setSelected(true);
            imageViewerCheckBox.setText("高速画像ビューワ");
            imageViewerCheckBox.setPreferredSize(new Dimension(150, 21));
        }
        return imageViewerCheckBox;
    }

    /**
     * Unlike chat, calendar, fusen and the image viewer, which start selected, this box starts
     * unselected, so that add-on stays off unless the user ticks it.
     */
    private JCheckBox getDocCheckBox() {
        if (docCheckBox == null) {
            docCheckBox = new JCheckBox();
            docCheckBox.setText("文書管理");
            // At 300 pixels wide, this box cannot share a row with a 150-pixel box inside the
            // 376-pixel left-aligned panel.
            docCheckBox.setPreferredSize(new Dimension(300, 21));
        }
        return docCheckBox;
    }

}
