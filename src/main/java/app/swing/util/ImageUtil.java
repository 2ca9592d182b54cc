/*
 * Image helpers that load files into BufferedImages, scale them by width, by percentage or to an
 * exact size, round corners, grey them out, copy them, and write images or painted components to
 * PNG or JPEG files. The percent form of getBufferedImage is what getBufferedImageAdjust uses to
 * shrink images taller than 80% of the screen. That method and calucWindowDimension share a lazily
 * cached screen size.
 */
package app.swing.util;

import app.common.ErrorHandler;
import app.util.logging.LoggerMan;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.color.ColorSpace;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ImageUtil {
	/**
	 * Read from the Toolkit the first time it is needed and then reused, so later changes to the
	 * screen are not seen.
	 */
	private static Dimension screenSize;

	public static BufferedImage getBufferedImage(String imagePath) {
		try {
			File f = new File(imagePath);
			// Returns null for a missing file, and also after an IOException once
			// ErrorHandler.dispose has handled it.
			if (!f.exists()) return null;
			return ImageIO.read(f);
		} catch (IOException e) {
			ErrorHandler.dispose(e);
		}
		return null;
	}

	public static BufferedImage getBufferedImage(BufferedImage srcImg, String widthOrScale) {
		return getBufferedImage(srcImg, widthOrScale, null);
	}

	public static BufferedImage getBufferedImage(String imagePath, String widthOrScale, Component comp) {
		Image icon = new ImageIcon(imagePath).getImage();
		return getBufferedImage(icon, widthOrScale, comp);
	}

	/**
	 * 
	 * @param img
	 * @param widthOrScale
	 * @param comp
	 * @return
	 */
	public static BufferedImage getBufferedImage(Image img, String widthOrScale, Component comp) {
		Image convImage = null;

		// 拡縮率指定
		if (widthOrScale.endsWith("%")) {
			int scale = Integer.parseInt(widthOrScale.replace("%", ""));
			convImage = img.getScaledInstance(img.getWidth(null) * scale / 100, -1, Image.SCALE_SMOOTH);

			// 幅指定
		} else {
			int width = Integer.parseInt(widthOrScale);
			convImage = img.getScaledInstance(width, -1, Image.SCALE_SMOOTH);
		}

		// With a component, the call blocks until the scaled and source images have loaded,
		// ignoring interrupts. Without one, nothing waits, and the result is sized from whatever
		// the scaled image reports at that moment.
		if (comp != null) {
			MediaTracker tracker = new MediaTracker(comp);
			tracker.addImage(convImage, 1);
			try {
				tracker.waitForAll();
			} catch (InterruptedException e1) {
			}
			MediaTracker mt = new MediaTracker(comp);
			mt.addImage(img, 0);
			try {
				mt.waitForID(0);
			} catch (InterruptedException e) {
			}
		}

		// TYPE_3BYTE_BGR has no alpha channel, so transparent areas of the source come out in the
		// buffer's initial black.
		BufferedImage bimg = new BufferedImage(convImage.getWidth(null), convImage.getHeight(null),
				BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = bimg.createGraphics();
		g.drawImage(convImage, 0, 0, null);

		return bimg;

	}

	/**
	 * Scales to an exact width and height, so the aspect ratio can change. A component is required
	 * here because it is handed straight to MediaTracker.
	 */
	public static BufferedImage getBufferedImage(Image img, int width, int height, Component comp) {
		Image convImage = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);

		MediaTracker tracker = new MediaTracker(comp);
		tracker.addImage(convImage, 1);
		try {
			tracker.waitForAll();
		} catch (InterruptedException e1) {
		}
		MediaTracker mt = new MediaTracker(comp);
		mt.addImage(img, 0);
		try {
			mt.waitForID(0);
		} catch (InterruptedException e) {
		}
		BufferedImage bimg = new BufferedImage(convImage.getWidth(null), convImage.getHeight(null),
				BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = bimg.createGraphics();
		g.drawImage(convImage, 0, 0, null);
		return bimg;

	}

	/**
	 * 角を丸めた画像を作成する
	 * 
	 * @param image
	 * @param cornerRadius
	 * @return
	 */
	public static BufferedImage createRoundedCorner(BufferedImage image, int cornerRadius) {
		int w = image.getWidth();
		int h = image.getHeight();
		BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = output.createGraphics();

		// 角丸のマスクをアンチエイリアス付きで描く
		g2.setComposite(AlphaComposite.Src);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.fill(new RoundRectangle2D.Float(0, 0, w, h, cornerRadius, cornerRadius));

		// draw image
		g2.setComposite(AlphaComposite.SrcAtop);
		g2.drawImage(image, 0, 0, null);

		g2.dispose();

		return output;
	}

	/**
	 * Image の脱色
	 * 
	 * @param img
	 * @return
	 */
	public static BufferedImage createDisabledImage(BufferedImage img) {
		// The image is first redrawn into ARGB so ColorConvertOp receives a known pixel type
		// before the conversion to grey.
		BufferedImage source = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics g = source.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();

		ColorConvertOp colorConvert = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
		BufferedImage destination = colorConvert.filter(source, null);
		return destination;
	}

	public static BufferedImage getCopy(BufferedImage in) {
		BufferedImage temp = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = temp.createGraphics();
		g2d.drawImage(in, null, 0, 0);
		return temp;
	}

	/**
	 * 大きい画像を縮小する
	 * 
	 * @param srcImg
	 *            : 元画像
	 * @return
	 */
	public static BufferedImage getScaledImageForJComponent(final Image srcImg, int w, int h) {
		// Draws the source stretched to exactly w×h with bilinear interpolation, so the aspect
		// ratio is not kept.
		BufferedImage resizedImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = resizedImg.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.drawImage(srcImg, 0, 0, w, h, null);
		g2.dispose();
		return resizedImg;
	}

	/**
	 * 画面の高さの80%を超える画像を縮小したものを取得する
	 * 
	 * @param imagePath
	 * @return
	 */
	public static ImageIcon getBufferedImageAdjust(String imagePath, Component comp) {
		if (screenSize == null) {
			screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		}

		ImageIcon image = new ImageIcon(imagePath);
		int imageH = image.getIconHeight();
		image.getIconWidth();
		int scale = 100;
		// Example: screen height 1080 and image height 1500. Since 1500 > 864, scale =
		// (int)(1080/1500 × 80) = 57, giving "57%" and a height of about 855. Images at or under
		// 80% keep "100%".
		if (imageH > screenSize.getHeight() * 0.8) {
			scale = (int) (((double) screenSize.getHeight() / imageH) * 80);
		}

		image.setImage(getBufferedImage(image.getImage(), (scale + "%"), comp));
		return image;
	}

	public static void calucWindowDimension(Window window, ImageIcon image) {
		if (screenSize == null) {
			screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		}
		int imageH = image.getIconHeight();
		int imageW = image.getIconWidth();
		// 画面サイズ計算 最低サイズ & 実寸の30%UP
		double frameW = Math.max(900, imageW * 1.3);
		double frameH = Math.max(700, imageH * 1.3);
		if (frameW >= screenSize.getWidth()) {
			frameW = screenSize.getWidth() * 0.9;
		}
		if (frameH >= screenSize.getHeight()) {
			frameH = screenSize.getHeight() * 0.9;
		}
		window.setPreferredSize(new Dimension((int) frameW, (int) frameH));

	}

	public static void writePng(BufferedImage im, String path, boolean deleteOnExit) {
		try {
			File sfile = new File(path);
			if (deleteOnExit) {
				// JVM 終了時にファイルを削除する
				sfile.deleteOnExit();
			}
			ImageIO.write(im, "png", sfile);
			LoggerMan.getLogger().config("Save:" + sfile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void writeJpeg(BufferedImage im, String path) {
		try {
			File sfile = new File(path);
			ImageIO.write(im, "jpeg", sfile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static int getWidth(String imagePath) {
		Image icon = new ImageIcon(imagePath).getImage();
		int width = icon.getWidth(null);
		return width;
	}

	/**
	 * JComponent を書き出す
	 * <p>
	 * 注意：HTMLのレイアウトは合わないので事前にレイアウトを合わせる必要あり
	 * 
	 * @param comp
	 * @param path
	 */
	public static void writeComponent(Component comp, String path) {
		try {
			int w = comp.getWidth();
			int h = comp.getHeight();
			// The image takes the component's current width and height, so the component must be
			// laid out first. TYPE_INT_RGB with JPEG output means no transparency.
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = image.createGraphics();
			comp.paint(g2);
			g2.dispose();
			ImageIO.write(image, "jpeg", new File(path));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	public static boolean isImageFile(String name) {
		// The test is case-insensitive on the final extension only: "photo.PNG" matches,
		// "a.png.txt" does not.
		return name != null && name.toLowerCase().matches(".*\\.(jpg|jpeg|gif|png)");
	}
}
