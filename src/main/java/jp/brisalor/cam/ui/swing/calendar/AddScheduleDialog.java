/*
 * Builds and runs a modal dialog that creates, changes, deletes or confirms one CalendarBean
 * schedule, with the int type field choosing which. The caller sets the bean and type, then calls
 * initialize, which for types other than TYPE_NEW works on BeanUtil copies and keeps a second copy
 * as beforeChangeBean. The form is built lazily from absolutely positioned schedule fields plus
 * collapsible alarm, repeat, reservation and notification panels. On execute, the screen values
 * are written into the bean. Under NotifyScheduleDelegate.mutex the conference room is updated,
 * the old entry removed and the new one added, and for shared schedules the other members are sent
 * a messenger message on a separate thread.
 */
package jp.brisalor.cam.ui.swing.calendar;

import app.swing.check.NumberFieldFocusListener;
import app.swing.component.EditableCombBox;
import app.swing.component.ExpandPanel;
import app.swing.component.IconButton;
import app.swing.util.ChooserUtil;
import app.swing.util.ComponentUtil;
import app.swing.util.SoundUtil;
import app.util.BeanUtil;
import app.util.DateUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jp.co.flatsoft.fscomponent.FSCalenderCombo;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.LabelComboBox;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.CustomTextArea;
import jp.brisalor.cam.ui.swing.common.HintIconLabel;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 *
 * Explanation: スケジュール登録
 *
 */
public class AddScheduleDialog extends CommonDialog implements CalendarCst {

	/**
	 * 最後に初期化したダイアログ。繰り返し設定・会議室予約ダイアログの親となる。
	 */
	static AddScheduleDialog _this;

	/** アラーム（～日前）の選択値。ToDoと共用 */
	static Vector alarmDays = new Vector(Arrays.asList(new String[] { "1", "2", "3", "5", "7", "14", "30" }));

	/** アラームのサウンドの選択値。ToDoと共用 */
	static Vector alarmWithSoundValues = new Vector(Arrays.asList(new String[] {
			CalendarBean.SOUND1_FILE_PATH, CalendarBean.SOUND2_FILE_PATH }));

	/** アラーム（～分前）の選択値 */
	private static Vector alarmTimes = new Vector(Arrays.asList(new String[] { "5", "10", "15", "30", "60" }));

	/**
	 * Holds one of TYPE_NEW, TYPE_CHANGE, TYPE_DELETE or TYPE_CONFIRM and drives the texts, the
	 * panels built, the enabled components and the steps of executeButtonPerformed. The delete
	 * button switches it to TYPE_DELETE, and getIncludeRepeatCheckBox compares it with TYPE_DELETE
	 * using <, so the order of the constants matters.
	 */
	int type;
	/**
	 * Taken from the bean in initialize and used only for the date combo's first value and the
	 * weekday label; the date that gets saved is read from dateCalenderCombo instead.
	 */
	String yyyyMMdd;
	/**
	 * The bean the form reads from and writes into; setBean must supply it before initialize, and
	 * for types other than TYPE_NEW initialize replaces it with the result of BeanUtil.copy.
	 */
	private CalendarBean bean;
	/**
	 * Stays null for TYPE_NEW. Otherwise it is set before the deleted members are dropped from
	 * bean, and it supplies the old ID, the earlier conference room state and the entry passed to
	 * removeChangeBean.
	 */
	CalendarBean beforeChangeBean;

	/** 会議室予約ダイアログで選択した会議室。未選択はnull */
	String selectConferenceRoom;
	/** 会議室予約状況の取得中表示（Windowsのみ） */
	JWindow getConferenceRoomWaitView;

	/**
	 * These package-visible components are read by setComponetEnabled and by the save and execute
	 * paths, so they must exist before those run.
	 */
	FSCalenderCombo dateCalenderCombo = null;
	JComboBox timeFromComboBox = null;
	JComboBox timeToComboBox = null;
	JCheckBox allDayCheckBox = null;
	JComboBox placeComboBox = null;
	JCheckBox conferenceRoomCB = null;

	/**
	 * Set by initTypeText and returned by getExecuteButtonText; it is also the verb in the action
	 * name.
	 */
	private String executeButtonText;
	private JPanel innerPanel = null;
	private JPanel schedulePanel = null;
	private EditableCombBox titleComboBox = null;
	private JLabel titleLabel = null;
	private JLabel weekLabel = null;
	private LabelComboBox labelComboBox = null;
	private JTextArea contentsTextArea = null;
	/**
	 * All three visibility radios join this group, so at most one is selected; setBeanValue maps
	 * the case where neither of the first two is selected to COMMON_TYPE_PUBLIC.
	 */
	private ButtonGroup group = new ButtonGroup();
	private JRadioButton privateRadio = null;
	private JRadioButton publicDaytimeRadio = null;
	private JRadioButton publicRadio = null;

	private JPanel alarmPanel = null;
	private JCheckBox alarmCheckBox = null;
	private JComboBox alarmTimeComboBox = null;
	private JComboBox alarmDayComboBox = null;
	private JCheckBox alarmWithBeepCheckBox = null;
	private JCheckBox alarmWithSoundCheckBox = null;
	private EditableCombBox alarmWithSoundComboBox = null;
	private JButton alarmWithSoundButton = null;

	private JPanel repeatPanel = null;
	private JLabel repeatLabel = null;
	private JButton repeatButton = null;
	private JCheckBox includeRepeatCheckBox = null;

	private JPanel reservationPanel = null;
	private JLabel reservationUserLabel = null;
	private JButton reservationButton = null;
	private JPanel reservationStatusPanel = null;
	private JPanel commonScheduleMsgPanel = null;
	private JTextArea commonScheduleMsgTextArea = null;
	private JCheckBox notShedukeMsgCheckBox = null;

	private JPanel optionPanel = null;
	private JCheckBox approveAgainCheckBox = null;
	private JButton saveButton = null;
	private JButton nonApplovalButton = null;

	/**
	 * Only fixes the owner frame and modality; no component exists until setBean, setType and then
	 * initialize have been called.
	 */
	public AddScheduleDialog() {
		super(CAMConst.commonFrame, true);
	}

	@Override
	public void initialize() {
		// Set first so that the repeat and conference room dialogs opened later find this dialog
		// as their parent.
		_this = this;
		// Requires setBean to have run, otherwise bean is null here.
		yyyyMMdd = bean.getDate();
		// A new schedule is edited in place, while every other type edits a copy, so the bean the
		// caller passed in is left as it was.
		if (type != TYPE_NEW) {
			bean = (CalendarBean) BeanUtil.copy(bean);
			beforeChangeBean = (CalendarBean) BeanUtil.copy(bean);
			// 削除済みのメンバーは対象外
			if (type == TYPE_CHANGE && bean.isCommonSchedule()) {
				// values().removeAll drops every member whose status is "削除"; for example {a:"確認",
				// b:"削除"} becomes {a:"確認"}, and beforeChangeBean, copied one line earlier, still
				// holds b.
				bean.getReservationUserMap().values().removeAll(Arrays.asList(new String[] { "削除" }));
			}
		}
		// The window icon is set only on Java 6 or later.
		if (RuntimeUtils.isJava16Above()) {
			setIconImage(ImageRegistry.getImage("schedule_add.png"));
		}
		// Runs before super.initialize so the action name, description and button text are set
		// before the base dialog lays itself out.
		initTypeText();
		super.initialize();
		// The approve-again and repeat options sit in the execute panel, beside the execute
		// button.
		getExecutePanel().add(getOptionPanel());
		// Dereferences dateCalenderCombo and the other fields created while the center panel is
		// built, so it must come after super.initialize.
		setComponetEnabled();
		pack();
	}

	/**
	 * Chooses the description from type and from whether the schedule is shared; an unknown type
	 * leaves it empty.
	 */
	private void initTypeText() {
		executeButtonText = CalendarUtil.getTypeActionString(type);
		String desc = "";
		switch (type) {
		case TYPE_NEW:
			desc = bean.isCommonSchedule() ? "スケジュールを登録し、選択したユーザへスケジュール予約を行います。" : "スケジュールを新規登録します。";
			break;
		case TYPE_CHANGE:
			desc = bean.isCommonSchedule()
					? "共有スケジュールの修正は、メンバー全員のスケジュールを修正します。また、「再度確認を行う」にチェックすると、再度スケジュール予約を行います。"
					: "スケジュールを修正します。";
			break;
		case TYPE_DELETE:
			desc = bean.isCommonSchedule()
					? "共有スケジュールの削除は、自分のスケジュールのみ削除します。メンバーへは削除した情報が通知されます。"
					: "スケジュールを削除しますか？";
			break;
		case TYPE_CONFIRM:
			desc = "このスケジュール予約を確認しますか？「確認」を実行すると正式に登録されます。「削除」を実行すると登録者へ削除した旨通知されます。";
			break;
		default:
			break;
		}
		// With an action string "X" from CalendarUtil, the action name becomes "スケジュールのX".
		setActionName("スケジュールの" + executeButtonText);
		setDesc(desc);
	}

	/**
	 * TYPE_NEW adds the save button, TYPE_CHANGE locks the date of a repeating schedule, and
	 * TYPE_DELETE and TYPE_CONFIRM make the whole form read-only.
	 */
	private void setComponetEnabled() {
		switch (type) {
		case TYPE_NEW:
			// The full-width blank label puts space between the existing cancel controls and the
			// save button.
			cancelPanel.add(new JLabel("　"));
			cancelPanel.add(getSaveButton());
			break;
		case TYPE_CHANGE:
			//繰り返しの場合は不能
			dateCalenderCombo.setEnabled(!bean.isRepeat());
			break;
		case TYPE_DELETE:
		case TYPE_CONFIRM:
			dateCalenderCombo.setEnabled(false);
			ComponentUtil.disableCombBox(titleComboBox);
			ComponentUtil.disableCombBox(timeFromComboBox);
			ComponentUtil.disableCombBox(timeToComboBox);
			ComponentUtil.disableCombBox(placeComboBox);
			ComponentUtil.disableCombBox(alarmTimeComboBox);
			ComponentUtil.disableCombBox(alarmDayComboBox);
			ComponentUtil.disableCombBox(alarmWithSoundComboBox);
			ComponentUtil.disableTextComp(contentsTextArea);
			// The null check is needed because reservationButton is built only for TYPE_NEW and
			// TYPE_CHANGE, so it is null for the two read-only types.
			JComponent[] comps = { allDayCheckBox, conferenceRoomCB, labelComboBox, privateRadio, publicDaytimeRadio,
					publicRadio, alarmCheckBox, alarmWithBeepCheckBox, alarmWithSoundCheckBox, alarmWithSoundButton,
					repeatButton, repeatLabel, reservationButton };
			for (int i = 0; i < comps.length; i++) {
				if (comps[i] != null) {
					comps[i].setEnabled(false);
				}
			}
			// A confirmation can also be refused, so its dialog gets an extra delete button
			// inserted at index 1 of the south panel.
			if (type == TYPE_CONFIRM) {
				//予約済みのアイテム
				southPanel.add(getDeleteButton(), null, 1);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected JComponent getFocusComponent() {
		return titleComboBox;
	}

	@Override
	protected String getExecuteButtonText() {
		return executeButtonText;
	}

	@Override
	protected JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new FlowLayout());
			centerPanel.setBorder(CAMConst.emptyBorder3);
			centerPanel.add(getInnerPanel(), null);
		}
		return centerPanel;
	}

	/**
	 * Adds the reservation status panel only for an existing shared schedule, the user selection
	 * panel only for new or changed schedules, and the message panel only when the schedule is
	 * already shared.
	 */
	private JPanel getInnerPanel() {
		if (innerPanel == null) {
			innerPanel = new JPanel();
			innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
			innerPanel.add(getSchedulePanel(), null);
			innerPanel.add(Box.createVerticalStrut(10));
			innerPanel.add(getAlarmPanel(), null);
			innerPanel.add(getRepeatPanel(), null);
			if (type != TYPE_NEW && bean.isCommonSchedule()) {
				innerPanel.add(getReservationStatusPanel(), null);
			}
			if (type == TYPE_NEW || type == TYPE_CHANGE) {
				innerPanel.add(getReservationPanel(), null);
			}
			if (bean.isCommonSchedule()) {
				innerPanel.add(getCommonScheduleMsgPanel(), null);
			}
			// 折りたたんだパネルの見出し分の高さを加える
			Dimension d = innerPanel.getPreferredSize();
			// Adds 30 px for each component after the first two (the schedule panel and the
			// strut); for example, with alarm, repeat and reservation panels there are 5
			// components, so the height grows by 90.
			innerPanel.setPreferredSize(new Dimension(d.width, d.height + 30 * (innerPanel.getComponentCount() - 2)));
		}
		return innerPanel;
	}

	/**
	 * Validation failures and a failed conference room update return with the dialog still open
	 * and nothing stored. TimeScheduleDialog.allClose is reached only when the synchronized block
	 * finishes without an early return.
	 */
	@Override
	protected void executeButtonPerformed(ActionEvent e) {
		// The whole read, remove, add and notify sequence holds NotifyScheduleDelegate.mutex, so
		// it cannot interleave with other code that locks the same object.
		synchronized (NotifyScheduleDelegate.mutex) {
			// A deletion skips validation and setBeanValue, so it works on the bean as it was
			// loaded.
			if (type != TYPE_DELETE) {
				if (!StringUtil.isExist(titleComboBox.getSelectedItem().toString())) {
					MsgDialog.showErrorMessage(titleComboBox, "「" + titleLabel.getText() + "」が入力されていません。");
					return;
				}
				if (!checkTime()) {
					return;
				}
				// The sound file is checked first, and checkSoundFile unticks the sound box when
				// the file cannot be played; a shared schedule is then refused even if the file is
				// valid.
				if (alarmWithSoundCheckBox.isSelected()) {
					if (!checkSoundFile(alarmWithSoundComboBox.getSelectedItem().toString())) {
						return;
					}
					if (bean.isCommonSchedule()) {
						MsgDialog.showInfoMessage("スケジュール予約の場合は、アラーム設定でサウンドを再生する事はできません。");
						return;
					}
				}
				// The date comes from the combo, so a date edited in the dialog moves the
				// schedule.
				bean.setDate(dateCalenderCombo.getDateStr());
				setBeanValue();
				if (type == TYPE_CONFIRM) {
					// 確認は予約時のIDのまま登録する
					bean.setID(beforeChangeBean.getID());
				} else {
					// TYPE_NEW and TYPE_CHANGE get a fresh ID; for TYPE_CHANGE the old one is kept
					// below as COMMON_SCHEDULE_BEFORE_ID.
					bean.createID();
				}
			}
			// Only a shared change goes through disposeCommonSchedule, which records the
			// approve-again choice and may reset the member statuses.
			if (type == TYPE_CHANGE) {
				// 変更後は別IDとなるため変更前のIDを保持する
				bean.addCommonProps("COMMON_SCHEDULE_BEFORE_ID", beforeChangeBean.getID());
				if (bean.isCommonSchedule()) {
					disposeCommonSchedule();
				}
			}

			// 会議室予約はサーバーで失敗した場合に中止する
			if (!updConferenceRoom()) {
				return;
			}

			if (type != TYPE_NEW) {
				// Removes the stored entry that matches beforeChangeBean, with the bean's repeat
				// flag passed along; for a shared schedule, zero removals end the action without
				// adding or sending anything.
				int delCount = NotifyScheduleDelegate.removeChangeBean(beforeChangeBean, bean.isRepeat());
				if (beforeChangeBean.isCommonSchedule() && delCount == 0) {
					MsgDialog.showInfoMessage("このスケジュールは登録者により既に変更されました。");
					dispose();
					return;
				}
			}

			//共有スケジュールを削除
			if (bean.isCommonSchedule() && type == TYPE_DELETE) {
				// A deleted shared schedule has its ID recorded through deleteScheduleIDSave.
				NotifyScheduleDelegate.deleteScheduleIDSave(bean.getID());
			}
			// Confirming clears the reserved state and marks the current user as "確認". Any
			// pre-change version found by CalendarUtil.getChanegBefore is removed and its ID
			// recorded as deleted.
			if (type == TYPE_CONFIRM) {
				bean.setStatusReserved(false);
				bean.getReservationUserMap().put(UserManager.currentUser().getUserId(), "確認");
				CalendarBean beaforeBean = CalendarUtil.getChanegBefore(bean);
				if (beaforeBean != null) {
					NotifyScheduleDelegate.removeChangeBean(beaforeBean, bean.isRepeat());
					NotifyScheduleDelegate.deleteScheduleIDSave(beaforeBean.getID());
				}
			}
			if (type != TYPE_DELETE) {
				// Every type except TYPE_DELETE stores the bean, so a change is a removal followed
				// by an add under the new ID.
				NotifyScheduleDelegate.addSchedule(bean);
			}

			//共有スケジュールの場合は、メンバーにメッセージ送信(非同期)
			if (bean.isCommonSchedule()) {
				// Recipients are the members in the reservation map that UserManager can resolve,
				// minus the current user; unknown IDs are skipped, and nothing is sent if none
				// remain.
				final ArrayList users = new ArrayList();
				for (Iterator iter = bean.getReservationUserMap().keySet().iterator(); iter.hasNext();) {
					User user = UserManager.get((String) iter.next());
					if (user != null && !user.isOneself()) {
						users.add(user);
					}
				}
				if (!users.isEmpty()) {
					// The message is built here on the calling thread, because it reads the
					// dialog's text area and check box; only the sending moves to the new thread.
					final Message message = getNewMessage();
					new Thread() {
						@Override
						public void run() {
							Main.getInstance().getInputPanel().send(message, "メッセンジャー", users);
						}
					}.start();
				}
			}
			// The calendar is reloaded for the bean's date, which may differ from yyyyMMdd if the
			// date was changed.
			CalendarUtil.reload(bean.getDateCalendar());
			dispose();
		}
		//タイムスケジュールウインドウがあれば全て閉じる
		TimeScheduleDialog.allClose();
	}

	/**
	 * 会議室予約をCAMServerへ送信する（登録者のみ）。失敗した場合はfalse
	 */
	private boolean updConferenceRoom() {
		// On a shared schedule only the member whose status is "登録者" talks to the server; any
		// other member returns true at once, so confirmations by invited users never touch the
		// room.
		if (bean.isCommonSchedule()
				&& !"登録者".equals(bean.getReservationUserMap().get(UserManager.currentUser().getUserId()))) {
			return true;
		}
		// Tells a first booking apart from a changed one; it is false for TYPE_NEW because
		// beforeChangeBean is null then.
		boolean reservedBefore = beforeChangeBean != null && beforeChangeBean.isReservedConferenceRoom();
		// A new or changed schedule with a room ticked is sent as TYPE_CHANGE if a room was booked
		// before and TYPE_NEW otherwise.
		if ((type == TYPE_NEW || type == TYPE_CHANGE) && bean.isReservedConferenceRoom()) {
			return CalendarUtil.updConferenceRoom(bean, reservedBefore ? TYPE_CHANGE : TYPE_NEW);
		}
		// Reached when a room was booked before and is no longer ticked, or the schedule is being
		// deleted; for example, unticking the room on a change cancels the old booking through
		// beforeChangeBean.
		if ((type == TYPE_CHANGE || type == TYPE_DELETE) && reservedBefore) {
			return CalendarUtil.updConferenceRoom(beforeChangeBean, TYPE_DELETE);
		}
		// Nothing to update, such as a schedule without a room, counts as success.
		return true;
	}

	/**
	 * 画面の値をBeanへ設定する
	 */
	private void setBeanValue() {
		// Both callers run checkTime first, so neither time is null when written; the end time may
		// still be empty.
		bean.setTitle(titleComboBox.getSelectedItem().toString());
		bean.setAllDay(allDayCheckBox.isSelected());
		// For an all-day schedule the times are not overwritten, so the bean keeps whatever times
		// it had.
		if (!bean.isAllDay()) {
			bean.setTimeFrom(toTime(timeFromComboBox.getSelectedItem()));
			bean.setTimeTo(toTime(timeToComboBox.getSelectedItem()));
		}
		// A place combo with no selection is stored as an empty string.
		bean.setPlace(placeComboBox.getSelectedItem() == null ? "" : placeComboBox.getSelectedItem().toString());
		bean.setReservedConferenceRoom(conferenceRoomCB.isSelected());
		bean.setContents(contentsTextArea.getText());
		bean.setLabel(labelComboBox.getSelectedItem().toString());
		bean.setAlarm(alarmCheckBox.isSelected());
		bean.setAlarmTime(alarmTimeComboBox.getSelectedItem().toString());
		bean.setAlarmDay(alarmDayComboBox.getSelectedItem().toString());
		bean.setAlarmWithBeep(alarmWithBeepCheckBox.isSelected());
		bean.setAlarmWithSound(alarmWithSoundCheckBox.isSelected());
		bean.setAlarmSoundPath(alarmWithSoundComboBox.getSelectedItem().toString());
		if (privateRadio.isSelected()) {
			bean.setCommonType(COMMON_TYPE_PRIVATE);
		} else if (publicDaytimeRadio.isSelected()) {
			bean.setCommonType(COMMON_TYPE_PUBLIC_DAYTIME);
		} else {
			bean.setCommonType(COMMON_TYPE_PUBLIC);
		}
	}

	/**
	 * 開始・終了時刻のチェック（終日以外）。終了時刻が開始時刻より前の場合はエラー
	 */
	private boolean checkTime() {
		// An all-day schedule skips every time check. A missing or invalid start time is rejected,
		// an end time is rejected only when invalid, and an empty end time is allowed.
		if (allDayCheckBox.isSelected()) {
			return true;
		}
		String from = toTime(timeFromComboBox.getSelectedItem());
		String to = toTime(timeToComboBox.getSelectedItem());
		// toTime returns an empty string for blank input, so the empty case must be rejected here
		// as well as null.
		if (from == null || from.length() == 0) {
			MsgDialog.showErrorMessage(timeFromComboBox, "開始時刻を4桁で入力してください。例）15時 ⇒ 1500");
			return false;
		}
		// An empty end time is not rejected here; isTimeRange accepts it.
		if (to == null) {
			MsgDialog.showErrorMessage(timeToComboBox, "終了時刻を4桁で入力してください。例）15時 ⇒ 1500");
			return false;
		}
		if (!isTimeRange(from, to)) {
			MsgDialog.showErrorMessage(timeToComboBox, "終了時刻が開始時刻より前になっています。");
			return false;
		}
		return true;
	}

	/**
	 * 入力値を"HH:mm"にする（"1500"、"9:30"も可）。空は空のまま、時刻でない場合はnull
	 */
	static String toTime(Object value) {
		// For example, "1500" becomes "15:00", "930" becomes "9:30" and then "09:30", "2400"
		// passes the pattern but exceeds "23:59" and gives null, and "12" or "1260" gives null.
		// Null input gives "".
		String s = value == null ? "" : value.toString().trim();
		if (s.length() == 0) {
			return s;
		}
		// Without a colon, the last two characters become the minutes; input of two characters or
		// fewer gets no colon and then fails the pattern.
		if (s.indexOf(":") == -1 && s.length() > 2) {
			s = s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
		}
		if (!s.matches("\\d{1,2}:[0-5]\\d")) {
			return null;
		}
		// The leading zero makes every result five characters, so string order matches time order.
		if (s.length() == 4) {
			s = "0" + s;
		}
		// Hours above 23 pass the one-or-two-digit pattern and are caught by this string
		// comparison.
		return s.compareTo("23:59") > 0 ? null : s;
	}

	/**
	 * 開始～終了が正しい時間範囲か（終了時刻の未入力は可）
	 */
	static boolean isTimeRange(String from, String to) {
		// Relies on both values being zero-padded "HH:mm" from toTime; equal start and end times
		// count as valid.
		return to.length() == 0 || from.compareTo(to) <= 0;
	}

	/**
	 * 共有スケジュール修正時のメンバーのステータス。再度確認の場合は保留に戻す。
	 */
	private void disposeCommonSchedule() {
		// Called only for a shared change. The flag is always stored as the string "true" or
		// "false", and when it is set every member goes back to "保留" except the current user, who
		// becomes "登録者".
		Map map = bean.getReservationUserMap();
		bean.addCommonProps("COMMON_SCHEDULE_APPROVE_AGAIN", approveAgainCheckBox.isSelected() + "");
		if (approveAgainCheckBox.isSelected()) {
			for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
				String userid = (String) iter.next();
				map.put(userid, userid.equals(UserManager.currentUser().getUserId()) ? "登録者" : "保留");
			}
		}
	}

	/**
	 * Builds the messenger message that carries a shared schedule to its members: the full bean as
	 * an XML attachment for new or changed schedules, and only the ID for the other types.
	 */
	private Message getNewMessage() {
		Message message = new Message();
		message.setPanelName("メッセンジャー");
		message.createID(0);
		message.setCurrentTime();
		message.setOpened(false);
		message.setUserName(UserManager.currentUser().getUserName());
		message.setHostName(UserManager.currentUser().getComputerName());
		message.setMessageClass(0);

		// The parent message ID is copied only when the bean carries one in its common props.
		String pMsgId = (String) bean.getCommonProps().get("COMMON_SCHEDULE_PARENT_MSGID");
		if (StringUtil.isExist(pMsgId)) {
			message.addGeneralPurposes("PARENT_MSGID", pMsgId);
		}
		//メッセージを通知しない場合は、サイレントで送信
		if (notShedukeMsgCheckBox.isSelected()) {
			// When "メッセージを通知しない" is ticked the message is still sent, but marked silent and not
			// logged.
			message.setSilent(true);
			message.setNolog(true);
		}
		if (type == TYPE_NEW || type == TYPE_CHANGE) {
			// The file name is unique per millisecond, for example the work path, then
			// "schedule_snd_" plus the current time in milliseconds, then ".xml".
			String path = Main.getInstance().getWorkPath() + File.separator + "schedule" + "_snd_" + System.currentTimeMillis() + ".xml";
			XMLPersistence.store(bean, path);
			message.addAttachment(path);
		} else {
			//通知のみなので登録済みのIDを通知
			message.addGeneralPurposes("COMMON_SCHEDULE_BEAN_ID", bean.getID());
		}
		String msg = commonScheduleMsgTextArea.getText();
		// type is TYPE_DELETE here when the delete button refused a confirmation, so every "確認" in
		// the text becomes "削除", as the hint in the message panel announces.
		if (type == TYPE_DELETE) {
			msg = StringUtil.replace(msg, "確認", "削除");
		}
		// The editable text comes first, then a blank line, then the reservation summary from the
		// bean.
		message.setMessage(msg + "\n\n" + bean.getScheduleReservationStr());
		// The receiver is told the action as the type number written in decimal.
		message.setScheduleReserveAction(type + "");
		return message;
	}

	/**
	 * Uses a null layout with fixed bounds inside a 500x245 panel. The build order matters:
	 * addLabel needs schedulePanel assigned, and setWeekLabel needs weekLabel. The all-day box
	 * must follow both time combos, and the conference room box must follow placeComboBox.
	 */
	private JPanel getSchedulePanel() {
		if (schedulePanel == null) {
			schedulePanel = new JPanel();
			schedulePanel.setLayout(null);
			schedulePanel.setBorder(UIUtils.createTitledBorder("スケジュール 内容"));
			schedulePanel.setPreferredSize(new Dimension(500, 245));
			// titleLabel is kept because its text is used in the empty-title error message.
			titleLabel = addLabel("件名：", 13, 25, 54);
			schedulePanel.add(getTitleComboBox(), null);
			addLabel("ラベル：", 317, 25, 45);
			labelComboBox = new LabelComboBox();
			labelComboBox.setBounds(new Rectangle(362, 25, 110, 21));
			labelComboBox.setSelectedItem(bean.getLabel());
			schedulePanel.add(labelComboBox, null);

			addLabel("日付：", 13, 52, 54);
			schedulePanel.add(getDateCalenderCombo(), null);
			weekLabel = addLabel("", 180, 52, 40);
			setWeekLabel(yyyyMMdd);

			addLabel("時刻：", 13, 79, 54);
			timeFromComboBox = getTimeComboBox(bean.getTimeFrom(), 75);
			addLabel("～", 150, 79, 15);
			timeToComboBox = getTimeComboBox(bean.getTimeTo(), 167);
			// Its initial setSelected can fire the listener that enables or disables the time
			// combos, so both combos must already exist.
			schedulePanel.add(getAllDayCheckBox(), null);

			addLabel("場所：", 13, 106, 54);
			placeComboBox = new EditableCombBox("place", null, true);
			placeComboBox.setBounds(new Rectangle(75, 106, 232, 21));
			placeComboBox.setSelectedItem(bean.getPlace());
			schedulePanel.add(placeComboBox, null);
			// getConferenceRoomCB may disable placeComboBox while being built, so the place combo
			// must be created first.
			schedulePanel.add(getConferenceRoomCB(), null);

			addLabel("内容：", 13, 133, 54);
			contentsTextArea = new CustomTextArea();
			contentsTextArea.setText(bean.getContents());
			JScrollPane contentsScrollPane = new JScrollPane(contentsTextArea);
			contentsScrollPane.setBounds(new Rectangle(75, 133, 397, 70));
			schedulePanel.add(contentsScrollPane, null);

			addLabel("公開設定：", 13, 212, 62);
			JPanel publicPanel = new JPanel();
			publicPanel.setLayout(new BoxLayout(publicPanel, BoxLayout.X_AXIS));
			publicPanel.setBounds(new Rectangle(75, 208, 410, 28));
			privateRadio = addRadio(publicPanel, "非公開", COMMON_TYPE_PRIVATE);
			publicDaytimeRadio = addRadio(publicPanel, "日付・時刻のみ公開", COMMON_TYPE_PUBLIC_DAYTIME);
			publicRadio = addRadio(publicPanel, "公開", COMMON_TYPE_PUBLIC);
			publicPanel.add(Box.createHorizontalStrut(10), null);
			publicPanel.add(new HintIconLabel("※公開に設定すると、他のユーザが閲覧可能となります。"), null);
			schedulePanel.add(publicPanel, null);
		}
		return schedulePanel;
	}

	/**
	 * Every label is 21 px high and goes straight into schedulePanel, so this only works while the
	 * schedule panel is being built.
	 */
	private JLabel addLabel(String text, int x, int y, int width) {
		JLabel label = new JLabel(text);
		label.setBounds(new Rectangle(x, y, width, 21));
		schedulePanel.add(label, null);
		return label;
	}

	/**
	 * Selects the radio whose constant equals the bean's commonType; if none matches, no radio
	 * starts selected.
	 */
	private JRadioButton addRadio(JPanel panel, String text, int commonType) {
		JRadioButton radio = new JRadioButton(text);
		radio.setSelected(bean.getCommonType() == commonType);
		group.add(radio);
		panel.add(radio, null);
		return radio;
	}

	/**
	 * Kanji IME input is switched on for the title field.
	 */
	private JComboBox getTitleComboBox() {
		if (titleComboBox == null) {
			titleComboBox = new EditableCombBox("title", null, true);
			titleComboBox.setBounds(new Rectangle(75, 25, 232, 21));
			titleComboBox.setSelectedItem(bean.getTitle());
			ComponentUtil.enableIME_KANJI(titleComboBox, true, false);
		}
		return titleComboBox;
	}

	/**
	 * 時刻コンボ（30分単位、入力可）
	 */
	private JComboBox getTimeComboBox(String time, int x) {
		// Offers 48 half-hour entries; for example i = 19 gives "09:30" and i = 47 gives "23:30".
		Vector times = new Vector();
		for (int i = 0; i < 48; i++) {
			times.add(String.format("%02d:%02d", i / 2, i % 2 * 30));
		}
		JComboBox comboBox = new JComboBox(times);
		comboBox.setEditable(true);
		comboBox.setBounds(new Rectangle(x, 79, 70, 21));
		// Because the combo is editable, a stored time outside the half-hour list is still shown,
		// and any typed text is later parsed by toTime.
		comboBox.setSelectedItem(time);
		schedulePanel.add(comboBox, null);
		return comboBox;
	}

	private JCheckBox getAllDayCheckBox() {
		if (allDayCheckBox == null) {
			allDayCheckBox = new JCheckBox();
			allDayCheckBox.setText("終日");
			allDayCheckBox.setBounds(new Rectangle(245, 79, 60, 21));
			// The listener is added before the initial setSelected, so an all-day bean disables
			// both time combos from the start.
			allDayCheckBox.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					boolean allDay = e.getStateChange() == java.awt.event.ItemEvent.SELECTED;
					timeFromComboBox.setEnabled(!allDay);
					timeToComboBox.setEnabled(!allDay);
				}
			});
			allDayCheckBox.setSelected(bean.isAllDay());
		}
		return allDayCheckBox;
	}

	/**
	 * 会議室予約。チェックするとCAMServerから予約状況を取得し、会議室予約ダイアログを表示する。
	 * 会議室を選択しなかった場合はチェックを外す。
	 */
	private JCheckBox getConferenceRoomCB() {
		if (conferenceRoomCB == null) {
			conferenceRoomCB = new JCheckBox();
			conferenceRoomCB.setText("会議室予約");
			conferenceRoomCB.setBounds(new Rectangle(315, 106, 110, 21));
			// The flag is set before any listener is attached, so the place combo is disabled
			// directly here; the stored place doubles as the chosen room.
			if (bean.isReservedConferenceRoom()) {
				selectConferenceRoom = bean.getPlace();
				conferenceRoomCB.setSelected(true);
				placeComboBox.setEnabled(false);
			}
			// Unticking clears selectConferenceRoom, so updConferenceRoom and the place field no
			// longer treat a room as chosen.
			conferenceRoomCB.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					boolean select = e.getStateChange() == java.awt.event.ItemEvent.SELECTED;
					//予約した会議室は場所として固定
					placeComboBox.setEnabled(!select);
					if (!select) {
						selectConferenceRoom = null;
					}
				}
			});
			// The action listener runs only on a user click, not on setSelected, so reopening a
			// reserved schedule does not fetch the status again.
			conferenceRoomCB.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (!conferenceRoomCB.isSelected()) {
						return;
					}
					final String date = dateCalenderCombo.getDateStr();
					// The wait window is shown only on Windows; elsewhere
					// getConferenceRoomWaitView keeps its earlier value, which is why the disposal
					// below checks for null.
					if (RuntimeUtils.isWindows()) {
						getConferenceRoomWaitView = new JWindow(AddScheduleDialog.this);
						JLabel label = new JLabel("会議室の予約状況を取得しています...");
						label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
								CAMConst.emptyBorder10));
						getConferenceRoomWaitView.getContentPane().add(label);
						getConferenceRoomWaitView.pack();
						getConferenceRoomWaitView.setLocationRelativeTo(conferenceRoomCB);
						getConferenceRoomWaitView.setVisible(true);
					}
					// The status fetch runs off the event thread, and its follow-up is queued back
					// onto it with invokeLater.
					new Thread() {
						@Override
						public void run() {
							ConferenceRoomGetStatus.getGetConferenceRoomReserveStatus(date);
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									if (getConferenceRoomWaitView != null) {
										getConferenceRoomWaitView.dispose();
									}
									// If no room was chosen by the time the fetch returns, the box
									// is unticked, which also re-enables the place combo through
									// the item listener.
									if (selectConferenceRoom == null) {
										conferenceRoomCB.setSelected(false);
									}
								}
							});
						}
					}.start();
				}
			});
		}
		return conferenceRoomCB;
	}

	private FSCalenderCombo getDateCalenderCombo() {
		if (dateCalenderCombo == null) {
			dateCalenderCombo = new CalenderCombo(yyyyMMdd);
			dateCalenderCombo.setBounds(new Rectangle(75, 52, 100, 21));
			// The weekday label follows the typed date when the combo loses focus;
			// CalenderCombo.hidePopup covers a date picked from the popup.
			dateCalenderCombo.addFocusListener(new java.awt.event.FocusAdapter() {
				@Override
				public void focusLost(java.awt.event.FocusEvent e) {
					setWeekLabel(dateCalenderCombo.getDateStr());
				}
			});
		}
		return dateCalenderCombo;
	}

	/**
	 * Puts the short weekday name from DateUtil in parentheses; the string must be a date that
	 * DateUtil.toCalendar accepts.
	 */
	private void setWeekLabel(String keyYmd) {
		weekLabel.setText("(" + DateUtil.getDayOfTheWeekShort(DateUtil.toCalendar(keyYmd)) + ")");
	}

	/**
	 * 作成したポップアップを保持し、閉じる際に曜日を更新する。
	 */
	private class CalenderCombo extends FSCalenderCombo {
		/**
		 * Kept so hidePopup can hide the popup that createPopup built.
		 */
		JPopupMenu menu;

		public CalenderCombo(String yyyymmdd) {
			super(yyyymmdd);
		}

		/**
		 * Does not call super.hidePopup; it refreshes the weekday label, then hides only the
		 * stored popup, if one was created.
		 */
		@Override
		public void hidePopup() {
			setWeekLabel(dateCalenderCombo.getDateStr());
			if (menu != null) {
				menu.setVisible(false);
			}
		}

		@Override
		protected JPopupMenu createPopup(Date date) {
			menu = super.createPopup(date);
			return menu;
		}
	}

	/**
	 * Build order matters: alarmPanel is assigned before getNumberComboBox adds to it, and the
	 * sound combo and button exist before getAlarmWithSoundCheckBox touches them. The
	 * cross-listeners are added after the initial states are set, so setting those states does not
	 * fire them.
	 */
	private JPanel getAlarmPanel() {
		if (alarmPanel == null) {
			alarmPanel = new ExpandPanel();
			alarmPanel.setLayout(null);
			alarmCheckBox = new JCheckBox("アラームを設定する");
			alarmCheckBox.setSelected(bean.isAlarm());
			alarmCheckBox.setBounds(new Rectangle(13, 22, 161, 21));
			alarmPanel.add(alarmCheckBox, null);

			// The minutes combo is given the bounds 1 and 1440, and the days combo below is given
			// 1 and 120, through NumberFieldFocusListener.
			alarmTimeComboBox = getNumberComboBox("alarmTimes", alarmTimes, bean.getAlarmTime(), "アラーム時間", 1440L, 47);
			JLabel alarmTimeLabel = new JLabel("分前にアラームで通知");
			alarmTimeLabel.setBounds(new Rectangle(90, 47, 200, 21));
			alarmPanel.add(alarmTimeLabel, null);
			alarmDayComboBox = getNumberComboBox("alarmDays", alarmDays, bean.getAlarmDay(), "アラーム日付", 120L, 72);
			JLabel alarmDayLabel = new JLabel("日前から、起動時にバルーンで通知");
			alarmDayLabel.setBounds(new Rectangle(90, 72, 220, 21));
			alarmPanel.add(alarmDayLabel, null);

			alarmWithBeepCheckBox = new JCheckBox("ビープ音を再生");
			alarmWithBeepCheckBox.setBounds(new Rectangle(35, 97, 117, 16));
			alarmWithBeepCheckBox.setSelected(bean.isAlarmWithBeep());
			// The enabled state is set from the bean here because the alarm check box listener is
			// attached later and does not fire for the initial value.
			alarmWithBeepCheckBox.setEnabled(bean.isAlarm());
			alarmPanel.add(alarmWithBeepCheckBox, null);

			alarmWithSoundComboBox = new EditableCombBox("alarmWithSoundComboBox", alarmWithSoundValues);
			alarmWithSoundComboBox.setBounds(new Rectangle(135, 117, 208, 21));
			alarmWithSoundComboBox.setEditable(false);
			alarmWithSoundComboBox.setSelectedItem(bean.getAlarmSoundPath());
			alarmPanel.add(alarmWithSoundComboBox, null);
			alarmPanel.add(getAlarmWithSoundButton(), null);
			alarmPanel.add(getAlarmWithSoundCheckBox(), null);

			// ビープ音とサウンドはどちらか一方
			alarmWithBeepCheckBox.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
						alarmWithSoundCheckBox.setSelected(false);
					}
				}
			});
			// アラームを外すとビープ音・サウンドも解除
			alarmCheckBox.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					boolean select = e.getStateChange() == java.awt.event.ItemEvent.SELECTED;
					if (!select) {
						alarmWithBeepCheckBox.setSelected(false);
						alarmWithSoundCheckBox.setSelected(false);
					}
					alarmTimeComboBox.setEnabled(select);
					alarmDayComboBox.setEnabled(select);
					alarmWithBeepCheckBox.setEnabled(select);
					alarmWithSoundCheckBox.setEnabled(select);
				}
			});
			((ExpandPanel) alarmPanel).initialize("アラーム設定", true, 150);
		}
		return alarmPanel;
	}

	/**
	 * Builds an editable, right-aligned combo whose focus listener gets the caption, the bean's
	 * current value and the bounds 1 to max; it is enabled only while the alarm is on.
	 */
	private JComboBox getNumberComboBox(String name, Vector values, String value, String caption, long max, int y) {
		JComboBox comboBox = new EditableCombBox(name, values, false, true);
		comboBox.setBounds(new Rectangle(41, y, 46, 21));
		comboBox.setSelectedItem(value);
		comboBox.setEnabled(bean.isAlarm());
		JTextField editor = (JTextField) comboBox.getEditor().getEditorComponent();
		editor.setHorizontalAlignment(JTextField.RIGHT);
		editor.addFocusListener(new NumberFieldFocusListener(caption, value, false, 1L, max));
		alarmPanel.add(comboBox, null);
		return comboBox;
	}

	/**
	 * Beep and sound exclude each other: ticking sound unticks beep, and beep's listener unticks
	 * sound. A deselect does nothing in beep's listener, so the two cannot loop.
	 */
	private JCheckBox getAlarmWithSoundCheckBox() {
		if (alarmWithSoundCheckBox == null) {
			alarmWithSoundCheckBox = new JCheckBox();
			alarmWithSoundCheckBox.setBounds(new Rectangle(35, 117, 106, 20));
			alarmWithSoundCheckBox.setText("サウンドを再生");
			alarmWithSoundCheckBox.setEnabled(bean.isAlarm());
			alarmWithSoundCheckBox.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					boolean select = e.getStateChange() == java.awt.event.ItemEvent.SELECTED;
					if (select) {
						alarmWithBeepCheckBox.setSelected(false);
						// Falls back to SOUND1_FILE_PATH when the bean has no sound path, so
						// ticking the box always proposes a file.
						String path = bean.getAlarmSoundPath();
						if (!StringUtil.isExist(path)) {
							path = CalendarBean.SOUND1_FILE_PATH;
						}
						alarmWithSoundComboBox.setSelectedItem(path);
					} else {
						alarmWithSoundComboBox.setSelectedItem("");
					}
					alarmWithSoundComboBox.setEnabled(select);
					alarmWithSoundButton.setEnabled(select);
				}
			});
			// Both start disabled; the setSelected that follows fires the listener only when the
			// bean has sound on, and that enables them.
			alarmWithSoundComboBox.setEnabled(false);
			alarmWithSoundButton.setEnabled(false);
			alarmWithSoundCheckBox.setSelected(bean.isAlarmWithSound());
		}
		return alarmWithSoundCheckBox;
	}

	private JButton getAlarmWithSoundButton() {
		if (alarmWithSoundButton == null) {
			alarmWithSoundButton = new JButton();
			alarmWithSoundButton.setText("参照...");
			alarmWithSoundButton.setBounds(new Rectangle(351, 117, 75, 21));
			alarmWithSoundButton.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Opens a file chooser in the workspace folder; null means the user cancelled.
					String path = ChooserUtil.selectedFile(alarmWithSoundComboBox, new File(Main.getInstance().getWorkSpacePath()));
					if (path == null) {
						return;
					}
					// The history is saved only for a file that passes checkSoundFile.
					if (checkSoundFile(path)) {
						alarmWithSoundComboBox.saveHistory();
					}
				}
			});
		}
		return alarmWithSoundButton;
	}

	/**
	 * 空のパス、SoundUtilで再生できないファイルはfalse
	 */
	private boolean checkSoundFile(String path) {
		// An empty path only shows a message. An unplayable file also unticks the sound box and
		// blanks the combo, so the form is not left pointing at it.
		if (!StringUtil.isExist(path)) {
			MsgDialog.showErrorMessage("サウンドファイルが入力されていません。");
			return false;
		}
		if (!SoundUtil.checkSoundFile(path)) {
			MsgDialog.showErrorMessage("このサウンドファイルはご利用できません。\n「" + path + "」");
			alarmWithSoundCheckBox.setSelected(false);
			alarmWithSoundComboBox.setSelectedItem("");
			return false;
		}
		return true;
	}

	/**
	 * The repeat button copies the date chosen in the combo into the bean before RepeatDialog
	 * edits it, and the label is refreshed once setVisible returns.
	 */
	private JPanel getRepeatPanel() {
		if (repeatPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			flowLayout.setVgap(15);
			flowLayout.setHgap(40);
			repeatLabel = new JLabel();
			repeatLabel.setOpaque(true);
			repeatLabel.setHorizontalAlignment(SwingConstants.LEFT);
			setRepeatLabel();
			repeatButton = new JButton();
			repeatButton.setText("設定...");
			repeatButton.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// 繰り返しの開始日は選択中の日付
					bean.setDate(dateCalenderCombo.getDateStr());
					RepeatDialog repeatDialog = new RepeatDialog(bean);
					repeatDialog.setLocationRelativeTo(AddScheduleDialog.this);
					repeatDialog.setVisible(true);
					setRepeatLabel();
				}
			});
			repeatPanel = new ExpandPanel();
			repeatPanel.setLayout(flowLayout);
			repeatPanel.add(repeatLabel, null);
			repeatPanel.add(repeatButton, null);
			((ExpandPanel) repeatPanel).initialize("繰り返し設定", !bean.isRepeat(), 60);
		}
		return repeatPanel;
	}

	/**
	 * The "<html>" prefix lets Swing render the repeat summary as HTML, so it can wrap.
	 */
	private void setRepeatLabel() {
		repeatLabel.setText("<html>" + bean.getRepeatStr(true));
	}

	private JPanel getReservationPanel() {
		if (reservationPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			flowLayout.setVgap(5);
			flowLayout.setHgap(20);
			reservationUserLabel = new JLabel();
			reservationUserLabel.setHorizontalAlignment(SwingConstants.LEFT);
			setReservationUserLabel();
			reservationPanel = new ExpandPanel();
			reservationPanel.setLayout(flowLayout);
			reservationPanel.add(reservationUserLabel, null);
			reservationPanel.add(getReservationButton(), null);
			((ExpandPanel) reservationPanel).initialize("スケジュール予約を行うユーザの選択", !bean.isCommonSchedule(), 55);
		}
		return reservationPanel;
	}

	/**
	 * Opens the user selection dialog with the bean and type; closing it without ok leaves the
	 * members unchanged.
	 */
	private JButton getReservationButton() {
		if (reservationButton == null) {
			reservationButton = new JButton();
			reservationButton.setText("ユーザの選択...");
			reservationButton.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					ReservationUserSelectDialog dialog = new ReservationUserSelectDialog(AddScheduleDialog.this, true);
					dialog.setActionName("スケジュール予約");
					dialog.bean = bean;
					dialog.type = type;
					dialog.initialize();
					dialog.setVisible(true);
					if (!dialog.ok) {
						return;
					}
					// 既存メンバーのステータスは引き継ぎ、新規メンバーは保留
					HashMap tempmap = new HashMap();
					Map map = bean.getReservationUserMap();
					// Only the users now selected remain. Each keeps its old non-empty status and
					// a new one starts as "保留"; for example, old {a:"確認"} plus new b gives
					// {a:"確認", b:"保留"}.
					for (Iterator iter = dialog.getSelectedUserList().iterator(); iter.hasNext();) {
						User user = (User) iter.next();
						String status = map == null ? null : (String) map.get(user.getUserId());
						tempmap.put(user.getUserId(), StringUtil.isExist(status) ? status : "保留");
					}
					// Put last, so the current user is always "登録者" even if selected with another
					// status.
					tempmap.put(UserManager.currentUser().getUserId(), "登録者");
					bean.setReservationUserMap(tempmap);
					setReservationUserLabel();

					//通知メッセージ欄が未作成の場合は追加する
					if (commonScheduleMsgPanel == null) {
						// A schedule that was not shared when the dialog opened has no message
						// panel yet, so it is added now and the dialog grows by 30 px.
						innerPanel.add(getCommonScheduleMsgPanel(), null);
						ComponentUtil.reSize(AddScheduleDialog.this, 30);
					}
				}
			});
		}
		return reservationButton;
	}

	/**
	 * The label gets a small size by default, and a larger, bordered and coloured look once the
	 * schedule is shared.
	 */
	private void setReservationUserLabel() {
		reservationUserLabel.setText("<html>　" + bean.getReservationUserStrForDaialog());
		reservationUserLabel.setPreferredSize(new Dimension(80, 26));
		if (bean.isCommonSchedule()) {
			reservationUserLabel.setPreferredSize(new Dimension(300, 40));
			reservationUserLabel.setOpaque(true);
			reservationUserLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			reservationUserLabel.setBackground(COLOR_SUN_BACK);
		}
	}

	/**
	 * メンバーの予約状況
	 */
	private JPanel getReservationStatusPanel() {
		// Shows each member's status read-only in a 300x70 scroll pane.
		if (reservationStatusPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			flowLayout.setHgap(40);
			JLabel statusLabel = new JLabel("<html>" + bean.getReservationUserStr());
			statusLabel.setVerticalAlignment(SwingConstants.TOP);
			JScrollPane scrollPane = new JScrollPane(statusLabel);
			scrollPane.setPreferredSize(new Dimension(300, 70));
			reservationStatusPanel = new ExpandPanel();
			reservationStatusPanel.setLayout(flowLayout);
			reservationStatusPanel.add(scrollPane, null);
			((ExpandPanel) reservationStatusPanel).initialize("スケジュール予約状況", false, 85);
		}
		return reservationStatusPanel;
	}

	private JPanel getCommonScheduleMsgPanel() {
		if (commonScheduleMsgPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setHgap(40);
			flowLayout.setVgap(10);
			flowLayout.setAlignment(FlowLayout.LEFT);
			String text = "※通知メッセージはメッセンジャーとして送信されます。必要な場合編集してください。"
					+ "\n※日付・時刻・件名・場所は自動的に付加されます。"
					+ "\n※「メッセージを通知しない」にチェックすると、メッセンジャーでの通知は行わず、"
					+ "\n　スケジュールのみ更新します。\n";
			// The extra line tells a confirmer that refusing turns "確認" into "削除", matching the
			// replacement in getNewMessage.
			if (type == TYPE_CONFIRM) {
				text += "※削除の場合は、「確認」が「削除」に置き換わります。\n";
			}
			commonScheduleMsgTextArea = new CustomTextArea();
			JScrollPane commonScheduleMsgScrollPane = new JScrollPane(commonScheduleMsgTextArea);
			commonScheduleMsgScrollPane.setPreferredSize(new Dimension(400, 45));
			// TYPE_NEW and TYPE_CHANGE get fixed default texts; other types build theirs from
			// CalendarUtil.getTypeActionString.
			switch (type) {
			case TYPE_NEW:
				commonScheduleMsgTextArea.setText("スケジュール予約です。");
				break;
			case TYPE_CHANGE:
				commonScheduleMsgTextArea.setText("スケジュール予約の変更です。");
				break;
			default:
				commonScheduleMsgTextArea.setText("スケジュールを" + CalendarUtil.getTypeActionString(type) + "しました。");
				break;
			}
			notShedukeMsgCheckBox = new JCheckBox();
			notShedukeMsgCheckBox.setText("メッセージを通知しない");
			// Ticking disables the text area, and getNewMessage then sends the message silently
			// and without a log entry.
			notShedukeMsgCheckBox.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					commonScheduleMsgTextArea.setEnabled(e.getStateChange() != java.awt.event.ItemEvent.SELECTED);
				}
			});
			commonScheduleMsgPanel = new ExpandPanel();
			commonScheduleMsgPanel.setLayout(flowLayout);
			commonScheduleMsgPanel.add(commonScheduleMsgScrollPane, null);
			commonScheduleMsgPanel.add(notShedukeMsgCheckBox, null);
			commonScheduleMsgPanel.add(new HintIconLabel(text), null);
			((ExpandPanel) commonScheduleMsgPanel).initialize("通知メッセージ", true, 80);
		}
		return commonScheduleMsgPanel;
	}

	/**
	 * 件名・時刻・公開設定・アラーム設定・ラベルを初期値として保存する
	 */
	private JButton getSaveButton() {
		// Shown only for TYPE_NEW, through setComponetEnabled.
		if (saveButton == null) {
			saveButton = new IconButton();
			saveButton.setIcon(ImageRegistry.getImageIcon("save.gif"));
			saveButton.setToolTipText("<html>このスケジュールを初期値として保存。");
			saveButton.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (!checkTime()) {
						return;
					}
					// Also writes every screen value into the live bean, not only into the
					// defaults saved below.
					setBeanValue();
					// Only title, times, visibility, alarm settings and label are copied, so date,
					// place, contents and members are not part of the defaults.
					CalendarBean b = new CalendarBean();
					b.setTitle(bean.getTitle());
					b.setAllDay(bean.isAllDay());
					b.setTimeFrom(bean.getTimeFrom());
					b.setTimeTo(bean.getTimeTo());
					b.setCommonType(bean.getCommonType());
					b.setAlarm(bean.isAlarm());
					b.setAlarmTime(bean.getAlarmTime());
					b.setAlarmDay(bean.getAlarmDay());
					b.setAlarmWithBeep(bean.isAlarmWithBeep());
					b.setAlarmWithSound(bean.isAlarmWithSound());
					b.setAlarmSoundPath(bean.getAlarmSoundPath());
					b.setLabel(bean.getLabel());
					XMLPersistence.store(b);
					MsgDialog.showInfoMessage(JOptionPane.getRootFrame(), "件名、時刻、公開設定、アラーム設定、ラベルを\n初期値として保存しました。");
				}
			});
		}
		return saveButton;
	}

	/**
	 * 確認時のみ。削除として実行する。
	 */
	private JButton getDeleteButton() {
		// Added only for TYPE_CONFIRM.
		if (nonApplovalButton == null) {
			nonApplovalButton = new JButton();
			nonApplovalButton.setText("削除");
			nonApplovalButton.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Switching the type first makes executeButtonPerformed skip validation,
					// remove the reserved entry, skip the add, and send a deletion notice.
					type = TYPE_DELETE;
					executeButtonPerformed(e);
				}
			});
		}
		return nonApplovalButton;
	}

	private JPanel getOptionPanel() {
		if (optionPanel == null) {
			optionPanel = new JPanel();
			optionPanel.setLayout(new BoxLayout(optionPanel, BoxLayout.Y_AXIS));
			approveAgainCheckBox = new JCheckBox();
			approveAgainCheckBox.setText("再度確認を行う");
			// Shown only for a shared change, the one case where disposeCommonSchedule reads it.
			approveAgainCheckBox.setVisible(bean.isCommonSchedule() && type == TYPE_CHANGE);
			approveAgainCheckBox.setToolTipText("<html>メンバー全員に予約ベースで登録し、再度確認を行います。");
			optionPanel.add(approveAgainCheckBox, null);
			optionPanel.add(getIncludeRepeatCheckBox(), null);
		}
		return optionPanel;
	}

	private JCheckBox getIncludeRepeatCheckBox() {
		if (includeRepeatCheckBox == null) {
			includeRepeatCheckBox = new JCheckBox();
			// Starts ticked and is shown only for an existing repeating schedule.
			includeRepeatCheckBox.setSelected(true);
			includeRepeatCheckBox.setVisible(bean.isRepeat() && type != TYPE_NEW);
			includeRepeatCheckBox.setText("繰返し期間全て");
			includeRepeatCheckBox.setToolTipText("<html>繰返し期間内に登録されている全てのスケジュールを<br>対象とする場合にチェックします。");
			includeRepeatCheckBox.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if (e.getStateChange() != java.awt.event.ItemEvent.SELECTED) {
						// A shared repeating schedule cannot leave its series; re-ticking fires
						// the listener again with SELECTED, which disables the date combo once
						// more.
						if (bean.isCommonSchedule()) {
							MsgDialog.showInfoMessage(includeRepeatCheckBox, "共有している場合、チェックを外す事ができません。");
							includeRepeatCheckBox.setSelected(true);
							return;
						}
						MsgDialog.showInfoMessage(includeRepeatCheckBox, "このチェックを外すと、スケジュ－ル" + bean.getSlashDate()
								+ "の繰返し設定が解除され、\n期間内の同じスケジュールとは別に管理されます。");
						// A private schedule detaches from its series: the bean's repeat setting
						// is cleared and the label redrawn.
						bean.initRepeat();
						setRepeatLabel();
					}
					// The date can be edited only once the series has been left, and only for
					// types ordered before TYPE_DELETE.
					dateCalenderCombo.setEnabled(type < TYPE_DELETE && e.getStateChange() != java.awt.event.ItemEvent.SELECTED);
				}
			});
		}
		return includeRepeatCheckBox;
	}

	/**
	 * Must be called before initialize, which reads the bean's date first.
	 */
	public void setBean(CalendarBean calenderBean) {
		this.bean = calenderBean;
	}

	/**
	 * Must be called before initialize, because the texts and panels are chosen from it.
	 */
	public void setType(int type) {
		this.type = type;
	}
}
