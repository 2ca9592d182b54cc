/*
 * Encodes remote-desktop input (mouse moves, wheel notches, mouse button actions and key events)
 * as flat "key=value;" strings, and turns a parsed property set back into an AWT event. The get
 * methods build outgoing messages. parse takes an ExtendedProperties read from such a message and
 * picks the event type from the keys present. Every rebuilt event uses one shared Canvas as its
 * source and the current time as its timestamp.
 */
package jp.brisalor.cam.jmf.rtp;

import app.util.ExtendedProperties;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public class RemoteDesktopProtocol {
	private static final String MouseMove = "MouseMove";
	private static final String MouseWheel = "MouseWheel";
	private static final String Notch = "Notch";
	private static final String KeyEvent = "KeyEvent";
	private static final String KeyCode = "KeyCode";
	private static final String MouseAction = "MouseAction";
	private static final String BtnsMask = "BtnsMask";
	/**
	 * AWT events need a non-null source, so this Canvas, which is never shown, serves as the
	 * source for every event parse creates.
	 */
	private static final Component component = new Canvas();

	private static void append(StringBuffer stringBuffer, String key, Object value) {
		stringBuffer.append(key).append("=").append(value).append(";");
	}

	static String getKeyboardEvent(int keyEvent, int keycode) {
		StringBuffer buff = new StringBuffer();
		append(buff, KeyEvent, keyEvent);
		append(buff, KeyCode, keycode);
		return buff.toString();
	}

	static String getMouseAction(int mouseAction, int btnsMask) {
		StringBuffer buff = new StringBuffer();
		append(buff, MouseAction, mouseAction);
		append(buff, BtnsMask, btnsMask);
		return buff.toString();
	}

	/**
	 * MouseMove carries an empty value and only marks the message type, so getMouseMoved(10, 20)
	 * yields "MouseMove=;x=10;y=20;".
	 */
	static String getMouseMoved(int x, int y) {
		StringBuffer buff = new StringBuffer();
		append(buff, MouseMove, "");
		append(buff, "x", x);
		append(buff, "y", y);
		return buff.toString();
	}

	static String getMouseWheel(int notch) {
		StringBuffer buff = new StringBuffer();
		append(buff, MouseWheel, "");
		append(buff, Notch, notch);
		return buff.toString();
	}

	static ComponentEvent parse(ExtendedProperties p) {
		if (p.containsKey(MouseMove)) {
			// This branch is checked first, so the MouseMove marker wins over any other keys, and
			// a missing x or y becomes -1.
			return new MouseEvent(component, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, p.getInt("x", -1), p.getInt("y", -1), 0, false, 0);

		} else if (p.containsKey(MouseWheel) && p.containsKey("Notch")) {
			return new MouseWheelEvent(component, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 0, 0, 0, false, 0, 0, p.getInt("Notch"));

		} else if (p.containsKey(MouseAction) && p.containsKey(BtnsMask)) {
			// The button mask goes in as the modifiers, and the coordinates are left at zero.
			return new MouseEvent(component, p.getInt(MouseAction), System.currentTimeMillis(), p.getInt(BtnsMask), 0, 0, 0, false, 0);

		} else if (p.containsKey(KeyEvent) && p.containsKey(KeyCode)) {
			return new KeyEvent(component, p.getInt(KeyEvent), System.currentTimeMillis(), 0, p.getInt(KeyCode), '\0');
		}
		// Returned when no key combination matches, for example for an empty property set.
		return null;
	}
}
