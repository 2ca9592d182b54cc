/*
 * Keeps a persisted map of watched users, from user id to ObserveState, and shows a balloon when a
 * watched user's state changes. The same map is edited through a variant of the group dialog. The
 * static entry points filter out cases that need no check and hand off to showBalloon. showBalloon
 * compares the stored status string with the User's current state, records the new status and
 * changeTime, and stores the map again. The dialog seeds its selection from the map's keys, and
 * executeButtonPerformed replaces the whole map with the chosen users.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.util.DateUtil;
import app.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import jp.brisalor.cam.Startup;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.ObserveState;
import jp.brisalor.cam.config.ObserveStateUserMap;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class ObserveStateDialog extends CreateGroupDialog {

    /**
     * Loaded once at class initialisation and shared by the static notification code and every
     * dialog instance.
     */
    public static ObserveStateUserMap observeStateUsers = (ObserveStateUserMap) XMLPersistence.load(ObserveStateUserMap.class,
            true);

    // 状態監視しているユーザがすでに　オンライン or 不在
    public static void showBallonObservedUserForLaunch() {
        // In server mode no launch balloons are shown.
        if (RuntimeUtil.isRunningServerMode()) {
            return;
        }
        Iterator iter = ObserveStateDialog.observeStateUsers.values().iterator();
        while (iter.hasNext()) {
            ObserveState observe = (ObserveState) iter.next();
            User u = UserManager.get(observe.user_id);
            // Users already online at launch are first set to __OFFLINE__, so showBalloon always
            // announces them. A stored __ONLINE__ user who is online becomes __OFFLINE__, falls to
            // the final branch, and gets "[オンライン]".
            if ((u != null) && u.isOnline()) {
                observe.status = "__OFFLINE__";
                showBalloon(u, observe);
            }
        }
    }

    /**
     * 状態監視しているユーザがログインしたときにバルーンを表示する
     * @param addUser
     */
    public static void showBallonObservedUser(User addUser) {
        // Nothing is checked when no one is watched, before startup completes, or for the local
        // user's own id.
        if (observeStateUsers.isEmpty()) {
            return;
        }
        if (!Startup.isStartingCompleted) {
            return;
        }
        String user_id = addUser.getUserId();
        if (RuntimeUtil.getUserId().equals(user_id)) {
            return;
        }
        ObserveState observe = (ObserveState) observeStateUsers.get(user_id);
        if (observe == null) {
            return;
        }
        showBalloon(addUser, observe);
    }

    /**
     * Small state machine over the status strings __OFFLINE__, __ONLINE__ and __ABSENCE__; the
     * state is persisted only when it changes.
     */
    private static void showBalloon(User addUser, ObserveState observe) {
        // Unchanged states return without a balloon or a store, for example stored __OFFLINE__
        // while the user is still offline.
        if (observe.status.equals("__OFFLINE__") && addUser.isOffline()) {
            return;
        }
        if (observe.status.equals("__ONLINE__") && addUser.isOnline() && !addUser.isAbsence()) {
            return;
        }
        if (observe.status.equals("__ABSENCE__") && addUser.isAbsence()) {
            return;
        }
        observe.changeTime = System.currentTimeMillis();
        String stateStr = "";
        // Stored __ONLINE__ and now absent moves to __ABSENCE__, and the message includes the
        // absence name.
        if (observe.status.equals("__ONLINE__") && addUser.isAbsence()) {
            observe.status = "__ABSENCE__";
            stateStr = "不在モード[" + AbsenceUtil.getAbsenceName(addUser.getUserName()) + "]になりました";
        } else if (observe.status.equals("__ABSENCE__") && !addUser.isAbsence() && !addUser.isOffline()) {
            observe.status = "__ONLINE__";
            stateStr = "不在モードを解除しました";
        } else {
            if (addUser.isOffline()) {
                stateStr = "[オフライン]になりました";
            } else {
                stateStr = "[オンライン]になりました";
            }
            // [オフライン]になりました／[オンライン]になりました
            observe.status = addUser.isOffline() ? "__OFFLINE__" : "__ONLINE__";
        }

        BalloonView.showUserStateChangeBallon(
                AbsenceUtil.removeUserNameAbsence(addUser.getUserName()) + " の状態が変更", StringUtil.format(
                        "変更時刻：%s\n%s が%s",
                        new String[] {
                            DateUtil.toStringDate(observe.changeTime, "HH時mm分ss秒"),
                            AbsenceUtil.removeUserNameAbsence(addUser.getUserName()), stateStr
                        }));

        // Stored on every change so that status and changeTime survive a restart.
        XMLPersistence.store(observeStateUsers);
    }

    private JPanel centerPanel = null;

    private JPanel buttomPanel = null;

    private JPanel mainPanel = null;

    /**
     * Ids that UserManager no longer knows are skipped here. Because executeButtonPerformed clears
     * the map, confirming the dialog drops them.
     */
    public void initialize() {

        ArrayList list = new ArrayList();
        Iterator iter = observeStateUsers.keySet().iterator();
        while (iter.hasNext()) {
            String id = (String) iter.next();
            User u = UserManager.get(id);
            if (u == null) {
                continue;
            }
            list.add(u);
        }

        helpPageMaked = false;
        selectedUserList = list;
        super.initialize();
        setSize(550, 550);
    }

    public String helpURL() {
        return "http://www.help-site.example/blog-entry-94.html";
    }

    protected String getSelectedUserTitle() {
        return "監視を行うユーザ";
    }

    protected JPanel getCenterPanel() {
        if (centerPanel == null) {
            centerPanel = new JPanel();
            centerPanel.setBorder(CAMConst.emptyBorder10);
            // By now centerPanel is assigned, so this getCenterPanel() call returns the same panel
            // instead of recursing.
            centerPanel.setLayout(new BoxLayout(getCenterPanel(), BoxLayout.Y_AXIS));
            centerPanel.setSize(new Dimension(540, 389));
            centerPanel.add(getSelectedUserInPanel(), null);
            centerPanel.add(getButtomPanel(), null);
        }
        return centerPanel;
    }

    /**
     * Replaces the whole map; every selected user starts as __OFFLINE__, so their next appearance
     * online raises a balloon.
     */
    protected void executeButtonPerformed(ActionEvent e) {
        /**
         * メンバー確定
         */
        observeStateUsers.clear();
        {
            Iterator itr = selectedUserList.iterator();
            while (itr.hasNext()) {
                User user = (User) itr.next();
                if (user == null) {
                    continue;
                }
                ObserveState observe = new ObserveState();
                observe.user_id = user.getUserId();
                observe.status = "__OFFLINE__";
                observeStateUsers.put(user.getUserId(), observe);
            }
        }
        XMLPersistence.store(observeStateUsers);
        dispose();
    }

    /**
     * This method initializes mainPanel
     * @return JPanel
     */
    private JPanel getMainPanel() {
        if (mainPanel == null) {
            FlowLayout flowLayout1 = new FlowLayout();

            flowLayout1.setHgap(5);
            flowLayout1.setVgap(5);
            mainPanel = new JPanel();
            mainPanel.setPreferredSize(new Dimension(300, 300));
            mainPanel.setLayout(flowLayout1);
            mainPanel.setBorder(UIUtils.createTitledBorder("ユーザの選択"));
            mainPanel.add(getTablePanel());
            jScrollPane.setPreferredSize(new Dimension(480, 200));

        }
        return mainPanel;
    }

    /**
     * This method initializes buttomPanel
     * @return JPanel
     */
    private JPanel getButtomPanel() {
        if (buttomPanel == null) {

            buttomPanel = new JPanel();
            buttomPanel.setLayout(new BorderLayout());
            buttomPanel.setPreferredSize(new Dimension(530, 300));
            buttomPanel.add(new JPanel(), BorderLayout.NORTH);
            buttomPanel.add(getMainPanel(), BorderLayout.CENTER);

        }
        return buttomPanel;
    }

    /**
     * Candidates come in UserManager's sorted order and exclude the local user.
     */
    protected Iterator getUserListIterator() {
        ArrayList list = new ArrayList();
        Iterator iterator = UserManager.sortIterator();
        while (iterator.hasNext()) {
            User u = (User) iterator.next();
            if (u.isOneself()) {
                continue;
            } // 自分は対象外
            list.add(u);
        }
        return list.iterator();
    }

    /**
     * Returns the field itself, so callers see and affect the dialog's live selection.
     */
    public List getSelectedUserList() {
        return selectedUserList;
    }
}
