/*
 * Makes a JLabel act like a push button by swapping its background and border on mouse events:
 * entering raises the border, pressing darkens and sinks it, and releasing or leaving restores the
 * lighter color with an etched border. The background only shows if the label is opaque.
 */
package app.swing.component;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * MouseListener fo label button
 */
public class LabelButtonMouseListener extends MouseAdapter {
    /**
     * bgColor is the resting color set on release and exit, while darkBgColor is only set while
     * the button is held down.
     */
    static final Color bgColor = new Color(190, 150, 140);
    static final Color darkBgColor = new Color(140, 100, 90);

    /**
     * These borders are static, so one instance of each is shared by every listener and every
     * label.
     */
    static final javax.swing.border.Border etchedLoweredBorder =
        new EtchedBorder(EtchedBorder.LOWERED);
    static final javax.swing.border.Border bevelRaisedBorder =
        new BevelBorder(BevelBorder.RAISED);
    static final javax.swing.border.Border bevelLoweredBorder =
        new BevelBorder(BevelBorder.LOWERED);

    /** Label for mouse listner */
    private JLabel label;

    /**
     * @param label Label for mouse listener
     */
    public LabelButtonMouseListener(JLabel label) {
        // Only this label is changed, not the event source, so the listener should be added to the
        // same label it was built with.
        this.label = label;
    }

    /**
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    public void mousePressed(MouseEvent e) {
        label.setBackground(darkBgColor);
        label.setBorder(bevelLoweredBorder);
    }

    /**
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased(MouseEvent e) {
        label.setBackground(bgColor);
        label.setBorder(etchedLoweredBorder);
    }

    /**
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    public void mouseExited(MouseEvent e) {
        label.setBackground(bgColor);
        label.setBorder(etchedLoweredBorder);
    }

    /**
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    public void mouseEntered(MouseEvent e) {
        // Only the border changes here, so the background stays as the last press, release or exit
        // left it.
        label.setBorder(bevelRaisedBorder);
    }
}
