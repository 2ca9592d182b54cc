/*
 * Stand-in for com.sun.media.protocol.vfw.VFWCapture, part of JMF's Windows-only "performance
 * pack" (Video for Windows), which no package registry serves. Only the members the program calls
 * (VFWTestConnect, custom/PlayerUtil); with no VFW every window/driver call fails: 0, false, null.
 */
package com.sun.media.protocol.vfw;

public class VFWCapture {
	public static int createWindow(String title) {
		return 0;
	}

	public static int capCreateCaptureWindow(String name, int parent, int x, int y, int width, int height, int id) {
		return 0;
	}

	public static int getNextID() {
		return 0;
	}

	public static void destroyWindow(int handle) {
	}

	public static boolean capDriverConnect(int handle, int driver) {
		return false;
	}

	public static String capGetDriverDescriptionName(int driver) {
		return null;
	}
}
