/*
 * Inserts a quotation into the input, then opens a new quick-message popup whose items append
 * their text on a new line and send.
 */
package jp.brisalor.cam.ui.swing.actions.quickmsg;

import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.actions.edit.SelectQuotation;

public class SelectQuotationAndQuickMsg extends SelectQuotation {
	protected void execute(ActionEvent evt) throws Exception {
		// 引用文
		super.execute(evt);

		// append is true here, so the quotation already in the input is kept; this menu is built
		// fresh on every call rather than taken from the cache.
		JPopupMenu menu = QuickMessageAction.createQuickMessage(true);
		menu.show(Main.getInstance().inputPanel, 200, 40);
	}
}
