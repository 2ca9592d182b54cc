/*
 * Gives scroll bars a preferred thickness of 12 pixels when RuntimeUtils.isJava15Above() is true
 * and 15 otherwise, keeping a length of 48.
 */
package app.swing.component;

import app.util.RuntimeUtils;

import javax.swing.plaf.basic.BasicScrollBarUI;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollBar;

public class ThinScrollBarUI extends BasicScrollBarUI {

    /**
     * Each pair is width by height: d1 and d3 serve vertical bars, d2 and d4 horizontal ones, and
     * the same shared instances are returned to every caller.
     */
    static Dimension d1 = new Dimension(12, 48);
    static Dimension d2 = new Dimension(48, 12);
    static Dimension d3 = new Dimension(15, 48);
    static Dimension d4 = new Dimension(48, 15);

    public Dimension getPreferredSize(JComponent c) {
        if (RuntimeUtils.isJava15Above()) {
            return scrollbar.getOrientation() == JScrollBar.VERTICAL
                ? d1
                : d2;
        } else {
            return scrollbar.getOrientation() == JScrollBar.VERTICAL
                ? d3
                : d4;
        }
    }
}
