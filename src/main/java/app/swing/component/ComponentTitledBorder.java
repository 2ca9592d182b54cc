/*
 * Wraps another border and draws a component in its top edge. getBorderInsets widens the top inset
 * to the component's height. paintBorder centres the inner border on that band and records where
 * the component was drawn. The mouse listener uses that rectangle to forward clicks, and until the
 * first paint rect is null, so clicks are ignored.
 */
package app.swing.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * タイトルの代わりにコンポーネント（ラベル等）を描く枠線。
 * container 上のクリックがタイトル部分なら、そのコンポーネントへ転送する。
 */
public class ComponentTitledBorder implements Border {
	private static final int OFFSET = 5;

	private final Component comp;
	private final JComponent container;
	private final Border border;
	private Rectangle rect;

	public ComponentTitledBorder(Component comp, JComponent container, Border border) {
		this.comp = comp;
		this.container = container;
		this.border = border;
		// 同じ container に複数の枠線が作られるので、転送は現在の枠線が自分のときだけ行う
		container.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (!isCurrentBorder() || rect == null || !rect.contains(e.getX(), e.getY())) return;
				// Coordinates are made relative to the component, because rect.x and rect.y give
				// where it was painted inside the container.
				comp.dispatchEvent(new MouseEvent(comp, e.getID(), e.getWhen(), e.getModifiersEx(),
						e.getX() - rect.x, e.getY() - rect.y, e.getClickCount(), e.isPopupTrigger(), e.getButton()));
			}
		});
	}

	private boolean isCurrentBorder() {
		Border b = container.getBorder();
		if (b instanceof CompoundBorder) {
			b = ((CompoundBorder) b).getInsideBorder();
		}
		return b == this;
	}

	public boolean isBorderOpaque() {
		return true;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Insets borderInsets = border.getBorderInsets(c);
		Insets insets = getBorderInsets(c);
		// Example: an inner top inset of 2 and a component height of 20 give a top inset of 20, so
		// the inner border moves down (20-2)/2 = 9 pixels and runs through the middle of the
		// title.
		int borderOffset = (insets.top - borderInsets.top) / 2;
		border.paintBorder(c, g, x, y + borderOffset, width, height - borderOffset);
		Dimension size = comp.getPreferredSize();
		rect = new Rectangle(x + OFFSET, y, size.width, size.height);
		comp.setSize(size);
		SwingUtilities.paintComponent(g, comp, (Container) c, rect);
	}

	public Insets getBorderInsets(Component c) {
		Dimension size = comp.getPreferredSize();
		Insets insets = border.getBorderInsets(c);
		insets.top = Math.max(insets.top, size.height);
		return insets;
	}
}
