/*
 * Shows a borderless, non-modal popup that lists users, filters them as the user types, and
 * applies the users picked once the popup loses focus. The constructor builds templateList. When
 * the messenger is active it holds every known user; otherwise it holds the currently selected
 * chat users plus a synthetic ALL entry. Server users are then dropped and the list is sorted.
 * Each key released in the text field rebuilds the JList model from templateList. Enter or a
 * double-click calls select(), which only records selectUsers. windowDeactivated then disposes the
 * popup and acts on that selection, with extra checks when ALL was picked.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.swing.util.ComponentUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.usercomp.UserComparator;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.SendUserCandidatePanel;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class MentionUserDialog extends CommonDialog {

    /**
     * Reserved id of the synthetic ALL entry; filtering, rendering and the deactivation handler
     * compare getUserId() against it to tell it apart from real users.
     */
    public static final String ALL_USR_ID = "__ALL__";

    public static final String ALL_USR_NAME = "ALL";

    /**
     * Shared icon that the cell renderer draws for the ALL entry in place of a per-user icon.
     */
    public static ImageIcon mentionAllIcon = ImageRegistry.getImageIcon("mention_all.png");

    /**
     * Sorted base list that every filter pass starts from; the model is refilled from it rather
     * than narrowed, so deleting typed characters brings entries back.
     */
    private Vector<User> templateList = new Vector<User>();

    private JTextField jTextField = null;

    private JScrollPane jScrollPane = null;

    private JList jList = null;

    private JPanel centerPanel = null;

    /**
     * Stays null until select() runs; the deactivation handler treats null or empty as nothing
     * chosen and only closes.
     */
    private List<User> selectUsers;

    public MentionUserDialog() {
        // ユーザ一覧を取得
        if (UIItemMgr.isActiveMessenger()) {
            // In messenger mode every known user is a candidate; otherwise only the users already
            // selected in the chat, plus ALL.
            templateList.addAll(UserManager.getUserList());
        } else {
            templateList.addAll(UIUtils.getSelectionUsers());
            // Only the id is overridden, so the entry carries the reserved id while its display
            // name is set separately.
            User all = new User() {
                @Override
                public String getUserId() {
                    return ALL_USR_ID;
                }
            };
            all.setUserName(ALL_USR_NAME);
            templateList.add(all);
        }
        // Removal goes through the iterator so that dropping server users while looping does not
        // throw ConcurrentModificationException.
        Iterator<User> it = templateList.iterator();
        while (it.hasNext()) {
            User u = it.next();
            if (u.isServer()) {
                it.remove();
            }
        }
        // The ALL entry is sorted along with real users, so where it appears depends on
        // UserComparator.
        Collections.sort(templateList, UserComparator.comparator);
        // Must run after templateList is complete, because getJList copies templateList into the
        // model only once, when the list is first created.
        initialize();
    }

    // コンポーネントの初期化
    @Override
    public void initialize() {
        super.initialize();
        setModal(false);
        setTitle("ユーザ選択");
        setSize(260, 350);
        Point p = Main.getInstance().getLocation();
        // Places the popup at a fixed offset from the main window; for a main window at (100, 50)
        // the popup lands at (480, 350).
        p.setLocation(p.getX() + 380, p.getY() + 300);
        setLocation(p);
        notDisplayNorthPanel();
        notDisplaySouthPanel();
        ComponentUtil.setEscapeCanselAction(this);
        setUndecorated(true);
        // ウインドウにフォーカスが無くなったらウインドウを閉じる
        this.addWindowListener(new WindowAdapter() {

            // This is the only place a selection is acted on; select() merely hides the popup and
            // records selectUsers.
            @Override
            public void windowDeactivated(WindowEvent e) {
                final MentionUserDialog dialog = MentionUserDialog.this;
                // Disposed first so the popup is gone even when one of the early returns below is
                // taken.
                dialog.dispose();
                if ((dialog.selectUsers == null) || dialog.selectUsers.isEmpty()) {
                    return;
                }
                StringBuilder buff = new StringBuilder();
                ArrayList<String> userids = new ArrayList<String>();
                if (UIItemMgr.isActiveMessenger()) {
                    // In messenger mode the picked users are merged with the already selected
                    // ones, and all of their ids are passed on together.
                    dialog.selectUsers.addAll(UIUtils.getSelectionUsers());
                    Iterator<User> it = dialog.selectUsers.iterator();
                    while (it.hasNext()) {
                        User u = it.next();
                        userids.add(u.getUserId());
                    }
                    UIUtils.selectUsers(userids, true);

                } else {
                    // ALLが選択されていたら特別ダイアログを表示
                    for (final User u : dialog.selectUsers) {
                        if (u.getUserId().equals(ALL_USR_ID)) {
                            // If the premium feature is not available, the candidate panel is
                            // reset to just the active chat room and nothing else is applied.
                            if (!RuntimeUtil.isAvailablePremiumFunc(jList, "メンションで ALL を指定するとメンバー全員にバルーンが無期限に通知され、\n"
                                    + "メッセージ欄は次の通り表示されます。\n\n" + "\0#" + ImageRegistry.getImageUri("mention_all_pr.jpg") + "\0")) {

                                clearSlected(null);
                                return;
                            }

                            // Every member of the current chat must pass isAboveVersion; the first
                            // one that fails shows the message, resets the candidates and stops.
                            for (User user : UIUtils.getSelectionUsers()) {
                                if (!user.isAboveVersion("2.60.20")) {
                                    MsgDialog.showInfoMessageStop("メンションに ALL を指定する場合、\nチャットルーム内のメンバー全員 v2.60.20 以上にしてください");
                                    clearSlected(null);
                                    return;
                                }
                            }

                            // ALL が選択されていたら、各ユーザがオンラインでも強制的に１チャットルームの状態にする。
                            CAMTaskPane.jTreeChat.clearSelection();// 解除
                            UIUtils.prePanelName = "";
                            UIUtils.selectTree(UIUtils.getActiveRightTabPaneName());// 右パネル・チャットルームを選択
                            // The candidate reset that adds ALL is queued with a 500 ms delay,
                            // after the tree reselection above has been requested.
                            RuntimeUtils.updateUI(new Runnable() {
                                @Override
                                public void run() {
                                    clearSlected(u);
                                }
                            }, 500);
                            return;
                        }
                    }
                    // ALL 以外だった場合の処理
                    UIUtils.selectChatUsers(dialog.selectUsers, true);
                    if (buff.length() > 0) {
                        Main.getInstance().getInputPanel().getJTextPane().replaceSelection(buff.toString());
                    }
                }
            }

            // Rebuilds the send candidate panel from scratch: it clears it, adds the active right
            // tab's node, and adds addAll if given. Passing null resets the panel to the room
            // alone.
            public void clearSlected(User addAll) {
                SendUserCandidatePanel candidatePanel = Main.getInstance().getInputPanel().getSendUserCandidatePanel();
                candidatePanel.clearUser();
                candidatePanel.addCandidate(UIItemMgr.get(UIUtils.getActiveRightTabPaneName()).getNode());
                if (addAll != null) {
                    candidatePanel.addCandidate(addAll);
                }
                // Children were replaced, so the panel must be laid out and painted again for the
                // change to show.
                candidatePanel.revalidate();
                candidatePanel.repaint();
            }
        });
    }

    @Override
    protected JComponent getFocusComponent() {
        // Focus starts in the text field, so typing filters the list at once.
        return jTextField;
    }

    @Override
    protected String getExecuteButtonText() {
        return "選択";
    }

    @Override
    protected JPanel getCenterPanel() {
        if (centerPanel == null) {

            centerPanel = new JPanel();
            centerPanel.setLayout(new BorderLayout());
            centerPanel.add(getJTextField(), BorderLayout.NORTH);
            centerPanel.add(getJScrollPane(), BorderLayout.CENTER);
        }
        return centerPanel;
    }

    /**
     * This method initializes jTextField
     * @return javax.swing.JTextField
     */
    private JTextField getJTextField() {
        if (jTextField == null) {
            jTextField = new JTextField();
            jTextField.addKeyListener(new KeyAdapter() {

                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                        if (jList.getModel().getSize() > 0) {
                            // キーが押されたら0番目を選択しておく
                            jList.setSelectedIndex(0);
                        }
                    }
                    // Entry押下時にmodel全てを選択済にする
                    DefaultListModel listModel = (DefaultListModel) jList.getModel();
                    String s = jTextField.getText();
                    int code = e.getKeyCode();
                    // Enter with non-empty text and at least one match selects every row currently
                    // shown. For 3 matches the indices are {0, 1, 2}, so all filtered users are
                    // picked in one go.
                    if ((code == KeyEvent.VK_ENTER) && StringUtil.isExist(s) && (listModel.size() > 0)) {
                        int[] array = new int[listModel.size()];
                        for (int i = 0; i < array.length; i++) {
                            array[i] = i;
                        }
                        jList.setSelectedIndices(array);
                        select();
                        return;
                    }

                    JScrollBar vBar = jScrollPane.getVerticalScrollBar();
                    // Down moves focus into the list, whose focus listener selects row 0, and
                    // nudges the scrollbar by 5. The return skips refiltering for this key.
                    if (code == KeyEvent.VK_DOWN) {
                        jList.requestFocus();
                        vBar.setValue(vBar.getValue() + 5);
                        return;
                    }
                    // Every other key rebuilds the model from templateList, so the visible rows
                    // always reflect the full current text.
                    listModel.clear();
                    // Empty text restores the whole template list.
                    if (!StringUtil.isExist(s)) {
                        for (User u : templateList) {
                            listModel.addElement(u);
                        }
                        return;
                    }

                    for (int i = 0; i < templateList.size(); i++) {
                        final User user = templateList.get(i);
                        // Matching uses the UserManager copy of the user. ALL has no such copy and
                        // falls back to itself. Users that UserManager does not know are always
                        // kept, whatever the text.
                        User strageuser = UserManager.get(user.getUserId());
                        if ((strageuser == null) && ALL_USR_ID.equals(user.getUserId())) {
                            strageuser = user;
                        }
                        if (strageuser == null) {
                            listModel.addElement(user);
                        } else {
                            // Case-insensitive substring search over toString() plus the alphabet
                            // name; typing "AB" matches a name containing "xabcx".
                            String serchstr = strageuser.toString() + " " + strageuser._getUserNameAlphabet();
                            if (StringUtil.indexOfIgnoreCase(serchstr, s) != -1) {
                                listModel.addElement(user);
                            }
                        }
                    }
                }
            });
            jTextField.addFocusListener(new java.awt.event.FocusAdapter() {

                @Override
                public void focusGained(java.awt.event.FocusEvent e) {
                    // Selecting the whole text on focus means the next keystroke replaces the
                    // previous query.
                    jTextField.setSelectionStart(0);
                    jTextField.setSelectionEnd(jTextField.getDocument().getLength());
                }
            });

            Color c = jTextField.getBackground();
            // c is captured before any focus change, so it is the colour restored on focus loss;
            // while the field is focused, inactiveCaptionColor is shown.
            jTextField.addFocusListener(new BGFocusListener(c, CAMConst.inactiveCaptionColor));
        }
        return jTextField;
    }

    /**
     * This method initializes jScrollPane
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getJScrollPane() {
        if (jScrollPane == null) {
            jScrollPane = new JScrollPane();
            jScrollPane.setViewportView(getJList());
            jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        }
        return jScrollPane;
    }

    /**
     * This method initializes jList
     * @return javax.swing.JList
     */
    private JList getJList() {
        if (jList == null) {
            // Must be a DefaultListModel, because the text field's key listener casts the model to
            // that type to clear and refill it.
            DefaultListModel model = new DefaultListModel();
            for (User u : templateList) {
                model.addElement(u);
            }
            jList = new JList(model);
            jList.setBackground(new Color(250, 250, 221));
            // Multiple-interval selection is what lets Enter in the text field select every
            // filtered row.
            jList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            jList.setToolTipText("エンターキーまたは、ダブルクリックでユーザ選択");
            jList.addMouseListener(new java.awt.event.MouseAdapter() {

                @Override
                public void mouseClicked(java.awt.event.MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        select();
                    }
                }
            });
            jList.addKeyListener(new java.awt.event.KeyAdapter() {

                // Two-step escape back to the text field. An Up release that leaves row 0 selected
                // arms canBack; the next Up release while armed moves focus to the text field and
                // disarms it.
                boolean canBack;

                @Override
                public void keyReleased(java.awt.event.KeyEvent e) {
                    int code = e.getKeyCode();
                    if (code == KeyEvent.VK_UP) {
                        if (!canBack && (jList.getSelectedIndex() == 0)) {
                            canBack = true;
                            return;
                        } else if (canBack) {
                            canBack = false;
                            jTextField.requestFocus();
                            return;
                        }
                    }
                    if (code == KeyEvent.VK_ENTER) {
                        select();
                        return;
                    }
                }
            });
            jList.addFocusListener(new java.awt.event.FocusListener() {

                @Override
                public void focusLost(java.awt.event.FocusEvent e) {
                    // フォーカスが移動したらリスト選択を全削除
                    jList.clearSelection();
                }

                @Override
                public void focusGained(java.awt.event.FocusEvent e) {
                    if (jList.getModel().getSize() > 0) {
                        // フォーカスが来たら先頭を選択しておく
                        jList.setSelectedIndex(0);
                    }
                }
            });

            jList.setCellRenderer(new DefaultListCellRenderer() {

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                        boolean cellHasFocus) {

                    // super sets text and selection colours first; the icon and the grey
                    // foreground for offline real users are applied on top of them.
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value instanceof User) {
                        User u = (User) value;
                        if (u.getUserId().equals(ALL_USR_ID)) {
                            setIcon(mentionAllIcon);
                        } else {
                            setIcon(UIUtils.getUserIcon(u));
                            if (u.isOffline()) {
                                setForeground(Color.GRAY);
                            }
                        }
                    }
                    return this;
                }
            });

        }
        return jList;
    }

    /**
     * Hides the popup and collects the selected values in list order; the users are applied later
     * by the windowDeactivated handler.
     */
    private void select() {
        setVisible(false);
        selectUsers = new ArrayList<User>();
        for (Object obj : jList.getSelectedValues()) {
            selectUsers.add((User) obj);
        }
        return;
    }

    /**
     * Swaps a JTextField's background on focus changes; it assumes the event source is a
     * JTextField. The constructor takes the unfocused colour first and the focused colour second.
     */
    private class BGFocusListener implements FocusListener {

        private final Color dColor;

        private final Color oColor;

        public BGFocusListener(Color oColor, Color dColor) {
            this.dColor = dColor;
            this.oColor = oColor;
        }

        @Override
        public void focusGained(FocusEvent e) {
            ((JTextField) e.getSource()).setBackground(dColor);
        }

        @Override
        public void focusLost(FocusEvent e) {
            ((JTextField) e.getSource()).setBackground(oColor);
        }
    }

}
