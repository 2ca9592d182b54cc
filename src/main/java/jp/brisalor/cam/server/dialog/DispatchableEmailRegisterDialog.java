/*
 * Provides a settings dialog that edits a shared EmailConfig: SMTP server settings in the upper
 * panel and, below them, a one-column table of email addresses or domains that clients may forward
 * to. The config is loaded once in initialize, and the table is rebuilt from its email list by
 * addRows. Adding or deleting an entry writes the whole config to XML at once. SMTP field values
 * are copied into the config only by setValue, which runs when the dialog is executed or when a
 * test mail is sent from a background thread.
 */
package jp.brisalor.cam.server.dialog;

import app.common.AppLogger;
import app.common.ErrorHandler;
import app.swing.check.EmailAddressFieldFocusListener;
import app.swing.check.InputRequiredFieldFocusListener;
import app.swing.check.NumberFieldFocusListener;
import app.swing.component.EncryptPasswordField;
import app.swing.component.ShowDialog;
import app.util.EmailSender;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.email.EmailConfig;
import jp.brisalor.cam.server.CertfyPassword;
import jp.brisalor.cam.ui.swing.common.HintIconLabel;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.common.table.ColumnBean;
import jp.brisalor.cam.ui.swing.common.table.TableInnerDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * Panels and fields are built lazily by getters that create each component on first call and
 * return the same instance afterwards. Every panel uses a null layout, so each child is placed by
 * its hard-coded bounds.
 */
public class DispatchableEmailRegisterDialog extends TableInnerDialog {

  /**
   * Loaded in initialize. The field getters read it when building their components, and all add,
   * delete, save and test actions write to this one instance.
   */
  public EmailConfig emailConfig;
  private JMenuItem deleteItem = null;

  private JButton finishButton = null;

  private JPanel mainPanel = null;

  private JLabel emailLabel = null;

  private JTextField emailOrDomainTextField = null;

  private JButton registerButton = null;

  private JPanel centerPanel = null;

  private JPanel tPanel = null;

  /**
   * Static, so every instance of the dialog shares the same single-entry column definition built
   * in the static block below.
   */
  private static ArrayList columnList = new ArrayList();

  private JPanel smtpPanel = null;

  private JLabel smtpLabel = null;

  protected JTextField smtpServerTextField = null;

  private JLabel smtpPortLabel = null;

  protected JTextField smtpPortTextField = null;

  private JCheckBox sslCheckBox = null;

  private JLabel authLabel = null;

  private JComboBox authComboBox = null;

  private JLabel userEmailLabel = null;

  protected JTextField authUserEmailTextField = null;

  private JLabel passLabel = null;

  protected EncryptPasswordField authPasswordField = null;

  protected JButton testSendButton = null;

  private JLabel hintLabel = null;

  static {
    ColumnBean bean = null;

    bean = new ColumnBean("Email or ドメイン");
    columnList.add(bean);

  }

  @Override
  protected String helpURL() {
    return "http://docs.example/blog-entry-138.html";
  }

  /**
   * The config is loaded before super.initialize because the SMTP field getters read emailConfig
   * when they build their components; loaded later, it would still be null when they run.
   */
  @Override
  public void initialize() {

    // EmailConfigの読み込み
    loadEmailMaster();

    // super
    super.initialize();

    // Sizeの設定（メイン）
    this.setSize(540, 650);

    // 右クリックのリスナ
    jTable.addMouseListener(new MouseInputAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {

        // Returns early when confirmIfShowSort returns false, so no menu appears in that case.
        if (!confirmIfShowSort()) {
          return;
        }
        // 右クリック
        if (SwingUtilities.isRightMouseButton(e)) {
          JPopupMenu menu = getJPopupMenu();
          // The menu opens 30 pixels right of and 5 pixels below the click point, on the component
          // that received the click.
          menu.show((Component) e.getSource(), e.getX() + 30, e.getY() + 5);
          return;
        }
      }
    });
  }

  /**
   * The email list was already written by each add or delete, so this save mainly persists the
   * SMTP fields that setValue copies in. The dialog closes only after the store call returns.
   */
  @Override
  protected void executeButtonPerformed(ActionEvent e) {

    // To Config
    setValue();
    // XML
    XMLPersistence.store(emailConfig);
    PopupView.showAutoDispose("保存が完了しました。");
    this.dispose();
  }

  /**
   * Reads nothing from authComboBox. The password is stored encrypted with
   * CertfyPassword.PASSWORD, the same key getJPasswordField uses to decrypt it, so the two must
   * stay in step.
   */
  protected void setValue() {
    emailConfig.setSmtpServer(smtpServerTextField.getText());
    emailConfig.setSmtpPort(smtpPortTextField.getText());
    emailConfig.setSSL(sslCheckBox.isSelected());
    emailConfig.setAuthUserEmail(authUserEmailTextField.getText());
    emailConfig.setAuthUserPass(authPasswordField.getTextEnctipt(CertfyPassword.PASSWORD));
  }

  @Override
  protected String getCancelButtonText() {
    return "キャンセル";
  }

  protected void loadEmailMaster() {
    emailConfig = (EmailConfig) XMLPersistence.load(EmailConfig.class, true);
  }

  /**
   * Takes no duplicate check; the register button checks for duplicates before calling. The add
   * and store run together while holding the EmailConfig class lock.
   */
  protected void storeEmailMaster(String email) {

    synchronized (EmailConfig.class) {
      // add
      emailConfig.getEmails().add(email);

      // XML
      XMLPersistence.store(emailConfig);
    }
  }

  /**
   * List.remove(Object) drops only the first equal entry and does nothing if none matches. The
   * config is stored in both cases.
   */
  protected void removeEmailMaster(String name) {
    // rm
    emailConfig.getEmails().remove(name);

    // XML
    XMLPersistence.store(emailConfig);
  }

  @Override
  protected void initTable() {
    // The hint text is added before super.initTable runs.
    tableComments.add("※結果レコードを右クリックで削除メニューを表示します。");
    super.initTable();
    // 選択レコードに対して
    jTable.addMouseListener(new MouseInputAdapter() {
      @Override
      public void mouseClicked(MouseEvent me) {
        // ダブルクリック以外の場合
        if (me.getClickCount() != 2) {
          super.mouseClicked(me);
        }
      }
    });
  }

  @Override
  public boolean isTableCellEditable(int row, int column) {
    return false;
  }

  @Override
  protected boolean isSearchInnerTable() {
    return false;
  }

  /**
   * Rebuilds the table from scratch: all rows are cleared, then the config's own list is sorted in
   * place, so the next store also saves it in sorted order.
   */
  @Override
  protected void addRows() {

    DefaultTableModel model = getTableModel();
    model.setRowCount(0);

    AppLogger.debug(this, "Email件数＝" + emailConfig.getEmails().size());

    // ソート
    Collections.sort(emailConfig.getEmails(), new Comparator() {
      @Override
      public int compare(Object arg1, Object arg2) {
        String add1 = (String) arg1;
        String add2 = (String) arg2;
        return add1.compareTo(add2);
      }
    });

    for (Iterator iterator = emailConfig.getEmails().iterator(); iterator.hasNext();) {
      String element = iterator.next().toString();
      addMsgBean(model, element);
    }

    // カラムの大きさを変更
    TableColumn col = null;
    // Runs after the rows are added, and only widens the single column to at least 200 pixels.
    col = jTable.getColumnModel().getColumn(0);
    col.setMinWidth(200);

  }

  /**
   * 受け取ったアドレスをModelに追加
   * @param model
   * @param add
   */
  private void addMsgBean(DefaultTableModel model, String add) {
    Vector v = new Vector();
    v.add(add);
    model.addRow(v);
  }

  @Override
  protected List getColumnList() {
    return columnList;
  }

  private JPopupMenu getJPopupMenu() {
    JPopupMenu jPopupMenu = new JPopupMenu();
    jPopupMenu.add(getDeleteItem());
    return jPopupMenu;
  }

  /**
   * Created once and cached. The listener reads the current selection each time it fires, so the
   * same item serves every popup built by getJPopupMenu.
   */
  private JMenuItem getDeleteItem() {
    if (deleteItem == null) {
      deleteItem = new JMenuItem();
      deleteItem.setText("削除");
      deleteItem.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
          if (!confirmIfShowSort(finishButton)) {
            return;
          }
          // 選択されたIndexリスト
          int[] index = convertRowIndexToModel();
          if (index.length <= 0) {
            return;
          }
          //複数の選択があった場合
          if (index.length > 1) {

            // Walks the indices from last to first, so that, when they come in ascending order,
            // removing a row does not shift the rows still waiting to be removed.
            for (int i = index.length - 1; i >= 0; i--) {
              int row = index[i];
              String name = (String) getTableModel().getValueAt(row, 0);
              removeEmailMaster(name);
              getTableModel().removeRow(row);
            }

          } else {
            int in = index[0];
            String name = (String) getTableModel().getValueAt(in, 0);
            // Any answer other than 0 from the option dialog cancels the delete, leaving both the
            // config and the table unchanged.
            if (MsgDialog.showOptionDialog(DispatchableEmailRegisterDialog.this,  name + " を削除しますか？") != 0) {
              return;
            }
            removeEmailMaster(name);
            getTableModel().removeRow(in);
          }
        }
      });
    }
    return deleteItem;
  }

  @Override
  protected void serchActionPerformed(String text, KeyEvent e) {
  }

  /**
   * This method initializes mainPanel
   *
   * @return javax.swing.JPanel
   */
  private JPanel getMainPanel() {
    if (mainPanel == null) {
      // The text covers both accepted forms: a bare domain, or a full address.
      hintLabel = new HintIconLabel("クライアントが転送可能なEmailアドレスまたはドメインを設定します。\n" +
                  " 例1) ドメイン指定の場合\n" +
                  "   sample.example\n" +
                  " 例2) Emailアドレス指定の場合\n" +
                  "   taro@sample.example\n" +
                  "\n" +
                  "削除する場合は、テーブルレコード内で右クリックメニュから行います。");
      hintLabel.setBounds(new Rectangle(425, 25, 26, 19));
      emailLabel = new JLabel();
      emailLabel.setText("Email or ドメイン：");
      emailLabel.setBounds(new Rectangle(34, 24, 109, 21));
      mainPanel = new JPanel();
      mainPanel.setBorder(UIUtils.createEmpt5TitledBorder("クライアントが転送可能なEmail設定"));
      mainPanel.setLayout(null);
      mainPanel.setPreferredSize(new Dimension(360, 80));
      mainPanel.setBounds(new Rectangle(17, 226, 466, 229));
      mainPanel.add(emailLabel, null);
      mainPanel.add(getEmailTextField(), null);
      mainPanel.add(getRegisterButton(), null);
      mainPanel.add(getTPanel(), null);
      mainPanel.add(hintLabel, null);
    }
    return mainPanel;
  }

  /**
   * This method initializes emailOrDomainTextField
   *
   * @return javax.swing.JTextField
   */
  private JTextField getEmailTextField() {
    if (emailOrDomainTextField == null) {
      emailOrDomainTextField = new JTextField();
      emailOrDomainTextField.setBounds(new Rectangle(150, 24, 171, 21));
    }
    return emailOrDomainTextField;
  }

  /**
   * This method initializes registerButton
   *
   * @return javax.swing.JButton
   */
  private JButton getRegisterButton() {
    if (registerButton == null) {
      registerButton = new JButton();
      registerButton.setBounds(new Rectangle(333, 23, 82, 25));
      registerButton.setText("追加");
      registerButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          // Checks run in order: non-empty, then address format, then duplicate. Each failure
          // shows an error, refocuses the field and adds nothing.
          if (!StringUtil.isExist(emailOrDomainTextField)) {
            ShowDialog.showErrorMessage(emailOrDomainTextField, "ドメインまたはEmailアドレスが入力されていません。");
            emailOrDomainTextField.requestFocusInWindow();
            return;
          }
          String email = emailOrDomainTextField.getText();

          // Emailアドレス形式かチェック
          if (email.contains("@") && !EmailAddressFieldFocusListener.isAvailbleAddress(email)) {
            ShowDialog.showErrorMessage(emailOrDomainTextField, "入力したアドレス \"" + email + "\"は不正です。");
            emailOrDomainTextField.requestFocusInWindow();
            return;
          }

          // contains uses String equality, so "Sample.example" and "sample.example" are both
          // accepted as separate entries.
          if (emailConfig.getEmails().contains(emailOrDomainTextField.getText())) {
            ShowDialog.showErrorMessage(DispatchableEmailRegisterDialog.this, "「" + emailOrDomainTextField.getText() + "」は既に登録済みです。");
            emailOrDomainTextField.requestFocusInWindow();
            return;
          }

          // 保存
          storeEmailMaster(email);
          // 再取得
          addRows();

          emailOrDomainTextField.setText("");
        }
      });
    }
    return registerButton;
  }

  @Override
  protected JPanel getCenterPanel() {
    // The SMTP panel sits at the top (y=8) and the email panel below it (y=226), inside the
    // 540x650 dialog size set in initialize.
    if (centerPanel == null) {
      centerPanel = new JPanel();
      centerPanel.setLayout(null);
      centerPanel.setSize(new Dimension(521, 479));
      centerPanel.add(getMainPanel(), null);
      centerPanel.add(getSmtpPanel(), null);
    }
    return centerPanel;
  }

  /**
   * This method initializes tPanel
   *
   * @return javax.swing.JPanel
   */
  private JPanel getTPanel() {
    if (tPanel == null) {
      tPanel = new JPanel();
      tPanel.setBounds(new Rectangle(32, 56, 380, 165));
      tPanel.add(getTablePanel(), BorderLayout.CENTER);
      // Sets the scroll area to 320x140 inside the 380x165 table panel.
      jScrollPane.setPreferredSize(new Dimension(320, 140));
    }
    return tPanel;
  }

  /**
   * This method initializes smtpPanel
   *
   * @return javax.swing.JPanel
   */
  private JPanel getSmtpPanel() {
    if (smtpPanel == null) {
      // The labels are created before the field getters are called because getSmtpTextField,
      // getSmtpPortTextField and getUserEmailTextField read their label's text. If the order
      // changed, those getters would hit a null label.
      passLabel = new JLabel();
      passLabel.setBounds(new Rectangle(40, 160, 94, 25));
      passLabel.setText("パスワード：");
      userEmailLabel = new JLabel();
      userEmailLabel.setBounds(new Rectangle(40, 128, 94, 25));
      userEmailLabel.setText("ユーザアドレス：");
      authLabel = new JLabel();
      authLabel.setBounds(new Rectangle(15, 96, 97, 25));
      authLabel.setText("認証：");
      smtpPortLabel = new JLabel();
      smtpPortLabel.setBounds(new Rectangle(16, 64, 98, 25));
      smtpPortLabel.setText("SMTPポート：");
      smtpLabel = new JLabel();
      smtpLabel.setBounds(new Rectangle(16, 32, 99, 24));
      smtpLabel.setText("SMTPサーバ：");
      smtpPanel = new JPanel();
      smtpPanel.setBorder(UIUtils.createEmpt5TitledBorder("メールサーバ設定"));
      smtpPanel.setLayout(null);
      smtpPanel.setBounds(new Rectangle(16, 8, 465, 206));
      smtpPanel.add(smtpLabel, null);
      smtpPanel.add(getSmtpTextField(), null);
      smtpPanel.add(smtpPortLabel, null);
      smtpPanel.add(getSmtpPortTextField(), null);
      smtpPanel.add(getSslCheckBox(), null);
      smtpPanel.add(authLabel, null);
      smtpPanel.add(getAuthComboBox(), null);
      smtpPanel.add(userEmailLabel, null);
      smtpPanel.add(getUserEmailTextField(), null);
      smtpPanel.add(passLabel, null);
      smtpPanel.add(getJPasswordField(), null);
      smtpPanel.add(getTestSendButton(), null);
    }
    return smtpPanel;
  }

  /**
   * This method initializes smtpServerTextField
   *
   * @return javax.swing.JTextField
   */
  private JTextField getSmtpTextField() {
    if (smtpServerTextField == null) {
      // Starts from the stored server value. The focus listener is given the cancel button.
      smtpServerTextField = new JTextField(emailConfig.getSmtpServer());
      smtpServerTextField.setBounds(new Rectangle(120, 32, 207, 24));
      smtpServerTextField.addFocusListener(new InputRequiredFieldFocusListener(smtpLabel.getText(), "", cancelButton));
    }
    return smtpServerTextField;
  }

  /**
   * This method initializes smtpPortTextField
   *
   * @return javax.swing.JTextField
   */
  private JTextField getSmtpPortTextField() {
    if (smtpPortTextField == null) {
      // Starts from the stored port string. The listener is given the label text and "587".
      smtpPortTextField = new JTextField(emailConfig.getSmtpPort());
      smtpPortTextField.setBounds(new Rectangle(120, 64, 76, 25));
      smtpPortTextField.addFocusListener(new NumberFieldFocusListener(smtpPortLabel.getText(), "587"));
    }
    return smtpPortTextField;
  }

  /**
   * This method initializes sslCheckBox
   *
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getSslCheckBox() {
    if (sslCheckBox == null) {
      sslCheckBox = new JCheckBox();
      sslCheckBox.setSelected(emailConfig.isSSL());
      sslCheckBox.setBounds(new Rectangle(200, 64, 116, 21));
      sslCheckBox.setText("SSLを使用");
    }
    return sslCheckBox;
  }

  /**
   * This method initializes authComboBox
   *
   * @return javax.swing.JComboBox
   */
  private JComboBox getAuthComboBox() {
    if (authComboBox == null) {
      // Holds a single choice, and setValue never reads the selection.
      authComboBox = new JComboBox();
      authComboBox.addItem("パスワード認証");
      authComboBox.setBounds(new Rectangle(120, 96, 137, 25));
    }
    return authComboBox;
  }

  /**
   * This method initializes authUserEmailTextField
   *
   * @return javax.swing.JTextField
   */
  private JTextField getUserEmailTextField() {
    if (authUserEmailTextField == null) {
      authUserEmailTextField = new JTextField(emailConfig.getAuthUserEmail());
      authUserEmailTextField.setBounds(new Rectangle(141, 129, 177, 23));
      authUserEmailTextField.addFocusListener(new EmailAddressFieldFocusListener(userEmailLabel.getText(), true,
                  "user@xxx.com", cancelButton));
    }
    return authUserEmailTextField;
  }

  /**
   * This method initializes authPasswordField
   *
   * @return javax.swing.JPasswordField
   */
  private JPasswordField getJPasswordField() {
    if (authPasswordField == null) {
      // Filled by decrypting the stored password with the same key that setValue encrypts with.
      authPasswordField = new EncryptPasswordField(null);
      authPasswordField.setTextDecrypt(emailConfig.getAuthUserPass(), CertfyPassword.PASSWORD);
      authPasswordField.setBounds(new Rectangle(141, 160, 177, 25));
    }
    return authPasswordField;
  }

  /**
   * This method initializes testSendButton
   *
   * @return javax.swing.JButton
   */
  private JButton getTestSendButton() {
    if (testSendButton == null) {
      testSendButton = new JButton();
      testSendButton.setBounds(new Rectangle(335, 159, 112, 25));
      testSendButton.setText("テスト送信");
      testSendButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {

          // The button is disabled and shows a loading icon before the thread starts, so further
          // clicks do nothing while a send is running. testSend restores it in its finally block.
          testSendButton.setEnabled(false);
          testSendButton.setIcon(ImageRegistry.getImageIcon(ImageRegistry.LOADING_NAME));
          // テストボタン送信 ////////////////////
          new Thread() {
            public void run() {
              testSend();
            }
          }.start();
        }
      });
    }
    return testSendButton;
  }

  // テスト送信 ///////////////////////
  protected void testSend() {
    // Copies the current field values into emailConfig without storing them, so the test uses
    // unsaved edits. Those values then stay in the in-memory config even if the dialog is
    // cancelled.
    setValue();

    final String subject = "CAMServer Email設定のテスト";
    String message = "OK.";

    try {
      // The authenticating user's address is used as both the sender and the recipient, so the
      // test mail arrives in that same mailbox. The password passed here is the decrypted form of
      // the value setValue just encrypted.
      EmailSender.sendEmail(
              emailConfig.getSmtpServer(),
              emailConfig.getSmtpPort(),
              emailConfig.isSSL(),
              emailConfig.getAuthUserEmail(),
              emailConfig.getAuthUserPassDec(),
              emailConfig.getAuthUserEmail(),
              emailConfig.getAuthUserEmail(),
              subject,
              message,
              null);
      PopupView.showAutoDispose(testSendButton, emailConfig.getAuthUserEmail() + " 宛にメール送信しました。\n受信出来ている場合は設定完了です。");
    } catch (final Throwable ex) {
      MsgDialog.showErrorMessageStop(this, "Email設定エラー", ErrorHandler.toString(ex));
      return;
    } finally {
      // Runs on success and on failure, including after the return in the catch block, so the
      // button is always enabled again.
      testSendButton.setEnabled(true);
      testSendButton.setIcon(null);
    }
  }

}
