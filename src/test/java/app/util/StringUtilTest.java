/*
 * Unit checks for the static string helpers in StringUtil: splitting a start argument into key and
 * value, hex and separator-joined byte conversions, word searches, regex match counting and
 * file-name parts. Each test calls the helpers directly with fixed inputs and compares the results
 * with literal values, so the tests share no state.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StringUtilTest {

	@Test
	void parseKeySetAsStartArguments() {
		// Bootstrap: every "key=value" argument becomes a system property, a delay "10" does not
		assertArrayEquals(new String[] { "cam.showSplash", "false" }, StringUtil.parseKeySet("cam.showSplash=false"));
		// Only the first '=' splits the argument, so the value keeps the rest:
		// "broadcastAddress=a=b" gives the key "broadcastAddress" and the value "a=b".
		assertArrayEquals(new String[] { "broadcastAddress", "a=b" }, StringUtil.parseKeySet("broadcastAddress=a=b"));
		assertNull(StringUtil.parseKeySet("10"));
		// With nothing before the '=', the result must not count as existing under
		// StringUtil.isExist.
		assertFalse(StringUtil.isExist(StringUtil.parseKeySet("=x")));
		assertTrue(StringUtil.isNumber("10"));
		// A leading minus sign is not accepted as part of a number here.
		assertFalse(StringUtil.isNumber("-1"));
	}

	@Test
	void byteConversionsRoundTrip() {
		byte[] b = { 0, 15, -1, -128, 127 };
		// Each byte becomes two upper-case hex digits of its unsigned value: 0 gives 00, -1 gives
		// FF, -128 gives 80 and 127 gives 7F.
		assertEquals("000FFF807F", StringUtil.byteToStringHex(b));
		// The reverse conversion accepts lower-case digits and gives back the signed bytes.
		assertArrayEquals(b, StringUtil.stringToByteHex("000fff807f"));
		// subnet mask and the "-" separated photo/room-name format use unsigned values
		assertEquals("255.255.255.0", StringUtil.byteToString(new byte[] { -1, -1, -1, 0 }, "."));
		// Bytes are joined as unsigned numbers and read back as signed ones, so -128 is written as
		// 128 and returns as -128.
		assertArrayEquals(b, StringUtil.stringToByte(StringUtil.byteToString(b, "-"), "-"));
	}

	@Test
	void searchHelpers() {
		// search text: all space separated words (also full-width space), case ignored
		assertTrue(StringUtil.includeIgnoreSplit("Meeting Room A", "room　meet", true));
		// Every word has to occur: "room" does, "lunch" does not, so the search fails.
		assertFalse(StringUtil.includeIgnoreSplit("Meeting Room A", "room lunch", true));
		// An empty search text matches any text.
		assertTrue(StringUtil.includeIgnoreSplit("Meeting Room A", "", true));
		// tag check: any of the words
		assertTrue(StringUtil.includeIgnoreSplit("a < b", "& < > \" '", false));
		// "ab" contains none of the five words, so the check fails.
		assertFalse(StringUtil.includeIgnoreSplit("ab", "& < > \" '", false));
		// The pattern is a regular expression, so the dot is escaped; an unescaped dot would match
		// every character.
		assertEquals(3, StringUtil.countMatches("192.168.0.1", "\\."));
		assertEquals(2, StringUtil.countMatches("a<br>b</tr>", "</tr>|<br>"));
		// The result is the zero-based index in the original text: "XyZ" starts after "abc ", at
		// 4.
		assertEquals(4, StringUtil.indexOfIgnoreCase("abc XyZ", "xyz"));
		assertTrue(StringUtil.isTrue("1") && StringUtil.isTrue("TRUE") && !StringUtil.isTrue(null));
	}

	@Test
	void fileNameParts() {
		assertEquals("202401", StringUtil.getPreffix("202401.xml"));
		// The directory part and the extension are both dropped.
		assertEquals("USER@HOST", StringUtil.getPreffix2("/home/u/log/USER@HOST.log"));
		assertEquals("png", StringUtil.getSuffix("a.b.png"));
		// A name without a dot has an empty suffix.
		assertEquals("", StringUtil.getSuffix("README"));
		assertEquals("007", StringUtil.lpad("7", 3, "0"));
		// The "R" direction pads on the right with the fill string up to a length of 4.
		assertEquals("ab  ", StringUtil.fillString("ab", "R", 4, " "));
	}
}
