/*
 * Reuses CreateGroupDialog's user table and selected-user summary to choose the users a
 * DocShareMessage is published to. initialize seeds selectedUserList from the message's open ACL
 * user IDs plus the logged-in user, so the message field must be set before initialize runs. The
 * row checkbox keeps selectedUserList in step with the table, re-sorting it and refreshing the
 * summary on every toggle. The table lists only non-server users at version 2.50.45 or later.
 * Execute sets ok before disposing, and other ways of closing leave it false.
 */
package jp.brisalor.cam.ui.swing.doc.dialog;

import app.util.CollectionsUtil;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.usercomp.UserComparator;
import jp.brisalor.cam.ui.swing.dialog.CreateGroupDialog;
import jp.brisalor.cam.ui.swing.doc.DocShareMessage;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * 指定ユーザーダイアログ。
 */
public class SelectUserDialog extends CreateGroupDialog {

    /**
     * Only executeButtonPerformed sets this, so it stays false when the window is closed any other
     * way.
     */
    boolean ok;
    private JPanel centerPanel = null;
    private JPanel mainPanel = null;
    /**
     * Never assigned in this class, yet initialize dereferences it, so it must be set on the
     * instance beforehand.
     */
    DocShareMessage message;
    
    public void initialize() {
    	tableComments.add("※v2.50.45以上のユーザが表示されています。");
        // Rebuilt from the message on every initialize, which replaces whatever selectedUserList
        // held before.
        selectedUserList = UserManager.convertUsers(this.message.getOpenAclUserIDs());
        if (!this.selectedUserList.contains(UserManager.currentUser())) {
            // ログインユーザは本人の為、必ずいるので表示
            this.selectedUserList.add(UserManager.currentUser());
        }
        setActionName("ユーザ選択");
        setDesc("文書を公開するユーザを選択してください。");
        super.initialize();

        // Placed 80 px right of and 60 px below the owner's top-left corner. getLocationOnScreen
        // requires the owner to be showing.
        Point p = getOwner().getLocationOnScreen();
        p.setLocation(p.getX() + 80d, p.getY() + 60d);
        this.setLocation(p);
        setSize(570, 580);
    }

    public SelectUserDialog(Dialog f, boolean modal) {
        super(f, modal);
    }

    public String helpURL() {
        return "http://docs.example/blog-entry-94.html";
    }

    /**
     * {@inheritDoc}
     */
    protected String getSelectedUserTitle() {
        return "現在選択されているユーザ";
    }

    protected JPanel getCenterPanel() {
        if (centerPanel == null) {
            centerPanel = new JPanel();
            centerPanel.setBorder(CAMConst.emptyBorder10);
            // The inner getCenterPanel() returns the panel just assigned, because the null check
            // now fails, so BoxLayout gets its own target and does not recurse.
            centerPanel.setLayout(new BoxLayout(getCenterPanel(), BoxLayout.Y_AXIS));
            centerPanel.setSize(new Dimension(540, 389));
            centerPanel.add(getSelectedUserInPanel(), null);
            centerPanel.add(getMainPanel(), null);
        }
        return centerPanel;
    }

    /**
     * {@inheritDoc}
     */
    protected void executeButtonPerformed(ActionEvent e) {
        // Unchecking can remove the logged-in user that initialize added. When isExist fails for
        // the list, that user is added back before confirming.
        if (!CollectionsUtil.isExist(selectedUserList)) {
            selectedUserList.add(UserManager.currentUser());
        }

        ok = true;
        this.dispose();
    }

    protected JCheckBox getJCheckBox() {
        if (jCheckBox == null) {
            jCheckBox = new JCheckBox();
            jCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Only the first selected row, converted to model order, is updated, so with
                    // several rows selected the toggle applies to index[0] alone.
                    int[] index = convertRowIndexToModel();
                    if (index.length <= 0) {
                        return;
                    }
                    DefaultTableModel model = getTableModel();
                    Vector vector = model.getDataVector();
                    // Column 0 of each model row holds the User object, and that object is what
                    // contains and remove compare against.
                    Vector v = (Vector) vector.get(index[0]);
                    User user = (User) v.get(0);

                    JCheckBox check = (JCheckBox) e.getSource();

                    if (check.isSelected()) { // 選択する場合
                        // The contains check stops a user from being listed twice when the box is
                        // ticked again.
                        if (!selectedUserList.contains(user)) {
                            selectedUserList.add(user);
                        }
                    } else {
                        selectedUserList.remove(user);
                    }

                    // Re-sorting after every change keeps the summary in the same order whatever
                    // order users were clicked in. setUserText then redraws the summary from the
                    // list.
                    Collections.sort(selectedUserList, UserComparator.comparator);

                    setUserText();
                }
            });
        }
        return jCheckBox;
    }

    private JPanel getMainPanel() {
        if (mainPanel == null) {
            FlowLayout flowLayout1 = new FlowLayout();
            flowLayout1.setHgap(5);
            flowLayout1.setVgap(5);
            mainPanel = new JPanel();
            mainPanel.setPreferredSize(new Dimension(300, 300));
            mainPanel.setLayout(flowLayout1);
            mainPanel.setBorder(UIUtils.createTitledBorder("文書を公開するユーザの選択"));
            mainPanel.add(getTablePanel());
            jScrollPane.setPreferredSize(new Dimension(480, 200));
        }
        return mainPanel;
    }

    /**
     * {@inheritDoc}
     */
    protected Iterator getUserListIterator() {
        // Builds a fresh list on each call from UserManager's sorted iterator, keeping that order
        // while dropping servers and users below 2.50.45. This is why the table note names that
        // version.
        ArrayList list = new ArrayList();
        for (Iterator iter = UserManager.sortIterator(); iter.hasNext();) {
            User u = (User) iter.next();
            if (u.isAboveVersion("2.50.45")) {
                if (!u.isServer()) {
                    list.add(u);
                }
            }
        }
        return list.iterator();
    }

    /**
     * {@inheritDoc}
     */
    public List getSelectedUserList() {
        // Returns the live field rather than a copy, so callers see any later checkbox changes.
        return selectedUserList;
    }
}
