/*
 * Popup menu that translates itself through CAMString each time it is shown, and prints rather
 * than throws if the invoker cannot display it.
 */
package jp.brisalor.cam.ui.swing.common;

import java.awt.Component;
import java.awt.IllegalComponentStateException;

import javax.swing.JPopupMenu;

import jp.brisalor.cam.config.CAMString;

public class CAMPopupMenu extends JPopupMenu {
	
	@Override
	public void show(Component invoker, int x, int y) {
		CAMString.translate(this);
		try {
			super.show(invoker, x, y);
		} catch (IllegalComponentStateException e) {
			e.printStackTrace();
		}
	}

}
