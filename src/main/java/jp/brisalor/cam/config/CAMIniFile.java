/*
 * Keeps the user's ini settings in one static ExtendedProperties object: class initialization
 * copies the bundled default cam.ini to the configured path when no file exists there, then loads
 * that file. Getters read only the in-memory copy and fall back to the caller's default. Each save
 * or remove changes memory first and then rewrites the whole file, passing the bundled template's
 * text as the header comment.
 */
package jp.brisalor.cam.config;

import app.common.ErrorHandler;
import app.util.ExtendedProperties;
import app.util.IOUtil;
import app.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import jp.brisalor.cam.ui.swing.Main;

public class CAMIniFile
{
	/** Properties object for cam.ini */
	public static ExtendedProperties properties = new ExtendedProperties();
	/** Properties File object for cam.ini */
	public static File f;
	
	static {
		// The path comes from Main, so Main's instance must be usable before this class is first
		// touched.
		f = new File(Main.getInstance().getCAMIniFilePath());
		
		// loads properties from cam.ini
		CAMIniFile.createCamIniFile();
		// If loading fails the error goes to ErrorHandler and properties may stay empty, in which
		// case each getter returns its default.
		try {
			FileInputStream in = new FileInputStream(f);
			CAMIniFile.properties.load(in);
			in.close();
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
	}
	
	private static void createCamIniFile()
	{
		if (!f.exists()) {
			InputStream is = null;
			try {
				is = ApplicationConfig.class.getResourceAsStream("cam.ini");
				IOUtil.copyStream(is, new FileOutputStream(Main.getInstance().getCAMIniFilePath()));
			} catch(Exception e) {
				ErrorHandler.dispose(e);
			} 
		}
	}
	
	public static String getString(String key, String defaultVal)
	{
		return CAMIniFile.properties.getString(key, defaultVal);
	}

	public static int getInt(String key, int defaultVal)
	{
		return CAMIniFile.properties.getInt(key, defaultVal);
	}

	public static boolean getBoolean(String key, boolean defaultVal)
	{
		String str = CAMIniFile.properties.getString(key);
		if (!StringUtil.isExist(str)) {
			return defaultVal;
		} else {
			// Only the exact lower-case text true gives true; "TRUE" or "yes" give false, not the
			// default.
			return ("true".equals(str));
		}
	}
	
	public static float getFloat(String key, float defaultVal)
	{
		try {
			// The default is turned into text and parsed back, so one parse covers both cases; a
			// stored "abc" throws NumberFormatException and yields defaultVal.
			return Float.parseFloat(getString(key, Float.toString(defaultVal)));
		} catch (NumberFormatException e) {
			return defaultVal;
		}
	}

	/** saveEncode で保存した値（URLエンコード UTF-8）を戻して返す */
	public static String getStringDecode(String key, String defaultVal)
	{
		// The default is decoded too when the key is missing; a stored "a+b%21" comes back as "a
		// b!", and a malformed escape makes decode throw so the raw text is returned.
		String str = getString(key, defaultVal);
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (Exception e) {
			return str;
		}
	}

	/** 値を URLエンコード(UTF-8) して保存する */
	public static void saveEncode(String key, String value)
	{
		try {
			// For example "a b" is stored as "a+b"; every Java platform must support UTF-8.
			save(key, URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * <p>save properties to cam.ini</p>
	 * 
	 * @param key property key
	 * @param value property value
	 */
	public static void save(String key, int value)
	{
		save(key, Integer.toString(value));
	}

	public static void save(String key, boolean value)
	{
		save(key, Boolean.toString(value));
	}

	public static void save(String key, float value)
	{
		save(key, Float.toString(value));
	}
	
	/**
	 * <p>save properties to cam.ini</p>
	 * 
	 * @param key property key
	 * @param value property value
	 */
	public static void save(String key, String value)
	{
		// The in-memory value is set before writing, so it stays changed even when the file write
		// fails.
		try {
			// setting new property
			CAMIniFile.properties.setProperty(key, value);
			// read sample cam.ini
			InputStream is = ApplicationConfig.class.getResourceAsStream("cam.ini");
			String comment = new String(IOUtil.readStreamByte(is));
			// store cam.ini file
			FileOutputStream out = new FileOutputStream(CAMIniFile.f);
			try {
				CAMIniFile.properties.save(out, comment);
			} finally {
				out.close();
			}
			is.close();
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * <p>remove property from cam.ini</p>
	 * 
	 * @param key property key
	 */
	public static void remove(String key)
	{
		try {
			// remove the property
			CAMIniFile.properties.remove(key);
			// read sample cam.ini
			InputStream is = ApplicationConfig.class.getResourceAsStream("cam.ini");
			String comment = new String(IOUtil.readStreamByte(is));
			// store cam.ini file
			FileOutputStream out = new FileOutputStream(CAMIniFile.f);
			try {
				CAMIniFile.properties.save(out, comment);
			} finally {
				out.close();
			}
			is.close();
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
	}
}
