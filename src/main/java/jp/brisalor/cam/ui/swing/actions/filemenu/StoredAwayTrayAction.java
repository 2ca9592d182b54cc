/*
 * Calls applicationClosing on the singleton Main, passing null where that method takes an event
 * argument.
 */
package jp.brisalor.cam.ui.swing.actions.filemenu;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;

public class StoredAwayTrayAction extends CustomAction {

    @Override
    protected void execute(ActionEvent evt) throws Exception {

        Main.getInstance().applicationClosing(null);
    }
}
