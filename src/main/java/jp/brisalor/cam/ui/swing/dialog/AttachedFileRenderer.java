/*
 * Renders the attached-file table: column 0 shows only an icon chosen from the file path in the
 * model row, column 1 can appear as a link, and column 2 is right-aligned.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.swing.component.StripesRenderer;
import app.swing.util.TableUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import images.ImageRegistry;

import java.awt.Component;
import java.io.File;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.CAMUtil;

class AttachedFileRenderer extends StripesRenderer {
	/**
	 * When true, column 1 names that pass CAMUtil.isSafeFile are drawn as an HTML link.
	 */
	boolean onLink;

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// One renderer draws every cell, so the previous cell's icon is cleared first.
		this.setIcon(null);
		super
				.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);

		//サイズ列は右寄せ
		if (column == 2) {
			this.setHorizontalAlignment(SwingConstants.RIGHT);
		} else {
			this.setHorizontalAlignment(SwingConstants.LEFT);
		}

		if (onLink && column == 1 && CAMUtil.isSafeFile(value.toString())) {
			this.setText("<html><a href=''>" + value.toString() + "</a>");
		}

		if (column == 0) {
			Vector vector = TableUtil.getTableModel(table).getDataVector();
			// On Java 1.6 and above the view may be sorted, so the row is mapped to the model
			// before reading the data vector.
			if (RuntimeUtils.isJava16Above()) {
				row = table.convertRowIndexToModel(row);
			}
			Vector recoedVec = (Vector) vector.get(row);
			String filePath = (String) recoedVec.get(0);
			String size = (String) recoedVec.get(2);
			if (StringUtil.isExist(filePath)) {
				if (filePath.endsWith(".encryptcam")) {
					this.setIcon(ImageRegistry.getImageIcon("page_key.png"));
				} else {
					// A file name without a dot gets the directory icon; a failed system icon
					// lookup is only logged.
					if (new File(filePath).getName().indexOf(".") == -1) {
						this.setIcon(ImageRegistry.getImageIcon("icons/dir.png"));
					} else {
						try {
							ImageIcon c = UIUtils
									.getSystemIcon(filePath);
							this.setIcon(c);
						} catch (Exception e) {
							LoggerMan.getLogger().warning(e.toString());
						}
					}
				}
			}
			this.setText("");
		}
		return this;
	}
}
