/*
 * Orders GroupUnitNode entries with the higher sort level first and equal levels by name; for
 * example, level 2 comes before level 1. A pair that is not two GroupUnitNodes compares equal.
 */
package jp.brisalor.cam.ui.swing.tree;

import java.util.Comparator;

/**
 * GroupUnitNodeを比較するクラス
 * 
 */
public class GroupUnitComparator implements Comparator {
	static GroupUnitComparator comparator = new GroupUnitComparator();

	@Override
	public int compare(Object obj1, Object obj2) {
		if( (obj1 instanceof GroupUnitNode) && (obj2 instanceof GroupUnitNode) ){
			GroupUnitNode o0 = (GroupUnitNode)obj1;
			GroupUnitNode o1 = (GroupUnitNode)obj2;
			
			if( o0.getSortLevel() < o1.getSortLevel() )
				return 1;
			if( o0.getSortLevel() > o1.getSortLevel() )
				return -1;
			return o0.getName().compareTo(o1.getName());
		}
		return 0;
	}

}
