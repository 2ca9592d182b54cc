/*
 * Turns an embedded browser toolbar and its browser tabs on or off from the add-on menu, and saves
 * that choice in the stored window settings. A server-mode confirmation and a Windows host are
 * both required before anything happens. The "AddBrowser" menu item's check state is used only to
 * block enabling when FunctionDef reports the browser function unavailable. An
 * "OpenBrowserToolBar" command just opens the home URL and adds the toolbar, leaving the saved
 * flag untouched. Otherwise the saved flag decides the direction: false adds the toolbar, and true
 * removes it along with every browser tab. The flag is then inverted and saved.
 */
package jp.brisalor.cam.ui.swing.actions.addon;

import app.util.RuntimeUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.server.FunctionDef;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.browser.BrowserToolBar;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class AddBrowser extends CustomAction {
    @Override
    protected void execute(ActionEvent evt) throws Exception {
        // サーバモード確認
		if(!RuntimeUtil.confirmAndShowServerMode())	return;
		
		// Windows以外は動作できない
        if (!RuntimeUtils.isWindows())return;

        JPopupMenu viewMenu = BarFactory.createPopupMenu("addon-menu"); //$NON-NLS-1$
        JMenuItem item = UIUtils.serchMenuItem(viewMenu, "AddBrowser");
        // The check state only gates the restriction message below; which way the toggle goes is
        // decided later by the saved flag, not by this value.
        boolean r=item.isSelected();
        
        if(r && !FunctionDef.availableBrowser()){
        	MsgDialog.showInfoMessage("この機能は利用できないよう制限されています。");
        	return;
        }
        
        BrowserToolBar bar = BrowserToolBar.getInstance();

        if("OpenBrowserToolBar".equals(evt.getActionCommand())){
			// ブラウザを開く
			UIUtils.openInsideBrowser(CAMConst.camhomeURL);
			// ツールバーを追加
			bar.addToolBar();
        	return;
        }

        WindowLocation l = SaveWindow.getLocation();
        JTabbedPane pane=Main.getInstance().getMessageTab();
        // The saved flag, not the menu check, picks the branch: false means the toolbar is
        // currently off, so it is loaded with the home URL and added.
        boolean ret = l.isAddBrowserToolBar();
        if (!ret) {
        	bar.loadURL(CAMConst.camhomeURL);
            bar.addToolBar();
        }else{
        	Main.getInstance().getToolBarPanel().remove(bar);
        	// Tabs are visited from the last index down, so removing one never shifts an index
        	// still to be checked; with 3 tabs, j takes the values 2, 1 and 0.
        	int tabCount=(pane.getTabCount()-1);
        	for(int j=tabCount;j>=0;j--){
        		Component c=pane.getComponentAt(j);
        		if(UIUtils.isBrowserPanel(c))pane.remove(j);
        	}
        }
        Main.active();
        // The flag is inverted only after the UI change, so the next run takes the opposite
        // branch, and it is saved right away.
        l.setAddBrowserToolBar(!ret);
        SaveWindow.saveWindowLocation();
    }

}
