/*
 * Static helpers around JOptionPane.showMessageDialog for information and error messages; titles
 * default to empty, or to a fixed error title where none is given. The text and error variants
 * wrap the message in a read-only JTextArea, which keeps its line breaks and lets the text be
 * selected, while showInfoMessage passes the plain string.
 */
package app.swing.component;

import app.util.RuntimeUtils;

import java.awt.Component;
import java.awt.Font;
import java.awt.SystemColor;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class ShowDialog {
    public static void showInfoText(String message, String title) {
        showInfoText(null, message, title);
    }

    public static void showInfoText(Component parent, String message, String title) {
        JTextArea jTextArea = getMegTxt(message);
        JOptionPane.showMessageDialog(parent, jTextArea, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showInfoMessage(String message) {
        showInfoMessage(null, "", message);
    }

    public static void showInfoMessage(Component parent, String message) {
        showInfoMessage(parent, "", message);
    }

    public static void showInfoMessage(Component parent, String title, String message) {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showErrorMessage(String message) {
        showErrorMessage(null, "エラー", message);
    }

    public static void showErrorMessage(Component parent, String title, String message) {
        JTextArea jTextArea = getMegTxt(message);
        JOptionPane.showMessageDialog(parent, jTextArea, title, JOptionPane.ERROR_MESSAGE);
    }

    public static void showErrorMessage(Component parent, String message) {
        JTextArea jTextArea = getMegTxt(message);
        JOptionPane.showMessageDialog(parent, jTextArea, "エラー", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Builds the message area with the system control background so it blends into the dialog.
     * When RuntimeUtils.isWindowsVistaAbove reports true, the font becomes the named family, style
     * 0 (PLAIN), size 13.
     */
    private static JTextArea getMegTxt(String message) {
        JTextArea jTextArea = new JTextArea(message);
        jTextArea.setEditable(false);
        jTextArea.setBackground(SystemColor.control);
        if (RuntimeUtils.isWindowsVistaAbove()) {
            jTextArea.setFont(new java.awt.Font("メイリオ", 0, 13));
        }
        jTextArea.setEditable(false);
        return jTextArea;
    }
}
