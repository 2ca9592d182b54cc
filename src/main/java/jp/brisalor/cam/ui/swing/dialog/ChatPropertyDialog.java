/*
 * Edits the per-room settings of the chat room currently selected in the chat tree. initialize()
 * takes the selected ChatRoomNode and stops early when there is none; otherwise it sets the
 * room-specific title values and runs the superclass setup. The lazy getters build each control
 * once and seed it from the node's current values. executeButtonPerformed checks the numeric
 * fields, writes every control back to the node, stores the UI items and closes the dialog.
 * Because getCenterPanel and the getters read node, they depend on initialize having found a room
 * first.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.swing.check.InputRequiredFieldFocusListener;
import app.swing.check.NumberFieldFocusListener;
import app.util.CollectionsUtil;
import app.util.StringUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.HintIconLabel;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * チャットルームのプロパティ設定を行うダイアログです
 */
public class ChatPropertyDialog extends CommonDialog {

  private JPanel centerPanel = null;
  private JCheckBox trayIconLightCB = null;
  private JPanel ballPanel = null;
  private JTextField displayChatTextF = null;
  private JLabel displayChatLb = null;
  private JCheckBox offlineSendCB = null;
  /**
   * The room being edited; stays null when the selection is not a chat room.
   */
  private ChatRoomNode node;
  private ApplicationConfig config = ApplicationConfig.getInstance();
  private JLabel stateLabel = null;
  private JCheckBox confirmSendCheckBox = null;
  private JCheckBox writeLogCB = null;
  private JLabel hintLabel = null;
  private JCheckBox keywardCheckBox = null;
  private JTextArea keywardTextArea = null;
  private JTextField keywardDisplayTimeField = null;
  /**
   * The current user's name, read when the dialog object is constructed; it is the fallback
   * keyword text.
   */
  private String defalutKeyward = UserManager.currentUser().getUserName();
  private JLabel nullLabel = null;
  /**
   * 
   * 初期化します
   * 
   */
  public void initialize() {
    // Only a ChatRoomNode at the end of the selected path is accepted; any other selection leaves
    // node null.
    TreePath path = CAMTaskPane.jTreeChat.getSelectionPath();
    if (path != null && path.getLastPathComponent() instanceof ChatRoomNode) {
      node = (ChatRoomNode) path.getLastPathComponent();
    }
    // Returning here skips super.initialize(), so no dialog content is built.
    if (node == null) { // 何もおきない
      return;
    }
    actionName = node.getName();
    // Fills the ${ROOM_NAME} placeholder in desc; for a room named "dev" the text shows "dev" in
    // its place.
    desc = StringUtil.replace(desc, "${ROOM_NAME}", node.getName());
    super.initialize();
    addDisableAutoTranslateComponents(actionNameLabel);
    setSize(480, 460);
  }
  
  /**
   * @see jp.brisalor.cam.ui.swing.common.dialog.CommonDialog#helpURL()
   */
  public String helpURL() {
    // Reuses the chat room dialog's help page, jumping to its property anchor.
    return CreateNewChatRoomDialog.helpURL + "#property";
  }
  /**
   * <ul class="desc">
   * <li>説明: 
   * コンストラクタ</li>
   * </ul>
   */
  public ChatPropertyDialog() {
    super();
    
  }
  /**
   * <ul class="desc">
   * <li>説明: 
   * 中央パネルの作成</li>
   * </ul>
   */
  protected JPanel getCenterPanel() {
    // Reads node.isPublic(), so this panel can only be built after initialize has set node.
    stateLabel = new JLabel();
    stateLabel.setBounds(new Rectangle(23, 20, 196, 21));
    stateLabel.setText("アクセス制限 ： "
        + (node.isPublic() ? "公開ルーム" : "プライベートルーム"));
    centerPanel = new JPanel();
    // With a null layout, each child sets its own bounds; by y they run stateLabel 20, confirm 45,
    // offline 68, tray 92, log 115, balloon panel 153.
    centerPanel.setLayout(null);
    centerPanel.setSize(new Dimension(422, 316));
    centerPanel.add(getTrayIconLightCB(), null);    
    centerPanel.add(getBallPanel(), null);
    centerPanel.add(getOfflineSendCB(), null);
    centerPanel.add(stateLabel, null);
    centerPanel.add(getConfirmSendCheckBox(), null);
    centerPanel.add(getWriteLogCB(), null);
    return centerPanel;
  }

  /* (非 Javadoc)
   * @see jp.brisalor.cam.ui.swing.common.dialog.CommonDialog#executeButtonPerformed(java.awt.event.ActionEvent)
   */
  protected void executeButtonPerformed(ActionEvent e) {
    // The balloon times are checked here, and nothing is saved if a check fails.
    if (!StringUtil.isInt(displayChatTextF.getText())) {
      // Returning here leaves the dialog open and the node unchanged.
      MsgDialog.showErrorMessage(jContentPane, displayChatLb.getText() + "は整数を入力してください。");
      return;
    }
    // The keyword time is only checked while the keyword box is ticked; when it is off, that field
    // is ignored and the node keeps its stored keyword text and time.
    if (keywardCheckBox.isSelected() && !StringUtil.isInt(keywardDisplayTimeField.getText())) {
      MsgDialog.showErrorMessage(jContentPane, keywardCheckBox.getText() + "は整数を入力してください。");
      return;
    }
    node.setOfflineSend(offlineSendCB.isSelected());
    node.setTrayIconLight(trayIconLightCB.isSelected());
    node.setDisplayChatTime(Integer.parseInt(displayChatTextF.getText()));
    node.setConfirmSend(confirmSendCheckBox.isSelected());
    node.setWriteLog(writeLogCB.isSelected());
    node.setKeywardCheck(keywardCheckBox.isSelected());
    if (keywardCheckBox.isSelected()) {
      String key = keywardTextArea.getText();
      // The keyword text is split on commas and joined back with commas before it is stored on the
      // node.
      ArrayList list = CollectionsUtil.split(key, ",");
      node.setKeywardText(CollectionsUtil.entryList(list, ","));
      node.setKeywardDisplayChatTime(Integer.parseInt(keywardDisplayTimeField.getText()));
    }

    // Reached only after both checks passed and every setter ran, so a rejected entry never closes
    // the dialog.
    UIItemMgr.storeUIItems();
    setVisible(false);
    dispose();    
  }
  /**
   * システムトレイアイコンを点灯するかどうかの設定をします。
   * 
   * @return trayIconLightCB
   */
  private JCheckBox getTrayIconLightCB() {
    if (trayIconLightCB == null) {
      trayIconLightCB = new JCheckBox();
      trayIconLightCB.setBounds(new Rectangle(27, 92, 400, 20));
      trayIconLightCB.setText("メッセージ受信時にタスクトレイアイコンを点滅");
      boolean b = config.isTrayIconLight();
      // When the node's flag differs from the global config, the node's flag wins; config true and
      // node false selects false. When they agree, the config value equals the node's, so the box
      // always shows the node's flag.
      if (!Boolean.valueOf(config.isTrayIconLight()).equals(node.isTrayIconLight())) {
        b = node.isTrayIconLight();
      }
      trayIconLightCB.setSelected(b);
    }
    return trayIconLightCB;
  }
  private JPanel getBallPanel() {
    if (ballPanel == null) {
      FlowLayout flowLayout = new FlowLayout();
      flowLayout.setAlignment(FlowLayout.LEFT);
      flowLayout.setVgap(5);
      flowLayout.setHgap(15);
      displayChatLb = new JLabel();
      displayChatLb.setText("チャット受信時のバルーン表示時間");
      ballPanel = new JPanel();
      ballPanel.setLayout(flowLayout);
      // Fixed bounds inside the null-layout centre panel; its own children flow left to right with
      // 15-pixel gaps and wrap within the 410-pixel width.
      ballPanel.setBounds(new Rectangle(24, 153, 410, 145));
      ballPanel.setBorder(UIUtils.createTitledBorder("バルーン表示時間の設定"));
      ballPanel.add(displayChatLb, null);
      // The hint says the time is in seconds, that -1 shows the balloon without limit and that 0
      // shows none.
      hintLabel = new HintIconLabel(CAMString.getWithTranslated("バルーン表示時間を秒数で指定します")
        + "\n\n" + CAMString.list("「-1」は無期限で表示します", "「 0」は表示しません")
      );
      ballPanel.add(getDisplayChatTextF(), null);
      ballPanel.add(hintLabel, null);
      // Must come before getKeywardDisplayTimeField and getKeywardTextArea, which read
      // keywardCheckBox.isSelected(); reversing the order would dereference a null field.
      ballPanel.add(getKeywardCheckBox(), null);
      ballPanel.add(getKeywardDisplayTimeField(), null);
      HintIconLabel keywardhintLabel = new HintIconLabel("^^^" + CAMString.list(
          "指定した場合、デフォルトのバルーン表示時間より優先されます",
          "自分の名前や特定キーワードが含まれる場合に、バルーンで通知する事ができます",
          "キーワードはカンマ , 区切りで複数指定可能です",
          "キーワードは大文字・小文字、全角・半角の区別なくマッチします",
          "各キーワードは前後のスペースを除去してマッチさせます"));
      ballPanel.add(keywardhintLabel, null);
      // A blank label holding a full-width space takes a flow slot ahead of the keyword text area.
      nullLabel = new JLabel();
      nullLabel.setText("　");
      ballPanel.add(nullLabel, null);
      ballPanel.add(getKeywardTextArea(), null);
    }
    return ballPanel;
  }
  private JTextField getDisplayChatTextF() {
    if (displayChatTextF == null) {
      displayChatTextF = new JTextField();
      // The initial text is also handed to the focus listener together with the label text.
      String chatTime = node.getDisplayChatTime() + ""; 
      displayChatTextF.setText(chatTime);
      displayChatTextF.setHorizontalAlignment(JTextField.RIGHT);
      displayChatTextF.setPreferredSize(new Dimension(40, 20));
      displayChatTextF.addFocusListener(new NumberFieldFocusListener(displayChatLb.getText(), chatTime, true));
    }
    return displayChatTextF;
  }
  /**
   * オフラインユーザに対しメッセージを保管するかどうかの設定をします。
   * 
   * @return offlineSendCB
   */
  private JCheckBox getOfflineSendCB() {
    if (offlineSendCB == null) {
      offlineSendCB = new JCheckBox();
      offlineSendCB.setBounds(new Rectangle(27, 68, 320, 20));
      offlineSendCB.setText("オフラインユーザに対しメッセージを保管");
      offlineSendCB.setSelected(node.isOfflineSend());
    }
    return offlineSendCB;
  }
  private JCheckBox getConfirmSendCheckBox() {
    if (confirmSendCheckBox == null) {
      confirmSendCheckBox = new JCheckBox();
      confirmSendCheckBox.setBounds(new Rectangle(27, 45, 400, 20));
      confirmSendCheckBox.setText("送信時確認ダイアログを表示");
      confirmSendCheckBox.setSelected(node.isConfirmSend());
    }
    return confirmSendCheckBox;
  }
  private JCheckBox getWriteLogCB() {
    if (writeLogCB == null) {
      writeLogCB = new JCheckBox();
      writeLogCB.setBounds(new Rectangle(27, 115, 276, 20));
      writeLogCB.setText("チャット受信時にログファイルに記録");
      writeLogCB.setSelected(node.isWriteLog());
    }
    return writeLogCB;
  }
  private JCheckBox getKeywardCheckBox() {
    if (keywardCheckBox == null) {
      keywardCheckBox = new JCheckBox();
      keywardCheckBox.setSelected(node.isKeywardCheck());
      keywardCheckBox.setText("指定キーワードが含まれる場合の表示時間");
      // The listener touches keywardTextArea and keywardDisplayTimeField, which getBallPanel
      // creates right after this box, so they exist before any state change can fire.
      keywardCheckBox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          boolean select = (e.getStateChange() == ItemEvent.SELECTED);
          keywardTextArea.setEnabled(select);
          // キーワードが空ならユーザ名を既定値として入れる
          if (!StringUtil.isExist(keywardTextArea)) {
            keywardTextArea.setText(defalutKeyward);
          }
          keywardDisplayTimeField.setEnabled(select);
        }
      });
    }
    return keywardCheckBox;
  }
  private JTextArea getKeywardTextArea() {
    if (keywardTextArea == null) {
      keywardTextArea = new JTextArea();
      // Starts enabled only when the keyword box is ticked, matching what the listener sets on
      // later changes.
      keywardTextArea.setEnabled(keywardCheckBox.isSelected());
      keywardTextArea.setText(node.getKeywardText());
      keywardTextArea.setLineWrap(true);
      keywardTextArea.setRows(2);
      keywardTextArea.setPreferredSize(new Dimension(230, 40));
      // The listener receives the field label, the user-name default and the dialog's cancel
      // button.
      keywardTextArea.addFocusListener(
          new InputRequiredFieldFocusListener("キワード",
              defalutKeyward,
              cancelButton
          ));
      keywardTextArea.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
    }
    return keywardTextArea;
  }
  private JTextField getKeywardDisplayTimeField() {
    if (keywardDisplayTimeField == null) {
      keywardDisplayTimeField = new JTextField();
      keywardDisplayTimeField.setHorizontalAlignment(JTextField.RIGHT);
      keywardDisplayTimeField.setText(node.getKeywardDisplayChatTime() + "");
      // Like the text area, it starts disabled when the keyword box is unticked.
      keywardDisplayTimeField.setEnabled(keywardCheckBox.isSelected());
      keywardDisplayTimeField.setPreferredSize(new Dimension(50, 20));
      keywardDisplayTimeField.addFocusListener(
          new NumberFieldFocusListener(keywardCheckBox.getText(), "-1", true));
    }
    return keywardDisplayTimeField;
  }
}
