/*
 * Delegates to confirmCloseExit on the singleton Main; any confirmation and the exit itself are
 * handled there.
 */
package jp.brisalor.cam.ui.swing.actions.filemenu;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;

public class ShutdownAction extends CustomAction {

    @Override
    protected void execute(ActionEvent evt) throws Exception {

        Main.getInstance().confirmCloseExit();
    }
}
