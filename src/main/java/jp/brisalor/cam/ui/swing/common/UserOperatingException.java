/*
 * Runtime exception that shows its message in an error dialog as soon as it is constructed, before
 * any throw, when StringUtil.isExist accepts the message.
 */
package jp.brisalor.cam.ui.swing.common;

import app.util.StringUtil;

import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

public class UserOperatingException extends RuntimeException {

    public UserOperatingException(String message) {
        super(message);
        if (StringUtil.isExist(message)) {
            MsgDialog.showErrorMessage(message);
        }
    }

    /* (非 Javadoc)
     * @see java.lang.Throwable#printStackTrace()
     */
    public void printStackTrace() {
        printStackTrace(System.err);
    }
}
