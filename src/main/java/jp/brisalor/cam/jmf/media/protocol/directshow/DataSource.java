/*
 * Narrows the DirectShow capture formats of the parent data source to those whose width is a key
 * of PhoneConst.CameraAspectRates and whose height equals the value mapped to that width. The kept
 * formats are sorted widest first, and by highest frame rate among equal widths. The sorted array
 * is cached on the first call and returned on every later call.
 */
package jp.brisalor.cam.jmf.media.protocol.directshow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.format.VideoFormat;

import jp.brisalor.cam.jmf.rtp.PhoneConst;

/**
 * Extends the <tt>org.jitsi.impl.neomedia.jmfext.media.protocol.directshow.DataSource</tt> and
 * keeps only the formats whose size matches a known camera aspect rate, sorted by width and frame rate.
 * 
 * 対応するキャプチャフォーマットを絞り込みます。
 */
public class DataSource extends org.jitsi.impl.neomedia.jmfext.media.protocol.directshow.DataSource {

    /**
     * Filled on the first call to getSupportedFormats and never cleared, so the streamIndex of
     * that first call decides the list returned for every stream index.
     */
    private Format[] supportedFormats = null;
    
    public DataSource() {
        this(null);
    }

    public DataSource(MediaLocator locator) {
        super(locator);
    }

    @Override
    protected Format[] getSupportedFormats(int streamIndex) {
        if(supportedFormats != null) return supportedFormats;

        Format[] formatArray = super.getSupportedFormats(streamIndex);

        boolean has240 = false;
        boolean has320 = false;
        
        ArrayList<VideoFormat> formats = new ArrayList<VideoFormat>();
        for( Format spuerFomat: Arrays.asList(formatArray) ){
            VideoFormat videoFormat = (VideoFormat)spuerFomat;
            
            int width = videoFormat.getSize().width;
            // A zero width is dropped before the map lookup, as is any width that has no entry in
            // the aspect-rate table.
            if( width == 0 || !PhoneConst.CameraAspectRates.containsKey(width)) continue;
            int height = PhoneConst.CameraAspectRates.get(width);
            // Only the exact width and height pair from the table passes; any other height for a
            // known width is dropped.
            if( height != videoFormat.getSize().height) continue;
            
            formats.add(videoFormat);
        }
        
        Collections.sort(formats, new Comparator<VideoFormat>(){

            @Override
            public int compare(VideoFormat v1, VideoFormat v2) {
                int ret;
                // v2 minus v1 gives descending order, so larger widths come first.
                ret = v2.getSize().width - v1.getSize().width;
                // The frame rate difference is cut to an int, so rates less than one frame apart
                // count as equal: 30.0 against 29.97 gives (int)0.03 = 0, and the sort keeps their
                // existing order.
                if( ret == 0) ret = (int)(v2.getFrameRate() - v1.getFrameRate());                
                return ret;
            }});
            
        supportedFormats = formats.toArray(new Format[0]);
        return supportedFormats;
    }
}
