/*
 * Narrows the DirectShow capture formats reported by the parent data source to a fixed set of
 * frame sizes. The first call queries the parent, keeps matching sizes, sorts them widest first
 * and caches the array that every later call returns.
 */
package jp.brisalor.cam.jmf.media.protocol.directshow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.media.Format;
import javax.media.MediaLocator;

import org.jitsi.impl.neomedia.codec.video.AVFrameFormat;

public class DataSource extends org.jitsi.impl.neomedia.jmfext.media.protocol.directshow.DataSource {
  private Format[] supportedFormats;
  // accepted frame sizes: width -> height
  private static final HashMap<Integer, Integer> CameraAspectRates = new HashMap<>();

  static {
    CameraAspectRates.put(176, 144);
    CameraAspectRates.put(240, 176);
    CameraAspectRates.put(320, 240);
    CameraAspectRates.put(640, 480);
    CameraAspectRates.put(1280, 720);
    CameraAspectRates.put(1920, 1080);
  }

  public DataSource() {
    this(null);
  }

  public DataSource(MediaLocator loc) {
	super(loc);
  }

  @Override
  protected Format[] getSupportedFormats(int streamIndex) {
	if (supportedFormats != null)
	  return supportedFormats;
    Format[] formatArray = super.getSupportedFormats(streamIndex);
	ArrayList<AVFrameFormat> formats = new ArrayList<AVFrameFormat>();
	// keep only formats whose size matches one of the accepted frame sizes
	for (Format format : Arrays.asList(formatArray)) {
	  // Any parent format that is not an AVFrameFormat would throw ClassCastException here.
	  AVFrameFormat videoFormat = ((AVFrameFormat) format);
      int width = videoFormat.getSize().width;
	  // For example, 800x600 is dropped because 800 is not a key in the table.
	  if (width == 0 || !CameraAspectRates.containsKey(width))
	    continue;
	  int height = CameraAspectRates.get(width);
	  // For example, 640x360 passes the width check but is dropped because the table pairs 640
	  // with 480.
	  if (height != videoFormat.getSize().height)
		continue;
      formats.add(videoFormat);
	}
	// widest first, then by ascending pixel format
	Collections.sort(formats, new Comparator<AVFrameFormat>() {
	  @Override
	  public int compare(AVFrameFormat f1, AVFrameFormat f2) {
	    // Comparing 640 against 1920 gives a positive value, so 1920 sorts first.
	    int ret = f2.getSize().width - f1.getSize().width;
	    if (ret == 0)
		  ret = f1.getPixFmt() - f2.getPixFmt();
	    return ret;
      }
	});
	supportedFormats = formats.toArray(new Format[0]);
	return supportedFormats;
  }

}
