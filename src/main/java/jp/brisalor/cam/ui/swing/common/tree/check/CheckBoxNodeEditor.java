/*
 * Lets a click on a tree leaf that holds a CheckBoxNode toggle that node in place. isCellEditable
 * accepts only mouse events that land on such a leaf. getTreeCellEditorComponent then keeps the
 * node and returns a new check box styled like the tree renderer's output. The box's item listener
 * writes the new state into the node and ends editing, and getCellEditorValue returns that same
 * node.
 */
package jp.brisalor.cam.ui.swing.common.tree.check;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * CheckBoxNode の葉をクリックでチェック／解除するエディタ。
 */
public class CheckBoxNodeEditor extends AbstractCellEditor implements TreeCellEditor {

	private final CheckBoxTree tree;
	/**
	 * Set by each getTreeCellEditorComponent call and null until the first edit starts, so
	 * getCellEditorValue returns null before then.
	 */
	private CheckBoxNode node;

	public CheckBoxNodeEditor(CheckBoxTree tree) {
		this.tree = tree;
	}

	public Object getCellEditorValue() {
		return node;
	}

	/** マウスで CheckBoxNode の葉を押したときだけ編集する */
	public boolean isCellEditable(EventObject e) {
		// Any event that is not a MouseEvent, including null, is refused, so only clicks start
		// editing.
		if (!(e instanceof MouseEvent)) {
			return false;
		}
		MouseEvent me = (MouseEvent) e;
		// Uses the tree passed to the constructor to find the row under the click. A click outside
		// every row gives null.
		TreePath path = tree.getPathForLocation(me.getX(), me.getY());
		if (path == null || !(path.getLastPathComponent() instanceof DefaultMutableTreeNode)) {
			return false;
		}
		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path.getLastPathComponent();
		// Folders, and leaves whose user object is not a CheckBoxNode, stay read-only.
		return treeNode.isLeaf() && treeNode.getUserObject() instanceof CheckBoxNode;
	}

	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row) {
		// The casts hold for mouse-started edits, because isCellEditable already checked the node
		// type and the user object.
		node = (CheckBoxNode) ((DefaultMutableTreeNode) value).getUserObject();
		// The renderer is asked for a selected, focused cell, and the box below copies that
		// component's font, background and opacity.
		Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree, value, true, expanded, leaf,
				row, true);
		// レンダラの見た目をそのまま使い、押されたらノードへ反映して編集を終える
		final JCheckBox box = new JCheckBox(node.getText(), node.isSelected());
		box.setFont(c.getFont());
		box.setBackground(c.getBackground());
		box.setOpaque(c.isOpaque());
		box.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				node.setSelected(box.isSelected());
				// Ending the edit right after the toggle means a single click both changes the
				// node and leaves editing mode.
				stopCellEditing();
			}
		});
		return box;
	}
}
