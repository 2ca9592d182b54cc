/*
 * Switches the table's cursor to a hand while the pointer is over one of the given model columns,
 * and to the default elsewhere, so those columns look clickable without changing their colors.
 */
package app.swing.component;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JTable;

/**
 * TableMouseMotionAdapter 指定したカラムを背景色を変ずに、カーソルをかえる
 */

public class TableCellHighlighter extends MouseMotionAdapter {
    int[] highlightColumns = null;

    /** 
     *  
     * @param highlightColumns
     *            指定したカラム
     */
    public TableCellHighlighter(int[] highlightColumns) {
        this.highlightColumns = highlightColumns;
    }

    public void mouseMoved(MouseEvent me) {
        // The x position maps to a view column and then to a model column, so the check still
        // holds after columns are reordered; past the last column the index is -1 and matches no
        // entry.
        int viewColumn =
            ((JTable) me.getComponent()).getColumnModel().getColumnIndexAtX(
                me.getX());
        int column =
            ((JTable) me.getComponent()).convertColumnIndexToModel(viewColumn);

        // Each non-matching entry before a match sets the default cursor: with {2, 5} and column
        // 5, the first pass sets default and the second sets the hand and stops. An empty array
        // leaves the cursor unchanged.
        for (int i = 0; i < highlightColumns.length; i++) {
            if (column == highlightColumns[i]) {
                me.getComponent().setCursor(
                    Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                break;
            } else {
                me.getComponent().setCursor(
                    Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }

    }
}
