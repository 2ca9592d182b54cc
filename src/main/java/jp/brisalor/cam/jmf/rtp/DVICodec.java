/*
 * Wraps a DVI audio codec instance loaded through a separate class loader and forwards every Codec
 * call to it. Encoder and Decoder differ only in the class name they load. register swaps the
 * plug-in entry for each codec so this wrapper's name is used.
 */
package jp.brisalor.cam.jmf.rtp;

import java.net.URL;
import java.net.URLClassLoader;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.pim.PlugInManager;

/**
 * 音声の DVI/RTP コーデック（JMF のエンコーダ・デコーダ）。FMJ は JMF と同名の基底クラス（com.sun.media.BasicPlugIn
 * など）を別の形で持つため、JMF のコーデックはそのままでは読み込めない（VerifyError）。javax.media 以外を JMF の jar
 * から読むクラスローダで読み込み、このクラスの名前で FMJ に登録する。
 */
public class DVICodec implements Codec {
	/**
	 * Created once, under the class lock, and shared by every instance.
	 */
	private static ClassLoader jmfLoader;
	private final Codec codec;

	public static class Encoder extends DVICodec {
		public Encoder() {
			super("com.ibm.media.codec.audio.dvi.JavaEncoder");
		}
	}

	public static class Decoder extends DVICodec {
		public Decoder() {
			super("com.ibm.media.codec.audio.dvi.JavaDecoder");
		}
	}

	protected DVICodec(String name) {
		try {
			// Any reflection failure becomes an IllegalStateException carrying the class name.
			codec = (Codec) jmfLoader().loadClass(name).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	private static synchronized ClassLoader jmfLoader() throws Exception {
		if (jmfLoader == null) {
			// If the class resource is absent, this throws, and the constructor rethrows it as an
			// IllegalStateException. Cutting after "!/" keeps only the jar root, so
			// "jar:file:/a/x.jar!/com/..." becomes "jar:file:/a/x.jar!/".
			String url = DVICodec.class.getClassLoader().getResource("com/ibm/media/codec/audio/dvi/JavaEncoder.class").toString();
			jmfLoader = new URLClassLoader(new URL[] { new URL(url.substring(0, url.indexOf("!/") + 2)) }, DVICodec.class.getClassLoader()) {
				@Override
				protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
					// Names starting with "java" (javax.media included) and classes absent from
					// that jar go to the parent. Everything else comes child-first from the jar,
					// reusing an already loaded class.
					if (name.startsWith("java") || findResource(name.replace('.', '/') + ".class") == null) {
						return super.loadClass(name, resolve);
					}
					Class<?> c = findLoadedClass(name);
					return c != null ? c : findClass(name);
				}
			};
		}
		return jmfLoader;
	}

	/** JMF のままの DVI コーデックを外し、代わりに登録する */
	public static void register() {
		for (DVICodec c : new DVICodec[] { new Encoder(), new Decoder() }) {
			PlugInManager.removePlugIn(c.codec.getClass().getName(), PlugInManager.CODEC);
			PlugInManager.addPlugIn(c.getClass().getName(), c.getSupportedInputFormats(), c.getSupportedOutputFormats(null), PlugInManager.CODEC);
		}
	}

	public Format[] getSupportedInputFormats() {
		return codec.getSupportedInputFormats();
	}

	public Format[] getSupportedOutputFormats(Format input) {
		return codec.getSupportedOutputFormats(input);
	}

	public int process(Buffer input, Buffer output) {
		return codec.process(input, output);
	}

	public Format setInputFormat(Format format) {
		return codec.setInputFormat(format);
	}

	public Format setOutputFormat(Format format) {
		return codec.setOutputFormat(format);
	}

	public String getName() {
		return codec.getName();
	}

	public void open() throws ResourceUnavailableException {
		codec.open();
	}

	public void close() {
		codec.close();
	}

	public void reset() {
		codec.reset();
	}

	public Object[] getControls() {
		return codec.getControls();
	}

	public Object getControl(String type) {
		return codec.getControl(type);
	}
}
