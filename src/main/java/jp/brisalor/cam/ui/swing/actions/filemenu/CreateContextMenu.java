/*
 * Runs one of two VBScript files from the system library folder, chosen by the action command, to
 * register or unregister a context-menu entry. It stops early with an info message under Java Web
 * Start, and with the errmsg dialog when the script file is absent. A status other than "0" from
 * the script is handled like any other exception: it is logged through ErrorHandler and reported
 * as a critical message.
 */
package jp.brisalor.cam.ui.swing.actions.filemenu;

import app.common.ErrorHandler;
import app.util.ProcessUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.channels.IllegalSelectorException;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.RuntimeUtil;

public class CreateContextMenu extends CustomAction {

    private String errmsg = "\u3053\u306E\u74B0\u5883\u3067\u306F\u3053\u306E\u6A5F\u80FD\u3092\u3054\u5229\u7528\u3067\u304D\u307E\u305B\u3093\u3002";

    @Override
    protected void execute(ActionEvent evt) throws Exception {
        try {
            if (RuntimeUtil.isWebStart()) {
                MsgDialog.showInfoMessage("Java Web Start \u7248\u3067\u306F\u30B9\u30BF\u30FC\u30C8\u30A2\u30C3\u30D7\u306B\u767B\u9332\u3067\u304D\u307E\u305B\u3093\u3002");
                return;
            }
            String file = "CreateContextMenuRegister.vbs";
            // A command starting with "CreateContextMenuUnRegister" selects the unregister script;
            // every other command keeps the register script.
            if (evt.getActionCommand().startsWith("CreateContextMenuUnRegister")) {
                file = "CreateContextMenuUnRegister.vbs";
            }
            File createVbs = new File(Main.getInstance().getSysLibPath(), file);
            if (!createVbs.exists()) {
                MsgDialog.showErrorMessage(errmsg);
                return;
            }

            // The path is wrapped in double quotes so a library folder containing spaces is passed
            // as one command token.
            String[] ret = ProcessUtil.readCommand("\"" + createVbs.getAbsolutePath() + "\"");
            // Only a third result element equal to "0" counts as success. Any other value is
            // turned into an exception, so the catch block below reports it the same way as other
            // failures.
            if (!"0".equals(ret[2])) {
                throw new IllegalSelectorException();
            }
        } catch (Exception e) {
            ErrorHandler.dispose(e);
            MsgDialog.showCriticalMsg(errmsg, e);
        }
    }
}
