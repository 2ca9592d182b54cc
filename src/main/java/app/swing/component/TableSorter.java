/*
 * Wraps another table model and shows its rows in sorted order without changing the wrapped model.
 * Clicks on an attached header move a column through ascending, descending and unsorted.
 * setSortingStatus records the state and drops the cached row map, which modelIndex rebuilds on
 * demand by sorting row indexes with compareValues. Every row-based call is passed through
 * modelIndex before it reaches the wrapped model.
 */
package app.swing.component;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * ヘッダクリックで並べ替える TableModel（元のモデルを包む）。
 * クリックごとに 昇順 → 降順 → 並べ替え解除 と切り替わる。
 */
public class TableSorter extends AbstractTableModel {

	public static final int DESCENDING = -1;
	public static final int NOT_SORTED = 0;
	public static final int ASCENDING = 1;

	private final TableModel tableModel;
	private JTableHeader tableHeader;
	private int sortColumn = -1;
	private int status = NOT_SORTED;
	/** 表示行 → モデル行。null なら再計算 */
	private Integer[] viewToModel;

	private final MouseAdapter headerListener = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
			int viewColumn = tableHeader.columnAtPoint(e.getPoint());
			if (viewColumn < 0) return;
			int column = tableHeader.getTable().convertColumnIndexToModel(viewColumn);
			// A different column or an unsorted table starts at ascending. Clicking the same
			// column again gives descending, then unsorted.
			int next = (column != sortColumn || status == NOT_SORTED) ? ASCENDING
					: (status == ASCENDING ? DESCENDING : NOT_SORTED);
			setSortingStatus(column, next);
		}
	};

	public TableSorter(TableModel tableModel) {
		this.tableModel = tableModel;
		tableModel.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// Any change in the wrapped model invalidates the row map. When sorted, rows may
				// move anywhere, so the whole table is refreshed. When unsorted, view and model
				// rows match and the event keeps its row range.
				viewToModel = null;
				if (isSorting()) {
					fireTableDataChanged();
				} else {
					fireTableChanged(new TableModelEvent(TableSorter.this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
				}
			}
		});
	}

	public TableModel getTableModel() {
		return tableModel;
	}

	public void setTableHeader(JTableHeader header) {
		// The old header loses the listener, so its clicks stop sorting this model.
		if (tableHeader != null) tableHeader.removeMouseListener(headerListener);
		tableHeader = header;
		if (tableHeader != null) tableHeader.addMouseListener(headerListener);
	}

	public boolean isSorting() {
		return status != NOT_SORTED;
	}

	public void setSortingStatus(int column, int status) {
		// The unsorted state always stores column -1.
		this.sortColumn = status == NOT_SORTED ? -1 : column;
		this.status = status;
		viewToModel = null;
		fireTableDataChanged();
	}

	/** 表示行のモデル上の行番号 */
	public int modelIndex(int viewRow) {
		if (!isSorting()) return viewRow;
		if (viewToModel == null) {
			viewToModel = new Integer[tableModel.getRowCount()];
			for (int i = 0; i < viewToModel.length; i++) viewToModel[i] = i;
			Arrays.sort(viewToModel, new Comparator<Integer>() {
				public int compare(Integer r1, Integer r2) {
					// Multiplying by status, 1 or -1, reverses the order for descending.
					// Arrays.sort on objects is stable, so equal values keep model order.
					return status * compareValues(tableModel.getValueAt(r1, sortColumn), tableModel.getValueAt(r2, sortColumn));
				}
			});
		}
		// viewRow must lie within the row count that was current when the map was built.
		return viewToModel[viewRow];
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object o1, Object o2) {
		// null は先頭。同じクラスの Comparable はその順序、他は文字列順
		if (o1 == null || o2 == null) return (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
		if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) return ((Comparable) o1).compareTo(o2);
		// Mixed classes compare as text, so Integer 10 against String "9" puts 10 first.
		return o1.toString().compareTo(o2.toString());
	}

	public int getRowCount() {
		return tableModel.getRowCount();
	}

	public int getColumnCount() {
		return tableModel.getColumnCount();
	}

	public String getColumnName(int column) {
		return tableModel.getColumnName(column);
	}

	/**
	 * Column calls pass straight through, since only rows are reordered.
	 */
	public Class<?> getColumnClass(int column) {
		return tableModel.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column) {
		return tableModel.isCellEditable(modelIndex(row), column);
	}

	public Object getValueAt(int row, int column) {
		return tableModel.getValueAt(modelIndex(row), column);
	}

	public void setValueAt(Object value, int row, int column) {
		tableModel.setValueAt(value, modelIndex(row), column);
	}
}
