/*
 * Stand-in for jp.co.flatsoft.fscomponent.FSCalenderCombo, a commercial date combo that no package
 * registry serves. Written from the program's callers (common.CalenderCombo, TodoAddDialog,
 * RepeatDialog, SearchLogDialog, ExSerachPanel): a date field with a drop-down month calendar.
 * Picking a day calls setDate then hidePopup (which subclasses override); a date change fires an
 * ItemEvent. CalenderCombo reads the private field m_popup by reflection.
 */
package jp.co.flatsoft.fscomponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

public class FSCalenderCombo extends JPanel implements ItemSelectable {
	private Date date;
	private JPopupMenu m_popup;
	private JTextField field;
	private JButton arrow;

	public FSCalenderCombo() {
		this(new Date());
	}

	public FSCalenderCombo(String yyyyMMdd) {
		this(parse(yyyyMMdd));
	}

	public FSCalenderCombo(Date date) {
		super(new BorderLayout());
		this.date = date;
		setFocusable(true);
		initComponent();
	}

	private static Date parse(String yyyyMMdd) {
		try {
			return new SimpleDateFormat("yyyyMMdd").parse(yyyyMMdd);
		} catch (ParseException e) {
			throw new IllegalArgumentException(yyyyMMdd, e);
		}
	}

	/** (re)builds the field and the drop-down button from the current date */
	public void initComponent() {
		removeAll();
		field = new JTextField(new SimpleDateFormat("yyyy/MM/dd").format(date));
		field.setEditable(false);
		field.setFocusable(false);
		field.setBackground(Color.WHITE);
		field.setFont(getFont());
		arrow = new BasicArrowButton(SwingConstants.SOUTH);
		arrow.setFocusable(false);
		MouseAdapter opener = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (!isEnabled()) return;
				requestFocusInWindow();
				m_popup = createPopup(date);
				m_popup.show(FSCalenderCombo.this, 0, getHeight());
			}
		};
		field.addMouseListener(opener);
		arrow.addMouseListener(opener);
		add(field, BorderLayout.CENTER);
		add(arrow, BorderLayout.EAST);
		setEnabled(isEnabled());
		revalidate();
	}

	/** a popup month calendar for the month of date */
	protected JPopupMenu createPopup(Date date) {
		JPopupMenu popup = new JPopupMenu();
		Calendar month = Calendar.getInstance();
		month.setTime(date);
		popup.add(monthPanel(popup, month));
		return popup;
	}

	private JPanel monthPanel(final JPopupMenu popup, final Calendar month) {
		JPanel head = new JPanel(new BorderLayout());
		head.add(monthButton("<", popup, month, -1), BorderLayout.WEST);
		head.add(new JLabel(new SimpleDateFormat("yyyy/MM").format(month.getTime()), SwingConstants.CENTER));
		head.add(monthButton(">", popup, month, 1), BorderLayout.EAST);
		JPanel grid = new JPanel(new GridLayout(0, 7));
		for (String w : new String[] { "日", "月", "火", "水", "木", "金", "土" }) {
			grid.add(new JLabel(w, SwingConstants.CENTER));
		}
		Calendar c = (Calendar) month.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		for (int i = Calendar.SUNDAY; i < c.get(Calendar.DAY_OF_WEEK); i++) {
			grid.add(new JLabel());
		}
		int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= max; d++) {
			c.set(Calendar.DAY_OF_MONTH, d);
			final String day = new SimpleDateFormat("yyyyMMdd").format(c.getTime());
			JButton b = new JButton(String.valueOf(d));
			b.setMargin(new Insets(1, 1, 1, 1));
			if (day.equals(getDateStr())) b.setFont(b.getFont().deriveFont(Font.BOLD));
			b.addActionListener(e -> {
				setDate(day);
				hidePopup();
			});
			grid.add(b);
		}
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(head, BorderLayout.NORTH);
		panel.add(grid);
		return panel;
	}

	private JButton monthButton(String text, final JPopupMenu popup, final Calendar month, final int add) {
		JButton b = new JButton(text);
		b.setMargin(new Insets(1, 4, 1, 4));
		b.addActionListener(e -> {
			Calendar m = (Calendar) month.clone();
			m.add(Calendar.MONTH, add);
			popup.removeAll();
			popup.add(monthPanel(popup, m));
			popup.pack();
		});
		return b;
	}

	public void hidePopup() {
		if (m_popup != null) m_popup.setVisible(false);
	}

	public String getDateStr() {
		return new SimpleDateFormat("yyyyMMdd").format(date);
	}

	public Date getDate() {
		return date;
	}

	public void setDate(String yyyyMMdd) {
		setDate(parse(yyyyMMdd));
	}

	public void setDate(Date newDate) {
		String old = getDateStr();
		date = newDate;
		if (field != null) field.setText(new SimpleDateFormat("yyyy/MM/dd").format(date));
		if (!old.equals(getDateStr())) {
			ItemEvent e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, getDateStr(), ItemEvent.SELECTED);
			for (ItemListener l : listenerList.getListeners(ItemListener.class)) {
				l.itemStateChanged(e);
			}
		}
	}

	public void addItemListener(ItemListener l) {
		listenerList.add(ItemListener.class, l);
	}

	public void removeItemListener(ItemListener l) {
		listenerList.remove(ItemListener.class, l);
	}

	public Object[] getSelectedObjects() {
		return new Object[] { getDateStr() };
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (field != null) field.setEnabled(enabled);
		if (arrow != null) arrow.setEnabled(enabled);
	}

	public void setFont(Font font) {
		super.setFont(font);
		if (field != null) field.setFont(font);
	}
}
