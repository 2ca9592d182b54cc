package jp.brisalor.cam.jmf.rtp.custom;

import java.awt.Dimension;
import java.io.IOException;

import javax.media.Controller;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Format;
import javax.media.Manager;
import javax.media.NoProcessorException;
import javax.media.Processor;
import javax.media.control.TrackControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;

/**
 * Utility class to create a Processor with a given input DataSource
 * and set the track formats for RTP transmission.
 */
public class ProcessorUtil {

	public static Processor createProcessor(DataSource ds)
	    throws NoProcessorException, IOException {
		// A new instance per call keeps stateLock and failed from being shared between concurrent
		// creations.
		return new ProcessorUtil().create(ds);
	}

	private Processor create(DataSource ds)
    throws NoProcessorException, IOException {

	   Processor processor = Manager.createProcessor(ds);
	   // Every failure in this method returns null instead of throwing, so callers must check for
	   // null.
	   boolean result = waitForState(processor, Processor.Configured);
	   if (result == false){
	       System.out.println("Couldn't configure processor");
	       processor.close();
	       return null;
	   }

	   // Get the tracks from the processor
	   TrackControl [] tracks = processor.getTrackControls();

	   // Do we have atleast one track?
	   if (tracks == null || tracks.length < 1){
	       System.out.println("Couldn't find tracks in processor");
	       processor.close();
	       return null;
	   }

	   // Set the output content descriptor to raw RTP
	   // This will limit the supported formats reported from
	   // Track.getSupportedFormats to only valid RTP formats.
	   ContentDescriptor cd = new ContentDescriptor(ContentDescriptor.RAW_RTP);
	   processor.setContentDescriptor(cd);

	   boolean atLeastOneTrack = false;

	   // Program the tracks.
	   for (int i = 0; i < tracks.length; i++) {
	       tracks[i].getFormat();

	       if (tracks[i].isEnabled()){

	       	   // 対応フォーマットリストの採用のみ
	       		Format[] supported = tracks[i].getSupportedFormats();
	       		if (supported.length > 0) {
	       		   Format chosen;
	       		   // Only the first supported format is considered; for video its size is
	       		   // adjusted, other types use it as is.
	       		   if (supported[0] instanceof VideoFormat) {
	       		     // For video formats, we should double check the
	       		     // sizes since not all formats work in all sizes.
	       		     chosen = checkForVideoSizes(tracks[i].getFormat(), supported[0]);
				   } else {
	       		 	 // 一致したフォーマットを抽出するべきか安直に対応リストの0番目を選択
	       		     chosen = supported[0];
	       		   }
				   tracks[i].setFormat(chosen);
	       		   System.err.println("Track " + i + " is set to transmit as:");
	       		   System.err.println("  " + chosen);
	       		   atLeastOneTrack = true;
	       		} else{
	       		   // Tracks left without a format are disabled so that only tracks configured here
	       		   // are carried.
	       		   tracks[i].setEnabled(false);
	       		}
	       }else{
	           tracks[i].setEnabled(false);
	       }
	   }

	   if (!atLeastOneTrack){
	       System.out.println("Couldn't set any of the tracks to a valid RTP format");
	       processor.close();
	       return null;
	   }

	   // Realize the processor. This will internally create a flow
	   // graph and attempt to create an output datasource
	   result = waitForState(processor, Controller.Realized);
	   if (result == false){
	       System.out.println("Couldn't realize processor");
	       processor.close();
	       return null;
	   }

	   return processor;
	}

	 /**
	    * For JPEG and H263, we know that they only work for particular
	    * sizes.  So we'll perform extra checking here to make sure they
	    * are of the right sizes.
	    */
	Format checkForVideoSizes(Format original, Format supported) {

		int width, height;
		Dimension size = ((VideoFormat)original).getSize();
		Format jpegFmt = new Format(VideoFormat.JPEG_RTP);
		Format h263Fmt = new Format(VideoFormat.H263_RTP);

		if (supported.matches(jpegFmt)) {
		    // For JPEG, make sure width and height are divisible by 8.
		    width = (size.width % 8 == 0 ? size.width : (int)(size.width / 8) * 8);
			height = (size.height % 8 == 0 ? size.height : (int)(size.height / 8) * 8);

		} else if (supported.matches(h263Fmt)) {
			// For H.263, we only support some specific sizes.
			if (size.width < 128) {
				width = 128;
		    	height = 96;
			} else if (size.width < 176) {
				width = 176;
				height = 144;
			} else
			{
			    width = 352;
			    height = 288;
			}
		} else {
		 	// We don't know this particular format.  We'll just
		 	// leave it alone then.
	 	 	return supported;
		}

		return (new VideoFormat(null,
			    new Dimension(width, height),
			    Format.NOT_SPECIFIED,
			    null,
			    Format.NOT_SPECIFIED)).intersects(supported);
	 }


	/**
	 * new Integer creates a private object, so no other code can hold the same lock through the
	 * Integer cache.
	 */
	private Integer stateLock = new Integer(0);
	private boolean failed = false;

	Integer getStateLock() {
		return stateLock;
	}

	void setFailed() {
		failed = true;
	}

	private synchronized boolean waitForState(Processor p, int state) {
	    // Registered before the transition call so the confirming event is not lost.
	    p.addControllerListener(new StateListener());
	    // Reset because the same instance waits first for Configured and then for Realized.
	    failed = false;

	    // Call the required method on the processor
	    if (state == Processor.Configured) {
		p.configure();
	    } else if (state == Processor.Realized) {
		p.realize();
	    }

	    // Wait until we get an event that confirms the
	    // success of the method, or a failure event.
	    // See StateListener inner class
	    synchronized (getStateLock()) {
		while (p.getState() < state && !failed) {
		    try {
			getStateLock().wait();
		    } catch (InterruptedException ie) {
			return false;
		    }
		}
	    }

	    if (failed)
		return false;
	    else
		return true;
	}


	/**
	 * Inner Classes
	 */

	class StateListener implements ControllerListener {

	    /**
	     * Every event wakes the waiter, which then rechecks the processor state itself.
	     */
	    public void controllerUpdate(ControllerEvent ce) {

		// If there was an error during configure or
		// realize, the processor will be closed
		if (ce instanceof ControllerClosedEvent)
				setFailed();

		// All controller events, send a notification
		// to the waiting thread in waitForState method.
		if (ce instanceof ControllerEvent) {
	    		synchronized (getStateLock()) {
			    getStateLock().notifyAll();
			}
	    	}
	    }
	}

}
