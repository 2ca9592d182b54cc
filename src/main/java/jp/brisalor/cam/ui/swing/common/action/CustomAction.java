/*
 * Base for the application's actions. Every subclass shares a main-window reference captured once
 * when the class is loaded, and gets CONFIG-level logging from its own actionPerformedTry, which
 * does not call BasicAction's version. Subclasses can also use helpers to stop an unfinished
 * feature or to find the popup menu that fired them.
 */
package jp.brisalor.cam.ui.swing.common.action;

import app.util.BeanUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPopupMenu;

import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

import org.bushe.swing.action.BasicAction;

public abstract class CustomAction extends BasicAction {

    private static final Logger logger = Logger.getLogger(CustomAction.class.getName());

    protected static Application application;

    static {
        // Runs once at class initialisation, so this holds whatever Application.getMainWindow()
        // returned at that moment, for all subclasses.
        application = Application.getMainWindow();
    }

    /* (非 Javadoc)
     * @see org.bushe.swing.action.BasicAction#actionPerformedTry()
     */
    protected void actionPerformedTry() {
        if (logger.isLoggable(Level.CONFIG)) {
        	logger.config(toString());
        	String s = "Actionを実行します" + "\tat " + getClass().getName() + ".perform(" + BeanUtil.getShortClassName(this) + ".java:40)\n";
        	System.err.println(s);
        }
    }

    /* (非 Javadoc)
     * @see org.bushe.swing.action.BasicAction#execute(java.awt.event.ActionEvent)
     */
    protected void execute(ActionEvent evt) throws Exception {
    }

    /**
     * 作成中です…OKダイアログだけでこれを使う
     */
    protected void making() {
        MsgDialog.showInfoMessage("現在作成中ですm(_ _;)m");
        // Thrown after the info message so the calling action stops here.
        throw new IllegalStateException();
    }

    /**
     * 対象のActionを保持するMenuItemが含まれるPopupMenuを返す。
     * @return
     */
    protected JPopupMenu getInvokerMenu(ActionEvent evt) {
        // Assumes the event source is a Component; a menu item inside a JPopupMenu yields that
        // menu, anything else yields null.
        Component parent = ((Component) evt.getSource()).getParent();
        if (parent instanceof JPopupMenu) {
            return (JPopupMenu) parent;
        } else {
            return null;
        }
    }

}
