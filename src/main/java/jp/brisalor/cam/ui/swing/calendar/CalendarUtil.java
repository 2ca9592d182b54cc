package jp.brisalor.cam.ui.swing.calendar;

import app.swing.util.ComponentUtil;
import app.util.CollectionsUtil;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.IOUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.ClipboardUtil;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.util.WindowHandle;

public class CalendarUtil implements CalendarCst {

    /**
     * One shared static comparator, so callers can sort CalendarBean lists without creating their
     * own.
     */
    public static CalendarBeanComparator compare = new CalendarBeanComparator();

    /**
     * 指定時刻のカレンダーを当月表示する。nullの場合は本日となる
     *
     */
    public static void reload(final Calendar cal) {
        // The pane is changed through invokeLater, so this method can be called from any thread
        // while the Swing work runs on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // initializeCalendar's result is cast to CalendarPane; a null cal shows the
                // current month, otherwise the month that holds cal is shown.
                CalendarPane mainCalendarPane = (CalendarPane) UIUtils.initializeCalendar();
                if (cal == null) {
                    mainCalendarPane.reloadNow();
                } else {
                    mainCalendarPane.changeCalender(cal);
                }
                //ToDo:右メニューの今日の予定に反映
                CAMTaskPane.addTodaySchedule();
            }
        });
    }

    /**
     * 指定日を含む月のカレンダーデータを取得する
     *
     * @param cal
     * @return
     */
    public static CalendarContainer getContainer(Calendar cal) {
        // The day is formatted as an eight-character yyyyMMdd key, which the String overload turns
        // into the month file.
        return getContainer(DateUtil.toStringDate(cal, "yyyyMMdd"));
    }

    /**
     * メインのカレンダーパネルを返す
     *
     */
    public static CalendarPane getMainCalendarPane() {
        return (CalendarPane) UIUtils.getCalendarPane();
    }

    /**
     * カレンダーのパスを返す
     *
     */
    public static String getMainCalendarPath() {
        return Main.getInstance().getCalenderPath();
    }

    /**
     * カレンダーデータを取得する
     *
     */
    public static CalendarContainer getContainer(String yyyyMM_or_yyyyMMdd) {
        // The file name is worked out first, because its name without the suffix later becomes the
        // container's yyyyMM key.
        String path = getContainerPath(yyyyMM_or_yyyyMMdd);
        CalendarContainer conter = (CalendarContainer) XMLPersistence.load(CalendarContainer.class, true, path);
        String yyyyMM = new File(path).getName();
        // Setting yyyyMM from the file name lets store() write the container back to the same
        // monthly file.
        yyyyMM = StringUtil.getPreffix(yyyyMM);
        conter.setYyyyMM(yyyyMM);
        return conter;
    }

    /**
     * 「予定変更前」のカレンダーデータを取得する
     *
     */
    public static CalendarBean getChanegBefore(CalendarBean now) {
        // The earlier version of a changed shared schedule is found through the id kept under
        // COMMON_SCHEDULE_BEFORE_ID in the bean's common properties; with no id, null is returned.
        Map map = now.getCommonProps();
        String beforeid = (String) map.get("COMMON_SCHEDULE_BEFORE_ID");
        if (!StringUtil.isExist(beforeid)) {
            return null;
        }
        // The date is taken from the id itself, so the month file that holds the earlier bean can
        // be loaded without any other lookup.
        String keyYmd = CalendarBean.getDateFromID(beforeid);
        CalendarContainer changecon = CalendarUtil.getContainer(keyYmd);

        CalendarBean beaforeBean = changecon.getCalendarBean(keyYmd, beforeid);
        return beaforeBean;
    }

    /**
     * カレンダーファイル保存する
     *
     * @param container
     */
    public static void store(CalendarContainer container) {
        // The target file comes from the container's yyyyMM, so a container whose key was never
        // set cannot be mapped to a month file.
        XMLPersistence.store(container, CalendarUtil.getContainerPath(container.getYyyyMM()));
    }

    /**
     * カレンダの格納されたパスを返す
     *
     */
    static String getContainerPath(Calendar cal) {
        return CalendarUtil.getContainerPath(DateUtil.toStringDate(cal, "yyyyMMdd"));
    }

    /**
     * カレンダの格納されたパスを返す
     *
     */
    static String getContainerPath(String yyyyMM_or_yyyyMMdd) {
        String path = null;
        // A six-character key is used as yyyyMM as it stands; any other length is read as yyyyMMdd
        // and cut down to its month, so every day of a month maps to the same XML file.
        if (yyyyMM_or_yyyyMMdd.length() == 6) {
            // The calendar path is joined to the key with no separator, so getMainCalendarPath
            // must already end in one.
            path = getMainCalendarPath() + yyyyMM_or_yyyyMMdd + ".xml";
        } else {
            path = getMainCalendarPath() + DateUtil.toStringDate(yyyyMM_or_yyyyMMdd, "yyyyMM") + ".xml";
        }

        // Every call creates the parent directory if it is missing, so callers can write to the
        // returned path straight away.
        IOUtil.mkdirs(new File(path).getParent());
        return path;
    }

    static String format(int year, int month) {
        // The month is left-padded with zeros to two digits, so month 5 becomes "05" and the key
        // is the year followed by 05.
        return year + StringUtil.lpad(month + "", 2, "0");
    }

    static String format(int year, int month, int day) {
        return year + StringUtil.lpad(month + "", 2, "0") + StringUtil.lpad(day + "", 2, "0");
    }

    public static void showScheduleDialog(int type, ActionEvent e) {
        // Convenience form for plain schedules: isTodo is false.
        showScheduleDialog(type, false, e);
    }

    public static void showScheduleDialog(int type, boolean isTodo, ActionEvent e) {
        // The selected day cell is looked up by the pane's current index; its date is used for new
        // entries and its labels for existing ones.
        CalendarItem item = (CalendarItem) getMainCalendarPane().CALENDAR_ITEM_INDEX_MAP.get(getMainCalendarPane().CURRENT_CAL_INDEX);
        CalendarBean bean = null;
        //登録
        if (type == 0) {

            if (isTodo) {
                bean = (CalendarBean) XMLPersistence.load(CalendarBean.class, true, TodoAddDialog.TODO_NEW_PATH);
                bean.setTodo(true);
            } else {
                bean = (CalendarBean) XMLPersistence.load(CalendarBean.class, true);
            }
            bean.setDate(item.yyyyMMdd);
        } else {
            //直接登録でない場合
            //ポップアップメニューの呼出し元ラベルから予定を取得する
            Component obj = ((Component) e.getSource()).getParent();
            //ClickableLabel-->JPopupMenu ClickableLabelが無い場合もあり。
            if (obj instanceof JPopupMenu) {
                Component invoker = ((JPopupMenu) obj).getInvoker();
                bean = item.getCalendarBean((JLabel) invoker);
            }
            // Without a popup invoker, or when the label has no bean, nothing is opened.
            if (bean == null) {
                return;
            }
            //共有スケジュールの繰返し機能時、複数繰返しの確認画面時に限定
            if (bean.isCommonSchedule() && bean.isRepeat() && !bean.getDate().equals(bean.getRepeatStartDate())) {
                CalendarContainer container = getContainer(bean.getRepeatStartDate());
                ArrayList list = container.get(bean.getRepeatStartDate());
                Iterator iter = list.iterator();
                while (iter.hasNext()) {
                    CalendarBean b = (CalendarBean) iter.next();
                    if (b.isRepeat() && b.getRepeatID() == bean.getRepeatID()) {
                        bean = b;
                        break;
                    }
                }
                MsgDialog.showInfoMessage("共有されているため、この操作は繰り返し期間全てが対象となります。" + "\n" + "※確認画面では、繰り返し期間の開始日を表示します。");
            }
            //共有スケジュール(Chatのみ）の編集は登録者のみが編集可能
            if (bean.isCommonSchedule() && type == 1) {
                if (bean.isTodo()) {
                    if (!UserManager.currentUser.getUserId().equals(bean.getTodoIraiUserid())) {
                        MsgDialog.showInfoMessage("依頼されたToDoの修正は登録者のみが行えます。");
                        return;
                    }
                } else {
                    String status = (String) bean.getReservationUserMap().get(UserManager.currentUser.getUserId());
                    if (!"登録者".equals(status)) {
                        MsgDialog.showInfoMessage("共有スケジュールの修正は登録者のみが行えます。");
                        return;
                    }
                }
            }
        }
        // Every check has passed, so the dialog opens with the chosen bean and action type.
        showScheduleDialog(type, bean);
    }

    //選択した予定を元に新規登録画面を表示する
    public static void showCreateReferDialog(ActionEvent e) {
        CalendarItem item = (CalendarItem) getMainCalendarPane().CALENDAR_ITEM_INDEX_MAP.get(getMainCalendarPane().CURRENT_CAL_INDEX);
        //ポップアップメニューの呼出し元ラベルから予定を取得する
        Component obj = ((Component) e.getSource()).getParent();
        // The event source's parent is cast straight to JPopupMenu here, unlike
        // showScheduleDialog, so this action needs a popup-menu item as its source.
        Component invoker = ((JPopupMenu) obj).getInvoker();
        CalendarBean bean = item.getCalendarBean((JLabel) invoker);

        if (bean == null) {
            return;
        }
        bean.initRepeat();
        if (bean.isTodo()) {
            bean.setDate(DateUtil.getStrDay(3, "yyyyMMdd"));
        } else {
            bean.setDate(DateUtil.getStrToday8());
        }
        //会議室予約は解除
        bean.setReservedConferenceRoom(false);
        Map map = bean.getReservationUserMap();
        if (CollectionsUtil.isExist(map)) {
            Iterator iter = map.keySet().iterator();
            while (iter.hasNext()) {
                String userid = (String) iter.next();
                String status = "保留";
                if (userid.equals(UserManager.currentUser().getUserId())) {
                    if (bean.isTodo()) {
                        status = "0";
                    } else {
                        status = "登録者";
                    }
                }
                map.put(userid, status);
            }
        }
        // Opened with type 0, so the dialog registers a new entry and leaves the source bean's
        // original stored in its own file.
        showScheduleDialog(0, bean);
    }

    public static JDialog showScheduleDialog(int type, CalendarBean bean) {
        if (bean == null) {
            return null;
        }
        if (bean.isTodo()) {
            TodoAddDialog dialog = new TodoAddDialog();
            dialog.setBean(bean);
            dialog.setType(type);
            dialog.initialize();
            dialog.setLocationRelativeTo(null);
            WindowHandle.active(dialog);
            return dialog;
        } else {
            AddScheduleDialog dialog = new AddScheduleDialog();
            dialog.setBean(bean);
            dialog.setType(type);
            dialog.initialize();
            dialog.setLocationRelativeTo(null);
            WindowHandle.active(dialog);
            return dialog;
        }

    }

    /**
     * 該当する日付のインデックスを返す
     *
     * @param yyyyMMdd
     * @return
     */
    static int getDayIndex(String yyyyMMdd) {
        // The visible day cells are searched one by one for a matching date; if none matches, 0 is
        // returned, the same as a real match at index 0.
        Iterator iter = getMainCalendarPane().CALENDAR_ITEM_INDEX_MAP.values().iterator();
        while (iter.hasNext()) {
            CalendarItem element = (CalendarItem) iter.next();
            if (element.yyyyMMdd.equals(yyyyMMdd)) {
                return element.dayIndex;
            }
        }
        return 0;
    }

    /**
     * アクション文字に変換
     *
     */
    public static String getTypeActionString(int type) {
        // Turns the action codes used by the dialogs into labels; 4 and any other value not listed
        // throw IllegalStateException.
        switch (type) {
            case 0:
                return "登録";
            case 1:
                return "変更";
            case 2:
                return "削除";
            case 3:
                return "確認";
            case 5:
                return "TODO進捗更新";
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * フレンドカレンダー用フィルタ
     */
    public static void filterPublic(CalendarContainer container) {

        // Prepares another user's calendar for viewing by their common type: type 0 entries are
        // removed, type 1 entries are cut down by filterPublicDaytimeOnly, and all other types
        // stay as they are.
        List list = container.getAll();
        Iterator itr = list.iterator();
        while (itr.hasNext()) {
            CalendarBean bean = (CalendarBean) itr.next();
            switch (bean.getCommonType()) {
                //非公開
                case 0:
                    container.removeCalendarBean(bean);
                    break;
                //予定有りのみ公開
                case 1:
                    bean.filterPublicDaytimeOnly();
                    break;

                default:
                    break;
            }

        }

    }

    public static void printCSV(List calList, String serchText) {

        // The header row quotes each of the ten HEADER labels and ends with a newline; each data
        // row comes whole from the bean's getCSVStr.
        StringBuffer buffer = new StringBuffer(
                "\"" + CalendarBean.HEADER[0] + "\"," +
                        "\"" + CalendarBean.HEADER[1] + "\"," +
                        "\"" + CalendarBean.HEADER[2] + "\"," +
                        "\"" + CalendarBean.HEADER[3] + "\"," +
                        "\"" + CalendarBean.HEADER[4] + "\"," +
                        "\"" + CalendarBean.HEADER[5] + "\"," +
                        "\"" + CalendarBean.HEADER[6] + "\"," +
                        "\"" + CalendarBean.HEADER[7] + "\"," +
                        "\"" + CalendarBean.HEADER[8] + "\"," +
                        "\"" + CalendarBean.HEADER[9] + "\"\n");
        CalendarBean bean = null;
        Iterator iterator = calList.iterator();
        while (iterator.hasNext()) {
            bean = (CalendarBean) iterator.next();
            String str = bean.getCSVStr();
            // Rows whose CSV text does not match the search text are skipped; the match is done by
            // StringUtil.includeIgnoreSplit with the flag true.
            if (!StringUtil.includeIgnoreSplit(str, serchText, true)) {
                continue;
            }
            buffer.append(bean.getCSVStr());
        }

        try {
            // The file name starts with the displayed month as "yyyy-MM_" and is a relative path,
            // so it is written to the working directory and then opened.
            String yyyyMM = DateUtil.toStringDate(((CalendarPane) UIUtils.getCalendarPane()).calender, "yyyy-MM_");
            File file = new File(yyyyMM + "calender.csv");
            // getBytes() with no argument uses the platform default charset for the CSV text.
            IOUtil.writeFileByte(file.getAbsolutePath(), buffer.toString().getBytes());
            UIUtils.openFile(file);
        } catch (IOException e1) {
            MsgDialog.showErrorMessage(e1);
        }

    }

    public static void createNewCal(int type) {
        String select = ClipboardUtil.getClipboadString();
        if (!StringUtil.isExist(select)) {
            MsgDialog.showInfoMessage("テキスト情報がありません。");
            return;
        }
        Main.active();
        UIUtils.openCalendar();
        // A leading CRLF is dropped so the first line of real text can become the title.
        if (select.startsWith("\r\n")) {
            select = select.replaceFirst("\r\n", "");
        }
        String title = "";
        // The text is split at line breaks, form feeds, full-width spaces and the Japanese full
        // stop; the first token that is not blank, with full-width spaces removed, is the title,
        // and the whole clipboard text becomes the contents.
        StringTokenizer tokenizer = new StringTokenizer(select, "\n\r\f　。");
        while (tokenizer.hasMoreElements()) {
            title = tokenizer.nextToken().trim();
            title = StringUtil.replace(title, "　", "");
            if (StringUtil.isExist(title.trim())) {
                break;
            }
        }

        if (type == 0) {
            CalendarBean bean = (CalendarBean) XMLPersistence.load(CalendarBean.class, true);
            //当日登録
            bean.setDate(DateUtil.getStrToday8());
            bean.setTitle(title);
            bean.setContents(select);
            showScheduleDialog(0, bean);

        } else {
            CalendarBean bean = createNewTodoBean();
            bean.setTitle(title);
            bean.setContents(select);
            //登録対象カレンダを表示
            UIUtils.openCalendar();
            showScheduleDialog(0, bean);
        }
    }

    /**
     * カレンダーを表示する
     */
    public static void showSimpleCal() {
        // Opens a separate modeless window with its own CalendarPane for browsing only.
        JDialog dialog = new JDialog(JOptionPane.getRootFrame());
        // setIconImage is called only when RuntimeUtils reports Java 1.6 or later, where JDialog
        // has that method.
        if (RuntimeUtils.isJava16Above()) {
            dialog.setIconImage(ImageRegistry.getImage("schedule_monitor.png"));
        }
        dialog.setTitle("カレンダー　※閲覧用");
        CalendarPane pane = new CalendarPane();
        //ダイアログはモードレスだけど、中のカレンダーのみロック
        pane.initialize();
        // Editing is turned off on the pane after initialize, so the calendar inside is locked
        // while the window itself stays modeless.
        pane.setCalEditable(false);
        dialog.getContentPane().add(pane);
        ComponentUtil.setEscapeCanselAction(dialog);
        dialog.setSize(new Dimension(600, 500));
        //ダイアログが起動座標合わせ
        Rectangle sc = Main.getInstance().getGraphicsConfiguration().getBounds();
        // The window is put near the lower-right corner of the main window's screen: on a
        // 1920x1080 screen at origin 0,0, x = 1920 - 600 - 30 = 1290 and y = 1080 - 500 - 65 =
        // 515.
        int x = sc.x + sc.width - dialog.getSize().width - 30;
        int y = sc.y + sc.height - dialog.getSize().height - 65;
        dialog.setLocation(x, y);
        WindowHandle.active(dialog);
    }

    /**
     * 予定一覧を表示する
     */
    public static void showListCal() {
        String s = DateUtil.getStrToday8();
        // The list dialog is built with today's yyyyMMdd and an empty selected date, then sized by
        // initialize() before its size is used for placement.
        CalendarListDialog dialog = new CalendarListDialog(s, CAMConst.commonFrame, false);
        dialog.setSelectedYyyMMdd("");
        if (RuntimeUtils.isJava16Above()) {
            dialog.setIconImage(ImageRegistry.getImage("list.png"));
        }
        dialog.initialize();
        dialog.setTitle(dialog.getTitle());

        ComponentUtil.setEscapeCanselAction(dialog);
        //ダイアログが起動座標合わせ
        Rectangle sc = Main.getInstance().getGraphicsConfiguration().getBounds();
        // Same lower-right placement as showSimpleCal, using the size the dialog reached in
        // initialize().
        int x = sc.x + sc.width - dialog.getSize().width - 30;
        int y = sc.y + sc.height - dialog.getSize().height - 65;
        dialog.setLocation(x, y);
        WindowHandle.active(dialog);
    }

    /**
     * 会議室予約を確定する。
     * <pre>
     * 予約内容をCAMServerへ送信する。
     * 失敗した場合はエラーを表示してfalseを返す。
     * </pre>
     */
    public static boolean updConferenceRoom(CalendarBean bean, int _type) {

        try {
            String ret = "";
            // The reservation is refused before anything is sent if the server is older than the
            // version this feature needs.
            boolean isConf = RuntimeUtil.isServerAvailable("2.50.16");
            if (!isConf) {
                MsgDialog.showInfoMessage("会議室予約を利用するには、CAMServer v2.50.16以降のバージョンが必要です。");
                return false;
            }

            // The server's reply code decides the result: "10" means the room is not registered,
            // "11" means the time slot is taken, "1" means success, and any other reply is a
            // general failure; only "1" returns true.
            ret = ConferenceRoomReserveSendUDP.send(_type, bean);
            if ("10".equals(ret)) {
                MsgDialog.showErrorMessage("会議室「" + bean.getPlace()
                        + "」はCAMServerに登録されていません。");
                return false;
            } else if ("11".equals(ret)) {

                MsgDialog.showErrorMessage("指定の時間に会議室「" + bean.getPlace() + "」が予約されていました。\n"
                        + "時間を変更し再実行してください。");
                return false;
            } else if ("1".equals(ret)) {
                return true;
            } else {
                MsgDialog.showErrorMessage("会議室予約に失敗しました。");
                return false;
            }

        } catch (Exception e1) {
            e1.printStackTrace();
            MsgDialog.showErrorMessage(e1);
            return false;
        }

    }

    public static void showUpdTodoProgress(Component invoker, CalendarBean bean) {
        // A cancelled dialog returns null, which updTodoProgress treats as no change.
        String ret = showTodoProgressUpd(invoker, bean);
        updTodoProgress(bean, ret);
    }

    public static void updTodoProgress(CalendarBean bean, String ret) {
        // Null means the user cancelled, so nothing is saved or sent.
        if (ret == null) {
            return;
        }

        bean.setProgress(ret);
        if (bean.isCommonSchedule()) {
            //ユーザープロパティの更新
            if (bean.getReservationUserMap().containsKey(UserManager.currentUser().getUserId())) {
                HashMap map = new HashMap(bean.getReservationUserMap());
                map.put(UserManager.currentUser().getUserId(), ret);
                bean.setReservationUserMap(map);
            }
        }

        // The month file is loaded, the old bean is removed and the new one added, and the file is
        // stored while holding NotifyScheduleDelegate.mutex, so this write and the notifier's
        // access to the file do not overlap.
        synchronized (NotifyScheduleDelegate.mutex) {
            CalendarContainer container = CalendarUtil.getContainer(bean.getDateCalendar());
            container.removeCalendarBean(bean);
            container.addCalendarBean(bean);
            store(container);
        }
        // The calendar is redrawn on the bean's date only after the store, so it shows the saved
        // progress.
        reload(bean.getDateCalendar());

        if (bean.isCommonSchedule()) {

            //バックグラウンドで実行する
            new Thread() {
                public void run() {
                    ArrayList list = new ArrayList(bean.getReservationUserMap().keySet());
                    // The sender is taken out of the recipients, and user ids not known to
                    // UserManager are dropped.
                    list.remove(UserManager.currentUser().getUserId());
                    ArrayList newlist = new ArrayList();
                    for (Iterator iter = list.iterator(); iter.hasNext();) {
                        String userid = (String) iter.next();
                        User user = UserManager.get(userid);
                        if (user == null) {
                            continue;
                        }
                        newlist.add(UserManager.get(userid));
                    }
                    // ToDoの依頼者
                    //依頼者が既にreservationUserMapにいる場合もあるので、その場合は二重登録にならないようにする
                    if (!list.contains(bean.getTodoIraiUserid())) {
                        User iraiUser = UserManager.get(bean.getTodoIraiUserid());
                        if (iraiUser != null && !iraiUser.isOneself()) {
                            newlist.add(iraiUser);
                        }
                    }

                    //（対象ユーザー0）
                    if (newlist.isEmpty()) {
                        return;
                    }
                    Message message = new Message();
                    message.setPanelName("メッセンジャー");
                    message.setCurrentTime();
                    message.createID(0);
                    message.setOpened(false);
                    message.setSilent(true);
                    //ログ保存しない
                    message.setNolog(true);
                    message.setUserName(UserManager.currentUser().getUserName());
                    message.setHostName(UserManager.currentUser().getComputerName());
                    message.setMessageClass(0);
                    //IDとステータスのみ
                    message.addGeneralPurposes("COMMON_SCHEDULE_BEAN_ID", bean.getID());
                    message.addGeneralPurposes("COMMON_TODO_PROGRESSVAL_VAL", bean.getProgress());
                    message.addGeneralPurposes("COMMON_TODO_PROGRESS_REPEAT_ID", bean.getRepeatID() + "");

                    //Parent_idが有る場合には再度設定する
                    String pMsgId = (String) bean.getCommonProps().get("COMMON_SCHEDULE_PARENT_MSGID");
                    if (StringUtil.isExist(pMsgId)) {
                        message.addGeneralPurposes("PARENT_MSGID", pMsgId);
                    }

                    message.setMessage("ToDo「" + bean.toString() + "」の進捗を" + bean.getProgress() + "%へ更新しました。");
                    message.setScheduleReserveAction("5");
                    Main.getInstance().getInputPanel().send(message, "メッセンジャー", newlist);

                }
            }.start();
        }

    }

    /**
     * ToDoの進捗更新
     * <br>「 担当者名:」～％
     *
     */
    public static String showTodoProgressUpd(Component parentComponent, CalendarBean bean) {
        // Eleven choices: index n stands for n*10 percent, and the last entry "完了" is index 10,
        // meaning 100.
        Vector vec = new Vector();
        vec.add("0 %");
        vec.add("10 %");
        vec.add("20 %");
        vec.add("30 %");
        vec.add("40 %");
        vec.add("50 %");
        vec.add("60 %");
        vec.add("70 %");
        vec.add("80 %");
        vec.add("90 %");
        vec.add("完了");

        JPanel panel = new JPanel();

        panel.setPreferredSize(new Dimension(260, 50));
        FlowLayout flowLayout1 = new FlowLayout();
        flowLayout1.setHgap(4);
        flowLayout1.setAlignment(FlowLayout.LEFT);
        panel.setLayout(flowLayout1);
        JLabel l = new JLabel(UserManager.get(UserManager.currentUser().getUserId()).getUserName() + " の進捗率:");
        panel.add(l);
        JComboBox jComboBox = new JComboBox(vec);
        jComboBox.setPreferredSize(new Dimension(80, 20));
        panel.add(jComboBox);

        //選択肢の位置から判定
        String s = bean.getProgress();

        // The stored progress is turned back into a list index from its first digit: "0" gives 0,
        // "30" gives 3, and "100" first gives 1 and is then set to 10.
        int p = 0;
        if (!s.equals("0")) {
            p = Integer.parseInt(s.substring(0, 1));
        }
        if (s.equals("100")) {
            p = 10;
        }
        jComboBox.setSelectedIndex(p);

        // The two custom buttons make OK return 0; any other result, closing the window included,
        // returns null.
        int ret = JOptionPane.showOptionDialog(
                parentComponent,
                panel,
                "「" + bean.getTitle() + "」の進捗率更新",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null, new String[]{"ＯＫ", "キャンセル"}, "ＯＫ");

        if (ret == 0) {
            int index = jComboBox.getSelectedIndex();

            // Index 0 returns "0" rather than "00"; any other index gets a zero appended, so 3
            // gives "30" and 10 gives "100".
            if (index == 0) {
                //0%の場合は「0」を返す
                return "0";
            }
            return index + "0";
        }

        return null;
    }

    public static CalendarBean createNewTodoBean() {
        CalendarBean bean = (CalendarBean) XMLPersistence.load(CalendarBean.class, true, TodoAddDialog.TODO_NEW_PATH);
        String date = getNextEigyoubi(DateUtil.getStrToday8(), 3);
        bean.setDate(date);
        bean.setTodo(true);

        return bean;
    }

    public static Calendar getNextEigyoubi(Calendar cal, int add) {
        // Adds add days to the date, then moves forward one day at a time until isEigyoubi is
        // true; from a Friday with add 3, Monday is returned unless it is a holiday.
        cal = DateCalculate.add(cal, 0, 0, add, 0, 0, 0, 0);
        while (true) {
            //営業日かどうか
            if (isEigyoubi(cal)) {
                break;
            }
            DateCalculate.add(cal, 0, 0, 1, 0, 0, 0, 0);
        }
        return cal;

    }

    public static String getNextEigyoubi(String keyYmd, int add) {
        // String form of the same search, reading and returning yyyyMMdd keys.
        Calendar cal = DateUtil.toCalendar(keyYmd);
        cal = getNextEigyoubi(cal, add);
        return DateUtil.toStringDate(cal, "yyyyMMdd");
    }

    public static boolean isEigyoubi(Calendar cal) {
        // Saturdays and Sundays are never business days; any other day is one unless
        // HolidayCalendar gives it a holiday name.
        int day = cal.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SUNDAY || day == Calendar.SATURDAY) {
            return false;
        } else {
            // Calendar.MONTH is zero-based, so 1 is added to get the month number HolidayCalendar
            // is given.
            HolidayCalendar hCalendar = HolidayCalendar.getinstance(cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1));
            String holidyName = hCalendar.getHolidyName(cal.get(Calendar.DATE));
            if (holidyName != null) {
                return false;
            }
            return true;
        }
    }

    /**
     * フレンドのカレンダーを表示
     *
     * @param user
     * @param calpath
     * @return
     */
    public static JPanel getUserCalendarPane(User user, String calpath) {

        // The owner and data path are set before initialize() is called on the new pane.
        CalendarPane pane = new CalendarPane();
        pane.setOtherUser(user);
        pane.setCalObjPath(calpath);
        pane.initialize();
        return pane;
    }

    public static void doScheduleReservation(List selectedUserList) {

        // Stops at once when RuntimeUtil.isScheduleReservationLimit returns false for the selected
        // users.
        if (!RuntimeUtil.isScheduleReservationLimit(selectedUserList)) {
            return;
        }

        boolean alart = false;
        HashMap map = new HashMap();
        Iterator iter = selectedUserList.iterator();
        while (iter.hasNext()) {
            // Any server entry in the selection stops the whole action; users who meet the client
            // version get status "保留", and anyone else is left out with a single notice after the
            // loop.
            User user = (User) iter.next();
            if (user.isServer()) {
                MsgDialog.showInfoMessage("CAMServerへはスケジュール予約できません。");
                return;
            }
            if (user.isUserChatAndMessenger() && user.isAboveVersion("2.38.02")) {
                // The current user is skipped here and added later as "登録者", so that status cannot
                // be overwritten by "保留".
                if (user.isOneself()) {
                    continue;
                }
                map.put(user.getUserId(), "保留");
            } else {
                alart = true;
            }
        }
        if (alart) {
            MsgDialog.showInfoMessage("スケジュール予約が可能なユーザは、\nChat&Messenger v2.38.02以上です。");
        }
        map.put(UserManager.currentUser().getUserId(), "登録者");
        CalendarBean bean = (CalendarBean) XMLPersistence.load(CalendarBean.class, true);
        //当日登録
        bean.setDate(DateUtil.getStrToday8());
        bean.setReservationUserMap(map);

        //登録対象カレンダを表示
        UIUtils.openCalendar();
        showScheduleDialog(0, bean);
    }

    public static void doTodo(List selectedUserList) {
        // Stops at once when RuntimeUtil.isScheduleReservationLimit returns false for the selected
        // users.
        if (!RuntimeUtil.isScheduleReservationLimit(selectedUserList)) {
            return;
        }
        HashMap map = new HashMap();
        Iterator iter = selectedUserList.iterator();
        while (iter.hasNext()) {
            User user = (User) iter.next();
            if (user.isServer()) {
                MsgDialog.showInfoMessage("CAMServerへはToDo登録できません。");
                return;
            }
            if (!user.isAboveVersion("2.50.16")) {
                MsgDialog.showInfoMessage("ToDo登録が可能なユーザは、\nChat&Messenger v2.50.16以上です。\n" + user.getUserName() + "さんを含める事ができません。");
                return;
            }
            //自分のみを選択した場合は参加者に含めない
            if (selectedUserList.size() == 1 && user.isOneself()) {
                continue;
            } else if (user.isOneself()) {
                map.put(user.getUserId(), "0");
            } else {
                map.put(user.getUserId(), "保留");
            }
        }
        CalendarBean bean = createNewTodoBean();
        bean.setReservationUserMap(map);
        //登録対象カレンダを表示
        UIUtils.openCalendar();
        showScheduleDialog(0, bean);

    }

    //「今日の予定」ノードに当日の予定を追加する。
    //  TODOノードもここで追加する
    public static void addTodaySchedule() {
        String yyyyMMdd = DateUtil.getStrToday8();

        CalendarContainer nowcontainer = CalendarUtil.getContainer(yyyyMMdd);
        ArrayList list = (ArrayList) nowcontainer.get(yyyyMMdd);
        if (CollectionsUtil.isExist(list)) {
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                CalendarBean bean = (CalendarBean) iter.next();
                if (bean.isTodo()) {
                    continue;
                }

                CAMTaskPane.scheduleTree.todayNode.add(makeAction(bean, ""));
            }
        }
        //件数表示
        CAMTaskPane.scheduleTree.todayNode.setCntSchedule(CAMTaskPane.scheduleTree.todayNode.getChildCount());
        HashMap repeatMap = new HashMap();

        //TODOノード
        ArrayList nowlist = nowcontainer.getAll();
        //１ヶ月前
        CalendarContainer prev = CalendarUtil.getContainer(DateCalculate.addMonth(-1));
        nowlist.addAll(prev.getAll());
        //１ヶ月後
        CalendarContainer next1 = CalendarUtil.getContainer(DateCalculate.addMonth(1));
        nowlist.addAll(next1.getAll());
        //２ヶ月後
        CalendarContainer next2 = CalendarUtil.getContainer(DateCalculate.addMonth(2));
        nowlist.addAll(next2.getAll());
        //３ヶ月後
        CalendarContainer next3 = CalendarUtil.getContainer(DateCalculate.addMonth(3));
        nowlist.addAll(next3.getAll());

        //３日前
        String oneweekago = DateUtil.toStringDate(DateCalculate.addDate(-3), "yyyyMMdd");

        //全TODO  自分
        int cMiAll = 0;
        int cOneself = 0;
        //依頼された
        int cMiIraisareta = 0;
        int cMiIraisita = 0;

        if (CollectionsUtil.isExist(nowlist)) {
            Collections.sort(nowlist, new CalendarBeanTodoComparator());
            for (Iterator iter = nowlist.iterator(); iter.hasNext();) {
                CalendarBean bean = (CalendarBean) iter.next();
                if (!bean.isTodo()) {
                    continue;
                }

                //３日より前の完了したTODOは除外する
                if (bean.isTodoCompleted()) {
                    if (oneweekago.compareTo(bean.getDate()) > 0) {
                        iter.remove();
                        continue;
                    }
                }
                //リピートを合算しない
                if (bean.isRepeat()) {
                    CalendarBean rb = (CalendarBean) repeatMap.get(bean.getRepeatID() + "");
                    if (rb != null) {
                        continue;
                    } else {
                        //未完成のみを計算する
                        if (!bean.isTodoCompleted()) {
                            repeatMap.put(bean.getRepeatID() + "", bean);
                        }
                    }
                }

                //未完成のみを計算する
                if (!bean.isTodoCompleted()) {
                    cMiAll++;
                }

                CAMTaskPane.scheduleTree.todoAllNode.add(makeAction(bean, ""));
                if (bean.isTodoOneself()) {
                    CAMTaskPane.scheduleTree.todoOneselfNode.add(makeAction(bean, ""));
                    if (!bean.isTodoCompleted()) {
                        cOneself++;
                    }
                }
                //誰かに依頼されたもの
                if (bean.isTodoIraiSareta()) {
                    CAMTaskPane.scheduleTree.todoIraisaretaNode.add(makeAction(bean, ""));
                    if (!bean.isTodoCompleted()) {
                        cMiIraisareta++;
                    }
                } //誰かに依頼した
                else if (bean.isTodoIraiSita()) {
                    CAMTaskPane.scheduleTree.todoIraisitaNode.add(makeAction(bean, ""));
                    if (!bean.isTodoCompleted()) {
                        cMiIraisita++;
                    }
                }
            }
        }
        //件数表示
        CAMTaskPane.scheduleTree.todoAllNode.setCntSchedule(cMiAll);
        CAMTaskPane.scheduleTree.todoOneselfNode.setCntSchedule(cOneself);
        CAMTaskPane.scheduleTree.todoIraisaretaNode.setCntSchedule(cMiIraisareta);
        CAMTaskPane.scheduleTree.todoIraisitaNode.setCntSchedule(cMiIraisita);
    }

    /**
     * 予定を保持するツリーノードを作成する。
     * 表示名は保持するオブジェクトのtoStringとなる。
     *
     * @param bean
     * @return
     */
    private static DefaultMutableTreeNode makeAction(CalendarBean bean, String iconPath) {
        DefaultMutableTreeNode label = new DefaultMutableTreeNode();
        label.setUserObject(bean);
        return label;
    }

}
