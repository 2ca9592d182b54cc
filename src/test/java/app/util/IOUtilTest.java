/*
 * Tests IOUtil's file helpers: byte and line reading and writing, line-by-line reading across
 * calls, wildcard directory copy and delete, and file-name extraction from a resource URL.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOUtilTest {

	@Test
	void writeReadAndLines(@TempDir Path dir) throws IOException {
		String p = dir.resolve("sub/x.bin").toString();
		// The parent folder must exist before writeFileByte runs.
		IOUtil.mkdirs(new File(p).getParent());
		IOUtil.writeFileByte(p, new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, IOUtil.readFileByte(p));

		String v = dir.resolve("version").toString();
		IOUtil.writeFileLine(v, "3.10\nsecond");
		IOUtil io = new IOUtil();
		// The instance keeps its reader between calls, returning successive lines and null at the
		// end; destroy releases it.
		assertEquals("3.10", io.readFileLine(v));
		assertEquals("second", io.readFileLine(v));
		assertNull(io.readFileLine(v));
		io.destroy();
	}

	@Test
	void copyDirKeepsFolderNameAndFiltersByWildcard(@TempDir Path dir) throws IOException {
		File logs = dir.resolve("logs").toFile();
		logs.mkdirs();
		IOUtil.writeFileLine(new File(logs, "202401.log"), "a");
		IOUtil.writeFileLine(new File(logs, "202401.log.1"), "b");
		IOUtil.writeFileLine(new File(logs, "setup.txt"), "c");
		// "2024*.(log|[0-9])" matches 202401.log and 202401.log.1 but not setup.txt; the copy
		// lands under bak/logs, keeping the source folder's name.
		IOUtil.copyDir(logs.getPath() + File.separator, "2024*.(log|[0-9])", dir.resolve("bak").toString(), null);
		assertTrue(dir.resolve("bak/logs/202401.log").toFile().exists());
		assertTrue(dir.resolve("bak/logs/202401.log.1").toFile().exists());
		assertFalse(dir.resolve("bak/logs/setup.txt").toFile().exists());

		IOUtil.delete(dir.resolve("bak").toString());
		assertFalse(dir.resolve("bak").toFile().exists());
		// Takes the text after the last '/' or '\\', even inside a jar URL.
		assertEquals("a.png", IOUtil.getFileName("jar:file:/x/y.jar!/images\\a.png"));
	}
}
