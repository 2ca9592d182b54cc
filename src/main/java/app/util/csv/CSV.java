/*
 * Base class keeping a raw map of event values and a field delimiter that defaults to a comma.
 */
package app.util.csv;

import java.util.HashMap;

abstract public class CSV {

	protected HashMap eventMap = new HashMap();
	/** 区切記号 */
	protected String delimiter = ",";

	public void addEventMap(Object key, Object value) {
		eventMap.put(key, value);
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

}
