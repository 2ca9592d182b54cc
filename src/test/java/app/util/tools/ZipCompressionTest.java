/*
 * Round-trip checks for ZipCompression and DataCompress, run in a JUnit temporary directory. The
 * first test zips a folder tree that has a Japanese folder name and unzips it next to the zip,
 * then compares file contents byte for byte. The second decodes DataCompress output with the JDK's
 * own GZIP stream, showing it is plain GZIP, and the text form Base64-wrapped GZIP of UTF-8.
 */
package app.util.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipCompressionTest {

	@Test
	void zipThenUnzipRestoresTreeWithJapaneseNames(@TempDir Path dir) throws IOException {
		Path src = dir.resolve("src");
		Files.createDirectories(src.resolve("メッセンジャー"));
		Files.write(src.resolve("メッセンジャー/user.log"), "本文".getBytes(StandardCharsets.UTF_8));
		Files.write(src.resolve("top.xml"), new byte[] { 7 });

		Path out = dir.resolve("out");
		Files.createDirectories(out);
		String zip = out.resolve("msglog.zip").toString();
		// doDirectory writes the given folder's contents into the zip file named in the
		// constructor.
		new ZipCompression(zip).doDirectory(src.toString());
		// as GetServerMsgLogAction: entries are relative to the zipped folder and land next to the zip
		ZipCompression.unZip(zip, "MS932");
		// The UTF-8 content under the Japanese-named folder comes back unchanged.
		assertEquals("本文", new String(Files.readAllBytes(out.resolve("メッセンジャー/user.log")), StandardCharsets.UTF_8));
		assertArrayEquals(new byte[] { 7 }, Files.readAllBytes(out.resolve("top.xml")));
	}

	@Test
	void dataCompressIsGzip() throws IOException {
		// Repeated content gives the compressor something to shrink; the check is only that
		// decompression restores every byte.
		byte[] data = "abcabcabc あいう".repeat(50).getBytes(StandardCharsets.UTF_8);
		byte[] z = DataCompress.compress(data);
		assertArrayEquals(data, new GZIPInputStream(new ByteArrayInputStream(z)).readAllBytes());

		String text = DataCompress.gzipCompress("エラー\nreport");
		// gzipCompress returns text, which decodes as Base64 to GZIP bytes of the UTF-8 string.
		byte[] raw = java.util.Base64.getDecoder().decode(text);
		assertEquals("エラー\nreport", new String(new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes(), StandardCharsets.UTF_8));
	}
}
