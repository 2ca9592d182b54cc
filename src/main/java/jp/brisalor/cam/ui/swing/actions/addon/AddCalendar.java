/*
 * Turns the calendar add-on on or off. The "OpenCalendarToolBar" command only opens the calendar
 * and leaves the settings unchanged. Otherwise the "AddCalendar" menu item's check state is stored
 * and saved first, and the UI is updated later on the event thread. When checked, the calendar
 * opens, the schedule task is added and the add-on popup is rebuilt. When unchecked, the calendar
 * tab is closed, with confirmation if the application config asks for it, and the schedule task is
 * removed.
 */
package jp.brisalor.cam.ui.swing.actions.addon;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.JTreeCommon;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class AddCalendar extends CustomAction {
    @Override
    protected void execute(ActionEvent evt) throws Exception {
        if("OpenCalendarToolBar".equals(evt.getActionCommand())){
        	UIUtils.openCalendar();
        	return;
        }

        JPopupMenu viewMenu = BarFactory.createPopupMenu("addon-menu");
        // Declared final so the Runnable can use it; isSelected is read again when the Runnable
        // runs, not captured at this point.
        final JMenuItem item = UIUtils.serchMenuItem(viewMenu, "AddCalendar");
        WindowLocation l = SaveWindow.getLocation();
        l.setAddCalendar(item.isSelected());
        SaveWindow.saveWindowLocation();

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (item.isSelected()) {
                    jp.brisalor.cam.ui.swing.util.UIUtils.openCalendar();
                    CAMTaskPane.addSchedule();
                    JTreeCommon.reBuildAddonPopup();
                } else{
                	jp.brisalor.cam.ui.swing.util.UIUtils.closeTab("カレンダー", ApplicationConfig.getInstance().isConfirmCloceTab());
                	CAMTaskPane.removeSchedule();
                	// Clears the shared static calendar pane reference once its tab has been
                	// closed.
                	UIUtils.calendarPane=null;
                }
                
                // Runs in both branches, after the task pane has gained or lost the schedule
                // entry.
                Main.getInstance().decisionTreeSize();
            }
        });
    }
}
