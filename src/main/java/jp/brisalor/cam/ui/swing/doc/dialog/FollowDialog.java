/*
 * Adapts the shared document input dialog for posting a follow to an existing document or editing
 * one. initialize trims the inherited form, initUpdateOperation picks the wording for operation
 * code 2 (edit) or 4 (new follow), and setValue copies the form into the shared doc. Each panel
 * getter is lazy and caches its result in an inherited field, so widgets are built once and later
 * calls return the same instance. The password widgets are stripped from the ACL panel, which
 * matches initUpdateOperation clearing the document's password.
 */
package jp.brisalor.cam.ui.swing.doc.dialog;

import app.swing.util.ComponentUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ui.swing.InputPanel;
import jp.brisalor.cam.ui.swing.doc.DocShareUtil;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * フォロー投稿用のダイアログ。
 */
public class FollowDialog extends InputDialog {

    protected String helpURL() {
        return "http://docs.example/blog-entry-131.html#follow";
    }

    public void initialize() {
        super.initialize();
        setSelectOpenACL();

        // Runs after super.initialize(), so the inherited user panel and title combo already
        // exist. Removing the selection button leaves the user panel with no way to change users
        // from this dialog.
        userPanel.remove(userSelectButton);
        // フォロー対象の設定を固定にする
        ComponentUtil.disableCombBox(titleCB);

        // The reduced height is set as both size and preferred size, so a later pack or layout
        // uses the same value.
        setSize(DIALOG_WSIZE, DIALOG_HSIZE - 45);
        setPreferredSize(new Dimension(DIALOG_WSIZE, DIALOG_HSIZE - 45));
    }

    protected void initUpdateOperation() {
        // Cleared for every operation code, so a follow never carries a password even when the
        // parent document had one.
        doc.setPassword(null);
        // Codes other than 2 and 4 match no case, so actionName and desc keep whatever values they
        // already had.
        switch (doc.getUpdateOperation()) {
        case 2:
            actionName = "フォロー内容の修正";
            desc = "フォローを修正します。";
            hasAttachmentConfirm(); // フォロー修正時添付ファイル確認
            break;
        case 4:
            // At this point doc still holds the loaded parent document, because setValue later
            // turns its docShareID into the parent ID, so this keeps the parent's files off the
            // new follow.
            doc.getAttachments().clear(); // フォローでは添付ファイルを使えないようにする
            actionName = "フォローを投稿";
            desc = "フォローを投稿します。";
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setValue() {
        setCommonValue();

        // A single timestamp is read, so a new follow's createTime and updateTime are identical.
        String current = DocShareUtil.getCurrentTime();
        switch (doc.getUpdateOperation()) {
        case 4:
            // For a new follow the loaded document becomes the parent: its docShareID is stored as
            // parentID and its id is reset to 0L.
            doc.setParentID(doc.getDocShareID());
            doc.setId(0L);
            doc.setCreateTime(current);
            break;
        }

        // The code is forced to 4 after the switch, so an edit (code 2) also leaves setValue
        // marked 4. The switch has to read the code before this line overwrites it.
        doc.setUpdateOperation(4);
        doc.setUpdateTime(current);
        // The title comes from the combo box that initialize disabled, so it keeps the value
        // loaded into it.
        doc.setTitle(titleCB.getSelectedItem().toString());
    }

    /**
     * {@inheritDoc}
     */
    protected JPanel getCenterPanel() {
        if (centerPanel == null) {
            FlowLayout flowLayout6 = new FlowLayout();
            flowLayout6.setHgap(10);
            flowLayout6.setVgap(10);
            centerPanel = new JPanel();
            centerPanel.setLayout(flowLayout6);
            centerPanel.setSize(new Dimension(COMPRNENT_WSIZE, COMPRNENT_HSIZE - 20));
            centerPanel.setPreferredSize(new Dimension(COMPRNENT_WSIZE, COMPRNENT_HSIZE - 20));
            centerPanel.add(getContributePanel(), null);
            centerPanel.add(getAclPanel(), null);
            centerPanel.add(getNoticePanel(), null);
            centerPanel.setBorder(CAMConst.emptyBorder5);
        }
        return centerPanel;
    }

    /**
     * {@inheritDoc}
     */
    protected JPanel getContributePanel() {
        if (contributePanel == null) {
            titleLabel = new JLabel();
            titleLabel.setBounds(new Rectangle(12, 26, 59, 25));
            titleLabel.setText("件名：");
            contentsLb = new JLabel();
            contentsLb.setBounds(new Rectangle(12, 59, 59, 22));
            contentsLb.setText("内容：");
            contributePanel = new JPanel();
            contributePanel.setBorder(UIUtils.createTitledBorder("投稿内容"));
            contributePanel.setLayout(null);
            // The panel has a null layout, so every child needs explicit bounds. The 580 width
            // fits titleCB (78 + 380 = 458) and inputPanel (79 + 490 = 569).
            contributePanel.setPreferredSize(new Dimension(580, 310));
            contributePanel.add(titleLabel, null);
            contributePanel.add(getTitleCB(), null);
            contributePanel.add(contentsLb, null);
            contributePanel.add(getInputPanel(), null);
        }
        return contributePanel;
    }

    /**
     * {@inheritDoc}
     */
    protected InputPanel getInputPanel() {
        if (inputPanel == null) {
            // Keeps the superclass's construction and only changes its placement. Inside the
            // null-layout contributePanel, setBounds is what gives the panel a size at all.
            inputPanel = super.getInputPanel();
            inputPanel.setBounds(new Rectangle(79, 61, 490, 220));
            inputPanel.sendPanel.setPreferredSize(new Dimension(100, 100));
        }
        return inputPanel;
    }

    /**
     * {@inheritDoc}
     */
    protected JComboBox getTitleCB() {
        if (titleCB == null) {
            titleCB = super.getTitleCB();
            titleCB.setBounds(new Rectangle(78, 26, 380, 25));
        }
        return titleCB;
    }

    /**
     * {@inheritDoc}
     */
    protected JPanel getAclPanel() {
        if (aclPanel == null) {
            aclPanel = super.getAclPanel();
            aclPanel.setPreferredSize(new Dimension(580, 130));
            // Drops the inherited password checkbox, field and labels, so no public password can
            // be entered for a follow.
            aclPanel.remove(passCheckBox);
            aclPanel.remove(passLabel);
            aclPanel.remove(jPasswordField);
            aclPanel.remove(passCommentLabel);
        }
        return aclPanel;
    }

}
