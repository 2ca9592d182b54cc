/*
 * Builds and runs the main application window as a process-wide singleton: a frame whose content
 * is split into a task pane on the left and, on the right, a tabbed message area above an input
 * panel. Startup takes two calls. initialize builds the panels, a placeholder menu bar and the
 * window size. startAfter then rebuilds the real menus and toolbar on the Swing event thread and,
 * one second later, installs keyboard shortcuts and window listeners. Tab changes, resizes and
 * divider moves feed back into divider sizing and saved layout through SaveWindow, UIItemMgr and
 * UIUtils. Closing the window hides or iconifies it, while confirmCloseExit ends the process
 * through ShutdownHook; the remaining methods derive workspace-, config- and install-relative
 * paths, creating some directories on first use.
 */
package jp.brisalor.cam.ui.swing;

import app.common.ErrorHandler;
import app.swing.util.FontUtil;
import app.util.Debug;
import app.util.ObjectProperties;
import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.brisalor.cam.ShutdownHook;
import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.CAMServerMenu;
import jp.brisalor.cam.ui.swing.actions.help.FriendInvite;
import jp.brisalor.cam.ui.swing.actions.inputmap.OpenShortcutAction;
import jp.brisalor.cam.ui.swing.browser.BrowserToolBar;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.JTreeChat;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;
import jp.brisalor.cam.ui.swing.tree.MsgrRootNode;
import jp.brisalor.cam.ui.swing.util.CAMFontUtil;
import jp.brisalor.cam.ui.swing.util.SelectUserRefresh;
import jp.brisalor.cam.ui.swing.util.TaskTrayUtil;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.Mac;
import jp.brisalor.cam.util.PremiumLicense;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * メイン画面
 */
public class Main extends Application {
    /**
     * Last extended state recorded on resize; active restores the frame maximized only when this
     * equals MAXIMIZED_BOTH, otherwise as NORMAL.
     */
    public static int windowState = 0;

    /**
     * Chosen once at class load from whether the process runs in server mode; getAppTitle starts
     * the window title with it.
     */
    public static String applicationName = RuntimeUtil.isRunningServerMode() ? "CAMServer" : "Chat&Messenger";

    /**
     * Singleton instance, set by the constructor and by getInstance; the listeners and delayed
     * setup code reach the frame through it.
     */
    private static Main main;

    public CAMTaskPane camTaskPane = null;

    public MessagePanel messengerPanel = null;

    public InputPanel inputPanel = null;

    private JSplitPane verticalSplitPane = null;

    private CloseTabbedPane messageTab = null;

    private JSplitPane rightSplitPane = null;

    private ApplicationConfig config = null;

    private JPanel toolBarPanel = null;

    // ユーザーディレクトリ変更有りフラグ
    public boolean changeUserDir = false;

    // ワークスペース
    public String workSpacePath = null;

    // アプリケーションインストールパス
    public String installPath = System.getProperty("user.dir", "");

    /**
     * Cached absolute config directory, computed once by getConfigPath; later changes to
     * workSpacePath do not alter it.
     */
    private String configPath = null;

    /**
     * Every construction overwrites the static instance, so constructing a second frame changes
     * what getInstance returns.
     */
    public Main() {
        // singleton
        main = this;
    }

    /**
     * Returns the instance stored by the constructor, creating one only if none exists yet.
     */
    public static Main getInstance() {
        if (main == null) {
            main = new Main();
        }
        return main;
    }

    /**
     * Shortcut to the input panel, which stays null until getInputPanel has run while the content
     * pane is built in initialize.
     */
    public static InputPanel getInput() {
        return getInstance().inputPanel;
    }

    /**
     * Must run before startAfter. It creates the config directory, marking a first start when the
     * directory was absent. It then loads configuration, sets the default font, builds the panels
     * and content pane, and sizes the window. The window is shown at the end only when the
     * start-in-tray option is off.
     */
    public void initialize() throws Exception {
        // mkdir creates only the last path segment, so the workspace directory itself has to exist
        // already.
        File f = new File(getConfigPath()).getAbsoluteFile();
        if (!f.exists()) {
            f.mkdir();
            startFirstTime = true;
        }

        try {
            // 設定ファイルを読み込む。
            config = ApplicationConfig.getInstance();
        } catch (RuntimeException e) {
            RuntimeUtil.showNoAdmin();
        }
        // On Java 5 and above the font name and size come from configuration; older runtimes get a
        // fixed 12-point font.
        if (RuntimeUtils.isJava15Above()) {
            CAMFontUtil.setFont(new Font(config.getDefaultFontName(), Font.PLAIN, config.getDefaultFontSize()));
        } else {
            FontUtil.setFont(new Font("MS UI Gothic", Font.PLAIN, 12));
        }
        // The license check runs only when a premium.cam file exists relative to the current
        // working directory.
        if (new File("premium.cam").exists()) {
            PremiumLicense.checkLicense();
        }
        // Must precede setContentPane(getJContentPane()), because building the content pane
        // creates the message tab, which looks up the messenger item registered here and calls
        // initDocument on its panel.
        createMessagePanels();

        getContentPane().setLayout(new BorderLayout());

        RuntimeUtil.setupForTrialUser();

        // タイトル
        String title = getAppTitle();
        setTitle(title);
        setIconImage(getApplicationImage());
        setContentPane(getJContentPane());
        configureBarUI();

        // Either restores the saved size and position, or uses the default dimension centred on
        // screen.
        if (ApplicationConfig.getInstance().isSaveSizeAndLocation()) {
            // ウィンドウのサイズと位置をプロパティよりロード
            SaveWindow.initializeLocationWindow();
        } else {
            setSize(SaveWindow.getLocation().getDefaultDim());
            setLocationRelativeTo(null);
        }

        // 下段入力パネルの大きさを決定する。
        decisionTreeSize();

        // トレイアイコンにしまう
        if (!ApplicationConfig.getInstance().isStartAndStoredAwayTray()) {
            active();
        }
    }

    /**
     * Shows a temporary state while startup continues: the toolbar strip, a menu bar of empty
     * menus, and a "starting" label. startAfter2 later clears the toolbar panel and installs the
     * real menu bar.
     */
    private void configureBarUI() {
        jContentPane.add(getToolBarPanel(), BorderLayout.NORTH);

        // ダミーのメニューバーを作成
        JMenuBar dummyBar = new JMenuBar();
        String[] dnames = new String[] {
            "ファイル(F)",
            "編集(E)",
            "検索(S)",
            "表示(V)",
            "設定(P)",
            "拡張機能(X)",
            "ヘルプ(H)"

        };
        for (int i = 0; i < dnames.length; i++) {
            dummyBar.add(new JMenu(dnames[i]));
        }
        setJMenuBar(dummyBar);

        // 起動中の表示
        JLabel l = new JLabel(" 起動中．．．");
        // The 27-pixel preferred height sets the height of the toolbar strip in the NORTH slot
        // until the real toolbar replaces the label.
        l.setPreferredSize(new Dimension(300, 27));
        toolBarPanel.add(l);
    }

    /**
     * Second startup phase. It logs the title and, outside server mode, the saved window location,
     * then initializes message groups. Finally it runs startAfter2 synchronously on the event
     * dispatch thread. Because invokeAndWait cannot be called from the event thread itself,
     * callers must run this from another thread.
     */
    public void startAfter() throws Exception {
        LoggerMan.getLogger().info(getAppTitle());
        if (!RuntimeUtil.isRunningServerMode()) {
            LoggerMan.getLogger().info(SaveWindow.getLocation().toString());
        }
        UIItemMgr.initMsgGroup();
        // AWTスレッド上で生成
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    startAfter2();
                } catch (Throwable e) {
                    // Failures go to ErrorHandler, so invokeAndWait returns normally instead of
                    // throwing InvocationTargetException.
                    ErrorHandler.dispose(e);
                }
            }
        });
    }

    /**
     * Runs on the event thread and replaces the startup placeholders with the working UI.
     * configure runs first, and the real menu bar is installed before any menu item is looked up
     * by name below. initUIItem adds the optional tabs before panes are loaded at launch and the
     * tray icon is created.
     */
    private void startAfter2() throws Exception {
        configure();

        WindowLocation l = SaveWindow.getLocation();

        // Removes the "starting" label that configureBarUI added.
        toolBarPanel.removeAll();
        // メニュー表示
        setJMenuBar(null);
        // The placeholder bar is cleared first, then the real bar from getJJMenuBar is installed.
        setJMenuBar(getJJMenuBar());

        // ツールバーを表示
        JToolBar tbar = getJToolBar();

        if (!RuntimeUtils.isWindows()) {
            // Windows以外向けのツールバー調整
            Mac.adjustToolBar(tbar);
        }
        // In server mode the toolbar strip stays empty.
        if (!RuntimeUtil.isRunningServerMode()) {
            toolBarPanel.add(tbar);
        }

        // コンパクト画面
        if (l.isCompact()) {
            SaveWindow.compact();
        }

        toolBarPanel.repaint();

        // In server mode on a first start, the chat, setAddFusen and calendar flags are turned off
        // in the saved layout and persisted, before initUIItem reads those flags.
        if (RuntimeUtil.isRunningServerMode()) {
            CAMServerMenu.removeMenu();
            if (startFirstTime) {
                // これだと、チャットとカレンダーを開かない。
                SaveWindow.getLocation().setAddChat(false);
                SaveWindow.getLocation().setAddFusen(false);
                SaveWindow.getLocation().setAddCalendar(false);
                SaveWindow.saveWindowLocation();
            }
        }

        initUIItem();
        UIUtils.loadPaneWhenLaunch();


        if (!RuntimeUtil.isWinServiceMode()) {
            TaskTrayUtil.createTray();
        }

        camTaskPane.initAfter();
        inputPanel.initAfter();

        // 入力コンボ関連の設定
        ObjectProperties.setProperty("app.swing.component.EditableCombBox", "HISTORY_STORE_DIR", getConfigPath() + File.separator + "combhistory");

        // Syncs the check state of the view-menu items with the saved layout flags for group
        // display and compact mode.
        JPopupMenu viewMenu = BarFactory.createPopupMenu("view-menu");
        JMenuItem item = UIUtils.serchMenuItem(viewMenu, "DisplayGroupUnit");
        item.setSelected(l.isDisplayGroupUnit());
        item = UIUtils.serchMenuItem(viewMenu, "CompactWindowAction");
        item.setSelected(l.isCompact());

        // In free-address mode, the context-menu register and unregister entries are removed from
        // the file menu.
        if (RuntimeUtil.isFreeAddressMode()) {
            JMenuBar bar = Main.getInstance().getJJMenuBar();
            JMenu menu = (JMenu) UIUtils.serchMenuItem(bar, "file-menu-action");
            JPopupMenu pmenu = menu.getPopupMenu();
            UIUtils.removeMenu(pmenu, "CreateContextMenuRegister");
            UIUtils.removeMenu(pmenu, "CreateContextMenuUnRegister", true);
        }

        // The debug menu entry is kept only in debug mode.
        if (!RuntimeUtil.isDebugMode()) {
            JMenu menuHelp = (JMenu) UIUtils.serchMenuItem(Main.getInstance().getJJMenuBar(), "help-menu-action");
            UIUtils.removeMenu(menuHelp.getPopupMenu(), "DebugMenu");
        }

        UIUtils.selectAddonMenuItem();

        UIUtils.renameAdminMenuItem();
        // The browser toolbar is appended after the main toolbar when the saved layout asks for
        // it.
        if (SaveWindow.getLocation().isAddBrowserToolBar()) {
            getToolBarPanel().add(BrowserToolBar.getInstance());
        }

        // Lays out the components added above before the delayed setup runs.
        Main.getInstance().validate();
        // Key bindings and window listeners are installed one second later on the event thread,
        // after the UI built above is in place. Until then, Escape, the Alt+arrow keys and the
        // shortcut keys have no bindings from this class.
        new Thread() {
            public void run() {
                RuntimeUtils.sleepSec(1);
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                // 分割ペインの既定のキー割り当てを外す
                SwingUtilities.replaceUIInputMap(verticalSplitPane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
                // Passing null removes the split panes' look-and-feel ancestor bindings, so keys
                // pressed while focus is inside them reach the root pane bindings registered
                // below.
                SwingUtilities.replaceUIInputMap(rightSplitPane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);

                final String ESC_ACTION_KEY = "ESC_ACTION_KEY";
                // Escape closes the window through applicationClosing. Before that, at most once
                // per run, the friend-invite prompt appears for users without premium when the
                // current millisecond count is divisible by 7.
                Main.main.getRootPane().getActionMap().put(ESC_ACTION_KEY, new AbstractAction() {
                    boolean isShown = false;

                    public void actionPerformed(ActionEvent e) {
                        if (!isShown && !RuntimeUtil.isPremiumAvailable() && (System.currentTimeMillis() % 7L) == 0) {
                            FriendInvite.executeInvite();
                            isShown = true;
                        }
                        applicationClosing(null);
                    }
                });

                Main.main.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESC_ACTION_KEY);

                InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
                // Alt+Left and Alt+Right cycle through the message tabs via TabChangeAction,
                // wrapping at both ends.
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_MASK), "LEFT");
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_MASK), "RIGHT");
                rootPane.getActionMap().put("LEFT", new TabChangeAction("LEFT") {
                    protected int getIndex(int index) {
                        return --index;
                    }
                });
                rootPane.getActionMap().put("RIGHT", new TabChangeAction("RIGHT") {
                    protected int getIndex(int index) {
                        return ++index;
                    }
                });

                OpenShortcutAction open = new OpenShortcutAction("OPEN");
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK), open.getName());
                rootPane.getActionMap().put(open.getName(), open);
                open = new OpenShortcutAction("REPLY");
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_H, KeyEvent.CTRL_MASK), open.getName());
                rootPane.getActionMap().put(open.getName(), open);
                open = new OpenShortcutAction("REPLY_QUOTATION");
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_MASK), open.getName());
                rootPane.getActionMap().put(open.getName(), open);
                open = new OpenShortcutAction("QUOTATION");
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.ALT_MASK), open.getName());
                rootPane.getActionMap().put(open.getName(), open);
                // ユーザー選択
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK + KeyEvent.SHIFT_MASK), "SELECT_USER");
                // Ctrl+Shift+S focuses the messenger tree, selects the messenger pane and selects
                // the current user's entry.
                rootPane.getActionMap().put("SELECT_USER", new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        CAMTaskPane.jTreeMsgr.requestFocusInWindow();
                        UIUtils.selectPane("メッセンジャー");
                        UIUtils.selectUser(UserManager.currentUser().getUserId(), true);
                    };
                });

                //UP,DOWN
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_MASK), "VK_UP_INPUT");
                // Alt+Up and Alt+Down step through messages via UIUtils.moveMessage, passing true
                // for up and false for down.
                rootPane.getActionMap().put("VK_UP_INPUT", new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        UIUtils.moveMessage(true);
                    };
                });
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_MASK), "VK_DOWN_INPUT");
                rootPane.getActionMap().put("VK_DOWN_INPUT", new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        UIUtils.moveMessage(false);
                    };
                });

                // xボタン動作
                Main.main.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
                // The close button routes to applicationClosing, which hides or iconifies the
                // frame rather than exiting; deactivation cancels open menu popups on Mac.
                Main.main.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        applicationClosing(e);
                    }

                    public void windowDeactivated(WindowEvent arg0) {
                        // macのポップアップを隠す処理
                        BarFactory.cancelPopupMenuAllForMac();
                    }
                });
                // The first adapter persists size and position; the second records the extended
                // state and re-places the dividers on resize.
                Main.main.addComponentListener(SaveWindow.createComponentAdapter());
                Main.main.addComponentListener(new ComponentAdapter() {
                    public void componentResized(ComponentEvent e) {
                        // Recorded so that active can restore a maximized window later.
                        windowState = mainWindow.getExtendedState();
                        if ((mainWindow.getExtendedState() | JFrame.MAXIMIZED_BOTH) != 0) {
                            decisionTreeSize();
                        }
                        // While the browser tab is selected, the dividers are pushed to the bottom
                        // and left edges so the browser fills the window; decisionTreeSize returns
                        // early in that case.
                        if (UIUtils.selectedBrowserPanel()) {
                            rightSplitPane.setDividerLocation(1000);
                            verticalSplitPane.setDividerLocation(0);
                        }
                    }
                });

                if (RuntimeUtils.isMac()) {
                    Mac.setUpOtherForMac();
                }
                }});
            }
        }.start();
    }

    /**
     * Adds optional tabs according to the saved layout, colours the selected tab blue and the
     * others gray, then refreshes both trees. Chat components are created only when chat is
     * enabled. The calendar tab gets only a title and icon, with no component.
     */
    public void initUIItem() {

        if (SaveWindow.getLocation().isAddChat()) {
            UIItemMgr.initChatComponent();
            UIItemMgr.initChatRoom(false);
        }

        WindowLocation l = SaveWindow.getLocation();
        if (l.isAddCalendar()) {
            main.getMessageTab().addTab("カレンダー", ImageRegistry.getImageIcon("calendar.png"), null);
        }
        if (l.isAddDocShare()) {
            main.getMessageTab().addTab("文書管理", CAMConst.DOC_SHARE_ICON, UIUtils.getDocShareMainPanel());
        }

        // When no tab is selected, sindex is -1 and every tab is coloured gray.
        int sindex = messageTab.getSelectedIndex();
        for (int i = 0; i < messageTab.getTabCount(); i++) {
            if (i == sindex) {
                messageTab.setForegroundAt(i, Color.BLUE);
            } else {
                messageTab.setForegroundAt(i, Color.gray);
            }
        }

        JTreeMsgr.doRefreshNode();
        JTreeChat.doRefreshNode();
    }

    /**
     * メイン画面を前面に表示する。
     */
    public static void active() {
        active(false);
    }

    /**
     * Shows and raises the frame on the event thread, and does nothing in Windows service mode.
     * With isFusen true, Fusen.allVisible(true) is also called.
     */
    public static void active(final boolean isFusen) {
        if (RuntimeUtil.isWinServiceMode()) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Only a recorded MAXIMIZED_BOTH is restored; any other recorded state, iconified
                // included, becomes NORMAL, so the frame is never reopened minimized.
                LoggerMan.getLogger().info("active");
                // windowstate
                if (windowState == JFrame.MAXIMIZED_BOTH) {
                    mainWindow.setExtendedState(windowState);
                } else {
                    mainWindow.setExtendedState(JFrame.NORMAL);
                }
                mainWindow.setVisible(true);
                if (isFusen) {
                    Fusen.allVisible(true);
                }
                mainWindow.toFront();

                // On Mac, always-on-top is set and then cleared on the next event-thread turn,
                // which leaves the window raised without staying pinned.
                if (RuntimeUtils.isMac()) {
                    mainWindow.setAlwaysOnTop(true);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            mainWindow.setAlwaysOnTop(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Queued on the event thread: moves focus to the input field, and removes the active balloon
     * unless the active right pane holds a sealed message.
     */
    public static void activeAfter() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // 入力欄へフォーカスを移動する
                InputPanel.focus();
                if (!UIUtils.hasSealedMessage(UIUtils.getActiveRightTabPane())) {
                    BalloonView.removeActiveBallon();
                }
            }
        });

    }

    /**
     * The title is the application name plus version, with a premium suffix for real premium
     * users; debug mode also appends the bind address, login name and memory use.
     */
    public static String getAppTitle() {
        String title = applicationName + " " + ApplicationConfig.version;
        if (RuntimeUtil.isPremiumRealUser()) {
            title += " プレミアム";
        }
        if (RuntimeUtil.isDebugMode()) {
            title += " " + ApplicationConfig.getInstance().getBindAddress() + " " + RuntimeUtil.getLoginName() + " " + Debug.getUsedMemoryInfo();
        }
        return title;
    }

    /**
     * Picks the server image in server mode, the 128-pixel image on macOS Mavericks or later, and
     * the GIF otherwise.
     */
    public static Image getApplicationImage() {
        if (RuntimeUtil.isRunningServerMode()) {
            return ImageRegistry.getImage("camserver.png");
        } else {
            if (RuntimeUtils.isMacMavericksAbove()) {
                return ImageRegistry.getImage("cam128.png");
            } else {
                return ImageRegistry.getImage("cam.gif");
            }
        }
    }

    /**
     * Tray-icon counterpart of getApplicationImage; it uses the 64-pixel image on any Mac.
     */
    public static ImageIcon getTryIcon() {
        if (RuntimeUtil.isRunningServerMode()) {
            return ImageRegistry.getImageIcon("camserver.png");
        } else {
            if (RuntimeUtils.isMac()) {
                return ImageRegistry.getImageIcon("cam64.png");
            }
            return ImageRegistry.getImageIcon("cam.gif");
        }
    }

    public static String getAppName() {
        if (RuntimeUtil.isRunningServerMode()) {
            return "CAMServer";
        } else {
            return "Chat&Messenger";
        }
    }

    /**
     * Executable name by mode and platform: server mode first, then the Mac bundle; every other
     * case returns cam.exe.
     */
    public static String getExeName() {
        if (RuntimeUtil.isRunningServerMode()) {
            return "camserver.exe";
        } else {
            if (RuntimeUtils.isMac()) {
                return "cam.app";
            } else {
                return "cam.exe";
            }
        }
    }

    /**
     * Time in milliseconds of the last memory-release iconify. Starting at 0 lets the first
     * qualifying close iconify.
     */
    static long execTime = 0;

    /**
     * Called by the close button and by Escape. If the taskbar entry is to stay, the frame is
     * shown and iconified instead of hidden. Otherwise it is hidden, after first being iconified
     * when memory release on tray is enabled and more than 120 seconds have passed since the last
     * such iconify. For example, two closes 60 seconds apart iconify only on the first.
     */
    public void applicationClosing(WindowEvent e) {
        if (!config.isRemoveTaskBarByWindowClose()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Main.this.setVisible(true);
                    Main.this.setExtendedState(JFrame.ICONIFIED);
                }
            });
            return;
        }
        long nowTime = System.currentTimeMillis();
        // Uses integer seconds: a gap of 120,999 ms gives 120 and does not pass, while 121,000 ms
        // gives 121 and does.
        if (config.isReleaseMemoryWhenTray() && ((nowTime - execTime) / 1000) > 120) {
            setExtendedState(JFrame.ICONIFIED);
            execTime = nowTime;
        }
        this.setVisible(false);
    }

    protected boolean isConfirmClose() {
        return ApplicationConfig.getInstance().isConfirmClose();
    }

    /**
     * Asks for confirmation when configured, then exits through closeExit.
     */
    public void confirmCloseExit() {
        if (isConfirmClose()) {
            int ans = JOptionPane.showOptionDialog(CAMConst.commonFrame, (mainWindow.getTitle() + "を終了しますか？".toString()),
                    "アプリケーションの終了",// ダイアログのタイトル
                    JOptionPane.DEFAULT_OPTION, // オプションのタイプ
                    JOptionPane.QUESTION_MESSAGE, // アイコンのタイプ
                    null, // 利用するアイコンは標準
                    new String[] {"はい", "いいえ", "はい、以降確認しない" }, // ボタンの名前
                    "はい" // デフォルトのボタン
                    );
            // With the three custom buttons, the returned index lines up with the constants. Index
            // 1 equals NO_OPTION and cancels the exit. Index 2 equals CANCEL_OPTION, which turns
            // future confirmation off and exits. Dismissing the dialog returns CLOSED_OPTION (-1),
            // which also exits.
            if (ans == JOptionPane.NO_OPTION) {
                return;
            } else if (ans == JOptionPane.CANCEL_OPTION) {
                config.setConfirmClose(false);
            }
        }
        closeExit();
    }

    /**
     * Hides and disposes the frame, then runs ShutdownHook.shutdown on a new thread so the caller
     * returns immediately.
     */
    protected void closeExit() {
        this.setVisible(false);
        this.dispose();
        new Thread() {
            public void run() {
                ShutdownHook.shutdown();
            };
        }.start();
    }

    /**
     * Lazily builds the content pane around the vertical split pane, whose getters in turn build
     * the task pane, message tab and input panel.
     */
    public JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.add(getVerticalSplitPane(), BorderLayout.CENTER);
        }
        return jContentPane;
    }

    /**
     * Registers the messenger item with sort 1 and a MsgrRootNode when the item is missing or has
     * no panel, then points JTreeMsgr.msgrNode at that item's node. The cast requires the node
     * stored for the messenger item to be a MsgrRootNode.
     */
    private void createMessagePanels() {
        UIItem item = UIItemMgr.get("メッセンジャー");
        if (item == null || item.getPanel() == null) {
            UIItemMgr.putItem("メッセンジャー", 1, getMessengerPanel(), new MsgrRootNode(
                    "メッセンジャー"));
            item = UIItemMgr.get("メッセンジャー");
        }

        JTreeMsgr.msgrNode = (MsgrRootNode) item.getNode();
        item.setSort(1);
    }

    /**
     * A one-row GridLayout, so toolbars added later share the strip's width equally.
     */
    public JPanel getToolBarPanel() {
        if (toolBarPanel == null) {
            toolBarPanel = new JPanel();
            GridLayout gridLayout = new GridLayout();
            gridLayout.setRows(1);
            toolBarPanel.setLayout(gridLayout);
        }
        return toolBarPanel;
    }

    /**
     * Lazily builds the closable, scrolling tab pane with the messenger tab first. Both listeners
     * stop early while nothing is selected or the UDP server is not alive.
     */
    public JTabbedPane getMessageTab() {
        if (messageTab == null) {
            messageTab = new CloseTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
            messageTab.setVisible(true);

            messageTab.addMouseListener(new MouseAdapter() {
                // A click clears the reply parent and selects the tree node whose name matches the
                // tab title.
                public void mousePressed(MouseEvent e) {
                    int sindex = messageTab.getSelectedIndex();
                    if (sindex == -1) {
                        return;
                    }
                    if (!UDPServer.getAlive()) {
                        return;
                    }
                    InputPanel.giveParentMsgId(null, false);
                    String name = messageTab.getTitleAt(sindex);
                    UIUtils.selectTree(name);
                }
            });

            messageTab.addChangeListener(new ChangeListener() {
                // Remembers the popup mode last applied to the menus, so the menu bar is updated
                // only when the mode changes.
                boolean isLightPopup = true;

                public void stateChanged(ChangeEvent e) {
                    // Any open popup view is closed on every tab change, even before the guards
                    // below.
                    PopupView.viewDispose();
                    JTabbedPane jtab = (JTabbedPane) e.getSource();

                    int sindex = jtab.getSelectedIndex();
                    if (sindex == -1) {
                        return;
                    }
                    if (!UDPServer.getAlive()) {
                        return;
                    }
                    // The selected tab is drawn black and, on Mac, with an orange background; the
                    // others are gray with their background reset.
                    for (int i = 0; i < jtab.getTabCount(); i++) {
                        if (i == sindex) {
                            jtab.setForegroundAt(i, Color.BLACK);
                            if (RuntimeUtils.isMac()) {
                                jtab.setBackgroundAt(i, CAMConst.orangeColor);
                            }
                        } else {
                            jtab.setForegroundAt(i, Color.gray);
                            if (RuntimeUtils.isMac()) {
                                jtab.setBackgroundAt(i, null);
                            }
                        }
                    }
                    String name = jtab.getTitleAt(sindex);
                    // prevTabName records the tab just left; it is used below to scroll to the end
                    // after leaving a full-screen tab.
                    String prevTabName = messageTab.currentTabName;
                    messageTab.prevTabName = prevTabName;
                    messageTab.currentTabName = name;

                    // On the browser tab the menus switch to heavyweight popups and the method
                    // returns before any input-panel handling; leaving that tab switches them back
                    // to lightweight.
                    if (UIUtils.selectedBrowserPanel()) {
                        BrowserToolBar.getInstance().setCurrentUrl();
                        // ぶらうざパネルだけ表示して、ほかの表示を抑える。
                        rightSplitPane.setDividerLocation(1000);
                        verticalSplitPane.setDividerLocation(0);
                        SelectUserRefresh.reset();
                        isLightPopup = false;
                        setLightPopupStatus(isLightPopup);
                        return;
                    } else {
                        if (!isLightPopup) {
                            isLightPopup = true;
                            setLightPopupStatus(isLightPopup);
                        }
                    }

                    // The calendar and document tabs hide the input panel; any other tab shows it
                    // again.
                    if (UIUtils.selectedCalendarPane()) {
                        Main.getInstance().getInputPanel().setVisible(false);
                        UIUtils.openCalendar();
                        CAMTaskPane.expandTodaySchedule();
                        SelectUserRefresh.reset();
                    } else if (UIUtils.selectedDocSharePane()) {
                        Main.getInstance().getInputPanel().setVisible(false);
                        UIUtils.openDocShare();
                        CAMTaskPane.expandDocShare();
                        SelectUserRefresh.reset();
                    } else {
                        Main.getInstance().getInputPanel().setVisible(true);
                        // When the stored divider position lies beyond the pane's maximum, the
                        // split sizes are recomputed.
                        int i = rightSplitPane.getDividerLocation();
                        if (i > rightSplitPane.getMaximumDividerLocation()) {
                            Main.getInstance().decisionTreeSize();
                        }

                        // 状態の取得
                        if (UIItemMgr.isMessenger(name)) {
                            // Messenger tabs take the sealed-letter default from the messenger
                            // setting; other tabs take it from the chat setting.
                            inputPanel.sealedLetterCheckBox.setSelected(config.isSealedLetter());
                        } else {
                            inputPanel.sealedLetterCheckBox.setSelected(config.isChatSealedLetter());
                        }

                        // 未読アイコンを消す
                        UIUtils.defaultTabIcon(name);
                        // 全画面タブからの切り替え時は末尾までスクロールする
                        if (UIUtils.isFullScreenTab(messageTab.prevTabName)) {
                            UIUtils.getActiveRightTabPane().endScroll();
                        }
                    }
                }

                // Applies the popup mode to every top-level menu in the menu bar.
                private void setLightPopupStatus(boolean isLightPopup) {
                    JMenuBar menuBar = Main.this.getJJMenuBar();
                    for (int i = 0; i < menuBar.getMenuCount(); i++) {
                        JMenu menu = menuBar.getMenu(i);
                        menu.getPopupMenu().setLightWeightPopupEnabled(isLightPopup);
                    }
                }
            });

            // The messenger item must already be registered by createMessagePanels, or item is
            // null here.
            UIItem item = UIItemMgr.get("メッセンジャー");
            item.getPanel().initDocument();
            messageTab.addTab(item.getName(), item.getIcon(), item.getPanel());
        }
        return messageTab;
    }

    /**
     * Places both dividers, and is skipped while the browser tab is shown. The right divider uses
     * a saved position of at least 10 pixels, or else a height-based fraction capped so that at
     * least 200 pixels remain below. For example, height 800 gives 0.66 × 800 = 528, under the 600
     * cap, and height 500 gives 0.60 × 500 = 300, exactly the cap.
     */
    public void decisionTreeSize() {
        if (UIUtils.selectedBrowserPanel()) {
            return;
        }
        int minInputPanelH = 200;
        double h = main.getSize().getHeight();
        int horizonL = 0;
        if (config.isSaveDividerLocation()) {
            horizonL = SaveWindow.getLocation().getRightHorizontalDividerLocation();
            // Saved values under 10 count as unset and fall back to the computed fraction.
            if (horizonL < 10) {
                horizonL = 0;
            }
        }

        if (horizonL == 0) {
            double minRate = 0.60;
            if (h > 900) {
                minRate = 0.70;
            } else if (h > 830) {
                minRate = 0.68;
            } else if (h > 770) {
                minRate = 0.66;
            } else if (h > 740) {
                minRate = 0.64;
            } else if (h > 700) {
                minRate = 0.62;
            } else if (h > 650) {
                minRate = 0.62;
            }

            horizonL = (int) (h * minRate);
            horizonL = (int) Math.min(horizonL, h - 200);
        }

        rightSplitPane.setDividerLocation(horizonL);

        // Left divider: the saved position, or else a fifth of the width, widened by the user
        // display type and clamped to 110–200. For example, width 800 gives 160, and type 3 adds
        // 40 for 200; width 400 gives 80, which is raised to 110.
        int verticalL = 0;
        if (config.isSaveDividerLocation()) {
            verticalL = SaveWindow.getLocation().getVerticalDividerLocation();
        }
        if (verticalL == 0) {
            verticalL = (int) main.getSize().getWidth();
            verticalL /= 5;

            // ユーザー表示形式に応じて幅を広げる
            switch (config.getUserToStringType()) {
            case 1:
            case 2:
            case 4:
                verticalL += 25;
                break;
            case 3:
            case 5:
                verticalL += 40;
                break;
            }

            if (verticalL < 110) {
                verticalL = 110;
            }
            if (verticalL > 200) {
                verticalL = 200;
            }
        }
        verticalSplitPane.setDividerLocation(verticalL);
        // The task pane contents are resized after the divider moves.
        CAMTaskPane.setPaneSize();
    }

    /**
     * This method initializes verticalSplitPane
     *
     * @return javax.swing.JSplitPane
     */
    public JSplitPane getVerticalSplitPane() {
        if (verticalSplitPane == null) {
            verticalSplitPane = new JSplitPane();
            verticalSplitPane.setSize(new Dimension(457, 292));
            if (RuntimeUtils.isMac()) {
                verticalSplitPane.setDividerSize(3);
            }
            verticalSplitPane.setLeftComponent(getCamTaskPane());
            verticalSplitPane.setRightComponent(getRightSplitPane());
            // Every divider move, including the calls to setDividerLocation in decisionTreeSize,
            // is saved through SaveWindow.
            verticalSplitPane.addPropertyChangeListener("dividerLocation", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent pce) {
                    SaveWindow.saveDivLocation();
                }
            });
        }
        return verticalSplitPane;
    }

    /**
     * This method initializes camTaskPane
     *
     * @return CAMTaskPane
     */
    private CAMTaskPane getCamTaskPane() {
        if (camTaskPane == null) {
            camTaskPane = new CAMTaskPane();
        }
        return camTaskPane;
    }


    /**
     * This method initializes rightSplitPane
     *
     * @return javax.swing.JSplitPane
     */
    public JSplitPane getRightSplitPane() {
        if (rightSplitPane == null) {
            rightSplitPane = new JSplitPane();
            rightSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
            if (RuntimeUtils.isMac()) {
                rightSplitPane.setDividerSize(3);
            }
            // Starting position only; decisionTreeSize replaces it during initialize.
            rightSplitPane.setDividerLocation(300);
            rightSplitPane.setTopComponent(getMessageTab());
            rightSplitPane.setBottomComponent(getInputPanel());
            rightSplitPane.addPropertyChangeListener("dividerLocation", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent pce) {
                    SaveWindow.saveDivLocation();
                }
            });
        }
        return rightSplitPane;
    }

    /**
     * Created with the messenger name and an initialized document; createMessagePanels registers
     * it as the messenger item's panel.
     */
    private MessagePanel getMessengerPanel() {
        if (messengerPanel == null) {
            messengerPanel = new MessagePanel();
            messengerPanel.setName("メッセンジャー");
            messengerPanel.initDocument();
        }
        return messengerPanel;
    }

    public InputPanel getInputPanel() {
        if (inputPanel == null) {
            inputPanel = new InputPanel();
        }
        return inputPanel;
    }

    /**
     * 左右のタブの移動
     *
     */
    abstract class TabChangeAction extends AbstractAction {
        String name;

        public TabChangeAction(String name) {
            super(name);
        }

        /**
         * Subclasses supply the step, and out-of-range results wrap: any negative index becomes
         * the last tab, and tabCount becomes 0. For example, with 4 tabs, Alt+Right from index 3
         * gives 4, which wraps to 0.
         */
        public void actionPerformed(ActionEvent actionEvent) {
            int i = messageTab.getSelectedIndex();
            i = getIndex(i);
            if (i < 0) {
                i = messageTab.getTabCount() - 1;
            }
            if (i == messageTab.getTabCount()) {
                i = 0;
            }

            messageTab.setSelectedIndex(i);
            // The tree selection follows the newly selected tab by its title.
            String name = messageTab.getTitleAt(i);
            UIUtils.selectTree(name);
        }

        protected abstract int getIndex(int index);
    }

    /**
     * Exceptions thrown while validating the component tree go to ErrorHandler instead of
     * propagating to the caller.
     */
    public void validateTree() {
        try {
            super.validateTree();
        } catch (Exception e) {
            ErrorHandler.dispose(e);
        }
    }

    /**
     * Cached on the first call as the absolute path of config under the workspace; for example,
     * workspace /home/u/ws gives /home/u/ws/config.
     */
    public String getConfigPath() {
        if (configPath == null) {
            if (getWorkSpacePath() == null) {
                workSpacePath = "";
            }
            configPath = new File(getWorkSpacePath() + File.separator + "config").getAbsolutePath();
        }
        return configPath;
    }

    /**
     * Defaults to the absolute current working directory when nothing has been set.
     */
    public String getWorkSpacePath() {
        if (workSpacePath == null) {
            workSpacePath = new File("").getAbsolutePath();
        }
        return workSpacePath;
    }

    public String getBakupPath() {
        return getWorkSpacePath() + File.separator + "sys" + File.separator + "bakup";
    }

    /**
     * The library and language paths resolve under installPath, which defaults to the user.dir
     * property, not under the workspace.
     */
    public String getSysLibPath() {
        return installPath + File.separator + "sys" + File.separator + "lib";
    }

    public String getSysLangsPath() {
        return installPath + File.separator + "sys" + File.separator + "langs";
    }

    /**
     * Returns a command line, the batch file path followed by a space and the class name, rather
     * than a plain file path.
     */
    public String getJavaWorkBatchPath(Class clazz) {
        return getSysLibPath() + File.separator + "javawork.bat " + clazz.getName();
    }

    /**
     * Returns the work directory under the workspace, creating it and any missing parents first.
     */
    public String getWorkPath() {
        String sep = File.separator;
        if (RuntimeUtils.isMac()) {
            sep = "";
        }
        String dir = getWorkSpacePath() + sep + "sys" + File.separator + "work";
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        return dir;
    }

    /**
     * The rmsglog location inside the work directory, made absolute.
     */
    public String getRmsgLogTempPath() {
        return new File(getWorkPath(), "rmsglog").getAbsolutePath();
    }

    /**
     * Ends with a separator so callers can append file names directly.
     */
    public String getSavePanePath() {
        return getWorkPath() + File.separator + "savepane" + File.separator;
    }

    public String getMyPhotoPath() {
        String spath = getConfigPath() + File.separator + "photo.png";
        return spath;
    }

    /**
     * Older JPEG location of the user's own photo, beside the PNG one in the config directory.
     */
    public String getMyPhotoPathOld() {
        String spath = getConfigPath() + File.separator + "photo.jpg";
        return spath;
    }

    /**
     * Creates the user photo directory on demand and returns it with a trailing separator; the
     * per-user methods below append userId plus .png, or plus _s.png for thumbnails.
     */
    public String getUserPhotoPath() {
        String dir = getWorkPath() + File.separator + "userphoto" + File.separator;
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        return dir;
    }

    public String getUserPhotoPath(String userId) {
        String dir = getUserPhotoPath();
        return dir + userId + ".png";
    }

    public File getUserPhotoFile(String userId) {
        return  new File(getUserPhotoPath(userId));
    }

    public String getUserPhotoThumbnail(String userId) {
        String dir = getUserPhotoPath();
        return dir + userId + "_s.png";
    }

    /**
     * Ends with a separator so callers can append calendar file names.
     */
    public String getCalenderPath() {
        return getConfigPath() + File.separator + "calender" + File.separator;
    }

    public String getCAMIniFilePath() {
        return getWorkSpacePath() + File.separator + "cam.ini";
    }

    /**
     * Ensures the auto-update directory exists, then returns the archive path inside it:
     * camserver.zip in server mode, cam.zip otherwise.
     */
    public String getAutoVerUpZIPPath() {
        String dir = getWorkSpacePath() + File.separator + "sys" + File.separator + "work" + File.separator + "autoVerup" + File.separator;
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }

        if (RuntimeUtil.isRunningServerMode()) {
            dir += "camserver.zip";
        } else {
            dir += "cam.zip";
        }

        return dir;
    }

}
