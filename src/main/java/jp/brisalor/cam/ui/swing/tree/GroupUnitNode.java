package jp.brisalor.cam.ui.swing.tree;

/**
 * Department node under the messenger root. sortLevel defaults to 1, and GroupUnitComparator
 * places higher levels earlier.
 */
public class GroupUnitNode extends GroupNode {

	/** ユーザノードをソートさせる際の優先順位をつける */
	private int sortLevel = 1;

	public GroupUnitNode() {
		super();
	}

	public GroupUnitNode(String name) {
		super(name);
	}

	/**
	 * @return Returns the sortLevel.
	 */
	public int getSortLevel() {
		return sortLevel;
	}
	/**
	 * @param sortLevel The sortLevel to set.
	 */
	public void setSortLevel(int sortLevel) {
		this.sortLevel = sortLevel;
	}
}
