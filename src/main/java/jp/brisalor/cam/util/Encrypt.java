/*
 * Encrypts bytes with Triple DES under a key built from a fixed string, and writes the ciphertext
 * as unsigned decimal byte values joined by "-". hukugou reverses this: it parses that text back
 * to bytes and decrypts them. Each call rebuilds the key from the same string, so output from
 * angou decrypts only while that string is unchanged. Failures in either direction return null.
 */
package jp.brisalor.cam.util;

import app.common.ErrorHandler;

import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 固定鍵による3重DESの暗号化および複合化を扱います
 *
 */
public class Encrypt {

	// 暗号鍵の元になる固定文字列
	private static String appStr = "ENCRYPTION_KEY_PLACEHOLDER_0000";
	/**
	 * DESedeKeySpec reads the first 24 bytes of this array, so the key string must encode to at
	 * least 24 bytes in the platform charset.
	 */
	private static byte[] appbuff = appStr.getBytes();

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		String s = angou("http://updates.example/autoVerUp/camserver.zip");

		System.out.println(s);
	}

	public static String angou(String value) {
		// The text is encoded with the platform default charset, and hukugou decodes with it too,
		// so both sides must share the same charset.
		return angou(value.getBytes());
	}

	public static String angou(byte[] value) {

		try {

			java.security.Key key;

			// ３重DES暗号化／複号化のためのキーを得る
			SecretKeyFactory keyFac = SecretKeyFactory.getInstance("DESede");
			DESedeKeySpec keySpec = new DESedeKeySpec(appbuff);
			SecretKey secKey = keyFac.generateSecret(keySpec);
			key = secKey;

			// 暗号器となる cipher を生成し，
			// 暗号化のモードで初期化し，鍵を渡す
			Cipher encoder = Cipher.getInstance("DESede");
			encoder.init(Cipher.ENCRYPT_MODE, key);

			StringBuffer buf = new StringBuffer();
			// 暗号化対象を暗号化する
			byte[] b = encoder.doFinal(value);
			for (int i = 0; i < b.length; i++) {
				// バイトを符号無し整数に変換
				int thesame = b[i];
				if (thesame < 0) {
					thesame = b[i] + 256;
				}
				buf.append(thesame + "-");
			}
			// Drops the trailing "-" that the loop leaves after the last value.
			buf.deleteCharAt(buf.length() - 1);
			return buf.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String hukugou(String value) {
		try {
			byte[] b = convByte(value);

			java.security.Key key;

			// ３重DES暗号化／複号化のためのキーを得る
			SecretKeyFactory keyFac = SecretKeyFactory.getInstance("DESede");
			DESedeKeySpec keySpec = new DESedeKeySpec(appbuff);
			SecretKey secKey = keyFac.generateSecret(keySpec);
			key = secKey;

			// 暗号器となる cipher を生成し，
			// 複号化のモードで初期化し，鍵を渡す
			Cipher decoder = Cipher.getInstance("DESede");
			decoder.init(Cipher.DECRYPT_MODE, key);

			// 得られた暗号化文字列を複号化して返す
			String ret = new String(decoder.doFinal(b));
			return ret;
		} catch (Throwable e) {
			// After handing the error to ErrorHandler, the method falls through and returns null
			// to the caller.
			ErrorHandler.dispose(e);
		}
		return null;
	}

	private static byte[] convByte(String value) {
		// 「-」区切りの数値列をバイト配列に変換
		StringTokenizer s = new StringTokenizer(value, "-");
		byte[] b = new byte[s.countTokens()];
		for (int i = 0; i < b.length; i++) {
			String ss = s.nextToken();
			// The byte's low 8 bits are kept, so "255" returns to -1, undoing the +256 in angou. A
			// non-numeric token throws NumberFormatException, which hukugou catches.
			b[i] = new Short(ss).byteValue();
		}
		return b;

	}
}
