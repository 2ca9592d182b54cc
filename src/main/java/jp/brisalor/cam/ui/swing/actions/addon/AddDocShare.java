/*
 * Keeps the document-share add-on in step with the "AddDocShare" menu item's check state, storing
 * and saving it before acting. When checked, the document view is opened and its task pane entry
 * is added. When unchecked, the document-management tab is closed, with confirmation if the config
 * asks for it, and the entry is removed. The tree size is recomputed at the end, all on the
 * calling thread.
 */
package jp.brisalor.cam.ui.swing.actions.addon;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class AddDocShare extends CustomAction {
    @Override
    protected void execute(ActionEvent evt) throws Exception {

        JPopupMenu viewMenu = BarFactory.createPopupMenu("addon-menu");
        JMenuItem item = UIUtils.serchMenuItem(viewMenu, "AddDocShare");

        WindowLocation l = SaveWindow.getLocation();
        l.setAddDocShare(item.isSelected());
        SaveWindow.saveWindowLocation();

        if (item.isSelected()) {
        	jp.brisalor.cam.ui.swing.util.UIUtils.openDocShare();
            CAMTaskPane.addDocShare();
        } else{
        	jp.brisalor.cam.ui.swing.util.UIUtils.closeTab("文書管理", ApplicationConfig.getInstance().isConfirmCloceTab());
        	CAMTaskPane.removeDocShare();
        }

        // Runs in both branches, because either one changes the task pane contents.
        Main.getInstance().decisionTreeSize();
    }
}
