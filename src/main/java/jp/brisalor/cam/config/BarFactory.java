/*
 * Builds Swing menus, toolbars and popup menus from action definitions in the actions.xml
 * resource, which the constructor registers with ActionManager. The single factory is created on
 * the first getInstance call or by createPopupMenu when needed, since popups cannot be built
 * before the actions are registered. Popup menus are cached by name in a static map that
 * clearPopupMenu empties per name, and cancelPopupMenuAllForMac hides every cached popup and every
 * top-level menu.
 */
package jp.brisalor.cam.config;

import app.common.ErrorHandler;
import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

import org.bushe.swing.action.ActionManager;
import org.bushe.swing.action.ActionUIFactory;
import org.xml.sax.SAXException;

public class BarFactory {

    private JMenuBar menuBar;
    private JToolBar toolBar;
    public ActionManager manager;
    /**
     * Caches popups per name so repeated requests return the same JPopupMenu object;
     * clearPopupMenu drops an entry so the next request builds a fresh menu.
     */
    private static HashMap<String, JPopupMenu> popupMap = new HashMap<String, JPopupMenu>();
    private static ActionUIFactory UIFactory = ActionUIFactory.getInstance();

    private static BarFactory barFactory;

    public static BarFactory getInstance() {
        if (barFactory == null) {
            try {
                barFactory = new BarFactory();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return barFactory;
    }

    private BarFactory() throws Exception {
        // The resource is looked up relative to this class, so actions.xml must sit in the same
        // package.
        initActions(BarFactory.class.getResourceAsStream("actions.xml"));
    }

    /**
     * Every failure ends the application with exit code 0 after a dialog, so callers never see the
     * declared exceptions from here.
     */
    private void initActions(InputStream inputStream) throws SAXException,
        IOException {
        try {
            manager = ActionManager.getInstance();
            manager.register(inputStream);
        } catch (FileNotFoundException e) {
            ErrorHandler.dispose(e);
            MsgDialog
                .showErrorMessage("プログラムが適切な場所から起動されませんでした。"
                    + "\n" + "\n" + "　⇒ 適切な場所から再度実行し直してください。");
            System.exit(0);
        } catch (Exception e) {
            LoggerMan.getLogger().warning("InputStream=" + inputStream);
            MsgDialog.showCriticalMsg(e);
            System.exit(0);
        }
    }

    public static JPopupMenu createPopupMenu(String popupName) {
        JPopupMenu menu = popupMap.get(popupName);
        if (menu == null) {
            // Registers the actions before UIFactory builds the menu; a construction failure is
            // only printed, and the lookup below then decides.
            if (barFactory == null) {
                try {
                    barFactory = new BarFactory();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            menu = UIFactory.createPopupMenu(popupName);
            // A name with no definition throws and is not cached, so a later call tries again.
            if (menu == null) {
                throw new IllegalArgumentException(popupName
                    + "定義情報がありません。");
            }
            popupMap.put(popupName, menu);
        }
        return menu;
    }

    public static void clearPopupMenu(String popupName) {
        popupMap.remove(popupName);
    }

    /**
     * Does nothing outside macOS; errors are passed to ErrorHandler so hiding menus never throws
     * to the caller.
     */
    public static void cancelPopupMenuAllForMac() {
        if (RuntimeUtils.isMac() == false) {
            return;
        }

        try {
            Iterator<JPopupMenu> ite = popupMap.values().iterator();
            while (ite.hasNext()) {
                JPopupMenu menu = ite.next();
                menu.setVisible(false);
            }

            JMenuBar menuBar = Main.getInstance().getJJMenuBar();
            for (int i = 0; i < menuBar.getMenuCount(); i++) {
                JMenu menu = menuBar.getMenu(i);
                menu.setSelected(false);
                menu.getPopupMenu().setVisible(false);
            }
        } catch (Exception e) {
        	ErrorHandler.dispose(e);
        }

    }

    public JMenuBar getMenuBar() {
        if (menuBar == null) {
            // Built once from the "main-menu" definition and reused on later calls.
            menuBar = (UIFactory.createMenuBar("main-menu"));
        }
        return menuBar;
    }

    public JToolBar getToolBar() {
        if (toolBar == null) {
            // Built once from the "main-toolbar" definition and reused on later calls.
            toolBar = (UIFactory.createToolBar("main-toolbar"));
        }
        return toolBar;
    }

    public static ActionUIFactory getUIFactory() {
        return UIFactory;
    }

}
