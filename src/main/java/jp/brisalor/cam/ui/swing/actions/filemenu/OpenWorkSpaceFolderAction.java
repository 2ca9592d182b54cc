/*
 * Opens the main window's workspace folder with UIUtils.openFile. Any failure, including a
 * ClassCastException when the main window is not a Main, goes to ErrorHandler without showing a
 * dialog.
 */
package jp.brisalor.cam.ui.swing.actions.filemenu;

import app.common.ErrorHandler;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class OpenWorkSpaceFolderAction extends CustomAction {

    @Override
    protected void execute(ActionEvent evt) throws Exception {
        try {
            Main main = (Main) Application.getMainWindow();
            String s = main.getWorkSpacePath();
            UIUtils.openFile(s);
        } catch (Exception e) {
            ErrorHandler.dispose(e);
        }
    }
}
