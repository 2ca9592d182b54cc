/*
 * Scroll pane wrapping one text area with a preset font and thin scroll bars.
 */
package jp.brisalor.cam.ui.swing.common;

import app.swing.component.ThinScrollBarUI;

import javax.swing.JScrollPane;

import jp.brisalor.cam.config.CAMConst;

/**
 * JTextArea拡張
 */
public class CAMTextArea extends JScrollPane {

	private CustomTextArea area;

	public CAMTextArea() {
		super();
		this.setViewportView(getTextArea());

		// スクロールバーをシンプルにする
		getVerticalScrollBar().setUI(new ThinScrollBarUI());
		getHorizontalScrollBar().setUI(new ThinScrollBarUI());
	}

	public CustomTextArea getTextArea() {
		// The area is created on first access, which the constructor triggers, so later calls
		// return that same instance.
		if (null == area) {
			area = new CustomTextArea();
			area.setFont(CAMConst.defaultFont13);
		}
		return area;
	}
}
