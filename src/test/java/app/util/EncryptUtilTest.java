package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
	void wrongKeyFailsForStringsAndKeyedFiles(@TempDir File dir) throws Exception {
		String enc = EncryptUtil.encryptStr("secret", "right");
		assertThrows(IllegalArgumentException.class, () -> EncryptUtil.decryptStr(enc, "wrong"));
		// an encrypted attachment is kept (not replaced by a truncated file) when its key is wrong
		File src = new File(dir, "a.txt"), enc2 = new File(dir, "a.enc");
		Files.write(src.toPath(), "secret".getBytes());
		EncryptUtil.encrypt(src, enc2, "right");
		assertThrows(IOException.class, () -> EncryptUtil.decrypt(enc2, new File(dir, "b.txt"), EncryptUtil.getKeyByte("wrong")));
	}

	@Test
	void oneTimeKeysDiffer() {
		String k = EncryptUtil.generateKey();
		assertNotEquals(k, EncryptUtil.generateKey());
		assertEquals("x", EncryptUtil.decryptStr(EncryptUtil.encryptStr("x", k), k));
	}
}
