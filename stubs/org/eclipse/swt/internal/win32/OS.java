/*
 * Stand-in for org.eclipse.swt.internal.win32.OS, which only the Windows SWT fragment has, and not
 * in the form boot/Service.java uses (int handles, FindWindow). Only the members Service calls:
 * no window is found here, so FindWindow returns 0 and SendMessage does nothing. The gtk SWT jars
 * on the class path have no org.eclipse.swt.internal.win32 package, so nothing is split.
 */
package org.eclipse.swt.internal.win32;

public class OS {
	public static final int WM_SYSCOMMAND = 0x112;

	public static int FindWindow(TCHAR className, TCHAR windowName) {
		return 0;
	}

	public static int SendMessage(int hWnd, int msg, int wParam, int lParam) {
		return 0;
	}
}
