/*
 * Holds the shared, persisted chain of per-field sorters and uses it to order users. A static
 * block loads the list when the class loads and fills in defaults if it is empty. compare tries
 * each sorter in list order and returns the first nonzero result, and store writes the current
 * order back.
 */
package jp.brisalor.cam.ipmsg.usercomp;

import java.util.Comparator;
import java.util.Iterator;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.User;

//ユーザのソートを考慮します。
public class UserComparator implements Comparator {

	public static final UserComparator comparator = new UserComparator();

	public static SortList sortList;
	
	public static final SortLevelSorter levelSorter = new SortLevelSorter();
	public static final GroupSorter groupSorter = new GroupSorter();
	public static final UserNameSorter nameSorter = new UserNameSorter();
	public static final ComputerNameSorter computerNameSorter = new ComputerNameSorter();
	public static final IpAddressSorter addressSorter = new IpAddressSorter();

	static {
		sortList = (SortList)XMLPersistence.load(SortList.class, true);
		// An empty stored list gets the default order; a four-entry list gets the computer name
		// sorter inserted at index 3.
		if (sortList.isEmpty()) {
			sortList.add(levelSorter);		
			sortList.add(groupSorter);		
			sortList.add(nameSorter);		
			sortList.add(computerNameSorter);		
			sortList.add(addressSorter);		
		}
		else if (sortList.size() == 4) {
			//ComputerNameSorterを
			//IPアドレスの前に挿入
			sortList.add(3,computerNameSorter);
		}
	}

	public static void store() {
		XMLPersistence.store(sortList);		
	}
	
	public int compare(final Object arg1, final Object arg2) {
		// A non-User first argument ranks first even when the second is also not a User.
		if (!(arg1 instanceof User)) {
			return -1;
		}
		if (!(arg2 instanceof User)) {
			return 1;
		}
		final User u1 = (User)arg1;
		//自分のユーザ情報は一番先頭に表示する
		if (u1.isOneself())
			return -1;
		final User u2 = (User)arg2;
		if (u2.isOneself())
			return 1;
		final Iterator iter = sortList.iterator();
		while (iter.hasNext()) {
			final Sorter sorter = (Sorter)iter.next();
			final int ret = sorter.compare(u1, u2);
			if (ret != 0) {
				return ret;
			}
		}
		return 0;
	}
}
