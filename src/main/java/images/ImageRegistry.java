/*
 * Keeps Swing ImageIcon objects in one static map and builds HTML img and anchor tags that point
 * at local files or at resources found next to this class. getImageIcon and getImageIconFromPath
 * look in the map first and store each icon they build, while removeCache and removeCacheStartWith
 * drop entries so the next lookup loads the image again. getImageNames lists image files in the
 * images package, reading the jar when this class comes from one and otherwise scanning the images
 * directories on the class path.
 */
package images;

import app.swing.util.ImageUtil;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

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
	// Goes through getImageIcon, so this shares its cache entry and its lookup by resource name.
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
	// Plain names and composite keys share the map, so "a.png" and "a.png_0*0_true" can both be
	// cached; removeCacheStartWith("a.png") clears both.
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
	// File.toURI yields an absolute file URI, so the src works wherever the HTML is shown; alt
	// goes in as given.
	String imageuri = "<img src='" + f.toURI() + "' border='0' alt='" + alt + "'>";
	return imageuri;
    }

    static public String getImageLinkTag(String s, String id, String alt)
    {
	// A relative path becomes absolute against the working directory when toURI is called.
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
	// The id ends up in the title attribute, while the image is resolved as a resource beside this
	// class.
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
	// The element id joins id and name, so id "x" with "a.png" gives id="x_a.png".
	String imageuri = "<img src='" + getImageUri(name) + "' border='0' id=\"" + id + "_" + name + "\">";
	return imageuri;
    }

    static public String getImageTag(String name, String alt)
    {
	// Unlike the three builders above, this one has no server-mode check and no border attribute.
	String imageuri = "<img src='" + getImageUri(name) + "' alt='" + alt + "'>";
	return imageuri;
    }

    /** jar に同梱した画像の img タグ（サーバーモードでも返す） */
    static public String getBundleImageTag(String name)
    {
	return "<img src='" + getImageUri(name) + "' border='0'>";
    }

    /** id へのリンク付きの同梱画像タグ。クリックされた img の src で画像を判別できる */
    static public String getBundleImageTag(String name, String id)
    {
	return "<a href='" + id + "'>" + getBundleImageTag(name) + "</a>";
    }

    /** images パッケージにある、prefix で始まる画像ファイル名の一覧（名前順） */
    static public List<String> getImageNames(String prefix)
    {
	List<String> names = new ArrayList<String>();
	try {
	    // The URL of this class's own file shows whether the classes come from a jar or from a
	    // directory.
	    URL url = ImageRegistry.class.getResource("ImageRegistry.class");
	    if ("jar".equals(url.getProtocol())) {
		JarURLConnection con = (JarURLConnection) url.openConnection();
		con.setUseCaches(false); // close してもクラスローダの jar に影響しないよう
		try (JarFile jar = con.getJarFile()) {
		    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
			String entry = e.nextElement().getName();
			// 7 is the length of "images/", so "images/a.png" is kept as "a.png" while
			// "images/icons/a.png" is skipped because a slash follows the prefix.
			if (entry.startsWith("images/" + prefix) && entry.indexOf('/', 7) == -1) {
			    names.add(entry.substring(7));
			}
		    }
		}
	    } else {
		// クラスと画像が別のディレクトリにある場合も拾うため、images ディレクトリを全て見る
		for (Enumeration<URL> dirs = ImageRegistry.class.getClassLoader().getResources("images"); dirs.hasMoreElements();) {
		    URL dir = dirs.nextElement();
		    // Only directories on the local file system can be listed with File.
		    if (!"file".equals(dir.getProtocol())) continue;
		    String[] files = new File(dir.toURI()).list();
		    for (int i = 0; files != null && i < files.length; i++) {
			// The contains check stops a file name found in two images directories from being
			// added twice.
			if (files[i].startsWith(prefix) && !names.contains(files[i])) {
			    names.add(files[i]);
			}
		    }
		}
	    }
	} catch (Exception e) {
	    // On any error the names gathered so far are still sorted and returned.
	    e.printStackTrace();
	}
	// Names are put in plain String order, so uppercase letters sort before lowercase ones.
	Collections.sort(names);
	return names;
    }

    static public String getImageUri(String name)
    {
	String s = ImageRegistry.class.getResource(name).toString();
	return s;
    }

    static public void main(String[] args)
    {
	// Passes a full file URI as a resource name to getImageTag(String), whose output also depends
	// on server mode.
	System.out.println(getImageTag("file:/C:/apps/ChatAndMessenger/temp/capture/cap_144614.jpg"));

    }
}
