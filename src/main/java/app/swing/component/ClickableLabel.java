/*
 * A JLabel that shows a hand cursor while the mouse is over it and the default cursor once it
 * leaves. Every constructor calls addListener, which a subclass may override to install its own
 * hover behaviour.
 */
package app.swing.component;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ClickableLabel extends JLabel  {

	public ClickableLabel() { addListener(); }

	public ClickableLabel(String text) {
		super(text, null, JLabel.LEADING);
		addListener();
	}

	public ClickableLabel(Icon image) {
		super(null, image, JLabel.CENTER);
		addListener();
	}

	public ClickableLabel(ImageIcon image) {
		super(null, image, JLabel.CENTER);
		addListener();
	}

    /**
     * Called from every constructor, so an override runs before the subclass's own constructor
     * body.
     */
    protected void addListener() {
        addMouseListener(new MouseAdapter() {
          public void mouseEntered(MouseEvent e) {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
          }
          public void mouseExited(MouseEvent e) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          }
        });
      }

}
