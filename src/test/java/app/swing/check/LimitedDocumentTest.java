/*
 * Checks two Swing Document filters by typing inputs one insert at a time and reading back the
 * final text.
 */
package app.swing.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

/** The input filters of the backup history field and the password field. */
class LimitedDocumentTest {

	private static String type(Document d, String... inputs) throws BadLocationException {
		// Each string is a separate insert at the end, like keystrokes.
		for (String in : inputs) d.insertString(d.getLength(), in, null);
		return d.getText(0, d.getLength());
	}

	@Test
	void numberDocumentTakesOnlyDigitsUpToLimit() throws BadLocationException {
		// With limit 2, "1" is kept, "a", "-" and full-width "１" are rejected, "2" is kept and "3"
		// no longer fits.
		assertEquals("12", type(new NumberLimitedDocument(2), "1", "a", "-", "１", "2", "3"));
	}

	@Test
	void hankakuEisuDocumentTakesOnlyHalfWidthAlphanumerics() throws BadLocationException {
		// "ab" is upper-cased, "あ", "Ａ", "!" and the space are rejected, "12" fills the limit of 4
		// and "x" is dropped.
		assertEquals("AB12", type(new HankakuEisuLimitedDocument(4), "ab", "あ", "Ａ", "!", " ", "12", "x"));
	}
}
