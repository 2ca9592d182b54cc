/*
 * Lets the user invite more users into the private chat room selected in the chat tree, reusing
 * the group-creation dialog inherited from CreateGroupDialog. initialize reads the selected
 * ChatRoomNode into node and its name into name; the panel builders, the candidate-user filter and
 * the selected-user list all read that state. The candidate table lists only users not already in
 * the room. On execute, each chosen user is added to the room node and the invitation is sent
 * through UDPChat, optionally as a balloon notice.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.util.CollectionsUtil;
import app.util.RuntimeUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.ipmsg.UDPChat;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.tree.GroupNode;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class ChangePrivateChatRoomDialog extends CreateGroupDialog {

    private JLabel jLabel = null;
    private JPanel centerPanel = null;
    private JPanel buttomPanel = null;
    private JPanel mainPanel = null;
    private JPanel topPanel = null;

    private JCheckBox noticeTryCheckBox = null;
    private JLabel noticeLabel = null;
    private String name;
    /**
     * The room selected in the chat tree, set by initialize. getUserListIterator and
     * getSelectedUserList both depend on it.
     */
    private GroupNode node;

    /**
     * tableComments are added before super.initialize runs. If no ChatRoomNode is selected, the
     * method returns early, so the inherited dialog is never built.
     */
    public void initialize() {
        tableComments.add("※新しく招待するユーザの選択欄へチェックしてください。");
        tableComments.add("※既に参加しているユーザは、ここには表示されません。");
        TreePath path = CAMTaskPane.jTreeChat.getSelectionPath();
        if (path != null && path.getLastPathComponent() instanceof ChatRoomNode)
            node = (ChatRoomNode) path.getLastPathComponent();
        else {
            // dispose and the error message run later on the event thread, after initialize has
            // already returned.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dispose();
                    UIUtils.errorMessage("チャットルームが選択されていません。");
                }
            });
            return;
        }
        // name is captured before super.initialize and later becomes the room label text in
        // getCenterPanel.
        name = node.getName();

        super.initialize();
        setSize(570, 630);
    }

    protected String getSelectedUserTitle() {
        return "プライベートルームへ参加しているユーザ、及び招待するユーザ";
    }

    /**
     * This method initializes centerPanel
     *
     * @return javax.swing.JPanel
     */
    protected JPanel getCenterPanel() {
        if (centerPanel == null) {
            centerPanel = new JPanel();
            jLabel = new JLabel();
            jLabel.setText("ルーム名 ：\u3000 " + name);
            jLabel.setBounds(new Rectangle(18, 12, 220, 22));
            jLabel.setPreferredSize(new java.awt.Dimension(90, 25));
            // The inner getCenterPanel call does not recurse, because centerPanel is already
            // non-null and is simply returned.
            centerPanel.setLayout(new BoxLayout(getCenterPanel(), BoxLayout.Y_AXIS));
            centerPanel.setSize(new Dimension(540, 389));
            centerPanel.add(getTopPanel(), null);
            centerPanel.add(getSelectedUserInPanel(), null);
            centerPanel.add(Box.createVerticalStrut(5));
            centerPanel.add(getButtomPanel(), null);
        }
        return centerPanel;
    }

    /**
     * The room is looked up again through UIItemMgr by its name. The result goes into a local node
     * that hides the field.
     */
    protected void executeButtonPerformed(java.awt.event.ActionEvent e) {
        ChatRoomNode node = (ChatRoomNode) UIItemMgr.get(name).getNode();

        // Holds user ids rather than User objects, and becomes the payload passed to
        // sendInvitationChatRoom.
        List invitationList = new ArrayList();
        Iterator itr = this.selectedUserList.iterator();
        while (itr.hasNext()) {
            User user = (User) itr.next();
            invitationList.add(user.getUserId());
            // Members are added to the node before the empty check below. With no selection the
            // loop adds nothing, so the early return leaves the node unchanged.
            node.addPrivateMember(user.getUserId());
        }

        // Shows an error and keeps the dialog open when no user was chosen.
        if (!CollectionsUtil.isExist(invitationList)) {
            MsgDialog.showErrorMessage(this, "招待するユーザが選択されていません。");
            return;
        }

        // The dialog is hidden before the invitation is sent.
        this.setVisible(false);

        // The checkbox state decides whether the invitation is also shown as a balloon notice to
        // each member.
        UDPChat.sendInvitationChatRoom(node, noticeTryCheckBox.isSelected(), invitationList);

        // Schedules an auto-dismissing popup on the main message tab, passing a value of 500 to
        // RuntimeUtils.updateUI.
        RuntimeUtils.updateUI(new Runnable() {
            public void run() {
                PopupView.showAutoDispose(Main.getInstance().getMessageTab(), "プライベートルームへの招待を案内しました。\nメンバーが参加するのをお待ちください。");
            }
        }, 500);
    }

    /**
     * This method initializes mainPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getMainPanel() {
        if (mainPanel == null) {
            FlowLayout flowLayout1 = new FlowLayout();
            flowLayout1.setHgap(5);
            flowLayout1.setVgap(5);
            mainPanel = new JPanel();
            mainPanel.setPreferredSize(new java.awt.Dimension(300, 270));
            mainPanel.setLayout(flowLayout1);
            mainPanel.setBorder(UIUtils.createTitledBorder("プラインベートルームへ招待するユーザの選択"));
            mainPanel.add(getTablePanel());
            // Resizes the inherited scroll pane to 480x200 so the user table fits inside this
            // 300x270 titled panel.
            jScrollPane.setPreferredSize(new java.awt.Dimension(480, 200));
        }
        return mainPanel;
    }

    /**
     * This method initializes buttomPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getButtomPanel() {
        if (buttomPanel == null) {
            buttomPanel = new JPanel();
            buttomPanel.setLayout(new BorderLayout());
            // Blank panels on the east and west sides pad the selection panel horizontally.
            buttomPanel.setPreferredSize(new java.awt.Dimension(530, 300));
            buttomPanel.add(new JPanel(), BorderLayout.EAST);
            buttomPanel.add(getMainPanel(), BorderLayout.CENTER);
            buttomPanel.add(new JPanel(), BorderLayout.WEST);
        }
        return buttomPanel;
    }

    /**
     * Builds the candidate list in the order given by UserManager.sortIterator. Users who are
     * already room members, the current user, server entries and users failing
     * isUserChatAndMessenger are all dropped.
     */
    protected java.util.Iterator getUserListIterator() {
        List list = new ArrayList();

        Iterator iterator = UserManager.sortIterator();
        while (iterator.hasNext()) {
            User u = (User) iterator.next();
            if (!node.extractChildrens().contains(u) && !u.isOneself() && u.isUserChatAndMessenger() && !u.isServer()) list.add(u);
        }
        return list.iterator();
    }

    /**
     * With a room selected, returns the room's members minus the current user, which fills the
     * "already joined" side of the selection. Without a room it falls back to the inherited
     * selectedUserList.
     */
    public List getSelectedUserList() {
        if (node != null) {
            List list = node.extractChildrens();
            list.remove(UserManager.currentUser());
            return list;
        } else
            return selectedUserList;
    }

    private JPanel getTopPanel() {
        if (topPanel == null) {
            noticeLabel = new JLabel();
            noticeLabel.setBounds(new Rectangle(18, 38, 70, 23));
            noticeLabel.setText("招待の通知：");
            topPanel = new JPanel();
            // A null layout means the children are placed only by their setBounds rectangles. The
            // 80-pixel preferred height is what reserves vertical space for them.
            topPanel.setLayout(null);
            topPanel.setPreferredSize(new java.awt.Dimension(1, 80));
            topPanel.add(jLabel, null);
            topPanel.add(getNoticeTryCheckBox(), null);
            topPanel.add(noticeLabel, null);
        }
        return topPanel;
    }

    private JCheckBox getNoticeTryCheckBox() {
        if (noticeTryCheckBox == null) {
            noticeTryCheckBox = new JCheckBox();
            noticeTryCheckBox.setBounds(new Rectangle(89, 37, 303, 22));
            noticeTryCheckBox.setText("各メンバーのバルーンへ招待を通知");
        }
        return noticeTryCheckBox;
    }


}
