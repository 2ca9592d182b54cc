/*
 * Pops up a list of every group from UserManager next to the owning InputDialog's group label and
 * records the user's multi-selection in openAclGroups. initialize positions the window from
 * bbsDialog.selectGroupLB's screen location and registers a listener that disposes the dialog as
 * soon as it loses focus. The execute button, a double click and the Enter key all go through
 * select(), which appends the chosen groups and closes the window. An empty selection leaves the
 * dialog open.
 */
package jp.brisalor.cam.ui.swing.doc.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;

public class SelectGroupForDocDialog extends CommonDialog {

    private static final long serialVersionUID = 1L;

    private JScrollPane jScrollPane = null;

    /**
     * Owning dialog, kept for the screen position of its group label.
     */
    private InputDialog bbsDialog;

    private JList jList = null;

    private JPanel centerPanel = null;

    /**
     * Filled only by select(), which appends to it without clearing it first.
     */
    ArrayList openAclGroups = new ArrayList();

    public SelectGroupForDocDialog(InputDialog f, boolean modal) {
        super(f, modal);
        bbsDialog = f;
    }

    public void initialize() {
        // Set before super.initialize(), so they are already in place when the inherited panels
        // are built.
        actionName = "グループの選択";
        desc = "Ctrlキーを押しながら複数のグループを選択可能です。";
        super.initialize();

        northPanel.remove(helpLabel);
        setSize(300, 350);
        // getLocationOnScreen throws unless the label is showing, so the owner must be visible.
        // The dialog is placed 50 px right of and 150 px above the label, so a label at (400, 500)
        // puts it at (450, 350).
        Point p = bbsDialog.selectGroupLB.getLocationOnScreen();
        p.setLocation(p.getX() + 50d, p.getY() - 150d);
        this.setLocation(p);

        addWindowListener(new WindowAdapter() {
            // Makes the dialog act like a dropdown: clicking elsewhere discards it and leaves
            // openAclGroups untouched.
            public void windowDeactivated(WindowEvent e) {
                dispose();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    protected void executeButtonPerformed(ActionEvent e) {
        select();
    }

    /**
     * {@inheritDoc}
     */
    protected String getExecuteButtonText() {
        return "選択";
    }

    /**
     * This method initializes centerPanel
     * 
     * @return javax.swing.JPanel
     */
    protected JPanel getCenterPanel() {
        if (centerPanel == null) {
            centerPanel = new JPanel();
            centerPanel.setLayout(new BorderLayout());
            centerPanel.setSize(new Dimension(391, 187));
            centerPanel.add(getJScrollPane(), BorderLayout.CENTER);
        }
        return centerPanel;
    }

    /**
     * This method initializes jScrollPane
     * 
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getJScrollPane() {
        if (jScrollPane == null) {
            jScrollPane = new JScrollPane();
            jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            jScrollPane.setViewportView(getJList());
            jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        }
        return jScrollPane;
    }

    /**
     * This method initializes jList
     * 
     * @return javax.swing.JList
     */
    private JList getJList() {
        if (jList == null) {
            // 全グループの設定
            String[] groups = UserManager.getAllGroups();
            // The same array feeds the list model and, below, the index lookup for the user's own
            // group, so list positions and array positions match.
            jList = new JList(groups);
            jList.setBackground(new Color(250, 250, 221));
            jList.setToolTipText("Ctrlキーを押しながら複数のグループを選択可能です。");

            jList.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // The first click of the pair selects the row and the second confirms it, like
                    // pressing the execute button.
                    if (e.getClickCount() == 2) {
                        // ＯＫボタン処理付き
                        select();
                    }
                }
            });
            jList.addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    int code = e.getKeyCode();
                    if (code == KeyEvent.VK_ENTER) {
                        select();
                    }
                }
            });
            // ログインユーザーのグループを選択する
            ArrayList list = new ArrayList(Arrays.asList(groups));
            // If the current user's group is not in the array, indexOf gives -1 and no row starts
            // out selected.
            jList.setSelectedIndex(list.indexOf(UserManager.currentUser().getGroup()));
        }
        return jList;
    }

    private void select() {
        // 選択されたグループを公開グループとして確定する
        Object[] groups = (Object[]) jList.getSelectedValues();
        // An empty selection returns early, so the dialog stays open and openAclGroups is
        // unchanged.
        if (groups == null || groups.length == 0) {
            return;
        }
        for (int i = 0; i < groups.length; i++) {
            openAclGroups.add(groups[i]);
        }
        // setVisible(false) ends the caller's modal wait before the window's resources are
        // released.
        setVisible(false);
        dispose();
    }
}
