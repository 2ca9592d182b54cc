/*
 * Turns a panel into a section that folds and unfolds when its title label is clicked. initialize
 * snapshots the current child components, builds two titled borders around one shared label, and
 * applies the starting state. A mouse listener on the label then alternates doExpand and
 * doCollapsed, which show or hide the snapshotted children, swap icon, border and title suffix,
 * and set the preferred height. Each toggle also changes the parent's preferred height and the
 * window size by the same amount, so children must be added before initialize is called.
 */
package app.swing.component;

import app.swing.util.ComponentUtil;
import app.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class ExpandPanel extends JPanel {

    /**
     * Icons are shared by all instances; the click handler compares the label's icon with
     * expandIcon to tell which state the panel is in.
     */
    private static ImageIcon expandIcon = new ImageIcon(ExpandPanel.class.getResource("expand_icon.png"));
    private static ImageIcon collapsedIcon = new ImageIcon(ExpandPanel.class.getResource("collapsed_icon.png"));
    /**
     * Leaves a 5-pixel gap below the etched frame when expanded.
     */
    private static Border emptyBorder = BorderFactory.createEmptyBorder(0, 0,5, 0);

    /**
     * Starts collapsed, with a height of 50 when expanded.
     */
    public void initialize(String title) {
        initialize(title, true, 50);
    }

    public void initialize(String title, boolean collapsed, final int height) {
        this.setPreferredSize(new Dimension(100, 1));
        final JLabel l = new JLabel(title);
        final ComponentTitledBorder collapsedBorder = new ComponentTitledBorder(
                l,
                this,
                BorderFactory.createEmptyBorder());
        final ComponentTitledBorder expandBorder = new ComponentTitledBorder(
                l,
                this,
                BorderFactory.createEtchedBorder());
        // Only children present at this point are shown or hidden later.
        final Component[] components = this.getComponents();
        if (collapsed) {
            doCollapsed(l, collapsedBorder, components);
        } else {
            doExpand(l, expandBorder, components, height);
        }
        l.setForeground(new Color(0, 70, 213));
        l.addMouseListener(new MouseAdapter() {
            long when = 0;

            public void mouseClicked(MouseEvent e) {
                // Skips an event whose timestamp matches the last handled click, so one click
                // toggles only once.
                if (when == e.getWhen()) {
                    return;
                }
                when = e.getWhen();
                int add = 0;
                if (l.getIcon().equals(expandIcon)) {
                    doCollapsed(l, collapsedBorder, components);
                    // With height 50, collapsing passes -50 to the parent and window, and
                    // expanding passes +50.
                    add = -height;
                } else {
                    doExpand(l, expandBorder, components, height);
                    add = height;
                }
                // The parent's new preferred height is its current height plus the delta.
                if (getParent() instanceof JComponent) {
                    Dimension d = new Dimension(getParent().getSize().width,
                            getParent().getSize().height + add);
                    ((JComponent) getParent()).setPreferredSize(d);
                }
                Window win = SwingUtilities.getWindowAncestor(ExpandPanel.this);
                ComponentUtil.reSize(win, add);
            }
        });
    }

    private void doExpand(JLabel l, ComponentTitledBorder expandBorder, Component[] components, final int height) {
        setVisible(components, true);
        l.setIcon(expandIcon);
        // Removes the marker that collapsing appended, e.g. "Tools >>" becomes "Tools".
        l.setText(StringUtil.replace(l.getText(), " >>", ""));
        setBorder(BorderFactory.createCompoundBorder(emptyBorder,
                expandBorder));
        this.setPreferredSize(new Dimension(100, height));
    }

    private void doCollapsed(JLabel l, ComponentTitledBorder collapsedBorder, Component[] components) {
        setVisible(components, false);
        l.setIcon(collapsedIcon);
        l.setText(l.getText() + " >>");
        setBorder(collapsedBorder);
        // The collapsed preferred height is 1, compared with the given height when expanded.
        this.setPreferredSize(new Dimension(100,1));
    }

    private void setVisible(Component[] components, boolean visible) {
        for (int i = 0; i < components.length; i++) {
            components[i].setVisible(visible);
        }
    }
}
