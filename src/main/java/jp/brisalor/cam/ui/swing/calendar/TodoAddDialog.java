package jp.brisalor.cam.ui.swing.calendar;

import app.swing.check.NumberFieldFocusListener;
import app.swing.component.EditableCombBox;
import app.swing.component.ExpandPanel;
import app.swing.component.IconButton;
import app.swing.util.ChooserUtil;
import app.swing.util.ComponentUtil;
import app.swing.util.SoundUtil;
import app.util.BeanUtil;
import app.util.CollectionsUtil;
import app.util.DateUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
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
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import jp.co.flatsoft.fscomponent.FSCalenderCombo;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.CustomTextArea;
import jp.brisalor.cam.ui.swing.common.HintIconLabel;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 *
 * Explanation: ToDo登録
 *
 */
public class TodoAddDialog extends CommonDialog implements CalendarCst{

	/**
	 * Resolved once when the class loads. The save button writes the default template to this
	 * path.
	 */
	public static String TODO_NEW_PATH = Main.getInstance().getConfigPath() + File.separator + "TodoTemplate.xml";
	/**
	 * Holds the dialog last initialized, which the repeat dialog is positioned against.
	 */
	static TodoAddDialog _this;

    /**
     * Maps the priority key stored in the bean to the label shown. Insertion order sets the combo
     * box order, highest first.
     */
    final static LinkedHashMap priorities = new LinkedHashMap();

    static{
    	// Keys run from "4" for urgent down to "1" for low. getPriorityComboBox shows the values
    	// in this order, and setBeanValue maps the chosen label back to its key.
    	priorities.put("4", "緊急");
    	priorities.put("3", "高い");
    	priorities.put("2", "通常");
    	priorities.put("1", "低い");
    }

    /**
     * Dialog mode: 0 new, 1 edit, 2 delete, 3 confirm a received request. The delete button
     * rewrites it to 2 before running the execute action again, so any code that reads it
     * afterwards sees the delete mode.
     */
    int type;
	/**
	 * Date the bean held when initialize ran. The date picker starts from it, the week label is
	 * first set from it, and in delete mode a different pick is reset to it.
	 */
	String yyyyMMdd;
    /**
     * Bean the form reads from and writes to. For type 0 it is the object given to setBean,
     * changed in place. For the other types initialize replaces it with the result of
     * BeanUtil.copy.
     */
    private CalendarBean bean;
    /**
     * Set only for types other than 0. The execute action removes the stored entry through it,
     * records its ID as the former ID on an edit, and reuses that ID on a confirmation.
     */
    CalendarBean beforeChangeBean;
    private JPanel centerPanel = null;

	private EditableCombBox titleComboBox = null;
	private JPanel todoPanel = null;
	private JLabel titleLabel = null;
	private JPanel alarmPanel = null;
	private JTextArea contentsTextArea = null;

	private JLabel contentsLabel = null;
	private JCheckBox alarmWithBeepCheckBox = null;
	private JLabel dateLabel = null;
	private FSCalenderCombo dateCalenderCombo = null;
	private JScrollPane contentsScrollPane = null;
	private JLabel weekLabel = null;
	/**
	 * Action word from CalendarUtil.getTypeActionString for the type. It becomes the execute
	 * button text and the tail of the action name, so it must be set before either is read.
	 */
	private String executeButtonText;

	private JCheckBox alarmCheckBox = null;
	private JComboBox alarmDayComboBox = null;
	private JLabel alarmDayLabel = null;
	private JLabel alarmDayPreLabel = null;
	private JCheckBox alarmWithSoundCheckBox = null;
	private JButton alarmWithSoundButton = null;
	private EditableCombBox alarmWithSoundComboBox = null;
	private JPanel reservationPanel = null;
	private JButton reservationButton = null;
	private JLabel reservationUserLabel = null;
	/**
	 * Makes the private and public radios exclusive. Because they cover only common types 0 and 2,
	 * any other value leaves both unselected.
	 */
	private ButtonGroup group = new ButtonGroup();
	private JButton nonApplovalButton = null;
	private JPanel innerPanel = null;
	private JPanel reservationStatusPanel = null;

	private JScrollPane reservedStatusScrollPane = null;
	private JTable reservedStatusTable = null;
	private JRadioButton privateRadio = null;
	private JPanel leftPanel = null;
	private JTextArea commonScheduleMsgTextArea = null;
	private JPanel commonScheduleMsgPanel = null;
	private JScrollPane commonSheduleMsgScrollPane = null;
	private JLabel commonScheduleMsgLabel = null;
	private JLabel publicLabel = null;
	private JButton saveButton = null;
	private JRadioButton publicRadio = null;
	private JLabel priorityLabel = null;
	private JComboBox priorityComboBox = null;
	private JCheckBox approveAgainCheckBox = null;
	private JPanel optionPanel = null;

	private JPanel repeatPanel = null;
	private JLabel repeatLabel = null;
	private JButton repeatButton = null;
    private JCheckBox includeRepeatCheckBox = null;
    private JPanel selectUserPanel = null;

    private JCheckBox updBalloonNotifyCheckBox = null;

	/**
	 * Created together with the notice panel. getNewMessage reads it to decide whether the notice
	 * is sent silently.
	 */
	private JCheckBox notShedukeMsgCheckBox = null;

	/**
	 * Supplies CommonDialog with the help page for this dialog.
	 */
	@Override
	protected String helpURL(){
		return "http://docs.example/blog-entry-127.html";
	}

	/**
	 * This is the default constructor
	 */
	public TodoAddDialog() {
		// The dialog is modal and owned by CAMConst.commonFrame. Nothing is built here, so
		// setBean, setType and initialize must follow in that order.
		super(CAMConst.commonFrame, true);
	}

	@Override
	public void initialize(){
		_this = this;
		// Read before the branch below, so it comes from the bean given to setBean.
		yyyyMMdd = bean.getDate();
		if(type == 0){
			bean.setAlarm(true);
			if(!StringUtil.isExist(bean.getAlarmDay())){
				bean.setAlarmDay("2");
			}
			if(bean.getCommonType() == 1){
				bean.setCommonType(0);
			}
			bean.setAllDay(true);
			bean.setTimeFrom("");
			bean.setAlarmTime("");
			bean.setLabel("Todo");
			bean.setTodoIraiUserid(UserManager.currentUser().getUserId());
			bean.setTodo(true);
		}else{
			// For the other types the form works on the BeanUtil.copy result. A second copy keeps
			// the state before any change for the execute action.
			bean = (CalendarBean)BeanUtil.copy(bean);
			beforeChangeBean = (CalendarBean)BeanUtil.copy(bean);
		}

        // The window icon is set only when RuntimeUtils.isJava16Above is true.
        if(RuntimeUtils.isJava16Above()){
            setIconImage(ImageRegistry.getImage("todo.png"));
        }


		// initTypeText sets executeButtonText, which getExecuteButtonText returns, so it runs
		// before super.initialize. setComponetEnabled comes after it because the fields it touches
		// stay null until the panel getters have run.
		initTypeText();
		super.initialize();
		// The option panel, holding the approve-again and include-repeat boxes, is appended to the
		// execute panel that super.initialize has just built.
		getExecutePanel().add(getOptionPanel());
		setComponetEnabled();
		// The position is set before pack, so pack only sizes the dialog around the per-type
		// panels.
		setLocationCustomu();
		pack();
	}

	private void setLocationCustomu(){
		Point p = null;
		try{
			p = Main.getInstance().getLocationOnScreen();
		}catch(IllegalComponentStateException e){
			p = new Point(300, 300);
		}
		double x = p.getX() - 200;
		double y = 0;
		if(bean.isCommonSchedule()){
			y = p.getY() - 200;
		}else{
			y = p.getY() - 100;
		}
		x = Math.max(x, 0);
		y = Math.max(y, 0);
		p.setLocation(x, y);
		setLocation(p);
	}

	private void initTypeText(){
		String actionName = "";
		String desc = "";
		// Set before the switch because getActName reads this field.
		executeButtonText = CalendarUtil.getTypeActionString(type);
		switch(type){
        case 0:
        	actionName = "ToDoの" + executeButtonText;
        	desc = "ToDoを新規登録します。";
        	break;
        case 1:
        	actionName = getActName();
        	if(bean.isCommonSchedule()){
	        	desc = "依頼したToDoの修正は、メンバー全員のToDoを修正します。また、「再度確認を行う」にチェックすると、進捗率をリセットし、再度ToDo依頼を予約ベースで登録します。";
        	}else{
        		desc = "ToDoを修正します。";
        	}
        	break;
        case 2:
        	actionName =  getActName();
        	if(bean.isCommonSchedule()){
	        	desc = "依頼したToDo、依頼されたToDoの削除は、自分のToDoのみ削除します。メンバーへは削除した情報が通知されます。";
        	}else{
        		desc = "ToDoを削除しますか？";	
        	}
        	break;
        case 3:
        	actionName = getActName();
        	desc = "このToDo依頼を確認しますか？「確認」を実行すると正式に登録されます。「削除」を実行すると依頼者へ削除した旨通知されます。";
        	break;
        default:
        	break;
		}
		// An unknown type leaves both the action name and the description empty.
		setActionName(actionName);
		setDesc(desc);
	}

	private void setComponetEnabled() {
		// Type 0 puts a full-width space label and the template save button into the cancel panel.
		// Type 1 locks the date of a repeating entry. Types 2 and 3 make the whole form read-only.
		switch(type){
        case 0:
        	// A new entry starts with the sound path box and browse button disabled. The sound
        	// checkbox listener enables them again when sound is selected.
        	alarmWithSoundButton.setEnabled(false);
        	alarmWithSoundComboBox.setEnabled(false);
        	cancelPanel.add(new JLabel("　"));
        	cancelPanel.add(getSaveButton());
        	break;
        case 1:
			//繰り返しの場合は不能
			dateCalenderCombo.setEnabled(!bean.isRepeat());
        	break;
        case 2:
        case 3:
        	dateCalenderCombo.setEnabled(false);
        	ComponentUtil.disableCombBox(titleComboBox);
    		ComponentUtil.disableTextComp(contentsTextArea);
			alarmCheckBox.setEnabled(false);
			alarmWithBeepCheckBox.setEnabled(false);
			ComponentUtil.disableCombBox(alarmDayComboBox);
			alarmWithSoundCheckBox.setEnabled(false);
			alarmWithSoundButton.setEnabled(false);
			ComponentUtil.disableCombBox(alarmWithSoundComboBox);
			// The reservation panel, which is the only thing that creates this button, is never
			// built for types 2 and 3, so the field can be null here.
			if(reservationButton != null){
				reservationButton.setEnabled(false);
			}
			// Only a pending request gets a delete button, inserted as the second component of the
			// south panel.
			if(type == 3){
				//予約済みのアイテム
				southPanel.add(getDeleteButton(), null, 1);
			}
			privateRadio.setEnabled(false);
			publicRadio.setEnabled(false);
			ComponentUtil.disableCombBox(priorityComboBox);

			// Repeat settings cannot be changed in delete or confirm mode.
			repeatButton.setEnabled(false);
			repeatLabel.setEnabled(false);
        	break;

        default:
        	break;
		}
	}

	private JPanel getInnerPanel() {
		if (innerPanel == null) {
			innerPanel = new JPanel();
			// The nested getInnerPanel call returns the panel just assigned, because the field is
			// no longer null.
			innerPanel.setLayout(new BoxLayout(getInnerPanel(), BoxLayout.Y_AXIS));
			// getCenterPanel assigns centerPanel before calling this method, so it exists here.
			// Its border is set and its 550×440 size replaced by the size for the type.
			centerPanel.setBorder(CAMConst.emptyBorder3);
			innerPanel.add(getTodoPanel(), null);
			innerPanel.add(Box.createVerticalStrut(15));
			innerPanel.add(getAlarmPanel(), null);
			innerPanel.add(getRepeatPanel(), null);
			innerPanel.setPreferredSize(new Dimension(530, 480));
			centerPanel.setPreferredSize(new Dimension(550, 500));
			switch(type){
	        case 0:
	        	innerPanel.add(getReservationPanel(), null);
	        	if(bean.isCommonSchedule()){
	        		innerPanel.add(getCommonScheduleMsgPanel(), null);
	        	}
	        	break;
	        case 1:
	        	if(bean.isCommonSchedule()){
	        		innerPanel.setPreferredSize(new Dimension(530, 600));
	        		centerPanel.setPreferredSize(new Dimension(550, 640));
		        	//依頼済み
		        	innerPanel.add(getReservationStatusPanel(), null);
			        	// Users whose status is "削除" are dropped from the working copy, so they
			        	// are left out of the stored edit and its notice.
			        	Iterator itr = bean.getReservationUserMap().keySet().iterator();
			        	while(itr.hasNext()){
			        		String userid = (String)itr.next();
			        		String status = (String)bean.getReservationUserMap().get(userid);
			        		if(status.equals("削除")){
			        			itr.remove();
			        		}
			        	}
		        	innerPanel.add(getReservationPanel(), null);
		        	innerPanel.add(getCommonScheduleMsgPanel(), null);
	        	}else{
		        	innerPanel.add(getReservationPanel(), null);
	        	}
	        	break;
	        case 2:
	        case 3:
	        	if(bean.isCommonSchedule()){
		        	//依頼済み
		        	innerPanel.add(getReservationStatusPanel(), null);
	        		innerPanel.setPreferredSize(new Dimension(530, 550));
	        		centerPanel.setPreferredSize(new Dimension(550, 580));
	        	}
	        	innerPanel.add(getCommonScheduleMsgPanel(), null);
	        	break;
	        default:
	        	throw new IllegalStateException();
			}
		}
		return innerPanel;
	}

	@Override
	protected JComponent getFocusComponent() {
		return titleComboBox;
	}

	@Override
	protected void executeButtonPerformed(ActionEvent e) {
		// Every early return leaves the method from inside this block. TimeScheduleDialog.allClose
		// at the end therefore runs only when the action finished and the dialog was disposed.
		synchronized (NotifyScheduleDelegate.mutex) {

			if(alarmWithSoundCheckBox.isSelected()){
				String path = alarmWithSoundComboBox.getSelectedItem().toString();
				if(!checkSoundFile(path)){
					return;
				}else{
					if(bean.isCommonSchedule()){
						MsgDialog.showInfoMessage("ToDoを依頼する場合は、アラーム設定でサウンドを再生する事はできません。");
						return;
					}
				}
			}

			// Deleting needs no title. Every other type stops here with an error while the title
			// is empty, before anything is removed.
			if(type != 2 && !StringUtil.isExist((titleComboBox.getSelectedItem()).toString())){
				MsgDialog.showErrorMessage(titleComboBox, "「" + titleLabel.getText() + "」が入力されていません。");
				return;
			}

			// Editing a repeating entry asks for confirmation first, since the message warns that
			// every progress rate will be reset. Any answer other than Yes cancels with nothing
			// changed.
			if(type == 1 && beforeChangeBean.isRepeat()){
				int ret = MsgDialog.showOptionDialog(this, "繰り返し登録されたToDoの修正は全ての進捗率がリセットされますが\nよろしいですか？\n\n※今後改善していきます。");
				if(ret != JOptionPane.YES_OPTION){
					return;
				}
			}

			if(type == 2 || type == 3 || type == 1){
				int delCount = NotifyScheduleDelegate.removeChangeBean(beforeChangeBean, bean.isRepeat());
				if(beforeChangeBean.isCommonSchedule()){
					if(delCount == 0){
						MsgDialog.showInfoMessage("このToDoは登録者により既に変更されました。");
						dispose();
						return;
					}
				}
			}

			if(CollectionsUtil.isExist(bean.getReservationUserMap())){
				bean.setTodoKbn("1");
			}

			//依頼済みToDoを削除
			if(bean.isCommonSchedule() && type == 2){
				NotifyScheduleDelegate.deleteScheduleIDSave(bean.getID());
			}

			if(type == 1){
				// An edit is stored under a new ID a few steps below, so the former ID is kept in
				// the common props to link the two.
				bean.addCommonProps("COMMON_SCHEDULE_BEFORE_ID", beforeChangeBean.getID());
				// For a shared edit, disposeCommonSchedule resets or keeps each user's status
				// depending on the approve-again box, before the bean is stored.
				if(bean.isCommonSchedule()){
					disposeCommonSchedule();
				}
			}
			if(type == 3){
				// Confirming a request makes it a regular entry: the reserved flag is cleared, the
				// kind becomes "2" and the current user's progress is set to "0". An older version
				// found by CalendarUtil.getChanegBefore is removed and its ID recorded as deleted.
				bean.setStatusReserved(false);
				bean.setTodoKbn("2");
				bean.getReservationUserMap().put(UserManager.currentUser().getUserId(), "0");

				CalendarBean beaforeBean = CalendarUtil.getChanegBefore(bean);
				if(beaforeBean != null){
					NotifyScheduleDelegate.removeChangeBean(beaforeBean, bean.isRepeat());
					NotifyScheduleDelegate.deleteScheduleIDSave(beaforeBean.getID());
				}
			}

			if(type != 2){
				// A deletion only removes the entry. Every other type needs a non-empty title and
				// is stored again with the date from the picker.
				if(!StringUtil.isExist((titleComboBox.getSelectedItem()).toString())){
					MsgDialog.showErrorMessage(titleComboBox, "「" + titleLabel.getText() + "」が入力されていません。");
					return;
				}
				bean.setDate(dateCalenderCombo.getDateStr());

				if(type == 0 || type == 1){
					// New entries and edits get a fresh ID. A confirmation keeps the ID of the
					// request it confirms.
					bean.createID();
				}else{
					bean.setID(beforeChangeBean.getID());
				}

				// Runs after the ID is settled and copies the remaining form fields into the bean
				// just before addSchedule stores it.
				setBeanValue();
				NotifyScheduleDelegate.addSchedule(bean);
			}

			//依頼スケジュールが登録された場合は、ユーザーにメッセージ送信(非同期)
			if(bean.isCommonSchedule()){
				// The notice is sent on its own thread so the messenger send does not hold up the
				// event thread. Recipients are the requested users other than the current user,
				// skipping IDs that UserManager does not know. The requester is added when missing
				// from the list and not the current user. With no recipients nothing is sent.
				new Thread(){
					@Override
					public void run(){
						// Example: with the current user A and users B and C in the map, A is
						// dropped and B and C are notified. If requester D is not in the map and
						// is not the current user, D is added as well.
						ArrayList list = new ArrayList(bean.getReservationUserMap().keySet());
						//自分は除外
						list.remove(UserManager.currentUser().getUserId());
						ArrayList newlist = new ArrayList();

						Iterator iter = list.iterator();
						while(iter.hasNext()){
							String userid = (String)iter.next();
							User user = UserManager.get(userid);
							if(user == null){
								continue;
							}
							newlist.add(UserManager.get(userid));
						}

						//依頼者は入っていない場合はAdd
						if(!list.contains(bean.getTodoIraiUserid())){
							User iraiUser = UserManager.get(bean.getTodoIraiUserid());
							if(iraiUser != null && !iraiUser.isOneself()){
								newlist.add(iraiUser);
							}
						}

						//自分にメッセージは送信しない
						if(newlist.isEmpty()){
							return;
						}

						// getNewMessage runs on this thread. For types 0 and 1 that includes
						// writing the bean to an XML attachment file.
						Main.getInstance().getInputPanel().send(getNewMessage(bean, type), "メッセンジャー", newlist);
					}
				}.start();
			}
			// The calendar for the bean's date is reloaded and the dialog disposed while the mutex
			// is still held.
			CalendarUtil.reload(bean.getDateCalendar());
			dispose();
		}
		//タイムスケジュールウインドウがあれば全て閉じる
		TimeScheduleDialog.allClose();
	}

	/**
	 * Copies the form into the working bean. The shown priority label is mapped back to its key,
	 * and with no match the bean keeps its previous priority. The private radio gives common type
	 * 0, anything else 2.
	 */
	private void setBeanValue(){
		// Every form field is copied, including those a type leaves disabled, so read-only fields
		// write back the values they were loaded with.
		bean.setTitle(titleComboBox.getSelectedItem().toString());
		bean.setContents(contentsTextArea.getText());
		bean.setAlarmDay(alarmDayComboBox.getSelectedItem().toString());
		bean.setAlarmWithBeep(alarmWithBeepCheckBox.isSelected());
		bean.setAlarm(alarmCheckBox.isSelected());
		bean.setAlarmWithSound(alarmWithSoundCheckBox.isSelected());
		bean.setAlarmSoundPath(alarmWithSoundComboBox.getSelectedItem().toString());
		if(privateRadio.isSelected()){
			bean.setCommonType(0);
		}else{
			bean.setCommonType(2);
		}

		// This box exists only when the reservation panel was built. Without it, as for a
		// confirmation, the stored flag is left as it was. Otherwise it is stored as the text
		// "true" or "false".
		if(updBalloonNotifyCheckBox != null){
			bean.getCommonProps().put("COMMON_TODO_PROGRESS_BALLOON_NOTIFY",
					updBalloonNotifyCheckBox.isSelected() + "");
		}
		
		// For example, selecting "高い" matches key "3", which becomes the bean's priority.
		String select = priorityComboBox.getSelectedItem().toString();
		Iterator iter = priorities.keySet().iterator();
		while(iter.hasNext()){
			String key = (String)iter.next();
			String value = (String)priorities.get(key);
			if(value.equals(select)){
				bean.setPriority(key);
				break;
			}
		}
	}
	
	private Message getNewMessage(CalendarBean bean, int type){
		Message message = new Message();
		message.setPanelName("メッセンジャー");
		message.createID(0);
		message.setCurrentTime();
		message.setOpened(false);
		message.setUserName(UserManager.currentUser().getUserName());
		message.setHostName(UserManager.currentUser().getComputerName());
		message.setMessageClass(0);

		//スケジュールスケジュールメッセージの場合
		String pMsgId = (String)bean.getCommonProps().get("COMMON_SCHEDULE_PARENT_MSGID");
		if(StringUtil.isExist(pMsgId)){
			message.addGeneralPurposes("PARENT_MSGID", pMsgId);
		}

		//サイレントな通知かどうキー設定
		if(notShedukeMsgCheckBox.isSelected()){
			// With notifying turned off the message is still sent, but marked silent and not
			// logged.
			message.setSilent(true);
			message.setNolog(true);
		}

		// New entries and edits ship the whole bean as an XML attachment in the work folder, named
		// "schedule_snd_" plus the current time in milliseconds and ".xml". Deletes and
		// confirmations carry only the ID.
		switch(type){
		case 0:
		case 1:
			String path = Main.getInstance().getWorkPath() + File.separator + "schedule" + "_snd_" + System.currentTimeMillis() + ".xml";
			XMLPersistence.store(bean, path);
			message.addAttachment(path);
			break;
		case 2:
		case 3:
			//通知のみなので登録済みのIDを通知
			message.addGeneralPurposes("COMMON_SCHEDULE_BEAN_ID", bean.getID());
			break;
		}
		String msg = commonScheduleMsgTextArea.getText();
		// When a confirm dialog is switched to delete, the text area still holds the text made for
		// type 3. Its "確認" is turned into "削除", as the hint in getCommonScheduleMsgPanel tells the
		// user.
		if(type == 2){
			msg = StringUtil.replace(msg, "確認", "削除");
		}

		// The bean's requester text follows the user's message after a blank line.
		message.setMessage(msg + "\n\n" + bean.getTodoIraiStr());
		
		// The receiver gets the action as the type number in text, for example "2" for a delete.
		message.setScheduleReserveAction(type+"");
		// Every notice from this dialog carries COMMON_TODO_CREATEFLG set to "1".
		message.addGeneralPurposes("COMMON_TODO_CREATEFLG", "1");
		return message;
	}

	private String getActName(){
		String actionName = "ToDoの" + executeButtonText;
		return actionName;
	}

	@Override
	protected String getExecuteButtonText() {
		return executeButtonText;
	}

	/**
	 * This method initializes jPanel
	 *
	 * @return javax.swing.JPanel
	 */
	@Override
	protected JPanel getCenterPanel() {
		if (centerPanel == null) {
			FlowLayout flowLayout2 = new FlowLayout();
			centerPanel = new JPanel();
			// This 550×440 is replaced by getInnerPanel, which runs next and sets the size for the
			// type.
			centerPanel.setPreferredSize(new Dimension(550, 440));
			centerPanel.setLayout(flowLayout2);
			centerPanel.add(getInnerPanel(), null);
		}
		return centerPanel;
	}

	private JComboBox getTitleComboBox() {
		if (titleComboBox == null) {
			titleComboBox = new EditableCombBox("title",null,true);
			titleComboBox.setBounds(new Rectangle(75, 25, 232, 21));
			titleComboBox.setSelectedItem(bean.getTitle());
			ComponentUtil.enableIME_KANJI(titleComboBox, true, false);
			titleComboBox.requestFocusInWindow();
		}
		return titleComboBox;
	}

	private JPanel getTodoPanel() {
		// Null layout, so every child carries fixed bounds. The title sits at y 25, the contents
		// from y 51 to 141, and date, weekday and priority at about y 150. The visibility radios
		// sit at y 183.
		if (todoPanel == null) {
			priorityLabel = new JLabel();
			priorityLabel.setBounds(new Rectangle(221, 148, 58, 25));
			priorityLabel.setText("優先度：");
			publicLabel = new JLabel();
			publicLabel.setBounds(new Rectangle(13, 187, 58, 20));
			publicLabel.setText("公開設定：");
			weekLabel = new JLabel();
			weekLabel.setBounds(new Rectangle(180, 150, 26, 20));
			// weekLabel is created just above because setWeekLabel writes into it.
			setWeekLabel(yyyyMMdd);
			dateLabel = new JLabel();
			dateLabel.setBounds(new Rectangle(13, 150, 46, 21));
			dateLabel.setText("期限：");
			contentsLabel = new JLabel();
			contentsLabel.setBounds(new Rectangle(12, 51, 41, 21));
			contentsLabel.setText("内容：");
			titleLabel = new JLabel();
			titleLabel.setBounds(new Rectangle(13, 25, 54, 21));
			titleLabel.setText("件名：");
			todoPanel = new JPanel();
			todoPanel.setLayout(null);
			todoPanel.setBorder(UIUtils.createTitledBorder("ToDo" + " 内容"));
			todoPanel.setPreferredSize(new Dimension(500, 180));
			todoPanel.add(getTitleComboBox(), null);
			todoPanel.add(titleLabel, null);
			todoPanel.add(contentsLabel, null);
			todoPanel.add(dateLabel, null);
			todoPanel.add(getDateCalenderCombo(), null);
			todoPanel.add(getContentsScrollPane(), null);
			todoPanel.add(weekLabel, null);
			todoPanel.add(getLeftPanel(), null);
			todoPanel.add(publicLabel, null);
			todoPanel.add(priorityLabel, null);
			todoPanel.add(getPriorityComboBox(), null);
		}
		return todoPanel;
	}

	private void setWeekLabel(String keyYmd){
		// Shows the short weekday of a yyyyMMdd key in parentheses, as
		// DateUtil.getDayOfTheWeekShort gives it after DateUtil.toCalendar parses the key.
		weekLabel.setText("(" + DateUtil.getDayOfTheWeekShort(DateUtil.toCalendar(keyYmd)) + ")");
	}

	private JPanel getAlarmPanel() {
		if (alarmPanel == null) {
			alarmDayPreLabel = new JLabel();
			alarmDayPreLabel.setBounds(new Rectangle(41, 47, 46, 21));
			alarmDayPreLabel.setText("期限の");
			alarmDayLabel = new JLabel();
			alarmDayLabel.setBounds(new Rectangle(140, 47, 196, 21));
			alarmDayLabel.setText("日前から、起動時にバルーンで通知");
			alarmPanel = new ExpandPanel();
			alarmPanel.setLayout(null);
			// The sound checkbox is added last because setting its stored state fires a listener
			// that uses the beep box, sound box and browse button, so those must already exist.
			alarmPanel.add(getAlarmWithSoundButton(), null);
			alarmPanel.add(getAlarmCheckBox(), null);
			alarmPanel.add(getAlarmDayComboBox(), null);
			alarmPanel.add(alarmDayLabel, null);
			alarmPanel.add(alarmDayPreLabel, null);
			alarmPanel.add(getAlarmWithBeepCheckBox(), null);
			alarmPanel.add(getAlarmWithSoundComboBox(), null);
			alarmPanel.add(getAlarmWithSoundCheckBox(), null);
			((ExpandPanel)alarmPanel).initialize("アラーム設定", true, 80);
		}
		return alarmPanel;
	}

	private JTextArea getContentsTextArea() {
		if (contentsTextArea == null) {
			contentsTextArea = new CustomTextArea();
			contentsTextArea.setText(bean.getContents());
		}
		return contentsTextArea;
	}

	/**
	 * This method initializes jCheckBox
	 *
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getAlarmWithBeepCheckBox() {
		if (alarmWithBeepCheckBox == null) {
			alarmWithBeepCheckBox = new JCheckBox();
			// Beep can only be changed while the bean has the alarm on. The alarm checkbox
			// listener keeps this in step afterwards.
			alarmWithBeepCheckBox.setEnabled(bean.isAlarm());
			alarmWithBeepCheckBox.setBounds(new Rectangle(35, 71, 117, 16));
			alarmWithBeepCheckBox.setText("ビープ音を再生");
			alarmWithBeepCheckBox.setSelected(bean.isAlarmWithBeep());
			// Selecting beep turns the sound option off.
			alarmWithBeepCheckBox.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if(e.getStateChange() == java.awt.event.ItemEvent.SELECTED){
						alarmWithSoundCheckBox.setSelected(false);
						alarmWithSoundComboBox.setEnabled(false);
					}
				}
			});
		}
		return alarmWithBeepCheckBox;
	}

	/**
	 * This method initializes jComboBox
	 *
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getAlarmDayComboBox() {
		if (alarmDayComboBox == null) {
			// Choices come from AddScheduleDialog.alarmDays. The editor is right-aligned and gets
			// a NumberFieldFocusListener with the stored value and the bounds 1 and 120.
			alarmDayComboBox = new EditableCombBox("alarmDaysTodo", AddScheduleDialog.alarmDays,false,true);
			alarmDayComboBox.setBounds(new Rectangle(92, 47, 46, 21));
			alarmDayComboBox.setSelectedItem(bean.getAlarmDay());
			JTextField editor = (JTextField)alarmDayComboBox.getEditor().getEditorComponent();
			editor.setHorizontalAlignment(JTextField.RIGHT);
			editor.addFocusListener(new NumberFieldFocusListener("アラーム日付", bean.getAlarmDay(),
					true,
					1L,
					120L));
		}
		return alarmDayComboBox;
	}

	private FSCalenderCombo getDateCalenderCombo() {
		if (dateCalenderCombo == null) {
			// A CalenderCombo is used instead of a plain FSCalenderCombo, so closing its popup
			// also refreshes the weekday label.
			dateCalenderCombo = new CalenderCombo(yyyyMMdd);
			dateCalenderCombo.setBounds(new Rectangle(75, 150, 100, 21));
			dateCalenderCombo.addFocusListener(
					new java.awt.event.FocusAdapter() {
						@Override
						public void focusLost(java.awt.event.FocusEvent e) {
							// In delete mode the date may not change, so a different pick is
							// reverted to the original date with a notice. Otherwise the weekday
							// label follows the picked date.
							if(type == 2 && !yyyyMMdd.equals(dateCalenderCombo.getDateStr())){
								MsgDialog.showInfoMessage(dateCalenderCombo, "現在日付を変更できません。");
								dateCalenderCombo.setDate(yyyyMMdd);
								return;
							}else{
								setWeekLabel(dateCalenderCombo.getDateStr());
								return;
							}
						}
					}
			);
		}
		return dateCalenderCombo;
	}

	/**
	 * Keeps the popup it creates so hidePopup can close it, after refreshing the week label from
	 * the picked date.
	 */
	private class CalenderCombo extends FSCalenderCombo{
		/**
		 * Last popup built by createPopup. It stays null until the picker has opened a popup.
		 */
		JPopupMenu menu;
		public CalenderCombo(String yyyymmdd){
			super(yyyymmdd);
		}
		/**
		 * Refreshes through the outer field dateCalenderCombo, which is this same object once
		 * getDateCalenderCombo has assigned it.
		 */
		public void hidePopup(){
			setWeekLabel(dateCalenderCombo.getDateStr());
			if(menu != null){
				menu.setVisible(false);
			}
		}
		@Override
		protected JPopupMenu createPopup(Date date){
			menu = super.createPopup(date);
			return menu;
		}
	}

	public void setBean(CalendarBean calenderBean) {
		// Must be set before initialize, which reads the bean's date first.
		this.bean = calenderBean;
	}

	public void setType(int type) {
		// Must be set before initialize, because initTypeText, the panel getters and
		// setComponetEnabled all branch on it.
		this.type = type;
	}

	/**
	 * This method initializes jScrollPane
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getContentsScrollPane() {
		if (contentsScrollPane == null) {
			contentsScrollPane = new JScrollPane();
			contentsScrollPane.setBounds(new Rectangle(75, 51, 367, 90));
			contentsScrollPane.setViewportView(getContentsTextArea());
		}
		return contentsScrollPane;
	}

	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getAlarmCheckBox() {
		if (alarmCheckBox == null) {
			alarmCheckBox = new JCheckBox();
			// Starts from the bean. For a new entry initialize has already switched the alarm on.
			alarmCheckBox.setSelected(bean.isAlarm());
			alarmCheckBox.setBounds(new Rectangle(13, 22, 161, 21));
			alarmCheckBox.setText("アラームを設定する");
			// Unticking the alarm also clears beep and sound, so no sub-option is saved without
			// the alarm.
			alarmCheckBox.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					boolean select = e.getStateChange() == java.awt.event.ItemEvent.SELECTED;

					if(!select){
						alarmWithBeepCheckBox.setSelected(false);
						alarmWithSoundComboBox.setSelectedItem("");
						alarmWithSoundCheckBox.setSelected(false);
					}

					// The day box, beep, sound box, sound checkbox and browse button are all
					// enabled exactly while the alarm is ticked.
					alarmDayComboBox.setEnabled(select);
					alarmWithBeepCheckBox.setEnabled(select);
					alarmWithSoundCheckBox.setEnabled(select);
					alarmWithSoundComboBox.setEnabled(select);
					alarmWithSoundButton.setEnabled(select);
				}
			});
		}
		return alarmCheckBox;
	}

	/**
	 * This method initializes jCheckBox
	 *
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getAlarmWithSoundCheckBox() {
		if (alarmWithSoundCheckBox == null) {
			alarmWithSoundCheckBox = new JCheckBox();
			alarmWithSoundCheckBox.setBounds(new Rectangle(35, 92, 106, 20));
			alarmWithSoundCheckBox.setText("サウンドを再生");
			// The listener is added before the stored state is applied, so a stored sound setting
			// fires it and enables the path box and button. Beep and sound exclude each other.
			// With no stored path, "sys\sound\alarm1.wav" is proposed.
			alarmWithSoundCheckBox.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if(e.getStateChange() == java.awt.event.ItemEvent.SELECTED){
						alarmWithBeepCheckBox.setSelected(false);
						alarmWithSoundComboBox.setEnabled(true);
						alarmWithSoundButton.setEnabled(true);
						String path = bean.getAlarmSoundPath();
						if(!StringUtil.isExist(path)){
							path = "sys/sound/alarm1.wav";
						}
						alarmWithSoundComboBox.setSelectedItem(path);
					}else{
						alarmWithSoundComboBox.setEnabled(false);
						alarmWithSoundButton.setEnabled(false);
						alarmWithSoundComboBox.setSelectedItem("");
					}
				}
			});
			alarmWithSoundCheckBox.setSelected(bean.isAlarmWithSound());
			}
		return alarmWithSoundCheckBox;
	}
	/**
	 * This method initializes jButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getAlarmWithSoundButton() {
		if (alarmWithSoundButton == null) {
			alarmWithSoundButton = new JButton();
			alarmWithSoundButton.setText("参照...");
			alarmWithSoundButton.setBounds(new Rectangle(351, 92, 75, 21));
			alarmWithSoundButton.addActionListener(
					new java.awt.event.ActionListener() {
						@Override
						public void actionPerformed(java.awt.event.ActionEvent e) {
							// A cancelled chooser returns null and changes nothing. An accepted
							// file is added to the box's history.
							String path = ChooserUtil.selectedFile(alarmWithSoundComboBox, new File(Main.getInstance().getWorkSpacePath()));
							if(path == null){
								return;
							}
							if(!checkSoundFile(path)){
								alarmWithSoundComboBox.setSelectedItem("");
								return;
							}else{
								alarmWithSoundComboBox.saveHistory();
							}
						}
					});
		}
		return alarmWithSoundButton;
	}

	private JComboBox getAlarmWithSoundComboBox() {
		if (alarmWithSoundComboBox == null) {
			alarmWithSoundComboBox = new EditableCombBox("alarmWithSoundComboBox", AddScheduleDialog.alarmWithSoundValues);
			alarmWithSoundComboBox.setBounds(new Rectangle(135, 92, 208, 21));
			// Not editable, so the path changes only through the list, the browse button or the
			// listeners.
			alarmWithSoundComboBox.setEditable(false);
			alarmWithSoundComboBox.setSelectedItem(bean.getAlarmSoundPath());
		}
		return alarmWithSoundComboBox;
	}

	/**
	 * This method initializes jPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getReservationPanel() {
		if (reservationPanel == null) {
			// The user label comes first, then the selection button and the progress-notify box,
			// stacked vertically in one panel.
			FlowLayout flowLayout1 = new FlowLayout();
			flowLayout1.setAlignment(FlowLayout.LEFT);
			flowLayout1.setVgap(5);
			flowLayout1.setHgap(20);
			reservationUserLabel = new JLabel();
			reservationUserLabel.setHorizontalAlignment(SwingConstants.LEFT);
			// reservationUserLabel is created just above because setReservationUserLabel writes
			// into it.
			setReservationUserLabel();

			reservationPanel = new ExpandPanel();
			reservationPanel.setLayout(flowLayout1);
			reservationPanel.add(reservationUserLabel, null);
			reservationPanel.add(getSelectUserPanel(), null);
			((ExpandPanel)reservationPanel).initialize("ToDoを依頼するユーザの選択", 
					!bean.isCommonSchedule(), 50);
		}
		return reservationPanel;
	}

	/**
	 * This method initializes jButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getReservationButton() {
		if (reservationButton == null) {
			reservationButton = new JButton();
			reservationButton.setText("ユーザの選択...");
			reservationButton.addActionListener(
					new java.awt.event.ActionListener() {
						@Override
						public void actionPerformed(java.awt.event.ActionEvent e) {
							// The chooser is owned by this dialog's window and receives the
							// working bean, the type and the current title. Cancelling it leaves
							// the map unchanged.
							TodoUserSelectDialog dialog = new TodoUserSelectDialog((Dialog)SwingUtilities.getWindowAncestor(reservationButton), true);
							dialog.setName(titleComboBox.getSelectedItem().toString());
							dialog.setActionName("ToDoを依頼");
							dialog.setDesc("ToDoを依頼するユーザを選択してください。");
							dialog.bean = bean;
							dialog.type = type;
							dialog.initialize();
							dialog.setVisible(true);
							if(!dialog.ok){
								return;
							}
							List list = dialog.getSelectedUserList();
							// An empty pick also leaves the map untouched, and only the label is
							// refreshed.
							if(list.size() < 1){
								setReservationUserLabel();
								return;
							}
							// A new map replaces the old one. Each picked user gets "保留", a shared
							// edit keeps a user's existing status, and the current user gets "0".
							// For example, picking B, who is at "50" in a shared edit, together
							// with yourself gives B "50" and you "0".
							HashMap tempmap = new HashMap();
							Map map = bean.getReservationUserMap();
							//インスタンスは新規作成
							Iterator iter = list.iterator();
							while(iter.hasNext()){
								User user = (User)iter.next();
								String status = "保留";

								if(bean.isCommonSchedule() && type == 1){
									String s = (String)map.get(user.getUserId());
									if(StringUtil.isExist(s)){
										status = s;
									}
								}
								//自分は0で初期化
								if(user.isOneself()){
									status = "0";
								}

								tempmap.put(user.getUserId(), status);
							}
							bean.setReservationUserMap(tempmap);
							setReservationUserLabel();

							//通知メッセージ欄が未作成の場合は追加する
							if(bean.isCommonSchedule()
									&& commonScheduleMsgPanel == null){
								innerPanel.add(getCommonScheduleMsgPanel(), null);
								ComponentUtil.reSize(TodoAddDialog.this, 30);
							}
						}
					});
		}
		return reservationButton;
	}

	private void setReservationUserLabel(){
		reservationUserLabel.setText("<html>　" + bean.getReservationUserStrForDaialog());
		reservationUserLabel.setPreferredSize(new Dimension(80, 26));
		if(bean.isCommonSchedule()){
			reservationUserLabel.setPreferredSize(new Dimension(300,40));
			reservationUserLabel.setOpaque(true);
			reservationUserLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			reservationUserLabel.setBackground(COLOR_SUN_BACK);
		}
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getReservationStatusPanel() {
		if (reservationStatusPanel == null) {
			FlowLayout flowLayout3 = new FlowLayout();
			flowLayout3.setAlignment(FlowLayout.LEFT);
			flowLayout3.setHgap(40);
			reservationStatusPanel = new ExpandPanel();
			reservationStatusPanel.setLayout(flowLayout3);
			reservationStatusPanel.add(getReservedStatusScrollPane(), null);
			((ExpandPanel)reservationStatusPanel).initialize("ToDo進捗状況", false, 85);
		}
		return reservationStatusPanel;
	}

	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getReservedStatusScrollPane() {
		if (reservedStatusScrollPane == null) {
			reservedStatusScrollPane = new JScrollPane();
			reservedStatusScrollPane.setPreferredSize(new Dimension(300, 90));
			reservedStatusScrollPane.setViewportView(getReservedStatusTable());
		}
		return reservedStatusScrollPane;
	}

	/**
	 * This method initializes jTable	
	 * 	
	 * @return javax.swing.JTable	
	 */
	private JTable getReservedStatusTable() {
		// One row per requested user known to UserManager. The progress string is prefixed with
		// "<html>" so its markup renders, and cells cannot be edited.
		if (reservedStatusTable == null) {
			Vector colNames = new Vector(Arrays.asList(new String[]{"ユーザ名", "進捗状況"}));
			Vector rowData = new Vector();
			// Each row holds the User object, so the name cell shows User.toString through the
			// default renderer. Requested IDs that UserManager does not know get no row.
			Iterator itr = bean.getReservationUserMap().keySet().iterator();
			while(itr.hasNext()){
				String userid = (String)itr.next();
				User user = UserManager.get(userid);
				if(user == null){
					continue;
				}
				Vector v = new Vector();
				v.add(user);
				String val = (String)bean.getReservationUserMap().get(user.getUserId());
				// getProgressStr turns the stored status, such as "0" or "保留", into the display
				// text.
				val = bean.getProgressStr(val);
				v.add("<html>" + val);
				rowData.add(v);
			}
			reservedStatusTable = new JTable();
			DefaultTableModel model = new DefaultTableModel(rowData,colNames){
				@Override
				public boolean isCellEditable(int row,int column){
					return false;
				}
			};
			reservedStatusTable.setModel(model);
			reservedStatusTable.setPreferredSize(new Dimension(300, 90));
		}
		return reservedStatusTable;
	}

	/**
	 * Returns false for an empty path or for a file that SoundUtil rejects. A rejected file also
	 * unticks sound and clears the path.
	 */
	private boolean checkSoundFile(String path){
		if(!StringUtil.isExist(path)){
			MsgDialog.showErrorMessage("サウンドファイルが入力されていません。");
			return false;
		}
		// SoundUtil decides whether the file can be used. On failure the cleared box means the
		// next attempt must pick a file again.
		boolean ret = SoundUtil.checkSoundFile(path);
		if(!ret){
			MsgDialog.showErrorMessage("このサウンドファイルはご利用できません。\n「" + path + "」");
			alarmWithSoundCheckBox.setSelected(false);
			alarmWithSoundComboBox.setSelectedItem("");
			return false;
		}else{
			return true;
		}
	}

	/**
	 * This method initializes jRadioButton
	 *
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getPrivateRadio() {
		if (privateRadio == null) {
			privateRadio = new JRadioButton();
			privateRadio.setText("非公開");
			// Selected only for common type 0. The public radio covers 2.
			privateRadio.setSelected(bean.getCommonType() == 0);
			group.add(privateRadio);
		}
		return privateRadio;
	}

	/**
	 * This method initializes jPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getLeftPanel() {
		if (leftPanel == null) {
			leftPanel = new JPanel();
			// The nested getLeftPanel call returns the panel just assigned, because the field is
			// no longer null.
			leftPanel.setLayout(new BoxLayout(getLeftPanel(), BoxLayout.X_AXIS));
			leftPanel.setBounds(new Rectangle(75, 183, 391, 28));
			leftPanel.add(getPrivateRadio(), null);
			leftPanel.add(getPublicRadio(), null);
			HintIconLabel hintIconLabel = new HintIconLabel("※公開に設定すると、他のユーザが閲覧可能となります。");
			leftPanel.add(Box.createHorizontalStrut(10), null);
			leftPanel.add(hintIconLabel, null);
		}
		return leftPanel;
	}

	private JPanel getCommonScheduleMsgPanel(){
		if(commonScheduleMsgPanel == null){
			FlowLayout flowLayout5 = new FlowLayout();
			flowLayout5.setHgap(40);
			flowLayout5.setVgap(10);
			flowLayout5.setAlignment(FlowLayout.LEFT);
			String text = "※通知メッセージはメッセンジャーとして送信されます。必要な場合編集してください。" +
					"\n※件名・期限・優先度は自動的に付加されます。" +
					"\n※「メッセージを通知しない」にチェックすると、メッセンジャーでの通知は行わず、" +
					"\n　ToDoのみ更新します。\n";
			// Only type 3 can turn into a delete, so only then is the word replacement explained.
			if(type == 3){
				text += "※削除の場合は、「確認」が「削除」に置き換わります。\n";
			}
			commonScheduleMsgLabel = new HintIconLabel(text);

			commonScheduleMsgPanel = new ExpandPanel();
			commonScheduleMsgPanel.setLayout(flowLayout5);
			// Holds the message text, the silent checkbox and the hint, in that order.
			commonScheduleMsgPanel.setPreferredSize(new Dimension(232, 60));
			commonScheduleMsgPanel.add(getCommonSheduleMsgScrollPane(), null);
			commonScheduleMsgPanel.add(getNotShedukeMsgCheckBox(), null);
			commonScheduleMsgPanel.add(commonScheduleMsgLabel, null);
			((ExpandPanel)commonScheduleMsgPanel).initialize("通知メッセージ", true, 80);
		}
		return commonScheduleMsgPanel;
	}

	/**
	 * This method initializes jCheckBox
	 *
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getNotShedukeMsgCheckBox() {
		if (notShedukeMsgCheckBox == null) {
			notShedukeMsgCheckBox = new JCheckBox();
			notShedukeMsgCheckBox.setText("メッセージを通知しない");
			notShedukeMsgCheckBox.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// Ticking "メッセージを通知しない" greys out the message text, and the notice is then
					// sent silently.
					boolean disable = e.getStateChange() != java.awt.event.ItemEvent.SELECTED;
					// The text area is enabled exactly while the box is unticked.
					commonScheduleMsgTextArea.setEnabled(disable);
				}
			});
		}
		return notShedukeMsgCheckBox;
	}

	/**
	 * This method initializes jScrollPane
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getCommonSheduleMsgScrollPane() {
		if (commonSheduleMsgScrollPane == null) {
			commonSheduleMsgScrollPane = new JScrollPane();
			commonSheduleMsgScrollPane.setPreferredSize(new Dimension(400, 45));
			commonSheduleMsgScrollPane.setViewportView(getCommonScheduleMsgTextArea());
		}
		return commonSheduleMsgScrollPane;
	}


	/**
	 * This method initializes jTextArea
	 *
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getCommonScheduleMsgTextArea() {
		if (commonScheduleMsgTextArea == null) {
			commonScheduleMsgTextArea = new CustomTextArea();
			// The default notice text follows the type. Types 2 and 3 reuse the action word from
			// CalendarUtil.
			switch(type){
	        // Type 3 text can later be sent as a delete, where getNewMessage turns its "確認" into
	        // "削除".
	        case 0:
	        	commonScheduleMsgTextArea.setText("ToDo依頼です。");
	        	break;
	        case 1:
	        	commonScheduleMsgTextArea.setText("ToDo依頼の変更です。");
	        	break;
	        case 2:
	        case 3:
	        	commonScheduleMsgTextArea.setText("ToDoを" + CalendarUtil.getTypeActionString(type) + "しました。");
	        	break;
			}
		}
		return commonScheduleMsgTextArea;
	}

	/**
	 * Pulls the form into the bean first, then stores only the title, the time range when not
	 * all-day, the common type, the alarm settings, the label and the priority as the template.
	 * Contents, date and users are left out.
	 */
	private JButton getSaveButton() {
		if (saveButton == null) {
			saveButton = new IconButton();
			saveButton.setIcon(ImageRegistry.getImageIcon("save.gif"));
			saveButton.setToolTipText("<html>このToDoを初期値として保存。");
			saveButton.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// setBeanValue first copies the form into the working bean, which for a new
					// entry is the bean given to setBean.
					setBeanValue();
					// A fresh bean is filled, so every field not copied keeps CalendarBean's
					// defaults in the template.
					CalendarBean b = new CalendarBean();
					b.setTitle(bean.getTitle());
					if(!bean.isAllDay()){
						b.setTimeFrom(bean.getTimeFrom());
						b.setTimeTo(bean.getTimeTo());
					}
					b.setCommonType(bean.getCommonType());

					b.setAlarm(bean.isAlarm());
					b.setAlarmTime(bean.getAlarmTime());
					b.setAlarmDay(bean.getAlarmDay());

					b.setAlarmWithBeep(bean.isAlarmWithBeep());
					b.setAlarmWithSound(bean.isAlarmWithSound());
					b.setAlarmSoundPath(bean.getAlarmSoundPath());
					b.setLabel(bean.getLabel());
					b.setPriority(bean.getPriority());

					XMLPersistence.store(b, TODO_NEW_PATH);
					MsgDialog.showInfoMessage(JOptionPane.getRootFrame(), "件名、優先度、公開設定、アラーム設定を\n初期値として保存しました。");
				}
			});
		}
		return saveButton;
	}

	/**
	 * This method initializes jRadioButton
	 *
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getPublicRadio() {
		if (publicRadio == null) {
			publicRadio = new JRadioButton();
			publicRadio.setText("公開");
			// Selected only for common type 2, the value setBeanValue stores when private is not
			// selected.
			publicRadio.setSelected(bean.getCommonType() == 2);
			group.add(publicRadio);
		}
		return publicRadio;
	}

	/**
	 * This method initializes jComboBox
	 *
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getPriorityComboBox() {
		if (priorityComboBox == null) {
			// Labels in the order of the priorities map: urgent, high, normal, low. The stored key
			// is looked up to select its label.
			Vector v = new Vector(priorities.values());
			priorityComboBox = new JComboBox(v);
			priorityComboBox.setBounds(new Rectangle(285, 150, 100, 22));
			priorityComboBox.setSelectedItem(priorities.get(bean.getPriority()));
		}
		return priorityComboBox;
	}

	/**
	 * Added only for type 3. It switches the dialog to type 2 and runs the execute action again,
	 * so a rejected request follows the delete path. Nothing is stored again, the ID is recorded
	 * as deleted, and "確認" in the notice text becomes "削除".
	 */
	private JButton getDeleteButton() {
		if (nonApplovalButton == null) {
			nonApplovalButton = new JButton();
			nonApplovalButton.setText("削除");
			nonApplovalButton.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					type = 2;
					executeButtonPerformed(e);
				}
			});
		}
		return nonApplovalButton;
	}

	private void disposeCommonSchedule(){
		// Writes the approve-again choice to the common props as "true" or "false". When ticked,
		// every known user goes back to "保留" and the current user to "0". When unticked, each user
		// keeps a stored status and gets "保留" only when none exists. Unknown user IDs are skipped
		// and keep their entries. For example, with approve-again, {you:"80", B:"50"} becomes
		// {you:"0", B:"保留"}.
		Map map = bean.getReservationUserMap();
		bean.addCommonProps("COMMON_SCHEDULE_APPROVE_AGAIN", approveAgainCheckBox.isSelected() + "");
		
		Iterator iter = map.keySet().iterator();
		while(iter.hasNext()){
			String userid = (String)iter.next();
			User user = UserManager.get(userid);
			if(user == null){
				continue;
			}

			String status = "保留";
			//再度確認の場合は、リセット。
			if(approveAgainCheckBox.isSelected()){
				if(user.isOneself()){
					status = "0";
				}
			}else{
				String s = (String)map.get(user.getUserId());
				if(StringUtil.isExist(s)){
					status = s;
				}
			}

			map.put(user.getUserId(), status);
		}
	}

	private JPanel getOptionPanel() {
		if (optionPanel == null) {
			optionPanel = new JPanel();
			// The nested getOptionPanel call returns the panel just assigned, because the field is
			// no longer null.
			optionPanel.setLayout(new BoxLayout(getOptionPanel(), BoxLayout.Y_AXIS));
			optionPanel.add(getApproveAgainCheckBox(), null);
            optionPanel.add(getIncludeRepeatCheckBox(), null);
		}
		return optionPanel;
	}

	/**
	 * This method initializes jCheckBox
	 *
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getApproveAgainCheckBox() {
		if (approveAgainCheckBox == null) {
			approveAgainCheckBox = new JCheckBox();
			approveAgainCheckBox.setText("再度確認を行う");
			approveAgainCheckBox.setSelected(false);
			// Shown only for a shared edit. disposeCommonSchedule, which runs only in that case,
			// reads it.
			approveAgainCheckBox.setVisible(bean.isCommonSchedule() && type == 1);
			approveAgainCheckBox.setPreferredSize(new Dimension(103, 16));
			approveAgainCheckBox.setToolTipText("<html>メンバー全員に予約ベースで登録し、再度確認を行います。");
		}
		return approveAgainCheckBox;
	}

	/**
	 * This method initializes jPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getRepeatPanel() {
		if (repeatPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			flowLayout.setVgap(15);
			flowLayout.setHgap(40);
			repeatLabel = new JLabel();
			// repeatLabel is created just above because setRepeatLabel writes into it.
			setRepeatLabel();
			repeatLabel.setOpaque(true);
			repeatLabel.setHorizontalAlignment(SwingConstants.LEFT);
			repeatPanel = new ExpandPanel();
			repeatPanel.setLayout(flowLayout);
			repeatPanel.add(repeatLabel, null);
			repeatPanel.add(getRepeatButton(), null);
			((ExpandPanel)repeatPanel).initialize("繰り替し設定", !bean.isRepeat(), 35);
		}
		return repeatPanel;
	}

	/**
	 * This method initializes jButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getRepeatButton() {
		if (repeatButton == null) {
			repeatButton = new JButton();
			repeatButton.setText("設定...");
			repeatButton.addActionListener(
					new java.awt.event.ActionListener() {
						@Override
						public void actionPerformed(java.awt.event.ActionEvent e) {
							// The working bean is handed to RepeatDialog, and once setVisible
							// returns the label is refreshed from the bean's repeat text.
							RepeatDialog repeatDialog = new RepeatDialog(bean);
							repeatDialog.setLocationRelativeTo(_this);
							repeatDialog.setVisible(true);
							setRepeatLabel();
						}
					});
		}
		return repeatButton;
	}

	private void setRepeatLabel(){
		// The text is HTML from getRepeatStr(true), and a repeating entry gets a label 450 wide.
		repeatLabel.setText("<html>" + bean.getRepeatStr(true));
		if(bean.isRepeat()){
			repeatLabel.setBounds(new Rectangle(19, 19, bean.isRepeat() ? 450 : 150, 25));
		}
	}

    public JCheckBox getIncludeRepeatCheckBox() {
        if (includeRepeatCheckBox == null) {
        	includeRepeatCheckBox = new JCheckBox();
        	// Starts ticked and is visible only for repeating entries.
        	includeRepeatCheckBox.setSelected(true);
        	includeRepeatCheckBox.setVisible(bean.isRepeat());
        	includeRepeatCheckBox.setText("繰返し期間全て");
        	includeRepeatCheckBox.setToolTipText("<html>" +
        			"繰返し期間内に登録されている全てのスケジュールを<br>" +
        			"対象とする場合にチェックします。");
        	includeRepeatCheckBox.setPreferredSize(new Dimension(130, 16));
        	includeRepeatCheckBox.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if(e.getStateChange() != java.awt.event.ItemEvent.SELECTED){
						if(bean.isCommonSchedule()){
					        MsgDialog.showInfoMessage(includeRepeatCheckBox, "共有している場合、チェックを外す事ができません。");
					        includeRepeatCheckBox.setSelected(true);
					        return;
						}

						MsgDialog.showInfoMessage(includeRepeatCheckBox, 
						        "この" + "チェックを外すと、スケジュ－ル" + bean.getSlashDate() + "の" +
						        "繰返し設定が解除され、" +
						        "\n期間内の同じスケジュールとは別に管理されます。");
					    
					    bean.initRepeat();
					    setRepeatLabel();
					}
	    			// The date picker is enabled exactly while the box is unticked, matching the
	    			// edit-mode rule that locks the date of a repeating entry.
	    			dateCalenderCombo.setEnabled(e.getStateChange() != java.awt.event.ItemEvent.SELECTED);
				}
			});
        }
        return includeRepeatCheckBox;
    }
	
    private JPanel getSelectUserPanel() {
    	if(selectUserPanel == null){
    		selectUserPanel = new JPanel();
    		// The nested getSelectUserPanel call returns the panel just assigned, because the
    		// field is no longer null.
    		selectUserPanel.setLayout(new BoxLayout(getSelectUserPanel(), BoxLayout.Y_AXIS));
    		selectUserPanel.add(getReservationButton(), null);
    		selectUserPanel.add(getUpdBalloonNotifyCheckBox(), null);    		
    	}
    	return selectUserPanel;
    }

    private JCheckBox getUpdBalloonNotifyCheckBox(){
    	if(updBalloonNotifyCheckBox == null){
    		updBalloonNotifyCheckBox = new JCheckBox();
    		String flg = (String)bean.getCommonProps().get("COMMON_TODO_PROGRESS_BALLOON_NOTIFY");
			// The stored flag is the text "true". A missing value reads as unticked.
			updBalloonNotifyCheckBox.setSelected("true".equals(flg));
    		// setBeanValue writes this box back into the common props only when it has been
    		// created.
    		updBalloonNotifyCheckBox.setText("進捗更新時に通知する");
			updBalloonNotifyCheckBox.setToolTipText("<html>チェックをするとメンバーに進捗更新があった場合、<br>" +
					"依頼者のみバルーンで通知されます。");
			updBalloonNotifyCheckBox.setToolTipText("");
    	}
    	return updBalloonNotifyCheckBox;
    
    }
    
}
