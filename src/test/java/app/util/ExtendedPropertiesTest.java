/*
 * Round-trips ExtendedProperties through save and load to check multi-valued keys, Japanese text,
 * bounded history lists and typed getters.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ExtendedPropertiesTest {

	/**
	 * Saves to memory and loads into a fresh instance with the given encoding, so only saved state
	 * survives.
	 */
	private static ExtendedProperties reload(ExtendedProperties p, String enc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.save(out, "");
		ExtendedProperties q = new ExtendedProperties();
		q.load(new ByteArrayInputStream(out.toByteArray()), enc);
		return q;
	}

	@Test
	void saveLoadRoundTripKeepsMultiValuesAndJapanese() throws Exception {
		ExtendedProperties p = new ExtendedProperties();
		// The space and '=' inside the value must be escaped to survive reloading.
		p.setProperty("cam.loginUserName", "山田 太郎=x");
		p.addProperty("userid", "A@HOST");
		p.addProperty("userid", "B@HOST");
		ExtendedProperties q = reload(p, "MS932");
		assertEquals("山田 太郎=x", q.getString("cam.loginUserName"));
		assertEquals(Arrays.asList("A@HOST", "B@HOST"), q.getVector("userid"));
		// On a key with several values, getProperty gives the first one.
		assertEquals("A@HOST", q.getProperty("userid"));
		// the file stays readable by java.util.Properties (cam.ini is also read by Bootstrap)
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A comment containing a newline must still leave the file parseable by plain Properties.
		p.save(out, "テンプレート\n# comment");
		Properties plain = new Properties();
		plain.load(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("山田 太郎=x", plain.getProperty("cam.loginUserName"));
	}

	@Test
	void historyKeepsNewestLastWithoutDuplicates() throws Exception {
		ExtendedProperties p = new ExtendedProperties();
		// 35 adds with limit 30 keep v5..v34; re-adding v10 moves it to the end instead of
		// duplicating it, and the size stays 30.
		for (int i = 0; i < 35; i++) p.addPropertyWithRemove("history", "v" + i, 30);
		p.addPropertyWithRemove("history", "v10", 30);
		Vector v = reload(p, "MS932").getVector("history");
		assertEquals(30, v.size());
		assertEquals("v5", v.get(0));
		assertEquals("v10", v.get(29));
		// getVector is live: removing from it changes what is saved
		p.getVector("history").remove("v10");
		assertFalse(reload(p, "MS932").getVector("history").contains("v10"));
		// A missing key gives an empty vector, not null.
		assertTrue(new ExtendedProperties().getVector("none").isEmpty());
	}

	@Test
	void typedGetters() throws Exception {
		ExtendedProperties p = new ExtendedProperties();
		// A comment line ending in a backslash does not continue onto the next line, so y=3 is
		// still read.
		p.load(new ByteArrayInputStream("verUpSummary=a,b,c\nx=12\n# c\\\ny=3".getBytes("UTF-8")), "UTF-8");
		assertArrayEquals(new String[] { "a", "b", "c" }, p.getStringArray("verUpSummary"));
		assertEquals(12, p.getInt("x"));
		// The default is returned when the key is absent.
		assertEquals(-1, p.getInt("none", -1));
		assertEquals(3, p.getInt("y", 0));
	}
}
