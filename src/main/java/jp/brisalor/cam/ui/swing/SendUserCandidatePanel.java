/*
 * Shows a one-row, horizontally scrolling strip of removable labels: send-target candidates,
 * either users or other tree nodes, and at most one reply-thread label at the front. Every label
 * is built by the three-argument getCandidateLabel, which overlays a small close label that shows
 * "×" on hover. Callers mark each label with a "user" or "thread" property so that clearThread and
 * clearUser can remove just one kind. Closing a candidate also deselects its node in the messenger
 * or chat tree. Clicking the thread label selects the replied-to message's text in its pane.
 */
package jp.brisalor.cam.ui.swing;

import app.swing.util.ComponentUtil;
import app.util.DateUtil;
import app.util.ObjectProperties;
import app.util.StringUtil;

import javax.swing.plaf.basic.BasicScrollBarUI;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashSet;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.OverlayLayout;
import javax.swing.border.SoftBevelBorder;
import javax.swing.text.html.HTMLDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.dialog.MentionUserDialog;
import jp.brisalor.cam.ui.swing.dialog.UserInfoGet;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.GroupNode;
import jp.brisalor.cam.ui.swing.tree.GroupUnitNode;
import jp.brisalor.cam.ui.swing.tree.MsgrGroupNode;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * 送信先候補のユーザー表示等に使用する。
 * 
 */
public class SendUserCandidatePanel extends JPanel {

    private static final long   serialVersionUID = 1L;

    private JScrollPane         jScrollPane      = null;

    private JPanel              userPanel        = null;;

    /**
     * IDs of User candidates. Added in getCandidateLabel, removed when a candidate's close label
     * is clicked in messenger mode, and emptied by clear and clearUser.
     */
    public HashSet<String>      userIDS          = new HashSet<String>();

    /**
     * This is the default constructor
     */
    public SendUserCandidatePanel() {
        super();
        initialize();
    }

    /**
     * ユーザーを追加します。
     * 
     * @param user
     *            ユーザー
     */
    public void addCandidate(DefaultMutableTreeNode user) {
        if (user == null) return;
        // A null node adds nothing.
        userPanel.add(getCandidateLabel(user));
    }

    /**
     * Static, so it is shared by every panel. It holds the text of the last thread label so that
     * blinking happens only when the thread changes.
     */
    static String preLabelName = null;

    /**
     * 返信をした場合のスレッドアイコンの追加を行います。
     */
    public void addThreadIcon(Message msg, final MessagePanel panel, HTMLDocument.BlockElement div) {
        // スレッドアイコンは1つだけ
        for (Component c : userPanel.getComponents()) {
            // getComponents returns an array, so removing from userPanel inside the loop does not
            // disturb the iteration.
            String val = ObjectProperties.getPropertyString(c, "thread");
            if (StringUtil.isTrue(val)) userPanel.remove(c);
        }

        JLabel threadLabel = getThreadLabel(msg, panel, div);
        // Index 0 places the thread label in front of all user labels.
        userPanel.add(threadLabel, 0);
        // No blink for the first thread label after start-up, because preLabelName is still null.
        if (preLabelName != null && !preLabelName.equals(threadLabel.getText())) ComponentUtil
                .blinkingComponent(threadLabel, CAMConst.orangeColor);
        preLabelName = threadLabel.getText();
    }

    /**
     * リストをクリアします。
     */
    public void clear() {
        userIDS.clear();
        userPanel.removeAll();
        // Needed so the emptied panel is laid out and painted again.
        this.revalidate();
        this.repaint();
    }

    /**
     * スレッドのみクリア
     */
    public void clearThread() {
        for (Component c : userPanel.getComponents()) {
            String val = ObjectProperties.getPropertyString(c, "thread");
            if (StringUtil.isTrue(val)) userPanel.remove(c);
        }
    }

    /**
     * Removes only user-marked labels and their IDs; the thread label stays.
     */
    public void clearUser() {
        userIDS.clear();
        for (Component c : userPanel.getComponents()) {
            String val = ObjectProperties.getPropertyString(c, "user");
            if (StringUtil.isTrue(val)) userPanel.remove(c);
        }
    }

    /**
     * This method initializes this
     */
    private void initialize() {
        // 26 px high, enough for one row of 22-px labels.
        this.setPreferredSize(new Dimension(425, 26));
        this.setLayout(new BorderLayout());
        this.setBorder(null);
        this.add(getJScrollPane(), BorderLayout.CENTER);
    }

    /**
     * This method initializes jScrollPane
     * 
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getJScrollPane() {
        if (jScrollPane == null) {
            jScrollPane = new JScrollPane();
            jScrollPane.setBorder(null);

            // Keeps the horizontal scroll bar 10 px high so it takes little of the strip's height.
            jScrollPane.getHorizontalScrollBar().setUI(new BasicScrollBarUI() {
                Dimension d2 = new Dimension(48, 10);

                @Override
                public Dimension getPreferredSize(JComponent c) {
                    return d2;
                }
            });

            jScrollPane.setViewportView(getJPanel());

        }
        return jScrollPane;
    }

    /**
     * This method initializes jPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel() {
        if (userPanel == null) {
            // A vertical gap of 1 and left alignment keep the labels in a tight row starting at
            // the left.
            FlowLayout flowLayout = new FlowLayout();
            flowLayout.setVgap(1);
            flowLayout.setAlignment(FlowLayout.LEFT);
            userPanel = new JPanel();
            userPanel.setLayout(flowLayout);
        }
        return userPanel;
    }

    private JLabel getCandidateLabel(final DefaultMutableTreeNode treeNode) {
        // Non-user nodes get the fusen colour and their toString text. User nodes get the orange
        // colour, their user name, and their ID recorded in userIDS.
        Color c = CAMConst.fusenColor;
        String name = treeNode.toString();
        if (treeNode instanceof User) {
            name = ((User)treeNode).getUserName();

            userIDS.add(((User)treeNode).getUserId());

            c = CAMConst.orangeColor;
        }

        final JLabel candidateLabel = getCandidateLabel(name, 100, c);

        if (treeNode instanceof User) {
            final User u = (User)treeNode;
            // "__ALL__" is the mention-all entry. It gets a special icon and is skipped by the
            // info lookup and the photo popup below.
            if ("__ALL__".equals(u.getUserId())) candidateLabel
                    .setIcon(MentionUserDialog.mentionAllIcon);
            else {
                candidateLabel.setIcon(UIUtils.getUserIcon(u));
            }
            if (u.isOffline()) // オフラインの場合は表示変更
            candidateLabel.setForeground(Color.GRAY);
        }

        ObjectProperties.setProperty(candidateLabel, "user", "1");

        // Index 0 is the close label, the only child the three-argument builder adds.
        final JLabel closeLabel = (JLabel)candidateLabel.getComponent(0);
        closeLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // In messenger mode, deselects the user's tree path and also its parent group's
                // path when the parent is a MsgrGroupNode or GroupUnitNode. Otherwise it deselects
                // the node in the chat tree.
                if (UIItemMgr.isActiveMessenger()) {
                    if (treeNode instanceof User) {
                        CAMTaskPane.jTreeMsgr.removeSelectionPath(new TreePath(treeNode.getPath()));
                        userIDS.remove(((User)treeNode).getUserId());
                    }
                    // グループの場合
                    TreeNode parentNode = treeNode.getParent();
                    if (parentNode instanceof MsgrGroupNode ||
                        parentNode instanceof GroupUnitNode) {
                        CAMTaskPane.jTreeMsgr.removeSelectionPath(new TreePath(((GroupNode)parentNode)
                                .getPath()));
                    }
                } else {
                    CAMTaskPane.jTreeChat.removeSelectionPath(new TreePath(treeNode.getPath()));
                }
                // The label is removed after its tree deselection, then the strip is laid out
                // again.
                userPanel.remove(candidateLabel);
                revalidate();
                repaint();
            }
        });

        candidateLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (treeNode instanceof User) {
                    User user = (User)treeNode;
                    if (user != null && user.isUserChatAndMessenger() &&
                        !"__ALL__".equals(user.getUserId())) UserInfoGet.getUserInfo(user);
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                if (treeNode instanceof User) {
                    User user = (User)treeNode;
                    if (user == null || "__ALL__".equals(user.getUserId())) return;

                    // ユーザー写真のポップアップ表示
                    File f = Main.getInstance().getUserPhotoFile(user.getUserId());
                    // The photo popup is shown only when a photo file exists for the user ID;
                    // mouseExited disposes of it.
                    if (f.exists()) {
                        String tag = ImageRegistry.getImageTag(f);
                        PopupView.show(candidateLabel, tag, 20, -190, 160, 160, 13,
                                       Color.white, null, false);
                    }
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                PopupView.viewDispose();
            }
        });
        return candidateLabel;
    }

    /**
     * 返信スレッドのコンポーネントを取得します。
     */
    private JLabel getThreadLabel(final Message msg, final MessagePanel panel, final HTMLDocument.BlockElement div) {
        Color c = CAMConst.inactiveCaptionColor;
        // The text is "HH:mm message", for example "09:05 hello", in a 150-px-wide label.
        final JLabel label = getCandidateLabel(DateUtil.toStringDate(msg.getLocalTime(), "HH:mm") +
                                               " " + msg.getMessage(), 150, c);
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                JTextPane pane = panel.refJTextPane();
                pane.requestFocusInWindow();
                // Selects the message's length from the start of its block. For example, a block
                // starting at 120 with a 15-character message selects 120 to 135.
                int end = div.getStartOffset() + msg.getMessage().length();
                pane.select(div.getStartOffset(), end);
            }
        });

        JLabel closeLabel = (JLabel)label.getComponent(0);
        closeLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // 返信スレッド解除
                InputPanel.giveParentMsgId(null, false);

                // Runs after InputPanel.giveParentMsgId(null, false) has cleared the reply parent,
                // so the label and the reply state go away together.
                userPanel.remove(label);
                revalidate();
                repaint();
            }
        });

        label.setIcon(ImageRegistry.getImageIcon("msg_thread.gif"));
        // The "thread" mark lets addThreadIcon and clearThread find this label.
        ObjectProperties.setProperty(label, "thread", "1");
        return label;
    }

    private JLabel getCandidateLabel(String name, int w, Color c) {
        final JLabel candidateLabel = new JLabel(name);
        candidateLabel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        candidateLabel.setOpaque(true);
        candidateLabel.setBackground(c);
        candidateLabel.setPreferredSize(new Dimension(w, 22));
        candidateLabel.setDisplayedMnemonic(0);
        // OverlayLayout draws the close label on top of the label's own text instead of beside it.
        candidateLabel.setLayout(new OverlayLayout(candidateLabel));

        final JLabel closeLabel = new JLabel();
        closeLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // setCursor here is the panel's own, so the hand cursor applies to the whole strip
                // until mouseExited resets it.
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                // Set again here because moving onto the child close label makes the parent label
                // get mouseExited, which blanks the text.
                closeLabel.setText("×");
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setCursor(Cursor.getDefaultCursor());
            }
        });

        candidateLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                closeLabel.setText("×");
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Hidden when the pointer leaves, so "×" is visible only while hovering.
                closeLabel.setText("");
            }
        });

        Dimension dim = new Dimension(14, 14);
        // Equal minimum, preferred and maximum sizes fix the close label at 14x14.
        closeLabel.setMaximumSize(dim);
        closeLabel.setPreferredSize(dim);
        closeLabel.setMinimumSize(dim);
        closeLabel.setAlignmentX(1.0f);
        closeLabel.setAlignmentY(0.0f);

        candidateLabel.add(closeLabel);
        return candidateLabel;
    }
}
