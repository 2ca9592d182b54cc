/*
 * Reads and writes the system clipboard: plain text can be put on it and read back, and its
 * contents can be turned into a list of files. Image data is written to a new PNG file under a
 * CaptureFileUtil name and listed, while list-typed data is appended as it is. The clipboard
 * reference is taken once at class load and shared by every method.
 */
package jp.brisalor.cam.util;

import app.common.ErrorHandler;
import app.swing.util.ImageUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import jp.brisalor.cam.ui.swing.capture.CaptureFileUtil;

public class ClipboardUtil {

	static Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

	/**
	 * クリップボードへコピー
	 *
	 * @param select
	 */
	public static void copyToClipboad(String select) {
		StringSelection selection = new StringSelection(select);
		// The selection is also passed as owner, so it is the object told when other content
		// replaces it.
		clipboard.setContents(selection, selection);
	}

	/**
	 * クリップボードから取得
	 *
	 * @return
	 */
	public static String getClipboadString() {

		Transferable trans = clipboard.getContents(null);

		String str = "";
		try {
			// Non-text content yields an empty string; null contents end in the generic catch and
			// also give an empty string.
			str = (String) trans.getTransferData(DataFlavor.stringFlavor);
		} catch (UnsupportedFlavorException e) {
			// 文字列以外の内容は無視する
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
		return str;
	}

	/**
	 * クリップボードの内容をファイルリストとして取得
	 *
	 * @return
	 */
	public static List getClipboadFileList() {

		List fileList = new ArrayList();
		File attachedFile = null;

		try {
			Transferable content = clipboard.getContents(ClipboardUtil.class);
			// No contents return null, while contents without a usable flavor return an empty
			// list, so callers must handle both.
			if (content == null)
				return null;
			DataFlavor[] flavors = content.getTransferDataFlavors();
			if (flavors != null && flavors.length != 0) {

				for (DataFlavor dataFlavor : flavors) {
					if (Image.class.equals(dataFlavor.getRepresentationClass())) {
						// イメージデータはPNGファイルとして保存する
						Image clip = (Image) content.getTransferData(dataFlavor);
						ImageIcon icon = new ImageIcon(clip);
						// An Image that is not a BufferedImage is converted through ImageUtil at
						// the width and height ImageIcon reports before writing.
						BufferedImage image = clip instanceof BufferedImage ? (BufferedImage) clip
								: ImageUtil.getScaledImageForJComponent(clip, icon.getIconWidth(), icon.getIconHeight());
						attachedFile = new File(CaptureFileUtil.getCaptureFileName());
						ImageUtil.writePng(image, attachedFile.getAbsolutePath(), false);
						fileList.add(attachedFile);
					}

					if (List.class.equals(dataFlavor.getRepresentationClass())) {
						// ファイルパス配列の場合
						List list = (List) content.getTransferData(dataFlavor);
						// List-typed flavors, such as the Java file-list flavor, have their
						// elements appended unchanged.
						fileList.addAll(list);
					}
				}
			}

		} catch (Exception e) {
			// Any failure prints the stack trace and returns the files collected so far.
			e.printStackTrace();
		}

		return fileList;
	}

	/**
	 * Prints the current clipboard text and file list for a manual check.
	 */
	public static void main(String[] args) {
		try {
			System.out.println(getClipboadString());
			System.out.println(getClipboadFileList());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
