/*
 * Listens for clipboard flavor changes and prints the clipboard's text to standard output on each
 * change, logging the event at CONFIG level.
 */
package jp.brisalor.cam.ui.swing.actions.edit;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.Transferable;
import java.util.logging.Level;
import java.util.logging.Logger;

/** クリップボード履歴 */
public class ClipboardHistoryMgr implements FlavorListener {

	private static final Logger logger = Logger.getLogger(ClipboardHistoryMgr.class.getName());

	public void flavorsChanged(FlavorEvent e) {
		try {

			if (logger.isLoggable(Level.CONFIG)){
				logger.config("FlavorEvent - changed");
			}
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable content = clipboard.getContents(this);
			if (content != null) {
				// Non-text content makes getTransferData throw, and the catch below prints that as
				// a stack trace.
				String str = (String) content.getTransferData(DataFlavor.stringFlavor);
				System.out.println(str.toString());
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

}
