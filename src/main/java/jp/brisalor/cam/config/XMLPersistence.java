/*
 * Saves and restores beans as java.beans XML, optionally encrypted with EncryptUtil under a key.
 * Every store and load overload ends in the synchronized three-argument store or four-argument
 * load, which share the class lock, so stores and loads made through this class do not interleave.
 * store encodes the bean, encrypts it when a key is given, and writes the file. load reads the
 * bytes, decrypts them, decodes them and checks their type. Failures are logged rather than
 * thrown, except when load must build a fresh instance and cannot.
 */
package jp.brisalor.cam.config;

import app.util.EncryptUtil;
import app.util.RuntimeUtils;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.ui.swing.Main;

/**
 * 設定 Bean を java.beans の XML 形式で永続化する。<br>
 * 既定の保存先は設定フォルダの「クラス名.xml」。パス指定時はそのパスをそのまま使う。<br>
 * 鍵付きの場合は XML を EncryptUtil で暗号化して保存する（IOUtil.readXML で読める形式）。
 */
public class XMLPersistence {
	private static final Logger logger = Logger.getLogger(XMLPersistence.class.getName());

	/** 設定フォルダ内のクラスごとの保存パス */
	public static String getPath(Class<?> c) {
		// Only the simple name is used, so same-named classes in different packages map to one
		// file.
		return Main.getInstance().getConfigPath() + File.separator + c.getSimpleName() + ".xml";
	}

	public static void store(Object bean) {
		store(bean, getPath(bean.getClass()));
	}

	public static void store(Object bean, String path) {
		store(bean, path, null);
	}

	public static synchronized void store(Object bean, String path, byte[] key) {
		try {
			byte[] xml = encode(bean);
			if (key != null) {
				xml = EncryptUtil.encrypt(xml, key);
			}
			// Making the path absolute first keeps getParentFile from returning null for a bare
			// file name.
			File f = new File(path).getAbsoluteFile();
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(xml);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "store failed: " + path, e);
		}
	}

	/** バックグラウンドで保存する */
	public static void storeAsync(final Object bean) {
		RuntimeUtils.runLater(new Runnable() {
			public void run() {
				store(bean);
			}
		});
	}

	public static void storEencrypt(Object bean, byte[] key) {
		store(bean, getPath(bean.getClass()), key);
	}

	public static <T> T load(Class<T> c) {
		return load(c, true);
	}

	public static <T> T load(Class<T> c, boolean create) {
		return load(c, create, getPath(c));
	}

	public static <T> T load(Class<T> c, boolean create, String path) {
		return load(c, create, path, null);
	}

	public static <T> T loadDecrypt(Class<T> c, boolean create, byte[] key) {
		return load(c, create, getPath(c), key);
	}

	/**
	 * 読込めない場合、create が true なら新しいインスタンス、false なら null を返す。
	 */
	public static synchronized <T> T load(Class<T> c, boolean create, String path, byte[] key) {
		File f = new File(path);
		// A missing path or a directory goes straight to the create rule below.
		if (f.isFile()) {
			try {
				byte[] xml = Files.readAllBytes(f.toPath());
				if (key != null) {
					xml = EncryptUtil.decrypt(xml, key);
				}
				Object obj = decode(xml, c.getClassLoader());
				// An object of another type, or null from XML with no object, is logged and
				// treated like an unreadable file.
				if (c.isInstance(obj)) {
					return c.cast(obj);
				}
				logger.warning("unexpected content: " + path);
			} catch (Exception e) {
				logger.log(Level.WARNING, "load failed: " + path, e);
			}
		}
		if (!create) {
			return null;
		}
		try {
			// The class needs a no-argument constructor. Without one, load throws
			// IllegalStateException instead of returning a value.
			return c.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(c.getName(), e);
		}
	}

	private static byte[] encode(Object bean) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLEncoder enc = new XMLEncoder(out);
		enc.setExceptionListener(LISTENER);
		enc.writeObject(bean);
		// close writes out the rest of the XML, so the buffer must be read only after it.
		enc.close();
		return out.toByteArray();
	}

	private static Object decode(byte[] xml, ClassLoader loader) {
		// Only the first decode error is kept and logged. Decoding goes on after errors, so a
		// partly built object can still be returned.
		final Exception[] err = new Exception[1];
		XMLDecoder dec = new XMLDecoder(new ByteArrayInputStream(xml), null, new ExceptionListener() {
			public void exceptionThrown(Exception e) {
				if (err[0] == null) err[0] = e;
			}
		}, loader);
		try {
			Object obj = dec.readObject();
			if (err[0] != null) {
				logger.log(Level.WARNING, "XML decode", err[0]);
			}
			return obj;
		} finally {
			dec.close();
		}
	}

	private static final ExceptionListener LISTENER = new ExceptionListener() {
		public void exceptionThrown(Exception e) {
			logger.log(Level.WARNING, "XML encode", e);
		}
	};
}
