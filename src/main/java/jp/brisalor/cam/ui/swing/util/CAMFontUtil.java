/*
 * Passes the chosen font unchanged to FontUtil.setFont.
 */
package jp.brisalor.cam.ui.swing.util;

import app.swing.util.FontUtil;

import java.awt.Font;

/**
 * 設定された既定フォントを画面全体に適用する。
 */
public class CAMFontUtil {

	public static void setFont(Font font) {
		FontUtil.setFont(font);
	}
}
