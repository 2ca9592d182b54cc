/*
 * Handles a click on a quick-message menu item by putting the item's text into the input panel and
 * then sending it at once.
 */
package jp.brisalor.cam.ui.swing.actions.quickmsg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import jp.brisalor.cam.ui.swing.InputPanel;
import jp.brisalor.cam.ui.swing.Main;

class QuickActionListener implements ActionListener {
	public boolean append;

	public void actionPerformed(ActionEvent e) {
		InputPanel panel = Main.getInstance().getInputPanel();
		JMenuItem item = (JMenuItem) e.getSource();
		// When append is true, the text goes on a new line after the current input; otherwise it
		// replaces the whole text pane.
		if (append) {
			panel.setString("\n" + item.getText());
		} else {
			panel.getJTextPane().setText(item.getText());
		}
		// The send runs only after the text is set, so it sends the chosen message.
		InputPanel.SendActionListener listener = panel.new SendActionListener();
		listener.actionPerformed(e);
	}

}
