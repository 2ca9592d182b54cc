package jp.brisalor.cam.ui.swing.common.table;

import javax.swing.JLabel;

/**
 * カラムの構成bean <br>
 * 必須のコンストラクタは1つ。あとはオプション。
 * 
 */
public class ColumnBean {

	/**
	 * カラム表示名<br>
	 * 必須
	 */
	private String columnName;

	/**
	 * カラムクラス<br>
	 * オプション
	 */
	private Class columnClass;

	/**
	 * 水平方向整列法を指定する<br>
	 * オプション
	 */
	private int horizontalAlignment;

	/**
	 * カラム最小幅<br>
	 * オプション
	 */
	private int minWidth;

	/**
	 * カラム最大幅<br>
	 * オプション
	 */
	private int maxWidth;

	/**
	 * ユーザーによるカラムサイズ変更の可否<br>
	 * オプション
	 */
	private boolean resizable = true;

	/**
	 * Constructor for ColumnBean.
	 */
	public ColumnBean(String columnName, Class columnClass, int horizontalAlignment) {
		// Both widths stay 0 and resizable stays true. The table skips a width of 0 when it
		// applies limits, so that column keeps the Swing default.
		super();
		this.columnName = columnName;
		this.columnClass = columnClass;
		this.horizontalAlignment = horizontalAlignment;
	}

	/**
	 * Constructor for ColumnBean.
	 */
	public ColumnBean(String columnName, Class columnClass, int horizontalAlignment, int minWidth, int maxWidth,
			boolean resizable) {
		super();
		this.columnName = columnName;
		this.columnClass = columnClass;
		this.horizontalAlignment = horizontalAlignment;
		// Pass 0 for either width to leave that limit unset.
		this.minWidth = minWidth;
		this.maxWidth = maxWidth;
		this.resizable = resizable;
	}

	/**
	 * Constructor for ColumnBean.
	 */
	public ColumnBean(String columnName) {
		// Defaults to a left-aligned String column.
		this(columnName, String.class, JLabel.LEFT);
	}

	/**
	 * Returns the columnClass.
	 * 
	 * @return Class
	 */
	public Class getColumnClass() {
		return columnClass;
	}

	/**
	 * Sets the columnClass.
	 * 
	 * @param columnClass
	 *            The columnClass to set
	 */
	public void setColumnClass(Class columnClass) {
		this.columnClass = columnClass;
	}

	/**
	 * Returns the horizontalAlignment.
	 * 
	 * @return int
	 */
	public int getHorizontalAlignment() {
		return horizontalAlignment;
	}

	/**
	 * Sets the horizontalAlignment.
	 * 
	 * @param horizontalAlignment
	 *            The horizontalAlignment to set
	 */
	public void setHorizontalAlignment(int horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
	}

	/**
	 * Returns the columnName.
	 * 
	 * @return String
	 */
	public String getColumnName() {
		return columnName;
	}

	/**
	 * Sets the columnName.
	 * 
	 * @param columnName
	 *            The columnName to set
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/**
	 * @return resizableを戻します。
	 */
	public boolean isResizable() {
		return resizable;
	}

	/**
	 * @param resizable
	 *            resizableを設定。
	 */
	public void setResizable(boolean resizable) {
		this.resizable = resizable;
	}

	/**
	 * @return maxWidthを戻します。
	 */
	public int getMaxWidth() {
		return maxWidth;
	}

	/**
	 * @param maxWidth
	 *            maxWidthを設定。
	 */
	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	/**
	 * @return minWidthを戻します。
	 */
	public int getMinWidth() {
		return minWidth;
	}

	/**
	 * @param minWidth
	 *            minWidthを設定。
	 */
	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}

}
