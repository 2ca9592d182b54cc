/*
 * Draws tree cells: each leaf as one shared JCheckBox and each non-leaf as one shared JLabel with
 * an options icon. Both components are reused and set up again on every call, so a returned
 * component is only valid until the next call. For a leaf whose DefaultMutableTreeNode holds a
 * CheckBoxNode, the box's text and checked state come from that node.
 */
package jp.brisalor.cam.ui.swing.common.tree.check;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * Converts to a JCheckBox if the node is a leaf. Otherwise a JLabel is
 * returned.
 */
public class CheckBoxNodeRenderer implements TreeCellRenderer {

    private JCheckBox leafRenderer = new JCheckBox();

    /**
     * Tree colors from the current look and feel, read once in the constructor.
     */
    Color selectionForeground, selectionBackground, textForeground, textBackground;

    /** ルートノード表示用ラベル */
    JLabel optionLabel = new JLabel();

    /**
     * Protected access to the one check box that every leaf is drawn with.
     */
    protected JCheckBox getLeafRenderer() {
        return leafRenderer;
    }

    public CheckBoxNodeRenderer() {
        selectionForeground = UIManager.getColor("Tree.selectionForeground");
        selectionBackground = UIManager.getColor("Tree.selectionBackground");
        textForeground = UIManager.getColor("Tree.textForeground");
        textBackground = UIManager.getColor("Tree.textBackground");

        optionLabel.setIcon(ImageRegistry.getImageIcon("other_options.gif"));

        // CAMConst.defaultFont12 is set on the label only when RuntimeUtil reports Meirio as the
        // default font. Otherwise the label keeps its look-and-feel font.
        if(RuntimeUtil.isDefaultFontMeirio()){
            optionLabel.setFont(CAMConst.defaultFont12);
        }
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean selected, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {

        String stringValue = tree.convertValueToText(value, selected,
                expanded, leaf, row, false);

        // Leaves show as check boxes that reflect their CheckBoxNode state. A non-leaf shows as
        // the option label with its own text.
        if (leaf) {

            leafRenderer.setText(stringValue);

            // Every leaf gets the system control background whatever the selected flag is, so
            // selection is not shown by color.
            leafRenderer.setBackground(SystemColor.control);

            if (value != null && value instanceof DefaultMutableTreeNode) {
                Object userObject = ((DefaultMutableTreeNode) value)
                        .getUserObject();
                if (userObject instanceof CheckBoxNode) {
                    CheckBoxNode node = (CheckBoxNode) userObject;
                    // The node's own text replaces the tree-converted text set above.
                    leafRenderer.setText(node.getText());
                    leafRenderer.setSelected(node.isSelected());
                }
            }
            return leafRenderer;

        }

        // The same label and icon serve every non-leaf row, root included; only the text changes.
        optionLabel.setText(stringValue);
        return optionLabel;
    }
}
