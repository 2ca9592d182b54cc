/*
 * Captures the screen as a pull-based video device. createStream builds an ImageStream and keeps
 * it in the static imgStream, so the capture rectangle can be changed from outside while
 * streaming. The device offers a single 32-bit RGB int-array format. Each read grabs the area with
 * a Robot, scales it to the format size and hands the pixel array to the buffer. start must run
 * before any read, because it creates the Robot that doRead uses.
 */
package jp.brisalor.cam.jmf.media.protocol.imgstreaming;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.Control;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

import org.jitsi.impl.neomedia.imgstreaming.ImgStreamingUtils;
import org.jitsi.impl.neomedia.jmfext.media.protocol.AbstractPullBufferStream;
import org.jitsi.impl.neomedia.jmfext.media.protocol.AbstractVideoPullBufferCaptureDevice;
import org.jitsi.impl.neomedia.jmfext.media.protocol.AbstractVideoPullBufferStream;

/**
 * 画面（デスクトップ）キャプチャの DataSource。libjitsi の imgstreaming デバイス（imgstreaming:画面番号）
 * の代わりに読み込まれ、RGB（int 配列、サイズは設定されたもの）のフォーマットだけを扱い、指定された矩形を切り出して送る。
 * （ARGB では JPEG に符号化できない）
 */
public class DataSource extends AbstractVideoPullBufferCaptureDevice {

	/** 最後に生成したキャプチャストリーム（キャプチャ範囲の変更用） */
	public static ImageStream imgStream;

	/**
	 * Built on the first call and then returned for every streamIndex.
	 */
	private Format[] supportedFormats = null;

	public DataSource() {
		this(null);
	}

	public DataSource(MediaLocator locator) {
		super(locator);
	}

	@Override
	protected AbstractPullBufferStream<?> createStream(int streamIndex, FormatControl formatControl) {
		// Each new stream replaces imgStream, so only the newest stream receives setRectangle
		// calls made through it.
		imgStream = new ImageStream(this, formatControl);
		return imgStream;
	}

	@Override
	protected Format[] getSupportedFormats(int streamIndex) {
		if (supportedFormats != null) return supportedFormats;

		// The masks pick red, green and blue out of each int, matching TYPE_INT_RGB. Size and
		// frame rate are NOT_SPECIFIED, so a size chosen later is accepted.
		supportedFormats = new Format[] { new RGBFormat(null, Format.NOT_SPECIFIED, Format.intArray, Format.NOT_SPECIFIED, 32, 0xFF0000, 0xFF00, 0xFF) };
		return supportedFormats;
	}

	/** FMJ はプロセッサのコントロールを javax.media.Control として扱うため、それ以外は出さない */
	@Override
	public Object[] getControls() {
		Vector<Object> controls = new Vector<Object>();
		for (Object c : super.getControls()) {
			if (c instanceof Control) controls.add(c);
		}
		return controls.toArray();
	}

	@Override
	protected Format setFormat(int streamIndex, Format oldValue, Format newValue) {
		// Any requested format is accepted unchanged.
		return newValue;
	}

	/**
	 * 画面の矩形（未指定なら画面全体）をフォーマットのサイズに縮小して RGB の int 配列（1 画素 1 要素）で返すストリーム。
	 */
	public static class ImageStream extends AbstractVideoPullBufferStream<DataSource> {
		private Robot robot;
		private Rectangle rectangle;
		private long seqNo = 0;

		ImageStream(DataSource dataSource, FormatControl formatControl) {
			super(dataSource, formatControl);
		}

		/** キャプチャする画面上の範囲。null で画面全体 */
		public void setRectangle(Rectangle rectangle) {
			this.rectangle = rectangle;
		}

		@Override
		protected Format doSetFormat(Format format) {
			return format;
		}

		@Override
		public void start() throws IOException {
			try {
				// The Robot is created here rather than in the constructor, and an AWTException
				// makes start fail as an IOException.
				robot = new Robot();
			} catch (AWTException e) {
				throw new IOException(e);
			}
			super.start();
		}

		@Override
		protected void doRead(Buffer buffer) throws IOException {
			Format format = buffer.getFormat();
			if (format == null) {
				format = getFormat();
				buffer.setFormat(format);
			}
			// The field is copied once, so a setRectangle during this read does not change the
			// area partway through the frame.
			Rectangle area = rectangle;
			if (area == null) {
				area = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
			}
			// With no size in the format, the frame keeps the capture size: a full 1920x1080
			// screen stays 1920x1080.
			Dimension size = ((VideoFormat) format).getSize();
			if (size == null) {
				size = area.getSize();
			}
			BufferedImage image = robot.createScreenCapture(area);
			image = ImgStreamingUtils.getScaledImage(image, size.width, size.height, BufferedImage.TYPE_INT_RGB);

			// The scaled image's own int array is used, one element per pixel, so a 640x480 frame
			// has length 307200.
			buffer.setData(((DataBufferInt) image.getRaster().getDataBuffer()).getData());
			buffer.setOffset(0);
			buffer.setLength(size.width * size.height);
			buffer.setHeader(null);
			buffer.setTimeStamp(System.nanoTime());
			buffer.setSequenceNumber(seqNo++);
			buffer.setFlags(Buffer.FLAG_SYSTEM_TIME | Buffer.FLAG_LIVE_DATA);
		}
	}
}
