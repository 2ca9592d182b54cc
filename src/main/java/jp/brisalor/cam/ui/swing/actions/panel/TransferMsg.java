/*
 * Passes the message in MessagePanel.linkedMessage to the main input's writeTransferMsg for
 * forwarding, and does nothing when no message is linked.
 */
package jp.brisalor.cam.ui.swing.actions.panel;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;

/*
 * メッセージを他に転送する。
 */
public class TransferMsg extends CustomAction {

	@Override
	protected void execute(ActionEvent ev) throws Exception {

		if(MessagePanel.linkedMessage == null) return;

		Main.getInput().writeTransferMsg(MessagePanel.linkedMessage);

	}
}
