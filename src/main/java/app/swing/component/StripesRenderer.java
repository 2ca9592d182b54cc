/*
 * Cell renderer that shades alternate rows with a fixed stripe colour and gives the others the
 * table's background.
 */
package app.swing.component;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import jp.brisalor.cam.config.CAMConst;

/**
 * 偶数行に薄い色を付けるしま模様のセルレンダラ。サブクラスは super を呼んでから this を加工して返す。
 */
public class StripesRenderer extends DefaultTableCellRenderer {

	// TableInnerDialog のしま模様と同じ色
	private static final Color stripeColor = CAMConst.inactiveCaptionColor;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (!isSelected) {
			// Row is the view index, so rows 0, 2, 4 are striped. Selected cells keep the
			// selection colour.
			setBackground(row % 2 == 0 ? stripeColor : table.getBackground());
		}
		return this;
	}
}
