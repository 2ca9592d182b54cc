/*
 * Records the "AddImageViewer" menu item's check state in the saved window settings and persists
 * it straight away. No view is opened or closed in this action, so the only effect here is the
 * stored flag.
 */
package jp.brisalor.cam.ui.swing.actions.addon;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class AddImageViewer extends CustomAction {
    @Override
    protected void execute(ActionEvent evt) throws Exception {

        JPopupMenu viewMenu = BarFactory.createPopupMenu("addon-menu");
        JMenuItem item = UIUtils.serchMenuItem(viewMenu, "AddImageViewer");

        WindowLocation l = SaveWindow.getLocation();
        l.setAddImageViewer(item.isSelected());
        SaveWindow.saveWindowLocation();
    }
}
