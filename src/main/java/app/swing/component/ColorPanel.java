/*
 * An undecorated popup window with twelve fixed colour swatches, an "Other" entry that opens the
 * standard colour chooser, and a "Close" entry. showColor records the caller's listener and places
 * the window relative to the invoking component. Any pick stores the colour in selectColor and
 * calls the listener with a null event, so the listener must read selectColor itself. The window
 * stays open after a pick until Close is pressed.
 */
package app.swing.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ListSelectionListener;

/**
 * 色を選択する色選択ポップアップを提供します。<br>
 * 
 */
public class ColorPanel extends  JWindow {

	/**
	 * Last colour picked; null until the first pick.
	 */
	public Color selectColor    ;

	JPanel colorPanel;
	Component invoker;
	ListSelectionListener listener;

	public ColorPanel() {
		setPreferredSize(new Dimension(220, 120));

		colorPanel = new JPanel();
		colorPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED, null, null, null, null));
		getContentPane().add(colorPanel, BorderLayout.CENTER);

		FlowLayout fl_colorPanel = new FlowLayout();
		fl_colorPanel.setAlignment(FlowLayout.LEFT);
		colorPanel.setLayout(fl_colorPanel);

		// ボタン設定
		setColorButton(Color.BLACK);
		setColorButton(Color.DARK_GRAY);
		setColorButton(Color.GRAY);
		setColorButton(Color.CYAN);
		setColorButton(Color.BLUE);
		setColorButton(Color.GREEN);
		setColorButton(Color.RED);
		setColorButton(Color.MAGENTA);
		setColorButton(Color.PINK);
		setColorButton(Color.ORANGE);
		setColorButton(Color.YELLOW);
		setColorButton(Color.WHITE);

		setColorChooser();
		setCloseButton();

		setLocationRelativeTo(null);
		pack();
	}
	/**
	 * 色選択ボックスを表示します
	 * @param invoker 表示を要求したコンポーネント
	 * @param relX X座標
	 * @param relY Y座標
	 * @param listener 色を選択した場合に通知するリスナ
	 */
	public void showColor(Component invoker, int relX, int relY, ListSelectionListener listener) {
		this.invoker = invoker;
		this.listener = listener;
		Point invokerOrigin = invoker.getLocationOnScreen();
		// relX and relY are offsets from the invoker's top-left corner on screen, so the invoker
		// must be showing or getLocationOnScreen throws.
		setLocation(invokerOrigin.x + relX, invokerOrigin.y + relY);
		setVisible(true);
	}

	/**
	 * Each swatch is a 30x30 label whose background is the colour; setOpaque(true) is needed or
	 * the background is not painted. It reacts on mouse press, not click.
	 */
	void setColorButton(final Color color) {
		JLabel label = new ClickableLabel();
		label.setPreferredSize(new Dimension(30, 30));
		label.setBackground(color);
		label.setOpaque(true);
		label.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				selectColor = color;
				if(listener != null)
					listener.valueChanged(null);
			}
		});
		colorPanel.add(label);
	}

	void setColorChooser() {
		JLabel label = new ClickableLabel("Other");
		label.setForeground(new Color(0,204,204));
		label.setPreferredSize(new Dimension(30, 30));
		label.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				// Blocks until the dialog closes and returns null on cancel, so listeners are then
				// notified with a null selectColor.
				Color select = JColorChooser.showDialog(JOptionPane.getRootFrame(), "", null);
				selectColor = select;
				if(listener != null)
					listener.valueChanged(null);
			}
		});

		colorPanel.add(label);
	}

	void setCloseButton() {
		JLabel label = new ClickableLabel("Close");
		label.setForeground(new Color(0,204,204));
		label.setPreferredSize(new Dimension(30, 30));
		label.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Hides and releases the window; a later showColor call makes it visible again.
				setVisible(false);
				dispose();
			}
		});

		colorPanel.add(label);
	}
}
