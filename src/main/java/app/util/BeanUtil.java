/*
 * Creates objects, calls methods and reads or writes properties and fields by name through
 * reflection, and turns objects into text and back. Name-based calls go through call, which picks
 * a public method whose name matches and whose arguments convert can fit; setProperty uses the
 * same convert rules. Checked reflective failures pass through wrap, so callers see the callee's
 * own runtime exception or a SysLevelException. encodeObj and decoderObj are inverse pipelines
 * (XML, optional Deflate, optional AES-GCM, Base64), so both sides must use the same compress flag
 * and key, and decoderObj screens the XML with newXMLDecoder before decoding.
 */
package app.util;

import app.base.SysLevelException;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * リフレクション・オブジェクト変換ユーティリティ。
 * リフレクションの失敗は SysLevelException（呼び先の実行時例外はそのまま）で通知する。
 */
public class BeanUtil {

	/**
	 * Any Throwable counts as "not found", including linkage errors and failures in static
	 * initializers. Class.forName also initializes the class, so those initializers run as a side
	 * effect.
	 */
	public static boolean isClassExist(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/** パッケージを除いたクラス名（入れ子クラスは Outer$Inner） */
	public static String getShortClassName(Object obj) {
		// For a class in the default package lastIndexOf gives -1, so the whole name is returned;
		// "a.b.Outer$Inner" gives "Outer$Inner".
		String name = obj.getClass().getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public static Object newInstance(String className) {
		return newInstance(forName(className));
	}

	public static Object newInstance(Class clazz) {
		// Needs a declared no-argument constructor; without one the NoSuchMethodException comes
		// back wrapped in SysLevelException.
		return newInstance(clazz, new Class[0], new Object[0]);
	}

	public static Object newInstance(String className, Class[] types, Object[] args) {
		return newInstance(forName(className), types, args);
	}

	/**
	 * types must equal the constructor's declared parameter types exactly, and args are passed
	 * unconverted, unlike the string conversion in call.
	 */
	private static Object newInstance(Class clazz, Class[] types, Object[] args) {
		try {
			Constructor c = clazz.getDeclaredConstructor(types);
			// Access is only forced when the constructor or the class itself is not public.
			if (!Modifier.isPublic(c.getModifiers()) || !Modifier.isPublic(clazz.getModifiers())) c.setAccessible(true);
			return c.newInstance(args);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public static Object invoke(Object obj, String methodName) {
		return invoke(obj, methodName, null);
	}

	/**
	 * メソッドを名前で呼ぶ。args は引数の配列、または引数1つ（null なら引数なし）。
	 */
	public static Object invoke(Object obj, String methodName, Object args) {
		// Lookup uses the runtime class of obj, so public methods inherited from its supertypes
		// are found as well.
		return call(obj.getClass(), obj, methodName, args);
	}

	public static Object invokeStatic(String className, String methodName, Object[] args) {
		return invokeStatic(forName(className), methodName, args);
	}

	public static Object invokeStatic(Class clazz, String methodName, Object[] args) {
		return call(clazz, null, methodName, args);
	}

	private static Object call(Class clazz, Object obj, String name, Object arg) {
		// Normalises the argument: null means no arguments, an Object[] is spread into separate
		// arguments, anything else is one argument. invoke(o, "setCount", "12") gives {"12"}.
		Object[] args = arg == null ? new Object[0] : arg instanceof Object[] ? (Object[]) arg : new Object[] { arg };
		// getMethods returns public methods only, inherited ones included, in no fixed order, so
		// with overloads that can all take the arguments, which one runs is not determined.
		for (Method m : clazz.getMethods()) {
			Object[] conv;
			if (m.getName().equals(name) && (conv = convertArgs(m.getParameterTypes(), args)) != null) {
				try {
					// A public method declared in a non-public class cannot be invoked
					// reflectively from another package unless access is forced.
					if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) m.setAccessible(true);
					return m.invoke(obj, conv);
				} catch (Exception e) {
					throw wrap(e);
				}
			}
		}
		// The message shows the class, the name and the arguments as given, such as
		// "x.Foo.bar[12]".
		throw new SysLevelException(new NoSuchMethodException(clazz.getName() + "." + name + Arrays.toString(args)));
	}

	/** 引数を型に合わせる（文字列から数値・真偽値・列挙型へ）。合わなければ null */
	private static Object[] convertArgs(Class[] types, Object[] args) {
		if (types.length != args.length) return null;
		Object[] ret = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			ret[i] = convert(types[i], args[i]);
			if (ret[i] == NG) return null;
		}
		return ret;
	}

	/**
	 * Sentinel for "cannot convert", kept apart from null because null is a valid result for a
	 * reference parameter.
	 */
	private static final Object NG = new Object();

	private static Object convert(Class type, Object v) {
		// null fits any reference type but never a primitive parameter.
		if (v == null) return type.isPrimitive() ? NG : null;
		// Boxes a primitive type (int becomes Integer) so isInstance and the valueOf lookup work;
		// reference types pass through unchanged.
		Class w = MethodType.methodType(type).wrap().returnType();
		if (w.isInstance(v)) return v;
		// Only strings are converted. An Integer passed for a long parameter is rejected because
		// it is not a Long.
		if (!(v instanceof String)) return NG;
		String s = (String) v;
		try {
			// Enum constants are matched by exact name, without trimming.
			if (w.isEnum()) return Enum.valueOf(w, s);
			// Takes the first character only; an empty string throws, and the catch turns that
			// into NG.
			if (w == Character.class) return s.charAt(0);
			// Never fails: any text other than "true" in any letter case gives false.
			if (w == Boolean.class) return Boolean.valueOf(s);
			// Any other type needs a public static valueOf(String), called on the trimmed text, so
			// " 12 " for an int gives 12. A type with no such method ends in the catch as NG.
			return w.getMethod("valueOf", String.class).invoke(null, s.trim());
		} catch (Exception e) {
			return NG;
		}
	}

	private static Class forName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw wrap(e);
		}
	}

	private static RuntimeException wrap(Exception e) {
		// Unwraps InvocationTargetException so the callee's own exception is reported, not the
		// reflection wrapper.
		Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
		if (t instanceof RuntimeException) return (RuntimeException) t;
		// Errors are thrown right here instead of returned, so the callers' "throw wrap(e)" only
		// ever throws exceptions.
		if (t instanceof Error) throw (Error) t;
		return new SysLevelException(t);
	}

	public static PropertyDescriptor[] getPropertyDescriptors(Object obj) {
		try {
			// The Introspector's list also includes the "class" property that comes from getClass.
			return Introspector.getBeanInfo(obj.getClass()).getPropertyDescriptors();
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/**
	 * The match is exact and case-sensitive, and it scans the whole descriptor list on every call.
	 */
	private static PropertyDescriptor getDescriptor(Object obj, String name) {
		for (PropertyDescriptor p : getPropertyDescriptors(obj)) {
			if (p.getName().equals(name)) return p;
		}
		throw new SysLevelException("プロパティがありません: " + obj.getClass().getName() + "." + name);
	}

	/** getter で値を取得する */
	public static Object getProperty(Object obj, String name) {
		// A property with no getter has a null read method, which the private call below reports
		// as NoSuchMethodException wrapped in SysLevelException.
		Method m = getDescriptor(obj, name).getReadMethod();
		return call(obj, m, new Object[0]);
	}

	/** setter で値を設定する。文字列は setter の型（数値・真偽値等）に変換する */
	public static void setProperty(Object obj, String name, Object value) {
		Method m = getDescriptor(obj, name).getWriteMethod();
		// Uses the same rules as name-based calls, so "true" fills a boolean setter and "12" an
		// int setter.
		Object v = convert(m.getParameterTypes()[0], value);
		if (v == NG) throw new SysLevelException("型が合いません: " + name + "=" + value);
		call(obj, m, new Object[] { v });
	}

	/**
	 * Unlike the name-based call, access is always forced here, so getters and setters of
	 * non-public classes work.
	 */
	private static Object call(Object obj, Method m, Object[] args) {
		try {
			if (m == null) throw new NoSuchMethodException();
			m.setAccessible(true);
			return m.invoke(obj, args);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/** 全フィールド名（スーパークラス分を含む）とプロパティ名 */
	public static TreeSet getAllFields(Object obj) {
		// TreeSet keeps the names sorted and drops duplicates, so a field and a property with the
		// same name appear once.
		TreeSet set = new TreeSet();
		// Stops before Object, and static and private fields are included.
		for (Class c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) set.add(f.getName());
		}
		for (PropertyDescriptor p : getPropertyDescriptors(obj)) set.add(p.getName());
		return set;
	}

	private static Field findField(Object obj, String name) throws NoSuchFieldException {
		// Searches the subclass first, so a field redeclared in a subclass hides the superclass
		// field of the same name.
		for (Class c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** フィールドの値を直接取得する（非公開・static も可） */
	public static Object getField(Object obj, String name) {
		try {
			// For a static field Field.get ignores obj.
			return findField(obj, name).get(obj);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/** フィールドへ直接設定する（非公開も可） */
	public static void setFieldForce(Object obj, String name, Object value) {
		try {
			findField(obj, name).set(obj, value);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/** シリアライズによるディープコピー */
	public static Object copy(Object obj) {
		// obj and everything it references must be Serializable, otherwise the
		// NotSerializableException comes back as SysLevelException.
		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bs);
			out.writeObject(obj);
			// Closing flushes the object stream; without it toByteArray could miss buffered data.
			out.close();
			return new ObjectInputStream(new ByteArrayInputStream(bs.toByteArray())).readObject();
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/**
	 * オブジェクトを XMLEncoder(UTF-8) で XML にし、compress なら Deflate 圧縮、
	 * key があれば AES-GCM（key の SHA-256 先頭16バイト、ランダムな IV を先頭に付ける）で暗号化し、Base64 文字列にする。
	 */
	public static String encodeObj(Object obj, boolean compress, byte[] key) throws IOException {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		// Writes with a UTF-8 XML declaration and no indentation.
		XMLEncoder enc = new XMLEncoder(bs, "UTF-8", true, 0);
		enc.writeObject(obj);
		// close writes the closing tags, so the bytes are only complete after it.
		enc.close();
		byte[] b = bs.toByteArray();
		if (compress) {
			bs = new ByteArrayOutputStream();
			DeflaterOutputStream out = new DeflaterOutputStream(bs);
			out.write(b);
			// close finishes the Deflate stream; reading the bytes before it would lose the final
			// block.
			out.close();
			b = bs.toByteArray();
		}
		if (key != null) {
			try {
				// A fresh random IV for each call means the same object and key still give a
				// different result every time.
				byte[] iv = new byte[GCM_IV_LENGTH];
				new SecureRandom().nextBytes(iv);
				Cipher c = cipher(Cipher.ENCRYPT_MODE, key, iv);
				// The layout is IV first, then ciphertext and the 16-byte tag; a 100-byte input
				// gives 12 + 116 = 128 bytes before Base64.
				byte[] out = Arrays.copyOf(iv, iv.length + c.getOutputSize(b.length));
				c.doFinal(b, 0, b.length, out, iv.length);
				b = out;
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		return Base64.getEncoder().encodeToString(b);
	}

	private static final int GCM_IV_LENGTH = 12;

	/** encodeObj の逆変換 */
	public static Object decoderObj(String str, boolean compress, byte[] key) throws Exception {
		// trim lets the text carry surrounding blanks or line breaks.
		byte[] b = Base64.getDecoder().decode(str.trim());
		// Reverses encodeObj's order: the first 12 bytes are the IV and the rest is decrypted. A
		// wrong key or changed data fails the GCM tag check with a GeneralSecurityException.
		if (key != null) b = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(b, GCM_IV_LENGTH)).doFinal(b, GCM_IV_LENGTH, b.length - GCM_IV_LENGTH);
		if (compress) b = new InflaterInputStream(new ByteArrayInputStream(b)).readAllBytes();
		// newXMLDecoder parses the whole XML once and throws SAXException before any object is
		// built.
		XMLDecoder dec = newXMLDecoder(b);
		try {
			return dec.readObject();
		} finally {
			dec.close();
		}
	}

	/** 受信データで XMLDecoder が作ってよいクラス（ほかに jp.brisalor.cam, app, java.util 直下）と呼んでよいメソッド */
	private static final Set XML_CLASSES = new HashSet(Arrays.asList(new String[] {"java.beans.XMLDecoder",
		"java.lang.String", "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte", "java.lang.Character",
		"java.lang.Boolean", "java.lang.Float", "java.lang.Double", "java.lang.Enum", "java.awt.Color",
		"int", "long", "short", "byte", "char", "boolean", "float", "double"}));
	/**
	 * Names accepted in a method attribute, whichever object receives the call.
	 */
	private static final Set XML_METHODS = new HashSet(Arrays.asList(new String[] {"add", "put", "get", "set", "remove", "valueOf", "getField"}));
	/**
	 * Tags accepted by the check; any other tag, such as property, is rejected.
	 */
	private static final Set XML_ELEMENTS = new HashSet(Arrays.asList(new String[] {"java", "object", "void", "array", "class",
		"null", "string", "char", "byte", "short", "int", "long", "float", "double", "boolean"}));

	private static boolean isXMLClass(String name) {
		// null passes because elements without a class attribute carry no class. The two package
		// prefixes are accepted as a whole.
		if (name == null || XML_CLASSES.contains(name) || name.startsWith("jp.brisalor.cam.") || name.startsWith("app.")) {
			return true;
		}
		// Only classes directly in java.util pass: java.util.ArrayList does,
		// java.util.concurrent.ConcurrentHashMap does not, because another dot follows.
		return name.startsWith("java.util.") && name.indexOf('.', "java.util.".length()) < 0;
	}

	/**
	 * 他のPCから受け取った XMLEncoder 形式のデータを読む XMLDecoder。
	 * XMLEncoder が書く要素、許可したクラスのコンストラクタとメソッド、public なインスタンスフィールドだけのデータに限り、
	 * それ以外は SAXException にする。
	 */
	public static XMLDecoder newXMLDecoder(byte[] xml) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// DOCTYPE declarations abort the parse. If the parser does not recognise this feature,
		// setFeature throws and no decoder is returned.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Shared by the callbacks; because it is cleared at each start tag, it holds the text read
		// since the last element opened.
		final StringBuilder text = new StringBuilder();
		factory.newSAXParser().parse(new ByteArrayInputStream(xml), new DefaultHandler() {
			/** getField したクラス。次の string 要素のフィールド名を確かめる */
			String fieldOwner;

			public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				// クラス指定で呼べるのは Enum.valueOf と getField だけ（static メソッド・プロパティ・フィールドは読まない）
				String cls = atts.getValue("class"), method = atts.getValue("method"), property = atts.getValue("property");
				// A class attribute together with method, property or index means a static call or
				// static property access. Enum.valueOf is allowed, and getField is checked
				// separately through fieldOwner.
				boolean staticCall = cls != null && (method != null || property != null || atts.getValue("index") != null)
					&& !("java.lang.Enum".equals(cls) && "valueOf".equals(method)) && !"getField".equals(method);
				// Rejects unknown tags, disallowed classes, static calls, methods outside
				// XML_METHODS, getField without a class, anything but a string right after
				// getField, field attributes, a property named "class", and <class> with
				// attributes. For example, <object class="java.lang.Runtime" method="getRuntime"/>
				// fails.
				if (!XML_ELEMENTS.contains(qName) || !isXMLClass(cls) || staticCall || method != null && !XML_METHODS.contains(method)
					|| "getField".equals(method) && cls == null || fieldOwner != null && !"string".equals(qName)
					|| atts.getValue("field") != null || "class".equalsIgnoreCase(property) || "class".equals(qName) && atts.getLength() > 0) {
					throw new SAXException("not allowed: <" + qName + "> " + cls + " " + method);
				}
				// Remembers the owner so the next string's text can be checked as that class's
				// field name.
				if ("getField".equals(method)) {
					fieldOwner = cls;
				}
				text.setLength(0);
			}
			// SAX may split one text node into several chunks, so they are appended.
			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}
			public void endElement(String uri, String localName, String qName) throws SAXException {
				// The class named inside a <class> element must also pass isXMLClass.
				if ("class".equals(qName) && !isXMLClass(text.toString().trim())) {
					throw new SAXException("not allowed: <class> " + text);
				}
				if ("string".equals(qName) && fieldOwner != null) {
					try {
						// The class is loaded without initializing it, so its static code does not
						// run during the check. getField finds public fields only, inherited ones
						// included; a missing field becomes a SAXException.
						int modifiers = Class.forName(fieldOwner, false, BeanUtil.class.getClassLoader()).getField(text.toString()).getModifiers();
						if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
							throw new SAXException("not allowed: field " + text);
						}
					} catch (ReflectiveOperationException e) {
						throw new SAXException(e);
					}
					// Each getField checks exactly one following string.
					fieldOwner = null;
				}
			}
		});
		// The check parse used up its own stream, so the decoder reads the same bytes again from a
		// new one.
		return new XMLDecoder(new ByteArrayInputStream(xml));
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
		// Any key length is accepted: SHA-256 of the key, cut to its first 16 bytes, gives an
		// AES-128 key.
		byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}
}
