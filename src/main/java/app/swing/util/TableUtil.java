/*
 * Installs table sorting, and reads it back, in two ways chosen by RuntimeUtils.isJava16Above.
 * When that returns true, a javax.swing.table.TableRowSorter is created and attached by reflection
 * over the plain DefaultTableModel. Otherwise the model is wrapped in a TableSorter that is bound
 * to the table header. getTableModel and convertRowIndexToModel undo whichever setup
 * setTableSorter made, so all three methods must take the same branch.
 */
package app.swing.util;

import app.swing.component.TableSorter;
import app.util.BeanUtil;
import app.util.RuntimeUtils;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class TableUtil {

	public static DefaultTableModel getTableModel(JTable jTable) {
		if (RuntimeUtils.isJava16Above()) {
			DefaultTableModel model = (DefaultTableModel) jTable.getModel();
			return model;
		}
		if (jTable.getModel() instanceof TableSorter) {
			TableSorter sorter = (TableSorter)jTable.getModel();
			DefaultTableModel model = (DefaultTableModel)sorter.getTableModel();
			return model;
		} else {
			return (DefaultTableModel) jTable.getModel();
		}
	}

	public static void setTableSorter(JTable jTable, DefaultTableModel model) {
		if (RuntimeUtils.isJava16Above()) {
			try {
				// The model is set before the reflective steps, so if those steps fail the table
				// keeps the unsorted model.
				jTable.setModel(model);
				Object obj = BeanUtil.newInstance("javax.swing.table.TableRowSorter");
				BeanUtil.invoke(obj, "setModel", new Object[] {model});
				BeanUtil.invoke(jTable, "setRowSorter", new Object[] {obj});
			}catch(Exception e) {
				//do nothing.
			}
		} else {
			TableSorter sorter = new TableSorter(model);
			jTable.setModel(sorter);
			sorter.setTableHeader(jTable.getTableHeader());
		}
	}

	public static int[] convertRowIndexToModel(JTable jTable) {
		if (! RuntimeUtils.isJava16Above()) {
			return jTable.getSelectedRows();
		}
		int[] index = jTable.getSelectedRows();
		Integer inte;
		Object[] args = new Object[1];
		// Each selected view row is replaced in place by the result of
		// JTable.convertRowIndexToModel, and any reflection failure is rethrown as an unchecked
		// exception.
		for (int i = 0; i < index.length; i++) {
			try {
				args[0] = new Integer(index[i]);
				inte = (Integer)BeanUtil.invoke(jTable, "convertRowIndexToModel",
						args);
				index[i] = inte.intValue();
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		return index;
	}
}
