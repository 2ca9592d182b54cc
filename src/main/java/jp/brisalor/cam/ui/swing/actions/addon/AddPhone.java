/*
 * Hands the work to the action registered under "PhoneConfigDialog" in the ActionManager, with no
 * behaviour of its own.
 */
package jp.brisalor.cam.ui.swing.actions.addon;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import jp.brisalor.cam.ui.swing.common.action.CustomAction;

import org.bushe.swing.action.ActionManager;

public class AddPhone extends CustomAction {
    @Override
    protected void execute(ActionEvent evt) throws Exception {
		Action action = ActionManager.getInstance().getAction(
			"PhoneConfigDialog");
         // A null event is passed, so the delegated action receives no command string or source
         // from this call.
         action.actionPerformed(null);
    }
}
