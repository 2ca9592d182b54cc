/*
 * Subclasses JTextArea without adding or overriding anything, so instances behave exactly like a
 * plain JTextArea.
 */
package jp.brisalor.cam.ui.swing.common.dialog;

import javax.swing.JTextArea;

public class TranslateTextArea extends JTextArea{
}
