/*
 * Holds one checkbox tree node's text and checked state, and toString returns the text so the tree
 * displays it.
 */
package jp.brisalor.cam.ui.swing.common.tree.check;

/**
 * チェックボックスツリーのノード（表示文字とチェック状態）。
 */
public class CheckBoxNode {

	private String text;
	/**
	 * Starts false, because the constructor leaves it unset; only setSelected changes it.
	 */
	private boolean selected;

	public CheckBoxNode(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** ツリーの表示文字 */
	public String toString() {
		return text;
	}
}
