/*
 * Builds and runs a tabbed settings dialog that fills its controls from the shared
 * ApplicationConfig and BalloonConfig objects and writes them back when the execute button is
 * pressed. Lazy getters create each panel and control once and seed it from the config. Panel
 * getters call control getters in an order that matters, because some controls read the text of
 * labels created just before them. executeButtonPerformed validates the input, copies the values
 * into both config objects, stores them, registers the hotkeys again and then applies server,
 * e-mail forwarding and member-list changes. Some listeners act at once instead of waiting for
 * execute: translucency, the photo buttons, the key-pair box, the forwarding check and the
 * connection test.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.swing.check.EmailAddressFieldFocusListener;
import app.swing.check.LimitedDocument;
import app.swing.check.NumberFieldFocusListener;
import app.swing.util.ChooserUtil;
import app.swing.util.ComponentUtil;
import app.swing.util.ImageUtil;
import app.swing.util.SoundUtil;
import app.util.CollectionsUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.BalloonConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.remoteaction.DispatchableEmailRegistRemoteAction;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.actions.view.LatestMemberDisplayAction;
import jp.brisalor.cam.ui.swing.capture.PhotoCapture;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.HelpIconLabel;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.HotKeyUtil;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.AcquireOutsideUsersAction;

/**
 * Subclass of CommonDialog that supplies the center panel and the execute action; jContentPane and
 * cancelButton, used below but not declared here, are inherited from it. Nearly every panel uses a
 * null layout with fixed Rectangle bounds, so each control's numbers place it inside its parent
 * panel and moving one means editing those coordinates.
 */
public class ApplicationConfigDialog extends CommonDialog {
    /**
     * Balloon display times and translucency are kept in this separate object.
     * executeButtonPerformed stores it together with config, and the translucency controls also
     * store it at once through BalloonConfig.store().
     */
    private BalloonConfig balConfig = BalloonConfig.getInstance();
    private JPanel centerPanel = null;
    private JTabbedPane jTabbedPane = null;
    private JPanel generalPanel = null;
    private JLabel logDirLabel = null;
    private JTextField logDirField = null;
    private JButton jButton = null;
    /**
     * Static, so every instance of this dialog reads and writes the same ApplicationConfig object.
     * Controls copy their values from it when they are first built, so a dialog shows the values
     * that were present at that moment.
     */
    private static ApplicationConfig config = ApplicationConfig.getInstance();
    private JCheckBox saveSizeAndLocationCheckBox = null;
    private JCheckBox isOpenedCheckBox = null;
    private JCheckBox startAndStoredAwayTrayCheckBox = null;
    private JPanel messengerPanel = null;
    private JCheckBox confirmCloseCheckBox = null;
    private JTextField delOfflineUserTextField = null;
    private JLabel delOfflineUserLabel = null;
    private JCheckBox confirmVersionCheckBox = null;
    private JComboBox userToStringTypeComboBox = null;
    private JPanel networkPanel = null;
    private JLabel portLabel = null;
    private JTextField portTextField = null;
    private JTextArea broadcastAddressTextArea = null;
    private JScrollPane broadcastAddressScrollPane = null;
    private JLabel bindAddressLabel = null;
    private JTextField bindAdressTextField = null;
    private JPanel trayPanel = null;
    private JPanel offlinePanel = null;
    private JPanel userInfoPanel = null;
    private JLabel userNameLabel = null;
    private JTextField userNameField = null;
    private JLabel gropuNameLabel = null;
    private JPanel appPanel = null;
    private JPanel logPanel = null;
    private JLabel jLabel4 = null;
    private JLabel jLabel3 = null;
    private JLabel logViewerLbl = null;
    private JTextField logViewerTxtF = null;
    private JButton logviewerBtn = null;
    private JPanel broadcastPanel = null;
    private JCheckBox isTrayIconLightCheckBox = null;
    private JCheckBox isBalloonPopupCheckBox = null;
    private JPanel ballPanel = null;
    private JTextField displayMsgTextF = null;
    private JLabel displayMsgLb = null;
    private JTextField displayOpenTextF = null;
    private JLabel displayOpenLb = null;
    private JTextField displayChatOpeTextF = null;
    private JLabel displayChatOpeLb = null;
    private JLabel ballComLb = null;
    private JCheckBox isChatSealedLetterCB = null;
    private JCheckBox isOneLineOnMessageClose = null;
    private JPanel soundPanel = null;
    private JCheckBox soundCB = null;
    private JTextField soundTextField = null;
    private JButton soundBtn = null;
    private JComboBox mainActiveHotkeyCb = null;
    private JTextField mainActiveHotkeyTf = null;
    private JPanel hotkeyPanel = null;
    private JCheckBox saveDividerLocationCheckBox = null;
    private JComboBox groupComboBox = null;
    private JLabel mainWindowActiveLb = null;
    private JLabel fusenLb = null;
    private JLabel commentLabel = null;
    private JComboBox fusenNewHotkeyCb = null;
    private JTextField fusenNewHotkeyTf = null;
    private JLabel fusenToFrontLb = null;
    private JComboBox fusenToFrontHotkeyCb = null;
    private JTextField fusenToFrontHotkeyTf = null;
    private JLabel searchLogLb = null;
    private JLabel captureLb = null;
    private JComboBox searchLogHotkeyCb = null;
    private JTextField searchLogHotkeyTf = null;
    private JComboBox captureHotkeyCb = null;
    private JTextField captureHotkeyTf = null;
    /**
     * Maps each hotkey modifier combo to its one-character key field. It is filled in
     * getJTabbedPane after the hotkey panel has created both kinds of component, and
     * HotKeyItemChangeListener uses it to find the field to clear.
     */
    private HashMap hotkeyMapKeyCombo = new HashMap();
    /**
     * Reverse of hotkeyMapKeyCombo, from key field to modifier combo, so HotkeyTfFocusListener can
     * look up the modifier that belongs to the field losing focus.
     */
    private HashMap hotkeyMapKeyTf = new HashMap();
    private JCheckBox confirmCloseTabCheckBox = null;
    private JLabel broadcastLb = null;
    private JCheckBox urlClickCheckBox = null;
    private JCheckBox enableBeepCheckBox = null;
    private JLabel captureCopyLb = null;
    private JComboBox captureCopyHotkeyCb = null;
    private JTextField captureCopyHotkeyTf = null;
    private JCheckBox isBalloonSealedViewCheckBox = null;
    private JLabel balloonLabel = null;
    private JPanel balloonViewPanel = null;
    private JCheckBox isBalloonMsgHeadingViewCheckBox = null;
    private JPanel trayOptPanel = null;
    private JLabel balloonDeleteLb = null;
    private JComboBox balloonDeleteHotkeyCb = null;
    private JTextField balloonDeleteHotkeyTf = null;
    private JTextField balloonMsgHeadingCountTF = null;
    private JLabel msgHeadingCountLabel = null;
    private JLabel fusenListLb = null;
    private JComboBox fusenListHotkeyCb = null;
    private JTextField fusenListHotkeyTf = null;
    private JLabel captureCreateFusenLb = null;
    private JComboBox captureCreateFusenHotkeyCb = null;
    private JTextField captureCreateFusenHotkeyTf = null;
    private JPanel hotkeyCapturePanel = null;
    private JPanel hotkeyFusenPanel = null;
    private JPanel hotkeyBasicPanel = null;
    private JCheckBox isConfirmSendCheckBox = null;
    private JCheckBox confirmDetailVersionCheckBox = null;
    private JCheckBox enableUTF8CheckBox = null;
    private JLabel logEditorLabel = null;
    private JTextField logEditorTextField = null;
    private JButton logEditorButton = null;
    private JCheckBox dialUpCheckBox = null;
    private JPanel serverPanel = null;
    private JLabel serverAddressLabel = null;
    private JTextField serverAddressTextField = null;
    private JButton testServerConnectButton = null;
    private JLabel testConnetctLabel = null;
    private JPanel netwarkBasicPanel = null;
    private JLabel offlineCommentLabel = null;
    private JPanel performancePanel = null;
    private JCheckBox releaseMemoryWhenTrayCheckBox = null;
    private JCheckBox notEncryptCheckBox = null;
    private JLabel performanceCommentLabel = null;
    private JCheckBox showImageFileCheckBox = null;
    private JPanel hotkeyCalendarPanel = null;
    private JLabel createNewCalb = null;
    private JComboBox createNewCalHotkeyCb = null;
    private JTextField createNewCalHotkeyTf = null;
    private JLabel simpleCalLb = null;
    private JComboBox simpleCalHotkeyCb = null;
    private JTextField simpleCalHotkeyTf = null;
    private JLabel listCalLb = null;
    private JComboBox listCalHotkeyCb = null;
    private JTextField listCalHotkeyTf = null;
    private JLabel userAddInfoLabel = null;
    private JScrollPane userAddInfoScrollPane = null;
    private JEditorPane userAddInfoEditorPane = null;
    private JLabel userPhotoLabel = null;
    private JButton userPhotoButton = null;
    private JButton userPhotoDelButton = null;
    private JPanel userBasePanel = null;
    private JPanel userEtcPanel = null;
    private JPanel userPhotoPanel = null;
    /**
     * Public title of the user-info tab, passed to showTab to select that tab. The tab
     * ChangeListener and the title regex after saving write the same text as literals, so if this
     * value changes, those two checks must change with it.
     */
    public static String USER_INFO_TAB_NAME="ﾕｰｻﾞ情報";
    private JCheckBox isWindowCloseTaskBarCheckBox = null;
    private JCheckBox showSplashCheckBox = null;
    private JCheckBox enabledLogWriteCheckBox = null;
    private JPanel msgChatOptionPanel = null;
    private JPanel windowOpaquePanel = null;
    private JCheckBox windowOpaqueCheckBox = null;
    private JButton windowOpaqueButton = null;
    private JLabel emailLabel = null;
    private JTextField emailTextField = null;
    private JCheckBox dispacheEmailCheckBox = null;
    private JLabel emailHelpLabel = null;
    private JLabel photoHelpLabel = null;

    /**
     * Opens a new dialog with the named tab selected. The whole build runs through
     * RuntimeUtils.updateUI, and the tab choice is queued again with a delay argument of 100
     * before setVisible(true) is called. indexOfTab returns -1 for an unknown title, and
     * JTabbedPane accepts setSelectedIndex(-1) as clearing the selection instead of throwing.
     */
    public static void showTab(final String name) {
        RuntimeUtils.updateUI(new Runnable(){
            public void run(){
                // Each call builds a new instance. jTabbedPane is assigned only inside
                // getJTabbedPane, which is reached from getCenterPanel, so the field is null until
                // the dialog content has been built.
                final ApplicationConfigDialog dialig = new ApplicationConfigDialog();
                dialig.initialize();
                RuntimeUtils.updateUI(new Runnable(){
					public void run() {
		                int index = dialig.jTabbedPane.indexOfTab(name);
		                dialig.jTabbedPane.setSelectedIndex(index);
					}
                }, 100);
                dialig.setVisible(true);
            }
        });
    }
    /**
     * Lets CommonDialog build the dialog first and then sets a fixed 520 by 650 size, so any size
     * set in the base initialize is replaced.
     */
    public void initialize() {
        super.initialize();
        this.setSize(520, 650);
    }

    /**
     * Builds the help address from the selected tab index. Indexes 0 to 2 append the digit itself
     * and indexes 3 to 6 append a named anchor: the hotkey tab at index 3 gives the base address
     * plus "hotkey", and the user-info tab at index 1 gives the base plus "1". Any other index
     * appends nothing. The cases follow the order in which getJTabbedPane adds the tabs, so
     * inserting a tab shifts every later anchor.
     */
    protected String helpURL() {
        int i = jTabbedPane.getSelectedIndex();
        String url = "http://app-help.example/blog-entry-18.html#";
        switch (i) {
            case 0:
            case 1:
            case 2:
                url += i; break;
            case 3:
                url += "hotkey"; break;
            case 4:
                url += "balloon"; break;
            case 5:
                url += "network"; break;
            case 6:
                url += "performance"; break;
        }

        return url;
    }

    @Override
    protected JPanel getCenterPanel() {
        // Built only once. Under the null layout the tabbed pane is placed by the bounds set in
        // getJTabbedPane, and no layout manager reads the string passed to add.
        if (centerPanel == null) {
            centerPanel = new JPanel();
            centerPanel.setLayout(null);
            centerPanel.setPreferredSize(new Dimension(495, 500));
            centerPanel.add(getJTabbedPane(), "環境設定");
        }
        return centerPanel;
    }

    /**
     * Saves the dialog. The validation steps come first, and each failure shows a message and
     * returns before any config setter runs, so a rejected save leaves both config objects
     * unchanged. After validation, the control values are copied into config and balConfig, both
     * are stored, the dialog hides and the splash flag is written. The server-side steps then run
     * inside a try block, and a failure there is reported without undoing the stored settings.
     */
    @Override
    public void executeButtonPerformed(java.awt.event.ActionEvent e) {

        // An empty user name is rejected; StringUtil.isExist serves as the presence test
        // throughout this method.
        if(!StringUtil.isExist(userNameField.getText())){
            MsgDialog.showErrorMessage(jContentPane, "ユーザ名が入力されていません。");
            return;
        }
        // Rejects a user name that StringUtil.includeIgnoreSplit matches against the pattern "[
        // ]"; the message tells the user the bracket characters are not allowed.
        if(StringUtil.includeIgnoreSplit(userNameField.getText(), "[ ]", false)){
            MsgDialog.showErrorMessage(jContentPane, "ユーザ名に括弧記号[]を入力できません。");
            return;
        }

        // The log directory is resolved against the working directory, so a relative entry is
        // checked in the directory the program runs from, while the text itself is stored as
        // typed. A missing directory is offered for creation: declining ends the whole save, and
        // accepting calls mkdirs and continues.
        File f = new File(logDirField.getText()).getAbsoluteFile();
        if(!f.exists()){
            StringBuffer sb = new StringBuffer("ログ出力先「" + logDirField.getText() + "」は存在しませんが、作成しますか？\n");
            int ans = JOptionPane.showConfirmDialog(Application.getMainWindow(), sb.toString(), "", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
            if(ans != JOptionPane.YES_OPTION){
                return;
            }else{
                f.mkdirs();
            }
        }

        // A log viewer is optional. When one is given, it must name an existing file, not a
        // directory.
        if(StringUtil.isExist(logViewerTxtF.getText())){
            f = new File(logViewerTxtF.getText());
            if(!f.exists() || f.isDirectory()){
                MsgDialog.showErrorMessage(jContentPane, "ログビューワに設定したファイルは存在しないか、無効です。");
                return;
            }
        }

        // Sound playback needs a non-empty path to an existing file. When only the beep or no
        // sound is chosen, this check is skipped.
        if(soundCB.isSelected() && (!StringUtil.isExist(soundTextField.getText()) || !new File(soundTextField.getText()).exists())){
            MsgDialog.showErrorMessage(jContentPane, "サウンドに指定したファイル「" + soundTextField.getText() + "」は無効です。");
            return;
        }
        // A non-empty bind address must pass RuntimeUtil.isBindableAddress. On failure the field
        // is reset to the saved address, so the dialog shows the previous value again. An empty
        // field means no explicit bind address and skips both bind checks.
        if(StringUtil.isExist(bindAdressTextField.getText()) && !RuntimeUtil.isBindableAddress(bindAdressTextField.getText())){
            MsgDialog.showErrorMessage(jContentPane, "入力されたバインドアドレス「" + bindAdressTextField.getText() + "」は不正です。\nバインドすることはできません。");
            bindAdressTextField.setText(config.getBindAddress());
            return;
        }
        if(StringUtil.isExist(bindAdressTextField.getText()) &&
                (IPMessenger.bindAddress == null ||
                        !bindAdressTextField.getText().equals(IPMessenger.bindAddress.getHostAddress()) || !Integer.toString(IPMessenger.port).equals(portTextField.getText()))){
            if(!RuntimeUtil.isBindableAddress(bindAdressTextField.getText()) || !RuntimeUtil.enablePort(portTextField.getText())){
                MsgDialog.showErrorMessage(jContentPane, "設定されたバインドアドレス:ポート番号「" + bindAdressTextField.getText() + ":" + portTextField.getText() + "」は無効です。\n" +
                        "入力値が不正か、既にポートが使用されている可能性があります。");
                bindAdressTextField.setText(config.getBindAddress());
                return;
            }
        }

        if(StringUtil.isExist(broadcastAddressTextArea.getText().trim())){
            broadcastAddressTextArea.getText().replace('\n', ',');
        }

		// A non-empty e-mail must pass EmailAddressFieldFocusListener.isAvailbleAddress. An empty
		// one is allowed and stored as empty, and the trimmed text is what is saved further down.
		String email = emailTextField.getText().trim();
		if(StringUtil.isExist(email)){
			if(!EmailAddressFieldFocusListener.isAvailbleAddress(email)){
				MsgDialog.showErrorMessage(emailTextField, "[Email]に入力したアドレス \"" + email + "\"は不正です。");
				return;
			}
		}

        // 設定保存
        config.setUserName(userNameField.getText());
        // The group combo is editable, so the selected item can be text the user typed rather than
        // one of the listed groups. The empty first entry lets the user choose no group.
        config.setGroupName((String)groupComboBox.getSelectedItem());
        config.setUserAdditionInfo(userAddInfoEditorPane.getText());
        config.setEnabledLogWrite(enabledLogWriteCheckBox.isSelected());
        config.setLogDir(logDirField.getText());
        config.setLogEditor(logEditorTextField.getText());
        config.setLogViewer(logViewerTxtF.getText());
        config.setStartAndStoredAwayTray(startAndStoredAwayTrayCheckBox.isSelected());
        config.setEnableUTF8(enableUTF8CheckBox.isSelected());
        // The taskbar-removal and URL checkboxes are built only off macOS, as getAppPanel shows,
        // so their setters are skipped there with the same test while those fields are still null.
        if (!RuntimeUtils.isMac()) {
            config.setRemoveTaskBarByWindowClose(isWindowCloseTaskBarCheckBox.isSelected());
        }
        config.setSaveSizeAndLocation(saveSizeAndLocationCheckBox.isSelected());
        config.setSaveDividerLocation(saveDividerLocationCheckBox.isSelected());
        config.setConfirmClose(confirmCloseCheckBox.isSelected());
        config.setConfirmCloceTab(confirmCloseTabCheckBox.isSelected());
        if (!RuntimeUtils.isMac()) {
            config.setURLOpenInsideBrowser(urlClickCheckBox.isSelected());
        }
        config.setConfirmVersion(confirmVersionCheckBox.isSelected());
        config.setConfirmDetailVersion(confirmDetailVersionCheckBox.isSelected());

        // Each hotkey is saved as modifier, "+", key only when HotKeyUtil.available accepts the
        // chosen modifier and the key field has text; otherwise an empty string is stored. With
        // modifier text M and key A, the stored value is "M+A", which HotKeyUtil.getModifier and
        // getKeyCode read back when the dialog is next built. The same pattern repeats for all
        // twelve hotkeys below.
        if(HotKeyUtil.available(mainActiveHotkeyCb.getSelectedItem().toString()) && StringUtil.isExist(mainActiveHotkeyTf)){
            config.setMainActiveHotkey(mainActiveHotkeyCb.getSelectedItem().toString() + "+" + mainActiveHotkeyTf.getText());
        }else{
            config.setMainActiveHotkey("");
        }
        if(HotKeyUtil.available(createNewCalHotkeyCb.getSelectedItem().toString()) && StringUtil.isExist(createNewCalHotkeyTf)){
            config.setCreateNewCalHotkey(createNewCalHotkeyCb.getSelectedItem().toString() + "+" + createNewCalHotkeyTf.getText());
        }else{
            config.setCreateNewCalHotkey("");
        }
        if(HotKeyUtil.available(simpleCalHotkeyCb.getSelectedItem().toString()) && StringUtil.isExist(simpleCalHotkeyTf)){
            config.setSimpleCalHotkey(simpleCalHotkeyCb.getSelectedItem().toString() + "+" + simpleCalHotkeyTf.getText());
        }else{
            config.setSimpleCalHotkey("");
        }
        if(HotKeyUtil.available(listCalHotkeyCb.getSelectedItem().toString()) && StringUtil.isExist(listCalHotkeyTf)){
            config.setListCalHotkey(listCalHotkeyCb.getSelectedItem().toString() + "+" + listCalHotkeyTf.getText());
        }else{
            config.setListCalHotkey("");
        }
        if(HotKeyUtil.available(fusenNewHotkeyCb.getSelectedItem().toString()) && StringUtil.isExist(fusenNewHotkeyTf)){
            config.setFusenNewHotkey(fusenNewHotkeyCb.getSelectedItem().toString() + "+" + fusenNewHotkeyTf.getText());
        }else{
            config.setFusenNewHotkey("");
        }
        if(HotKeyUtil.available(fusenToFrontHotkeyCb.getSelectedItem().toString()) && StringUtil.isExist(fusenToFrontHotkeyTf)){
            config.setFusenToFrontHotkey(fusenToFrontHotkeyCb.getSelectedItem().toString() + "+" + fusenToFrontHotkeyTf.getText());
        }else{
            config.setFusenToFrontHotkey("");
        }
        if(HotKeyUtil.available(fusenListHotkeyCb.getSelectedItem().toString()) && StringUtil.isExist(fusenListHotkeyTf)){
        	config.setFusenListHotkey(fusenListHotkeyCb.getSelectedItem().toString() + "+" + fusenListHotkeyTf.getText());
        }else{
        	config.setFusenListHotkey("");
        }
        if(HotKeyUtil.available(searchLogHotkeyCb.getSelectedItem().toString()) && StringUtil.isExist(searchLogHotkeyTf)){
            config.setSearchLogHotkey(searchLogHotkeyCb.getSelectedItem().toString() + "+" + searchLogHotkeyTf.getText());
        }else{
            config.setSearchLogHotkey("");
        }
        if(HotKeyUtil.available(captureHotkeyCb.getSelectedItem().toString()) && StringUtil.isExist(captureHotkeyTf)){
            config.setCaptureHotkey(captureHotkeyCb.getSelectedItem().toString() + "+" + captureHotkeyTf.getText());
        }else{
            config.setCaptureHotkey("");
        }
        if(HotKeyUtil.available(captureCopyHotkeyCb.getSelectedItem().toString()) && StringUtil.isExist(captureCopyHotkeyTf)){
            config.setCaptureCopyHotkey(captureCopyHotkeyCb.getSelectedItem().toString() + "+" + captureCopyHotkeyTf.getText());
        }else{
            config.setCaptureCopyHotkey("");
        }
        if(HotKeyUtil.available(captureCreateFusenHotkeyCb.getSelectedItem().toString()) && StringUtil.isExist(captureCreateFusenHotkeyTf)){
            config.setCaptureCreateFusenHotkey(captureCreateFusenHotkeyCb.getSelectedItem().toString() + "+" + captureCreateFusenHotkeyTf.getText());
        }else{
            config.setCaptureCreateFusenHotkey("");
        }
        if(HotKeyUtil.available(balloonDeleteHotkeyCb.getSelectedItem().toString()) && StringUtil.isExist(balloonDeleteHotkeyTf)){
            config.setBalloonDeleteHotkey(balloonDeleteHotkeyCb.getSelectedItem().toString() + "+" + balloonDeleteHotkeyTf.getText());
        }else{
            config.setBalloonDeleteHotkey("");
        }
        // Called once, after all twelve hotkey setters have run, so registration sees the complete
        // new set of values.
        HotKeyUtil.addHotKey();

        config.setConfirmSend(this.isConfirmSendCheckBox.isSelected());
        config.setSealedLetter(isOpenedCheckBox.isSelected());
        config.setChatSealedLetter(isChatSealedLetterCB.isSelected());
        config.setOneLineOnMessageClose(isOneLineOnMessageClose.isSelected());

        // 封書の設定を即反映させる
        String panelName = UIUtils.getActiveRightTabPaneName();
        // Updates the input panel's sealed-letter checkbox now instead of waiting for its next
        // use. When the active right tab is the messenger tab, the messenger default applies; for
        // any other tab name, the chat default applies.
        boolean select = false;
        if("メッセンジャー".equals(panelName)){
            select = isOpenedCheckBox.isSelected();
        }else{
            select = isChatSealedLetterCB.isSelected();
        }
        Main.getInstance().getInputPanel().sealedLetterCheckBox.setSelected(select);

        config.setEnableBeep(enableBeepCheckBox.isSelected());
        config.setEnableSound(soundCB.isSelected());
        config.setSoundFilePath(soundTextField.getText());
        // The day count and the other numeric fields below are parsed with Integer.parseInt. Each
        // of these fields has a NumberFieldFocusListener attached when it was built.
        config.setDelOfflineUserDay(Integer.parseInt(delOfflineUserTextField.getText()));
        // The combo's index is stored, not its text, so the order of the tokens in
        // getUserToStringTypeComboBox defines what each stored number means.
        config.setUserToStringType(userToStringTypeComboBox.getSelectedIndex());
        // bal
        config.setBalloonUserIndication(isBalloonPopupCheckBox.isSelected());
        config.setBalloonSealedView(isBalloonSealedViewCheckBox.isSelected());
        config.setBalloonMsgHeadingView(isBalloonMsgHeadingViewCheckBox.isSelected());
        config.setBalloonMsgHeadingCount(Integer.parseInt(balloonMsgHeadingCountTF.getText()));
        // The tray-blink checkbox is built only through getTrayOptPanel, which is skipped on
        // macOS, so its setter is guarded the same way.
        if (!RuntimeUtils.isMac()) {
            config.setTrayIconLight(isTrayIconLightCheckBox.isSelected());
        }
        // Balloon times go to balConfig, not to config. The panel note gives their meaning:
        // seconds, with -1 for no time limit and 0 for no balloon.
        balConfig.setDisplayMsgTime(Integer.parseInt(displayMsgTextF.getText()));
        balConfig.setDisplayOpenTime(Integer.parseInt(displayOpenTextF.getText()));
        balConfig.setDisplayChatOpeTime(Integer.parseInt(displayChatOpeTextF.getText()));
        // broad
        config.setBindAddress(bindAdressTextField.getText());
        config.setPort(portTextField.getText());
        config.setDialUp(dialUpCheckBox.isSelected());
        config.getBroadcastAddressSet().clear();
        String[] ss = broadcastAddressTextArea.getText().split("\n");
        for(int i = 0; i < ss.length; i++){
            if(StringUtil.isExist(ss[i])){
                config.getBroadcastAddressSet().add(ss[i]);
            }
        }
        // The local broadcast address is left out of the text area when it is filled and added
        // back here unless debug mode is on, so an ordinary save keeps it in the set.
        if(!config.getBroadcastAddressSet().contains(UDPServer.LOCAL_BROADCAST_ADDRESS) && !RuntimeUtil.isDebugMode()){
            config.getBroadcastAddressSet().add(UDPServer.LOCAL_BROADCAST_ADDRESS);
        }
        // In server mode the server panel is never built and serverAddressTextField stays null, so
        // this setter is skipped under the same test used in getNetworkPanel.
        if(!RuntimeUtil.isRunningServerMode()){
            config.setServerAddress(serverAddressTextField.getText());
        }
        // The performance tab exists only on Windows. Two of its checkboxes are worded as
        // negatives, so their stored values are inverted: checking the box to hide captured images
        // stores showImageFile as false, and checking the box to skip encryption stores encrypt as
        // false.
        if (RuntimeUtils.isWindows()) {
            config.setReleaseMemoryWhenTray(releaseMemoryWhenTrayCheckBox.isSelected());
            config.setShowImageFile(!showImageFileCheckBox.isSelected());
            config.setEncrypt(!notEncryptCheckBox.isSelected());
        }
        config.setDispatchableEmail(dispacheEmailCheckBox.isSelected());
        config.setEmail(emailTextField.getText().trim());
        // Both config objects are written before the dialog hides and before any remote step, so a
        // failure on the server side cannot stop the settings from being stored.
        XMLPersistence.store(config);
        XMLPersistence.store(balConfig);

        int i = 0;
        String title = null;
        // The dialog hides before the remote calls and their pauses of several seconds.
        setVisible(false);

        // The splash choice is written to the ini file as the text "true" or "false" under
        // cam.showSplash; getShowSplashCheckBox reads its initial state from the system property
        // of that name, not from the file.
        CAMIniFile.save("cam.showSplash", showSplashCheckBox.isSelected()+"");

        // サーバの設定を動作させる
        try{
            // The server steps run only when UserManager reports a server and this process is not
            // itself running in server mode. Operation type "0" registers the configured e-mail
            // for offline forwarding, and type "1" removes the registration. A reply of "4" means
            // the address is barred from forwarding, as the message explains, so the forwarding
            // flag is turned off and config is stored a second time to match.
            if(UserManager.isServerAvailable() && !RuntimeUtil.isRunningServerMode()){
                DispatchableEmailRegistRemoteAction.RemoteDispatchableEmailRegister register = new DispatchableEmailRegistRemoteAction.RemoteDispatchableEmailRegister();
                if(config.isDispatchableEmail()){
                    register.addProperties("ope_type", "0");
                    register.addProperties("email", config.getEmail());
                    String ret = register.send(config.getServerAddress());
                    if("4".equals(ret)){
                        config.setDispatchableEmail(false);
                        XMLPersistence.store(config);
                        MsgDialog.showErrorMessage("Emailに設定したアドレス " + config.getEmail() + " は、" +
                                "\nEmailで転送できないよう制限されています。" +
                                "\n\n転送可能なEmailは管理者に確認してください。");
                    }
                }else if(!config.isDispatchableEmail()){
                    register.addProperties("ope_type", "1");
                    register.send(config.getServerAddress());
                }
                // After a three-second pause, an empty server address triggers the following: the
                // server is sent a delete notice and removed, AcquireOutsideUsersAction.isStart is
                // cleared, and after a second pause every non-local user is sent a delete notice
                // and dropped from UserManager.
                RuntimeUtils.sleepSec(3);
                if(!StringUtil.isExist(config.getServerAddress())){
                    UDPServer.sendDeleteComplete(UserManager.getServer().getIpAddress());
                    UserManager.deleteServer();
                    AcquireOutsideUsersAction.isStart = false;
                    RuntimeUtils.sleepSec(3);
                    UDPServer.sendDeleteCompleteExceptLocalUsers();
                    UserManager.deleteExceptLocalUsers();
                }
            }
            // The tab that was selected when execute was pressed decides the follow-up.
            // String.matches treats the second pattern as a regular expression with four
            // alternatives, and the performance title passes both tests: that tab first calls
            // IPMessenger.sendDelete and then refreshes the latest member display.
            i = jTabbedPane.getSelectedIndex();
            title = jTabbedPane.getTitleAt(i);
            if(title.matches("ﾊﾟﾌｫｰﾏﾝｽ")){
                IPMessenger.sendDelete();
            }
            if(title.matches("一般|ﾕｰｻﾞ情報|ﾈｯﾄﾜｰｸ|ﾊﾟﾌｫｰﾏﾝｽ")){
                LatestMemberDisplayAction.latestDisplay();
            }
        }catch(Exception ex){
            // Any exception from the remote steps is printed and reported to the user. Config was
            // already stored above, so only the server-side effects may be incomplete.
            ex.printStackTrace();
            MsgDialog.showErrorMessage("設定は保存されましたが、サーバ設定の反映中にエラーが発生しました。\n" + ex.getMessage());
        }

    }

    /**
     * This method initializes jTabbedPane
     *
     * @return javax.swing.JTabbedPane
     */
    private JTabbedPane getJTabbedPane() {
        // Tabs are added in a fixed order that helpURL's index switch follows: general, user info,
        // messenger and chat, hotkey, balloon, network and, on Windows only, performance. Each
        // addTab call runs a panel getter, which builds that tab's controls on first use.
        if (jTabbedPane == null) {
            jTabbedPane = new JTabbedPane();
            jTabbedPane.setBounds(new Rectangle(14, 10, 480, 476));
            jTabbedPane.addTab("一般", null, getGeneralPanel(), null);
            jTabbedPane.addTab(USER_INFO_TAB_NAME, null, getUserInfoPanel(), null);
            jTabbedPane.addTab("ﾒｯｾﾝｼﾞｬｰ･ﾁｬｯﾄ", null, getMessengerPanel(), null);
            jTabbedPane.addTab("ﾎｯﾄｷｰ", null, getHotkeyPanel(), null);
            // The maps can be filled only after getHotkeyPanel has run, because that call creates
            // the twelve combos and key fields. Before it, every one of those fields is null, and
            // the listener loop below would fail on a null combo.
            hotkeyMapKeyCombo.put(mainActiveHotkeyCb, mainActiveHotkeyTf);
            hotkeyMapKeyCombo.put(createNewCalHotkeyCb, createNewCalHotkeyTf);
            hotkeyMapKeyCombo.put(simpleCalHotkeyCb, simpleCalHotkeyTf);
            hotkeyMapKeyCombo.put(listCalHotkeyCb, listCalHotkeyTf);
            hotkeyMapKeyCombo.put(fusenNewHotkeyCb, fusenNewHotkeyTf);
            hotkeyMapKeyCombo.put(fusenToFrontHotkeyCb, fusenToFrontHotkeyTf);
            hotkeyMapKeyCombo.put(fusenListHotkeyCb, fusenListHotkeyTf);
            hotkeyMapKeyCombo.put(searchLogHotkeyCb, searchLogHotkeyTf);
            hotkeyMapKeyCombo.put(captureHotkeyCb, captureHotkeyTf);
            hotkeyMapKeyCombo.put(captureCopyHotkeyCb, captureCopyHotkeyTf);
            hotkeyMapKeyCombo.put(captureCreateFusenHotkeyCb, captureCreateFusenHotkeyTf);
            hotkeyMapKeyCombo.put(balloonDeleteHotkeyCb, balloonDeleteHotkeyTf);

            // The reverse map lets the focus listener get from a key field back to its combo
            // without searching.
            hotkeyMapKeyTf.put(mainActiveHotkeyTf, mainActiveHotkeyCb);
            hotkeyMapKeyTf.put(createNewCalHotkeyTf, createNewCalHotkeyCb);
            hotkeyMapKeyTf.put(simpleCalHotkeyTf, simpleCalHotkeyCb);
            hotkeyMapKeyTf.put(listCalHotkeyTf, listCalHotkeyCb);
            hotkeyMapKeyTf.put(fusenNewHotkeyTf, fusenNewHotkeyCb);
            hotkeyMapKeyTf.put(fusenToFrontHotkeyTf, fusenToFrontHotkeyCb);
            hotkeyMapKeyTf.put(fusenListHotkeyTf, fusenListHotkeyCb);
            hotkeyMapKeyTf.put(searchLogHotkeyTf, searchLogHotkeyCb);
            hotkeyMapKeyTf.put(captureHotkeyTf, captureHotkeyCb);
            hotkeyMapKeyTf.put(captureCopyHotkeyTf, captureCopyHotkeyCb);
            hotkeyMapKeyTf.put(captureCreateFusenHotkeyTf, captureCreateFusenHotkeyCb);
            hotkeyMapKeyTf.put(balloonDeleteHotkeyTf, balloonDeleteHotkeyCb);

            // One listener of each kind serves all twelve pairs and finds the partner component
            // through the maps. A new hotkey pair therefore needs entries in both maps before it
            // is wired up here.
            HotKeyItemChangeListener hotKeyItemChangeListener = new HotKeyItemChangeListener();
            HotkeyTfFocusListener tfFocusListener = new HotkeyTfFocusListener();
            Iterator itr = hotkeyMapKeyCombo.keySet().iterator();
            while(itr.hasNext()){
                JComboBox comb = (JComboBox)itr.next();
                comb.addItemListener(hotKeyItemChangeListener);
                JTextField field = (JTextField)hotkeyMapKeyCombo.get(comb);
                field.addFocusListener(tfFocusListener);
            }

            // The balloon and network tabs follow the hotkey tab, at helpURL indexes 4 and 5. The
            // performance tab, index 6, exists only on Windows.
            jTabbedPane.addTab("ﾊﾞﾙｰﾝ", null, getTrayPanel(), null);
            jTabbedPane.addTab("ﾈｯﾄﾜｰｸ", null, getNetworkPanel(), null);
            if (RuntimeUtils.isWindows()) {
                jTabbedPane.addTab("ﾊﾟﾌｫｰﾏﾝｽ",null,getPerformancePanel(),null);
            }

            // Each time the user-info tab is selected, the photo label is refreshed from the
            // configured photo file as an HTML image tag, so a photo set earlier appears without
            // rebuilding the dialog. The title is compared with a literal equal to
            // USER_INFO_TAB_NAME. With no photo file set, the label keeps its current text.
            jTabbedPane.addChangeListener(new ChangeListener(){
                public void stateChanged(ChangeEvent e) {
                    JTabbedPane jtab = (JTabbedPane)e.getSource();
                    int index = jtab.getSelectedIndex();
                    String name = jtab.getTitleAt(index);
                    if("ﾕｰｻﾞ情報".equals(name)){
                        if(StringUtil.isExist(config.getUserPhotoFile())){
                            String path = ImageRegistry.getImageTag(new File(config.getUserPhotoFile()));
                            userPhotoLabel.setText("<html>" + path);
                        }
                        return;
                    }
                }});
        }
        return jTabbedPane;
    }

    /**
     * This method initializes generalPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getGeneralPanel() {
        // logDirLabel is created here, before getLogPanel runs, because getLogPanel adds this
        // label to the log panel; the log directory field and its browse button come from their
        // own getters during that call.
        if (generalPanel == null) {
            logDirLabel = new JLabel();
            logDirLabel.setText("ログ出力先：");
            logDirLabel.setBounds(new Rectangle(12, 42, 76, 21));
            generalPanel = new JPanel();
            generalPanel.setLayout(null);
            generalPanel.add(getAppPanel(), null);
            generalPanel.add(getLogPanel(), null);
        }
        return generalPanel;
    }

    /**
     * This method initializes logDirField
     *
     * @return javax.swing.JTextField
     */
    private JTextField getLogDirField() {
        // Shows the saved log directory. A relative path is kept as typed: executeButtonPerformed
        // resolves it to an absolute path only for the existence check and then stores the text
        // unchanged.
        if (logDirField == null) {
            logDirField = new JTextField();
            logDirField.setText(config.getLogDir());
            logDirField.setToolTipText("メッセンジャーや各チャットルームのログ保存先。");
            logDirField.setBounds(new Rectangle(117, 42, 238, 20));
        }
        return logDirField;
    }

    /**
     * This method initializes jButton
     *
     * @return javax.swing.JButton
     */
    private JButton getJButton() {
        // The browse button passes the log directory field to ChooserUtil.selectedDir with no
        // parent component.
        if (jButton == null) {
            jButton = new JButton();
            jButton.setText("参照...");
            jButton.setBounds(new Rectangle(360, 42, 76, 21));
            jButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    ChooserUtil.selectedDir(logDirField, null);
                }
            });
        }
        return jButton;
    }

    /**
     * This method initializes saveSizeAndLocationCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getSaveSizeAndLocationCheckBox(){
        // Seeded from config.isSaveSizeAndLocation and written back with setSaveSizeAndLocation on
        // execute; this dialog acts on it no further.
        if(saveSizeAndLocationCheckBox == null){
            saveSizeAndLocationCheckBox = new JCheckBox();
            saveSizeAndLocationCheckBox.setText("ウィンドウ位置とサイズを保存");
            saveSizeAndLocationCheckBox.setSelected(config.isSaveSizeAndLocation());
        }
        return saveSizeAndLocationCheckBox;
    }

    /**
     * This method initializes saveDividerLocationCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getSaveDividerLocationCheckBox(){
        if(saveDividerLocationCheckBox == null){
            saveDividerLocationCheckBox = new JCheckBox();
            saveDividerLocationCheckBox.setText("ウィンドウ仕切り位置を保存");
            saveDividerLocationCheckBox.setPreferredSize(new Dimension(150, 20));

            saveDividerLocationCheckBox.setSelected(config.isSaveDividerLocation());
        }
        return saveDividerLocationCheckBox;
    }

    /**
     * This method initializes isOpenedCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getgetIsMsgSealedLetterCB(){
        // Seeded from config.isSealedLetter and saved with setSealedLetter. On execute it is also
        // copied to the input panel's sealed-letter box when the messenger tab is the active right
        // tab.
        if(isOpenedCheckBox == null){
            isOpenedCheckBox = new JCheckBox();
            isOpenedCheckBox.setText("メッセンジャー使用時にデフォルトで封書にチェック");
            isOpenedCheckBox.setSelected(config.isSealedLetter());
        }
        return isOpenedCheckBox;
    }

    /**
     * On macOS the label mentions the Dock instead of the taskbar. The flag stored is
     * startAndStoredAwayTray in both cases.
     */
    private JCheckBox getStartAndStoredAwayTrayCheckBox(){
        if(startAndStoredAwayTrayCheckBox == null){
            startAndStoredAwayTrayCheckBox = new JCheckBox();
            startAndStoredAwayTrayCheckBox.setText("起動直後タスクバーに格納");
            if(RuntimeUtils.isMac()){
                startAndStoredAwayTrayCheckBox.setText("起動直後 Dock に格納");
            }
            startAndStoredAwayTrayCheckBox.setSelected(config.isStartAndStoredAwayTray());
        }
        return startAndStoredAwayTrayCheckBox;
    }

    /**
     * This method initializes messengerPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getMessengerPanel() {
        // delOfflineUserLabel must exist before getOfflinePanel runs: getDelOfflineUserTextField
        // reads its text to build the field's NumberFieldFocusListener, and getOfflinePanel adds
        // the label itself. Moving this creation below the panel call would pass a null label.
        if (messengerPanel == null) {
            delOfflineUserLabel = new JLabel();
            delOfflineUserLabel.setText("オフラインユーザを画面から消去する日数");
            delOfflineUserLabel.setBounds(new Rectangle(18, 26, 210, 21));
            messengerPanel = new JPanel();
            messengerPanel.setLayout(null);
            messengerPanel.add(getOfflinePanel(), null);
            messengerPanel.add(getSoundPanel(), null);
            messengerPanel.add(getMsgChatOptionPanel(), null);
        }
        return messengerPanel;
    }

    /**
     * This method initializes confirmCloseCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getJCheckBox() {
        if (confirmCloseCheckBox == null) {
            confirmCloseCheckBox = new JCheckBox();
            confirmCloseCheckBox.setText("終了時に確認ダイアログを表示");
            confirmCloseCheckBox.setSelected(config.isConfirmClose());
        }
        return confirmCloseCheckBox;
    }

    /**
     * This method initializes delOfflineUserTextField
     *
     * @return javax.swing.JTextField
     */
    private JTextField getDelOfflineUserTextField() {
        // Shows the stored day count. The offline panel's note says that 0 removes offline users
        // at the next start. The focus listener receives the label text and the value "5".
        if (delOfflineUserTextField == null) {
            delOfflineUserTextField = new JTextField();
            delOfflineUserTextField.setToolTipText("オフラインユーザはここで設定した日数が経過した場合、画面から削除されます。");
            delOfflineUserTextField.setBounds(new Rectangle(232, 26, 32, 23));
            delOfflineUserTextField.setHorizontalAlignment(JTextField.RIGHT);
            delOfflineUserTextField.setText(config.getDelOfflineUserDay() + "");
            delOfflineUserTextField.addFocusListener(new NumberFieldFocusListener(delOfflineUserLabel.getText(), "5"));
        }
        return delOfflineUserTextField;
    }

    /**
     * This method initializes confirmVersionCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getJCheckBox2() {
        // This box controls the detail-version box. Clearing this box disables and clears the
        // detail box; checking it enables the detail box without selecting it. The listener
        // reaches confirmDetailVersionCheckBox through the field, which getAppPanel creates right
        // after this box and before any event can fire.
        if (confirmVersionCheckBox == null) {
            confirmVersionCheckBox = new JCheckBox();
            confirmVersionCheckBox.setText("起動時にバージョンアップを確認");
            confirmVersionCheckBox.setPreferredSize(new Dimension(243, 20));
            confirmVersionCheckBox.setSelected(config.isConfirmVersion());
            confirmVersionCheckBox.addChangeListener(new ChangeListener(){
                public void stateChanged(ChangeEvent e) {
                    boolean ret = confirmVersionCheckBox.isSelected();
                    confirmDetailVersionCheckBox.setEnabled(ret);
                    if(!ret){
                        confirmDetailVersionCheckBox.setSelected(ret);
                    }
                }
            });
        }
        return confirmVersionCheckBox;
    }

    /**
     * This method initializes userToStringTypeComboBox
     *
     * @return javax.swing.JComboBox
     */
    public JComboBox getUserToStringTypeComboBox() {
        // The six display forms come from one comma-separated string, and the selected index is
        // what gets saved; index 2, for example, is the user name followed by the IP address in
        // parentheses. Reordering or inserting tokens changes the meaning of indexes already
        // stored in config.
        if (userToStringTypeComboBox == null) {
            Vector vec = new Vector();
            CollectionsUtil.addToken(vec, "ユーザ名,ユーザ名@グループ名,ユーザ名（IPアドレス）,ユーザ名（IPアドレス）@グループ名,ユーザ名（コンピュータ名）,ユーザ名（コンピュータ名）@グループ名");
            userToStringTypeComboBox = new JComboBox(vec);
            userToStringTypeComboBox.setFont(CAMConst.defaultFont11);
            userToStringTypeComboBox.setSelectedIndex(config.getUserToStringType());
            userToStringTypeComboBox.setBounds(new Rectangle(110, 70, 199, 21));
        }
        return userToStringTypeComboBox;
    }

    /**
     * This method initializes networkPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getNetworkPanel() {
        // jLabel3, bindAddressLabel and portLabel are created before getNetwarkBasicPanel adds
        // them, and portLabel must exist before getPortTextField reads its text. The server panel
        // is left out in server mode, which is why the save guards the server address with the
        // same test.
        if (networkPanel == null) {
            jLabel3 = new JLabel();
            jLabel3.setFont(CAMConst.commentFont);
            if (RuntimeUtil.isDefaultFontMeirio()) {
                jLabel3.setFont(CAMConst.defaultFont9);
            }
            jLabel3.setLocation(new Point(250, 15));
            jLabel3.setSize(new Dimension(171, 81));
            jLabel3.setPreferredSize(new Dimension(200, 24));
            jLabel3.setText("<html>※バインドアドレス、ポート番号は通常変更しません。また再起動後に反映されます。");
            bindAddressLabel = new JLabel();
            bindAddressLabel.setText("バインドアドレス：");
            bindAddressLabel.setBounds(new Rectangle(15, 20, 103, 23));
            portLabel = new JLabel();
            portLabel.setPreferredSize(new Dimension(57, 23));
            portLabel.setBounds(new Rectangle(15, 45, 104, 22));
            portLabel.setText("ポート番号：");
            networkPanel = new JPanel();
            networkPanel.setLayout(null);
            networkPanel.add(getBroadcastPanel(), null);
            if (!RuntimeUtil.isRunningServerMode()) {
                networkPanel.add(getServerPanel(), null);
            }
            networkPanel.add(getNetwarkBasicPanel(), null);
        }
        return networkPanel;
    }

    /**
     * This method initializes portTextField
     *
     * @return javax.swing.JTextField
     */
    private JTextField getPortTextField() {
        // The port is held as text in config and saved as text. Its focus listener receives the
        // label text, "2425" and true.
        if (portTextField == null) {
            portTextField = new JTextField();
            portTextField.setText(config.getPort());
            portTextField.setPreferredSize(new Dimension(34, 23));
            portTextField.setBounds(new Rectangle(120, 45, 60, 22));
            portTextField.setFont(CAMConst.defaultFont);
            portTextField.addFocusListener(new NumberFieldFocusListener(portLabel.getText(), "2425", true));
        }
        return portTextField;
    }

    /**
     * This method initializes broadcastAddressTextArea
     *
     * @return javax.swing.JTextArea
     */
    private JTextArea getBroadcastAddressTextArea() {
        if (broadcastAddressTextArea == null) {
            broadcastAddressTextArea = new JTextArea();
            broadcastAddressTextArea.setFont(CAMConst.defaultFont);
            broadcastAddressTextArea.setToolTipText("IPアドレスまたはホスト名。例）192.168.4.255");
            StringBuffer buff = new StringBuffer();
            HashSet address = config.getBroadcastAddressSet();
            String[] ss = (String[])address.toArray(new String[0]);
            for(int i = 0; i < address.size(); i++){
                if(!UDPServer.LOCAL_BROADCAST_ADDRESS.equals(ss[i])){
                    buff.append(ss[i] + "\n");
                }
            }
            broadcastAddressTextArea.setText(buff.toString());
        }
        return broadcastAddressTextArea;
    }

    /**
     * This method initializes broadcastAddressScrollPane
     *
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getBroadcastAddressScrollPane() {
        // The vertical scroll bar is always shown, so the text area keeps the same visible width
        // whatever its line count.
        if (broadcastAddressScrollPane == null) {
            broadcastAddressScrollPane = new JScrollPane();
            broadcastAddressScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            broadcastAddressScrollPane.setViewportView(getBroadcastAddressTextArea());
            broadcastAddressScrollPane.setBounds(new Rectangle(13, 25, 196, 85));
        }
        return broadcastAddressScrollPane;
    }

    /**
     * This method initializes bindAdressTextField
     *
     * @return javax.swing.JTextField
     */
    private JTextField getBindAdressTextField() {
        // An empty value means no specific bind address, and executeButtonPerformed then skips its
        // bind checks. Per the tooltip, the field serves machines that have more than one IP
        // address.
        if (bindAdressTextField == null) {
            bindAdressTextField = new JTextField();
            bindAdressTextField.setToolTipText("起動しているマシンがIPアドレスを2つ以上持つ場合に、他のIPアドレスに設定ができます。");
            bindAdressTextField.setBounds(new Rectangle(120, 20, 118, 23));
            bindAdressTextField.setFont(CAMConst.defaultFont);
            bindAdressTextField.setText(config.getBindAddress());
        }
        return bindAdressTextField;
    }

    /**
     * This method initializes trayPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getTrayPanel() {
        // The panel holding the tray-icon blink box is added only off macOS, so
        // isTrayIconLightCheckBox stays null there and the save guards it the same way. The
        // underlined label points chat balloon settings to each chat room's properties.
        if (trayPanel == null) {
            balloonLabel = new JLabel();
            balloonLabel.setBounds(new Rectangle(14, 360, 421, 36));
            balloonLabel.setFont(CAMConst.defaultFont11);
            balloonLabel.setText("<html><u>※チャット受信時における「バルーン表示時間」、「アイコン点滅」の設定は、</u><br>　<u>各チャットルームプロパティ設定で行う</u>");
            trayPanel = new JPanel();
            trayPanel.setLayout(null);
            trayPanel.add(getBallPanel(), null);
            trayPanel.add(balloonLabel, null);
            trayPanel.add(getBalloonViewPanel(), null);
            if (!RuntimeUtils.isMac()) {
                trayPanel.add(getTrayOptPanel(), null);
            }
            trayPanel.add(getWindowOpaquePanel(), null);
        }
        return trayPanel;
    }

    /**
     * This method initializes offlinePanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getOfflinePanel() {
        // Adds the delOfflineUserLabel built in getMessengerPanel, so this getter depends on that
        // method having created the label first. The side note explains that the value 0 removes
        // offline users at the next start.
        if (offlinePanel == null) {
            offlineCommentLabel = new JLabel();
            offlineCommentLabel.setBounds(new Rectangle(286, 18, 127, 41));
            offlineCommentLabel.setText("<html>\"0\"にすると次回起動時<br>すぐに削除されます");
            offlinePanel = new JPanel();
            offlinePanel.setLayout(null);
            offlinePanel.setBounds(new Rectangle(16, 168, 424, 66));
            offlinePanel.setBorder(UIUtils.createTitledBorder("オフラインユーザ管理"));
            offlinePanel.add(delOfflineUserLabel, null);
            offlinePanel.add(getDelOfflineUserTextField(), null);
            offlinePanel.add(offlineCommentLabel, null);
        }
        return offlinePanel;
    }

    /**
     * This method initializes userInfoPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getUserInfoPanel() {
        // userPhotoLabel is created before getUserPhotoPanel adds it and before the tab listener
        // and photo buttons write to it. Those writers put an HTML image tag in its text, and the
        // label is opaque, centered and aligned to the top.
        if (userInfoPanel == null) {
            userPhotoLabel = new JLabel();
            userPhotoLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            userPhotoLabel.setHorizontalAlignment(SwingConstants.CENTER);
            userPhotoLabel.setBounds(new Rectangle(15, 18, 160, 155));
            userPhotoLabel.setBackground(Color.white);
            userPhotoLabel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
            userPhotoLabel.setOpaque(true);
            userPhotoLabel.setVerticalAlignment(SwingConstants.TOP);
            userAddInfoLabel = new HelpIconLabel("他のユーザへ表示したい情報があればここに設定します");
            userAddInfoLabel.setHorizontalAlignment(SwingConstants.CENTER);
            userAddInfoLabel.setBounds(new Rectangle(377, 21, 26, 26));
            userInfoPanel = new JPanel();
            userInfoPanel.setLayout(null);
            userInfoPanel.add(getUserEtcPanel(), null);
            userInfoPanel.add(getUserBasePanel(true), null);
            userInfoPanel.add(getUserPhotoPanel(), null);
        }
        return userInfoPanel;
    }

    /**
     * This method initializes userNameField
     *
     * @return javax.swing.JTextField
     */
    public JTextField getUserNameField() {
        // Shows the stored user name after AbsenceUtil.removeUserNameAbsence has processed it, and
        // passes the field to ComponentUtil.enableIME_KANJI with false and true.
        if (userNameField == null) {
            userNameField = new JTextField();
            userNameField.setText(AbsenceUtil.removeUserNameAbsence(config.getUserName()));
            userNameField.setBounds(new Rectangle(110, 15, 138, 26));
            ComponentUtil.enableIME_KANJI(userNameField, false, true);
        }
        return userNameField;
    }

    /**
     * This method initializes appPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getAppPanel() {
        // The BoxLayout constructor receives getAppPanel(), which returns the appPanel already
        // assigned on the line above instead of recursing. The checkboxes stack vertically; the
        // taskbar and URL boxes are added only off macOS, so those fields stay null there.
        if (appPanel == null) {
            appPanel = new JPanel();
            appPanel.setLayout(new BoxLayout(getAppPanel(), BoxLayout.Y_AXIS));
            appPanel.setBounds(new Rectangle(11, 6, 444, 293));
            appPanel.setBorder(UIUtils.createTitledBorder("アプリケーション設定"));
            appPanel.add(getStartAndStoredAwayTrayCheckBox(), null);
            appPanel.add(getShowSplashCheckBox(), null);
            appPanel.add(getJCheckBox2(), null);
            appPanel.add(getConfirmDetailVersionCheckBox(), null);
            appPanel.add(getJCheckBox(), null);
            if (!RuntimeUtils.isMac()) {
                appPanel.add(getIsWindowCloseTaskBarCheckBox(), null);
            }
            appPanel.add(getSaveSizeAndLocationCheckBox(), null);
            appPanel.add(getSaveDividerLocationCheckBox(), null);
            appPanel.add(getConfirmCloseTabCheckBox(), null);
            if (!RuntimeUtils.isMac()) {
                appPanel.add(getUrlClickCheckBox(), null);
            }
            appPanel.add(getEnableUTF8CheckBox(), null);
            appPanel.add(Box.createVerticalStrut(3));
        }
        return appPanel;
    }

    /**
     * This method initializes logPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getLogPanel() {
        // Lays out rows for the log directory, log editor and log viewer, each with a browse
        // button, plus the log-writing checkbox; logDirLabel comes from getGeneralPanel.
        if (logPanel == null) {
            logEditorLabel = new JLabel();
            logEditorLabel.setBounds(new Rectangle(12, 66, 100, 20));
            logEditorLabel.setText("ログエディタ設定：");
            logViewerLbl = new JLabel();
            logViewerLbl.setBounds(new Rectangle(12, 90, 100, 19));
            logViewerLbl.setText("ログビューワ設定：");
            logPanel = new JPanel();
            logPanel.setLayout(null);
            logPanel.setBorder(UIUtils.createTitledBorder("ログ設定"));
            logPanel.setBounds(new Rectangle(10, 302, 445, 118));
            logPanel.add(logDirLabel, null);
            logPanel.add(getLogDirField(), null);
            logPanel.add(getJButton(), null);
            logPanel.add(logViewerLbl, null);
            logPanel.add(getLogViewerTxtF(), null);
            logPanel.add(getLogviewerBtn(), null);
            logPanel.add(logEditorLabel, null);
            logPanel.add(getLogEditorTextField(), null);
            logPanel.add(getLogEditorButton(), null);
            logPanel.add(getEnabledLogWriteCheckBox(), null);
        }
        return logPanel;
    }

    /**
     * This method initializes logViewerTxtF
     *
     * @return javax.swing.JTextField
     */
    private JTextField getLogViewerTxtF() {
        // An empty viewer path is allowed; per the tooltip the default text editor is then used. A
        // non-empty path is checked for existence on save.
        if (logViewerTxtF == null) {
            logViewerTxtF = new JTextField();
            logViewerTxtF.setText(config.getLogViewer());
            logViewerTxtF.setToolTipText("設定しない場合はデフォルトのテキストエディタが起動。");
            logViewerTxtF.setBounds(new java.awt.Rectangle(117, 90, 238, 19));
        }
        return logViewerTxtF;
    }

    /**
     * This method initializes logviewerBtn
     *
     * @return javax.swing.JButton
     */
    private JButton getLogviewerBtn() {
        // The browse button passes logViewerTxtF, no parent and the extension filter "exe" to
        // ChooserUtil.selectedFile.
        if (logviewerBtn == null) {
            logviewerBtn = new JButton();
            logviewerBtn.setBounds(new java.awt.Rectangle(360, 90, 76, 21));
            logviewerBtn.setText("参照...");
            logviewerBtn.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {
                    ChooserUtil.selectedFile(logViewerTxtF, null, "exe");
                }
            });
        }
        return logviewerBtn;
    }

    /**
     * This method initializes broadcastPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getBroadcastPanel() {
        // Holds the extra broadcast addresses and the dial-up checkbox. The side note says that
        // the dial-up option makes member-recognition commands arrive directly.
        if (broadcastPanel == null) {
            broadcastLb = new JLabel();
            broadcastLb.setBounds(new Rectangle(225, 15, 199, 116));
            broadcastLb.setFont(CAMConst.commentFont);
            broadcastLb.setText("<html>※自分のネットワーク以外のネットワークに参加する場合、そのブロードキャストアドレスを各行に入力します。<br><br>※DialUp接続にチェックをするとメンバ認識系のコマンドを直接受信します。");
            broadcastPanel = new JPanel();
            broadcastPanel.setLayout(null);
            broadcastPanel.setBounds(new Rectangle(10, 221, 432, 148));
            broadcastPanel.setBorder(UIUtils.createTitledBorder("Local Network以外へのBroadcast設定"));
            broadcastPanel.add(getBroadcastAddressScrollPane(), null);
            broadcastPanel.add(broadcastLb, null);
            broadcastPanel.add(getDialUpCheckBox(), null);
        }
        return broadcastPanel;
    }

    /**
     * Seeded from isBalloonUserIndication and saved with setBalloonUserIndication. It sits in the
     * balloon view panel next to the sealed-letter and heading options.
     */
    private JCheckBox getIsBalloonUserIndicationCheckBox(){
        if(isBalloonPopupCheckBox == null){
            isBalloonPopupCheckBox = new JCheckBox();
            isBalloonPopupCheckBox.setText("送信者名を表示");
            isBalloonPopupCheckBox.setBounds(new java.awt.Rectangle(10,20,161,16));
            isBalloonPopupCheckBox.setSelected(config.isBalloonUserIndication());
        }
        return isBalloonPopupCheckBox;
    }

    /**
     * Holds the flag for blinking the tray icon. It is created only through getTrayOptPanel, which
     * is not called on macOS.
     */
    private JCheckBox getIsTrayIconLightCheckBoxCheckBox() {
        if (isTrayIconLightCheckBox == null) {
            isTrayIconLightCheckBox = new JCheckBox();
            isTrayIconLightCheckBox.setText("タスクトレイアイコンを点滅");
            isTrayIconLightCheckBox.setName("isTrayIconLightCheckBox");
            isTrayIconLightCheckBox.setBounds(new java.awt.Rectangle(10, 20, 231, 21));
            isTrayIconLightCheckBox.setSelected(config.isTrayIconLight());
        }
        return isTrayIconLightCheckBox;
    }

    /**
     * This method initializes ballPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getBallPanel() {
        // The note line sets the value rules for all three fields: seconds, -1 for no time limit,
        // 0 for no balloon. The labels are created before their fields because each field's focus
        // listener reads its label's text.
        if (ballPanel == null) {
            ballComLb = new JLabel();
            ballComLb.setBounds(new java.awt.Rectangle(10, 100, 416, 22));
            ballComLb.setFont(CAMConst.commentFont);
            ballComLb.setText("※各バルーンを表示する時間（秒）を設定。「-1」は無期限で表示、「0」は表示しない。");
            displayChatOpeLb = new JLabel();
            displayChatOpeLb.setBounds(new java.awt.Rectangle(65, 75, 361, 21));
            displayChatOpeLb.setText("チャットルーム操作時（作成・削除・参加・退出）のバルーン表示時間");
            displayOpenLb = new JLabel();
            displayOpenLb.setBounds(new java.awt.Rectangle(65, 50, 316, 21));
            displayOpenLb.setText("開封通知時のバルーン表示時間");
            displayMsgLb = new JLabel();
            displayMsgLb.setBounds(new java.awt.Rectangle(65, 25, 316, 21));
            displayMsgLb.setText("メッセージ受信時のバルーン表示時間");
            ballPanel = new JPanel();
            ballPanel.setLayout(null);
            ballPanel.setBounds(new java.awt.Rectangle(9, 159, 439, 136));
            ballPanel.setBorder(UIUtils.createTitledBorder("メッセージ受信時のバルーン表示時間の設定"));
            ballPanel.add(getDisplayMsgTextF(), null);
            ballPanel.add(displayMsgLb, null);
            ballPanel.add(getDisplayOpenTextF(), null);
            ballPanel.add(displayOpenLb, null);
            ballPanel.add(getDisplayChatOpeTextF(), null);
            ballPanel.add(displayChatOpeLb, null);
            ballPanel.add(ballComLb, null);
        }
        return ballPanel;
    }

    /**
     * This method initializes displayMsgTextF
     *
     * @return javax.swing.JTextField
     */
    private JTextField getDisplayMsgTextF() {
        // Message balloon time from balConfig; the focus listener receives the label text and
        // "-1".
        if (displayMsgTextF == null) {
            displayMsgTextF = new JTextField();
            displayMsgTextF.setBounds(new java.awt.Rectangle(10, 25, 51, 21));
            displayMsgTextF.setHorizontalAlignment(JTextField.RIGHT);
            displayMsgTextF.setText(balConfig.getDisplayMsgTime() + "");
            displayMsgTextF.addFocusListener(new NumberFieldFocusListener(displayMsgLb.getText(), "-1"));
        }
        return displayMsgTextF;
    }

    /**
     * This method initializes displayOpenTextF
     *
     * @return javax.swing.JTextField
     */
    private JTextField getDisplayOpenTextF() {
        // Open-notice balloon time from balConfig; the focus listener receives the label text and
        // "3".
        if (displayOpenTextF == null) {
            displayOpenTextF = new JTextField();
            displayOpenTextF.setBounds(new java.awt.Rectangle(10, 50, 51, 21));
            displayOpenTextF.setHorizontalAlignment(JTextField.RIGHT);
            displayOpenTextF.setText(balConfig.getDisplayOpenTime() + "");
            displayOpenTextF.addFocusListener(new NumberFieldFocusListener(displayOpenLb.getText(), "3"));
        }
        return displayOpenTextF;
    }

    /**
     * This method initializes displayChatOpeTextF
     *
     * @return javax.swing.JTextField
     */
    private JTextField getDisplayChatOpeTextF() {
        // Chat-room operation balloon time from balConfig; the focus listener receives the label
        // text and "-1".
        if (displayChatOpeTextF == null) {
            displayChatOpeTextF = new JTextField();
            displayChatOpeTextF.setBounds(new java.awt.Rectangle(10, 75, 51, 21));
            displayChatOpeTextF.setHorizontalAlignment(JTextField.RIGHT);
            displayChatOpeTextF.setText(balConfig.getDisplayChatOpeTime() + "");
            displayChatOpeTextF.addFocusListener(new NumberFieldFocusListener(displayChatOpeLb.getText(), "-1"));
        }
        return displayChatOpeTextF;
    }

    /**
     * This method initializes isChatSealedLetterCB
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getIsChatSealedLetterCB() {
        // Chat counterpart of the messenger sealed-letter default. On execute, it is copied to the
        // input panel whenever the active right tab is not the messenger tab.
        if (isChatSealedLetterCB == null) {
            isChatSealedLetterCB = new JCheckBox();
            isChatSealedLetterCB.setText("チャット使用時にデフォルトで封書にチェック");
            isChatSealedLetterCB.setSelected(config.isChatSealedLetter());
        }
        return isChatSealedLetterCB;
    }

    /**
     * This method initializes isOneLineOnMessageClose
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getWriteOneLineOnMessageClose() {
        // Seeded from isOneLineOnMessageClose and saved with setOneLineOnMessageClose; the label
        // says that a closed message then shows only a one-line heading.
        if (isOneLineOnMessageClose == null) {
            isOneLineOnMessageClose = new JCheckBox();
            isOneLineOnMessageClose.setText("メッセージを閉じた時は一行見出しだけ表示する");
            isOneLineOnMessageClose.setSelected(config.isOneLineOnMessageClose());
        }
        return isOneLineOnMessageClose;
    }

    /**
     * This method initializes soundPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getSoundPanel() {
        // Groups the beep checkbox, the sound checkbox, the sound path and its browse button; the
        // beep and sound listeners link these components to each other.
        if (soundPanel == null) {
            soundPanel = new JPanel();
            soundPanel.setLayout(null);
            soundPanel.setBounds(new java.awt.Rectangle(16, 248, 424, 76));
            soundPanel.setBorder(UIUtils.createTitledBorder("受信音"));
            soundPanel.add(getEnableBeepCheckBox(), null);
            soundPanel.add(getSoundCB(), null);
            soundPanel.add(getSoundTextField(), null);
            soundPanel.add(getSoundBtn(), null);

        }
        return soundPanel;
    }

    /**
     * This method initializes enableBeepCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getEnableBeepCheckBox() {
        // Beep and sound-file playback exclude each other. Selecting beep clears the sound
        // checkbox, whose own listener then disables and empties the sound path. Deselecting beep
        // changes nothing else, so both options can end up off.
        if (enableBeepCheckBox == null) {
            enableBeepCheckBox = new JCheckBox();
            enableBeepCheckBox.setBounds(new java.awt.Rectangle(10, 20, 110, 16));
            enableBeepCheckBox.setText("ビープ音を再生");
            enableBeepCheckBox.setSelected(config.isEnableBeep());
            enableBeepCheckBox.addItemListener(new java.awt.event.ItemListener() {

                public void itemStateChanged(java.awt.event.ItemEvent e) {
                    if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
                        soundCB.setSelected(false);
                    }
                }
            });
        }
        return enableBeepCheckBox;
    }

    /**
     * This method initializes soundCB
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getSoundCB() {
        // Selecting sound clears beep, enables the path field and button, and fills the path with
        // the saved sound file or, when none is saved, "sys/sound/receive.wav" relative to the
        // working directory. Deselecting disables both and empties the path, so the next save
        // stores an empty sound path.
        if (soundCB == null) {
            soundCB = new JCheckBox();
            soundCB.setBounds(new java.awt.Rectangle(10, 40, 110, 16));
            soundCB.setText("サウンドを再生");
            soundCB.setActionCommand("");
            soundCB.setSelected(config.isEnableSound());
            soundCB.addItemListener(new java.awt.event.ItemListener() {

                public void itemStateChanged(java.awt.event.ItemEvent e) {
                    if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
                        enableBeepCheckBox.setSelected(false);
                        soundTextField.setEnabled(true);
                        soundBtn.setEnabled(true);
                        String path = config.getSoundFilePath();
                        if (!StringUtil.isExist(path)) {
                            path = "sys/sound/receive.wav";
                        }
                        soundTextField.setText(path);
                    } else {
                        soundTextField.setEnabled(false);
                        soundBtn.setEnabled(false);
                        soundTextField.setText("");
                    }
                }
            });
        }
        return soundCB;
    }

    /**
     * This method initializes soundTextField
     *
     * @return javax.swing.JTextField
     */
    private JTextField getSoundTextField() {
        // Starts filled and enabled only when sound is enabled in config; otherwise it starts
        // disabled and empty, which matches the state the soundCB listener produces.
        if (soundTextField == null) {
            soundTextField = new JTextField();
            soundTextField.setBounds(new java.awt.Rectangle(120, 40, 220, 21));
            soundTextField.setToolTipText("サウンドファイルを指定");
            if (config.isEnableSound()) {
                soundTextField.setText(config.getSoundFilePath());
            } else {
                soundTextField.setEnabled(false);
            }
        }
        return soundTextField;
    }

    /**
     * This method initializes soundBtn
     *
     * @return javax.swing.JButton
     */
    private JButton getSoundBtn() {
        // The chooser opens at the saved sound path, not at the current field text. A file that
        // SoundUtil.checkSoundFile rejects leaves the field unchanged and shows an error, and a
        // cancelled chooser does nothing.
        if (soundBtn == null) {
            soundBtn = new JButton();
            soundBtn.setBounds(new java.awt.Rectangle(346, 40, 70, 21));

            soundBtn.setText("参照...");
            soundBtn.setFont(CAMConst.defaultFont12);
            if (!config.isEnableSound()) {
                soundBtn.setEnabled(false);
            }
            soundBtn.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {
                    JFileChooser chooser = getJFileChooser(config.getSoundFilePath());
                    int returnVal = chooser.showOpenDialog(jContentPane);
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File selectedFile = chooser.getSelectedFile();
                        if (!SoundUtil.checkSoundFile(selectedFile.getAbsolutePath())) {
                            MsgDialog.showErrorMessage("指定したサウンドファイルは認識できません。");
                            return;
                        }
                        soundTextField.setText(selectedFile.getAbsolutePath());
                    }
                }
            });
        }
        return soundBtn;
    }

    /**
     * Returns a chooser for one file at a time, opened at the absolute form of the given path.
     */
    private JFileChooser getJFileChooser(String path){
        JFileChooser chooser = new JFileChooser(new File(path).getAbsoluteFile());
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        return chooser;
    }

    /**
     * This method initializes hotkeyPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getHotkeyPanel() {
        // Only the labels are created here; the four sub-panels create the combos and key fields.
        // Several labels share a y offset because each one sits in a different sub-panel with its
        // own coordinates.
        if (hotkeyPanel == null) {
            captureCreateFusenLb = new JLabel();
            captureCreateFusenLb.setText("キャプチャして付箋作成");
            captureCreateFusenLb.setBounds(new java.awt.Rectangle(15,60,166,20));
            fusenListLb = new JLabel();
            fusenListLb.setText("付箋一覧");
            fusenListLb.setBounds(new java.awt.Rectangle(15,60,151,21));
            balloonDeleteLb = new JLabel();
            balloonDeleteLb.setText("ﾊﾞﾙｰﾝ消去・ｱｲｺﾝ点滅解除");
            balloonDeleteLb.setBounds(new java.awt.Rectangle(15,60,151,21));
            captureCopyLb = new JLabel();
            captureCopyLb.setText("ｷｬﾌﾟﾁｬしてｸﾘｯﾌﾟﾎﾞｰﾄﾞへｺﾋﾟｰ");
            captureCopyLb.setBounds(new java.awt.Rectangle(15,40,166,21));
            captureLb = new JLabel();
            captureLb.setText("キャプチャ");
            captureLb.setBounds(new java.awt.Rectangle(15,20,166,21));
            searchLogLb = new JLabel();
            searchLogLb.setText("ログファイル検索");
            searchLogLb.setBounds(new java.awt.Rectangle(15,40,151,21));
            fusenToFrontLb = new JLabel();
            fusenToFrontLb.setText("付箋を表示・非表示");
            fusenToFrontLb.setBounds(new java.awt.Rectangle(15,40,151,21));
            commentLabel = new JLabel();
            commentLabel.setBounds(new java.awt.Rectangle(10,395,416,30));
            commentLabel.setFont(CAMConst.commentFont);
            if(RuntimeUtil.isDefaultFontMeirio()){
                commentLabel.setFont(CAMConst.defaultFont9);
            }
            commentLabel.setText("<html><u>※ホットキーを設定する前に、OS/他のソフトのキーと重複していないか先に確認してください</u>");
            fusenLb = new JLabel();
            fusenLb.setText("クリップボードから付箋作成");
            fusenLb.setBounds(new Rectangle(15, 20, 151, 21));
            mainWindowActiveLb = new JLabel();
            mainWindowActiveLb.setText("ﾒｲﾝｳｨﾝﾄﾞｳを表示・非表示");
            mainWindowActiveLb.setBounds(new Rectangle(15, 20, 159, 21));
            hotkeyPanel = new JPanel();
            hotkeyPanel.setLayout(null);
            hotkeyPanel.add(commentLabel, null);
            hotkeyPanel.add(getHotkeyCapturePanel(), null);
            hotkeyPanel.add(getHotkeyFusenPanel(), null);
            hotkeyPanel.add(getHotkeyBasicPanel(), null);
            hotkeyPanel.add(getHotkeyCalendarPanel(), null);
        }
        return hotkeyPanel;
    }

    /**
     * This method initializes mainActiveHotkeyCb
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getMainActiveHotkeyCb() {
        // Unlike the other hotkey getters, this one has no null test and builds a new combo on
        // each call. It is called only from getHotkeyBasicPanel, whose own null test runs it once.
        // The selected modifier is taken from the stored hotkey string.
        mainActiveHotkeyCb = new JComboBox(HotKeyUtil.modifiers);
        mainActiveHotkeyCb.setSelectedItem(HotKeyUtil.getModifier(config.getMainActiveHotkey()));
        mainActiveHotkeyCb.setBounds(new Rectangle(190, 20, 105, 21));
        return mainActiveHotkeyCb;
    }

    /**
     * This method initializes mainActiveHotkeyTf
     *
     * @return javax.swing.JTextField
     */
    private JTextField getMainActiveHotkeyTf() {
        // The document limited to 1 is set before setText, so the stored key is inserted through
        // that document. Like the combo getter above, this getter has no null test and is called
        // once from getHotkeyBasicPanel.
        mainActiveHotkeyTf = new JTextField();
        mainActiveHotkeyTf.setDocument(new LimitedDocument(1));
        mainActiveHotkeyTf.setBounds(new Rectangle(300, 20, 56, 21));
        mainActiveHotkeyTf.setText(HotKeyUtil.getKeyCode(config.getMainActiveHotkey()));
        return mainActiveHotkeyTf;
    }

    /**
     * This method initializes groupComboBox
     *
     * @return javax.swing.JComboBox
     */
    public JComboBox getGroupComboBox() {
        // Lists every group UserManager reports, after an empty entry for no group. The combo is
        // editable and Kanji input is enabled, so a new group name can be typed. On an editable
        // JComboBox, setSelectedItem also accepts a saved name that is not in the list.
        if (groupComboBox == null) {
            String[] groups = UserManager.getAllGroups();
            Vector vector = new Vector();
            vector.add("");   // 空を追加
            vector.addAll(CollectionsUtil.convertList(groups));
            groupComboBox = new JComboBox(vector);
            groupComboBox.setEditable(true);
            groupComboBox.setBounds(new Rectangle(110, 45, 160, 21));
            groupComboBox.setSelectedItem(config.getGroupName());
            ComponentUtil.enableIME_KANJI(groupComboBox, true, true);
        }
        return groupComboBox;
    }

    /**
     * This method initializes fusenNewHotkeyCb
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getFusenNewHotkeyCb() {
        // Each remaining hotkey getter follows this pattern: it parses the stored hotkey string
        // once, HotKeyUtil.getModifier chooses the combo entry, and the matching key getter fills
        // its one-character field with getKeyCode.
        if(fusenNewHotkeyCb == null){
            String modifier = HotKeyUtil.getModifier(config.getFusenNewHotkey());
            fusenNewHotkeyCb = new JComboBox(HotKeyUtil.modifiers);
            fusenNewHotkeyCb.setBounds(new Rectangle(190, 20, 105, 21));
            fusenNewHotkeyCb.setSelectedItem(modifier);
        }
        return fusenNewHotkeyCb;
    }

    /**
     * This method initializes fusenNewHotkeyTf
     *
     * @return javax.swing.JTextField
     */
    private JTextField getFusenNewHotkeyTf() {
        // The key field uses a LimitedDocument with limit 1, so one character is the key part of
        // the stored "modifier+key" value.
        if(fusenNewHotkeyTf == null){
            String keyCode = HotKeyUtil.getKeyCode(config.getFusenNewHotkey());
            fusenNewHotkeyTf = new JTextField();
            fusenNewHotkeyTf.setDocument(new LimitedDocument(1));
            fusenNewHotkeyTf.setBounds(new Rectangle(300, 20, 56, 21));
            fusenNewHotkeyTf.setText(keyCode);
        }
        return fusenNewHotkeyTf;
    }
    /**
     * This method initializes fusenToFrontHotkeyCb
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getFusenToFrontHotkeyCb() {
        if(fusenToFrontHotkeyCb == null){
            String modifier = HotKeyUtil.getModifier(config.getFusenToFrontHotkey());
            fusenToFrontHotkeyCb = new JComboBox(HotKeyUtil.modifiers);
            fusenToFrontHotkeyCb.setBounds(new Rectangle(190, 40, 105, 21));
            fusenToFrontHotkeyCb.setSelectedItem(modifier);
        }
        return fusenToFrontHotkeyCb;
    }

    /**
     * This method initializes fusenToFrontHotkeyTf
     *
     * @return javax.swing.JTextField
     */
    private JTextField getFusenToFrontHotkeyTf() {
        if(fusenToFrontHotkeyTf == null){
            String keyCode = HotKeyUtil.getKeyCode(config.getFusenToFrontHotkey());
            fusenToFrontHotkeyTf = new JTextField();
            fusenToFrontHotkeyTf.setDocument(new LimitedDocument(1));
            fusenToFrontHotkeyTf.setBounds(new Rectangle(300, 40, 56, 21));
            fusenToFrontHotkeyTf.setText(keyCode);
        }
        return fusenToFrontHotkeyTf;
    }

    /**
     * This method initializes searchLogHotkeyCb
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getSearchLogHotkeyCb() {
        if(searchLogHotkeyCb == null){
            String modifier = HotKeyUtil.getModifier(config.getSearchLogHotkey());
            searchLogHotkeyCb = new JComboBox(HotKeyUtil.modifiers);
            searchLogHotkeyCb.setBounds(new Rectangle(190, 40, 105, 21));
            searchLogHotkeyCb.setSelectedItem(modifier);
        }
        return searchLogHotkeyCb;
    }

    /**
     * This method initializes searchLogHotkeyTf
     *
     * @return javax.swing.JTextField
     */
    private JTextField getSearchLogHotkeyTf() {
        if(searchLogHotkeyTf == null){
            String keyCode = HotKeyUtil.getKeyCode(config.getSearchLogHotkey());
            searchLogHotkeyTf = new JTextField();
            searchLogHotkeyTf.setDocument(new LimitedDocument(1));
            searchLogHotkeyTf.setBounds(new Rectangle(300, 40, 56, 21));
            searchLogHotkeyTf.setText(keyCode);
        }
        return searchLogHotkeyTf;
    }

    /**
     * This method initializes captureHotkeyCb
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getCaptureHotkeyCb() {
        if(captureHotkeyCb == null){
            String modifier = HotKeyUtil.getModifier(config.getCaptureHotkey());
            captureHotkeyCb = new JComboBox(HotKeyUtil.modifiers);
            captureHotkeyCb.setBounds(new Rectangle(190, 20, 105, 21));
            captureHotkeyCb.setSelectedItem(modifier);
        }
        return captureHotkeyCb;
    }

    /**
     * This method initializes captureHotkeyTf
     *
     * @return javax.swing.JTextField
     */
    private JTextField getCaptureHotkeyTf() {
        if(captureHotkeyTf == null){
            String keyCode = HotKeyUtil.getKeyCode(config.getCaptureHotkey());
            captureHotkeyTf = new JTextField();
            captureHotkeyTf.setDocument(new LimitedDocument(1));
            captureHotkeyTf.setBounds(new Rectangle(300, 20, 56, 21));
            captureHotkeyTf.setText(keyCode);
        }
        return captureHotkeyTf;
    }

    /**
     * Keeps a hotkey pair consistent when its key field loses focus. If the modifier is usable but
     * no key is typed, the combo is reset to the first modifier entry. If the modifier is
     * unusable, any typed key is cleared, so a key typed under an unusable modifier is dropped as
     * soon as focus leaves.
     */
    private final class HotkeyTfFocusListener extends FocusAdapter{
        public void focusLost(FocusEvent e) {
            JTextField field = (JTextField)e.getComponent();
            // The field always has an entry in hotkeyMapKeyTf, because this listener is attached
            // only to fields taken from hotkeyMapKeyCombo, and both maps hold the same twelve
            // pairs.
            JComboBox box = (JComboBox)hotkeyMapKeyTf.get(field);
            if(HotKeyUtil.available(box.getSelectedItem().toString())){
                if(!StringUtil.isExist(field.getText())){
                    box.setSelectedItem(HotKeyUtil.modifiers[0]);
                }
            }else{
                if(StringUtil.isExist(field.getText())){
                    field.setText("");
                }
            }
        }
    }

    /**
     * Reacts only to SELECTED events and ignores the DESELECTED event that a combo also fires on
     * each change. Choosing a modifier that HotKeyUtil.available rejects clears the paired key
     * field, which is found through hotkeyMapKeyCombo.
     */
    private final class HotKeyItemChangeListener implements ItemListener{
        public void itemStateChanged(ItemEvent e) {
            if(e.getStateChange() == ItemEvent.SELECTED){
                String s = (String)e.getItem();
                if(!HotKeyUtil.available(s)){
                    JComboBox box = (JComboBox)e.getSource();
                    JTextField field = (JTextField)hotkeyMapKeyCombo.get(box);
                    field.setText("");
                }
            }
        }
    }

    /**
     * This method initializes confirmCloseTabCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getConfirmCloseTabCheckBox(){
        // Seeded from isConfirmCloceTab and saved with setConfirmCloceTab; the label says it asks
        // for confirmation before a message tab closes.
        if(confirmCloseTabCheckBox == null){
            confirmCloseTabCheckBox = new JCheckBox();
            confirmCloseTabCheckBox.setText("メッセージタブを閉じるときに確認");
            confirmCloseTabCheckBox.setPreferredSize(new Dimension(150, 20));

            confirmCloseTabCheckBox.setSelected(config.isConfirmCloceTab());
        }
        return confirmCloseTabCheckBox;
    }
    /**
     * This method initializes urlClickCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getUrlClickCheckBox(){
        // Built only off macOS through getAppPanel; the save skips it on macOS under the same
        // test.
        if(urlClickCheckBox == null){
            urlClickCheckBox = new JCheckBox();
            urlClickCheckBox.setText("URLを内部ブラウザで開く");
            urlClickCheckBox.setSelected(config.isURLOpenInsideBrowser());
        }
        return urlClickCheckBox;
    }
    /**
     * This method initializes captureCopyHotkeyCb
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getCaptureCopyHotkeyCb() {
        // Capture-and-copy hotkey modifier, sharing the y offset of 40 with its key field in the
        // capture sub-panel.
        if(captureCopyHotkeyCb == null){
            String modifier = HotKeyUtil.getModifier(config.getCaptureCopyHotkey());
            captureCopyHotkeyCb = new JComboBox(HotKeyUtil.modifiers);
            captureCopyHotkeyCb.setBounds(new Rectangle(190, 40, 105, 21));
            captureCopyHotkeyCb.setSelectedItem(modifier);
        }
        return captureCopyHotkeyCb;
    }

    /**
     * This method initializes captureCopyHotkeyTf
     *
     * @return javax.swing.JTextField
     */
    private JTextField getCaptureCopyHotkeyTf() {
        if(captureCopyHotkeyTf == null){
            String keyCode = HotKeyUtil.getKeyCode(config.getCaptureCopyHotkey());
            captureCopyHotkeyTf = new JTextField();
            captureCopyHotkeyTf.setDocument(new LimitedDocument(1));
            captureCopyHotkeyTf.setBounds(new Rectangle(300, 40, 56, 21));
            captureCopyHotkeyTf.setText(keyCode);
        }
        return captureCopyHotkeyTf;
    }

    /**
     * This method initializes isBalloonSealedViewCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getIsBalloonSealedViewCheckBox(){
        // Seeded from isBalloonSealedView and saved with setBalloonSealedView; it is the second
        // row of the balloon view panel.
        if(isBalloonSealedViewCheckBox == null){
            isBalloonSealedViewCheckBox = new JCheckBox();
            isBalloonSealedViewCheckBox.setText("封書の有無を表示");
            isBalloonSealedViewCheckBox.setBounds(new Rectangle(10, 40, 161, 16));
            isBalloonSealedViewCheckBox.setSelected(config.isBalloonSealedView());
        }
        return isBalloonSealedViewCheckBox;
    }

    /**
     * This method initializes balloonViewPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getBalloonViewPanel() {
        // msgHeadingCountLabel is created first because getBalloonMsgHeadingCountTF passes its
        // text to the count field's focus listener.
        if (balloonViewPanel == null) {
            msgHeadingCountLabel = new JLabel();
            msgHeadingCountLabel.setBounds(new Rectangle(215, 40, 96, 21));
            msgHeadingCountLabel.setText("表示する文字数");
            balloonViewPanel = new JPanel();
            balloonViewPanel.setLayout(null);
            balloonViewPanel.setBounds(new Rectangle(9, 12, 439, 76));
            balloonViewPanel.setBorder(UIUtils.createTitledBorder("メッセージ受信時にバルーンに表示する追加のオプション"));
            balloonViewPanel.add(getIsBalloonUserIndicationCheckBox(), null);
            balloonViewPanel.add(getIsBalloonSealedViewCheckBox(), null);
            balloonViewPanel.add(getIsBalloonMsgHeadingViewCheckBox(), null);
            balloonViewPanel.add(getBalloonMsgHeadingCountTF(), null);
            balloonViewPanel.add(msgHeadingCountLabel, null);
        }
        return balloonViewPanel;
    }

    /**
     * This method initializes isBalloonMsgHeadingViewCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getIsBalloonMsgHeadingViewCheckBox() {
        // Enables the heading-count field only while headings are shown. The field's initial
        // enabled state comes from the saved setting in getBalloonMsgHeadingCountTF, because this
        // listener fires only on later changes.
        if (isBalloonMsgHeadingViewCheckBox == null) {
            isBalloonMsgHeadingViewCheckBox = new JCheckBox();
            isBalloonMsgHeadingViewCheckBox.setBounds(new Rectangle(190, 20, 176, 16));
            isBalloonMsgHeadingViewCheckBox.setText("メッセージの見出しを表示");
            isBalloonMsgHeadingViewCheckBox.setSelected(config.isBalloonMsgHeadingView());
            isBalloonMsgHeadingViewCheckBox.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    balloonMsgHeadingCountTF.setEnabled(isBalloonMsgHeadingViewCheckBox.isSelected());
                }

            });
        }
        return isBalloonMsgHeadingViewCheckBox;
    }

    /**
     * This method initializes trayOptPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getTrayOptPanel() {
        // Holds only the tray-blink checkbox and is added to the balloon tab only off macOS.
        if (trayOptPanel == null) {
            trayOptPanel = new JPanel();
            trayOptPanel.setLayout(null);
            trayOptPanel.setBounds(new Rectangle(9, 297, 439, 56));
            trayOptPanel.setBorder(UIUtils.createTitledBorder("メッセージ受信時のトレイアイコンの設定"));
            trayOptPanel.add(getIsTrayIconLightCheckBoxCheckBox(), null);
        }
        return trayOptPanel;
    }

    /**
     * This method initializes balloonDeleteHotkeyCb
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getBalloonDeleteHotkeyCb() {
        // Balloon-dismiss hotkey modifier, placed at y 60 in the basic hotkey sub-panel.
        if(balloonDeleteHotkeyCb == null){
            String modifier = HotKeyUtil.getModifier(config.getBalloonDeleteHotkey());
            balloonDeleteHotkeyCb = new JComboBox(HotKeyUtil.modifiers);
            balloonDeleteHotkeyCb.setBounds(new Rectangle(190, 60, 105, 21));
            balloonDeleteHotkeyCb.setSelectedItem(modifier);
        }
        return balloonDeleteHotkeyCb;
    }

    /**
     * This method initializes balloonDeleteHotkeyTf
     *
     * @return javax.swing.JTextField
     */
    private JTextField getBalloonDeleteHotkeyTf() {
        if(balloonDeleteHotkeyTf == null){
            String keyCode = HotKeyUtil.getKeyCode(config.getBalloonDeleteHotkey());
            balloonDeleteHotkeyTf = new JTextField();
            balloonDeleteHotkeyTf.setDocument(new LimitedDocument(1));
            balloonDeleteHotkeyTf.setBounds(new Rectangle(300, 60, 56, 21));
            balloonDeleteHotkeyTf.setText(keyCode);
        }
        return balloonDeleteHotkeyTf;
    }

    /**
     * This method initializes balloonMsgHeadingCountTF
     *
     * @return javax.swing.JTextField
     */
    private JTextField getBalloonMsgHeadingCountTF() {
        // Number of characters shown from the message heading. It starts disabled when headings
        // are off, but execute still parses and saves its value. The focus listener receives the
        // label text and "12".
        if (balloonMsgHeadingCountTF == null) {
            balloonMsgHeadingCountTF = new JTextField();
            balloonMsgHeadingCountTF.setBounds(new Rectangle(315, 40, 41, 21));
            balloonMsgHeadingCountTF.setHorizontalAlignment(JTextField.RIGHT);
            balloonMsgHeadingCountTF.setText("" + config.getBalloonMsgHeadingCount());
            balloonMsgHeadingCountTF.addFocusListener(new NumberFieldFocusListener(msgHeadingCountLabel.getText(), "12"));
            balloonMsgHeadingCountTF.setEnabled(config.isBalloonMsgHeadingView());
        }
        return balloonMsgHeadingCountTF;
    }
    /**
     * This method initializes fusenListHotkeyCb
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getFusenListHotkeyCb() {
        // Note-list hotkey modifier, the third row of the note sub-panel.
        if(fusenListHotkeyCb == null){
            String modifier = HotKeyUtil.getModifier(config.getFusenListHotkey());
            fusenListHotkeyCb = new JComboBox(HotKeyUtil.modifiers);
            fusenListHotkeyCb.setBounds(new Rectangle(190, 60, 105, 21));
            fusenListHotkeyCb.setSelectedItem(modifier);
        }
        return fusenListHotkeyCb;
    }

    /**
     * This method initializes fusenListHotkeyTf
     *
     * @return javax.swing.JTextField
     */
    private JTextField getFusenListHotkeyTf() {
        if(fusenListHotkeyTf == null){
            String keyCode = HotKeyUtil.getKeyCode(config.getFusenListHotkey());
            fusenListHotkeyTf = new JTextField();
            fusenListHotkeyTf.setDocument(new LimitedDocument(1));
            fusenListHotkeyTf.setBounds(new Rectangle(300, 60, 56, 21));
            fusenListHotkeyTf.setText(keyCode);
        }
        return fusenListHotkeyTf;
    }
    /**
     * This method initializes captureCreateFusenHotkeyCb
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getCaptureCreateFusenHotkeyCb() {
        // Capture-to-note hotkey modifier, the third row of the capture sub-panel.
        if(captureCreateFusenHotkeyCb == null){
            String modifier = HotKeyUtil.getModifier(config.getCaptureCreateFusenHotkey());
            captureCreateFusenHotkeyCb = new JComboBox(HotKeyUtil.modifiers);
            captureCreateFusenHotkeyCb.setBounds(new Rectangle(190, 60, 105, 21));
            captureCreateFusenHotkeyCb.setSelectedItem(modifier);
        }
        return captureCreateFusenHotkeyCb;
    }

    /**
     * This method initializes captureCreateFusenHotkeyTf
     *
     * @return javax.swing.JTextField
     */
    private JTextField getCaptureCreateFusenHotkeyTf() {
        if(captureCreateFusenHotkeyTf == null){
            String keyCode = HotKeyUtil.getKeyCode(config.getCaptureCreateFusenHotkey());
            captureCreateFusenHotkeyTf = new JTextField();
            captureCreateFusenHotkeyTf.setDocument(new LimitedDocument(1));
            captureCreateFusenHotkeyTf.setBounds(new Rectangle(300, 60, 56, 21));
            captureCreateFusenHotkeyTf.setText(keyCode);
        }
        return captureCreateFusenHotkeyTf;
    }

    /**
     * This method initializes hotkeyCapturePanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getHotkeyCapturePanel() {
        // Capture, capture-and-copy and capture-to-note pairs, each row a label, modifier combo
        // and key field.
        if (hotkeyCapturePanel == null) {
            hotkeyCapturePanel = new JPanel();
            hotkeyCapturePanel.setLayout(null);
            hotkeyCapturePanel.setBounds(new Rectangle(10, 290, 396, 91));
            hotkeyCapturePanel.setBorder(UIUtils.createTitledBorder("キャプチャ"));
            hotkeyCapturePanel.add(getCaptureHotkeyCb(), null);
            hotkeyCapturePanel.add(getCaptureHotkeyTf(), null);
            hotkeyCapturePanel.add(captureLb, null);
            hotkeyCapturePanel.add(captureCopyLb, null);
            hotkeyCapturePanel.add(getCaptureCopyHotkeyCb(), null);
            hotkeyCapturePanel.add(getCaptureCopyHotkeyTf(), null);
            hotkeyCapturePanel.add(captureCreateFusenLb, null);
            hotkeyCapturePanel.add(getCaptureCreateFusenHotkeyCb(), null);
            hotkeyCapturePanel.add(getCaptureCreateFusenHotkeyTf(), null);
        }
        return hotkeyCapturePanel;
    }

    /**
     * This method initializes hotkeyFusenPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getHotkeyFusenPanel() {
        // Clipboard-to-note, show or hide notes, and note-list pairs, laid out like the capture
        // group.
        if (hotkeyFusenPanel == null) {
            hotkeyFusenPanel = new JPanel();
            hotkeyFusenPanel.setLayout(null);
            hotkeyFusenPanel.setBounds(new Rectangle(10, 195, 396, 93));
            hotkeyFusenPanel.setBorder(UIUtils.createTitledBorder("付箋"));
            hotkeyFusenPanel.add(fusenLb, null);
            hotkeyFusenPanel.add(getFusenNewHotkeyCb(), null);
            hotkeyFusenPanel.add(getFusenNewHotkeyTf(), null);
            hotkeyFusenPanel.add(fusenToFrontLb, null);
            hotkeyFusenPanel.add(getFusenToFrontHotkeyCb(), null);
            hotkeyFusenPanel.add(getFusenToFrontHotkeyTf(), null);
            hotkeyFusenPanel.add(fusenListLb, null);
            hotkeyFusenPanel.add(getFusenListHotkeyCb(), null);
            hotkeyFusenPanel.add(getFusenListHotkeyTf(), null);
        }
        return hotkeyFusenPanel;
    }

    /**
     * This method initializes hotkeyBasicPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getHotkeyBasicPanel() {
        // Main-window toggle, log search and balloon-dismiss pairs. getMainActiveHotkeyCb and
        // getMainActiveHotkeyTf run only from here.
        if (hotkeyBasicPanel == null) {
            hotkeyBasicPanel = new JPanel();
            hotkeyBasicPanel.setLayout(null);
            hotkeyBasicPanel.setBorder(UIUtils.createTitledBorder("基本"));
            hotkeyBasicPanel.setBounds(new Rectangle(10, 5, 396, 91));
            hotkeyBasicPanel.add(mainWindowActiveLb, null);
            hotkeyBasicPanel.add(getMainActiveHotkeyCb(), null);
            hotkeyBasicPanel.add(getMainActiveHotkeyTf(), null);
            hotkeyBasicPanel.add(searchLogLb, null);
            hotkeyBasicPanel.add(getSearchLogHotkeyCb(), null);
            hotkeyBasicPanel.add(getSearchLogHotkeyTf(), null);
            hotkeyBasicPanel.add(balloonDeleteLb, null);
            hotkeyBasicPanel.add(getBalloonDeleteHotkeyCb(), null);
            hotkeyBasicPanel.add(getBalloonDeleteHotkeyTf(), null);
        }
        return hotkeyBasicPanel;
    }

    /**
     * Seeded from isConfirmSend and saved with setConfirmSend, as the first row of the messenger
     * option panel.
     */
    private JCheckBox getIsConfirmSendCheckBox(){
        if(isConfirmSendCheckBox == null){
            isConfirmSendCheckBox = new JCheckBox();
            isConfirmSendCheckBox.setText("メッセンジャー送信時確認を行う");
            isConfirmSendCheckBox.setSelected(config.isConfirmSend());
        }
        return isConfirmSendCheckBox;
    }

    /**
     * This method initializes confirmDetailVersionCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getConfirmDetailVersionCheckBox() {
        // Its enabled state is changed only by the listener on the version-check box, and that
        // listener clears it whenever the version check is turned off.
        if (confirmDetailVersionCheckBox == null) {
            confirmDetailVersionCheckBox = new JCheckBox();
            confirmDetailVersionCheckBox.setText("詳細なバージョンアップも確認");
            confirmDetailVersionCheckBox.setPreferredSize(new Dimension(163, 20));
            confirmDetailVersionCheckBox.setSelected(config.isConfirmDetailVersion());
        }
        return confirmDetailVersionCheckBox;
    }

    /**
     * This method initializes enableUTF8CheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getEnableUTF8CheckBox() {
        // Selecting the box shows the tooltip text as a plain message: "<html>" is removed and
        // each "<br>" becomes a newline, so the tooltip and the message share one string.
        // Deselecting shows nothing.
        if (enableUTF8CheckBox == null) {
            enableUTF8CheckBox = new JCheckBox();
            enableUTF8CheckBox.setText("送信時にUTF-8を使用（※受信側は自動判定）");
            enableUTF8CheckBox.setSelected(config.isEnableUTF8());
            final String msg = "<html>・「送信時にUTF-8を使用」にチェックをすると<br>　送信メッセージとログファイルの文字コードがUTF-8になります。<br>　多言語のメッセージを送信する場合のみチェックしてください。<br><br>・受信側は相手ユーザのUTF-8オプションを判定し、<br>　送信・受信の文字コードを決定します。<br>　つまり、多言語のメッセージを送信するユーザのみがこのチェックを<br>　行います。";
            enableUTF8CheckBox.setToolTipText(msg);

            enableUTF8CheckBox.addItemListener(new java.awt.event.ItemListener() {
                public void itemStateChanged(java.awt.event.ItemEvent e) {
                    if(e.getStateChange() == ItemEvent.SELECTED){
                        String replacedMsg = StringUtil.replace(msg, "<html>", "");
                        replacedMsg = StringUtil.replace(replacedMsg, "<br>", "\n");
                        MsgDialog.showInfoMessage(replacedMsg);
                    }
                }
            });

        }
        return enableUTF8CheckBox;
    }

    /**
     * This method initializes logEditorTextField
     *
     * @return javax.swing.JTextField
     */
    private JTextField getLogEditorTextField() {
        // Log editor path, filled from config at construction and saved as typed without any
        // check.
        if (logEditorTextField == null) {
            logEditorTextField = new JTextField(config.getLogEditor());
            logEditorTextField.setBounds(new java.awt.Rectangle(117, 66, 238, 20));
        }
        return logEditorTextField;
    }

    /**
     * This method initializes logEditorButton
     *
     * @return javax.swing.JButton
     */
    private JButton getLogEditorButton() {
        // The browse button passes logEditorTextField, no parent and the extension filter "exe" to
        // ChooserUtil.selectedFile.
        if (logEditorButton == null) {
            logEditorButton = new JButton();
            logEditorButton.setBounds(new java.awt.Rectangle(360, 66, 76, 21));
            logEditorButton.setText("参照...");
            logEditorButton.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {
                    ChooserUtil.selectedFile(logEditorTextField, null, "exe");
                }
            });
        }
        return logEditorButton;
    }

    /**
     * This method initializes dialUpCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getDialUpCheckBox() {
        // Seeded from isDialUp and saved with setDialUp; it sits under the broadcast address list.
        if (dialUpCheckBox == null) {
            dialUpCheckBox = new JCheckBox();
            dialUpCheckBox.setSelected(config.isDialUp());
            dialUpCheckBox.setBounds(new Rectangle(13, 113, 185, 21));
            dialUpCheckBox.setText("DialUp接続");
        }
        return dialUpCheckBox;
    }

    /**
     * This method initializes serverPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getServerPanel() {
        // Built only outside server mode. testConnetctLabel starts empty and shows the result of
        // the last connection test.
        if (serverPanel == null) {
            testConnetctLabel = new JLabel();
            testConnetctLabel.setBounds(new Rectangle(165, 55, 256, 19));
            serverAddressLabel = new JLabel();
            serverAddressLabel.setBounds(new Rectangle(15, 25, 99, 21));
            serverAddressLabel.setText("サーバ：");
            serverPanel = new JPanel();
            serverPanel.setLayout(null);
            serverPanel.setBounds(new java.awt.Rectangle(10, 125, 432, 82));
            serverPanel.setBorder(UIUtils.createTitledBorder("CAMServerへの接続設定"));
            serverPanel.add(serverAddressLabel, null);
            serverPanel.add(getServerAddressTextField(), null);
            serverPanel.add(getTestServerConnectButton(), null);
            serverPanel.add(testConnetctLabel, null);
            HelpIconLabel serverAddrHelpLabel = new HelpIconLabel("サーバはIPアドレス、ホスト名、DNS名が指定可能です。");
            serverAddrHelpLabel.setHorizontalAlignment(SwingConstants.CENTER);
            serverAddrHelpLabel.setBounds(new Rectangle(60, 23, 26, 26));
            serverPanel.add(serverAddrHelpLabel,null);
        }
        return serverPanel;
    }

    /**
     * This method initializes serverAddressTextField
     *
     * @return javax.swing.JTextField
     */
    private JTextField getServerAddressTextField() {
        // Shows the saved server address. Execute saves the text as typed, and the test button
        // reads it without trimming.
        if (serverAddressTextField == null) {
            serverAddressTextField = new JTextField();
            serverAddressTextField.setBounds(new java.awt.Rectangle(120, 25, 131, 21));
            serverAddressTextField.setFont(CAMConst.defaultFont);
            serverAddressTextField.setText(config.getServerAddress());
        }
        return serverAddressTextField;
    }

    /**
     * This method initializes testServerConnectButton
     *
     * @return javax.swing.JButton
     */
    private JButton getTestServerConnectButton() {
        if (testServerConnectButton == null) {
            testServerConnectButton = new JButton();
            testServerConnectButton.setBounds(new java.awt.Rectangle(265, 25, 100, 23));
            testServerConnectButton.setText("接続テスト");
            testServerConnectButton.setFont(CAMConst.defaultFont12);
            testServerConnectButton.addActionListener(new java.awt.event.ActionListener() {

                // An empty address stops the test at once. Otherwise the test runs on a new
                // thread, so the packet exchange and the UDPServer.entrySleep call happen off the
                // event dispatch thread.
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    if(!StringUtil.isExist(serverAddressTextField)){
                        MsgDialog.showInfoMessage("CAMServerのアドレスが指定されていません。");
                        return;
                    }
                    new Thread(){
                        public void run(){
                            testConnetctLabel.setText("接続テスト確認中...");
                            String msg = "";
                            String addr = serverAddressTextField.getText();

                            // Sets UserManager.isServerConnectTest while the test runs and clears
                            // it at the end on both branches. The sequence sends a delete notice
                            // to the typed address, forgets any known server, calls sendPacket
                            // with 1L, waits, and then asks UserManager whether a server is
                            // available.
                            UserManager.isServerConnectTest = true;
                            UDPServer.sendDeleteComplete(addr);
                            UserManager.deleteServer();
                            UDPServer.sendPacket(addr, 1L);
                            UDPServer.entrySleep();
                            if(UserManager.isServerAvailable()){
                                msg = "⇒CAMServerを認識しました。";
                            }else{
                                msg = "⇒ CAMServerを認識できません。";
                                MsgDialog.showInfoMessage(
                                        "「" + addr + "」ではCAMServerを認識できません。\n" +
                                        "以下確認してください。\n" +
                                        "・CAMServerは起動されていますか？\n" +
                                        "・CAMServerのIPアドレスは正しく入力されましたか？\n" +
                                        "・CAMServerへはネットワーク上通信が可能ですか？");
                                // On failure the field is cleared and, when a server address was
                                // saved before, restored to it. A separate thread then sends the
                                // same packet to the saved address after a one-second pause, so
                                // the earlier server is contacted again.
                                serverAddressTextField.setText("");
                                if(StringUtil.isExist(config.getServerAddress())){
                                    // 元に戻す
                                    serverAddressTextField.setText(config.getServerAddress());
                                    new Thread(){
                                        public void run() {
                                            RuntimeUtils.sleepSec(1);
                                            UDPServer.sendPacket(config.getServerAddress(), 1L);
                                        }
                                    }.start();
                                }
                            }
                            testConnetctLabel.setText(msg);
                            UserManager.isServerConnectTest = false;
                        }
                    }.start();
                }
            });
        }
        return testServerConnectButton;
    }

    /**
     * This method initializes netwarkBasicPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getNetwarkBasicPanel() {
        // The bind address and port row with the restart note; its labels come from
        // getNetworkPanel.
        if (netwarkBasicPanel == null) {
            netwarkBasicPanel = new JPanel();
            netwarkBasicPanel.setLayout(null);
            netwarkBasicPanel.setBorder(UIUtils.createTitledBorder("基本設定"));
            netwarkBasicPanel.setBounds(new java.awt.Rectangle(10, 10, 432, 101));
            netwarkBasicPanel.add(jLabel3, null);
            netwarkBasicPanel.add(bindAddressLabel, null);
            netwarkBasicPanel.add(getBindAdressTextField(), null);
            netwarkBasicPanel.add(portLabel, null);
            netwarkBasicPanel.add(getPortTextField(), null);
        }
        return netwarkBasicPanel;
    }

    /**
     * This method initializes performancePanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getPerformancePanel() {
        // Windows-only tab. The comment label says that checking each item saves memory, and two
        // of its three boxes are the negation of a config flag.
        if (performancePanel == null) {
            performanceCommentLabel = new JLabel();
            performanceCommentLabel.setBounds(new Rectangle(20, 10, 409, 21));
            performanceCommentLabel.setText("各項目チェックするとメモリを節約します。「詳しくはこちら」を参照してください。");
            performanceCommentLabel.setFont(CAMConst.commentFont);
            performancePanel = new JPanel();
            performancePanel.setLayout(null);
            performancePanel.add(getTryMemoryCheckBox(), null);
            performancePanel.add(getNotEncryptCheckBox(), null);
            performancePanel.add(performanceCommentLabel, null);
            performancePanel.add(getShowImageFileCheckBox(), null);
        }
        return performancePanel;
    }

    /**
     * This method initializes releaseMemoryWhenTrayCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getTryMemoryCheckBox() {
        // Seeded directly from isReleaseMemoryWhenTray and saved directly, unlike the two inverted
        // boxes beside it.
        if (releaseMemoryWhenTrayCheckBox == null) {
            releaseMemoryWhenTrayCheckBox = new JCheckBox();
            releaseMemoryWhenTrayCheckBox.setSelected(config.isReleaseMemoryWhenTray());
            releaseMemoryWhenTrayCheckBox.setBounds(new Rectangle(24, 42, 308, 21));
            releaseMemoryWhenTrayCheckBox.setText("トレイに格納する時に物理メモリから退避する");
        }
        return releaseMemoryWhenTrayCheckBox;
    }

    /**
     * This method initializes notEncryptCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getNotEncryptCheckBox() {
        // Shows the inverse of config.isEncrypt. When the box is cleared, which means encryption
        // on, IPMessenger.createGenerateKeyPair runs at once, before any save; checking the box
        // triggers nothing.
        if (notEncryptCheckBox == null) {
            notEncryptCheckBox = new JCheckBox();
            notEncryptCheckBox.setSelected(!config.isEncrypt());
            notEncryptCheckBox.setBounds(new Rectangle(24, 93, 311, 19));
            notEncryptCheckBox.setText("メッセージを暗号化しない");
            notEncryptCheckBox.addItemListener(new ItemListener(){
                public void itemStateChanged(ItemEvent e) {
                    if(e.getStateChange() != ItemEvent.SELECTED){
                        IPMessenger.createGenerateKeyPair();
                    }
                }});
        }
        return notEncryptCheckBox;
    }

    /**
     * This method initializes showImageFileCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getShowImageFileCheckBox() {
        // Shows the inverse of config.isShowImageFile, and execute stores the inverse again, so
        // checked means captured images are not shown.
        if (showImageFileCheckBox == null) {
            showImageFileCheckBox = new JCheckBox();
            showImageFileCheckBox.setBounds(new Rectangle(24, 69, 311, 16));
            showImageFileCheckBox.setText("メッセージペインにキャプチャした画像を表示しない");
            showImageFileCheckBox.setSelected(!config.isShowImageFile());
        }
        return showImageFileCheckBox;
    }

    /**
     * This method initializes hotkeyCalendarPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getHotkeyCalendarPanel() {
        // Clipboard-to-schedule, calendar and schedule-list pairs at y offsets 20, 40 and 60, laid
        // out like the other hotkey groups.
        if (hotkeyCalendarPanel == null) {
            listCalLb = new JLabel();
            listCalLb.setBounds(new Rectangle(15, 60, 151, 21));
            listCalLb.setText("スケジュール一覧表示");
            simpleCalLb = new JLabel();
            simpleCalLb.setBounds(new Rectangle(15, 40, 151, 21));
            simpleCalLb.setText("カレンダー表示");
            createNewCalb = new JLabel();
            createNewCalb.setBounds(new Rectangle(15, 20, 171, 21));
            createNewCalb.setText("ｸﾘｯﾌﾟﾎﾞｰﾄﾞからｽｹｼﾞｭｰﾙ追加");
            hotkeyCalendarPanel = new JPanel();
            hotkeyCalendarPanel.setLayout(null);
            hotkeyCalendarPanel.setBounds(new Rectangle(10, 100, 396, 91));
            hotkeyCalendarPanel.setBorder(UIUtils.createTitledBorder("カレンダー"));
            hotkeyCalendarPanel.add(createNewCalb, null);
            hotkeyCalendarPanel.add(getCreateNewCalCb(), null);
            hotkeyCalendarPanel.add(getCreateNewCalHotkeyTf(), null);
            hotkeyCalendarPanel.add(simpleCalLb, null);
            hotkeyCalendarPanel.add(getSimpleCalHotkeyCb(), null);
            hotkeyCalendarPanel.add(getSimpleCalHotkeyTf(), null);
            hotkeyCalendarPanel.add(listCalLb, null);
            hotkeyCalendarPanel.add(getListCalHotkeyCb(), null);
            hotkeyCalendarPanel.add(getListCalHotkeyTf(), null);
        }
        return hotkeyCalendarPanel;
    }

    /**
     * This method initializes createNewCalHotkeyCb
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getCreateNewCalCb() {
        // Calendar hotkeys follow the same parse-once pattern; the combo is seeded with
        // HotKeyUtil.getModifier of the stored value.
        if(createNewCalHotkeyCb == null){
            String modifier = HotKeyUtil.getModifier(config.getCreateNewCalHotkey());
            createNewCalHotkeyCb = new JComboBox(HotKeyUtil.modifiers);
            createNewCalHotkeyCb.setBounds(new Rectangle(190, 20, 105, 21));
            createNewCalHotkeyCb.setSelectedItem(modifier);
        }
        return createNewCalHotkeyCb;
    }

    /**
     * This method initializes createNewCalHotkeyTf
     *
     * @return javax.swing.JTextField
     */
    private JTextField getCreateNewCalHotkeyTf() {
        // The limit-1 document is set after setBounds but before setText, so the stored key still
        // goes through the limited document.
        if(createNewCalHotkeyTf == null){
            createNewCalHotkeyTf = new JTextField();
            createNewCalHotkeyTf.setBounds(new Rectangle(300, 20, 56, 21));
            createNewCalHotkeyTf.setDocument(new LimitedDocument(1));
            createNewCalHotkeyTf.setText(HotKeyUtil.getKeyCode(config.getCreateNewCalHotkey()));
        }
        return createNewCalHotkeyTf;
    }

    /**
     * This method initializes simpleCalHotkeyCb
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getSimpleCalHotkeyCb() {
        if(simpleCalHotkeyCb == null){
            simpleCalHotkeyCb = new JComboBox(HotKeyUtil.modifiers);
            simpleCalHotkeyCb.setBounds(new Rectangle(190, 40, 105, 21));
            simpleCalHotkeyCb.setSelectedItem(HotKeyUtil.getModifier(config.getSimpleCalHotkey()));
        }
        return simpleCalHotkeyCb;
    }

    /**
     * This method initializes simpleCalHotkeyTf
     *
     * @return javax.swing.JTextField
     */
    private JTextField getSimpleCalHotkeyTf() {
        if(simpleCalHotkeyTf == null){
            simpleCalHotkeyTf = new JTextField();
            simpleCalHotkeyTf.setBounds(new Rectangle(300, 40, 56, 21));
            simpleCalHotkeyTf.setDocument(new LimitedDocument(1));
            simpleCalHotkeyTf.setText(HotKeyUtil.getKeyCode(config.getSimpleCalHotkey()));
        }
        return simpleCalHotkeyTf;
    }

    /**
     * This method initializes listCalHotkeyCb
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getListCalHotkeyCb() {
        if(listCalHotkeyCb == null){
            listCalHotkeyCb = new JComboBox(HotKeyUtil.modifiers);
            listCalHotkeyCb.setBounds(new Rectangle(190, 60, 105, 21));
            listCalHotkeyCb.setSelectedItem(HotKeyUtil.getModifier(config.getListCalHotkey()));
        }
        return listCalHotkeyCb;
    }

    /**
     * This method initializes listCalHotkeyTf
     *
     * @return javax.swing.JTextField
     */
    private JTextField getListCalHotkeyTf() {
        if(listCalHotkeyTf == null){
            listCalHotkeyTf = new JTextField();
            listCalHotkeyTf.setBounds(new Rectangle(300, 60, 56, 21));
            listCalHotkeyTf.setDocument(new LimitedDocument(1));
            listCalHotkeyTf.setText(HotKeyUtil.getKeyCode(config.getListCalHotkey()));
        }
        return listCalHotkeyTf;
    }

    /**
     * This method initializes userAddInfoScrollPane
     *
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getUserAddInfoScrollPane() {
        // The horizontal scroll bar is never shown; vertical scrolling follows the default policy.
        if (userAddInfoScrollPane == null) {
            userAddInfoScrollPane = new JScrollPane();
            userAddInfoScrollPane.setBounds(new Rectangle(15, 19, 358, 70));
            userAddInfoScrollPane.setViewportView(getUserAddInfoEditorPane());
            userAddInfoScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        }
        return userAddInfoScrollPane;
    }

    /**
     * This method initializes userAddInfoEditorPane
     *
     * @return javax.swing.JEditorPane
     */
    private JEditorPane getUserAddInfoEditorPane() {
        // Free text shown to other users; it is saved as is with setUserAdditionInfo.
        if (userAddInfoEditorPane == null) {
            userAddInfoEditorPane = new JEditorPane();
            userAddInfoEditorPane.setText(config.getUserAdditionInfo());
        }
        return userAddInfoEditorPane;
    }

    /**
     * This method initializes userPhotoButton
     *
     * @return javax.swing.JButton
     */
    private JButton getUserPhotoButton() {
        // Lets the user pick a JPEG or PNG through ChooserUtil with a throwaway text field, then
        // hides this dialog while PhotoCapture runs with that path. The CompleteListener shows the
        // dialog again in every case, and a null image changes nothing.
        if (userPhotoButton == null) {
            userPhotoButton = new JButton();
            userPhotoButton.setText("設定");
            userPhotoButton.setFont(CAMConst.defaultFont12);
            userPhotoButton.setBounds(new Rectangle(210, 135, 56, 21));
            userPhotoButton.addActionListener(new ActionListener(

            ){

                public void actionPerformed(java.awt.event.ActionEvent e) {
                    String path = ChooserUtil
                            .selectedFile(new JTextField(), null, "jpeg|jpg|png");
                    if (path != null) {
                        PhotoCapture.CompleteListener action = new PhotoCapture.CompleteListener(
                        ){

                            public void onComplete(BufferedImage selectImage) {
                                if (selectImage == null) {
                                    setVisible(true);
                                    return;
                                }
                                userPhotoLabel.setText("");
                                userPhotoDelButton.setVisible(true);

                                // The image goes through ImageUtil.getBufferedImage with "150" and
                                // is then written as PNG to the current photo path and as JPEG to
                                // the older path. config gets the new path and rebuilds its photo
                                // data, and the user's own photo and thumbnail are refreshed later
                                // through RuntimeUtils.runLater.
                                selectImage = ImageUtil.getBufferedImage(selectImage, "150", Main.getInstance());

                                String savePath = Main.getInstance().getMyPhotoPath();
                                config.setUserPhotoFile(savePath);
                                ImageUtil.writePng(selectImage, savePath, false);
                                // 旧パスにもjpgで保存
                                ImageUtil.writeJpeg(selectImage, Main.getInstance().getMyPhotoPathOld());

                                String imgPath = ImageRegistry.getImageTag(new File(savePath));
                                userPhotoLabel.setText("<html>" + imgPath);

                                config.createUserPhotoData();
                                RuntimeUtils.runLater(new Runnable() {
                                    public void run() {
                                        // 自分の画像を設定
                                        UIUtils.makeUserPhotoData(UserManager
                                                .currentUserId(), config
                                                .refUserPhotoData());
                                        UIUtils.makeUserThumbnail(UserManager.currentUserId());
                                    }
                                }, 1);
                                setVisible(true);
                            }
                        };
                        // This dialog is hidden before the capture window opens. That window is
                        // packed, shown, centered on this dialog and then repositioned by
                        // ComponentUtil.setLocation.
                        setVisible(false);
                        PhotoCapture paint = new PhotoCapture(path, action);
                        paint.requestFocusInWindow();
                        paint.pack();
                        paint.setVisible(true);
                        paint.setLocationRelativeTo(ApplicationConfigDialog.this);
                        ComponentUtil.setLocation(paint);
                    }
                }
            });
        }
        return userPhotoButton;
    }

    /**
     * This method initializes userPhotoDelButton
     *
     * @return javax.swing.JButton
     */
    private JButton getUserPhotoDelButton() {
        // Clearing empties the label and the config photo path and rebuilds the photo data. The
        // button starts visible only when a photo path is saved, and the photo button shows it
        // after a successful pick.
        if (userPhotoDelButton == null) {
            userPhotoDelButton = new JButton();
            userPhotoDelButton.setText("取り消し");
            userPhotoDelButton.setFont(CAMConst.defaultFont12);
            userPhotoDelButton.setBounds(new Rectangle(285, 135, 100, 21));
            userPhotoDelButton.addActionListener(new java.awt.event.ActionListener( )
            {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    userPhotoLabel.setText("");
                    config.setUserPhotoFile("");
                    config.createUserPhotoData();
                }
            });
            userPhotoDelButton.setVisible(StringUtil.isExist(config.getUserPhotoFile()));
        }
        return userPhotoDelButton;
    }

    /**
     * This method initializes userBasePanel
     *
     * @return javax.swing.JPanel
     */
    public JPanel getUserBasePanel(boolean showEmail) {
        // Public and parameterised so the user block can be built with or without the e-mail row.
        // This dialog passes true, and executeButtonPerformed depends on that because it reads
        // emailTextField and dispacheEmailCheckBox. emailLabel is created before getEmailTextField
        // reads its text.
        if (userBasePanel == null) {
            emailHelpLabel = new HelpIconLabel("Emailアドレスを設定し [オフライン転送] にチェックをすると、\n自分がオフラインの時に受信したメッセージをEmailで受信できます。\n\n※転送可能なEmailアドレスまたはドメインは管理者がCAMServer上で管理します。\n※詳細URL http://app-help.example/blog-entry-138.html");
            emailHelpLabel.setBounds(new java.awt.Rectangle(61,94,26,24));
            emailLabel = new JLabel();
            emailLabel.setBounds(new Rectangle(16, 96, 89, 21));
            emailLabel.setText("Email：");
            userBasePanel = new JPanel();
            userBasePanel.setBorder(UIUtils.createTitledBorder("ユーザ基本情報"));
            userBasePanel.setLayout(null);
            userBasePanel.setBounds(new Rectangle(16, 16, 454, 130));
            jLabel4 = new JLabel();
            jLabel4.setText("ユーザ表示形式：");
            jLabel4.setBounds(new Rectangle(15, 70, 91, 21));
            jLabel4.setToolTipText("メッセンジャーやチャットのツリー上で表示するユーザの形式を選択します。");
            gropuNameLabel = new JLabel();
            gropuNameLabel.setText("グループ名：");
            gropuNameLabel.setBounds(new Rectangle(15, 45, 91, 21));
            userNameLabel = new JLabel();
            userNameLabel.setText("ユーザ名：");
            userNameLabel.setBounds(new Rectangle(15, 17, 91, 22));
            userBasePanel.add(userNameLabel, null);
            userBasePanel.add(getUserNameField(), null);
            userBasePanel.add(gropuNameLabel, null);
            userBasePanel.add(getGroupComboBox(), null);
            userBasePanel.add(jLabel4, null);
            userBasePanel.add(getUserToStringTypeComboBox(), null);
            if(showEmail){
                userBasePanel.add(emailLabel, null);
                userBasePanel.add(getEmailTextField(), null);
                userBasePanel.add(getDispacheEmailCheckBox(), null);
                userBasePanel.add(emailHelpLabel, null);
            }
        }
        return userBasePanel;
    }

    /**
     * This method initializes userEtcPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getUserEtcPanel() {
        // Holds the free-text info pane and its help icon below the photo block.
        if (userEtcPanel == null) {
            userEtcPanel = new JPanel();
            userEtcPanel.setBorder(UIUtils.createTitledBorder("その他の情報"));
            userEtcPanel.setLayout(null);
            userEtcPanel.setBounds(new java.awt.Rectangle(16, 345, 453, 98));
            userEtcPanel.add(getUserAddInfoScrollPane(), null);
            userEtcPanel.add(userAddInfoLabel, null);
        }
        return userEtcPanel;
    }

    /**
     * This method initializes userPhotoPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getUserPhotoPanel() {
        // Holds the photo set and clear buttons, the preview label created in getUserInfoPanel,
        // and a help icon.
        if (userPhotoPanel == null) {
            photoHelpLabel = new HelpIconLabel("・自分の写真やアバターを画像ファイル(PNG・JPEGなど)で指定する\n" +
            		"・ここで設定した画像は相手ユーザへ表示される\n" +
            		"・相手ユーザの視認性向上のため設定する事を推奨\n" +
            		"・フリーで似顔を作成出来るサイト http://designalikie.com/charatore/");
            photoHelpLabel.setBounds(new java.awt.Rectangle(405,135,31,20));
            userPhotoPanel = new JPanel();
            userPhotoPanel.setBorder(UIUtils.createTitledBorder("自分の写真やアバター"));
            userPhotoPanel.setLayout(null);
            userPhotoPanel.setBounds(new Rectangle(15, 157, 454, 181));
            userPhotoPanel.add(getUserPhotoButton(), null);
            userPhotoPanel.add(getUserPhotoDelButton(), null);
            userPhotoPanel.add(userPhotoLabel, null);
            userPhotoPanel.add(photoHelpLabel, null);
        }
        return userPhotoPanel;
    }

    /**
     * This method initializes isWindowCloseTaskBarCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getIsWindowCloseTaskBarCheckBox() {
        // Built only off macOS. Per its tooltip, Esc or the hide hotkey also removes the window
        // from the taskbar when this is checked.
        if (isWindowCloseTaskBarCheckBox == null) {
            isWindowCloseTaskBarCheckBox = new JCheckBox();
            isWindowCloseTaskBarCheckBox.setToolTipText("Escキー、ホットキーの非表示操作でタスクバーから消すかどうか");
            isWindowCloseTaskBarCheckBox.setSelected(config.isRemoveTaskBarByWindowClose());
            isWindowCloseTaskBarCheckBox.setText("ウィンドウ非表示操作(Esc、ホットキー非表示)はタスクバーから消す");
        }
        return isWindowCloseTaskBarCheckBox;
    }

    /**
     * This method initializes showSplashCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getShowSplashCheckBox() {
        // The initial state comes from the cam.showSplash system property, which defaults to
        // "false", while the save writes the choice to the ini file under the same key.
        if (showSplashCheckBox == null) {
            showSplashCheckBox = new JCheckBox();
            String showSplash = System.getProperty("cam.showSplash", "false");
            showSplashCheckBox.setSelected("true".equals(showSplash));
            showSplashCheckBox.setText("起動時にスプラッシュウィンドウを表示");
        }
        return showSplashCheckBox;
    }

    /**
     * This method initializes enabledLogWriteCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getEnabledLogWriteCheckBox() {
        // Seeded from isEnabledLogWrite and saved with setEnabledLogWrite; it turns writing
        // messenger and chat logs to files on or off.
        if (enabledLogWriteCheckBox == null) {
            enabledLogWriteCheckBox = new JCheckBox();
            enabledLogWriteCheckBox.setSelected(config.isEnabledLogWrite());
            enabledLogWriteCheckBox.setBounds(new java.awt.Rectangle(9,18,308,19));
            enabledLogWriteCheckBox.setText("メッセンジャーやチャットのログはファイルに記録する");
        }
        return enabledLogWriteCheckBox;
    }

    /**
     * This method initializes msgChatOptionPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getMsgChatOptionPanel() {
        // Like getAppPanel, it passes its own getter to BoxLayout, and the getter returns the
        // panel assigned just above.
        if (msgChatOptionPanel == null) {
            msgChatOptionPanel = new JPanel();
            msgChatOptionPanel.setLayout(new BoxLayout(getMsgChatOptionPanel(), BoxLayout.Y_AXIS));
            msgChatOptionPanel.setBounds(new Rectangle(15, 12, 425, 135));
            msgChatOptionPanel.setBorder(UIUtils.createTitledBorder("オプション設定"));
            msgChatOptionPanel.add(getIsConfirmSendCheckBox(), null);
            msgChatOptionPanel.add(getgetIsMsgSealedLetterCB(), null);
            msgChatOptionPanel.add(getIsChatSealedLetterCB(), null);
            msgChatOptionPanel.add(getWriteOneLineOnMessageClose(), null);
        }
        return msgChatOptionPanel;
    }

    /**
     * This method initializes windowOpaquePanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getWindowOpaquePanel() {
        // A left-aligned FlowLayout with horizontal gaps of 10 and vertical gaps of 2 puts the
        // checkbox and button side by side inside the panel's fixed bounds.
        if (windowOpaquePanel == null) {
            FlowLayout flowLayout = new FlowLayout();
            flowLayout.setAlignment(FlowLayout.LEFT);
            flowLayout.setHgap(10);
            flowLayout.setVgap(2);
            windowOpaquePanel = new JPanel();
            windowOpaquePanel.setLayout(flowLayout);
            windowOpaquePanel.setBounds(new Rectangle(9, 93, 436, 61));
            windowOpaquePanel.setBorder(UIUtils.createTitledBorder("半透明の設定"));
            windowOpaquePanel.add(getWindowOpaqueCheckBox(), null);
            windowOpaquePanel.add(getWindowOpaqueButton(), null);
        }
        return windowOpaquePanel;
    }

    /**
     * This method initializes windowOpaqueCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getWindowOpaqueCheckBox() {
        // A translucency value of -1 means off. Changes here are stored at once with
        // BalloonConfig.store(), not on execute: selecting sets 0.7 and enables the tuning button,
        // and clearing sets -1. When RuntimeUtil.confirmAndShowInfoJava16Above returns false, the
        // box is unchecked, the button is disabled and nothing is stored.
        if (windowOpaqueCheckBox == null) {
            windowOpaqueCheckBox = new JCheckBox();
            windowOpaqueCheckBox.setSelected(balConfig.getWindowOpaque() != -1f);
            windowOpaqueCheckBox.setPreferredSize(new Dimension(200, 21));
            windowOpaqueCheckBox.setText("バルーンを半透明で表示する");
            windowOpaqueCheckBox.addItemListener(new ItemListener(){
                public void itemStateChanged(ItemEvent e) {
                    if (RuntimeUtil.confirmAndShowInfoJava16Above()) {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            windowOpaqueButton.setEnabled(true);
                            balConfig.setWindowOpaque(0.7f);
                        } else {
                            windowOpaqueButton.setEnabled(false);
                            balConfig.setWindowOpaque(-1f);
                        }
                        BalloonConfig.store();
                    } else {
                        windowOpaqueCheckBox.setSelected(false);
                        windowOpaqueButton.setEnabled(false);
                    }
                }});
        }
        return windowOpaqueCheckBox;
    }

    /**
     * This method initializes windowOpaqueButton
     *
     * @return javax.swing.JButton
     */
    private JButton getWindowOpaqueButton() {
        // Starts enabled only when a translucency value other than -1 is stored.
        if (windowOpaqueButton == null) {
            windowOpaqueButton = new JButton();
            windowOpaqueButton.setEnabled(balConfig.getWindowOpaque() != -1f);
            windowOpaqueButton.setPreferredSize(new Dimension(103, 19));
            windowOpaqueButton.setPreferredSize(new Dimension(123, 18));
            windowOpaqueButton.setText("半透明の設定");
            windowOpaqueButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    // Maps the off value -1 to fully opaque 1.0 for editing and maps it back
                    // afterwards. A stored -1 is offered as 1.0; if the user keeps 1.0, -1 is
                    // stored again, while 0.8 is stored as 0.8. A sample balloon is opened for
                    // ComponentUtil.configWindowOpaque and disposed after the value is stored.
                    float windowOpaque = balConfig.getWindowOpaque();
                    if (windowOpaque == -1f) {
                        windowOpaque = 1.0f;
                    }
                    BalloonView view = BalloonView.showMsgBallon("半透明の設定", "半透明の設定をしてください。",
                            null);
                    windowOpaque = ComponentUtil.configWindowOpaque(view,  windowOpaque);
                    if (windowOpaque == 1.0f) {
                        windowOpaque = -1.0f;
                    }
                    balConfig.setWindowOpaque(windowOpaque);
                    BalloonConfig.store();
                    view.dispose();
                }});
        }
        return windowOpaqueButton;
    }

	/**
	 * Shows the saved address. The focus listener receives the label text, false, an empty string
	 * and the cancelButton inherited from CommonDialog.
	 */
	private JTextField getEmailTextField(){
		if(emailTextField == null){
			emailTextField = new JTextField(config.getEmail());
			emailTextField.setBounds(new java.awt.Rectangle(109,96,201,22));
			emailTextField.addFocusListener(new EmailAddressFieldFocusListener(emailLabel.getText(), false, "", cancelButton));
		}
		return emailTextField;
	}
	/**
	 * Only a new check is verified here; unchecking returns at once and is sent to the server on
	 * save as operation type "1". A check is undone when RuntimeUtil.isServerAvailableShowInfo
	 * fails for the version string given, or when the e-mail field is empty.
	 */
	private JCheckBox getDispacheEmailCheckBox(){
		if(dispacheEmailCheckBox == null){
			dispacheEmailCheckBox = new JCheckBox();
			dispacheEmailCheckBox.setBounds(new java.awt.Rectangle(321,95,129,23));
			dispacheEmailCheckBox.setText("オフライン転送");
            dispacheEmailCheckBox.setSelected(config.isDispatchableEmail());
            dispacheEmailCheckBox.addItemListener(new ItemListener(){
				public void itemStateChanged(ItemEvent e) {
					if(e.getStateChange() != ItemEvent.SELECTED){
						return;
					}
                    if (!RuntimeUtil.isServerAvailableShowInfo("2.57.00")) {
                    	dispacheEmailCheckBox.setSelected(false);
                    	return;
                    }


					if(!StringUtil.isExist(emailTextField)){
						dispacheEmailCheckBox.setSelected(false);
						MsgDialog.showInfoMessage(dispacheEmailCheckBox, "Emailが設定されていません");
						return;
					}
					String email = emailTextField.getText().trim();

					// Asks the server about the trimmed address with operation type "2". A reply
					// of "4" unchecks the box and explains that the address is barred from
					// forwarding; any other reply leaves the box checked until the save registers
					// it.
					DispatchableEmailRegistRemoteAction.RemoteDispatchableEmailRegister register = new DispatchableEmailRegistRemoteAction.RemoteDispatchableEmailRegister();
					register.addProperties("ope_type", "2");
					register.addProperties("email", email);
					String ret = register.send(config.getServerAddress());
					if("4".equals(ret)){
						dispacheEmailCheckBox.setSelected(false);
						MsgDialog.showErrorMessage(dispacheEmailCheckBox, "Emailに設定したアドレス " + email + " は、" +
								"\nEmailで転送できないよう制限されています。" +
								"\n\n転送可能なEmailは管理者に確認してください。");
					}
				}});
		}
		return dispacheEmailCheckBox;
	}
}
