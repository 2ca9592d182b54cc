/*
 * Flips the saved chat add-on flag on the event thread. When the flag becomes set, chat items are
 * initialized. When it is cleared, chat tabs are closed and the chat task is removed. The settings
 * are saved last in either case. No menu item is read here, so the stored flag alone decides the
 * direction.
 */
package jp.brisalor.cam.ui.swing.actions.addon;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.UIItem;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class AddChatAction extends CustomAction {
    @Override
    protected void execute(ActionEvent evt) throws Exception {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                WindowLocation l = SaveWindow.getLocation();
                boolean mode = l.isAddChat();
                l.setAddChat(!mode);
                
				if(l.isAddChat()){
					UIItemMgr.initChat();
				}else{
					// Closes the tab of each registered UI item that has a panel and is not a
					// messenger, passing false so no confirmation is asked.
					Iterator itr = UIItemMgr.getUIItems().keySet().iterator();
					while(itr.hasNext()){
						String key = (String)itr.next();
						UIItem item = (UIItem)UIItemMgr.getUIItems().get(key);
						if(item != null && item.getPanel() != null && !UIItemMgr.isMessenger(item) && !l.isAddChat()){
							UIUtils.closeTab(key,false);
						}
					}
					// Runs once, after all of the item tabs have been handled.
					CAMTaskPane.removeChatTask();
				}

                SaveWindow.saveWindowLocation();
            }
        });
    }
}
