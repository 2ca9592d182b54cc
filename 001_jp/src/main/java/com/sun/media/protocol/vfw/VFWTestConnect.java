/*
 * Probes a capture driver through VFWCapture: creates a parent window and a 320x240 capture
 * window, tries connecting driver 0, then destroys both; on Windows XP it returns at once.
 */
package com.sun.media.protocol.vfw;

import app.common.ErrorHandler;
import app.util.RuntimeUtils;

import java.util.logging.Logger;

public class VFWTestConnect {

   private static final Logger logger =
	      Logger.getLogger(VFWTestConnect.class.getName());
    public static void testConect() {
    	
    	if(RuntimeUtils.isWindowsXP()){
    		return;
    	}
    	
        try { 
            int parentWindow;
            int capHandle;
            logger.config("testConect creating window");
            parentWindow = VFWCapture.createWindow("Crap"); 
            capHandle = VFWCapture.capCreateCaptureWindow("Test", // window name 
                parentWindow, 0, 0, 320, 240, VFWCapture.getNextID()); 
            // A zero handle means creation failed, so only the parent window exists to destroy.
            if (capHandle == 0) { 
                VFWCapture.destroyWindow(parentWindow); 
                logger.severe("Could not create capture window");
                return; 
            } 
            if (!VFWCapture.capDriverConnect(capHandle, 0)) { 
              logger.severe("Unsupported device"); 
            } 
            // Both windows are destroyed whether or not the driver connected.
            VFWCapture.destroyWindow(capHandle); 
            VFWCapture.destroyWindow(parentWindow); 
            RuntimeUtils.sleep(500);
        } catch (Exception ex) { 
        	ErrorHandler.dispose(ex); 
        } 
    }
}
