/*
 * Adds lookup of values by insertion position to LinkedHashMap; getValue(i) walks the values
 * iterator i+1 steps from the start.
 */
package app.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 追加順を保持し、位置で値を取得できるマップ
 */
public class LinkedMap extends LinkedHashMap {

	public <T> T getFirstValue() {
		return isEmpty() ? null : (T) values().iterator().next();
	}

	/** index 番目（追加順）の値 */
	public <T> T getValue(int index) {
		Iterator itr = values().iterator();
		for (int i = 0; i < index; i++) itr.next();
		return (T) itr.next();
	}
}
