/*
 * A JTree whose nodes are edited in place by a check-box editor, which every constructor installs
 * with editing enabled; the check-box renderer is set only on request.
 */
package jp.brisalor.cam.ui.swing.common.tree.check;

import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

public class CheckBoxTree extends JTree {

    public CheckBoxTree() {

        super();

        setCellEditor(new CheckBoxNodeEditor(this));
        setEditable(true);

    }

    public CheckBoxTree(TreeNode root) {
        // False makes leaf status depend on child count, not on getAllowsChildren.
        super(root, false);

        setCellEditor(new CheckBoxNodeEditor(this));
        setEditable(true);

    }

    public CheckBoxTree(Vector rootVector) {
        super(rootVector);

        setCellEditor(new CheckBoxNodeEditor(this));
        setEditable(true);

    }

    /**
     * Constructors keep JTree's default renderer; call this to draw nodes with the check-box
     * renderer.
     */
    public void setDefaultCellRenderer() {

        CheckBoxNodeRenderer renderer = new CheckBoxNodeRenderer();
        setCellRenderer(renderer);

    }
}
