/*
 * Installed by initialize as the JVM-wide default handler for uncaught exceptions. Outside server
 * mode, a UserOperationException is shown in an info dialog with its message. All other
 * throwables, and every throwable in server mode, are logged at SEVERE with the thread name and
 * ErrorHandler's text.
 */
package jp.brisalor.cam;

import app.base.UserOperationException;
import app.common.ErrorHandler;

import java.util.logging.Logger;

import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.RuntimeUtil;

public class UncaughtHandler implements Thread.UncaughtExceptionHandler {

    public static void initialize() {
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler());
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
    	// 利用者操作による例外はダイアログで通知する
    	if (e instanceof UserOperationException && !RuntimeUtil.isRunningServerMode()) {
    		MsgDialog.showInfoMessage(e.getMessage());
    		return;
    	}
        // The logger is looked up on each call, not kept in a field.
        Logger log = Logger.getLogger(UncaughtHandler.class.getName());
        log.severe("Exception in thread \"" + t.getName() + "\" ");
        log.severe(ErrorHandler.toString(e));
    }

}
