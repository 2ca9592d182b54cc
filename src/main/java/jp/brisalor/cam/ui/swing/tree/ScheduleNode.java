/*
 * Swing tree node carrying a user object and a caller-set integer count.
 */
package jp.brisalor.cam.ui.swing.tree;

import javax.swing.tree.DefaultMutableTreeNode;

public class ScheduleNode extends DefaultMutableTreeNode {

    /**
     * Zero until setCntSchedule is called.
     */
    private int cntSchedule;

    public ScheduleNode(Object userObject) {
        super(userObject);
    }

    public int getCntSchedule() {
        return cntSchedule;
    }

    public void setCntSchedule(int cntTodoMi) {
        this.cntSchedule = cntTodoMi;
    }

}
