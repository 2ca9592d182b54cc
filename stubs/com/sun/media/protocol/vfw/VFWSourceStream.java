/*
 * Stand-in for com.sun.media.protocol.vfw.VFWSourceStream, part of JMF's Windows-only
 * "performance pack" (Video for Windows), which no package registry serves. Only autoDetect, which
 * the program calls; with no VFW no device is found.
 */
package com.sun.media.protocol.vfw;

import javax.media.CaptureDeviceInfo;

public class VFWSourceStream {
	public static CaptureDeviceInfo autoDetect(int driver) {
		return null;
	}
}
