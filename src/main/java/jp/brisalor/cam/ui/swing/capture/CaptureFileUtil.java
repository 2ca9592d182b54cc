/*
 * Builds file names and full paths for temporary PNG capture files in the attachment image temp
 * directory.
 */
package jp.brisalor.cam.ui.swing.capture;

import java.io.File;

import jp.brisalor.cam.ipmsg.AttachedFile;

/**
 * スクリーンショットユーティリティ
 */
public class CaptureFileUtil {
	/** ファイルフルパスの取得 */
	public static String getCaptureFileName(){
		return AttachedFile.getImageTempDir() + File.separator + getCaptureName();
	}
	/** ファイル名の取得 */
	public static String getCaptureName(){
		// Example: at 3,000,000,000,000 ms the name is cap_7000000000000.png, so later captures
		// get smaller numbers.
		return "cap_" + (10000000000000L - System.currentTimeMillis()) + ".png";
	}
}
