/*
 * Copies the check state of the menu item from Fusen.getAddFusenMenu() into the saved AddFusen
 * flag. When the flag is set, Fusen.load() runs before allVisible(true). Clearing the flag only
 * saves it and hides nothing here.
 */
package jp.brisalor.cam.ui.swing.actions.addon;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.ui.swing.Fusen;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;

public class AddFusen extends CustomAction {
    @Override
    protected void execute(ActionEvent evt) throws Exception {
        JMenuItem item = Fusen.getAddFusenMenu();

        WindowLocation l = SaveWindow.getLocation();
        l.setAddFusen(item.isSelected());
        if (l.isAddFusen()) {
            Fusen.load();
            Fusen.allVisible(true);
        }
        // Saved after loading, so the flag is persisted in either branch.
        SaveWindow.saveWindowLocation();
    }
}
