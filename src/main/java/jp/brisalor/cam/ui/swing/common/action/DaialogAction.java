/*
 * Opens a dialog named by the action command. The part before '#' is a class name to instantiate,
 * and the part after it lists ';'-separated properties to set on the new dialog. A CommonDialog
 * also takes this action's name, id and description before initialize() builds its layout.
 */
package jp.brisalor.cam.ui.swing.common.action;

import app.util.BeanUtil;
import app.util.StringUtil;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.AbstractDialog;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.util.WindowHandle;

public class DaialogAction extends CustomAction {

    protected void execute(ActionEvent evt) throws Exception {
        String daialogClass = getActionCommandName();
        String[] temp = daialogClass.split("#");
        daialogClass = temp[0];
        final AbstractDialog dialog = (AbstractDialog) BeanUtil.newInstance(daialogClass);
        // For a command "X#p1;p2", temp is {"X", "p1;p2"}, and StringUtil.parseKeySet splits p1
        // and then p2 into a property name and a value.
        if (temp.length > 1) {
            String[] params = temp[1].split(";");
            for (int i = 0; i < params.length; i++) {
                String[] ss = StringUtil.parseKeySet(params[i]);
                BeanUtil.setProperty(dialog, ss[0], ss[1]);
            }
        }
        if (dialog instanceof CommonDialog) {
            CommonDialog cdialog = (CommonDialog) dialog;
            cdialog.setTitle(getActionName());
            cdialog.setActionID(getId());
            cdialog.setActionName(getActionName());
            cdialog.setDesc(getShortDescription());
            cdialog.initialize();
        }
        // Without an event, the dialog goes through WindowHandle.active after the main window
        // instead of through setVisible.
        if (evt != null) {
            dialog.setVisible(true);
	    } else {
	        WindowHandle.active(Main.getInstance(), new Runnable() {
	            public void run() {
	                WindowHandle.active(dialog);
	            }
	        });
	    }
    }

}
