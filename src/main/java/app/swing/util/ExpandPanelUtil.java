/*
 * Turns an ordinary JPanel into a collapsible section whose title label is drawn in its border and
 * toggles it on click. makeExpandPanel captures the panel's preferred height and current children
 * once. doExpand and doCollapsed then switch child visibility, icon, the " >>" title suffix,
 * border and preferred height. The label's icon acts as the state flag. Each click also resizes
 * the enclosing window by the captured height minus COLLAPSED_HIGHT.
 */
package app.swing.util;

import app.swing.component.ComponentTitledBorder;
import app.swing.component.ExpandPanel;
import app.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/** ExpandPanel同様のいわゆるアコーディオンなパネルを簡易的に作EXpandPanelを使わないJPanelに処理を置きかえる */
public class ExpandPanelUtil {
	/**
	 * Collapsed panel height in pixels, also used in the window height change.
	 */
	private static final int COLLAPSED_HIGHT = 30;

	private static  Border emptyBorder = BorderFactory
			.createEmptyBorder(0, 0, 5, 0);
	private static ImageIcon expandIcon = new ImageIcon(
			ExpandPanel.class.getResource("expand_icon.png"));
	private static ImageIcon collapsedIcon = new ImageIcon(
			ExpandPanel.class.getResource("collapsed_icon.png"));

	public static void makeExpandPanel(final JPanel panel, String title, boolean expand) {
		// Read before any border or size change so expanding restores the original height.
		// Children added after this call are not shown or hidden by the toggle.
		final int preferredHeight = panel.getPreferredSize().height;
		final Component[] components = panel.getComponents();

		final JLabel titleLB = new JLabel(title);
		final ComponentTitledBorder collapsedBorder = new ComponentTitledBorder(
				titleLB, panel, BorderFactory.createEmptyBorder());
		final ComponentTitledBorder expandBorder = new ComponentTitledBorder(
				titleLB, panel, BorderFactory.createEtchedBorder());
		titleLB.setForeground(new Color(0, 70, 213));

		// 同じ時刻のクリックイベントが重複して届いた場合は無視する
		titleLB.addMouseListener(new MouseAdapter() {
			long when = 0;
			@Override
			public void mouseClicked(MouseEvent e) {
				if (when == e.getWhen()) {
					return;
				}
				when = e.getWhen();
				int winAddHighat = 0;

				// State is read from the icon, which works because only the two shared static
				// icons are ever set.
				if (titleLB.getIcon().equals(expandIcon)) {
					doCollapsed(panel, titleLB,  collapsedBorder, components);
					// Example: a captured height of 200 shrinks the window by 170 on collapse and
					// grows it by 170 on expand.
					winAddHighat = - preferredHeight + COLLAPSED_HIGHT;
				} else {
					doExpand(panel, titleLB,  expandBorder, components, preferredHeight);
					winAddHighat = preferredHeight - COLLAPSED_HIGHT ;
				}
				// The window is looked up at click time, so the panel must already sit inside one.
				Window win = SwingUtilities.getWindowAncestor(panel);
				Dimension d = new Dimension(win.getSize().width,
					win.getSize().height + winAddHighat);
				ComponentUtil.reSizeWindow(win, d);
			}
		});

		// The initial state is applied without resizing any window.
		if (expand) {
			doExpand(panel, titleLB, expandBorder, components, preferredHeight);
		} else {
			doCollapsed(panel, titleLB, collapsedBorder, components);
		}
	}

	private static void doExpand(JPanel panel, JLabel l,
			ComponentTitledBorder eBorder, Component[] components, int height) {
		setVisible(components, true);
		l.setIcon(expandIcon);

		// Strips the suffix added on collapse so repeated toggles don't pile it up.
		l.setText(StringUtil.replace(l.getText(), " >>", ""));
		// The outer empty border adds a 5-pixel gap below the etched titled border.
		panel.setBorder(BorderFactory.createCompoundBorder(
				emptyBorder, eBorder));
		panel.setPreferredSize(new Dimension(panel
				.getPreferredSize().width, height));
	}

	private static void doCollapsed(JPanel panel, JLabel l,
			ComponentTitledBorder cBorder, Component[] components) {
		setVisible(components, false);
		l.setIcon(collapsedIcon);

		l.setText(l.getText() + " >>");
		panel.setBorder(cBorder);
		panel.setPreferredSize(new Dimension(panel.getPreferredSize().width, COLLAPSED_HIGHT));
	}

	private static void setVisible(Component[] components, boolean visible) {
		for (int i = 0; i < components.length; i++) {
			components[i].setVisible(visible);
		}
	}

}
