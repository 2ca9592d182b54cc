/*
 * GZIP-compresses bytes in memory; gzipCompress chains UTF-8 encoding, compression and Base64 so
 * the result can travel as text.
 */
package app.util.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP 圧縮.
 */
public class DataCompress {

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the stream at the end of the try writes the GZIP trailer, which bos must hold
        // before toByteArray.
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(data);
        }
        return bos.toByteArray();
    }

    /** 文字列（UTF-8）を GZIP 圧縮し Base64 文字列で返す（送信用） */
    public static String gzipCompress(String str) throws IOException {
        return Base64.getEncoder().encodeToString(compress(str.getBytes(StandardCharsets.UTF_8)));
    }
}
