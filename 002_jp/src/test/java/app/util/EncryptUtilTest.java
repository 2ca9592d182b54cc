package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EncryptUtilTest {

	@Test
	void stringRoundTripIsDeterministicAndPacketSafe() {
		String enc = EncryptUtil.encryptStr("user@example.com:日本語", "pass");
		// the server compares encrypted passwords as strings, so the same input gives the same text
		assertEquals(enc, EncryptUtil.encryptStr("user@example.com:日本語", "pass"));
		assertNotEquals(enc, EncryptUtil.encryptStr("user@example.com:日本語", "pass2"));
		// User.refEmail treats a value without '@' as encrypted; packets split on ':' and '='
		assertTrue(enc.matches("[0-9a-f]+"));
		assertEquals("user@example.com:日本語", EncryptUtil.decryptStr(enc, "pass"));
	}

	@Test
	void wrongPasswordFailsForStrings() {
		String enc = EncryptUtil.encryptStr("secret", "right");
		assertThrows(IllegalArgumentException.class, () -> EncryptUtil.decryptStr(enc, "wrong"));
	}

	@Test
	void oneTimeKeysDiffer() {
		String k = EncryptUtil.generateKey();
		assertNotEquals(k, EncryptUtil.generateKey());
		assertEquals("x", EncryptUtil.decryptStr(EncryptUtil.encryptStr("x", k), k));
	}
}
