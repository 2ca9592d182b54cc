/*
 * Converts LTI-Civil capture frames into Java2D images, and Java2D images back into packed BGR
 * byte arrays. toBufferedImage places the frame's byte array inside a BufferedImage whose band
 * offsets read the stored B,G,R(,A) order as sRGB. getScaledImage area-averages any BufferedImage
 * onto an RGB canvas and reads it back pixel by pixel as BGR, so a captured frame can be passed
 * through both to get a resized BGR buffer.
 */
package jp.brisalor.cam.jmf.media.protocol.civil;

import com.lti.civil.Image;
import com.lti.civil.VideoFormat;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * LTI-Civilまわりの、不便な部分をカバーするユーティリティです。
 */
public class CivilUtil {
	/**
	 * Format type 1 is read as 3 bytes per pixel and type 2 as 4 bytes with alpha; any other type
	 * throws IllegalArgumentException. Rows must be tightly packed, with at least w*h*3 or w*h*4
	 * bytes.
	 */
	public static BufferedImage toBufferedImage(Image image){
		VideoFormat format = image.getFormat();
		final int w = format.getWidth();
		final int h = format.getHeight();
		byte[] bytes = image.getBytes();
		// --- BGR(A)順のバイト列をsRGBのBufferedImageとして包む
		if (format.getFormatType() == 1){
			DataBufferByte buf = new DataBufferByte(new byte[][]{bytes} , bytes.length);
			// Offsets {2,1,0} take red from byte 2 and blue from byte 0, so stored B,G,R reads as
			// R,G,B; a stride of w*3 means 1920 bytes per row at w=640.
			ComponentSampleModel sm = new ComponentSampleModel(DataBuffer.TYPE_BYTE, w, h, 3, w * 3, new int[]{2,1,0});
			WritableRaster r = Raster.createWritableRaster(sm, buf, new Point(0,0));
			ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			int[] nBits = new int[]{8,8,8};
			ColorModel colorModel = new ComponentColorModel(cs, nBits, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
			BufferedImage bi = new BufferedImage(colorModel, r, false, null);
			return bi;
		}
		else if (format.getFormatType() == 2){
			DataBufferByte buf = new DataBufferByte(new byte[][]{bytes} , bytes.length);
			// Alpha is taken from byte 3 and is not premultiplied.
			ComponentSampleModel sm = new ComponentSampleModel(DataBuffer.TYPE_BYTE, w, h, 4, w * 4, new int[]{2,1,0,3});
			WritableRaster r = Raster.createWritableRaster(sm, buf, new Point(0,0));
			ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			int[] nBits = new int[]{8,8,8,8};
			ColorModel colorModel = new ComponentColorModel(cs, nBits, true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
			BufferedImage bi = new BufferedImage(colorModel, r, false, null);
			return bi;
		}
		else throw new IllegalArgumentException();
	}
	
	
	/**
	 * 画像を拡大・縮小を加え、24bit BGRバイト列で返します。
	 * @param src サイズを変更したい画像をBufferedImageとして
	 * @param w リサイズ後の幅
	 * @param h リサイズ後の高さ
	 * @return BGRの順に8bitずつが、リサイズ後の画像の行ごとに並んだバイト列
	 */
	public static byte[] getScaledImage(BufferedImage src , int w , int h){
		// --- ８ビットBGRで扱うため
		BufferedImage thumb = new BufferedImage(w , h , BufferedImage.TYPE_INT_RGB);
		Graphics g = thumb.getGraphics();
		java.awt.Image scaled = src.getScaledInstance(w, h, java.awt.Image.SCALE_AREA_AVERAGING);
		g.drawImage(scaled , 0 , 0 , w , h , null);
		// Three bytes per pixel, e.g. 160x120 gives 57600 bytes, filled row by row.
		byte[] bytes = new byte[w * h * 3];
		WritableRaster raster = thumb.getRaster();
		int[] pixelArray = new int[4];
		int off = 0;
		for (int y = 0; y < h;++y){
			for (int x = 0; x < w;++x){
				// Raster bands come back as R,G,B in indices 0 to 2, so they are written reversed.
				raster.getPixel(x, y, pixelArray);
				bytes[off++] = (byte)pixelArray[2];	// B
				bytes[off++] = (byte)pixelArray[1];	// G
				bytes[off++] = (byte)pixelArray[0];	// R
			}
		}
		return bytes;
	}
	
}
