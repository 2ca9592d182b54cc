package jp.brisalor.cam.ui.swing;

import app.common.ErrorHandler;
import app.swing.component.ClickableLabel;
import app.swing.util.ComponentUtil;
import app.swing.util.SoundUtil;
import app.util.BeanUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import jp.brisalor.cam.config.BalloonConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ui.swing.common.CAMTextPane;
import jp.brisalor.cam.ui.swing.dialog.AbsenceUtil;
import jp.brisalor.cam.ui.swing.doc.JTreeDocShare;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.tree.JTreeSchedule;
import jp.brisalor.cam.ui.swing.util.SelectUserRefresh;
import jp.brisalor.cam.ui.swing.util.TaskTrayUtil;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.util.WindowHandle;

public class BalloonView extends javax.swing.JWindow {

    /**
     * Panel names compared in the click handler to decide which screen a balloon opens;
     * removeBallon and isShowing match on the same names.
     */
    public static final String BALLOON_NAME_ABSENCE = "不在モード";
    public static final String BALLOON_NAME_SCHEDULE = "スケジュール";
    public static final String BALLOON_NAME_TELEPHONE = "電話";
    public static final String BALLOON_NAME_TODO = "ToDo";

    /**
     * Background colours per balloon kind, applied to the content pane and the text pane; the
     * title bar always uses chatBagColor instead.
     */
    static private final Color msgBagColor = new Color(255, 215, 239);
    static private final Color openBagColor = new Color(255, 255, 255);
    static private final Color chatBagColor = new Color(250, 250, 215);
    static private final Color calendarBagColor = new Color(241, 252, 252, 255);
    static private final Color todoBagColor = new Color(255, 255, 153, 255);
    static private final Color bbsBagColor = new Color(215, 215, 249, 255);
    static private final Color userStatusBagColor = new Color(213, 238, 255, 255);

    static private final Color notReadBagColor = new Color(255, 140, 0, 255);
    /**
     * Shared config supplying display times in seconds, the saved screen position and the window
     * opacity.
     */
    static private BalloonConfig balConfig = BalloonConfig.getInstance();

    /**
     * Title-bar icon; because it is static, the constructor replaces it whenever a non-null icon
     * is passed, and any balloon whose top panel is built afterwards shows that icon.
     */
    static private ImageIcon icon = ImageRegistry.getImageIcon("balloon.png");

    private Color bagColor = chatBagColor;

    private static final long serialVersionUID = 1L;

    private JPanel jContentPane = null;

    private JTextPane centerText = null;

    private JScrollPane centerScrollPane = null;

    // 処理用メンバ変数
    private String panelName = "";

    private String title = null;

    private String message = null;

    /**
     * One listener instance is attached to both the window and the text pane, so a click on either
     * runs the same close-and-open logic.
     */
    private Adapter adapter = new Adapter();

    public BalloonView(final ImageIcon icon, final String panelName, final String title, final String message, final Color bagColor, final int deltime, final Point p) {
        // The owner is jre14f, which the static block creates only below Java 1.5, so on newer
        // runtimes the owner is null.
        super(jre14f);

        // Registered before initialize() runs, so setMyLocation's count already includes this
        // balloon and the first balloon is offset by 10 pixels.
        balloonList.add(this);
        if (icon != null) {
            BalloonView.icon = icon;
        }
        this.panelName = panelName;
        this.title = title;
        this.message = message;
        this.bagColor = bagColor;
        this.point = p;
        // Self reference so the timer thread below can remove exactly this instance from
        // balloonList.
        this.balloon = this;
        // deltime is in seconds; a negative value means the balloon stays until clicked or closed.
        // Example: deltime 5 sleeps 5000 ms, then closes.
        if (deltime > 0) {
            new Thread() {
                @Override
				public void run() {
                    try {
                        sleep(deltime * 1000);
                    } catch (final InterruptedException e) {
                    }

                    // Removed before removeForJRE14 so that its emptiness check sees the list
                    // without this balloon.
                    balloonList.remove(balloon);
                    dispose();
                    removeForJRE14();
                }
            }.start();
        }
    }

    /**
     * メッセージポップアップ表示処理
     *
     * @param title
     * @param message
     * @param masgID
     * @return
     */
    public static BalloonView showMsgBallon(final String title, final String message, final String masgID) {
        // Keeps the message ID on the balloon so removeBallonForRecvMdg can close it once the
        // message is handled elsewhere.
        return showRevMsg(ImageRegistry.getImageIcon("recvmsg.gif"), "メッセンジャー", title, message, msgBagColor, balConfig.getDisplayMsgTime(), masgID);
    }

    /**
     * オープンポップアップ表示処理
     *
     * @param title
     * @param message
     */
    public static void showOpenBallon(final String title, final String message) {
        // The leading newline pushes the text one line down inside the text pane.
        show(ImageRegistry.getImageIcon("email_open.png"), "", title, "\n" + message, openBagColor, balConfig.getDisplayOpenTime(), null);
    }

    /**
     * 受信未読通知
     *
     * @param title
     * @param message
     * @param panelName
     * @return
     */
    public static BalloonView showNotReadBallon(final String title, final String message, final String panelName) {
        // A time of -1 means no auto-close; the view is returned so the caller can dispose it
        // later (it is null if show declined).
        final BalloonView view = show(ImageRegistry.getImageIcon("attention.png"), panelName, title, message, notReadBagColor, -1, null);
        return view;
    }

    /**
     * チャットポップアップ表示処理
     *
     * @param panelName
     * @param title
     * @param showContext
     * @param masgID
     * @param keyward
     * @param mentionUser
     */
    public static void showChatBallon(final String panelName, final String title, final String showContext, final String masgID, final String keyward, boolean mentionUser) {

        // Expects the panel's UI item to hold a ChatRoomNode; any other node type makes this cast
        // throw ClassCastException.
        UIItem item = UIItemMgr.get(panelName);
        ChatRoomNode node = (ChatRoomNode) item.getNode();
        int time = node.getDisplayChatTime();
        // Keywords are comma separated, trimmed, and blanks skipped; the first one found
        // case-insensitively in keyward switches to the keyword display time. Example: "urgent,
        // release" with keyward "Release notes" matches "release".
        if (node.isKeywardCheck() && StringUtil.isExist(node.getKeywardText())) {
            String keywardText = node.getKeywardText();
            String[] keywards = keywardText.split(",");
            for (int i = 0; i < keywards.length; i++) {
                String key = keywards[i].trim();
                if (StringUtil.isExist(key)) {
                    if (StringUtil.indexOfIgnoreCase(keyward, key) != -1) {
                        time = node.getKeywardDisplayChatTime();
                        break;
                    }
                }
            }
        }
        // A mention overrides both the normal and the keyword display time.
        if (mentionUser) {
            time = -1; // メンションの場合、自動では閉じない
        }

        showRevMsg(ImageRegistry.getImageIcon("chat_recv.gif"), panelName, title, showContext, chatBagColor, time, masgID);
    }

    public static void showChatOpeBallon(final String title, final String message) {
        show(ImageRegistry.getImageIcon("chat.gif"), "", title, message, chatBagColor, balConfig.getDisplayChatOpeTime(), null);
        // Runs even when show() declined to create a balloon.
        CAMTaskPane.expandChat();
    }

    /**
     * カレンダポップアップ表示処理
     *
     * @param title
     * @param message
     */
    public static void showCalendarBallon(final String title, final String message) {
        // The schedule panel name makes a click open the calendar at today's node.
        show(ImageRegistry.getImageIcon("clock_move.gif"), BALLOON_NAME_SCHEDULE, title, message, calendarBagColor, -1, null);
    }

    public static void showScheduleApprovalBallon(final String title, final String message) {
        show(ImageRegistry.getImageIcon("common_schedule.png"), BALLOON_NAME_SCHEDULE, title, message, calendarBagColor, -1, null);
    }

    /**
     * TODOポップアップ表示処理
     *
     * @param title
     * @param message
     */
    public static void showTodoBallon(final String title, final String message) {
        show(ImageRegistry.getImageIcon("todo.gif"), BALLOON_NAME_TODO, title, message, todoBagColor, -1, null);
    }

    /**
     * 電話ポップアップ表示処理
     *
     * @param title
     * @param message
     */
    public static BalloonView showTelephoneBallon(final String title, final String message) {
        // Shares the calendar colour; the telephone panel name has no special case in the click
        // handler, so it is treated as a tab name.
        BalloonView view = show(ImageRegistry.getImageIcon("telephone.gif"), BALLOON_NAME_TELEPHONE, title, message, calendarBagColor, -1, null);
        return view;
    }

    /**
     * 文書共有ポップアップ表示処理
     *
     * @param title
     * @param message
     */
    public static void showDocShareBallon(final String title, final String message) {
        // The "文書管理" panel name routes a click to the document-sharing screen.
        show(CAMConst.DOC_SHARE_ICON, "文書管理", title, message, bbsBagColor, -1, null);
    }

    public static void showUserStateChangeBallon(final String title, final String message) {
        show(ImageRegistry.getImageIcon("user_online.png"), "", title, "\n" + message, userStatusBagColor, -1, null);
    }

    /**
     * ポップアップ表示処理
     *
     * @param icon
     * @param panelName
     * @param title
     * @param message
     * @param bagColor
     * @param deltime
     * @param p
     * @return
     */
    public static synchronized BalloonView show(final ImageIcon icon, final String panelName, final String title, final String message, final Color bagColor, final int deltime, final Point p) {

        // Synchronized on the class so the count check and list insertion of concurrent callers
        // cannot interleave; every null return must be handled by callers.
        if (RuntimeUtil.isRunningServerMode()) {
            return null;
        }

        if (deltime == 0) {
            return null;
        }
        // Once ten balloons are listed, further requests are dropped and null is returned.
        if (balloonList.size() == 10) {
            // 10件以上表示しない
            return null;
        }

        // Order matters: the constructor lists the balloon, initialize() lays it out and positions
        // it, and only then is it shown and, below Java 1.5, kept on top.
        final BalloonView popupView = new BalloonView(icon, panelName, title, message, bagColor, deltime, p);
        popupView.initialize();
        popupView.setVisible(true);
        startAlwaysOnTop(popupView);
        return popupView;
    }

    /**
     * メッセージポップアップ表示
     *
     * @param icon
     * @param panelName
     * @param title
     * @param message
     * @param bagColor
     * @param deltime
     * @param masgID
     * @return
     */
    public static synchronized BalloonView showRevMsg(final ImageIcon icon, final String panelName, final String title, final String message, final Color bagColor, final int deltime, final String masgID) {
        // The message ID is set only after show() succeeds, so declined balloons return null
        // without an ID.
        final BalloonView ballon = show(icon, panelName, title, message, bagColor, deltime, null);
        if (ballon == null) {
            return null;
        }
        ballon.msgID = masgID;
        return ballon;
    }

    /**
     * Java1.5未満の環境でバルーンの親となるフレーム
     */
    public static JFrame jre14f;

    /**
     * Java1.5未満の環境でバルーンを最前面に保つスレッド
     */
    static Thread onTop;

    static {
        // Only below Java 1.5 is this hidden owner frame created; every use of jre14f is guarded
        // by the same version check.
        if (!RuntimeUtils.isJava15Above()) {
            jre14f = new JFrame();
            jre14f.setIconImage(ImageRegistry.getImage("comment.png"));
            jre14f.setUndecorated(true);
            jre14f.setTitle("バルーン通知");
        }
    }

    /**
     * Java1.5未満の環境でバルーンを最前面に保つ処理を開始する。
     *
     * @param popupView
     */
    private static void startAlwaysOnTop(final BalloonView popupView) {
        if (RuntimeUtils.isJava15Above()) {
            // バージョン1.5以上の場合、無効
            return;
        }

        jre14f.setVisible(true);
        // A new thread is created only when none exists or the previous one finished; its loop
        // re-raises the owner frame every 6 seconds and ends once balloonList is empty.
        if (onTop == null || !onTop.isAlive()) {
            onTop = new Thread() {
                @Override
                public void run() {
                    while (!balloonList.isEmpty()) {
                        try {
                            jre14f.setVisible(true);
                            WindowHandle.setAlwaysOnTop(jre14f);
                            sleep(6000);
                        } catch (final Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        }
        // Calling start() on a thread that is still running throws IllegalThreadStateException,
        // which is swallowed here, so a running keeper thread simply continues.
        try {
            onTop.start();
        } catch (final Throwable t) {
        }
    }

    /**
     * すべてポップアップを閉じる
     *
     */
    public static void removeAllBallon() {
        // The CopyOnWriteArrayList iterator works on a snapshot, so disposeBalloon can remove
        // entries from the list during this loop.
        try {
            // disposeBalloon disposes each entry and removes it from the list.
            final Iterator iter = balloonList.iterator();
            while (iter.hasNext()) {
                final BalloonView element = (BalloonView) iter.next();
                element.disposeBalloon();
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Always hides the window, but disposes and unlists only if it is still listed, so a balloon
     * already removed by its timer or a remove call is not processed twice; also stops any
     * notification sound.
     */
    public void disposeBalloon() {
        setVisible(false);
        if (balloonList.contains(this)) {
            dispose();
            balloonList.remove(this);
        }
        SoundUtil.stopSound();
        removeForJRE14();
    }

    /**
     * ポップアップ非表示処理
     *
     */
    private static void removeForJRE14() {
        // Hides the shared owner frame once the last balloon is gone; does nothing on Java 1.5 and
        // above, where jre14f is null.
        if (!RuntimeUtils.isJava15Above()) {
            if (balloonList.isEmpty()) {
                jre14f.setVisible(false);
            }
        }
    }

    /**
     * 表示されているポップアップを閉じる
     *
     */
    public static void removeActiveBallon() {
        final String name = UIUtils.getActiveRightTabPaneName();
        removeBallon(name);
    }

    /**
     * 指定のポップアップを削除する
     *
     * @param name
     */
    public static void removeBallon(final String name) {
        // Matching and disposal run on a separate thread while the sound is stopped at once on the
        // calling thread; the snapshot iterator allows removing entries mid-loop.
        if (balloonList.size() == 0) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    final Iterator iter = balloonList.iterator();
                    while (iter.hasNext()) {
                        final BalloonView element = (BalloonView) iter.next();
                        if (element != null && element.panelName.equals(name)) {
                            balloonList.remove(element);
                            element.dispose();
                        }
                    }
                    removeForJRE14();
                } catch (final Exception e) {
                }
            }
        }.start();
        SoundUtil.stopSound();
    }

    /**
     * 指定のメッセージIDのポップアップを削除する
     *
     * @param masgID
     */
    public static void removeBallonForRecvMdg(final String masgID) {
        if (balloonList.size() == 0) {
            return;
        }
        // Null or empty IDs are ignored, so balloons created without a message ID are never
        // matched here.
        if (!StringUtil.isExist(masgID)) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    final Iterator iter = balloonList.iterator();
                    while (iter.hasNext()) {
                        final BalloonView element = (BalloonView) iter.next();
                        // Calling equals on masgID keeps the check working for balloons whose
                        // msgID is null.
                        if (element != null && masgID.equals(element.msgID)) {
                            balloonList.remove(element);
                            element.dispose();
                        }
                    }
                    removeForJRE14();
                } catch (final Exception e) {
                }
            }
        }.start();
        SoundUtil.stopSound();
    }

    /**
     * 既にポップアップが表示している場合True、そうでない場合、Falseを返す。
     *
     * @param name
     * @return boolean
     */
    public static boolean isShowing(final String name) {
        // Linear scan with exact, case-sensitive panel-name matching; returns at the first match.
        if (balloonList.size() == 0) {
            return false;
        }

        final Iterator iter = balloonList.iterator();
        while (iter.hasNext()) {
            final BalloonView element = (BalloonView) iter.next();
            if (element != null && element.panelName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Raw list of BalloonView; copy-on-write lets timer threads, removal threads and the UI thread
     * add and remove while others iterate.
     */
    private static final List balloonList = new CopyOnWriteArrayList();

    /**
     * Explicit screen position; when null, setMyLocation falls back to the saved config position
     * or the bottom-right screen corner.
     */
    private Point point;

    private BalloonView balloon;

    private String msgID;

    /**
     * Must run before setVisible; it fixes the 226x105 size, builds the content lazily, positions
     * the window and applies the configured opacity.
     */
    public void initialize() {
        setLocationRelativeTo(null);
        setSize(new Dimension(226, 105));
        setContentPane(getJContentPane());
        // Must follow setSize because the default position subtracts the window's own width and
        // height.
        setMyLocation();
        if (RuntimeUtils.isJava15Above()) {
            setAlwaysOnTop(true);
        }

        addMouseListener(adapter);
        final float windowOpaque = balConfig.getWindowOpaque();
        ComponentUtil.setWindowOpaque(this, windowOpaque);

    }

    /**
     * 通知ポップアップ画面の表示場所を設定
     */
    private void setMyLocation() {
        if (this.point != null) {
            setLocation(this.point);
            return;
        }

        // Each listed balloon, this one included, shifts the window 10 pixels up and left so
        // stacked balloons stay partly visible.
        final int count = balloonList.size();

        final Point ballp = balConfig.getLocationOnScreen();
        if (ballp != null) {
            // 指定されたバルーン表示位置
            int x = ballp.x - (count * 10);
            int y = ballp.y - (count * 10);
            setLocation(x, y);
            return;
        }

        final Rectangle sc = this.getGraphicsConfiguration().getBounds();

        // 既定の表示位置（画面右下）
        int x = (int) sc.x + (int) sc.width - getSize().width + 5;
        int y = (int) sc.y + (int) sc.height - getSize().height - 40;
        x -= (count * 10);
        y -= (count * 10);
        setLocation(x, y);

    }

    /**
     * Built once; bevelled border, title bar at the top and the scrollable message text filling
     * the centre.
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
            jContentPane.setBackground(bagColor);
            jContentPane.add(getTopPanel(), BorderLayout.NORTH);
            jContentPane.add(getCenterScrollPane(), BorderLayout.CENTER);
        }
        return jContentPane;
    }

    private JTextPane getCenterText() {
        if (centerText == null) {
            centerText = new CAMTextPane();
            if (RuntimeUtil.isDefaultFontMeirio()) {
                centerText.setFont(CAMConst.defaultFont12);
            }
            // Read-only text on the balloon colour; the shared adapter makes clicks on the text
            // behave like clicks on the window.
            centerText.setEditable(false);
            centerText.setBackground(bagColor);
            centerText.setText(message);
            centerText.addMouseListener(adapter);
        }
        return centerText;
    }

    private JLabel titelLb = null;

    private JPanel topPanel = null;

    private JLabel iconLb = null;

    private JLabel closeLb = null;

    /**
     * Press event recorded by MyMouseListener; the drag handler uses its coordinates as the grab
     * offset.
     */
    private MouseEvent start;

    private JPanel getTopPanel() {
        if (topPanel == null) {

            // バーアイコン
            iconLb = new JLabel();
            iconLb.setOpaque(true);
            iconLb.setPreferredSize(new Dimension(20, 20));
            iconLb.setBackground(chatBagColor);
            iconLb.setIcon(icon);

            // タイトルテキスト
            titelLb = new JLabel();
            titelLb.setText(title);
            titelLb.setOpaque(true);
            if (RuntimeUtil.isDefaultFontMeirio()) {
                titelLb.setFont(CAMConst.defaultFont12);
            }
            titelLb.setBackground(chatBagColor);
            titelLb.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
            titelLb.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
            // Only the title label gets the press and drag listeners, so the balloon can be moved
            // only by its title.
            titelLb.addMouseListener(new MyMouseListener());
            titelLb.addMouseMotionListener(new MyMouseMotionListener());

            // 閉じるボタン

            closeLb = new ClickableLabel();
            closeLb.setIcon(ImageRegistry.getImageIcon("close.jpg"));
            closeLb.setOpaque(true);
            closeLb.setBackground(chatBagColor);
            // Clicking close restores the tray icon and disposes the balloon without running the
            // adapter's screen-opening logic.
            closeLb.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    TaskTrayUtil.replaceImageWithDelete(Main.getTryIcon());
                    disposeBalloon();
                }

            });
            topPanel = new JPanel();
            topPanel.setLayout(new BorderLayout());
            topPanel.setPreferredSize(new Dimension(120, 24));
            topPanel.add(iconLb, BorderLayout.WEST);
            topPanel.add(titelLb, BorderLayout.CENTER);
            topPanel.add(closeLb, BorderLayout.EAST);

        }
        return topPanel;
    }

    private JScrollPane getCenterScrollPane() {
        if (centerScrollPane == null) {
            centerScrollPane = new JScrollPane();
            centerScrollPane.setPreferredSize(new Dimension(120, 60));
            centerScrollPane.setViewportView(getCenterText());
        }
        return centerScrollPane;
    }

    /**
     * マウスアダータークラス
     *
     * ■メニュー処理 ■バルーンクリック時の処理
     *
     */
    private final class Adapter extends MouseAdapter {
        /**
         * A right click only shows the position menu; any other click closes the balloon and then,
         * on the event thread, opens the screen chosen by panelName.
         */
        @Override
        public void mouseClicked(final MouseEvent e) {

            // 右クリックの場合、メニューを表示
            if (SwingUtilities.isRightMouseButton(e)) {
                final JPopupMenu menu = getJPopupMenu();
                // The menu appears offset 30 pixels right and 5 down from the click point,
                // relative to the clicked component.
                menu.show((Component) e.getSource(), e.getX() + 30, e.getY() + 5);
                return;
            }

            Main.active();
            Main.getInstance();
            disposeBalloon();
            // Routing is deferred with invokeLater so it runs after the current mouse event has
            // finished and the balloon is already gone.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (BALLOON_NAME_ABSENCE.equals(panelName)) {
                            // 不在解除する
                            AbsenceUtil.updateAbsence(false);
                            return;
                        }

                        if ((BALLOON_NAME_SCHEDULE).equals(panelName)) {
                            // カレンダーを開く
                            UIUtils.openCalendar();
                            // マイカレンダーのアクティブ化
                            UIUtils.selectPane(BALLOON_NAME_SCHEDULE);
                            // 当日ノードを開く
                            JTreeSchedule.expandPath(JTreeSchedule._this.todayNode);
                            return;
                        }
                        if ((BalloonView.BALLOON_NAME_TODO).equals(panelName)) {
                            // カレンダーを開く
                            UIUtils.openCalendar();

                            // ToDo一覧ノードを開く
                            JTreeSchedule.expandPath(JTreeSchedule._this.todoAllNode);
                            return;
                        }

                        if ("文書管理".equals(panelName)) {
                            // 文書管理を開く
                            UIUtils.openDocShare();
                            // 文書管理のアクティブ化
                            UIUtils.selectPane("文書管理");

                            // Calls JTreeDocShare.expandPath reflectively with the tree's root
                            // node.
                            BeanUtil.invokeStatic(Class.forName("jp.brisalor.cam.ui.swing.doc.JTreeDocShare"), "expandPath", new Object[] { //
                                JTreeDocShare.rootNode, });

                            return;
                        }

                        // 上部タブの指定にバルーンパネル名で指定する。
                        if (StringUtil.isExist(panelName)) {
                            // タブに存在しない場合、タブを追加する。
                            String openPanel = panelName;
                            // The stored message may replace the panel name via
                            // shouldOverridePanelNameWithTabUser; if no message is found, the
                            // balloon's own panel name is used.
                            Message msg = MessagePanel.msgIDs.get(msgID);
                            if (msg != null) {
                                openPanel = UIItemMgr.shouldOverridePanelNameWithTabUser(openPanel, msg);
                            }
                            InputPanel.giveParentMsgId(null, false);
                            boolean ret = UIUtils.selectPane(openPanel);
                            // If no tab with that name could be selected, a tab is opened under
                            // the balloon's original panel name and a chat task is added.
                            if (!ret) {
                                UIUtils.openTab(panelName);
                                CAMTaskPane.addChatTask();
                            }

                            new Thread() {
                                @Override
                                public void run() {

                                    // Waits 500 ms before restoring the parent message, refreshing
                                    // and scrolling to the message, giving the newly selected or
                                    // opened tab time to appear.
                                    RuntimeUtils.sleep(500);
                                    if (UIItemMgr.isChat(panelName)) {
                                        InputPanel.giveParentMsgId(msg, true);
                                    }
                                    SelectUserRefresh.mark();
                                    if (msg != null) {
                                        UIUtils.moveMessage(msg.getPanelName(), msgID);
                                    }
                                }
                            }.start();

                        }

                        // Reached for every balloon not handled by the special cases above,
                        // including those with an empty panel name.
                        TaskTrayUtil.replaceImageWithDelete(Main.getTryIcon());
                        InputPanel.focus();

                    } catch (final Exception e2) {
                        ErrorHandler.dispose(e2);
                    }
                }
            });
        }
    }

    // 右クリックメニュー
    private JPopupMenu jPopupMenu = null;

    private JMenuItem jMenuItem = null;

    /**
     * Records the mouse press on the title so dragging can keep the same grab point.
     */
    private class MyMouseListener extends MouseAdapter {
        @Override
        public void mousePressed(final MouseEvent me) {
            start = me;
        }
    }

    private class MyMouseMotionListener extends MouseMotionAdapter {
        private Point loc;

        private Window frame;

        /**
         * New location is the window location plus the pointer's move since the press. Example:
         * window at (100, 100), pressed at (10, 5), dragged to (30, 15) moves it to (120, 110).
         */
        @Override
        public void mouseDragged(final MouseEvent me) {
            // The owning window is looked up on the first drag and cached for later drags.
            if (frame == null) {
                Component cmp = (Component) me.getSource();
                frame = SwingUtilities.windowForComponent(cmp);
            }
            try {
                loc = frame.getLocation(loc);
                int x = loc.x - start.getX() + me.getX();
                int y = loc.y - start.getY() + me.getY();
                frame.setLocation(x, y);
            } catch (Exception ex) {
            }

        }
    }

    private JPopupMenu getJPopupMenu() {
        if (jPopupMenu == null) {
            jPopupMenu = new JPopupMenu();
            jPopupMenu.add(getJMenuItem());
        }

        return jPopupMenu;
    }

    private JMenuItem getJMenuItem() {
        if (jMenuItem == null) {
            jMenuItem = new JMenuItem();
            jMenuItem.setText("現在の位置をバルーン表示位置に指定");
            jMenuItem.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(final java.awt.event.ActionEvent e) {
                    // Saves the window's current screen position into the config and persists it,
                    // so later balloons without an explicit point stack from there.
                    final Point p = getLocationOnScreen();
                    balConfig.setLocationOnScreen(p);
                    XMLPersistence.store(balConfig);
                }
            });
        }

        return jMenuItem;
    }
}
