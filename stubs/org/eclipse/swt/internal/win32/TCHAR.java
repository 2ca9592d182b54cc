/*
 * Stand-in for org.eclipse.swt.internal.win32.TCHAR (Windows SWT fragment only), for the
 * constructor boot/Service.java calls: a string for a Win32 call.
 */
package org.eclipse.swt.internal.win32;

public class TCHAR {
	final String string;

	public TCHAR(int codePage, String string, boolean terminate) {
		this.string = terminate ? string + '\0' : string;
	}
}
