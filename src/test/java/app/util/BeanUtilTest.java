/*
 * Pins BeanUtil's keyed XML encoding with its class restrictions, its reflection helpers, and
 * small CollectionsUtil, LinkedMap and ObjectProperties helpers, each in the way callers use them.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class BeanUtilTest {

	/**
	 * Public static with a default constructor so it can be created by class name and its getters
	 * and setters found; join takes an enum to test string-to-enum conversion.
	 */
	public static class Bean {
		private int count;
		private boolean on;
		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }
		public boolean isOn() { return on; }
		public void setOn(boolean on) { this.on = on; }
		public String join(String a, Thread.State s) { return a + s; }
	}

	@Test
	void encodeDecodeWithAndWithoutKey() throws Exception {
		HashMap<String, Object> map = new HashMap<>();
		map.put("docs", new ArrayList<>(Arrays.asList("文書", "b")));
		String s = BeanUtil.encodeObj(map, true, "KEY".getBytes());
		assertEquals(map, BeanUtil.decoderObj(s, true, "KEY".getBytes()));
		// Decoding with another key must fail instead of returning a wrong object.
		assertThrows(Exception.class, () -> BeanUtil.decoderObj(s, true, "OTHER".getBytes()));
		// the same object and key give another text each time (a fresh IV)
		assertNotEquals(s, BeanUtil.encodeObj(map, true, "KEY".getBytes()));
		// A null key also round-trips.
		assertEquals(map, BeanUtil.decoderObj(BeanUtil.encodeObj(map, true, null), true, null));
		// received data builds only the project's beans, java.util's collections and plain values
		String file = Base64.getEncoder().encodeToString("<java><object class=\"java.io.File\"><string>a</string></object></java>".getBytes());
		assertThrows(Exception.class, () -> BeanUtil.decoderObj(file, false, null));
	}

	@Test
	void reflectionAsCallersUseIt() {
		// DaialogAction / ScheduleMgr set string values from "key=value" text
		Bean b = (Bean) BeanUtil.newInstance(Bean.class.getName());
		// The string values are converted to the setter types int and boolean.
		BeanUtil.setProperty(b, "count", "12");
		BeanUtil.setProperty(b, "on", "true");
		assertEquals(12, BeanUtil.getProperty(b, "count"));
		assertTrue(b.isOn());
		// single argument or array; a String becomes an enum constant (TrayIcon "INFO")
		assertEquals("xRUNNABLE", BeanUtil.invoke(b, "join", new Object[] { "x", "RUNNABLE" }));
		// The no-argument form calls String.length on "hello", giving 5.
		assertEquals(5, BeanUtil.invoke("hello", "length"));
		assertEquals(Integer.valueOf(7), BeanUtil.invokeStatic("java.lang.Integer", "valueOf", new Object[] { "7" }));
		// Writes the private field directly, bypassing the setter.
		BeanUtil.setFieldForce(b, "count", 3);
		assertEquals(3, BeanUtil.getField(b, "count"));
		assertTrue(BeanUtil.isClassExist("java.lang.String"));
		// A missing class gives false instead of an exception.
		assertFalse(BeanUtil.isClassExist("org.atilika.kuromoji.Tokenizer.None"));
		// The package is dropped but the '$' of the nested class is kept.
		assertEquals("BeanUtilTest$Bean", BeanUtil.getShortClassName(b));
	}

	@Test
	void collectionHelpers() {
		Properties p = new Properties();
		// Splits on ',' and then on '=' for each pair.
		CollectionsUtil.putToken(p, "glade=2,expire=2025/01/01");
		assertEquals("2025/01/01", p.getProperty("expire"));
		ArrayList<String> ids = new ArrayList<>();
		CollectionsUtil.addToken(ids, CollectionsUtil.entryList(Arrays.asList("A@H", "B@H"), ";"));
		assertEquals(Arrays.asList("A@H", "B@H"), ids);
		// Index 1 is past the one-element list, so the default "-" comes back.
		assertEquals("-", CollectionsUtil.getValue(Arrays.asList("t"), 1, "-"));
		LinkedMap m = new LinkedMap();
		m.put("2", "b");
		m.put("1", "a");
		// Insertion order, not key order: key "2" came first, so its value "b" is first.
		assertEquals("b", m.getFirstValue());
		assertEquals("a", m.getValue(1));
		Object label = new Object();
		ObjectProperties.setProperty(label, "thread", "1");
		// The value "1" counts as true.
		assertTrue(StringUtil.isTrue(ObjectProperties.getPropertyString(label, "thread")));
	}
}
