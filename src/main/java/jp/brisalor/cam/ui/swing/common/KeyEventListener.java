/*
 * Moves keyboard focus between two fixed components: on a key press, plain Tab sends focus to
 * forwardComponent and Shift+Tab sends it to previousComponent. Both targets may be given in the
 * constructor or set later, and a null target leaves that key unhandled.
 */
package jp.brisalor.cam.ui.swing.common;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

public class KeyEventListener extends KeyAdapter {

    /**
     * Focus target for Tab with no modifier; null turns that jump off.
     */
    protected JComponent forwardComponent = null;
    protected JComponent previousComponent = null;

    public KeyEventListener() {

    }

    public KeyEventListener(JComponent forwardComponent, JComponent previousComponent) {
        this.forwardComponent = forwardComponent;
        this.previousComponent = previousComponent;
    }

    /* (非 Javadoc)
     * @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
     */
    public void keyPressed(KeyEvent e) {
        int pressedKey = e.getKeyCode();
        int mod = e.getModifiers();
        // The modifier mask must match exactly, so Ctrl+Tab, Ctrl+Shift+Tab or a missing target
        // drops to the adapter's default handler.
        if (pressedKey == KeyEvent.VK_TAB && mod == 0
            && forwardComponent != null) {
            forwardComponent.requestFocus();
        } else if (pressedKey == KeyEvent.VK_TAB && mod == InputEvent.SHIFT_MASK
            && previousComponent != null) {
            previousComponent.requestFocus();
        } else {
            super.keyPressed(e);
        }
    }

    public JComponent getForwardComponent() {
        return forwardComponent;
    }

    public void setForwardComponent(JComponent forwardComponent) {
        this.forwardComponent = forwardComponent;
    }

    public JComponent getPreviousComponent() {
        return previousComponent;
    }

    public void setPreviousComponent(JComponent previousComponent) {
        this.previousComponent = previousComponent;
    }

}
