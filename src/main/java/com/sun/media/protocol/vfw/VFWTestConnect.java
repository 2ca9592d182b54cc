/*
 * Tests Video for Windows capture by creating a parent window and a 320x240 capture window inside
 * it, connecting driver 0, then destroying both windows.
 */
package com.sun.media.protocol.vfw;

import app.common.ErrorHandler;

import java.util.logging.Logger;

public class VFWTestConnect
{
    private static final Logger logger = Logger.getLogger(VFWTestConnect.class.getName());

    public static boolean testConect()
    {
	boolean ret = false;
	try {
	    logger.config("\u25a0\u25a0 testConect creating window");
	    int parentWindow = VFWCapture.createWindow("Crap");

	    int capHandle = VFWCapture.capCreateCaptureWindow("Test", parentWindow, 0, 0, 320, 240, VFWCapture.getNextID());
	    // A zero handle means creation failed, so the parent window is destroyed before returning
	    // false.
	    if (capHandle == 0) {
		VFWCapture.destroyWindow(parentWindow);
		logger.severe("Could not create capture window");
		return false;
	    }

	    // Connect the capture window to the device driver.
	    if (!VFWCapture.capDriverConnect(capHandle, 0)) {
		logger.severe("Unsupported device");
	    }

	    // clean up window and return.
	    VFWCapture.destroyWindow(capHandle);
	    VFWCapture.destroyWindow(parentWindow);
	    // Set after both windows are destroyed, whatever the connect result was.
	    ret = true;
	}
	catch (Exception e) {
	    // Any exception leaves the result false.
	    ErrorHandler.dispose(e);
	}

	return ret;
    }
}
