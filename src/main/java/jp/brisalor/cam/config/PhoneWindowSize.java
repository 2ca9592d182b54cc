/*
 * Bean holding a dialog location that getDialogLocation reads back through XMLPersistence.
 */
package jp.brisalor.cam.config;

import java.awt.Point;

/**
 * 通話ダイアログの固定表示位置（カスタマイズ時）。設定フォルダの PhoneWindowSize.xml で変更できる。
 */
public class PhoneWindowSize {
	private Point location = new Point(0, 0);

	public Point getLocation() {
		return location;
	}

	public void setLocation(Point location) {
		this.location = location;
	}

	public static Point getDialogLocation() {
		// With create true, an unreadable file yields a new bean at (0, 0). The caller gets a copy
		// of the stored Point.
		return new Point(XMLPersistence.load(PhoneWindowSize.class, true).getLocation());
	}
}
