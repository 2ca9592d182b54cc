package app.swing.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

import app.swing.check.HankakuEisuLimitedDocument;
import app.swing.check.NumberLimitedDocument;

class TableSorterTest {

	private static DefaultTableModel model() {
		DefaultTableModel m = new DefaultTableModel(new Object[] { "name", "size" }, 0);
		m.addRow(new Object[] { "b", 2 });
		m.addRow(new Object[] { "c", 10 });
		m.addRow(new Object[] { null, 1 });
		m.addRow(new Object[] { "a", 3 });
		return m;
	}

	private static String column(TableSorter s, int col) {
		StringBuilder b = new StringBuilder();
		for (int r = 0; r < s.getRowCount(); r++) b.append(s.getValueAt(r, col)).append(',');
		return b.toString();
	}

	@Test
	void unsortedPassesRowsThrough() {
		TableSorter s = new TableSorter(model());
		assertFalse(s.isSorting());
		assertEquals("b,c,null,a,", column(s, 0));
	}

	@Test
	void sortsAscendingDescendingAndBack() {
		DefaultTableModel m = model();
		TableSorter s = new TableSorter(m);
		s.setSortingStatus(0, TableSorter.ASCENDING);
		assertTrue(s.isSorting());
		assertEquals("null,a,b,c,", column(s, 0)); // null first
		s.setSortingStatus(0, TableSorter.DESCENDING);
		assertEquals("c,b,a,null,", column(s, 0));
		s.setSortingStatus(0, TableSorter.NOT_SORTED);
		assertFalse(s.isSorting());
		assertEquals("b,c,null,a,", column(s, 0));
		assertEquals(m, s.getTableModel());
	}

	@Test
	void numbersSortByValueNotText() {
		TableSorter s = new TableSorter(model());
		s.setSortingStatus(1, TableSorter.ASCENDING);
		assertEquals("1,2,3,10,", column(s, 1));
	}

	@Test
	void editsGoToTheModelRowAndResort() {
		DefaultTableModel m = model();
		TableSorter s = new TableSorter(m);
		s.setSortingStatus(0, TableSorter.ASCENDING);
		s.setValueAt("z", 1, 0); // view row 1 is model row 3 ("a")
		assertEquals("z", m.getValueAt(3, 0));
		assertEquals("null,b,c,z,", column(s, 0));
		m.addRow(new Object[] { "0", 0 });
		assertEquals("null,0,b,c,z,", column(s, 0));
	}

	private static String type(Document d, String... inputs) throws BadLocationException {
		for (String in : inputs) d.insertString(d.getLength(), in, null);
		return d.getText(0, d.getLength());
	}

	@Test
	void numberDocumentTakesOnlyDigitsUpToLimit() throws BadLocationException {
		assertEquals("12", type(new NumberLimitedDocument(2), "1", "a", "-", "１", "2", "3"));
	}

	@Test
	void hankakuEisuDocumentTakesOnlyHalfWidthAlphanumerics() throws BadLocationException {
		assertEquals("AB12", type(new HankakuEisuLimitedDocument(4), "ab", "あ", "Ａ", "!", " ", "12", "x"));
	}
}
