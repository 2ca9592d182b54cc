/*
 * Modal settings dialog for backups: it edits which data to back up (the config folder, the logs
 * folder or both), the target folder, optional password encryption, how many days backups are kept
 * and the automatic interval in hours. Each widget is built once by a lazy getter and starts from
 * the shared BackupConfig singleton. Saving and the one-time run both check the password, copy
 * every widget into that singleton with setValue and then validate the folder with checkDir.
 * Saving then persists the config through XMLPersistence and closes the dialog, while the one-time
 * run starts a backup on a separate thread. Item listeners keep the auto-repeat box and run button
 * enabled only while at least one content box is ticked.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.swing.check.InputRequiredFieldFocusListener;
import app.swing.check.NumberFieldFocusListener;
import app.swing.check.NumberLimitedDocument;
import app.swing.component.EncryptPasswordField;
import app.swing.util.ChooserUtil;
import app.util.EncryptUtil;
import app.util.IOUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import jp.brisalor.cam.config.BackupConfig;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.HelpIconLabel;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class BackupConfigDialog extends CommonDialog {
	private JPanel centerPanel = null;

	private JPanel backupDirPanel = null;

	private JPanel backupContentsPanel = null;

	private JCheckBox configCheckBox = null;

	private JCheckBox logsCheckBox = null;

	private JTextField backupDirField = null;

	private JButton selectDirButton = null;

	private JLabel commentLabel = null;

	private JPanel historyPanel = null;

	private JLabel historyLabel = null;

	private JTextField historyTextField = null;

	/**
	 * Shared singleton that the dialog edits in place; setValue changes it before any check
	 * passes, so a rejected save or a one-time run still leaves the in-memory values changed,
	 * though only the save button stores them.
	 */
	private BackupConfig config = BackupConfig.getInstance();

	private JButton testButton = null;

	private JPanel repeatPanel = null;

	private JCheckBox repeatCheckBox = null;

	private EncryptPasswordField passwordField = null;

	private JCheckBox passCheckBox = null;

	private JButton decryptButton = null;

	private JProgressBar jProgressBar = null;

	private JComboBox backupIntervalComboBox = null;

	private JLabel backupIntervalLabel = null;

	/**
	 * The dialog is modal and owned by the application's main window.
	 */
	public BackupConfigDialog() {
		super(Main.getInstance(), true);
	}

	@Override
	protected String helpURL() {
		return "http://docs.example/blog-entry-130.html";
	}

	@Override
	public void initialize() {
		super.initialize();
		executePanel.add(getTestButton());
		executePanel.add(getDecryptButton());
		this.setSize(500, 590);
		// Applies the same rule the content checkboxes enforce later: auto-repeat and the run
		// button are usable only when config or logs backup is on.
		repeatCheckBox.setEnabled(config.isConfig() || config.isLogs());
		testButton.setEnabled(config.isConfig() || config.isLogs());
		if (RuntimeUtils.isJava16Above())
			this.setIconImage(ImageRegistry.getImage("drive_disk.png"));
	}

	/**
	 * Save path, with each guard returning early and leaving the dialog open: premium check, then
	 * password validity, then copy values into config, then folder validation; only when all pass
	 * is the config stored and the dialog disposed.
	 */
	protected void executeButtonPerformed(ActionEvent e) {
		if (!RuntimeUtil.isAvailablePremiumFunc())
			return;
		if (!passwordField.check())
			return;
		setValue();
		if (!checkDir())
			return;
		// The interval shown in the message is the one setValue just read from the combo box.
		if (config.isRepeatAuto())
			MsgDialog.showInfoMessage(this, "バックアップ処理を開始します。\n\n"
					+ config.getBakupIntervalHour() + " 時間に一度バックアップが行われ、次の場所へ保存されます。"
					+ "\n" + config.getBackupDir());
		XMLPersistence.store(config);
		dispose();
	}

	/**
	 * Returns true when the field's path is usable, showing a message and rewriting the field from
	 * config.getBackupDir() when it is not.
	 */
	private boolean checkDir() {
		// Any path containing that substring is refused, but only when RuntimeUtils reports
		// Windows Vista or later.
		if (backupDirField.getText().indexOf("Program Files") != -1 && RuntimeUtils.isWindowsVistaAbove()) {
			MsgDialog.showInfoMessage(selectDirButton, "「C:\\Program Files」以下は指定できません。");
			backupDirField.setText(config.getBackupDir());
			return false;
		}
		// Because && binds tighter than ||, an existing non-root directory passes at once and
		// every other path goes to confirmAndCreateDir.
		String path = backupDirField.getText();
		// A drive root such as "C:\" is not accepted directly as an existing directory
		if (StringUtil.isExist(path) && new File(path).exists() && new File(path).isDirectory()
				&& !path.matches("\\w:\\\\") || confirmAndCreateDir(path))
			return true;
		backupDirField.setText(config.getBackupDir());
		return false;
	}

	/**
	 * For a missing folder, asks the user and creates it; a path that already exists returns true
	 * without a prompt. Returns false if the user declines, mkdirs throws, or the folder still
	 * does not exist afterwards.
	 */
	private boolean confirmAndCreateDir(String path) {
		if (!new File(path).exists()) {
			int ret = MsgDialog.showOptionDialog("指定のフォルダ[" + path + "]は存在しません。\n" + "作成しますか？");
			// Only option 0 of the dialog counts as consent to create the folder.
			if (ret != 0)
				return false;
			try {
				IOUtil.mkdirs(path);
			} catch (Exception e1) {
				return false;
			}
			if (!new File(path).exists())
				return false;
		}
		return true;
	}

	/**
	 * Single place that toggles auto-repeat and the one-time run button together.
	 */
	private void setEnableButton(boolean enable) {
		repeatCheckBox.setEnabled(enable);
		testButton.setEnabled(enable);
	}

	/**
	 * Copies every widget into the shared config; the history field must hold digits, since
	 * Integer.parseInt throws NumberFormatException on anything else, including empty text.
	 */
	private void setValue() {
		config.setRepeatAuto(repeatCheckBox.isSelected());
		config.setConfig(configCheckBox.isSelected());
		config.setLogs(logsCheckBox.isSelected());
		config.setBackupDir(backupDirField.getText());
		config.setHistory(Integer.parseInt(historyTextField.getText()));
		// The combo holds strings such as "12", which become the int 12 hours.
		config.setBakupIntervalHour(Integer.parseInt(backupIntervalComboBox.getSelectedItem().toString()));
		// The password is stored encrypted with the key "BackupConfig"; the decrypt button and
		// getJPasswordField use the same key to read it back.
		if (passCheckBox.isSelected())
			config.setPassword(passwordField.getTextEnctipt("BackupConfig"));
		else
			config.setPassword(null);
	}

	protected String getExecuteButtonText() {
		return "設定を保存";
	}

	protected String getCancelButtonText() {
		return "キャンセル";
	}

	protected JPanel getCenterPanel() {
		if (centerPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setVgap(20);
			flowLayout.setHgap(10);
			flowLayout.setAlignment(java.awt.FlowLayout.LEFT);
			centerPanel = new JPanel();
			centerPanel.setLayout(flowLayout);
			centerPanel.setSize(new Dimension(475, 391));
			centerPanel.add(getBackupContentsPanel(), null);
			centerPanel.add(getBackupDirPanel(), null);
			centerPanel.add(getHistoryPanel(), null);
			centerPanel.add(getRepeatPanel(), null);
			centerPanel.add(getJProgressBar(), null);
		}
		return centerPanel;
	}

	private JPanel getBackupContentsPanel() {
		if (backupContentsPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(java.awt.FlowLayout.LEFT);
			flowLayout.setHgap(10);
			flowLayout.setVgap(0);
			backupContentsPanel = new JPanel();
			backupContentsPanel.setLayout(flowLayout);
			backupContentsPanel.setBorder(UIUtils.createTitledBorder("バックアップを取得する内容"));
			backupContentsPanel.setPreferredSize(new Dimension(440, 80));
			backupContentsPanel.add(getConfigCheckBox(), null);
			backupContentsPanel.add(getLogsCheckBox(), null);
		}
		return backupContentsPanel;
	}

	private JPanel getBackupDirPanel() {
		if (backupDirPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(java.awt.FlowLayout.LEFT);
			flowLayout.setHgap(10);
			flowLayout.setVgap(3);
			// The label text is shown as help for the folder panel; its own size is kept small at
			// 20 by 16.
			commentLabel = new HelpIconLabel("※指定したフォルダに、ユーザIDのフォルダが作成され、\n　保管期間まで履歴で保存されます。"
					+ "\n※ファイルはzip圧縮されます。" + "\n※ネットワークドライブ上へバックアップする場合は"
					+ "\n　パスワードによる暗号化を行ってください。");
			commentLabel.setPreferredSize(new Dimension(20, 16));
			commentLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			backupDirPanel = new JPanel();
			backupDirPanel.setLayout(flowLayout);
			backupDirPanel.setPreferredSize(new Dimension(440, 80));
			backupDirPanel.setBorder(UIUtils.createTitledBorder("バックアップ先フォルダ"));
			backupDirPanel.add(getBackupDirField(), null);
			backupDirPanel.add(getSelectDirButton(), null);
			// The checkbox must be created before the password field, because getJPasswordField
			// hands passCheckBox to the EncryptPasswordField constructor.
			backupDirPanel.add(getJPassCheckBox(), null);
			backupDirPanel.add(getJPasswordField(), null);
			backupDirPanel.add(commentLabel, null);
		}
		return backupDirPanel;
	}

	private JCheckBox getConfigCheckBox() {
		if (configCheckBox == null) {
			configCheckBox = new JCheckBox();
			configCheckBox.setText("設定ファイル、及び付箋・カレンダーなどのデータ　※configフォルダ");
			configCheckBox.setSelected(config.isConfig());
			// Ticking a box first runs serverAvailable, which may untick both boxes and so fire
			// this listener again with DESELECTED; enable is then computed from the current
			// states.
			configCheckBox.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED)
						serverAvailable();
					boolean enable = configCheckBox.isSelected() || logsCheckBox.isSelected();
					// Unticking both content boxes also clears auto-repeat, so a schedule is never
					// left on with nothing to back up.
					if (!enable)
						repeatCheckBox.setSelected(false);
					setEnableButton(enable);
				}
			});
		}
		return configCheckBox;
	}

	private JCheckBox getLogsCheckBox() {
		if (logsCheckBox == null) {
			logsCheckBox = new JCheckBox();
			logsCheckBox.setText("メッセンジャー、チャット等のログファイル　※logsフォルダ");
			logsCheckBox.setSelected(config.isLogs());
			logsCheckBox.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED)
						serverAvailable();
					boolean enable = configCheckBox.isSelected() || logsCheckBox.isSelected();
					if (!enable)
						repeatCheckBox.setSelected(false);
					setEnableButton(enable);
				}
			});
		}
		return logsCheckBox;
	}

	/**
	 * Returns false when the premium function is unavailable, after unticking both content boxes
	 * and disabling the dependent controls; callers may ignore the result because the side effects
	 * already reset the form.
	 */
	private boolean serverAvailable() {
		if (!RuntimeUtil.isAvailablePremiumFunc()) {
			setEnableButton(false);
			configCheckBox.setSelected(false);
			logsCheckBox.setSelected(false);
			return false;
		}
		return true;
	}

	private JTextField getBackupDirField() {
		if (backupDirField == null) {
			backupDirField = new JTextField();
			backupDirField.setPreferredSize(new Dimension(320, 22));
			backupDirField.setText(config.getBackupDir());
			backupDirField.setCaretPosition(0);
			backupDirField.addFocusListener(new InputRequiredFieldFocusListener("バックアップ先",
					BackupConfig.DEFAULT_DIR, cancelButton));
			// The field is read-only, so the path only changes through the chooser button or a
			// reset from checkDir.
			backupDirField.setEditable(false);
		}
		return backupDirField;
	}

	private JButton getSelectDirButton() {
		if (selectDirButton == null) {
			selectDirButton = new JButton();
			selectDirButton.setPreferredSize(new Dimension(80, 22));
			selectDirButton.setText("参照...");
			selectDirButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Makes sure the default backup folder exists before the chooser opens.
					IOUtil.mkdirs(BackupConfig.DEFAULT_DIR);
					ChooserUtil.selectedDir(backupDirField, null);
					// Adds a trailing separator, so a chosen "D:\backup" becomes "D:\backup\"; a
					// path that already ends with one is left as it is.
					if (!backupDirField.getText().endsWith(File.separator))
						backupDirField.setText(backupDirField.getText() + File.separator);
					if (!checkDir())
						return;
				}
			});
		}
		return selectDirButton;
	}

	private JPanel getHistoryPanel() {
		if (historyPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(java.awt.FlowLayout.LEFT);
			flowLayout.setHgap(10);
			flowLayout.setVgap(0);
			historyLabel = new JLabel();
			historyLabel.setText("次の日数を越えたバックアップファイルは削除する");
			historyLabel.setPreferredSize(new Dimension(270, 22));
			historyPanel = new JPanel();
			historyPanel.setLayout(flowLayout);
			historyPanel.setPreferredSize(new Dimension(440, 60));
			historyPanel.setBorder(UIUtils.createTitledBorder("保管期間"));
			historyPanel.add(historyLabel, null);
			historyPanel.add(getHistoryTextField(), null);
		}
		return historyPanel;
	}

	private JTextField getHistoryTextField() {
		if (historyTextField == null) {
			historyTextField = new JTextField();
			historyTextField.setDocument(new NumberLimitedDocument(2));
			historyTextField.setText(config.getHistory() + "");
			historyTextField.setHorizontalAlignment(SwingConstants.RIGHT);
			historyTextField.setPreferredSize(new Dimension(25, 22));
			historyTextField.addFocusListener(new NumberFieldFocusListener("日数", "7", true, 2L, 20L));
		}
		return historyTextField;
	}

	/**
	 * Runs one backup with the current widget values, using the same guards as saving but without
	 * storing the config or closing the dialog.
	 */
	private JButton getTestButton() {
		if (testButton == null) {
			testButton = new JButton();
			testButton.setText("一回だけ実行");
			testButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (!passwordField.check())
						return;
					setValue();
					if (!checkDir())
						return;
					// If the premium function is unavailable this unticks both boxes, and the next
					// check then stops the run with a message.
					serverAvailable();
					if (!config.isConfig() && !config.isLogs()) {
						MsgDialog.showInfoMessage(BackupConfigDialog.this, "「バックアップを取得する内容」に対し何れかを選択してください");
						return;
					}
					jProgressBar.setVisible(true);
					jProgressBar.setIndeterminate(true);
					// The backup runs off the event thread while the progress bar spins; the bar
					// stays visible after the run and only its indeterminate mode is switched off.
					new Thread() {
						public void run() {
							if (config.execBackup()) {
								jProgressBar.setIndeterminate(false);
								MsgDialog.showInfoMessage(BackupConfigDialog.this,
										"バックアップに成功しました。\n\n※この設定を保存する場合は「設定を保存」をクリックし\n　終了してください。");
								// After a successful run, opens the folder that
								// config.createTargetDir() returns.
								UIUtils.openFile(config.createTargetDir());
							} else {
								jProgressBar.setIndeterminate(false);
								MsgDialog.showInfoMessage(BackupConfigDialog.this, "バックアップに失敗しました。");
							}
						};
					}.start();
				}
			});
		}
		return testButton;
	}

	private JPanel getRepeatPanel() {
		if (repeatPanel == null) {
			backupIntervalLabel = new JLabel();
			backupIntervalLabel.setText("　　バックアップ間隔（時間）");
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(java.awt.FlowLayout.LEFT);
			flowLayout.setHgap(10);
			flowLayout.setVgap(0);
			repeatPanel = new JPanel();
			repeatPanel.setBorder(UIUtils.createTitledBorder("自動バックアップ設定"));
			repeatPanel.setLayout(flowLayout);
			repeatPanel.setPreferredSize(new Dimension(440, 60));
			repeatPanel.add(getRepeatCheckBox(), null);
			repeatPanel.add(backupIntervalLabel, null);
			repeatPanel.add(getBackupIntervalComboBox(), null);
		}
		return repeatPanel;
	}

	private JCheckBox getRepeatCheckBox() {
		if (repeatCheckBox == null) {
			repeatCheckBox = new JCheckBox();
			repeatCheckBox.setText("自動的にバックアップを取得する");
			repeatCheckBox.setSelected(config.isRepeatAuto());
			repeatCheckBox.setHorizontalAlignment(SwingConstants.LEFT);
			// Selecting auto-repeat only runs the premium check, which clears the content boxes
			// and disables this box when the function is unavailable.
			repeatCheckBox.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						if (!serverAvailable())
							return;
					}
				}
			});
		}
		return repeatCheckBox;
	}

	private EncryptPasswordField getJPasswordField() {
		if (passwordField == null) {
			passwordField = new EncryptPasswordField(passCheckBox);
			// Fills the field by decrypting the stored password with the "BackupConfig" key, the
			// same key setValue uses for encryption.
			passwordField.setTextDecrypt(config.getPassword(), "BackupConfig");
			passwordField.setPreferredSize(new Dimension(150, 22));
		}
		return passwordField;
	}

	private JCheckBox getJPassCheckBox() {
		if (passCheckBox == null) {
			passCheckBox = new JCheckBox();
			// Starts ticked only when a password is already saved.
			passCheckBox.setSelected(StringUtil.isExist(config.getPassword()));
			passCheckBox.setFont(new java.awt.Font("MS UI Gothic", java.awt.Font.PLAIN, 12));
			passCheckBox.setText("パスワードによる暗号化(英数小文字、4文字以上)");
			passCheckBox.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// Ticking enables both the password field and the decrypt button; unticking
					// disables the field and clears its text, so setValue then saves a null
					// password.
					boolean select = e.getStateChange() == ItemEvent.SELECTED;
					passwordField.setEnabled(select);
					if (select)
						decryptButton.setEnabled(true);
					else
						passwordField.setText("");
				}
			});
		}
		return passCheckBox;
	}

	private JButton getDecryptButton() {
		if (decryptButton == null) {
			decryptButton = new JButton();
			// Reads passCheckBox, so the checkbox must already exist when this getter first runs.
			decryptButton.setEnabled(passCheckBox.isSelected());
			decryptButton.setText("ファイルを復号");
			decryptButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					FileEncryptToolDialog dialog = new FileEncryptToolDialog(BackupConfigDialog.this, true);
					// Decrypts the password held in config rather than the text in the field, so
					// it is the value last loaded or set by setValue.
					String pass = EncryptUtil.decryptStr(config.getPassword(), "BackupConfig");
					dialog.pass = pass;
					dialog.initialize();
					dialog.label.setText("<html>ファイルをドラッグしてください。<br>"
							+ "※パスワードで暗号化したバックアップファイル(拡張子が.encryptcam)<br>" + "を復号します");
					dialog.setVisible(true);
				}
			});
		}
		return decryptButton;
	}

	private JProgressBar getJProgressBar() {
		if (jProgressBar == null) {
			jProgressBar = new JProgressBar();
			jProgressBar.setPreferredSize(new Dimension(460, 18));
			// Hidden until the one-time run starts.
			jProgressBar.setVisible(false);
		}
		return jProgressBar;
	}

	private JComboBox getBackupIntervalComboBox() {
		if (backupIntervalComboBox == null) {
			backupIntervalComboBox = new JComboBox<String>(new String[] { "4", "6", "12", "24", "48", });
			// For this non-editable combo an interval that is not in the list is ignored, so a
			// stored value of 8 leaves the first item, "4", selected.
			backupIntervalComboBox.setSelectedItem(Integer.toString(config.getBakupIntervalHour()));
		}
		return backupIntervalComboBox;
	}

}
