/*
 * Holds the font name and size chosen for the input area, each starting from the application
 * default.
 */
package jp.brisalor.cam.config;

/**
 * 入力エリアのフォント設定（初期値はアプリケーションのデフォルトフォント）
 */
public class InputFontConfig {
	/**
	 * Both defaults are copied once, when the instance is built, so a later change to
	 * ApplicationConfig does not reach an existing instance.
	 */
	private String selectedFontName = ApplicationConfig.getInstance().getDefaultFontName();
	private int selectedFontSize = ApplicationConfig.getInstance().getDefaultFontSize();

	public String getSelectedFontName() {
		return selectedFontName;
	}

	public void setSelectedFontName(String selectedFontName) {
		this.selectedFontName = selectedFontName;
	}

	public int getSelectedFontSize() {
		return selectedFontSize;
	}

	public void setSelectedFontSize(int selectedFontSize) {
		this.selectedFontSize = selectedFontSize;
	}
}
