/*
 * Builds a side panel whose accordion bar always holds the messenger tree and can also hold chat,
 * schedule and document-sharing tabs, which are added and removed at run time. The panel instance,
 * the bar and every tab's scroll pane are kept in static fields, so static methods anywhere can
 * add, remove, open or query tabs by their title. The constructor has to run before any method
 * that uses i. Each scroll pane is built on first use and reused after its tab is removed.
 * Messenger users go either straight under the messenger root or under one node per group name,
 * cached in groupMap.
 */
package jp.brisalor.cam.ui.swing.tree;

import app.common.ErrorHandler;
import app.swing.component.ThinScrollBarUI;
import app.util.BeanUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import com.l2fprod.common.swing.JOutlookBar;
import com.l2fprod.common.swing.plaf.OutlookBarUI;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.GroupUnitSortProperties;
import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.server.CertfyPassword;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.doc.JTreeDocShare;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * メッセンジャー/ チャット/ 予定/ 共有文書 をまとめるパネル
 */
public class CAMTaskPane extends javax.swing.JPanel {
    /**
     * Holds the most recently constructed panel; setPaneSize and removeUpdateUI size and repaint
     * through it.
     */
    public static CAMTaskPane i;

    /**
     * Created at class load and shared, so a second panel's initialize would add another messenger
     * tab to this same bar.
     */
    public static JOutlookBar accordionPane = new JOutlookBar();
    public static JTreeMsgr jTreeMsgr;
    public static JTreeCommon jTreeChat;
    public static JScrollPane msgScrollP = null;
    private static JScrollPane chatScrollPane = null;
    /**
     * The tab title also serves as the lookup key for indexOfTab in the add, remove and expand
     * methods.
     */
    private static String TODAY_SCHEDULE_NAME = "予定とToDo";
    private static Border border = javax.swing.BorderFactory.createLineBorder(Color.white, 3);
    private static CAMTaskPaneUI barUI = new CAMTaskPaneUI();

    /**
     * Keyed by group name, with blank names stored under 未所属; each value is also a child of the
     * messenger root until removeGroupUnit runs.
     */
    public final static HashMap groupMap = new HashMap();

    /**
     * The saved settings are read once at class load; they decide which optional tabs initAfter
     * adds and whether users are grouped.
     */
    private static WindowLocation window = SaveWindow.getLocation();
    private static JScrollPane scheduleScrollPane = null;
    public static JTreeSchedule scheduleTree = null;
    public static JScrollPane docShareScrollPane = null;

    public CAMTaskPane() {
        super();
        i = this;
        initialize();
    }

    public void validateTree() {
        try {
            // Any exception from layout validation goes to ErrorHandler instead of leaving the
            // Swing validation pass.
            super.validateTree();
        } catch (Exception e) {
            ErrorHandler.dispose(e);
        }
    }

    /**
     * メッセンジャーパネルを追加します。
     */
    private void initialize() {

        // Must exist before getMsgScrollP, which puts it in the viewport only when that pane is
        // first built.
        jTreeMsgr = new JTreeMsgr();
        setLayout(new BorderLayout());
        // The custom UI is installed before any tab is added; expandPane later opens tabs through
        // it.
        accordionPane.setUI((OutlookBarUI) barUI);
        accordionPane.setTabPlacement(SwingConstants.LEFT);
        accordionPane.addTab("メッセンジャー", ImageRegistry.getImageIcon("messenger.gif"), getMsgScrollP());
        accordionPane.setAllTabsAlignment(SwingConstants.LEFT);

        // The whole bar sits inside another scroll pane.
        add(new JScrollPane(accordionPane), BorderLayout.CENTER);
        setBorder(null);

        accordionPane.setSelectedIndex(0);
    }

    /**
     * 初期化処理(最終段階で使用)
     */
    public void initAfter() {
        // Tabs are appended in this order: chat, then schedule, and document sharing last because
        // it waits on a background thread.
        if (window.isAddChat()) {
            addChatTask(); // チャット追加
        }

        if (window.isAddCalendar()) {
            addSchedule(); // 予定表追加 
        }

        if (window.isAddDocShare()) {
            // Checks the server once a second, up to 10 times (about 10 s), then adds the tab on
            // the event thread whether or not the server came up.
            new Thread() {
                public void run() {
                    // サーバの起動を待つ(10秒)
                    for (int i = 0; i < 10; i++) {
                        RuntimeUtils.sleepSec(1);
                        if (RuntimeUtil.isServerAvailable()) {
                            break;
                        }
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            addDocShare(); // 文書管理追加
                        }
                    });
                }
            }.start();
        }
    }

    public static void setPaneSize() {

        Dimension d = i.getPreferredSize();

        // Only the width is forced to 130 px; the preferred height is kept.
        d.width = 130;

        i.setPreferredSize(d);

        accordionPane.setPreferredSize(d);

    }

    /**
     * チャットパネルを追加する。
     */
    public static void addChatTask() {
        // Appends a tab without checking for an existing chat tab; the same scroll pane comes back
        // on each add.
        accordionPane.addTab("チャット", ImageRegistry.getImageIcon("chat_root.gif"), getChatScrollPane());
        // Alignment is applied again after each add so the new tab matches the others.
        accordionPane.setAllTabsAlignment(SwingConstants.LEFT);
    }

    /**
     * チャットパネルを取り外す。
     */
    public static void removeChatTask() {
        // indexOfTab gives -1 when there is no such tab, and then nothing is removed or repainted.
        int i = accordionPane.indexOfTab("チャット");
        if (i != -1) {
            accordionPane.removeTabAt(i);
            removeUpdateUI();
        }
    }

    /**
     * 予定表パネルを追加
     */
    public static void addSchedule() {
        // No icon is given here; addTodaySchedule sets it later on the event thread.
        accordionPane.addTab(TODAY_SCHEDULE_NAME,
                getScheduleScrollPane());
        accordionPane.setAllTabsAlignment(SwingConstants.LEFT);

        // Runs after getScheduleScrollPane has set scheduleScrollPane, so the refresh is not
        // skipped by its null check.
        addTodaySchedule();
    }

    /**
     * 予定表パネルを取り外す
     */
    public static void removeSchedule() {
        int i = accordionPane.indexOfTab(TODAY_SCHEDULE_NAME);
        if (i != -1) {
            accordionPane.removeTabAt(i);
            removeUpdateUI();
        }
    }

    /**
     * 文書回覧パネルを追加
     */
    public static void addDocShare() {

        accordionPane.addTab("文書管理", CAMConst.DOC_SHARE_ICON, getDocScrollPane());
        accordionPane.setAllTabsAlignment(SwingConstants.LEFT);

        // true asks for the what's-new balloon; the sync is skipped in server mode, when the
        // setting is off, or when certification fails.
        syncDocShare(true); // 自動回収
    }

    /**
     * 文書回覧パネルを取り外す
     */
    public static void removeDocShare() {
        int i = accordionPane.indexOfTab("文書管理");
        if (i != -1) {
            accordionPane.removeTabAt(i);
            removeUpdateUI();
        }
    }

    /**
     * タブを外した後、0.5秒待ってから再描画する
     */
    private static void removeUpdateUI() {
        // Repaints later: a background thread sleeps 500 ms, then revalidates and repaints i on
        // the event thread.
        new Thread(new Runnable() {
            public void run() {
                RuntimeUtils.sleep(500);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        i.revalidate();
                        i.repaint();
                    }
                });
            }

        }).start();
    }

    /**
     * The lock covers only the null check and the queuing; the actual rebuild runs later on the
     * event thread.
     */
    public synchronized static void addTodaySchedule() {

        // 予定表パネルが未生成の場合は何もしない
        if (scheduleScrollPane == null) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                int i = accordionPane.indexOfTab(TODAY_SCHEDULE_NAME);

                accordionPane.setIconAt(i, ImageRegistry.getImageIcon("schedule_todo.png"));

                // Both the child components and the tree nodes are cleared before CalendarUtil
                // refills the tree.
                CAMTaskPane.scheduleTree.removeAll();
                CAMTaskPane.scheduleTree.removeAllNode();

                // Reached by class name through BeanUtil with no arguments.
                BeanUtil.invokeStatic("jp.brisalor.cam.ui.swing.calendar.CalendarUtil", "addTodaySchedule", null);

                CAMTaskPane.scheduleScrollPane.revalidate();
                CAMTaskPane.scheduleScrollPane.repaint();

                // The node refresh comes after the calendar code has added today's entries.
                JTreeSchedule.doRefreshNode();
            }
        });

    }

    /**
     * 文書回覧を同期する
     */
    public static void syncDocShare(boolean showWhatNewBallon) {

        // サーバモードの場合は処理しない
        if (RuntimeUtil.isRunningServerMode()) {
            return;
        }

        // Needs both the setting and a built pane, so a call made before addDocShare does nothing.
        if (!window.isAddDocShare() || CAMTaskPane.docShareScrollPane == null) {
            return;
        }

        if (!CertfyPassword.certification()) {
            return;
        }

        try {
            // Reached by class name with showWhatNewBallon as its only argument; any failure is
            // only printed.
            BeanUtil.invokeStatic(Class.forName("jp.brisalor.cam.ui.swing.doc.JTreeDocShare"), "syncDocShare", new Object[] {
                showWhatNewBallon });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 最新の文書を反映する
     */
    public static void updLatestDocs() {

        // サーバモードの場合は処理しない
        if (RuntimeUtil.isRunningServerMode()) {
            return;
        }

        if (!window.isAddDocShare() || CAMTaskPane.docShareScrollPane == null) {
            return;
        }

        if (!CertfyPassword.certification()) {
            return;
        }

        // Behind the same three guards as syncDocShare, but called directly.
        JTreeDocShare.updLatestDocs();
    }

    /**
     * メッセンジャー　パネルを開く
     */
    public static void expandMsg() {
        expandPane("メッセンジャー");
    }

    /**
     * チャット　パネルを開く
     */
    public static void expandChat() {
        expandPane("チャット");
    }

    /**
     * 予定表パネルを開く
     */
    public static void expandTodaySchedule() {
        expandPane(TODAY_SCHEDULE_NAME);
    }

    /**
     * 共有文書パネルを開く
     */
    public static void expandDocShare() {
        expandPane("文書管理");
    }
    
    /**
     * Paneを開く
     */
    private static void expandPane(String name) {
        // Titles that are not present are ignored; startExpand opens the tab by selecting it.
        int i = accordionPane.indexOfTab(name);
        if (i >= 0) {
            barUI.startExpand(i);
        }
    }
    /**
     * メッセンジャー　パネルが開いているかどうか
     */
    public static boolean isExpandMsg() {
        return isExpand("メッセンジャー");
    }

    /**
     * チャット　パネルが開いているかどうか
     */
    public static boolean isExpandChat() {
        return isExpand("チャット");
    }

    /**
     * nameと選択中のTab名が一致するかどうか
     */
    private static boolean isExpand(String name) {
        // Only the selected tab counts as open, so the result is true for exactly one title at a
        // time.
        int i = accordionPane.getSelectedIndex();
        String tab = accordionPane.getTitleAt(i);

        return name.equals(tab);
    }

    public static void addMessngerNode(User user) {

        try {

            // ソートレベルが 0の場合はツリーにのせない
            if (user.getSortLevel() == 0) {
                return;
            }

            // グループユニットするかどうかで処理を変える
            GroupNode userNode = null;
            // With grouping off, users go straight under the messenger root; with it on, their
            // group node is created on demand.
            if (!window.isDisplayGroupUnit()) {
                userNode = JTreeMsgr.msgrNode;
            } else {
                userNode = getGroupUnitNode(user);
            }

            // hasMember chooses between add and replace, so a user appears once per node.
            if (!userNode.hasMember(user)) {
                // 未登録なので、追加 
                userNode.add(user);

            } else {

                // 登録済みなので、置き換える
                userNode.replace(user);

            }
            // The chat list mirrors only users flagged for both chat and messenger, and only once
            // the common chat node exists.
            if (user.isUserChatAndMessenger() && JTreeChat.commonChatNode != null) {

                // サーバはチャットに入れない
                if (!user.isServer()) {
                    if (!JTreeChat.commonChatNode.hasMember(user)) {
                        // A clone is added to chat so the two trees hold separate User objects;
                        // replace is given the original.
                        JTreeChat.commonChatNode.add((User) user.clone());
                    } else {
                        JTreeChat.commonChatNode.replace(user);
                    }
                }
            }
            UIItemMgr.addMessngerNode(user);
        } catch (Exception e) {
            // An exception in any step skips the steps after it.
            ErrorHandler.dispose(e);
        }

    }

    /**
     * グループユニットノードを取得
     * @return グループユニットノード
     */
    public synchronized static GroupUnitNode getGroupUnitNode(User user) {
        String group = user.getGroup();

        // A group name that StringUtil.isExist rejects is filed under 未所属.
        if (!StringUtil.isExist(group)) {

            group = "未所属";

        }

        // ノードを選択
        GroupUnitNode groupUnitNode = (GroupUnitNode) groupMap.get(group);

        // On a group's first appearance, its node is created, given a sort level from
        // GroupUnitSortProperties when one is set, cached and attached to the root, so each group
        // name gets one node. A non-numeric level makes Integer.parseInt throw.
        if (groupUnitNode == null) {
            groupUnitNode = new GroupUnitNode(group);

            // グループの表示順を設定
            String level = GroupUnitSortProperties.getProperty(group);

            if (StringUtil.isExist(level)) {
                groupUnitNode.setSortLevel(Integer.parseInt(level));
            }

            groupMap.put(group, groupUnitNode);
            JTreeMsgr.msgrNode.add(groupUnitNode);
        }

        return groupUnitNode;
    }

    /**
     * Detaches every group node from the root and empties the map, so the next getGroupUnitNode
     * builds fresh nodes.
     */
    public static void removeGroupUnit() {
        Iterator iter = groupMap.values().iterator();
        while (iter.hasNext()) {
            GroupUnitNode element = (GroupUnitNode) iter.next();

            JTreeMsgr.msgrNode.remove(element);

        }
        groupMap.clear();
    }

    /**
     * Keeps the group nodes attached and cached but drops all their children.
     */
    public static void removeGroupUnitReflash() {
        Iterator iter = groupMap.values().iterator();
        while (iter.hasNext()) {
            GroupUnitNode element = (GroupUnitNode) iter.next();

            element.removeAllChildren();
        }
    }

    /**
     * メッセンジャータブを返却
     */
    private JScrollPane getMsgScrollP() {
        if (msgScrollP == null) {
            msgScrollP = new JScrollPane();

            // Thin scroll bars on both axes, each shown only when needed.
            msgScrollP.getVerticalScrollBar().setUI(new ThinScrollBarUI());
            msgScrollP.getHorizontalScrollBar().setUI(new ThinScrollBarUI());

            msgScrollP.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            msgScrollP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

            msgScrollP.setViewportView(jTreeMsgr);
            msgScrollP.setBorder(border);
        }

        return msgScrollP;

    }

    /**
     * チャットタブを返却
     */
    private static JScrollPane getChatScrollPane() {
        // Built once and reused on every later add.
        if (chatScrollPane == null) {
            chatScrollPane = new JScrollPane();
            chatScrollPane.setViewportView(jTreeChat);
            chatScrollPane.setBorder(border);

        }

        return chatScrollPane;
    }

    /**
     * 予定表タブを返却
     */
    private static JScrollPane getScheduleScrollPane() {
        // The schedule tree is created together with its pane, so scheduleTree stays null until
        // the first addSchedule.
        if (scheduleScrollPane == null) {
            scheduleScrollPane = new JScrollPane();
            scheduleTree = new JTreeSchedule();
            scheduleScrollPane.setViewportView(scheduleTree);

            scheduleScrollPane.setBorder(border);

        }

        return scheduleScrollPane;
    }

    /**
     * 文書回覧タブを返却
     */
    private static JScrollPane getDocScrollPane() {
        if (docShareScrollPane == null) {
            docShareScrollPane = new JScrollPane();

            try {
                // Created by class name; if this fails, the pane is still cached with an empty
                // viewport and later calls do not retry.
                docShareScrollPane.setViewportView((JTree) BeanUtil.newInstance("jp.brisalor.cam.ui.swing.doc.JTreeDocShare"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            docShareScrollPane.setBorder(border);

        }

        return docShareScrollPane;
    }

}
