/*
 * Holds one font-history entry shown by its font name, with equals and hashCode both going through
 * String.valueOf so entries with the same name match.
 */
package jp.brisalor.cam.config.bean;

/**
 * フォント履歴の1件。コンボにはフォント名で表示し、同じフォント名なら等しい。
 */
public class FontItem {
	private String fontName;

	public FontItem() {
	}

	public FontItem(String fontName) {
		this.fontName = fontName;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	@Override
	public boolean equals(Object obj) {
		// String.valueOf turns a null name into "null", so two items with null names compare equal
		// and hash alike.
		return obj instanceof FontItem && String.valueOf(fontName).equals(String.valueOf(((FontItem) obj).fontName));
	}

	@Override
	public int hashCode() {
		return String.valueOf(fontName).hashCode();
	}

	@Override
	public String toString() {
		return fontName;
	}
}
