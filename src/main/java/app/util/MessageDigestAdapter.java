/*
 * Hashes a string's UTF-8 bytes, or a stream read to its end, with one reused MessageDigest and
 * returns lowercase hex. Both methods are synchronized and reset the digest first, so updates left
 * over from another call cannot mix into the result.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MessageDigest のハッシュ値を 16 進文字列（小文字）で返す.
 */
public class MessageDigestAdapter {
    private final MessageDigest md;

    public MessageDigestAdapter(String algorithm) throws NoSuchAlgorithmException {
        md = MessageDigest.getInstance(algorithm);
    }

    public synchronized String digest(String data) {
        md.reset();
        return HexFormat.of().formatHex(md.digest(data.getBytes(StandardCharsets.UTF_8)));
    }

    public synchronized String digest(InputStream in) throws IOException {
        md.reset();
        byte[] buf = new byte[8192];
        int n;
        // The stream is read to its end and left open.
        while ((n = in.read(buf)) != -1) {
            md.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(md.digest());
    }
}
