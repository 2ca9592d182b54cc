/*
 * JMF helper routines for setting up players, processors and capture formats. blockingCall moves a
 * player to Realized, or a processor to Configured, and waits on a shared flag array.
 * realizeAndStartProcessor chains configure, per-track format choice, realize and start through
 * controller events. setFormat picks capture formats. Both format paths go through configureFormat
 * and the matches methods, which take '|'-separated candidate encodings and sizes. The other
 * methods set JPEG quality, log formats and devices, or find and register a capture device.
 */
package jp.brisalor.cam.jmf.rtp.custom;

import app.util.StringUtil;

import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;

import javax.media.CannotRealizeException;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Codec;
import javax.media.ConfigureCompleteEvent;
import javax.media.Control;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Format;
import javax.media.Manager;
import javax.media.Owned;
import javax.media.Player;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.control.FormatControl;
import javax.media.control.QualityControl;
import javax.media.control.TrackControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.DataSource;

import jp.brisalor.cam.jmf.rtp.MediaVideo;

public class PlayerUtil {
	private static final java.util.logging.Logger logger = java.util.logging.Logger
			.getLogger(PlayerUtil.class.getName());

	/**
	 * A state other than Player.Realized or Processor.Configured requests no transition, so the
	 * wait ends only if the listener sets sync[0] anyway. Configured requires p to be a Processor,
	 * because of the cast.
	 */
	public static void blockingCall(Player p, int state)
			throws CannotRealizeException {
		logger.config("blockingCall - start");
		// The wait below ends only once sync[0] is true. If sync[1] is still false at that point,
		// the method throws CannotRealizeException.
		final boolean[] sync = new boolean[2];
		sync[0] = false;
		sync[1] = false;
		ControllerListener cl = new CtrAdaptor(sync, state);
		p.addControllerListener(cl);
		if (state == Player.Realized) {
			p.realize();
		} else
			if (state == Processor.Configured) {
			((Processor) p).configure();
		}
		synchronized (sync) {
			while (!sync[0]) {
				try {
					// An interrupt is swallowed and the loop waits again, so this call cannot be
					// cancelled by interrupting its thread.
					sync.wait();
				} catch (java.lang.InterruptedException e) {
				}
			}
		}
		// The listener is removed after the wait, so later events no longer touch the flag array.
		p.removeControllerListener(cl);
		logger.config("blockingCall - end");
		if (!sync[1]) {
			throw new CannotRealizeException();
		}
	}

	public static Processor createProcessor(DataSource source,
			ControllerListener listener, final String enc, final String size)
			throws Exception {
		Processor processor = Manager.createProcessor(source);
		realizeAndStartProcessor(processor, listener, enc, size);
		return processor;
	}

	/**
	 * Returns right after configure(). Realize and start happen later on the controller's event
	 * thread. The caller's listener is added after the internal one and sees the same events.
	 */
	public static void realizeAndStartProcessor(final Processor processor,
			ControllerListener listener, final String enc, final String size)
			throws Exception {
		processor.addControllerListener(new ControllerListener() {
			public void controllerUpdate(ControllerEvent event) {
				if (event instanceof ConfigureCompleteEvent) {

					TrackControl[] tracks = processor.getTrackControls();
					for (int i = 0; i < tracks.length; i++) {
						Format defaultFormat = tracks[i].getFormat();
						Format[] supportedFormats = tracks[i]
								.getSupportedFormats();
						Format fmt = configureFormat("rcv", enc, size,
								defaultFormat, supportedFormats);
						// A null match leaves that track on its current format.
						if (fmt != null) {
							tracks[i].setFormat(fmt);
						}
					}
					// A null content descriptor makes the processor render its output instead of
					// producing an output data stream.
					processor.setContentDescriptor(null);
					processor.realize();
				} else if (event instanceof RealizeCompleteEvent) {
					logger.config("RealizeCompleteEvent");
					processor.start();
				}
			}
		});
		if (listener != null) {
			processor.addControllerListener(listener);
		}
		processor.configure();
	}

	public static void setDefaultVideoFormat(DataSource source,
			String formatStr) {
		setFormat(source, MediaVideo.encStr, formatStr);
	}

	public static void setFormat(DataSource source, String enc, String size) {
		// The source must be a CaptureDevice, or the cast throws ClassCastException. Null control
		// entries are skipped.
		FormatControl[] formatControls = ((javax.media.protocol.CaptureDevice) source)
				.getFormatControls();
		if (formatControls == null || formatControls.length == 0) {
			return;
		}
		for (int i = 0; i < formatControls.length; i++) {
			if (formatControls[i] != null) {

				Format defaultFormat = formatControls[i].getFormat();
				Format[] supportedFormats = formatControls[i]
						.getSupportedFormats();
				Format fmt = configureFormat("send", enc, size, defaultFormat,
						supportedFormats);
				if (fmt != null) {
					formatControls[i].setFormat(fmt);
				}
			}
		}
	}

	private static Format configureFormat(String type, String enc,
			String size, Format defaultFormat, Format[] supportedFormats) {
		// With no supported list, the method returns null, so the caller keeps the current format.
		if (supportedFormats == null) {
			logger.info("××× サポートフォーマットがありません");
			return null;
		}
		if (logger.isLoggable(Level.CONFIG)) {
			logger.config(type + " - defaultFormat = "
					+ defaultFormat.toString());
			logger.config(type + " - requestFormat = " + enc + " , " + size);
		}

		Format mmf = PlayerUtil.matches(enc, size, defaultFormat,
				supportedFormats);
		if (logger.isLoggable(Level.CONFIG)) {
			logger.config(type + " - ★ マッチしたフォーマット = " + mmf);
		}
		return mmf;
	}

	/**
	 * Tries the default format first. Otherwise it searches a copy of the supported list, with
	 * formats sharing the default's encoding moved to the front. For example, with default
	 * encoding jpeg and supported [rgb A, jpeg B], B is checked before A. When supporteds is null,
	 * the default is returned even though it did not match.
	 */
	public static Format matches(String enc, String size, final Format defaultFormat,
			Format[] supporteds) {
		Format format = matches(enc, size, defaultFormat);
		if (format != null) {
			return format;
		}

		if (supporteds == null) {
			return defaultFormat;
		}
		// Sorting a clone leaves the caller's array in its original order.
		Format[] formats = (Format[]) supporteds.clone();
		// Arrays.sort on objects is stable, and this comparator returns 0 within each group, so
		// the original order holds inside each group.
		java.util.Arrays.sort(formats, new java.util.Comparator() {
			public int compare(Object o1, Object o2) {

				Format format0 = (Format) o1;
				Format format1 = (Format) o2;

				String enc0 = format0.getEncoding();
				String enc1 = format1.getEncoding();
				String def = defaultFormat.getEncoding();

				if (enc0.equals(enc1)) {
					return 0;
				}

				if (enc0.equals(def) && !enc1.equals(def)) {
					return -1;
				} else
					if (!enc0.equals(def) && enc1.equals(def)) {
					return 1;
				}

				return 0;
			}
		});
		for (int i = 0; i < formats.length; i++) {
			format = matches(enc, size, formats[i]);
			if (format != null) {
				return format;
			}
		}
		return null;
	}

	public static Format matches(String enc, String size, Format supported) {
		if (supported == null) {
			return null;
		}
		// For example, enc "jpeg|rgb" and size "320x240|176x144" give two candidates each. A
		// format matches when its encoding equals a candidate encoding and its toString contains
		// any candidate size. A candidate encoding that StringUtil.isExist rejects skips the
		// encoding check. An empty size string splits to [""], and indexOf("") is 0, so any format
		// passes the size check.
		String[] encs = enc.split("\\|");
		String[] sizes = size.split("\\|");

		for (int i = 0; i < encs.length; i++) {
			if (StringUtil.isExist(encs[i])) {
				if (!supported.isSameEncoding(encs[i])) {
					continue;
				}
			}
			for (int j = 0; j < sizes.length; j++) {
				if (supported.toString().indexOf(sizes[j]) != -1) {
					return supported;
				}
			}
		}
		return null;
	}

	// use the jpeg quality control for the encoder...
	public static void setJPEGQuality(Player p, float val) {
		Control[] cs = p.getControls();
		QualityControl qc = null;
		VideoFormat jpegFmt = new VideoFormat(VideoFormat.JPEG);

		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof QualityControl && cs[i] instanceof Owned) {
				Object owner = ((Owned) cs[i]).getOwner();

				// Check to see if the owner is a Codec.
				// Then check for the output format.
				if (owner instanceof Codec) {
					Format[] fmts = ((Codec) owner)
							.getSupportedOutputFormats(null);
					for (int j = 0; j < fmts.length; j++) {
						if (fmts[j].matches(jpegFmt)) {
							qc = (QualityControl) cs[i];
							qc.setQuality(val);
							if (logger.isLoggable(Level.CONFIG)) {
								logger.config("■■■ Setting quality to " + val
										+ " on " + qc);
							}
							break;
						}
					}
				}
				if (qc != null) {
					break;
				}
			}
		}
	}

	/**
	 * Sorts the caller's array in place by toString. Each format is written on its own
	 * tab-indented line, with a newline added only when the text lacks one.
	 */
	public static String traceFormat(Format[] formats) {
		java.util.Arrays.sort(formats, new java.util.Comparator() {
			public int compare(Object o1, Object o2) {
				Format format0 = (Format) o1;
				Format format1 = (Format) o2;
				return format0.toString().compareTo(format1.toString());
			}
		});

		StringBuffer buff = new StringBuffer();
		for (int j = 0; j < formats.length; j++) {
			Format format = formats[j];
			String name = format.toString();
			buff.append("\t" + format.toString());
			if (!name.endsWith("\n")) {
				buff.append("\n");
			}
		}
		return buff.toString();
	}

	public static void traceVideoSize(java.awt.Component videoPanel) {
		logger.info("ビデオサイズ="
				+ videoPanel.getPreferredSize().getWidth() + "x"
				+ videoPanel.getPreferredSize().getHeight());
	}

	/**
	 * Looks the FormatControl up by interface name and logs its current format and its sorted
	 * supported formats.
	 */
	public static void debugPlayer(Player player) {
		FormatControl fc = (FormatControl) player
				.getControl("javax.media.control.FormatControl");
		Format f = fc.getFormat();
		logger.config("送信側優先フォーマット = " + f.toString());

		Format[] supportedf = fc.getSupportedFormats();
		logger.config("送信側サポートフォーマット\n" + PlayerUtil.traceFormat(supportedf)
				+ "\n----------------------");
	}

	public static void debugProcessor(Processor processor) {
		TrackControl[] tracks = processor.getTrackControls();

		for (int i = 0; i < tracks.length; i++) {
			Format f = tracks[i].getFormat();
			logger.config("送信側優先フォーマット = " + f.toString());
			TrackControl control = tracks[i];

			Format[] supportedf = control.getSupportedFormats();
			logger.config("送信側サポートフォーマット\n" + PlayerUtil.traceFormat(supportedf)
					+ "\n----------------------");

		}
	}

	public static void debugSearchCaptureDevice() {

		// Logs each registered device's name, its locator and only the first of its formats.
		Vector list = CaptureDeviceManager.getDeviceList(null);
		for (int i = 0; i < list.size(); i++) {
			CaptureDeviceInfo infoCaptureDevice = (CaptureDeviceInfo) list
					.get(i);

			logger.info(StringUtil
					.format("CaptureDeviceInfo: %s %s %s ", new Object[] { infoCaptureDevice
							.getName(), infoCaptureDevice.getLocator(),
							infoCaptureDevice.getFormats()[0] }));

		}
	}

	/**
	 * Search for Device
	 */
	public static CaptureDeviceInfo autoDetect() {
		// The first pass stops at the first registered device whose name starts with "vfw:".
		// devInfo keeps the last device examined, so the check below confirms the match.
		Vector list = CaptureDeviceManager.getDeviceList(null);
		CaptureDeviceInfo devInfo = null;
		System.out.println("i am in autodetect ");
		if (list != null) {
			System.out.println("i am in autodetect if condition . size is "
					+ list.size());
			for (int i = 0; i < list.size(); i++) {
				devInfo = (CaptureDeviceInfo) list.elementAt(i);
				String name = devInfo.getName();
				System.out.println("Device Name : " + name);
				if (name.startsWith("vfw:"))
					break;

			}
			if (devInfo != null && devInfo.getName().startsWith("vfw:"))
				return devInfo;
			else {
				// With no such device, driver indexes 0 to 9 are probed through the VFW classes,
				// and the first non-null detection is returned. An exception is printed and the
				// next index is tried.
				for (int i = 0; i < 10; i++) {
					try {
						String name = com.sun.media.protocol.vfw.VFWCapture
								.capGetDriverDescriptionName(i);
						if (null != name && name.length() > 1) {
							devInfo = com.sun.media.protocol.vfw.VFWSourceStream
									.autoDetect(i);
							if (devInfo == null)
								continue;
							return devInfo;

						}
					} catch (Exception ioEx) {
						ioEx.printStackTrace();
					}
				}
				return null;
			}
		} else {
			System.out.println("i am in autodetect else null");
			return null;
		}

	}

	public void registerDevice(CaptureDeviceInfo deviceInfo)
			throws IOException {
		// commit() saves the device registry with the new device and can throw IOException.
		CaptureDeviceManager.addDevice(deviceInfo);
		CaptureDeviceManager.commit();
	}

}
