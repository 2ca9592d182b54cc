/*
 * Every operation ends in cipher(), which builds a fresh AES/CBC/PKCS5Padding Cipher from 32
 * derived bytes. The in-memory paths go through doFinal and turn security failures into
 * IllegalArgumentException. The file paths stream through crypt in 8 KB chunks and turn them into
 * IOException. The string and byte-array paths use no salt, so their output has no header and its
 * length is just the padded input length.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * パスワード（鍵文字列）による AES 暗号化と復号.
 * 文字列とバイト列の鍵は鍵バイト列の SHA-256 から作る（前半 16 バイト: AES 鍵、後半: IV）。
 * 同じ平文と鍵からは常に同じ暗号文になる（暗号文同士を比較する呼び出し元があるため）.
 * ファイルは先頭にランダムな salt 16 バイトを書き、鍵と IV をパスワードと salt から PBKDF2 で作る.
 * 文字列は 16 進表記（':' '=' '@' を含まないのでパケット等にそのまま載る）.
 */
public class EncryptUtil {

    /**
     * decrypt reads back exactly this many bytes from the file head, so changing this value or
     * PBKDF2_ITERATIONS makes files written before unreadable.
     */
    private static final int SALT_LENGTH = 16;
    private static final int PBKDF2_ITERATIONS = 65536;

    /** 鍵文字列のバイト列 */
    public static byte[] getKeyByte(String key) {
        return key.getBytes(StandardCharsets.UTF_8);
    }

    /** ワンタイムキー（ランダムな 16 進文字列） */
    public static String generateKey() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    public static String encryptStr(String value, String key) {
        // Example: "abc" is 3 UTF-8 bytes, padded to one 16-byte block, which gives 32 hex
        // characters; a 16-byte input gains a full padding block and gives 64.
        return HexFormat.of().formatHex(encrypt(value.getBytes(StandardCharsets.UTF_8), getKeyByte(key)));
    }

    /** 鍵が異なる場合は IllegalArgumentException */
    public static String decryptStr(String value, String key) {
        return new String(decrypt(HexFormat.of().parseHex(value), getKeyByte(key)), StandardCharsets.UTF_8);
    }

    public static byte[] encrypt(byte[] data, byte[] key) {
        return doFinal(Cipher.ENCRYPT_MODE, data, key);
    }

    /** 鍵が異なる場合は IllegalArgumentException */
    public static byte[] decrypt(byte[] data, byte[] key) {
        return doFinal(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] doFinal(int mode, byte[] data, byte[] key) {
        try {
            return cipher(mode, key, null).doFinal(data);
        } catch (GeneralSecurityException e) {
            // A wrong key usually shows up here as BadPaddingException, and a ciphertext whose
            // length is not a multiple of 16 as IllegalBlockSizeException.
            throw new IllegalArgumentException("暗号化/復号に失敗しました。", e);
        }
    }

    public static void encrypt(File src, File dest, String pass) throws IOException {
        crypt(Cipher.ENCRYPT_MODE, src, dest, getKeyByte(pass));
    }

    /** パスワードが異なる場合も復号は完了する（復号したファイルが開けない） */
    public static void decrypt(File src, File dest, String pass) throws IOException {
        try {
            crypt(Cipher.DECRYPT_MODE, src, dest, getKeyByte(pass));
        } catch (IOException e) {
            // Only a padding failure is swallowed; dest then keeps whatever update had already
            // written, without the final block.
            if (!(e.getCause() instanceof BadPaddingException)) {
                throw e;
            }
        }
    }

    public static void decrypt(File src, File dest, byte[] key) throws IOException {
        crypt(Cipher.DECRYPT_MODE, src, dest, key);
    }

    private static void crypt(int mode, File src, File dest, byte[] key) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] salt = new byte[SALT_LENGTH];
            // The salt is written ahead of the cipher text on encryption and read back before it
            // on decryption, so the cipher never sees those 16 bytes.
            if (mode == Cipher.ENCRYPT_MODE) {
                new SecureRandom().nextBytes(salt);
                out.write(salt);
            } else {
                in.readNBytes(salt, 0, salt.length);
            }
            Cipher c = cipher(mode, key, salt);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                // update returns null while the input gathered so far is shorter than a whole
                // block.
                byte[] b = c.update(buf, 0, n);
                if (b != null) {
                    out.write(b);
                }
            }
            // doFinal adds the padding when encrypting and checks and strips it when decrypting,
            // where a wrong password raises BadPaddingException.
            out.write(c.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IOException(src.getName() + " の暗号化/復号に失敗しました。", e);
        }
    }

    /** salt があれば PBKDF2（ファイル）、なければ SHA-256（文字列・バイト列） */
    private static Cipher cipher(int mode, byte[] key, byte[] salt) throws GeneralSecurityException {
        // Both branches give 32 bytes: a SHA-256 digest, or PBKDF2 with a 256-bit key length over
        // the key bytes decoded back from UTF-8.
        byte[] h = salt == null ? MessageDigest.getInstance("SHA-256").digest(key)
                : SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(
                        new String(key, StandardCharsets.UTF_8).toCharArray(), salt, PBKDF2_ITERATIONS, 256)).getEncoded();
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Bytes 0-15 become the AES-128 key and bytes 16-31 the IV.
        c.init(mode, new SecretKeySpec(h, 0, 16, "AES"), new IvParameterSpec(h, 16, 16));
        return c;
    }
}
