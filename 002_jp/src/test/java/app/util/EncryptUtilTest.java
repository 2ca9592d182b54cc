package app.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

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
	void wrongPasswordFailsForStrings() {
		String enc = EncryptUtil.encryptStr("secret", "right");
		assertThrows(IllegalArgumentException.class, () -> EncryptUtil.decryptStr(enc, "wrong"));
	}

	@Test
	void fileRoundTripWithPasswordAndKeyBytes(@TempDir Path dir) throws IOException {
		byte[] data = new byte[20000];
		new Random(1).nextBytes(data);
		File src = dir.resolve("a.bin").toFile(), enc = dir.resolve("a.bin.encryptcam").toFile(), dec = dir.resolve("b.bin").toFile();
		Files.write(src.toPath(), data);

		EncryptUtil.encrypt(src, enc, "pw");
		assertFalse(java.util.Arrays.equals(data, Files.readAllBytes(enc.toPath())));
		EncryptUtil.decrypt(enc, dec, "pw");
		assertArrayEquals(data, Files.readAllBytes(dec.toPath()));
		// the byte[] key form (getKeyByte) reads the same file
		EncryptUtil.decrypt(enc, dec, EncryptUtil.getKeyByte("pw"));
		assertArrayEquals(data, Files.readAllBytes(dec.toPath()));
		// callers (AttachedXXX) catch IOException for a failed decryption
		assertThrows(IOException.class, () -> EncryptUtil.decrypt(enc, dec, "other"));
	}

	@Test
	void oneTimeKeysDiffer() {
		String k = EncryptUtil.generateKey();
		assertNotEquals(k, EncryptUtil.generateKey());
		assertEquals("x", EncryptUtil.decryptStr(EncryptUtil.encryptStr("x", k), k));
	}
}
