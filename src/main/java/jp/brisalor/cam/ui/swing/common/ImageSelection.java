/*
 * Wraps one image for the system clipboard and offers it only in the image flavor.
 */
package jp.brisalor.cam.ui.swing.common;

import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * クリップボードへ画像を渡すための Transferable。
 */
public class ImageSelection implements Transferable, ClipboardOwner {

	/**
	 * Handed out as is; no copy is made.
	 */
	private final Image image;

	public ImageSelection(Image image) {
		this.image = image;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// Any other flavor is refused with UnsupportedFlavorException.
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return image;
	}

	/**
	 * Nothing needs to happen when another owner takes over the clipboard.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
}
