/*
 * Shows a non-modal day grid of the selected members' bookings and lets the user book a slot that
 * every member has free. The caller fills userCals (member to fetched calendar container) and
 * yyyyMMdd, then calls initialize, which builds the dialog. The grid is built from the members'
 * bookings for the shown day. Each hour still free after all bookings are laid out becomes a link
 * that opens the schedule entry dialog, filled in with the start time and every member. The
 * previous, next and today buttons change yyyyMMdd and rebuild the grid. They fetch fresh data
 * through doTimeScheduleAction on a background thread when the new day is in another month.
 */
package jp.brisalor.cam.ui.swing.calendar;

import app.swing.component.ClickableLinkLabel;
import app.swing.component.IconButton;
import app.util.CollectionsUtil;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.usercomp.UserComparator;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.XMLActionHandler;

/**
 * Dialog holding the member-by-half-hour grid; userCals and yyyyMMdd are its shared state, read by
 * every build step and replaced by the navigation handlers.
 */
public class TimeScheduleDialog extends CommonDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Every dialog that has run initialize, kept so allClose can shut them all at once; entries
	 * are only removed by allClose.
	 */
	private static ArrayList dialogs = new ArrayList();
	private JPanel centerPanel = null;

	private JPanel menberTimePanel = null;

	/**
	 * HTML anchor prefix that makes free hour labels and the today button render as links; the
	 * click handler strips it again to recover the bare time text.
	 */
	private String linkPrefix = "<html><a href=''>";
	/**
	 * Must be set before initialize because the date label and the grid both read it; navigation
	 * reassigns it.
	 */
	public String yyyyMMdd; // 列情報用

	/**
	 * One border instance shared by the member name cells and the booking cells.
	 */
	private static Border lineb = BorderFactory.createLineBorder(SystemColor.activeCaptionBorder, 1);
	/**
	 * Pixel height used for every row of the grid.
	 */
	private int heighat = 20;
	/** 列情報 */
	public HashMap userCals = new HashMap();

	/**
	 * Keyed by hour string "0" to "23", each holding that hour's header label; hours covered by a
	 * booking are removed, and the labels left over are turned into links.
	 */
	private HashMap timeLabels = new HashMap();

	private JScrollPane jScrollPane = null;

	private JPanel nPanel = null;

	private JButton previousButton = null;

	private JButton nextButton = null;

	private JButton todayButton = null;

	private JLabel nowDateLabel = null;

	/**
	 * Viewport height; initialize computes it before the content pane is built because
	 * getJScrollPane reads it.
	 */
	private int scrollh = 0;

	/**
	 * This is the default constructor
	 */
	public TimeScheduleDialog() {
		super();
	}

	public TimeScheduleDialog(Frame owner){
		super(owner, true);
	}

	@Override
	protected String helpURL(){
		return "http://help.example/blog-entry-94.html#TimeScheduleRestriction";
	}

	/**
	 * Hides and disposes every registered dialog, then empties the registry so none are disposed
	 * twice.
	 */
	public static void allClose(){
		Iterator itr = dialogs.iterator();
		while (itr.hasNext()) {
			TimeScheduleDialog d = (TimeScheduleDialog)itr.next();
			d.setVisible(false);
			d.dispose();
		}
		dialogs.clear();
	}

	@Override
	public void initialize(){
		// Allows about 60 pixels per member plus one header row, capped at 700; for example 3
		// members give 240 and a dialog height of 440, while 12 members would give 780 and are
		// capped.
		scrollh = (60 * (userCals.size() + 1));
		if(scrollh > 700){
			scrollh = 700;
		}
		// Registered here rather than in the constructor, so only dialogs that were actually built
		// are closed by allClose.
		dialogs.add(this);
		createExecuteButton = false;
		String title = "空きを探してスケジュール予約";
		this.setTitle(title);
		this.setActionName(title);
		this.setDesc("メンバーの空きを探してスケジュール予約を行います。全員が空いている時間帯はリンク表示されており、希望の時間をクリックするとスケジュールの登録画面が開きます。");
		this.setModal(false);
		this.setSize(930, scrollh+200);
		// Must come after scrollh and yyyyMMdd are set, since building the content pane sizes the
		// scroll pane and fills the date label.
		this.setContentPane(getJContentPane());

		this.setLocationRelativeTo(Main.getInstance());

	}

	/**
	 * This method initializes centerPanel
	 *
	 * @return javax.swing.JPanel
	 */
	@Override
	protected JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setBorder(CAMConst.emptyBorder10);
			centerPanel.setLayout(new BorderLayout());
			centerPanel.add(getNPanel(), BorderLayout.NORTH);
			centerPanel.add(getJScrollPane(), BorderLayout.CENTER);
		}
		return centerPanel;
	}

	/**
	 * Built lazily; reCreateMemberTime nulls the field to force a rebuild from the current
	 * userCals and yyyyMMdd.
	 */
	private JPanel getMenberTimePanel() {
		if(menberTimePanel == null){
			menberTimePanel = new JPanel();
			menberTimePanel.setOpaque(true);
			menberTimePanel.setBackground(Color.white);
			menberTimePanel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(2, 0, 0, 0),
					BorderFactory.createRaisedBevelBorder()));

			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints constraints = new GridBagConstraints();

			constraints.weightx = 100;
			constraints.weighty = 100;;
			constraints.fill = GridBagConstraints.BOTH;
			menberTimePanel.setLayout(gridbag);

			// Order matters: the corner cell relies on the still-default relative grid position to
			// land at the top left. The hour headers must exist in timeLabels before createMember
			// removes the busy hours. The filler row goes last at the row under all members.
			createNorthWest(gridbag, constraints);
			createTimeSche(gridbag, constraints);
			createMember(gridbag, constraints);
			createNullGrid(gridbag, constraints);

		// label addMouseListener
			Iterator iter = timeLabels.values().iterator();
			while (iter.hasNext()) {
				final JLabel lb = (JLabel)iter.next();
				lb.setText(linkPrefix + lb.getText());

				lb.addMouseListener(new MouseAdapter(){

					@Override
					public void mouseEntered(MouseEvent e) {
						TimeScheduleDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					}

					@Override
					public void mouseExited(MouseEvent e) {
						TimeScheduleDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}

					@Override
					public void mouseClicked(MouseEvent e) {
						// Marks every member as pending and then the current user as the
						// registrant; the second put overwrites if the current user is also a
						// member.
						HashMap map = new HashMap();
						Iterator iter = userCals.keySet().iterator();
						while (iter.hasNext()) {
							User user = (User)iter.next();
							map.put(user.getUserId(), "保留");
						}
						map.put(UserManager.currentUser().getUserId(), "登録者");


						// Starts from the bean returned by XMLPersistence.load and overrides the
						// fields that define the booked slot.
						CalendarBean bean = (CalendarBean)XMLPersistence.load(CalendarBean.class, true);
						bean.setAllDay(false);
						// Label text such as "13:00" once the link prefix is removed.
						String timeFrom = StringUtil.replace(lb.getText(), linkPrefix, "");
						bean.setTimeFrom(timeFrom);
						bean.setDate(yyyyMMdd);
						Calendar cal = DateUtil.toCalendar(bean.getSlashDate() + " " +bean.getTimeFrom());
						// Uses the slot after the one add(int) uses for days, so the end time is
						// derived from the start rather than from the grid.
						DateCalculate.add(cal, 0, 0, 0, 1, 0, 0, 0);
						String to = DateUtil.toStringDate(cal, "HH:mm");
						bean.setTimeTo(to);
						bean.setReservationUserMap(map);

						UIUtils.openCalendar();
						CalendarUtil.showScheduleDialog(0, bean);
					}

				});
			}
		}
		return menberTimePanel;
	}

	/**
	 * Adds one row per member in UserComparator order, with a 3-column name cell at x 0 followed
	 * by that member's bookings on the same row.
	 */
	private void createMember(GridBagLayout gridbag, GridBagConstraints constraints) {
		ArrayList users = new ArrayList(this.userCals.keySet());

		Collections.sort(users, UserComparator.comparator);
		Dimension menberD = new Dimension(100, heighat);
		for(int i = 0; i < users.size(); i++){
			JLabel l = new JLabel();
			l.setPreferredSize(menberD);
			l.setOpaque(true);
			l.setBorder(lineb);
			l.setBackground(CAMConst.fusenColor);
			User user = (User)users.get(i);
			l.setText(" " + user.getUserName() + "さん");
			constraints.gridx=0;
			// Row 0 is the hour header, so member i is on row i + 1.
			constraints.gridy = i + 1;
			constraints.gridheight=1;
			constraints.gridwidth=3;
			constraints.fill=GridBagConstraints.BOTH;
			gridbag.setConstraints(l, constraints);
			menberTimePanel.add(l);
			this.createMemberTime(gridbag, i, user);
		}
	}

	/**
	 * Adds one empty cell in each of the 51 columns (3 name columns plus 48 half-hour columns) on
	 * the row under the last member. This gives GridBagLayout a cell in every column even where no
	 * booking or header starts.
	 */
	private void createNullGrid(GridBagLayout gridbag,
			GridBagConstraints constraints) {
		for ( int t = 0; t < 51; t++ ) {
			constraints.gridx = t;
			constraints.gridy = this.userCals.size() + 1;
			constraints.gridwidth = 1;
			constraints.gridheight = 1;
			constraints.anchor = GridBagConstraints.CENTER;

			constraints.fill = GridBagConstraints.BOTH;

			JLabel l = new JLabel();
			gridbag.setConstraints(l, constraints);
			menberTimePanel.add(l);
		}
	}

	/**
	 * Lays the 24 hour headers across columns 3 to 50, each spanning two half-hour columns; for
	 * example i = 18 gives gridx 21 and the text "9:00" under key "9".
	 */
	private void createTimeSche(GridBagLayout gridbag,
			GridBagConstraints constraints) {
		Dimension timeD = new Dimension(30, heighat);
		for(int i = 0; i < 48; i+=2){
			constraints.gridx = i+3;
			constraints.gridy = 0;
			constraints.gridwidth = 2;
			constraints.gridheight = 1;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.fill = GridBagConstraints.BOTH;

			JLabel l = new JLabel();
			l.setPreferredSize(timeD);
			l.setOpaque(true);
			l.setHorizontalAlignment(JLabel.CENTER);
			l.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
			l.setBackground(CalendarPane.COLOR_SAT_BACK);
			l.setFont(CAMConst.commentFont);
			String hour = String.valueOf(i/2);
			l.setText(hour + ":00");
			timeLabels.put(hour, l);

			gridbag.setConstraints(l, constraints);
			menberTimePanel.add(l);
		}
	}

	/**
	 * Adds the top-left corner cell spanning the three name columns.
	 */
	private void createNorthWest(GridBagLayout gridbag,
			GridBagConstraints constraints) {

		JLabel timeLabel = new JLabel();
		timeLabel.setText(" タイムスケジュール");
		timeLabel.setPreferredSize(new Dimension(100, heighat));
		timeLabel.setBorder(BorderFactory.createLineBorder(SystemColor.activeCaptionBorder, 1));
		timeLabel.setOpaque(true);
		timeLabel.setBackground(SystemColor.control);
		if(RuntimeUtil.isDefaultFontMeirio()){
			timeLabel.setFont(CAMConst.defaultFont10);
		}

		constraints.gridheight = 1;
		constraints.gridwidth = 3;
		gridbag.setConstraints(timeLabel, constraints);
		menberTimePanel.add(timeLabel);
	}

	private void createMemberTime(GridBagLayout gridbag, int i, User user){
		CalendarContainer container = (CalendarContainer)userCals.get(user);
		ArrayList calList = container.get(yyyyMMdd);
		if(!CollectionsUtil.isExist(calList)){
			return;
		}
		Dimension d = new Dimension(5, heighat);
		// A fresh constraints object, so the shared one used by the other builders is not changed
		// by these settings.
		GridBagConstraints constraints = new GridBagConstraints();

		for(Iterator iter = calList.iterator(); iter.hasNext();){
			final CalendarBean bean = (CalendarBean)iter.next();

			if(bean.isTodo()){
				continue;
			}

			// 開始時間比較
			int from = getTimeAmount(bean.getSlashDate(), bean.getTimeFrom(), true);

			// 終了時間比較(0の場合は開始の3時間後とする)
			int to = getTimeAmount(bean.getSlashDate(), bean.getTimeTo(), false);
			if(to == 0 && !bean.isAllDay()){
				to = from + 300;
			}

			// Times are in units where 100 is an hour and 50 a half hour, so dividing by 50 counts
			// half-hour columns; column 3 is 00:00.
			int hour = to - from;
			// Example: from 950 (09:30) and to 1200 give start column 22, width 5 and busy hours 9
			// to 11.
			int start = (from / 50) + 3;
			int width = (hour / 50);
			// 該当のLabel は get-outする
			int fromHour = (int)Math.ceil(from / 100);
			int toHour = (int)Math.round((double)to / 100);

			for(int j = fromHour; j < toHour; j++){
				timeLabels.remove(String.valueOf(j));
			}

			constraints.gridx = start;
			constraints.gridwidth = width;
			constraints.gridy = i+1;
			constraints.gridheight = 1;
			constraints.anchor = GridBagConstraints.CENTER;
			constraints.fill = GridBagConstraints.BOTH;

			final JLabel timeLabel = new ClickableLinkLabel();
			timeLabel.setPreferredSize(d);
			timeLabel.setOpaque(true);
			timeLabel.setHorizontalAlignment(JLabel.CENTER);
			timeLabel.setBorder(TimeScheduleDialog.lineb);
			timeLabel.setBackground(CalendarPane.COLOR_SUN_BACK);
			timeLabel.setText(bean.getTitle());
			// Clicking a booking shows its popup text, sized by the bean's own view width.
			timeLabel.addMouseListener(new MouseAdapter(){

				@Override
				public void mouseClicked(MouseEvent e) {
					int width = bean.getViewWidth();
					PopupView.show(timeLabel, bean.getPopupViewStr(), 20, 30, width);
				}

			});
			gridbag.setConstraints(timeLabel, constraints);
			menberTimePanel.add(timeLabel);
		}
	}

	/**
	 * Turns a date and time into the grid's numeric scale. The start goes through getPrev30Minite
	 * and the end through getNext30Minite, and the result is read back as HH:mm. A ":30" minute is
	 * rewritten as 50 before the colon is dropped, so "09:30" becomes 950 and "12:00" becomes
	 * 1200.
	 */
	private int getTimeAmount(String yyyyMMdd, String time, boolean isFrom){
		Calendar fromc = DateUtil.toCalendar(yyyyMMdd + " " + time);
		if(isFrom){
			fromc = DateUtil.getPrev30Minite(fromc);
		}else{
			fromc = DateUtil.getNext30Minite(fromc);
		}
		String froms = DateUtil.toStringDate(fromc, "HH:mm");
		if(froms.endsWith("30")){
			froms = StringUtil.replace(froms, "30", "50");
		}
		int from = Integer.parseInt(StringUtil.replace(froms, ":", ""));
		return from;
	}

	/**
	 * This method initializes jScrollPane
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setOpaque(true);
			jScrollPane.setBackground(Color.white);
			// 910 pixels wide to fit the 51 grid columns; the height comes from scrollh.
			jScrollPane.setPreferredSize(new Dimension(910, this.scrollh));
			jScrollPane.setViewportView(getMenberTimePanel());
		}
		return jScrollPane;
	}

	private JPanel getNPanel() {
		if (nPanel == null) {
			nowDateLabel = new JLabel();
			// The date label is created here and later updated by reCreateMemberTime, so this
			// panel must be built before any navigation.
			nowDateLabel.setText(DateUtil.toStringDate(yyyyMMdd, "yyyy/MM/dd"));
			nowDateLabel.setPreferredSize(new java.awt.Dimension(120,20));
			nowDateLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			nowDateLabel.setOpaque(true);
			nowDateLabel.setBackground(CalendarPane.COLOR_NOT_THIS_MONTH);
			nowDateLabel.setHorizontalAlignment(JLabel.CENTER);
			if(RuntimeUtils.isJava16Above()){
				nowDateLabel.setFont(CAMConst.gothicUB);
			}
			java.awt.FlowLayout flowLayout = new java.awt.FlowLayout();
			flowLayout.setAlignment(java.awt.FlowLayout.LEFT);
			nPanel = new JPanel();
			nPanel.setLayout(flowLayout);
			nPanel.add(nowDateLabel, null);
			nPanel.add(getPreviousButton(), null);
			nPanel.add(getTodayButton(),null);
			nPanel.add(getNextButton(), null);
		}
		return nPanel;
	}

	/**
	 * This method initializes previousButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getPreviousButton() {
		if (previousButton == null) {
			previousButton = new IconButton();
			previousButton.setIcon(ImageRegistry.getImageIcon("previous.png"));
			// Moves the grid back one day.
			previousButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					add(-1);
				}
			});
		}
		return previousButton;
	}

	/**
	 * This method initializes nextButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getNextButton() {
		if (nextButton == null) {
			nextButton = new IconButton();
			nextButton.setIcon(ImageRegistry.getImageIcon("next.png"));
			// Moves the grid forward one day.
			nextButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					add(1);
				}
			});
		}
		return nextButton;
	}

	/**
	 * This method initializes todayButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getTodayButton() {
		if (todayButton == null) {
			todayButton = new IconButton();
			todayButton.setText(linkPrefix + "今日へ");
			todayButton.setPreferredSize(new Dimension(80, 25));
			todayButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
									// Only the month field is compared; a different month means
									// the loaded containers do not cover today, so they are
									// fetched again.
									int now = Calendar.getInstance().get(Calendar.MONTH);
									if (DateUtil.toCalendar(yyyyMMdd).get(Calendar.MONTH) != now) {

										// Shows a processing popup while the fetch thread runs;
										// the thread disposes it before rebuilding.
										final PopupView view = PopupView.processing(TimeScheduleDialog.this, "取得");

										Thread t = new Thread() {
											@Override
											public void run() {
												// The date is set before the fetch here, while
												// add(int) sets it after the fetch.
												yyyyMMdd = DateUtil.getStrToday8();
												ArrayList list = new ArrayList(userCals
														.keySet());
												// The member list is rebuilt from the current
												// userCals keys, so a member whose fetch failed
												// earlier is not asked for again.
												userCals = doTimeScheduleAction(
														TimeScheduleDialog.this, list,
														yyyyMMdd);

												view.dispose();
												reCreateMemberTime();
											}
										};
										t.start();
									} else {
										yyyyMMdd = DateUtil.getStrToday8();
										reCreateMemberTime();
									}

				}
			});
		}
		return todayButton;
	}

	/**
	 * Shifts the shown day by addday. Data is refetched only when the move crosses a month edge:
	 * forward from the last day of a month, or backward onto the last day of the previous one.
	 * Otherwise the existing containers already hold the new day and the grid is only rebuilt.
	 */
	private void add(int addday){
		Calendar cal = DateCalculate.add(DateUtil.toCalendar(yyyyMMdd), 0, 0, addday, 0, 0, 0, 0);
		final String _yyyyMMdd = DateUtil.toStringDate(cal, "yyyyMMdd");

		if((addday > 0 && DateUtil.isLastDay(yyyyMMdd))
			|| (addday < 0 && DateUtil.isLastDay(_yyyyMMdd))
		){
			final PopupView view = PopupView.processing(TimeScheduleDialog.this, "取得");
			Thread t = new Thread(){
				public void run(){
					ArrayList list = new ArrayList(userCals.keySet());
					// The result replaces userCals entirely, so members missing from the returned
					// map drop out of the grid.
					userCals = doTimeScheduleAction(TimeScheduleDialog.this, list, _yyyyMMdd);
					yyyyMMdd = _yyyyMMdd;

					view.dispose();
					reCreateMemberTime();
				}
			};
			t.start();
		}else{
			yyyyMMdd =_yyyyMMdd;
			reCreateMemberTime();
		}
	}

	/**
	 * Detaches the current grid from the scroll pane, drops it, and builds a new one from the
	 * current state. createTimeSche puts fresh labels under the same hour keys, so timeLabels
	 * refers only to the new grid.
	 */
	private void reCreateMemberTime(){
		jScrollPane.setViewportView(getMenberTimePanel());
		jScrollPane.remove(menberTimePanel);

		menberTimePanel = null;
		jScrollPane.setViewportView(getMenberTimePanel());

		nowDateLabel.setText(DateUtil.toStringDate(yyyyMMdd, "yyyy/MM/dd"));
	}

	/**
	 * 空きを探してスケジュール予約アクション処理
	 * 1ユーザごとにXMLActionで取得行い。取得が全て完了するまで処理を待機する。
	 */
	public HashMap doTimeScheduleAction(Component source, Collection selectedUserList, String yyyyMMdd){
		final String yyyyMMddf = yyyyMMdd;
		final HashMap map = new HashMap();
		Iterator iter = selectedUserList.iterator();
		while (iter.hasNext()) {
			User user = (User)iter.next();
			if(user.isServer()){
				MsgDialog.showInfoMessage("CAMServerのスケジュールは確認できません。");
				return map;
			}
			if(!user.isUserChatAndMessenger() || !user.isAboveVersion("2.40.04")){
				MsgDialog.showInfoMessage("空きを探してスケジュール予約が可能なユーザは、\nChat&Messenger v2.40.04以上のユーザです。\n" +
						user.getUserName() + "さんを指定する事はできません。 ");
				return map;
			}
			if(user.isOffline() && !UserManager.isServerAvailable()){
				MsgDialog.showInfoMessage("CAMServerを認識できないため、\nオフラインの" + user.getUserName() + "さんを指定する事はできません。 ");
				return map;
			}
		}
		// The current user is always fetched too, so their own bookings appear in the grid.
		if(!selectedUserList.contains(UserManager.currentUser())){
			selectedUserList.add(UserManager.currentUser());
		}

		// 空きを探してスケジュール予約
		iter = selectedUserList.iterator();

		ArrayList ts = new ArrayList();
		while (iter.hasNext()) {
			final User user = (User)iter.next();
			Thread t = new Thread(){
				public void run(){
					String args = "YYYYMMDD=" + yyyyMMddf;
					User connectUser = user;
					// An offline member's data is asked of the server on their behalf, giving args
					// such as "YYYYMMDD=...,REQUEST_USER_ID=..." sent to the server user.
					if(user.isOffline()){
						connectUser = UserManager.getServer();
						args += ",REQUEST_USER_ID=" + user.getUserId();
					}

					try {
						CalendarContainer container = (CalendarContainer)XMLActionHandler.receiveAndPerform("TIME_SCHEDULE_MONITOR", args, connectUser);
						// 複数スレッドから同時に書き込むため同期する
						synchronized (map) {
							map.put(user, container);
						}
					} catch (Exception e) {
						// ofOfflineだった可能性があるため。改めてチェック処理を実行する。
						if(UIUtils.isUserOffline(user)){
							// Offlineだった用に表示する
							// - サーバーが通っていて2.38.07以上の場合、再実行を促す
							if(UserManager.isServerAvailable() && user.isAboveVersion("2.38.07")){
								MsgDialog.showInfoMessage(user.getUserName() + "さんは現在オフラインでした。\nもう一度再実行してみてください。");
							}else{
								MsgDialog.showInfoMessage(user.getUserName() + "さんは現在オフラインでした。");
							}
							return;
						}else{
							MsgDialog.showErrorMessage(e);
							return;
						}
					}
				}
			};
			t.start();
			ts.add(t);
		}
		// Waits for every fetch thread; if interrupted, the trace is printed and whatever has been
		// collected so far is returned.
		try {
			for (Iterator iter2 = ts.iterator(); iter2.hasNext();) {
				Thread element = (Thread)iter2.next();
				element.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Stand-alone demo: fills userCals with two sample members and their bookings, sets yyyyMMdd,
	 * and then calls initialize, in the order the dialog requires.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			JFrame f = new JFrame();
			f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			final TimeScheduleDialog testD = new TimeScheduleDialog(f);
			User u = new User();
			u.setUserName("山田");
			CalendarContainer container = new CalendarContainer();
			CalendarBean bean = new CalendarBean();
			bean.setTitle("新商品会議");
			bean.setDate("2008/12/24");
			bean.setTimeFrom("00:30");
			bean.setTimeTo("01:10");
			container.addCalendarBean(bean);
			bean = new CalendarBean();
			bean.setTitle("得意先訪問");
			bean.setDate("2008/12/24");
			bean.setTimeFrom("06:00");
			bean.setTimeTo("08:45");
			container.addCalendarBean(bean);
			bean = new CalendarBean();
			bean.setTitle("デート");
			bean.setDate("2008/12/24");
			bean.setTimeFrom("18:30");
			bean.setTimeTo("23:00");
			container.addCalendarBean(bean);
			testD.userCals.put(u, container);

			u = new User();
			u.setUserName("川口");
			container = new CalendarContainer();
			bean = new CalendarBean();
			bean.setTitle("新商品会議");
			bean.setDate("2008/12/24");
			bean.setTimeFrom("09:00");
			bean.setTimeTo("11:45");
			container.addCalendarBean(bean);
			bean = new CalendarBean();
			bean.setTitle("デート");
			bean.setDate("2008/12/24");
			bean.setTimeFrom("19:00");
			bean.setTimeTo("23:00");
			container.addCalendarBean(bean);
			testD.userCals.put(u, container);
			testD.yyyyMMdd = "20081224";

			testD.initialize();
			testD.setVisible(true);
			// Closing the demo dialog ends the process.
			testD.addWindowListener(new WindowAdapter(){

				public void windowClosing(WindowEvent e) {
					System.exit(0);

				}

			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
