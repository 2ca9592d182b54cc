/*
 * Shows and submits a bug-report form: a non-modal variant for internal errors is built on a
 * throwaway frame, and the modal constructor uses the main window as owner. The center panel is
 * built lazily from getter methods that create each widget on first call. The dialog collects
 * name, email, urgency, a description and read-only system information. On submit it can also
 * attach the application, setup and version-update log files, gzips the whole text and posts it
 * over HTTP, opening a web form in the browser if the post fails.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.common.ErrorHandler;
import app.swing.check.EmailAddressFieldFocusListener;
import app.swing.component.ClickableLabel;
import app.swing.component.ClickableLinkLabel;
import app.swing.util.ComponentUtil;
import app.util.HttpClient;
import app.util.IOUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;
import app.util.tools.DataCompress;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.CAMTextArea;
import jp.brisalor.cam.ui.swing.common.HintIconLabel;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

import org.bushe.swing.action.ActionManager;
import org.bushe.swing.action.BasicAction;

@SuppressWarnings({ "serial", "rawtypes" })
public class BugReportDialog extends CommonDialog {
	private JPanel centerPanel = null;
	private JComboBox urgencyComboBox = null;
	private JPanel inputPanel = null;
	private JLabel nameLabel = null;
	private JLabel contentsLabel = null;
	private CAMTextArea contentTextArea = null;
	private JTextField nameTextField = null;
	private JLabel emailLabel = null;
	private JTextField emailTextField = null;
	private JLabel urgencyLabel = null;
	private JPanel systemPanel = null;
	private CAMTextArea systemInfoArea = null;
	private JLabel logLabel = null;
	private JCheckBox syslogCheckBox = null;
	private JCheckBox sysLogDetailCheckBox = null;

	// Fires the registered "BugReport" action with a null event, so the action must not need the
	// event.
	public static void showBugReportDialog() {		// 不具合報告
		BasicAction action = (BasicAction)ActionManager.getInstance().getAction("BugReport");
		action.actionPerformed(null);
	}

	// The throwable is rendered to text by ErrorHandler.convertToString and put under a dashed
	// separator line, which becomes the initial description.
	public static void showBugReportDialog(String title, Throwable e) {	// 内部エラー報告
		showBugReportDialog(
				title,
				"\n------------------\n" + ErrorHandler.convertToString(e),
				null);
	}

	public static void showBugReportDialog(String title, String message) {								// 内部エラー報告
		showBugReportDialog(title, message, null);
	}
	// Creates a non-modal, always-on-top dialog owned by a dummy frame. Any exception while
	// building or showing it goes to ErrorHandler.dispose instead of reaching the caller.
	public static void showBugReportDialog(String title, String message, final WindowAdapter adapter) {								// 内部エラー報告
		try {
			final Frame f = ComponentUtil.getDummyFrame();
			final BugReportDialog dialog = new BugReportDialog(f, false);
			dialog.setActionName(title);
			dialog.setDesc(CAMString.get("ご迷惑をお掛けし申し訳ありません。お手数ですが報告お願いします。"));
			dialog.initialize();
			// The log checkbox is created lazily by getSyslogButton, so it is touched only after
			// initialize. Selecting it fires its item listener, which also enables the detail
			// checkbox.
			dialog.syslogCheckBox.setSelected(true);
			dialog.setIconImage(ImageRegistry.getImage("cam32.png"));
			dialog.getContentTextArea().getTextArea().setText(message);
			// Moves the caret to the start so a long stack trace shows its first lines.
			dialog.getContentTextArea().getTextArea().setCaretPosition(0);
			dialog.setAlwaysOnTop(true);

			if(adapter != null) {
				dialog.addWindowListener(adapter);
			}
			// The dummy frame exists only to own this dialog, so it is disposed once the dialog
			// closes. A caller's adapter, if given, is registered before this one.
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					f.dispose();
				}
			});
			dialog.setVisible(true);
		}catch(Exception e) {
			ErrorHandler.dispose(e);
		}
	}

	// Modal form owned by the application's main window.
	public BugReportDialog() {
		super(Main.getInstance(), true);
	}

	public BugReportDialog(Frame owner, boolean modal) {
		super(owner, modal);
	}

	@Override
	public void initialize() {
		helpPageMaked = false;
		super.initialize();

		// Adds a link to the web report form beside the standard buttons; pack() runs again so the
		// layout makes room for it.
		ClickableLabel label = new ClickableLinkLabel();
		label.setForeground(new Color(0,204,204));
		label.setText("Webページで報告");
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				String url = "http://bugform.example/form/?id=000000";
				UIUtils.openBrowser(url);
			}
		});
		getSouthPanel().add(label);
		pack();
	}

	@Override
	protected JComponent getFocusComponent() {
		return getContentTextArea().getTextArea();
	}

	// Validates the email first, as empty and then as malformed, and stops at the first error.
	// Only a confirm result of 0 continues. The upload runs in a task passed to
	// RuntimeUtils.runScheduled, and every path out of that task calls stopProgress.
	@Override
	protected void executeButtonPerformed(ActionEvent e) {

		final String email = emailTextField.getText();
		if(!StringUtil.isExist(email)) {
			MsgDialog.showErrorMessage(emailTextField, "[Email]が設定されていません");
			return;
		}
		if(EmailAddressFieldFocusListener.isAvailbleAddress(emailTextField.getText()) == false) {
			MsgDialog.showErrorMessage(emailTextField, "[Email]に入力したアドレス \"" + email + "\"は不正です");
			return;
		}

		int ret = MsgDialog.showOptionDialog(this, "送信しますがよろしいでしょうか？");
		if(ret != 0)
			return;

		this.startProgress();
		RuntimeUtils.runScheduled(new Runnable() {
			@Override
			public void run() {
				try {
					System.gc();
					String log = "";
					// With logging checked, the main log is read in full and setup.log and
					// verup.log are appended under headers when present. Bytes are decoded with
					// the platform default charset.
					if(syslogCheckBox.isSelected()) {
						if(sysLogDetailCheckBox.isSelected()) {
							// Runs before the log file is read, so whatever it writes there is
							// part of the attachment.
							RuntimeUtil.outputSystemProperties(true);
						}
						byte[] buff = IOUtil.readFileByte(new File(LoggerMan.appLogFilePath).getAbsolutePath());
						log = new String(buff);
						File setupLogFile = new File(LoggerMan.logdir + "/setup.log");
						if(setupLogFile.exists()) {
							buff = IOUtil.readFileByte(setupLogFile.getAbsolutePath());
							log += "\n\n================= setup.log\n" + new String(buff);
						}
						File verupLogFile = new File(LoggerMan.logdir + "/verup.log");
						if(verupLogFile.exists()) {
							buff = IOUtil.readFileByte(verupLogFile.getAbsolutePath());
							log += "\n\n================= verup.log\n" + new String(buff);
						}
						buff = null;
						System.gc();
					}
					// Produces, for example, "名前： <name>", "重要度： 中", then the label and
					// description on separate lines, a dashed line, the system info followed by
					// the user agent, another dashed line and the log text, which is empty when
					// logging is unchecked.
					String content = String.format("%s %s\n" +
							"%s %s\n" +
							"%s \n%s\n" +
							"\n---------------------\n" +
							"%s %s" +
							"\n\n---------------------\n" +
							"%s",
							nameLabel.getText(), nameTextField.getText(),
							urgencyLabel.getText(), urgencyComboBox.getSelectedItem().toString(),
							contentsLabel.getText(), contentTextArea.getTextArea().getText(),
							"システム情報：", systemInfoArea.getTextArea().getText() +
									"\nus ： "+HttpClient.userAgent,
							log
							);

					Properties params = new Properties();
					params.setProperty("type", "bug");
					// The report body is gzip-compressed through DataCompress before it becomes a
					// form parameter; email and type are sent uncompressed.
					params.setProperty("content", DataCompress.gzipCompress(content));
					params.setProperty("email", emailTextField.getText());

					HttpClient.post(
							"http://report.example/cgi/cam_report.php",
							params,
							new HttpClient.CompleteListener() {
								@Override
								public void onComplete(Object obj) {
									stopProgress();
									MsgDialog.showInfoMessageStop(BugReportDialog.this, "", "送信が完了しました");
									BugReportDialog.this.dispose();
								}
								@Override
								public void onError(Exception e) {
									stopProgress();
									ErrorHandler.dispose(e);
									MsgDialog.showErrorMessageStop(BugReportDialog.this, "送信中にエラー発生しました。\nお手数ですがWEBページ上で報告お願いします");
									String url = "http://bugform.example/form/?id=000000";
									UIUtils.openBrowser(url);
								}
							});
				}catch(Exception e) {
					stopProgress();
					ErrorHandler.dispose(e);
				}
			}
		});
	}

	@Override
	protected String getExecuteButtonText() {
		return "送信";
	}

	@Override
	protected JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setPreferredSize(new java.awt.Dimension(560,520));
			// The nested getCenterPanel() call is safe: the field was assigned just above, so it
			// returns the same panel instead of recursing.
			centerPanel.setLayout(new BoxLayout(getCenterPanel(), BoxLayout.Y_AXIS));
			centerPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
			centerPanel.add(getInputPanel(), null);
			centerPanel.add(Box.createVerticalStrut(10));
			centerPanel.add(getSystemPanel(), null);
		}
		return centerPanel;
	}
	private JComboBox getUrgencyComboBox() {
		if (urgencyComboBox == null) {
			// Four urgency levels are passed through CAMString.array; the first is selected by
			// default, so getSelectedItem is non-null when the report is built.
			urgencyComboBox = new JComboBox(CAMString.array("低,中,高,緊急".split(",")));
			urgencyComboBox.setBounds(new java.awt.Rectangle(90,230,100,21));
		}
		return urgencyComboBox;
	}
	private JPanel getInputPanel() {
		if (inputPanel == null) {
			inputPanel = new JPanel();
			// A null layout means every child is placed by its setBounds rectangle; moving one
			// widget needs its neighbours' coordinates checked by hand.
			inputPanel.setLayout(null);
			inputPanel.setBorder(createTitledBorder("入力欄"));
			inputPanel.setPreferredSize(new java.awt.Dimension(500,260));

			urgencyLabel = new JLabel();
			urgencyLabel.setBounds(new java.awt.Rectangle(10,230,71,21));
			urgencyLabel.setText("重要度：");
			// emailLabel must be created before getEmailTextField runs, because the email field's
			// focus listener reads this label's text.
			emailLabel = new HintIconLabel("* 返信が必要な場合入力してください\n* 環境設定で Email を設定しておくと都度入力する手間が省略されます");
			emailLabel.setBounds(new java.awt.Rectangle(10,60,71,21));
			emailLabel.setText("Email：");
			inputPanel.add(emailLabel, null);
			contentsLabel = new JLabel();
			contentsLabel.setBounds(new java.awt.Rectangle(10,90,71,21));
			contentsLabel.setText("不具合内容：");
			nameLabel = new JLabel();
			nameLabel.setBounds(new java.awt.Rectangle(10,30,68,21));
			nameLabel.setText("名前：");
			inputPanel.add(getUrgencyComboBox(), null);
			inputPanel.add(nameLabel, null);
			inputPanel.add(contentsLabel, null);
			inputPanel.add(getContentTextArea(), null);
			inputPanel.add(getNameTextField(), null);
			inputPanel.add(getEmailTextField(), null);
			inputPanel.add(urgencyLabel, null);

			// The hint lines are joined by CAMString.list, and the log folder path fills the %s
			// placeholder.
			logLabel = new HintIconLabel("^^^" + String.format(
					CAMString.list("System ログを添付すると、不具合の解消が短縮される場合があります",
							"System ログは、%s 以下のファイルです",
							"ログへ詳細情報を付加した場合、システムの詳細情報も出力します"), "ChatAndMessenger/sys/logs"));
			logLabel.setBounds(new java.awt.Rectangle(10,266,90,20));
			logLabel.setText("Sysログ：");
			inputPanel.add(logLabel, null);

			inputPanel.add(getSyslogButton(), null);
			inputPanel.add(getLogDetailButton(), null);
		}
		return inputPanel;
	}
	private CAMTextArea getContentTextArea() {
		if (contentTextArea == null) {
			contentTextArea = new CAMTextArea();
			contentTextArea.setBounds(new java.awt.Rectangle(90,90,411,131));
			contentTextArea.getTextArea().showToolIcon();
		}
		return contentTextArea;
	}
	private JTextField getNameTextField() {
		if (nameTextField == null) {
			nameTextField = new JTextField();
			nameTextField.setFont(CAMConst.defaultFont13);
			// Prefilled with the user name that UserManager returns for the current runtime user
			// id.
			nameTextField.setText(UserManager.getUserName(RuntimeUtil.getUserId()));
			nameTextField.setBounds(new java.awt.Rectangle(90,30,201,23));
		}
		return nameTextField;
	}
	private JTextField getEmailTextField() {
		if (emailTextField == null) {
			emailTextField = new JTextField();
			emailTextField.setFont(CAMConst.defaultFont13);
			// Prefilled from the configured email, so a saved address passes the send-time check
			// without retyping.
			emailTextField.setText(ApplicationConfig.getInstance().getEmail());
			emailTextField.setBounds(new java.awt.Rectangle(90,60,201,23));
			// The listener also receives the inherited cancelButton.
			emailTextField.addFocusListener(new EmailAddressFieldFocusListener(emailLabel.getText(), "", false, cancelButton));
		}
		return emailTextField;
	}
	private JPanel getSystemPanel() {
		if (systemPanel == null) {
			systemPanel = new JPanel();
			systemPanel.setBorder(createTitledBorder("システム情報"));
			// As in getCenterPanel, the inner getSystemPanel() returns the field already assigned.
			systemPanel.setLayout(new BoxLayout(getSystemPanel(), BoxLayout.Y_AXIS));
			systemPanel.setPreferredSize(new java.awt.Dimension(500,100));
			systemPanel.add(getSystemInfoArea(), null);
		}
		return systemPanel;
	}
	private CAMTextArea getSystemInfoArea() {
		if (systemInfoArea == null) {
			systemInfoArea = new CAMTextArea();
			systemInfoArea.setFont(CAMConst.defaultFont13);
			// The environment text is shown read-only and scrolled to the top; it is read back
			// verbatim into the report.
			ComponentUtil.disableTextComp(systemInfoArea.getTextArea());
			systemInfoArea.getTextArea().setText(RuntimeUtil.getEnv(true));
			systemInfoArea.getTextArea().setCaretPosition(0);
			systemInfoArea.getTextArea().showToolIcon();
		}
		return systemInfoArea;
	}

	private JCheckBox getSyslogButton() {
		if (syslogCheckBox == null) {
			syslogCheckBox = new JCheckBox();
			syslogCheckBox.setBounds(new java.awt.Rectangle(90,260,320,31));
			syslogCheckBox.setText("Chat&Messenger の System ログを添付する");
			// Keeps the detail checkbox enabled only while log attachment is checked. The detail
			// checkbox's checked state is not cleared, but the submit code reads it only when
			// attachment is on.
			syslogCheckBox.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					boolean select = e.getStateChange() == java.awt.event.ItemEvent.SELECTED;
					sysLogDetailCheckBox.setEnabled(select);
				}
			});
		}
		return syslogCheckBox;
	}
	private JCheckBox getLogDetailButton() {
		if (sysLogDetailCheckBox == null) {
			sysLogDetailCheckBox = new JCheckBox();
			// Starts disabled to match the initially unchecked log box.
			sysLogDetailCheckBox.setEnabled(false);
			sysLogDetailCheckBox.setBounds(new java.awt.Rectangle(90,288,240,31));
			sysLogDetailCheckBox.setText("ログへ詳細情報を付加する");
		}
		return sysLogDetailCheckBox;
	}

	// Applies the application's 12-point font and border colour to section titles; passing null
	// leaves the border line itself to BorderFactory's default.
	private static TitledBorder createTitledBorder(String tile) {
		return BorderFactory.createTitledBorder(null,
				tile, TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, CAMConst.defaultFont12, CAMConst.boderColor);
	}
}
