/*
 * Opens the configured log directory with UIUtils.openFile, first resolving a relative setting
 * against the process working directory. Errors only go to ErrorHandler; no dialog is shown.
 */
package jp.brisalor.cam.ui.swing.actions.filemenu;

import app.common.ErrorHandler;

import java.awt.event.ActionEvent;
import java.io.File;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class OpenLogFolderAction extends CustomAction {

    @Override
    protected void execute(ActionEvent evt) throws Exception {
        try {
            String s = ApplicationConfig.getInstance().getLogDir();
            UIUtils.openFile(new File(s).getAbsolutePath());
        } catch (Exception e) {
            ErrorHandler.dispose(e);
        }
    }

}
