/*
 * Lets the user edit the list of absence statuses and their auto-reply messages, start or end
 * absence mode, and configure automatic absence. All of this is kept in one AbsenceBean, loaded
 * when the dialog is created. getCenterPanel assembles three absolutely positioned panels whose
 * lazy getters create the Swing components, and some getters read components made by earlier ones,
 * so their call order matters. Every change edits the bean's status-to-message map or its
 * auto-absence flags and is then written with XMLPersistence.store; adding or changing messages
 * also rebuilds the tray's absence menu. Both status combo boxes are filled from the map's keys,
 * so each map change is followed by new combo models and a re-selection.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.swing.check.NumberFieldFocusListener;
import app.util.LinkedMap;
import app.util.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.bean.AbsenceBean;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.AutoAbsenceMonitor;
import jp.brisalor.cam.ui.swing.util.TaskTrayUtil;
import jp.brisalor.cam.ui.swing.util.TrayMenu;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * 不在時の状態表示、応答メッセージを設定するダイアログです。
 */
public class AbsenceSettingDialog extends CommonDialog {

	/**
	 * Single settings object for the whole dialog: every button edits this instance in place and
	 * then persists it. Both combo boxes take their items from its status-to-message map, whose
	 * insertion order sets the list order.
	 */
	private AbsenceBean absenceBean = AbsenceBean.loadAbsenceBean();

	private JPanel centerPanel = null;

	private JPanel autoAbsencePanel = null;

	private JPanel abMsgPanel = null;

	private JCheckBox autoAbsenceCheckBox = null;

	private JLabel textLabel = null;

	private JTextField autoMinteField = null;

	private JButton absSaveButton = null;

	private JComboBox absStatusComboBox = null;

	private JLabel autoStatusLb = null;

	private JButton initButton = null;

	private JComboBox autoStatusComboBox = null;

	private JPanel statusPanel = null;

	private JLabel statusAbsenceLb = null;

	private JLabel statusAutoLb = null;

	private JLabel absStatusLabel = null;

	private JLabel absMsgLabel = null;

	private JEditorPane absMsgTextArea = null;

	private JButton autoSaveButton = null;

	private JButton delButton = null;

	private JScrollPane absMsgScrollPane = null;

	private JLabel helpStatusLabel = null;

	private JCheckBox autoAbsOnStartCheckBox = null;

	private JButton execAbsModeButton = null;

	public AbsenceSettingDialog() {
		super(jp.brisalor.cam.config.CAMConst.commonFrame, true);
	}

	@Override
	protected String helpURL() {
		return "http://chat-messenger.example/blog-entry-81.html";
	}

	@Override
	public void initialize() {
		// Cleared before super.initialize() so the flag is already in place when the inherited
		// setup runs; absence mode is instead toggled from the status panel button, which reuses
		// executeButtonPerformed.
		this.createExecuteButton = false;
		super.initialize();

		// 不在モードの場合は各種設定変更は行えない
		if (RuntimeUtil.isAbsence()) {
			// The fields are used directly, so the panel getters must already have created them by
			// this point. Only the status and message editing controls are locked, and the
			// auto-absence panel stays editable during absence mode.
			this.absStatusComboBox.setEnabled(false);
			this.initButton.setEnabled(false);
			this.absMsgTextArea.setEnabled(false);
			this.delButton.setEnabled(false);
			this.absSaveButton.setEnabled(false);
		}
		this.setSize(500, 550);
	}

	@Override
	protected void executeButtonPerformed(ActionEvent e) {
		// The status combo is editable, so the selected item may be text the user typed that is
		// not yet a map key; save() below then adds it as a new entry.
		String status = this.absStatusComboBox.getSelectedItem().toString();
		String msg = this.absMsgTextArea.getText();
		// 必須チェック
		if (!StringUtil.isExist(status)) {
			MsgDialog.showErrorMessage(this, "「不在時の状態表示」が入力されていません。");
			return;
		}
		if (!StringUtil.isExist(msg)) {
			MsgDialog.showErrorMessage(this, "「応答メッセージ」が入力されていません。");
			return;
		}

		// Entering absence: the status and message are first saved silently (showMsg false), so a
		// new status reaches the map and the tray menu. They are then published as the runtime
		// reply message and the name suffix; for example, status 離席 gives the suffix [離席]. Leaving
		// absence only removes the balloon.
		if (!RuntimeUtil.isAbsence()) {
			// 不在モードでない場合
			save(status, msg, false);
			// 不在モードにする
			RuntimeUtil.setAbsenceMsg(msg);
			RuntimeUtil.userNameAbsenceSuffix = "[" + status + "]";
			AbsenceUtil.showBalloon();
		} else {
			BalloonView.removeBallon("不在モード");
		}
		// isAbsence() is read again here, so the argument is always the opposite of the current
		// mode: true when starting, false when ending. Disposing the dialog afterwards means the
		// button labels, fixed when built, never go stale.
		AbsenceUtil.updateAbsence(!RuntimeUtil.isAbsence());
		this.dispose();
	}

	@Override
	protected String getExecuteButtonText() {
		// Evaluated whenever a label is built: 不在モード解除 while absent, 不在モード開始 otherwise. Labels
		// already built are not refreshed later.
		return "不在モード" + (RuntimeUtil.isAbsence() ? "解除" : "開始");
	}

	@Override
	protected String getCancelButtonText() {
		return "閉じる";
	}

	@Override
	protected JPanel getCenterPanel() {

		// Built once; with a null layout, each child is placed only by its own setBounds call, and
		// the size here is fixed.
		if (this.centerPanel == null) {
			this.centerPanel = new JPanel();
			this.centerPanel.setLayout(null);
			this.centerPanel.setSize(new Dimension(475, 376));
			this.centerPanel.add(getStatusPanel(), null);
			this.centerPanel.add(getAbMsgPanel(), null);
			this.centerPanel.add(getAutoAbsencePanel(), null);
		}
		return this.centerPanel;
	}

	private JButton getAbsSettingButton() {
		// Saves the status and message pair without changing absence mode. The same two
		// required-field checks as executeButtonPerformed run first, and save() decides between
		// add and update by whether the status is already a key.
		if (this.absSaveButton == null) {
			this.absSaveButton = new JButton();
			this.absSaveButton.setText("設定保存");
			this.absSaveButton.setFont(CAMConst.defaultFont12);
			this.absSaveButton.setSize(new Dimension(97, 23));
			this.absSaveButton.setLocation(new Point(354, 21));
			this.absSaveButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					String status = AbsenceSettingDialog.this.absStatusComboBox.getSelectedItem().toString();
					String msg = AbsenceSettingDialog.this.absMsgTextArea.getText();
					// 必須チェック
					if (!StringUtil.isExist(status)) {
						MsgDialog.showErrorMessage(AbsenceSettingDialog.this.absSaveButton, "「不在時の状態表示」が入力されていません。");
						return;
					}
					if (!StringUtil.isExist(msg)) {
						MsgDialog.showErrorMessage(AbsenceSettingDialog.this.absSaveButton, "「応答メッセージ」が入力されていません。");
						return;
					}
					save(status, msg, true);
				}
			});
		}
		return this.absSaveButton;
	}

	private JButton getDelButton() {
		if (this.delButton == null) {
			this.delButton = new JButton();
			this.delButton.setText("項目削除");
			this.delButton.setFont(CAMConst.defaultFont12);
			this.delButton.setSize(new Dimension(97, 23));
			this.delButton.setLocation(new Point(354, 51));
			this.delButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The last remaining entry cannot be deleted, so reCreateComb, which reads the
					// message of the first key after a deletion, still finds one.
					if (AbsenceSettingDialog.this.absenceBean.getAbsenceMsgMap().size() == 1) {
						MsgDialog.showInfoMessage(AbsenceSettingDialog.this.delButton, "不在の状態表示を全て削除する事はできません。");
					} else {
						String status = AbsenceSettingDialog.this.absStatusComboBox.getSelectedItem().toString();
						AbsenceSettingDialog.this.absenceBean.getAbsenceMsgMap().remove(status);
						MsgDialog.showInfoMessage(AbsenceSettingDialog.this.delButton, "不在の状態表示「" + status + "」を削除しました。");
						// Order matters: reCreateComb resets both combos to the first key, then
						// checkAutoAbsStatus restores or clears the auto status, and only then is
						// the bean stored, so a cleared auto-absence flag is persisted as well.
						reCreateComb();
						checkAutoAbsStatus();
						XMLPersistence.store(AbsenceSettingDialog.this.absenceBean);
					}
				}
			});
		}
		return this.delButton;
	}

	private JButton getStartAbsenceButton() {
		if (this.initButton == null) {
			this.initButton = new JButton();
			this.initButton.setText("初期化");
			this.initButton.setFont(CAMConst.defaultFont12);
			this.initButton.setSize(new Dimension(97, 23));
			this.initButton.setLocation(new Point(354, 81));
			this.initButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Replaces every status with the defaults and resets the auto status to
					// ABSENCE_STR before the combos are rebuilt, so checkAutoAbsStatus then tests
					// that reset value against the new keys.
					AbsenceSettingDialog.this.absenceBean.getAbsenceMsgMap().clear();
					AbsenceSettingDialog.this.absenceBean.getAbsenceMsgMap().putAll(AbsenceBean.getDafaultMap());
					AbsenceSettingDialog.this.absenceBean.setAutoStatus(AbsenceBean.ABSENCE_STR);
					MsgDialog.showInfoMessage(AbsenceSettingDialog.this.absSaveButton, "不在の状態表示、応答メッセージを初期値に戻しました。");
					reCreateComb();
					checkAutoAbsStatus();
					XMLPersistence.store(AbsenceSettingDialog.this.absenceBean);
				}
			});
		}
		return this.initButton;
	}

	private void checkAutoAbsStatus() {
		// Runs after the status map changes. If auto absence is on and its status is still a key,
		// the rebuilt auto combo, which would otherwise show the first key, is pointed back at it.
		// If the status was removed, auto absence is switched off in both the bean and the
		// checkbox, and the status falls back to ABSENCE_STR. Nothing is stored here; both callers
		// store afterwards.
		if (this.absenceBean.isAutoAbsence()) {
			// 自動不在の値も再チェック
			if (this.absenceBean.getAbsenceMsgMap().containsKey(this.absenceBean.getAutoStatus())) {
				this.autoStatusComboBox.setSelectedItem(this.absenceBean.getAutoStatus());
			} else {
				MsgDialog.showInfoMessage(this, "自動不在を再設定お願いします。");
				this.absenceBean.setAutoAbsence(false);
				this.autoAbsenceCheckBox.setSelected(false);
				this.absenceBean.setAutoStatus(AbsenceBean.ABSENCE_STR);
			}
		}
	}

	private JScrollPane getAbsMsgScrollPane() {
		if (this.absMsgScrollPane == null) {
			this.absMsgScrollPane = new JScrollPane();
			this.absMsgScrollPane.setSize(new Dimension(221, 55));
			this.absMsgScrollPane.setLocation(new Point(117, 51));
			this.absMsgScrollPane.setPreferredSize(new Dimension(200, 100));
			this.absMsgScrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			this.absMsgScrollPane.setViewportView(getAbsMsgTextArea());
		}
		return this.absMsgScrollPane;
	}

	/**
	 * Adds or updates one entry of the status-to-message map, then stores the bean and rebuilds
	 * the tray's absence menu. showMsg is true from the save button and false when called while
	 * entering absence mode.
	 */
	private void save(String status, String msg, boolean showMsg) {
		LinkedHashMap map = this.absenceBean.getAbsenceMsgMap();
		String aldmsg = (String) map.get(status);
		// A null lookup means the status is new; the LinkedHashMap appends it after the existing
		// keys, so it is listed last in both combos.
		if (aldmsg == null) {
			// 新規
			this.absenceBean.getAbsenceMsgMap().put(status, msg);
			if (showMsg) {
				MsgDialog.showInfoMessage(this.absSaveButton, "不在の状態表示、応答メッセージを新規で保存しました。");
			}
			this.absStatusComboBox.setModel(new DefaultComboBoxModel(this.absenceBean.getAbsenceMsgMap().keySet().toArray()));
			// Keeps the just-saved status shown rather than the new model's first entry.
			this.absStatusComboBox.setSelectedItem(status);
			// A new DefaultComboBoxModel selects its first item, so the saved auto status is
			// reselected afterwards.
			this.autoStatusComboBox.setModel(new DefaultComboBoxModel(this.absenceBean.getAbsenceMsgMap().keySet().toArray()));
			this.autoStatusComboBox.setSelectedItem(this.absenceBean.getAutoStatus());

		} else {
			// 変更
			LinkedMap newmap = new LinkedMap();
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String value = (String) map.get(key);
				if (status.equals(key)) {
					value = msg;
				}
				newmap.put(key, value);
			}
			map.clear();
			map.putAll(newmap);
			if (showMsg) {
				MsgDialog.showInfoMessage(this.absSaveButton, "不在の応答メッセージを変更しました。");
			}
		}
		XMLPersistence.store(this.absenceBean);
		// Picks which of the two tray menu objects to rebuild from the TaskTrayUtil.useJDIC flag.
		if (TaskTrayUtil.useJDIC) {
			AbsenceUtil.createAbsMenu(TrayMenu.absenceMenu);
		} else {
			AbsenceUtil.createAbsMenuFor16Tray(TrayMenu.absenceMenuAWT);
		}
	}

	private JPanel getAutoAbsencePanel() {
		if (this.autoAbsencePanel == null) {
			// textLabel is created before getJTextField is called below, because that getter
			// passes textLabel's text to the field's focus listener.
			this.autoStatusLb = new JLabel();
			this.autoStatusLb.setBounds(new Rectangle(18, 105, 133, 23));
			this.autoStatusLb.setText("自動不在の状態表示：");
			this.textLabel = new JLabel();
			this.textLabel.setText("不在モードにする時間(分)：");
			if (RuntimeUtil.isDefaultFontMeirio()) {
				this.textLabel.setFont(CAMConst.defaultFont10);
			}
			this.textLabel.setBounds(new Rectangle(33, 74, 142, 21));
			this.autoAbsencePanel = new JPanel();
			this.autoAbsencePanel.setLayout(null);
			this.autoAbsencePanel.setPreferredSize(new Dimension(200, 80));
			this.autoAbsencePanel.setBorder(UIUtils.createTitledBorder("自動不在設定"));
			this.autoAbsencePanel.setBounds(new Rectangle(6, 225, 460, 142));
			this.autoAbsencePanel.add(getJTextField(), null);
			this.autoAbsencePanel.add(getJCheckBox(), null);
			this.autoAbsencePanel.add(this.textLabel, null);
			this.autoAbsencePanel.add(this.autoStatusLb, null);
			this.autoAbsencePanel.add(getSaveButton(), null);
			this.autoAbsencePanel.add(getAutoMsgComboBox(), null);
			this.autoAbsencePanel.add(getAutoAbsOnStartCheckBox(), null);
		}
		return this.autoAbsencePanel;
	}

	private JPanel getAbMsgPanel() {
		if (this.abMsgPanel == null) {
			// Tells the user that editing the status text in the editable combo creates a new
			// entry, which is save()'s add branch.
			this.helpStatusLabel = new JLabel();
			this.helpStatusLabel.setBounds(new Rectangle(247, 16, 88, 31));
			this.helpStatusLabel.setFont(CAMConst.commentFont);
			this.helpStatusLabel.setText("<html>※編集すると新規<br>　で追加されます");
			this.absMsgLabel = new JLabel();
			this.absMsgLabel.setBounds(new Rectangle(12, 51, 102, 22));
			this.absMsgLabel.setText("応答メッセージ：");
			this.absStatusLabel = new JLabel();
			this.absStatusLabel.setBounds(new Rectangle(12, 24, 101, 22));
			this.absStatusLabel.setText("不在の状態表示：");
			this.abMsgPanel = new JPanel();
			this.abMsgPanel.setLayout(null);
			this.abMsgPanel.setBorder(UIUtils.createTitledBorder("不在時の状態表示、及び応答メッセージ"));
			this.abMsgPanel.setPreferredSize(new Dimension(200, 50));
			this.abMsgPanel.setBounds(new Rectangle(3, 96, 463, 118));
			// The status combo must be created before the scroll pane: building the scroll pane
			// creates the message pane, and the message pane reads the combo's selection.
			this.abMsgPanel.add(getAbsStatusComboBox(), null);
			this.abMsgPanel.add(getStartAbsenceButton(), null);
			this.abMsgPanel.add(this.absStatusLabel, null);
			this.abMsgPanel.add(this.absMsgLabel, null);
			this.abMsgPanel.add(getAbsMsgScrollPane(), null);
			this.abMsgPanel.add(getAbsSettingButton(), null);
			this.abMsgPanel.add(getDelButton(), null);
			this.abMsgPanel.add(this.helpStatusLabel, null);
		}
		return this.abMsgPanel;
	}

	private JButton getSaveButton() {
		if (this.autoSaveButton == null) {
			this.autoSaveButton = new JButton();
			this.autoSaveButton.setText("設定保存");
			this.autoSaveButton.setFont(CAMConst.defaultFont12);
			this.autoSaveButton.setSize(new Dimension(91, 32));
			this.autoSaveButton.setLocation(new Point(360, 96));
			this.autoSaveButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Checked first; a false result aborts before any validation or saving.
					if (!RuntimeUtil.confirmAndShowInfoJava15Above())
						return;
					String status = AbsenceSettingDialog.this.autoStatusComboBox.getSelectedItem().toString();
					// 必須チェック
					if (!StringUtil.isExist(status)) {
						MsgDialog.showErrorMessage("「自動不在の状態表示」が入力されていません。");
						return;
					}

					boolean showMsg = false;
					// 自動不在設定が未設定かつチェックボックスがONの場合
					if (!AbsenceSettingDialog.this.absenceBean.isAutoAbsence() && AbsenceSettingDialog.this.autoAbsenceCheckBox.isSelected()) {
						MsgDialog.showInfoMessage(
								AbsenceSettingDialog.this.autoSaveButton,
								"自動不在設定を行いました。\n\n" + AbsenceSettingDialog.this.autoMinteField.getText() + "分間マウスが動かない場合、\n"
										+ "自動的に不在状態[" + status + "]にします。");
						AbsenceSettingDialog.this.absenceBean.setAutoAbsence(AbsenceSettingDialog.this.autoAbsenceCheckBox.isSelected());
						AbsenceSettingDialog.this.absenceBean.setAutoMinute(Integer.parseInt(AbsenceSettingDialog.this.autoMinteField.getText()));
						AutoAbsenceMonitor.startMonitor();
						showMsg = true;
					}
					// 自動不在設定が設定済みかつチェックボックスが未チェックの場合
					else if (AbsenceSettingDialog.this.absenceBean.isAutoAbsence() && !AbsenceSettingDialog.this.autoAbsenceCheckBox.isSelected()) {
						// Turning auto absence off also ends absence mode through
						// AbsenceUtil.updateAbsence(false).
						AbsenceUtil.updateAbsence(false);
						MsgDialog.showInfoMessageStop(AbsenceSettingDialog.this.autoSaveButton, "", "自動不在設定を解除しました。");
						showMsg = true;
					}
					// Start-up flag changes are checked independently of the branches above, so
					// one click can show two notices. The generic saved notice appears only when
					// no transition was reported.
					if (!AbsenceSettingDialog.this.absenceBean.isAutoAbsenceOnStart() && AbsenceSettingDialog.this.autoAbsOnStartCheckBox.isSelected()) {
						MsgDialog.showInfoMessageStop(AbsenceSettingDialog.this.autoSaveButton, "", "起動時に不在モードになるよう設定しました。");
						showMsg = true;
					}
					if (AbsenceSettingDialog.this.absenceBean.isAutoAbsenceOnStart() && !AbsenceSettingDialog.this.autoAbsOnStartCheckBox.isSelected()) {
						MsgDialog.showInfoMessageStop(AbsenceSettingDialog.this.autoSaveButton, "", "起動時の不在モード設定を解除しました。");
						showMsg = true;
					}
					if (!showMsg) {
						MsgDialog.showInfoMessageStop(AbsenceSettingDialog.this.autoSaveButton, "", "設定を保存しました。");
					}
					// All settings are written from the controls whichever branch ran, repeating
					// the writes made in the off-to-on branch. Integer.parseInt throws
					// NumberFormatException if the minute text is not an integer.
					AbsenceSettingDialog.this.absenceBean.setAutoAbsence(AbsenceSettingDialog.this.autoAbsenceCheckBox.isSelected());
					AbsenceSettingDialog.this.absenceBean.setAutoMinute(Integer.parseInt(AbsenceSettingDialog.this.autoMinteField.getText()));
					AbsenceSettingDialog.this.absenceBean.setAutoAbsenceOnStart(AbsenceSettingDialog.this.autoAbsOnStartCheckBox.isSelected());
					// Only the auto-absence status line is refreshed, since this button never
					// changes absence mode.
					AbsenceSettingDialog.this.statusAutoLb.setText(" 自動不在設定　：　" + (AbsenceSettingDialog.this.absenceBean.isAutoAbsence() ? "はい" : "いいえ"));
					AbsenceSettingDialog.this.absenceBean.setAutoStatus(status);
					XMLPersistence.store(AbsenceSettingDialog.this.absenceBean);
				}
			});
		}
		return this.autoSaveButton;
	}

	private JCheckBox getJCheckBox() {
		if (this.autoAbsenceCheckBox == null) {
			this.autoAbsenceCheckBox = new JCheckBox();
			this.autoAbsenceCheckBox.setText("一定時間PCの操作がないと自動的に不在にする");
			this.autoAbsenceCheckBox.setSelected(this.absenceBean.isAutoAbsence());
			this.autoAbsenceCheckBox.setBounds(new Rectangle(12, 51, 273, 18));
			this.autoAbsenceCheckBox.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// A state change of 1 is ItemEvent.SELECTED. The minute field follows this
					// checkbox alone, while the status combo stays enabled if either this or the
					// start-up checkbox is ticked, the same rule getAutoMsgComboBox applies at
					// creation.
					boolean selected = e.getStateChange() == 1;
					AbsenceSettingDialog.this.autoMinteField.setEnabled(selected);
					AbsenceSettingDialog.this.autoStatusComboBox.setEnabled(selected || AbsenceSettingDialog.this.autoAbsOnStartCheckBox.isSelected());
				}
			});
		}
		return this.autoAbsenceCheckBox;
	}

	private JComboBox getAbsStatusComboBox() {
		if (this.absStatusComboBox == null) {

			this.absStatusComboBox = new JComboBox<>();
			this.absStatusComboBox.setModel(new DefaultComboBoxModel(this.absenceBean.getAbsenceMsgMap().keySet().toArray()));
			// Editable so that a new status can be typed. The listener refills the message pane
			// from the map, or blanks it for a name that is not yet a key, ready for save() to
			// add.
			this.absStatusComboBox.setEditable(true);
			this.absStatusComboBox.setBounds(new Rectangle(116, 24, 130, 21));
			this.absStatusComboBox.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					String status = AbsenceSettingDialog.this.absStatusComboBox.getSelectedItem().toString();
					String msg = (String) AbsenceSettingDialog.this.absenceBean.getAbsenceMsgMap().get(status);
					if (msg == null) {
						AbsenceSettingDialog.this.absMsgTextArea.setText("");
					} else {
						AbsenceSettingDialog.this.absMsgTextArea.setText(msg);
					}
				}
			});
		}
		return this.absStatusComboBox;
	}

	private JTextField getJTextField() {
		if (this.autoMinteField == null) {
			// Starts from the stored minutes and is enabled only while auto absence is stored as
			// on.
			this.autoMinteField = new JTextField(this.absenceBean.getAutoMinute() + "");
			this.autoMinteField.setBounds(new Rectangle(176, 74, 31, 21));
			this.autoMinteField.setHorizontalAlignment(SwingConstants.RIGHT);
			this.autoMinteField.setEnabled(this.absenceBean.isAutoAbsence());
			this.autoMinteField.addFocusListener(new NumberFieldFocusListener(this.textLabel.getText(), "30", true, 3L, 240L));
		}
		return this.autoMinteField;
	}

	private JComboBox getAutoMsgComboBox() {
		if (this.autoStatusComboBox == null) {
			this.autoStatusComboBox = new JComboBox<>();
			// Filled from the same keys as the status combo. Because the combo is not editable,
			// the stored auto status is selected only if it is among the keys; otherwise the first
			// key stays selected.
			this.autoStatusComboBox.setModel(new DefaultComboBoxModel(this.absenceBean.getAbsenceMsgMap().keySet().toArray()));
			this.autoStatusComboBox.setBounds(new Rectangle(177, 105, 127, 21));
			this.autoStatusComboBox.setSelectedItem(this.absenceBean.getAutoStatus());
			this.autoStatusComboBox.setEnabled(this.absenceBean.isAutoAbsence() || this.absenceBean.isAutoAbsenceOnStart());
		}
		return this.autoStatusComboBox;
	}

	private JPanel getStatusPanel() {
		if (this.statusPanel == null) {
			this.statusAbsenceLb = new JLabel();
			// Both lines are set once from the state at build time. The absence-mode line never
			// needs updating because toggling the mode disposes the dialog.
			this.statusAbsenceLb.setText(" 不在モード　　：　" + (RuntimeUtil.isAbsence() ? "はい" : "いいえ"));
			this.statusAbsenceLb.setBounds(new Rectangle(12, 21, 156, 21));
			this.statusAbsenceLb.setBackground(new Color(235, 251, 251));
			this.statusAbsenceLb.setOpaque(true);
			this.statusAutoLb = new JLabel();
			this.statusAutoLb.setBounds(new Rectangle(12, 45, 156, 20));
			this.statusAutoLb.setText(" 自動不在設定　：　" + (this.absenceBean.isAutoAbsence() ? "はい" : "いいえ"));
			this.statusAutoLb.setBackground(new Color(235, 251, 251));
			this.statusAutoLb.setOpaque(true);

			this.statusPanel = new JPanel();
			this.statusPanel.setLayout(null);
			this.statusPanel.setBounds(new Rectangle(5, 9, 461, 72));
			this.statusPanel.setBorder(UIUtils.createTitledBorder("現在の状態"));
			this.statusPanel.add(this.statusAbsenceLb, null);
			this.statusPanel.add(this.statusAutoLb, null);
			this.statusPanel.add(getExecAbsModeButton(), null);
		}
		return this.statusPanel;
	}

	private JEditorPane getAbsMsgTextArea() {
		if (this.absMsgTextArea == null) {
			this.absMsgTextArea = new JEditorPane();
			// Requires absStatusComboBox to exist already; its selection is a key of the map, so
			// the lookup finds a message to show.
			String status = this.absStatusComboBox.getSelectedItem().toString();
			String msg = this.absenceBean.getAbsenceMsgMap().get(status).toString();
			this.absMsgTextArea.setText(msg);
		}
		return this.absMsgTextArea;
	}

	private void reCreateComb() {
		// New models select their first key, so the message pane is refilled for that key; the map
		// must be non-empty when this runs.
		this.absStatusComboBox.setModel(new DefaultComboBoxModel(this.absenceBean.getAbsenceMsgMap().keySet().toArray()));
		this.autoStatusComboBox.setModel(new DefaultComboBoxModel(this.absenceBean.getAbsenceMsgMap().keySet().toArray()));
		String status = this.absStatusComboBox.getSelectedItem().toString();
		String msg = this.absenceBean.getAbsenceMsgMap().get(status).toString();
		this.absMsgTextArea.setText(msg);
	}

	private JCheckBox getAutoAbsOnStartCheckBox() {
		if (this.autoAbsOnStartCheckBox == null) {
			this.autoAbsOnStartCheckBox = new JCheckBox();
			this.autoAbsOnStartCheckBox.setSelected(this.absenceBean.isAutoAbsenceOnStart());
			this.autoAbsOnStartCheckBox.setText("起動時に自動的に不在にする");
			this.autoAbsOnStartCheckBox.setBounds(new Rectangle(12, 24, 274, 19));
			this.autoAbsOnStartCheckBox.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// Mirrors the other checkbox listener: the auto status combo is enabled while
					// either checkbox is ticked, and the minute field is left alone.
					boolean selected = e.getStateChange() == 1;
					AbsenceSettingDialog.this.autoStatusComboBox.setEnabled(selected || AbsenceSettingDialog.this.autoAbsenceCheckBox.isSelected());
				}
			});
		}
		return this.autoAbsOnStartCheckBox;
	}

	private JButton getExecAbsModeButton() {
		if (this.execAbsModeButton == null) {
			this.execAbsModeButton = new JButton();
			this.execAbsModeButton.setBounds(new Rectangle(309, 18, 127, 37));
			// The label is fixed at creation from the current mode. A click runs
			// executeButtonPerformed, which closes the dialog after toggling, so the label never
			// goes stale.
			this.execAbsModeButton.setText(this.getExecuteButtonText());
			this.execAbsModeButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					executeButtonPerformed(e);
				}
			});
		}
		return this.execAbsModeButton;
	}
}
