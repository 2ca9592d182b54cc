/*
 * A flat button that fills its content area only while the mouse is over it, with a preferred size
 * of 25 by 25 pixels. The icon constructor calls the default one first, so both constructors
 * install the hover behavior.
 */
package app.swing.component;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;

public class IconButton extends JButton {

    public IconButton() {
        // The fill starts off; the listener turns it on when the mouse enters and off when it
        // leaves.
        this.setContentAreaFilled(false);
        this.setPreferredSize(new Dimension(25, 25));
        this.addMouseListener(new MouseAdapter() {

            public void mouseEntered(MouseEvent me) {
                setContentAreaFilled(true);
            }

            public void mouseExited(MouseEvent me) {
                setContentAreaFilled(false);
            }
        });
    }

    public IconButton(Icon defaultIcon) {
        this();
        this.setIcon(defaultIcon);
    }
}
