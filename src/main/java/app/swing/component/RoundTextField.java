/*
 * Text field painted as a rounded box. Being non-opaque, it gets no square background fill, so
 * only the rounded fill shows. Side padding of half the arc keeps text off the corners.
 */
package app.swing.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

/**
 * 角の丸いテキストフィールド（検索欄用）
 */
public class RoundTextField extends JTextField {
	private static final int ARC = 16;

	public RoundTextField() {
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(2, ARC / 2, 2, ARC / 2));
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(getBackground());
		g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
		g2.setColor(Color.GRAY);
		g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
		g2.dispose();
		// Runs after the shape so the text and caret paint on top of it.
		super.paintComponent(g);
	}
}
