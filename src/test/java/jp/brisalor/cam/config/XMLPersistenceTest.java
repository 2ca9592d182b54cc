/*
 * Round-trips settings beans through XMLPersistence. Each bean has its simple properties moved off
 * their defaults by changed, is stored and loaded back, and is then compared property by property
 * with assertSameValues. The encrypted form must not read as plain java.beans XML. It must load
 * with its key, both through XMLPersistence and through IOUtil.readXML, and give null without the
 * key. A truncated file gives null with create=false and a new default bean with create=true.
 */
package jp.brisalor.cam.config;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.util.IOUtil;

/** Settings beans are kept as java.beans XML by XMLPersistence: every value comes back, also from the encrypted form. */
class XMLPersistenceTest {
	@TempDir
	Path dir;

	/** Sets every boolean/int/long/String property of a new bean away from its default. */
	static <T> T changed(Class<T> c) throws Exception {
		// Needs a public no-argument constructor, because the bean is created by reflection before
		// its properties are changed.
		T bean = c.getDeclaredConstructor().newInstance();
		for (PropertyDescriptor p : properties(c)) {
			Object v = p.getReadMethod().invoke(bean);
			Class<?> t = p.getPropertyType();
			// A boolean is flipped, an int or long is raised by 7, and a String becomes a text
			// with XML-special characters plus the property name. For example, an int 0 becomes 7,
			// and a String property userName becomes "値<&>userName", so escaping is exercised on
			// store and load.
			p.getWriteMethod().invoke(bean, t == boolean.class ? !(Boolean) v : t == int.class ? (Integer) v + 7
					: t == long.class ? (Long) v + 7 : "値<&>" + p.getName());
		}
		return bean;
	}

	/**
	 * Keeps only properties that have both a getter and a setter and are of type boolean, int,
	 * long or String. The same filter decides what changed alters and what assertSameValues
	 * compares.
	 */
	static List<PropertyDescriptor> properties(Class<?> c) throws Exception {
		List<PropertyDescriptor> l = new ArrayList<PropertyDescriptor>();
		for (PropertyDescriptor p : Introspector.getBeanInfo(c).getPropertyDescriptors())
			if (p.getReadMethod() != null && p.getWriteMethod() != null
					&& List.of(boolean.class, int.class, long.class, String.class).contains(p.getPropertyType())) l.add(p);
		return l;
	}

	static void assertSameValues(Object expected, Object actual) throws Exception {
		// Requires at least two such properties, so that a bean whose properties were all filtered
		// out cannot pass with no comparison at all.
		assertTrue(properties(expected.getClass()).size() > 1);
		for (PropertyDescriptor p : properties(expected.getClass()))
			assertEquals(p.getReadMethod().invoke(expected), p.getReadMethod().invoke(actual), p.getName());
	}

	@Test
	void settingsBeansKeepTheirValues() throws Exception {
		for (Class<?> c : new Class<?>[] { ApplicationConfig.class, BalloonConfig.class, WindowLocation.class, InputFontConfig.class }) {
			Object bean = changed(c);
			String path = dir.resolve(c.getSimpleName() + ".xml").toString();
			XMLPersistence.store(bean, path);
			// With create=false, a load that fails gives null instead of a bean, so a failure
			// shows up as an assertion error.
			assertSameValues(bean, XMLPersistence.load(c, false, path));
		}
		// the default place: one file per class in the config folder
		assertEquals(new File(new File("").getAbsoluteFile(), "config/BalloonConfig.xml").getPath(), XMLPersistence.getPath(BalloonConfig.class));
	}

	@Test
	void encryptedBeanNeedsItsKeyAndBadFilesGiveDefaults() throws Exception {
		byte[] key = "テスト用の鍵".getBytes("UTF-8");
		ApplicationConfig bean = changed(ApplicationConfig.class);
		String path = dir.resolve("enc.xml").toString();
		XMLPersistence.store(bean, path, key);
		// ISO-8859-1 decodes any byte sequence, so encrypted bytes can be searched for the
		// java.beans marker that plain XML output contains.
		assertFalse(new String(Files.readAllBytes(dir.resolve("enc.xml")), "ISO-8859-1").contains("java.beans"), "not plain XML");
		assertSameValues(bean, XMLPersistence.load(ApplicationConfig.class, false, path, key));
		assertSameValues(bean, IOUtil.readXML(path, key)); // as the backup reads it

		// without the key, or a broken file: nothing (create=false) or a new bean
		assertNull(XMLPersistence.load(ApplicationConfig.class, false, path));
		// A document cut off inside an element makes the XML unreadable.
		Files.writeString(dir.resolve("broken.xml"), "<?xml version=\"1.0\"?><java><object class=");
		String broken = dir.resolve("broken.xml").toString();
		assertNull(XMLPersistence.load(ApplicationConfig.class, false, broken));
		// With create=true the broken file yields a new bean, recognised here by its default user
		// name.
		assertEquals(new ApplicationConfig().getUserName(), XMLPersistence.load(ApplicationConfig.class, true, broken).getUserName());
	}
}
