/*
 * Stand-in for org.jdesktop.jdic.desktop.Desktop (JDIC, not served by any package registry):
 * the three static calls the program makes (UIUtils, capture MenuBar, CaptureDialog), delegated
 * to java.awt.Desktop.
 */
package org.jdesktop.jdic.desktop;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

public class Desktop {
	public static void browse(URL url) throws IOException, URISyntaxException {
		java.awt.Desktop.getDesktop().browse(url.toURI());
	}

	public static void open(File file) throws IOException {
		java.awt.Desktop.getDesktop().open(file);
	}

	public static void print(File file) throws IOException {
		java.awt.Desktop.getDesktop().print(file);
	}
}
