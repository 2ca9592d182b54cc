/*
 * Inserts the current quotation through SelectQuotation, then sets and sends the chosen quick
 * message in the usual way.
 */
package jp.brisalor.cam.ui.swing.actions.quickmsg;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.ui.swing.actions.edit.SelectQuotation;

public class QuoteAndQuickActionListener extends QuickActionListener {

	public void actionPerformed(ActionEvent e) {
		SelectQuotation quotation = new SelectQuotation();
		quotation.actionPerformed(null);
		super.actionPerformed(e);
	}

}
