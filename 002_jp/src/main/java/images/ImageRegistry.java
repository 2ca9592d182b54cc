package images;

import app.swing.util.ImageUtil;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;

import jp.brisalor.cam.util.RuntimeUtil;

public class ImageRegistry
{
    public static String LOADING_NAME = "loading.gif";
    /**
     * Holds both plain resource names and the composite keys built in getImageIconFromPath.
     */
    private static HashMap images = new HashMap();

    static public void removeCache(String name)
    {
	if (images.containsKey(name)) {
	    images.remove(name);
	}
    }

    static public void removeCacheStartWith(String start)
    {
	// Removing through the iterator keeps the loop from throwing ConcurrentModificationException.
	for (Iterator i = images.keySet().iterator(); i.hasNext();) {
	    String entry = (String) i.next();
	    if (entry.startsWith(start)) {
		i.remove();
	    }
	}
    }

    static public Image getImage(String name)
    {
	return getImageIcon(name).getImage();
    }

    static public ImageIcon getImageIcon(String name)
    {
	ImageIcon image = (ImageIcon) images.get(name);
	if (image != null) {
	    return image;
	}
	// The name resolves relative to this class's package unless it starts with "/".
	image = new ImageIcon(ImageRegistry.class.getResource(name));
	images.put(name, image);
	return image;
    }

    static public ImageIcon getImageIconFromPath(String name)
    {
	return getImageIconFromPath(name, 0, 0, true);
    }

    static public ImageIcon getImageIconFromPath(String name, int width, int height, boolean enable)
    {
	// One entry per size and state, e.g. "a.png_16*16_false"; the defaults give "a.png_0*0_true".
	String key = String.format("%s_%d*%d_%s", name, width, height, enable);
	ImageIcon image = (ImageIcon) images.get(key);
	if (image != null) {
	    return image;
	}

	BufferedImage imageBuff = ImageUtil.getBufferedImage(name);
	// A failed load is not cached, so a later call tries again.
	if (imageBuff == null) {
	    return null;
	}

	// A width of 0 keeps the original size, and height is then ignored.
	if (width != 0) {
	    imageBuff = ImageUtil.getScaledImageForJComponent(imageBuff, width, height);
	}

	// Disabling works on the already scaled image.
	if (!enable) {
	    imageBuff = ImageUtil.createDisabledImage(imageBuff);
	}

	image = new ImageIcon(imageBuff);
	images.put(key, image);
	return image;
    }

    static public String getImageTag(File f)
    {
	return getImageTag(f, "");
    }

    static public String getImageTag(File f, String alt)
    {
	String imageuri = "<img src='" + f.toURI() + "' border='0' alt='" + alt + "'>";
	return imageuri;
    }

    static public String getImageLinkTag(String s, String id, String alt)
    {
	return getImageLinkTag(new File(s), id, alt);
    }

    static public String getImageLinkTag(File f, String id, String alt)
    {
	String imageuri = "<a href='" + id + "'><img src='" + f.toURI() + "' border='0' alt='" + alt + "'></a>";
	return imageuri;
    }

    static public String getOpenImageTag(String name, String id)
    {
	// In server mode this and the next two tag builders return an empty string.
	if (RuntimeUtil.isRunningServerMode()) {
	    return "";
	}
	String imageuri = "<img src='" + getImageUri(name) + "' border='0' title='" + id + "'>";
	return imageuri;
    }

    static public String getImageTag(String name)
    {
	if (RuntimeUtil.isRunningServerMode()) {
	    return "";
	}
	String imageuri = "<img src='" + getImageUri(name) + "' border='0'>";
	return imageuri;
    }

    static public String getImageTagWithId(String name, String id)
    {
	if (RuntimeUtil.isRunningServerMode()) {
	    return "";
	}
	String imageuri = "<img src='" + getImageUri(name) + "' border='0' id=\"" + id + "_" + name + "\">";
	return imageuri;
    }

    static public String getImageTag(String name, String alt)
    {
	String imageuri = "<img src='" + getImageUri(name) + "' alt='" + alt + "'>";
	return imageuri;
    }

    static public String getImageUri(String name)
    {
	String s = ImageRegistry.class.getResource(name).toString();
	return s;
    }

    static public void main(String[] args)
    {
	System.out.println(getImageTag("file:/C:/apps/ChatAndMessenger/temp/capture/cap_144614.jpg"));

    }
}
