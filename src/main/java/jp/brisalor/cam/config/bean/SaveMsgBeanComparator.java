/*
 * Orders SaveMsgBean objects ascending by createTime using String.compareTo, so the order is
 * textual, and a null createTime makes compare throw NullPointerException.
 */
package jp.brisalor.cam.config.bean;

import java.util.Comparator;

/**
* 作成日時の昇順ソート用のComparatorクラス
*/
public class SaveMsgBeanComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		SaveMsgBean u0 = (SaveMsgBean)o1;
		SaveMsgBean u1 = (SaveMsgBean)o2;
		if (u0.getCreateTime().compareTo(u1.getCreateTime()) > 0){
			return 1; 
		}
		if (u0.getCreateTime().compareTo(u1.getCreateTime()) < 0){
			return -1; 
		}
	    return 0;
	}

}
