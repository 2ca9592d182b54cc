/*
 * Shows one month as a fixed 6 by 7 grid of day cells. Each cell holds the day number, a holiday
 * name and one label per schedule, which are read from a per-month XML container under calObjPath.
 * initialize builds the header and grid once and then draws the month. The navigation buttons and
 * the public changeCalender methods move the calender field, clear every cell and redraw through
 * initValue. Because initValue writes to labels and cells that initialize creates, initialize has
 * to run before any change method. Mouse handlers record the hovered cell in CURRENT_CAL_INDEX;
 * clicks and hovers then open schedule popups, context menus or dialogs for that cell, and
 * setOtherUser turns the pane into a read-only view of another user's schedules.
 */
package jp.brisalor.cam.ui.swing.calendar;

import app.common.AppLogger;
import app.swing.component.ClickableLabel;
import app.swing.component.IconButton;
import app.util.CollectionsUtil;
import app.util.DateUtil;
import app.util.HTMLUtil;
import app.util.IOUtil;
import app.util.ObjectProperties;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CalendarConfig;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Fusen;
import jp.brisalor.cam.ui.swing.LabelComboBox;
import jp.brisalor.cam.ui.swing.PanelWriter;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.ClipboardUtil;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.XMLActionHandler;

/**
 * Month view built from a fixed 6 by 7 grid of day cells. The grid is created once; changing month
 * only rewrites each cell's key, text, colors and schedule labels. Hovering sets
 * CURRENT_CAL_INDEX, which every menu and popup uses to find its cell.
 */
public class CalendarPane extends JPanel implements CalendarCst{
	private static final long serialVersionUID = 1L;
	/**
	 * Weekday headings in Sunday-first order. Column i of the grid, which is calIndex % 7, sits
	 * under WEEKS[i], so the coloring code treats column 0 as Sunday and column 6 as Saturday.
	 */
	private static final String[] WEEKS = {"日","月","火","水","木","金","土"};
    /**
     * Six weeks of seven days; the grid size and every loop over the cells depend on it.
     */
    public final static int DAY_CNT = 42;
	private static final Logger logger = Logger.getLogger(CalendarPane.class.getName());
	static final String FONTNAME_DAY = "SansSerif";
    /**
     * initValue uses defaultFont for current-month day numbers and smallFont for the neighbouring
     * months' days, switching each cell's font on every redraw.
     */
    static final Font defaultFont = new Font(FONTNAME_DAY, Font.PLAIN, 14);
    static final Font contentsFont = new Font(FONTNAME_DAY, Font.PLAIN, 11);
    public static final Font yearFont = new Font(FONTNAME_DAY, Font.PLAIN, 14);
    public static final Font monthFont = new Font(FONTNAME_DAY, Font.BOLD, 25);
    public static final Font smallFont = new Font(FONTNAME_DAY, Font.PLAIN, 12);
    static final Font holidayFont = new Font(FONTNAME_DAY, Font.PLAIN, 10);
    static final Dimension holidayLabelSize = new Dimension(40, 17);
    static final Dimension dayLabelSize = new Dimension(16, 17);
    static final Dimension dayPanelSize = new Dimension(30, 30);
    static final Dimension dayTopPanelSize = new Dimension(30, 20);
	static final Dimension dayCenterPanelSize = new Dimension(30, 40);
	/**
	 * Component names given to the cell panels. The top strip and the center area are both named
	 * DAY_CENTER_PANEL, and the mouse handlers step from a panel with that name up to the outer
	 * cell panel that carries DAY_INDEX.
	 */
	private static final String DAY_PANEL = "DAY_PANEL";
	private static final String DAY_TOP_PANEL = "DAY_CENTER_PANEL";
	private static final String DAY_CENTER_PANEL = "DAY_CENTER_PANEL";

	/**
	 * One border instance shared by every day cell and every weekday heading.
	 */
	private static Border lineBorder= BorderFactory.createLineBorder(SystemColor.activeCaptionBorder, 1);
	/**
	 * Static, so it is loaded once when the class loads and shared by every pane. It holds the
	 * choice between hover and click popups, and the radio menu item's listener writes changes
	 * back with XMLPersistence.store.
	 */
	private static CalendarConfig calConfig = (CalendarConfig) XMLPersistence.load(CalendarConfig.class, true);

	/**
	 * Maps the cell number as a decimal string, "0" to "41", to its CalendarItem. It is filled
	 * once by getCalendarPanel.
	 */
	HashMap CALENDAR_ITEM_INDEX_MAP 	= new HashMap();
    /**
     * Key of the cell under the mouse, set by mouseDayPanelEntered from the cell panel's DAY_INDEX
     * property. It stays null until the mouse has entered a cell, and getCalenderItem then finds
     * no item.
     */
    String CURRENT_CAL_INDEX;
    /**カレンダーオブジェクトが保存されているディレクトリパス*/
    private String calObjPath = DEFAULT_CAL_OBJ_PATH;

	/**
	 * Container of the month on display, replaced in each initValue call. The CSV menu item
	 * exports from it.
	 */
	private CalendarContainer container;
    /**
     * Date that defines the shown month. changeCalender(int) adds months to whatever it holds, so
     * navigation is relative to its current value; the day of month is ignored when drawing.
     */
    Calendar calender = Calendar.getInstance();
    /**
     * Today's date, captured when the pane is constructed and refreshed only by reloadNow. It
     * decides which cell gets the today icon and which month changeReSetShow starts from.
     */
    private int NOW_YEAR = calender.get(Calendar.YEAR);
    private int NOW_MONTH = calender.get(Calendar.MONTH)+1;
    private int NOW_DAY = calender.get(Calendar.DATE);
    private int currentYear;
    private int currentMon;
    /**
     * Month offset stored by the three-argument constructor and applied once in initialize.
     */
    private int amount; //何か月進んだかを保持

    /**
     * Makes initialize run only once; a second call returns at once and leaves the built
     * components in place.
     */
    private boolean initialized;

    public CalendarPane(){
    	super();
    	this.contentsLabelDayCenterDayTopPanelAdapter = new ContentsLabelDayCenterDayTopPanelAdapter();
    }

	/**
	 * inMon is 1-based and is converted to Calendar's 0-based month, on day 1. For example, inMon
	 * 4 sets Calendar month 3. The offset is applied later, in initialize.
	 */
	public CalendarPane(int inYear, int inMon, int setAmount) {
    	this();
        this.amount = setAmount;
        this.calender.set(inYear, inMon-1, 1);
    }

    private DayPanelAdapter dayPanelAdapter = new DayPanelAdapter();
    private ContentsLabelDayCenterDayTopPanelAdapter contentsLabelDayCenterDayTopPanelAdapter;
	private ContentsLabelAdapter contentsLabelAdapter = new ContentsLabelAdapter();
	private DayLabelAdapter dayLabelAdapter = new DayLabelAdapter();
	private JLabel [] WEEK_LABELS = new JLabel[7];
    private JPanel weekPanel = null;
    private JButton nextMonthBtn = null;
    private JButton previousMonthButton = null;
    private JLabel monthTextLabel = null;
    private JLabel yearLabel;
	private JLabel monthLabel;
	private JButton backYearButton = null;
    private JButton nextYearButton = null;
    private JButton nowButton = null;
    private JLabel nullLabel = null;
    private JPopupMenu dayPopupMenu = null;
    private JPanel monthPanel = null;
	private JPanel calendarPanel = null;
    private JMenuItem jMenuItem = null;
    /**
     * Builds the header (NORTH) and the scrolling grid (CENTER), then draws the month. The
     * components must exist before initValue runs, because initValue writes to yearLabel,
     * monthLabel and every cell.
     */
    public void initialize(){
    	if(initialized)return;
    	this.initialized = true;
    	// Creates the directory of the current calObjPath, which differs from the default created
    	// in the static block if setCalObjPath was called first.
    	IOUtil.mkdirs(calObjPath);
        this.setLayout(new BorderLayout());
        this.setBackground(resetBackColor);
        this.setPreferredSize(new java.awt.Dimension(500,350));
        this.add(getMonthPanel(), java.awt.BorderLayout.NORTH);
        this.add(getCalenderScrollPane(), java.awt.BorderLayout.CENTER);
		// calender was set to day 1 by the constructor, so adding whole months keeps it on day 1.
		// For example, amount -1 draws the month before the requested one.
		if(this.amount !=0){
			this.calender.add(Calendar.MONTH, this.amount);
		}
		this.initValue(calender);
    }

	/**
	 * Clears all 42 cells before a new month is drawn. The loop stops at the first exception, and
	 * the remaining cells keep their previous text.
	 */
	private void reSetDayLabel(){
        // Cells are looked up by their decimal-string keys, "0" through "41", as stored by
        // getCalendarPanel.
        for (int i = 0; i < DAY_CNT; i++) {
            CalendarItem item = (CalendarItem) this.CALENDAR_ITEM_INDEX_MAP.get(i+"");
            if(item != null){
				// initValue adds dayLabelAdapter to today's top strip on each draw. Removing it
				// here keeps those listeners from piling up on a cell across redraws.
				item.dayTopPanel.removeMouseListener(this.dayLabelAdapter);
				item.dayLabel.setText("");
				if(item.dayLabel.getIcon() != null)
					item.dayLabel.setIcon(null);
				item.holidayLabel.setText("");
				// Removes the schedule labels of the old month before setScheduleMsg adds the new
				// ones.
				item.clearContentsLabel();
				try{
	                // Recolors the cell with its weekday colors by column. This clears the today
	                // and adjacent-month backgrounds of the previous drawing.
	                this.setDayColorAndHolidayInfo(i, item, COLOR_DAY_BACK);
				}catch(Exception e){
					System.out.println(e.toString());
					return;
				}
            }
        }
	}

    /**
     * Starts from the current date rather than the first of the month. initValue reads only the
     * year and month, so the day does not matter; refreshing NOW_* moves the today mark to the new
     * date.
     */
    public void reloadNow() {
		this.calender = Calendar.getInstance();
		this.NOW_YEAR = calender.get(Calendar.YEAR);
		this.NOW_MONTH = calender.get(Calendar.MONTH)+1;
		this.NOW_DAY = calender.get(Calendar.DATE);
		this.changeCalender(0);
	}

    /**
     * Months are added with Calendar.add, which clamps the day. For example, from the 31st, adding
     * one month lands on the 30th of a 30-day month instead of spilling into the month after. The
     * order is: fetch another user's schedules, clear the cells, then redraw.
     */
    public void changeCalender(int setAmount) {
    	this.calender.add(Calendar.MONTH, setAmount);
        // Does something only in the other-user view. It sends the first-of-month or current date
        // of calender as yyyyMMdd.
        receiveOtherUserCalendar(DateUtil.toStringDate(this.calender,"yyyyMMdd"));
        this.reSetDayLabel();
        this.initValue(this.calender);
    }

    /**
     * Passes the year and the 1-based month to the int version. This path does not call
     * receiveOtherUserCalendar.
     */
    public void changeCalender(Calendar calendar) {
    	this.changeCalender(
    			calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1);
    }

	/**
	 * inMon is 1-based. The date is set to day 1, so later relative moves by changeCalender(int)
	 * start from the first of the month.
	 */
	public void changeCalender(int inYear, int inMon) {
    	this.calender.set(inYear, inMon-1, 1);
		this.reSetDayLabel();
        this.initValue(this.calender);
	}

	/**
	 * Moves relative to today, not to the month on display. For example, amount -1 shows the month
	 * before today's month, whatever is showing now.
	 */
	public void changeReSetShow(int amount) {
        this.calender.set(this.NOW_YEAR,this.NOW_MONTH-1 , this.NOW_DAY);
        this.changeCalender(amount);
    }

	/**
	 * Fills all 42 cells in three passes: the tail of the previous month, every day of this month,
	 * and then the head of the next month up to cell 41. Each pass sets the key and text, then the
	 * colors, then the schedule labels, in that order, because the holiday lookup reads the day
	 * text that setKeyKymd writes. For example, a 31-day month whose day 1 falls in column 3 uses
	 * cells 0–2 for the previous month, cells 3–33 for this one and cells 34–41 for days 1–8 of
	 * the next month.
	 */
	private void initValue(Calendar cal) {
        this.currentYear	= cal.get(Calendar.YEAR);
        this.currentMon 	= cal.get(Calendar.MONTH) + 1;
		this.yearLabel.setText(Integer.toString(this.currentYear));
		this.monthLabel.setText(this.currentMon+"");
        int setWeek = HolidayCalendar.getWeekIndex(this.currentYear, this.currentMon, 1);
        int calIndex = 0;
        // When day 1 falls in column 0, no earlier-month cells are shown and the month starts in
        // cell 0.
        if(setWeek != 0){
        	int y = this.currentYear;
        	int m = this.currentMon - 1;
        	// For January the previous month is December of the year before.
        	if(m == 0){
        		y = this.currentYear - 1;
        		m = 12;
        	}
    		// The previous month's schedules come from that month's own container file, so the
    		// greyed days still show their entries.
    		CalendarContainer preContainer = this.getCalendarContainer(y, m);

        	HolidayCalendar lastCalendar = HolidayCalendar.getinstance(y, m);
        	int lastEnd = lastCalendar.getMonthEnd_Day();
        	// The last day's week index equals the number of earlier cells in that row. For
        	// example, a month ending on day 30 with week index 2 puts days 28, 29 and 30 into
        	// cells 0–2.
        	int lastWeek = lastCalendar.getWeekIndex(lastEnd);
        	int sday = lastEnd - lastWeek;
        	for (int day = sday; day <= lastEnd; day++) {
    			//先月分
    			CalendarItem item = (CalendarItem) CALENDAR_ITEM_INDEX_MAP.get(calIndex+"");
    			item.dayLabel.setFont(smallFont);
    			setKeyKymd(item, y, m, day);
        		setDayColorAndHolidayInfo(calIndex, item, COLOR_NOT_THIS_MONTH);
    			setScheduleMsg(preContainer, calIndex);
				calIndex++;
    		}
        }

        this.container = this.getCalendarContainer(this.currentYear, this.currentMon);
        HolidayCalendar nowCalendar = HolidayCalendar.getinstance(this.currentYear,
				this.currentMon);
        int setEndDay = nowCalendar.getMonthEnd_Day();
        for (int day = 1; day <= setEndDay; day++) {
			//今月分
			CalendarItem item = (CalendarItem) CALENDAR_ITEM_INDEX_MAP.get(calIndex +"");
			// Stops instead of throwing if a month would need more than 42 cells.
			if(item == null) break;
			// 前月分で小さくなったフォントを戻す
			item.dayLabel.setFont(defaultFont);
			setKeyKymd(item, currentYear, currentMon, day);
	        setDayColorAndHolidayInfo(calIndex, item, COLOR_DAY_BACK);
			// Only the cell matching today's year, month and day gets the today icon, the extra
			// click listener on its top strip and the today background.
			if (NOW_YEAR == currentYear
					&& NOW_MONTH == currentMon
					&& NOW_DAY == day) {
				//本日の場合はアイコンで表示
				item.dayLabel.setIcon(ImageRegistry.getImageIcon("cal_today.png"));
				item.dayTopPanel.addMouseListener(this.dayLabelAdapter);
				item.dayLabel.setHorizontalTextPosition(SwingConstants.CENTER);
                // Runs after setDayColorAndHolidayInfo so the today color replaces the weekday or
                // holiday background.
                setDayBackColor(item, COLOR_TODAY_BACK);
			}
			setScheduleMsg(this.container, calIndex);
			calIndex++;
		}

		//次月
		if(currentYear < 1949 && currentYear == 1948 && currentMon >= 7){

		}
		// The first cells hold the previous month's tail and then this month (at most 37 cells),
		// and the remaining cells up to the sixth week are filled from the next month.
		if(calIndex < DAY_CNT){
    		int day = 1;
    		int y = this.currentYear;
        	int m = this.currentMon + 1;
        	// For December the next month is January of the following year.
        	if(m == 13){
        		y = this.currentYear + 1;
        		m = 1;
        	}
    		// This local variable shadows the field, so the field keeps the current month's
    		// container for the CSV export.
    		CalendarContainer container = this.getCalendarContainer(y, m);
    		while(calIndex < DAY_CNT){
    			//次月分
    			CalendarItem item = (CalendarItem) CALENDAR_ITEM_INDEX_MAP.get(calIndex +"");
    			item.dayLabel.setFont(smallFont);
    			// Next-month days count up from 1 as the cells run out. For example, with 34 cells
    			// used, days 1–8 fill cells 34–41.
    			setKeyKymd(item, y, m, day++);
        		setDayColorAndHolidayInfo(calIndex, item, COLOR_NOT_THIS_MONTH);
    			setScheduleMsg(container, calIndex++);
    		}
    	}
    }

    public CalendarItem setScheduleMsg(CalendarContainer calContainer, int calIndex) {
		CalendarItem item = (CalendarItem) CALENDAR_ITEM_INDEX_MAP.get(calIndex +"");
		item.clearContentsLabel();
    	// When no list is stored for this date, the cell keeps no labels after the clear above.
    	ArrayList list = calContainer.get(item.yyyyMMdd);
    	if(list!=null){
    		Iterator itr = list.iterator();
    		while(itr.hasNext()){
    			CalendarBean bean = (CalendarBean)itr.next();
    			JLabel l = this.getContentsLabel();

    			if(bean.isStatusReserved()){
    				l.setIcon(ImageRegistry.getImageIcon("yoyaku.png"));
    				l.setHorizontalTextPosition(SwingConstants.LEFT);
    				l.setIconTextGap(0);
    			}else if(bean.isTodo()){

    				if(bean.isTodoOneself()){
    					l.setIcon(ImageRegistry.getImageIcon("todo"+(bean.isTodoCompleted()?"_comp":"")+".png"));
    				}else if(bean.isTodoIraiSita()){
    					l.setIcon(ImageRegistry.getImageIcon("todo_iraisita"+(bean.isTodoCompleted()?"_comp":"")+".png"));
    				}else if(bean.isTodoIraiSareta()){
    					l.setIcon(ImageRegistry.getImageIcon("todo_iraisareta"+(bean.isTodoCompleted()?"_comp":"")+".png"));
    				}
    				l.setHorizontalTextPosition(SwingConstants.LEFT);
    				l.setIconTextGap(0);
    			} else if (bean.isCommonSchedule()) {
					l.setOpaque(true);
					l.setBackground(COLOR_COMMON_SCHEDULE);
					l.setIcon(ImageRegistry.getImageIcon("group.gif"));
    				l.setHorizontalTextPosition(SwingConstants.LEFT);
    				l.setIconTextGap(0);
    			}
    			String contents = bean.getTileStr();
    			// The label color is applied after the common-schedule background, so a labelled
    			// common schedule shows the label color.
    			Color color = LabelComboBox.getColor(bean.getLabel());
    			if(color!=null){
        			l.setOpaque(true);
        			l.setBackground(color);
        		}
    			l.setText(contents);
        		// Stores the label with its bean in the cell so the mouse handlers can get the
        		// bean back from the clicked label.
        		item.addContentsLabel(l, bean);
    		}
    	}
    	return item;
    }

	/**
	 * Only in the other-user view: requests that user's schedules through the SCHEDULE_MONITOR
	 * action. For example, the arguments are "YYYYMMDD=<date>", and ",REQUEST_USER_ID=<id>" is
	 * added when the request goes to the server instead.
	 */
	private void receiveOtherUserCalendar(String yyyyMMdd) {
		if(otherUsersView){
	    	try{
	    		String args = "YYYYMMDD="+yyyyMMdd;
	    		User connectUser = this.otherUser;

	    		// When the other user is offline and the server is available, the request goes to
	    		// the server on that user's behalf.
	    		if(this.otherUser.isOffline() && UserManager.isServerAvailable()){
	    			//相手がオフラインの所はサーバに繋ぐ
	    			connectUser = UserManager.getServer();
	    			args+=",REQUEST_USER_ID="+this.otherUser.getUserId();
	    		}
	    		XMLActionHandler.receiveAndPerform("SCHEDULE_MONITOR", args, connectUser);
	    	}
	    	catch (Exception e1) {
	    		e1.printStackTrace();
	    	}
    	}
	}

    /**
     * Writes the cell's year, month, visible day text and lookup key. Month and day are padded to
     * two digits, so month 3, day 5 produce a key ending in "0305".
     */
    private void setKeyKymd(CalendarItem item, int setYear, int setMon, int day){

        item.year = setYear;
        item.month = setMon;
		String dayString = Integer.toString(day);
		item.dayLabel.setText(dayString);
		item.yyyyMMdd  = setYear+ StringUtil.getFrontZero(setMon,2)+ StringUtil.getFrontZero(day,2);
	}

	/**
	 * Picks the font and background colors from the column and the holiday lookup. Column 0 and
	 * any holiday use the Sunday colors, and column 6 uses the Saturday colors. The color argument
	 * is only compared with COLOR_NOT_THIS_MONTH: that value greys the background but keeps the
	 * weekday font color, and any other value keeps the weekday background.
	 */
	private void setDayColorAndHolidayInfo(int calIndex, CalendarItem item, Color color) {
		HolidayCalendar hCalendar = HolidayCalendar.getinstance(item.year,item.month);
        // Looks up the holiday by the cell's year and month and by the day text, so setKeyKymd
        // must have run first for the cell.
        String holidyName = hCalendar.getHolidyName(item.dayLabel.getText());
        if(holidyName != null){
        	item.holidayLabel.setForeground(COLOR_HOLIDAY_FONT);
        	// The holiday name is only set here, never cleared; reSetDayLabel clears it before
        	// each redraw.
        	item.holidayLabel.setText(" " + holidyName);
        }
		Color fontColr = COLOR_DAY_FONT;
		Color backColr = COLOR_DAY_BACK;
    	if(calIndex %7 == 0 || holidyName != null){
    		// 日曜日
			fontColr = COLOR_SUN_FONT;
			backColr = COLOR_SUN_BACK;
    	}else if(calIndex %7 == 6){
    		// 土曜日
        	fontColr = COLOR_SAT_FONT;
        	backColr = COLOR_SAT_BACK;
    	}

		item.dayLabel.setForeground(fontColr);
		if(color.equals(COLOR_NOT_THIS_MONTH)){
			backColr = COLOR_NOT_THIS_MONTH;
		}
    	this.setDayBackColor(item, backColr);
	}

	/**
	 * All three panels are opaque and cover the cell, so each one must be recolored for the whole
	 * cell to change color.
	 */
	public void setDayBackColor(CalendarItem item, Color backColr) {
		item.dayPanel.setBackground(backColr);
		item.dayTopPanel.setBackground(backColr);
		item.dayCenterPanel.setBackground(backColr);
	}

    /**
     * Builds the 42 cells once and keeps them for every later month. GridLayout fills row by row,
     * so cell i is in row i / 7 and column i % 7. Each cell is an outer panel with a top strip
     * holding the day number and holiday name and a center area that stacks the schedule labels.
     * The DAY_INDEX property on the outer panel is how mouse handlers find the cell.
     */
    private JPanel getCalendarPanel() {
    	if (calendarPanel == null) {
    		calendarPanel = new JPanel();
    		calendarPanel.setLayout(new GridLayout(6,7,0,0));
    		calendarPanel.setPreferredSize(new java.awt.Dimension(300,250));
    		for (int i = 0; i < DAY_CNT; i++) {
    			CalendarItem item = new CalendarItem();
    			String dayIndex = i+"";
				item.dayIndex = i;
				this.CALENDAR_ITEM_INDEX_MAP.put(dayIndex,item);

				item.dayLabel = this.getDayLabel();
				item.holidayLabel = this.getHolidayLabel();
				item.dayPanel = this.getDayPanel();
				// The mouse handlers read this property, after stepping up from the inner panels,
				// to set CURRENT_CAL_INDEX.
				ObjectProperties.setProperty(item.dayPanel, "DAY_INDEX", dayIndex);

				item.dayTopPanel = getDayTopPanel();
				item.dayTopPanel.add(item.dayLabel);
				// Clicks on the day number open a popup of the day's schedules or the add dialog,
				// through dayLabelAdapter.
				item.dayLabel.addMouseListener(this.dayLabelAdapter);
				item.dayTopPanel.add(item.holidayLabel);

				item.dayPanel.add(item.dayTopPanel, BorderLayout.NORTH);
				item.dayCenterPanel = this.getDayCenterPanel();
				item.dayPanel.add(item.dayCenterPanel, BorderLayout.CENTER);
    			calendarPanel.add(item.dayPanel);
			}
    	}
    	return calendarPanel;
    }

	private JLabel getHolidayLabel() {
		JLabel holidayLabel = new JLabel();
		holidayLabel.setFont(holidayFont);
		holidayLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		holidayLabel.setHorizontalAlignment(SwingConstants.LEFT);
		holidayLabel.setVerticalAlignment(SwingConstants.CENTER);
		holidayLabel.setPreferredSize(holidayLabelSize);
		return holidayLabel;
	}

	private JLabel getDayLabel() {
		JLabel dayLabel = new JLabel();
		dayLabel.setFont(this.defaultFont);
		dayLabel.setPreferredSize(dayLabelSize);
		dayLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		dayLabel.setHorizontalAlignment(SwingConstants.LEFT);
		dayLabel.setVerticalAlignment(SwingConstants.TOP);
		return dayLabel;
	}
	/**
	 * A new label for each schedule entry. contentsLabelAdapter handles highlighting, popups and
	 * the context menu, and the second adapter sets the hovered cell and the selection color.
	 */
	private JLabel getContentsLabel(){
		JLabel contentsLabel = new JLabel();
		contentsLabel.setHorizontalAlignment(SwingConstants.LEFT);
		contentsLabel.setVerticalAlignment(SwingConstants.TOP);
		contentsLabel.setVerticalTextPosition(SwingConstants.TOP);
		contentsLabel.addMouseListener(this.contentsLabelAdapter);
		contentsLabel.addMouseListener(this.contentsLabelDayCenterDayTopPanelAdapter);
		contentsLabel.setFont(contentsFont);
		return contentsLabel;
	}


	/**
	 * Returns the cell under the mouse. Because null is appended to "", a null CURRENT_CAL_INDEX
	 * looks up the key "null" and yields null.
	 */
	private CalendarItem getCalenderItem() {
		CalendarItem item = (CalendarItem) this.CALENDAR_ITEM_INDEX_MAP.get(
				this.CURRENT_CAL_INDEX + "");
		return item;
	}

	/**
	 * nullLabel and monthTextLabel are created here before getMonthRightPanel adds them. Building
	 * the right panel first would add null components.
	 */
	private JPanel getMonthPanel() {
    	if(monthPanel == null) {
    		nullLabel = new JLabel();
    		nullLabel.setText("　　");
    		nullLabel.setPreferredSize(new java.awt.Dimension(45,13));
    		monthTextLabel = new JLabel();
    		monthTextLabel.setText("月");

    		monthTextLabel.setFont(yearFont);
    		monthTextLabel.setPreferredSize(new java.awt.Dimension(40,20));
    		monthPanel = new JPanel();
    		monthPanel.setLayout(new BorderLayout());
    		monthPanel.setPreferredSize(new java.awt.Dimension(387,28));

    		monthPanel.add(getMonthLeftPanel(), BorderLayout.WEST);
    		monthPanel.add(getMonthRightPanel(), BorderLayout.CENTER);
    	}
    	return monthPanel;
    }

	private JLabel getYearLabel() {
    	if (yearLabel == null) {
    		// Placeholder text; initValue replaces it with the shown year.
    		yearLabel = new JLabel("2000");
    		yearLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
    		yearLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    		yearLabel.setFont(yearFont);
    		yearLabel.setPreferredSize(new java.awt.Dimension(40,20));
    	}
    	return yearLabel;
    }

	private JLabel getMonthLabel() {
    	if (monthLabel == null) {
    		monthLabel = new JLabel("12");
    		monthLabel.setFont(monthFont);
    		monthLabel.setPreferredSize(new java.awt.Dimension(35,20));
    		monthLabel.setHorizontalAlignment(SwingConstants.CENTER);
    		monthLabel.setForeground(Color.blue);
    	}
    	return monthLabel;
    }

	static{
		AppLogger.debug(CalendarPane.class, "@@@ load");
		IOUtil.mkdirs(DEFAULT_CAL_OBJ_PATH);
    	//文字サイズを設定する
		popupFontSize = RuntimeUtil.isDefaultFontMeirio() ? 12 : 13;
	};

	private static Dimension weekd = new Dimension(20,20);
    private JLabel getWeekLabel() {
		JLabel weekLabel = new JLabel();
		weekLabel.setFont(defaultFont);
		weekLabel.setPreferredSize(weekd);
		weekLabel.setBorder(lineBorder);
		weekLabel.setOpaque(true);
		weekLabel.setBackground(COLOR_DAY_BACK);
		weekLabel.setHorizontalAlignment(SwingConstants.CENTER);
		weekLabel.setVerticalAlignment(SwingConstants.CENTER);
    	return weekLabel;
    }
	/**
	 * The heading colors follow the same column rule as the day cells: Sunday colors in column 0
	 * and Saturday colors in column 6.
	 */
	private JPanel getWeekPanel() {
    	if (weekPanel == null) {
    		weekPanel = new JPanel();
    		weekPanel.setLayout(new GridLayout(1,7,0,0));
			weekPanel.setPreferredSize(new java.awt.Dimension(300, 23));
			for (int i = 0; i < WEEK_LABELS.length; i++) {
				WEEK_LABELS[i] = getWeekLabel();
				Color weekColr = COLOR_DAY_BACK;
		    	if(i == 0){
		    		// 日曜日
    				weekColr = COLOR_SUN_BACK;
		    	}else if(i == 6){
		    		// 土曜日
		        	weekColr = COLOR_SAT_BACK;
		    	}
				WEEK_LABELS[i].setBackground(weekColr);
				WEEK_LABELS[i].setText(WEEKS[i]);
				weekPanel.add(WEEK_LABELS[i]);
			}
    	}
    	return weekPanel;
    }

	private JButton getNextMonthBtn() {
		if (nextMonthBtn == null) {
			nextMonthBtn = new IconButton();
			nextMonthBtn.setIcon(ImageRegistry.getImageIcon("next.png"));
			nextMonthBtn.setToolTipText("次月");
			nextMonthBtn.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Month and year buttons all go through changeCalender(int). A year step is 12
					// months, so the other-user fetch and the day clamping work the same way.
					changeCalender(1);
				}
			});
		}
		return nextMonthBtn;
	}

	private JButton getPreviousMonthButton() {
		if (previousMonthButton == null) {
			previousMonthButton = new IconButton();
			previousMonthButton.setToolTipText("前月");
			previousMonthButton.setIcon(ImageRegistry.getImageIcon("previous.png"));
			previousMonthButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
	                changeCalender(-1);
				}
			});
		}
		return previousMonthButton;
	}
	private JPanel getDayPanel() {
		JPanel dayPanel =  new JPanel();
		dayPanel.setName(DAY_PANEL);
		dayPanel.setLayout(new BorderLayout());
		dayPanel.setBorder(lineBorder);
		dayPanel.setOpaque(true);
		dayPanel.setBackground(COLOR_DAY_BACK);
		dayPanel.setPreferredSize(dayPanelSize);
		dayPanel.addMouseListener(this.dayPanelAdapter);
    	return dayPanel;
	}
	private JPanel getDayTopPanel() {
	    JPanel dayPanel =  new JPanel();
		dayPanel.setName(DAY_CENTER_PANEL);
		dayPanel.setLayout(new BoxLayout(dayPanel,BoxLayout.X_AXIS));
		dayPanel.setOpaque(true);
		dayPanel.setBackground(COLOR_DAY_BACK);
		dayPanel.setPreferredSize(dayTopPanelSize);
		dayPanel.addMouseListener(this.contentsLabelDayCenterDayTopPanelAdapter);
		return dayPanel;
	}
	private JPanel getDayCenterPanel() {
		JPanel dayPanel =  new JPanel();
		dayPanel.setName(DAY_CENTER_PANEL);
		dayPanel.setLayout(new BoxLayout(dayPanel,BoxLayout.Y_AXIS));
		dayPanel.setOpaque(true);
		dayPanel.setPreferredSize(dayCenterPanelSize);
		dayPanel.setBackground(COLOR_DAY_BACK);
		dayPanel.addMouseListener(this.contentsLabelDayCenterDayTopPanelAdapter);
		return dayPanel;
	}

	private JButton getBackYearButton() {
		if (backYearButton == null) {
			backYearButton = new IconButton();
			backYearButton.setToolTipText("前年");
			backYearButton.setIcon(ImageRegistry.getImageIcon("backback.png"));
			backYearButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
	                changeCalender(-12);
				}
			});
		}
		return backYearButton;
	}

    private JButton getNowButton() {
		if (nowButton == null) {
			nowButton = new IconButton();
			nowButton.setText("<html><a href=''>今月へ</a>");
			nowButton.setPreferredSize(null);
			nowButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Redraws the month that contains the current date and refreshes today's mark.
                    reloadNow();
				}
			});
		}
		return nowButton;
    }

	private JButton getNextYearButton() {
		if (nextYearButton == null) {
			nextYearButton = new IconButton();
			nextYearButton.setToolTipText("次年");
			nextYearButton.setIcon(ImageRegistry.getImageIcon("nextnext.png"));
			nextYearButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
	                changeCalender(12);
				}
			});
		}
		return nextYearButton;
	}

    /**
     * Context menu for a cell's empty area, built once. It is opened by right-clicking the top
     * strip or center panel. Its items act on the cell found through CURRENT_CAL_INDEX.
     */
    private JPopupMenu getDayPopupMenu() {
		if(dayPopupMenu == null) {
			dayPopupMenu = new JPopupMenu();
			dayPopupMenu.add(getJMenuItem());
			dayPopupMenu.add(getTodoMenuItem());
			dayPopupMenu.add(getCalListMenuItem());
			dayPopupMenu.add(getCopyDateMenuItem());
		}
		return dayPopupMenu;
	}

	private JMenuItem getJMenuItem() {
		if (jMenuItem == null) {
			jMenuItem = new JMenuItem();
			jMenuItem.setText("スケジュール追加");
			jMenuItem.setIcon(ImageRegistry.getImageIcon("schedule_add.png"));
			jMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					CalendarUtil.showScheduleDialog(0, false, (ActionEvent) null);
				}
			});
		}
		return jMenuItem;
	}

    private JMenuItem getTodoMenuItem() {
		if (todoMenuItem == null) {
			todoMenuItem = new JMenuItem();
			todoMenuItem.setText("ToDo追加");
			todoMenuItem.setIcon(ImageRegistry.getImageIcon("todo.png"));
			todoMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					CalendarUtil.showScheduleDialog(0, true, e);
				}
			});
		}
		return todoMenuItem;
    }

	private JMenuItem getCalListMenuItem() {
		if (calListMenuItem == null) {
			calListMenuItem = new JMenuItem();
			calListMenuItem.setText("一覧で表示");
			calListMenuItem.setIcon(ImageRegistry.getImageIcon("calendar_list.png"));
			calListMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Opens the list dialog at the date of the hovered cell.
					CalendarListDialog dialog = new CalendarListDialog(getCalenderItem().yyyyMMdd);
					dialog.initialize();
					dialog.setVisible(true);
					return;
				}
			});
		}
		return calListMenuItem;
	}

    private JMenuItem getCopyDateMenuItem() {
    	if (copyDateMenuItem == null) {
			copyDateMenuItem = new JMenuItem();
			copyDateMenuItem.setText("日付をコピー");
			copyDateMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The bean is created only to format the hovered cell's date; the formatted
					// string is copied and shown in a popup that closes by itself.
					CalendarBean bean = new CalendarBean();
					bean.setDate(getCalenderItem().yyyyMMdd);
					ClipboardUtil.copyToClipboad(bean.getFormatDate());
					PopupView.showAutoDispose(calendarPanel,"クリップボードへ日付文字列をコピーしました。\n"+bean.getFormatDate()+"\n");
				}
			});
    	}
    	return copyDateMenuItem;
    }

    /**
     * Entering or leaving a cell's outer panel closes any schedule popup and resets showPopup.
     */
    private final class DayPanelAdapter extends MouseAdapter{
		public void mouseEntered(MouseEvent e) {
			disposePopupView();
		}
		public void mouseExited(MouseEvent e) {
			disposePopupView();
		}
    }

    /**
     * One instance serves every schedule label. opaque and color hold the state of the label last
     * entered, and mouseExited puts them back.
     */
    private final class ContentsLabelAdapter extends MouseAdapter{
    	boolean opaque;
    	Color color;
    	/**
    	 * In click mode, a left click opens a focusable schedule popup after the current event. In
    	 * all other cases an editable pane gets a context menu built for this click.
    	 * getContentsPopupMenu creates a fresh menu, and the progress getters turn their items
    	 * back on, so the disabling below only affects this showing.
    	 */
    	public void mouseClicked(final MouseEvent e) {
			CalendarItem item = getCalenderItem();
			final CalendarBean bean = item.getCalendarBean((JLabel) e.getSource());

			disposePopupView();

			// invokeLater runs the popup after the current click has been handled.
			if(!calConfig.isMouseOverSchedulePopup() && SwingUtilities.isLeftMouseButton(e)){
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						showSchedulePopupAtContents(e.getComponent(), bean, true);
					}
				});
				return;
			}

			if(!isCalEditable)return;

			JPopupMenu menu = getContentsPopupMenu();
			// Reserved entries can be approved but not changed; other entries can be changed but
			// not approved.
			if(bean!= null && bean.isStatusReserved()){
				getApproveMenuItem().setEnabled(true);
				getChangeMenuItem().setEnabled(false);
			}else{
				getApproveMenuItem().setEnabled(false);
				getChangeMenuItem().setEnabled(true);
			}
			//TODOの時だけ進捗メニューを表示する
			if(bean.isTodo()){
				if(bean.isCommonSchedule() && !bean.getReservationUserMap().containsKey(UserManager.currentUser().getUserId())){
					//自分以外の人にTodoスケジュールが割り当たっていて進捗が更新できない時も、進捗ボタンを使用不可にする。
					getProgressMenuItem().setEnabled(false);
					//さらに完了にもできないようにする
					getProgress100MenuItem().setEnabled(false);
				}
				if(bean.isTodoCompleted())
					getProgress100MenuItem().setEnabled(false);

				if(bean.isCommonSchedule()){
					String status = (String) bean.getReservationUserMap().get(UserManager.currentUser().getUserId());
					//ユーザの進捗が100の時は、完了にできなくする。
					if("100".equals(status)){
						getProgress100MenuItem().setEnabled(false);
					}
				}

				if(bean.isStatusReserved()){
					//承認待ちの場合は進捗等させない。
					getProgressMenuItem().setEnabled(false);
					getProgress100MenuItem().setEnabled(false);
				}

			}else{
				menu.remove(getProgress100MenuItem());
				menu.remove(getProgressMenuItem());
			}
			menu.addSeparator();
			// Moves the shared display submenu into this menu. A Swing component has one parent,
			// so this takes it out of the option menu; getOptionPopupMenu puts it back.
			menu.add(getSchedulePopupMenu());
			menu.show((Component) e.getSource(),e.getX(),e.getY());
		}
		boolean isShow = false;

		/**
		 * Does nothing while the add-schedule dialog exists and has focus. Otherwise it sets the
		 * hovered cell first, so getCalenderItem resolves this label's cell, then saves and
		 * highlights the label.
		 */
		public void mouseEntered(MouseEvent e) {

			if(AddScheduleDialog._this != null && AddScheduleDialog._this.isFocused())
				return;

			setCursor(CAMConst.HAND_CURSOR);
			final JLabel label = (JLabel) e.getSource();
			mouseDayPanelEntered(e);
			this.color = label.getBackground();
			this.opaque = label.isOpaque();
			label.setOpaque(true);
			label.setBackground(CAMConst.inactiveCaptionColor);
			if(!calConfig.isMouseOverSchedulePopup())
				return;

			CalendarItem item = getCalenderItem();
			if(item == null)return;
			final CalendarBean bean = item.getCalendarBean(label);
			if(bean == null)return;
			isShow = true;
			// The delayed task runs only if isShow is still true. Leaving the label before the
			// delay ends sets isShow to false and cancels the popup.
			RuntimeUtils.updateUI(new Runnable() {public void run() {if(isShow) showSchedulePopupAtContents(label, bean,false);}},500);
		}

		/**
		 * Resets both popup flags and restores the background and opacity saved on entry.
		 */
		public void mouseExited(MouseEvent e) {
			isShow=false;
			showPopup =false;
			JLabel label = (JLabel) e.getSource();
			setCursor(CAMConst.DEFAULT_CURSOR);
			label.setOpaque(this.opaque);
			label.setBackground(this.color);
		}

		/**
		 * showPopup allows only one popup until the mouse leaves or disposePopupView runs. The
		 * default offset is (20, 10). Columns 5 and 6 shift the popup left by 100 and 170, and
		 * nothing is shown while a context menu is visible.
		 */
		private void showSchedulePopupAtContents(Object com, CalendarBean bean, boolean focusable) {
			if(showPopup)return;
			showPopup = true;
	    	int x = 20;
	    	int y = 10;
	    	int index = Integer.parseInt(CURRENT_CAL_INDEX);
	        if(index % 7 == 5){
	        	// 金曜日
	        	x = -100;
	        }else if(index % 7 == 6){
	        	// 土曜日
	        	x = -170;
	        }
	        int width = bean.getViewWidth();
	        if(isPopup())return;
	        String viewStr = bean.getPopupViewStr();
	        // The popup text passes through PanelWriter.convLink and is shown with a link
	        // listener, unlike the day popup.
	        viewStr = PanelWriter.convLink(viewStr);
			if(AppLogger.isDebugEnabled())logger.config("showSchedulePopup Contents");
			PopupView.viewDispose();
			PopupView.show((Component) com, viewStr, x, y, width, popupFontSize,null, new PopupView.DefaultLinkListener(), focusable);
		}
    }

    /**
     * item holds the cell from the last mouseEntered; the click's deferred runnable reads it
     * later.
     */
    private final class DayLabelAdapter extends MouseAdapter{
    	CalendarItem item;
    	Color color;
		/**
		 * In click mode, a left single click lists the day's schedules. Otherwise a click on the
		 * day label of an editable pane opens the add dialog. This adapter is also attached to
		 * today's top strip, a JPanel, which the JLabel checks tell apart.
		 */
		public void mouseClicked(final MouseEvent e) {
			if(!calConfig.isMouseOverSchedulePopup() && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() != 2){
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						if(item == null)return;
						List list = item.getCalendarBeanList();
						showSchedulePopupDay(e, list,false);
					}
				});
				return;
			}else if(e.getSource() instanceof JLabel && isCalEditable){
				//日にちをクリックしたとき
				CalendarUtil.showScheduleDialog(0,(ActionEvent)null);
				return;
			}
		}

		boolean isShow = false;
		/**
		 * Sets the hovered cell, shows a hand cursor over an editable day label and, in hover
		 * mode, highlights the label and schedules the day popup.
		 */
		public void mouseEntered(final MouseEvent e) {
			mouseDayPanelEntered(e);
			if(e.getSource() instanceof JLabel && isCalEditable){
        		setCursor(CAMConst.HAND_CURSOR);
        	}

			item = getCalenderItem();
			if(item == null)return;
			if(!calConfig.isMouseOverSchedulePopup())
				return;
			color = item.dayLabel.getBackground();
			item.dayLabel.setOpaque(true);
			item.dayLabel.setBackground(CAMConst.inactiveCaptionColor);
			final List list = item.getCalendarBeanList();
			isShow = true;
			RuntimeUtils.updateUI(new Runnable() {public void run() {if(isShow) showSchedulePopupDay(e, list,false);}},500);
		}

		/**
		 * Restores the day label of the hovered cell to transparent and to the color saved on
		 * entry.
		 */
		public void mouseExited(MouseEvent e) {
			isShow = false;
			showPopup =false;
			if(e.getSource() instanceof JLabel){
        		setCursor(CAMConst.DEFAULT_CURSOR);
        	}
			final CalendarItem item = getCalenderItem();
			item.dayLabel.setOpaque(false);
			item.dayLabel.setBackground(color);
		}

		/**
		 * Builds an HTML table with one row per schedule: slash date, short weekday, "終日" for
		 * all-day entries or the start time, then the title. An empty or null list shows nothing.
		 * It uses the same column offsets as the contents popup and a fixed width of 350.
		 */
		private void showSchedulePopupDay(MouseEvent e, List list, boolean focusable) {
			if(!CollectionsUtil.isExist(list))return;
			if(showPopup)return;
			showPopup = true;
			Object com = e.getSource();
	    	int x = 20;
	    	int y = 10;
	    	int index = Integer.parseInt(CURRENT_CAL_INDEX);
	        if(index % 7 == 5){
	        	// 金曜日
	        	x = -100;
	        }else if(index % 7 == 6){
	        	// 土曜日
	        	x = -170;
	        }
	        if(isPopup())return;
			StringBuffer str = new StringBuffer("<table border='0'>");
			Iterator iter = list.iterator();
			while(iter.hasNext()){
				CalendarBean bean = (CalendarBean)iter.next();
				str.append("<tr><td nowrap valign='top'>"+bean.getSlashDate()+" (" + DateUtil.getDayOfTheWeekShort(DateUtil.toCalendar(bean.getDate()))+")　");
				str.append((bean.isAllDay() ? "終日" : bean.getTimeFrom()) + "　</td>");
				// Titles are escaped so characters such as "<" show as text instead of being read
				// as table markup.
				str.append("<td>"+escapeHtml(bean.getTitle())+"</td></tr>");
			}
			str.append("</table>");
			String viewStr = str.toString();

    		if(AppLogger.isDebugEnabled())logger.config("showSchedulePopupDay");
			PopupView.viewDispose();
			PopupView.show((Component) com, viewStr, x, y, 350, popupFontSize, null, null, focusable);
		}
    }

    /**
     * Shared by the top strips, center panels and schedule labels. Hovering sets the current cell.
     * A click marks that cell with COLOR_ACTIVE and gives the previously marked cell its saved
     * background back.
     */
    private final class ContentsLabelDayCenterDayTopPanelAdapter extends MouseAdapter{
    	public void mouseEntered(MouseEvent e) {
    		mouseDayPanelEntered(e);
    	}
    	public void mouseClicked(MouseEvent e) {
    		disposePopupView();
    		Object source = e.getSource();
    		// A label's parent is the center panel. The top strip and center panel share the
    		// DAY_CENTER_PANEL name, so either one steps up to the outer cell panel, whose
    		// background is saved as preColor.
    		JPanel parent = null;
    		if(source instanceof JLabel)
    			parent = (JPanel) ((Component)source).getParent();
    		else
    			parent = (JPanel) source;
    		if(DAY_CENTER_PANEL.equals(parent.getName()) ||
    				DAY_CENTER_PANEL.equals(parent.getName()))
    			parent = (JPanel) parent.getParent();

			CalendarItem item = (CalendarItem)CALENDAR_ITEM_INDEX_MAP.get(CURRENT_CAL_INDEX);
    		// preItem and preColor are static, so the selection is shared by every pane, and only
    		// one cell at a time shows the active color.
    		if(preItem != null)
				CalendarPane.this.setDayBackColor(preItem, preColor);
			if(item != null){
    			preColor = parent.getBackground();
				CalendarPane.this.setDayBackColor(item, COLOR_ACTIVE);
    			preItem = item;
    		}
    		//右クリックしたとき
    		if(SwingUtilities.isRightMouseButton(e) && !(source instanceof JLabel) && isCalEditable){
    			JPopupMenu menu = CalendarUtil.getMainCalendarPane().getDayPopupMenu();
				menu.show((Component)e.getSource(),e.getX(),e.getY());
				return;
    		}else if(e.getClickCount() == 2 && !(source instanceof JLabel) && isCalEditable){
				CalendarUtil.showScheduleDialog(0,(ActionEvent)null);
				return;
			}
    	}
    }

	/**
	 * Resolves a label or inner panel to its outer cell panel and copies its DAY_INDEX into
	 * CURRENT_CAL_INDEX. For example, a schedule label in cell 9 goes to the center panel, then to
	 * the cell panel, giving "9".
	 */
	private void mouseDayPanelEntered(MouseEvent e) {

    	Object source = e.getSource();
		JPanel parent = null;
		if(source instanceof JLabel)
			parent = (JPanel) ((Component)source).getParent();
		else
			parent = (JPanel) source;
		if(DAY_CENTER_PANEL.equals(parent.getName()) ||
				DAY_CENTER_PANEL.equals(parent.getName()))
			parent = (JPanel) parent.getParent();
		CURRENT_CAL_INDEX  = (String) ObjectProperties.getProperty(parent, "DAY_INDEX");
    }

    private JScrollPane getCalenderScrollPane() {
		if (calenderScrollPane == null) {
			calenderScrollPane = new JScrollPane();
			calenderScrollPane.setViewportView(getCalendarInternalPanel());
		}
		return calenderScrollPane;
	}
    /**
     * The weekday headings and the grid sit in one panel inside the scroll pane, so they scroll
     * together.
     */
    private JPanel getCalendarInternalPanel() {
		if (calendarInternalPanel == null) {
			calendarInternalPanel = new JPanel();
			calendarInternalPanel.setLayout(new BorderLayout());
			calendarInternalPanel.add(getWeekPanel(), java.awt.BorderLayout.NORTH);
			calendarInternalPanel.add(getCalendarPanel(), java.awt.BorderLayout.CENTER);
		}
		return calendarInternalPanel;
	}
	private JScrollPane calenderScrollPane = null;
	private JPanel calendarInternalPanel = null;
	private JPopupMenu contentsPopupMenu = null;

	private JMenuItem changeMenuItem = null;
    /**
     * Builds a new menu on every call, so items removed or disabled for one click come back on the
     * next. The menu items themselves are created once and reused.
     */
    private JPopupMenu getContentsPopupMenu() {
			contentsPopupMenu = new JPopupMenu();
			contentsPopupMenu.add(getProgress100MenuItem());
			contentsPopupMenu.add(getProgressMenuItem());
			contentsPopupMenu.add(getChangeMenuItem());
			contentsPopupMenu.add(getApproveMenuItem());
			contentsPopupMenu.add(getCreateReferMenuItem());
			contentsPopupMenu.add(getDeleteMenuItem());
			contentsPopupMenu.add(getCreateFusenItem());
		return contentsPopupMenu;
	}

    private JMenuItem getChangeMenuItem() {
		if (changeMenuItem == null) {
			changeMenuItem = new JMenuItem();
			changeMenuItem.setIcon(ImageRegistry.getImageIcon("page_edit.png"));
			changeMenuItem.setText("修正");
			changeMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {

					CalendarUtil.showScheduleDialog(1,e);
				}
			});
		}
		return changeMenuItem;
    }

    /**
     * Cell last marked as selected and its background before marking, used to undo the mark on the
     * next click.
     */
    static CalendarItem preItem;
    static Color preColor;

    private JMenuItem progress100MenuItem;
    /**
     * The action finds the bean from the main pane's hovered cell and from the label that opened
     * the menu. It sets progress to "100", waits, then shows the updated popup 20 pixels past the
     * menu item's location.
     */
    private JMenuItem getProgress100MenuItem() {
		if (progress100MenuItem == null) {
			progress100MenuItem = new JMenuItem();
			progress100MenuItem.setIcon(ImageRegistry.getImageIcon("check.gif"));
			progress100MenuItem.setText("完了に更新");
			progress100MenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					CalendarItem item = (CalendarItem) CalendarUtil.getMainCalendarPane().CALENDAR_ITEM_INDEX_MAP
							.get(CalendarUtil.getMainCalendarPane().CURRENT_CAL_INDEX);
					Component obj = ((Component)e.getSource()).getParent();
					Point p = progress100MenuItem.getLocation();
					if(obj instanceof JPopupMenu){
						Component invoker = ((JPopupMenu)obj).getInvoker();
						CalendarBean bean = item.getCalendarBean((JLabel)invoker);
						CalendarUtil.updTodoProgress(bean, "100");
						RuntimeUtils.sleep(500);
						PopupView.show(invoker, bean.getPopupViewStr(),(int) p.getX()+20,(int) p.getY()+20,bean.getViewWidth());
					}
				}
			});
		}
		// Turned back on at every call; the contents click handler then disables it as the bean
		// requires.
		progress100MenuItem.setEnabled(true);
		return progress100MenuItem;
    }

    private JMenuItem progressMenuItem = null;
    /**
     * Opens the progress dialog for the bean under the label that opened the menu, found the same
     * way as for completion.
     */
    private JMenuItem getProgressMenuItem() {
		if (progressMenuItem == null) {
			progressMenuItem = new JMenuItem();
			progressMenuItem.setIcon(ImageRegistry.getImageIcon("yazirusi.png"));
			progressMenuItem.setEnabled(true);
			progressMenuItem.setText("進捗率の更新");
			progressMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					CalendarItem item = (CalendarItem) CalendarUtil.getMainCalendarPane().CALENDAR_ITEM_INDEX_MAP
					.get(CalendarUtil.getMainCalendarPane().CURRENT_CAL_INDEX);
					Component obj = ((Component)e.getSource()).getParent();
					if(obj instanceof JPopupMenu){
						Component invoker = ((JPopupMenu)obj).getInvoker();
						CalendarBean bean = item.getCalendarBean((JLabel)invoker);
						CalendarUtil.showUpdTodoProgress(invoker, bean);
					}
				}
			});
		}
		progressMenuItem.setEnabled(true);
		return progressMenuItem;
    }
    private JMenuItem createReferMenuItem = null;
    private JMenuItem getCreateReferMenuItem() {
		if (createReferMenuItem == null) {
			createReferMenuItem = new JMenuItem();
			createReferMenuItem.setIcon(ImageRegistry.getImageIcon("copy.png"));
			createReferMenuItem.setText("コピーして作成");
			createReferMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					CalendarUtil.showCreateReferDialog(e);
				}
			});
		}
		return createReferMenuItem;
	}
    private JMenuItem deleteMenuItem = null;
    private JMenuItem getDeleteMenuItem() {
		if (deleteMenuItem == null) {
			deleteMenuItem = new JMenuItem();
			deleteMenuItem.setIcon(ImageRegistry.getImageIcon("delete.gif"));
			deleteMenuItem.setText("削除");
			deleteMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					CalendarUtil.showScheduleDialog(2, e);
				}
			});
		}
		return deleteMenuItem;
	}

    /**
     * 指定した年月のカレンダーオブジェクトを読み込む。
     * @param year
     * @param month
     * @return calendarObject
     */
    private CalendarContainer getCalendarContainer(int year, int month){
    	CalendarContainer calContainer = (CalendarContainer) XMLPersistence.load(CalendarContainer.class, true, calObjPath+CalendarUtil.format(year, month)+".xml");
    	return calContainer;
    }

    private JLabel optionMenuLabel = null;
	private JMenuItem calListMenuItem = null;
	private JPopupMenu optionPopupMenu;

	private JMenuItem helpItem = null;
	private JPanel monthLeftPanel = null;
	private JPanel monthRightPanel;

	private JMenuItem createFusenItem = null;

	private JMenuItem csvItem = null;

    /**
     * Built once. The display submenu is shared with the contents context menu, so it is put back
     * before the help item whenever another menu has taken it.
     */
    private JPopupMenu getOptionPopupMenu() {
		if(optionPopupMenu == null) {
			optionPopupMenu = new JPopupMenu();
			optionPopupMenu.add(getYearListItem());
			optionPopupMenu.add(getCsvItem());
			optionPopupMenu.add(getConferenceRoomMenuItem());
			optionPopupMenu.addSeparator();
			optionPopupMenu.add(getSchedulePopupMenu());
			optionPopupMenu.add(getHelpItem());
		}
		if(getSchedulePopupMenu().getParent() != optionPopupMenu)
			optionPopupMenu.insert(getSchedulePopupMenu(), optionPopupMenu.getComponentIndex(getHelpItem()));
		return optionPopupMenu;
	}

	private JMenuItem getCsvItem() {
		if (csvItem == null) {
			csvItem = new JMenuItem();
			csvItem.setText("CSV出力");
			csvItem.setIcon(ImageRegistry.getImageIcon("csv.png"));
			csvItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Exports the current month's schedules only, from the container set by the
					// last initValue.
					CalendarUtil.printCSV(container.getAll(),"");
				}
			});
		}
		return csvItem;
	}

	private JMenuItem yearListItem = null;
    private JMenuItem getYearListItem() {
		if (yearListItem == null) {
			yearListItem = new JMenuItem();
			yearListItem.setText("スケジュール一覧");
			yearListItem.setIcon(ImageRegistry.getImageIcon("calendar_list.png"));
			yearListItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Opens the list for the displayed month and preselects the "yyyy/MM/" prefix
					// of that month.
					CalendarListDialog dialog = new CalendarListDialog(DateUtil.toStringDate(calender,"yyyyMMdd"));
					dialog.setSelectedYyyMMdd(DateUtil.toStringDate(calender,"yyyy/MM/"));
					dialog.initialize();
					dialog.setVisible(true);
				}
			});
		}
		return yearListItem;
	}

	private JMenuItem conferenceRoomMenuItem = null;
	private JMenuItem getConferenceRoomMenuItem() {
		if (conferenceRoomMenuItem == null) {
			conferenceRoomMenuItem = new JMenuItem();
			conferenceRoomMenuItem.setIcon(ImageRegistry.getImageIcon("list.png"));
			conferenceRoomMenuItem.setText("会議室予約状況の一覧");
			conferenceRoomMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Shows a processing popup, then fetches the month's room reservations on a
					// new thread so the event thread is not held up.
					PopupView.processing(CalendarPane.this,"確認");
					new Thread(){
						public void run(){
							String yyyyMM = DateUtil.toStringDate(calender,"yyyyMM");
							ConferenceRoomGetList.getGetConferenceRoomReserveList(yyyyMM);
						}
					}.start();
				}
			});
		}
		return conferenceRoomMenuItem;
	}

    private JMenuItem getHelpItem() {
		if(helpItem == null) {
			helpItem = new JMenuItem();
			helpItem.setText("ヘルプ");
			helpItem.setIcon(ImageRegistry.getImageIcon("help.gif"));
			helpItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					UIUtils.openBrowser("http://help.example/calendar-help.html");
				}
			});
		}
		return helpItem;
	}

	/**
	 * Built once. In the other-user view an empty spacer of the same width replaces the menu
	 * label, so setOtherUser must come before initialize to have that effect.
	 */
	private JPanel getMonthLeftPanel() {
		if(monthLeftPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			flowLayout.setVgap(8);
			monthLeftPanel = new JPanel();
			monthLeftPanel.setLayout(flowLayout);
			if(otherUsersView){
				JLabel nullLabel = new JLabel();
	    		nullLabel.setText("　　　　");
	    		nullLabel.setPreferredSize(new java.awt.Dimension(105,13));
	    		monthLeftPanel.add(nullLabel);
			}else{
				optionMenuLabel = new ClickableLabel();
				optionMenuLabel.setIcon(ImageRegistry.getImageIcon("other_options.gif"));
				optionMenuLabel.setText("メニュー");
				optionMenuLabel.setPreferredSize(new java.awt.Dimension(105,13));
				optionMenuLabel.addMouseListener(new java.awt.event.MouseAdapter() {
					public void mouseClicked(java.awt.event.MouseEvent e) {
						getOptionPopupMenu().show(e.getComponent(), e.getX(), e.getY());
					}
				});
				monthLeftPanel.add(optionMenuLabel, null);
			}
		}
		return monthLeftPanel;
	}

    /**
     * Header order, left to right: year back, month back, year, month, the month character, month
     * forward, year forward, the current-month link and a spacer.
     */
    private JPanel getMonthRightPanel() {
    	if(monthRightPanel == null) {
    		FlowLayout flowLayout1 = new FlowLayout();
    		flowLayout1.setVgap(2);
    		monthRightPanel = new JPanel();
    		monthRightPanel.setLayout(flowLayout1);

    		monthRightPanel.add(getBackYearButton(), null);
    		monthRightPanel.add(getPreviousMonthButton(), null);
    		monthRightPanel.add(getYearLabel(), null);
			monthRightPanel.add(getMonthLabel(), null);
			monthRightPanel.add(monthTextLabel, null);

    		monthRightPanel.add(getNextMonthBtn(), null);
    		monthRightPanel.add(getNextYearButton(), null);
    		monthRightPanel.add(getNowButton(), null);
    		monthRightPanel.add(nullLabel, null);
    	}
    	return monthRightPanel;
    }

    /**
     * Turns the schedule's popup HTML into plain text for a sticky note: row ends become line
     * breaks, "<br>" becomes "、" and tags are stripped. The note is placed 10 pixels past the
     * label's screen position, and any exception is shown in an error dialog.
     */
    private JMenuItem getCreateFusenItem() {
		if (createFusenItem == null) {
			createFusenItem = new JMenuItem();
			createFusenItem.setIcon(ImageRegistry.getImageIcon("fusen.png"));
			createFusenItem.setText("付箋の作成");
			createFusenItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					try{
				 		Component obj = ((Component)e.getSource()).getParent();
				 		Component invoker = ((JPopupMenu)obj).getInvoker();

						CalendarItem item = getCalenderItem();
						CalendarBean bean = item.getCalendarBean((JLabel)invoker);

						Message message = new Message();
						message.createID(2);
						String s = bean.getPopupViewStr();
						s = StringUtil.replace(s, "</tr>", "</tr>\n");
						s = StringUtil.replace(s, "<br>", "、");
						s = HTMLUtil.removeHTMLTag(s);
						message.setMessage(s);
				 		Point p = invoker.getLocationOnScreen();
						Fusen.show(message,(int)p.getX()+10,(int)p.getY()+10,false);
					}catch(Exception e1){
						MsgDialog.showErrorMessage(e1);
					}
				}
			});
		}
		return createFusenItem;
	}
    private JMenuItem approveMenuItem = null;
    private JMenuItem todoMenuItem = null;

	/**
	 * Created disabled; the contents click handler turns it on only for reserved entries.
	 */
	private JMenuItem getApproveMenuItem() {
		if (approveMenuItem == null) {
			approveMenuItem = new JMenuItem();
			approveMenuItem.setText("予約を確認(承認)");
			approveMenuItem.setIcon(ImageRegistry.getImageIcon("check.png"));
			approveMenuItem.setEnabled(false);
			approveMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					CalendarUtil.showScheduleDialog(3, e);
				}
			});
		}
		return approveMenuItem;
	}
    public String getCalObjPath() {
		return calObjPath;
	}
	/**
	 * Affects only containers loaded afterwards. initialize creates this directory if it is set
	 * before initialize runs.
	 */
	public void setCalObjPath(String calObjPath) {
		this.calObjPath = calObjPath;
	}
	private JMenu jMenu = null;
    private JRadioButtonMenuItem mouseOverSchedulePopupMenuItem = null;
    private JRadioButtonMenuItem mouseClickSchedulePopupMenuItem = null;

	/**
	 * The ButtonGroup makes the two modes exclusive. Only the hover item has a listener, so
	 * choosing the click item deselects the hover item, and its DESELECTED event stores false.
	 */
	private JMenu getSchedulePopupMenu() {
		if(jMenu == null) {
			jMenu = new JMenu();
			jMenu.setText("スケジュールの表示方法");
			jMenu.add(getMouseOverSchedulePopupMenuItem());
			jMenu.add(getMouseClickSchedulePopupMenuItem());
			ButtonGroup group = new ButtonGroup();
			group.add(mouseOverSchedulePopupMenuItem);
			group.add(mouseClickSchedulePopupMenuItem);
		}
		return jMenu;
	}

	private JRadioButtonMenuItem getMouseOverSchedulePopupMenuItem() {
		if (mouseOverSchedulePopupMenuItem == null) {
			mouseOverSchedulePopupMenuItem = new JRadioButtonMenuItem();
			mouseOverSchedulePopupMenuItem.setSelected(calConfig.isMouseOverSchedulePopup());
			mouseOverSchedulePopupMenuItem.setText("マウスオーバーで表示");
			mouseOverSchedulePopupMenuItem.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					mouseOverSchedulePopupMenuItem.setSelected(e.getStateChange() == ItemEvent.SELECTED);
					calConfig.setMouseOverSchedulePopup(e.getStateChange() == ItemEvent.SELECTED);
					XMLPersistence.store(calConfig);
				}
			});
		}
		return mouseOverSchedulePopupMenuItem;
	}

	private JRadioButtonMenuItem getMouseClickSchedulePopupMenuItem() {
		if (mouseClickSchedulePopupMenuItem == null) {
			mouseClickSchedulePopupMenuItem = new JRadioButtonMenuItem();
			mouseClickSchedulePopupMenuItem.setSelected(!calConfig.isMouseOverSchedulePopup());
			mouseClickSchedulePopupMenuItem.setText("左クリックで表示");
		}
		return mouseClickSchedulePopupMenuItem;
	}
	private JMenuItem copyDateMenuItem = null;
	/**
	 * Shared by both label adapters: true while a schedule popup is showing or pending, cleared on
	 * mouse exit and by disposePopupView.
	 */
	private boolean showPopup;

	/**
	 * Switches to a read-only view of another user: the schedule fetch on month changes is turned
	 * on and the editing menus and dialogs are turned off.
	 */
	public void setOtherUser(User otherUser) {
		this.otherUser = otherUser;
		this.otherUsersView = true;
		this.isCalEditable = false;
	}
    private boolean otherUsersView;
	private User otherUser;
	public static int popupFontSize;

    /**
     * True while the contents or day context menu is visible; schedule popups are not shown then.
     */
    private boolean isPopup() {
		if(contentsPopupMenu != null && contentsPopupMenu.isVisible())
			return true;
		else if(dayPopupMenu != null && dayPopupMenu.isVisible())
			return true;
		return false;
	}

	public void setCalEditable(boolean isCalEditable) {
		this.isCalEditable = isCalEditable;
	}

	private boolean isCalEditable = true;

	public int getCurrentYear(){
		return currentYear;
	}

	public int getCurrentMon(){
		return currentMon;
	}
	/**
	 * ActionEventから現在選択しているBeanを取得する。
	 * @param e
	 * @return
	 */
	private CalendarBean currentBean(ActionEvent e) {
		CalendarItem item = (CalendarItem) CalendarUtil.getMainCalendarPane().CALENDAR_ITEM_INDEX_MAP
				.get(CalendarUtil.getMainCalendarPane().CURRENT_CAL_INDEX);
 		Component obj = ((Component)e.getSource()).getParent();
 		Component invoker = ((JPopupMenu)obj).getInvoker();
		CalendarBean bean = item.getCalendarBean((JLabel)invoker);
		return bean;
	}

	/**
	 * Closes any schedule popup and allows the next one to open.
	 */
	private void disposePopupView() {
		PopupView.viewDispose();
		showPopup = false;
	}

	/**
	 * Escapes the five HTML special characters; a null input returns null. Example: "a<b & c"
	 * becomes "a&lt;b &amp; c".
	 */
	private static String escapeHtml(String s) {
		if(s == null) return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
