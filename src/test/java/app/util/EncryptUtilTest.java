/*
 * Checks that EncryptUtil's string encryption is deterministic, lowercase hex and bound to its
 * key, and that file encryption differs on each run yet decrypts back, failing with IOException on
 * a wrong key.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptUtilTest {

	@Test
	void stringRoundTripIsDeterministicAndPacketSafe() {
		// The ':' and the Japanese text show that such characters survive the round trip.
		String enc = EncryptUtil.encryptStr("user@example.com:日本語", "pass");
		// the server compares encrypted passwords as strings, so the same input gives the same text
		assertEquals(enc, EncryptUtil.encryptStr("user@example.com:日本語", "pass"));
		assertNotEquals(enc, EncryptUtil.encryptStr("user@example.com:日本語", "pass2"));
		// User.refEmail treats a value without '@' as encrypted; packets split on ':' and '='
		assertTrue(enc.matches("[0-9a-f]+"));
		assertEquals("user@example.com:日本語", EncryptUtil.decryptStr(enc, "pass"));
	}

	@Test
	void wrongKeyFailsForStringsAndKeyedFiles(@TempDir File dir) throws Exception {
		String enc = EncryptUtil.encryptStr("secret", "right");
		// A wrong key raises IllegalArgumentException instead of returning garbage text.
		assertThrows(IllegalArgumentException.class, () -> EncryptUtil.decryptStr(enc, "wrong"));
		// an encrypted attachment is kept (not replaced by a truncated file) when its key is wrong
		File src = new File(dir, "a.txt"), enc2 = new File(dir, "a.enc");
		Files.write(src.toPath(), "secret".getBytes());
		EncryptUtil.encrypt(src, enc2, "right");
		// This overload takes raw key bytes from getKeyByte instead of a password string.
		assertThrows(IOException.class, () -> EncryptUtil.decrypt(enc2, new File(dir, "b.txt"), EncryptUtil.getKeyByte("wrong")));
	}

	@Test
	void filesEncryptedWithOnePasswordDifferAndDecryptBack(@TempDir File dir) throws Exception {
		File src = new File(dir, "a.txt"), enc1 = new File(dir, "1.enc"), enc2 = new File(dir, "2.enc"), back = new File(dir, "b.txt");
		Files.write(src.toPath(), "same text".getBytes());
		EncryptUtil.encrypt(src, enc1, "pass");
		EncryptUtil.encrypt(src, enc2, "pass");
		// The same file and password give different bytes, so comparing encrypted files cannot
		// reveal equal contents.
		assertFalse(Arrays.equals(Files.readAllBytes(enc1.toPath()), Files.readAllBytes(enc2.toPath())));
		EncryptUtil.decrypt(enc2, back, "pass");
		assertEquals("same text", Files.readString(back.toPath()));
	}

	@Test
	void oneTimeKeysDiffer() {
		String k = EncryptUtil.generateKey();
		assertNotEquals(k, EncryptUtil.generateKey());
		// A generated key works directly as the password string.
		assertEquals("x", EncryptUtil.decryptStr(EncryptUtil.encryptStr("x", k), k));
	}
}
