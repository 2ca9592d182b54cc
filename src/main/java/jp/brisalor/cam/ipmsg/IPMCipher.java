/*
 * Encrypts and decrypts message bodies in two layers: a symmetric key encrypts the text, and RSA
 * with PKCS#1 padding encrypts that key. An instance is built from a peer's
 * "capability:exponent-modulus" string and encrypts outgoing text for that peer. decryptMessage
 * reverses the same format with this process's private key. Keys travel as hex "exponent-modulus"
 * strings, which the static make methods write and parse. Capability flags combine the RSA and RC2
 * bits defined here with the Blowfish bits in IPMSGConst.
 */
package jp.brisalor.cam.ipmsg;

import app.common.ErrorHandler;
import app.util.StringUtil;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.brisalor.cam.util.CAMUtil;

public class IPMCipher {

	/** ロガー */
	private static final Logger logger = Logger.getLogger(IPMCipher.class.getName());

	/** RSA 暗号化アルゴリズム。 */
	public static final String CIPHER_RSA = "RSA/ECB/PKCS1Padding";
	/** ブロック暗号アルゴリズムBlowfish。 */
	public static final String CIPHER_BLOWFISH = "Blowfish/CBC/PKCS5Padding";
	/** RC2暗号アルゴリズム。 */
	public static final String CIPHER_RC2 = "RC2/CBC/PKCS5Padding";

	/**
	 * Capability bits, ORed into one hex word together with the Blowfish bits of IPMSGConst;
	 * decryptMessage reads the RC2 bits, and encrypt sets one RSA bit.
	 */
	public static final long RSA_512 = 0x00000001L;
	public static final long RSA_1024 = 0x00000002L;
	public static final long RSA_2048 = 0x00000004L;
	public static final long RC2_40 = 0x00001000L;
	public static final long RC2_128 = 0x00004000L;
	public static final long RC2_256 = 0x00008000L;

	/**
	 * Capability word parsed from the peer's key string; encrypt reads only its BLOWFISH_128 bit.
	 */
	private long encryptionFlag;

	/**
	 * The peer's RSA public key, which encrypt uses to wrap each new symmetric key.
	 */
	private PublicKey publickey;

	/**
	 * 公開鍵文字列をパースし、新しいオブジェクトを初期化する。
	 * @param keys 公開鍵文字列
	 */
	public IPMCipher(String keys) throws Exception {
		// Needs at least two ':'-separated tokens; a missing token makes nextToken throw and bad
		// hex makes the parse throw, so the constructor fails rather than returning a partial
		// object.
		StringTokenizer token = new StringTokenizer(keys, ":");

		// 暗号化ケーパビリティフラグ
		long cap = Long.parseLong(token.nextToken(), 16);
		this.encryptionFlag = cap;

		// 文字列をRSA公開鍵へ
		this.publickey = makePublicKeySpec(token.nextToken());
	}

	/**
	 * この プロセスがサポートする暗号化フラグ
	 * @return 暗号化フラグ
	 */
	public static long getCipherCapability() {
		// Advertises RSA at 512 or 1024 bits plus 128-bit Blowfish, which is also the only cipher
		// encrypt produces.
		long cap = RSA_512 | RSA_1024 | IPMSGConst.BLOWFISH_128;
		return cap;
	}

	/**
	 * 暗号化されたmessageを復号する。 
	 * @param message 暗号化されたメッセージ
	 * @param key 復号鍵
	 * @param encoding エンコード
	 * @return 復号結果
	 */
	public static String decryptMessage(String message, PrivateKey key, String encoding) throws Exception {
		// With no private key the input comes back unchanged, still encrypted if it was.
		if (key == null) {
			return message;
		}

		// Expected layout: hex capability word, hex RSA-encrypted symmetric key, and hex
		// ciphertext, separated by ':'.
		StringTokenizer token = new StringTokenizer(message, ":");

		// 暗号化種
		long cap = Long.parseLong(token.nextToken().toLowerCase(), 16);
		String cipherName = null;
		String algorithm = null;
		// Blowfish is tested before RC2, so a word carrying both kinds of bits decrypts as
		// Blowfish; for example 20002 has the BLOWFISH_128 bit and selects Blowfish.
		if ((cap & (IPMSGConst.BLOWFISH_256 | IPMSGConst.BLOWFISH_128)) != 0) {
			cipherName = CIPHER_BLOWFISH;
			algorithm = "Blowfish";
		} else if ((cap & (IPMCipher.RC2_256 | IPMCipher.RC2_128 | IPMCipher.RC2_40)) != 0) {
			cipherName = CIPHER_RC2;
			algorithm = "RC2";
		} else {
			throw new Exception("サポートしていない暗号: 0x" + Long.toHexString(cap));
		}

		byte[] keydata = StringUtil.stringToByteHex(token.nextToken());
		byte[] msgdata = StringUtil.stringToByteHex(token.nextToken());

		// 共通鍵
		Cipher c = Cipher.getInstance(CIPHER_RSA);
		c.init(Cipher.DECRYPT_MODE, key);
		byte[] cKey = c.doFinal(keydata);

		if (logger.isLoggable(Level.CONFIG)) {
			logger.fine((8 * cKey.length) + "ビット");
		}

		c = Cipher.getInstance(cipherName);
		// The IV is eight zero bytes, the same one encrypt uses; both sides must agree on it for
		// decryption to succeed.
		IvParameterSpec iv = new IvParameterSpec(new byte[8]);
		SecretKeySpec sks = new SecretKeySpec(cKey, algorithm);

		c.init(Cipher.DECRYPT_MODE, sks, iv);
		byte[] msg = c.doFinal(msgdata);
		// The plaintext bytes are cut to the length CAMUtil.lengthToZero reports, then decoded
		// with the caller's encoding.
		return new String(msg, 0, CAMUtil.lengthToZero(msg, 0, msg.length), encoding);
	}

	/**
	 * messageを暗号化する。 
	 * @param message 平文
	 * @param encoding エンコード
	 * @return 暗号化された文字列
	 */
	public String encrypt(String message, String encoding) throws Exception {
		long flag = 0;
		// The RSA bit follows the size of the encoded public key in bytes. A 1024-bit key encodes
		// to about 160 bytes, which is above 100 and not above 200, so RSA_1024 is set.
		int keyLength = this.publickey.getEncoded().length;
		if (keyLength > 200) {
			flag |= RSA_2048;
		} else if (keyLength > 100) {
			flag |= RSA_1024;
		} else {
			flag |= RSA_512;
		}

		SecretKey commonKey = null;

		String cipherName = null;

		// 送信先がBlowfishに対応している場合のみ暗号化する
		if ((this.encryptionFlag & IPMSGConst.BLOWFISH_128) != 0) {
			flag |= IPMSGConst.BLOWFISH_128;

			KeyGenerator kg = KeyGenerator.getInstance("Blowfish");
			kg.init(128);
			commonKey = kg.generateKey();
			cipherName = IPMCipher.CIPHER_BLOWFISH;
		} else {
			throw new IllegalStateException("送信先と共通する暗号アルゴリズムがありません。");
		}

		StringBuffer sb = new StringBuffer();
		// Example: RSA_1024 (2) ORed with BLOWFISH_128 (0x20000) gives the prefix "20002:".
		sb.append(Long.toString(flag, 16).toUpperCase());

		sb.append(":");

		Cipher c = Cipher.getInstance(CIPHER_RSA);
		c.init(Cipher.ENCRYPT_MODE, this.publickey);

		// A new symmetric key is generated on every call, so each message carries its own
		// RSA-wrapped key.
		byte[] keydata = c.doFinal(commonKey.getEncoded());
		sb.append(StringUtil.byteToStringHex(keydata));
		sb.append(':');

		// 暗号化
		c = Cipher.getInstance(cipherName);
		IvParameterSpec iv = new IvParameterSpec(new byte[8]);

		c.init(Cipher.ENCRYPT_MODE, commonKey, iv);
		byte[] binaryMessage = c.doFinal(message.getBytes(encoding));
		sb.append(StringUtil.byteToStringHex(binaryMessage));

		logger.fine(cipherName + " を使用。");
		return sb.toString();
	}

	/** 
	 * 公開鍵文字列をRSA公開鍵へ変換する。 
	 * @param keyString	RSA公開鍵文字列
	 * @return RSA公開鍵
	 */
	static PublicKey makePublicKeySpec(String keyString) throws Exception {
		// Tokens come exponent first, then modulus, which is the reverse of the RSAPublicKeySpec
		// argument order; makeRSAPublicKeyString writes them in this same order.
		StringTokenizer token = new StringTokenizer(keyString, "-");
		BigInteger exponent = new BigInteger(token.nextToken(), 16);
		BigInteger modulus = new BigInteger(token.nextToken(), 16);

		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePublic(keySpec);
	}

	/**
	 * 文字列をRSA秘密鍵へ変換する。
	 * @param keyString RSA秘密鍵の文字列
	 * @return 秘密鍵 
	 */
	static PrivateKey makePrivateKeySpec(String keyString) throws Exception {
		// Uses the same exponent-modulus hex layout as the public form, but with the private
		// exponent; the resulting key has no CRT parts.
		StringTokenizer token = new StringTokenizer(keyString, "-");
		BigInteger exponent = new BigInteger(token.nextToken(), 16);
		BigInteger modulus = new BigInteger(token.nextToken(), 16);

		RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(modulus, exponent);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePrivate(keySpec);
	}

	/**
	 * RSA公開鍵を文字列に変換する。
	 * @param key 公開鍵
	 * @return 公開鍵文字列
	 */
	public static String makeRSAPublicKeyString(RSAPublicKey key) {
		return key.getPublicExponent().toString(16).toUpperCase() + "-" + key.getModulus().toString(16).toUpperCase();
	}

	/** 
	 * RSA秘密鍵を文字列に変換する。
	 * @param key RSA秘密鍵
	 * @return RSA秘密鍵文字列
	 */
	public static String makeRSAPrivateKeyString(RSAPrivateKey key) {
		return key.getPrivateExponent().toString(16).toUpperCase() + "-" + key.getModulus().toString(16).toUpperCase();
	}

	/**
	 * 暗号化ケーパビリティフラグ
	 * @param src 受信したパケットの最初の":"で分割される前の文字列を渡す。
	 * @return	暗号化ケーパビリティフラグ。
	 */
	static long getCapability(String src) {
		// Reads the hex word before the first ':'. A hex error is reported and returns 0 (no
		// capability), while a string with no ':' makes substring throw.
		String c = src.substring(0, src.indexOf(":"));
		try {
			return Long.parseLong(c, 16);
		} catch (NumberFormatException e) {
			ErrorHandler.dispose(e);
			return 0;
		}
	}

	public PublicKey getPublickey() {
		return publickey;
	}
}
