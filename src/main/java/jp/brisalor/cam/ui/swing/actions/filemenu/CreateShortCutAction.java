/*
 * Creates or deletes a startup-folder shortcut for the application by generating a small VBScript,
 * running it, and reporting the outcome in dialogs. execute checks for Web Start and for the
 * startup folder, then builds the script with the shortcut path and the arguments field filled in.
 * createShortCutFile then substitutes the install-path placeholders, writes the script to a
 * temporary file and runs it. getShortCutDir picks the folder by Windows version and
 * getShortCutPath picks the file name by server mode, so the create and delete branches act on the
 * same path.
 */
package jp.brisalor.cam.ui.swing.actions.filemenu;

import app.common.ErrorHandler;
import app.util.IOUtil;
import app.util.ProcessUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class CreateShortCutAction extends CustomAction {

    private static final Logger logger = Logger.getLogger(CreateShortCutAction.class.getName());

    private String errmsg = "\u3053\u306E\u74B0\u5883\u3067\u306F\u3053\u306E\u6A5F\u80FD\u3092\u3054\u5229\u7528\u3067\u304D\u307E\u305B\u3093\u3002\n\u624B\u52D5\u3067\u30B7\u30E7\u30FC\u30C8\u30AB\u30C3\u30C8\u30D5\u30A1\u30A4\u30EB\u3092\u4F5C\u6210\u3057\u3001\n\u30B9\u30BF\u30FC\u30C8\u30A2\u30C3\u30D7\u30D5\u30A9\u30EB\u30C0\u3078\u30B3\u30D4\u30FC\u3057\u3066\u304F\u3060\u3055\u3044\u3002";

    /**
     * When true, a successful creation skips opening the startup folder and the confirmation
     * message; failure messages are still shown.
     */
    private boolean silent;

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Inserted verbatim inside the quoted .Arguments value of the shortcut. It is package-private
     * so CreateShortCutOptionAction can set it before calling execute; the default is "0".
     */
    String arguments = "0";

    @Override
    protected void execute(ActionEvent evt) throws Exception {
        if (RuntimeUtil.isWebStart()) {
            MsgDialog.showInfoMessage("Java Web Start \u7248\u3067\u306F\u30B9\u30BF\u30FC\u30C8\u30A2\u30C3\u30D7\u306B\u767B\u9332\u3067\u304D\u307E\u305B\u3093\u3002");
            return;
        }

        final String SHORT_CUT_DIR = getShortCutDir();

        // Checked before any script is built, so if the user's startup folder is at neither
        // hard-coded location, nothing is written or run.
        if (!new File(SHORT_CUT_DIR).exists()) {
            MsgDialog.showErrorMessage(this.errmsg);
            return;
        }

        final String SHORT_CUT_PATH = getShortCutPath();
        // ${TARGET_PATH} and ${WORKING_DIRECTORY} are left as placeholders here because
        // createShortCutFile resolves the install path and substitutes them.
        final String txt = ""
            + "Set WSHShell = Wscript.CreateObject(\"Wscript.Shell\")\n"
            + "Set objSc = WSHShell.CreateShortcut(\"" + SHORT_CUT_PATH + "\")\n"
            + "With objSc\n"
            + ".TargetPath=\"${TARGET_PATH}\"\n"
            + ".WorkingDirectory=\"${WORKING_DIRECTORY}\"\n"
            + ".Arguments=\"" + this.arguments + "\"\n"
            + ".Save\n"
            + "End With";

        try {

            // Commands starting with "CreateShortCut" create the shortcut; any other command takes
            // the removal branch after a confirmation.
            if (evt.getActionCommand().startsWith("CreateShortCut")) {
                String[] ret = CreateShortCutAction.createShortCutFile(txt);

                // A third element of "0" means success; otherwise the first two elements are
                // logged at info level and the generic error message is shown.
                if (ret[2].equals("0")) {
                    if (!this.silent) {
                        UIUtils.openFile(SHORT_CUT_DIR);
                        MsgDialog.showInfoMessage("ショットカットファイル\n「" + SHORT_CUT_PATH + "」\nを作成しました。");
                    }
                    return;
                } else {
                    logger.info(ret[0] + "\n" + ret[1]);
                    MsgDialog.showErrorMessage(this.errmsg);
                }
            } else {
                int ret = MsgDialog.showOptionDialog(
                    "\u30B9\u30BF\u30FC\u30C8\u30A2\u30C3\u30D7\u767B\u9332\u3092\u89E3\u9664\u3057\u307E\u3059\u304B\uFF1F\n" +
                        "\u203B\u89E3\u9664\u3059\u308B\u3068Windows\u306E\u8D77\u52D5\u3068\u540C\u6642\u306B\u8D77\u52D5\u3057\u306A\u304F\u306A\u308A\u307E\u3059\u3002"
                );
                // Any return other than 0 leaves the shortcut in place.
                if (ret != 0) {
                    return;
                }

                File f = new File(SHORT_CUT_PATH);
                f.delete();
                UIUtils.openFile(SHORT_CUT_DIR);
                MsgDialog.showInfoMessage("ショットカットファイル\n「" + SHORT_CUT_PATH + "」\nを削除しました。");
            }
        } catch (Exception e) {
            ErrorHandler.dispose(e);
            MsgDialog.showErrorMessage(this.errmsg);
        }
    }

    /**
     * Replaces the two placeholders in txt, writes the result to a temporary .vbs file, runs it
     * and returns the array from ProcessUtil.readCommand unchanged. The temp file is deleted in
     * the finally block, with deleteOnExit as a fallback.
     */
    public static String[] createShortCutFile(String txt) throws IOException, InterruptedException {
        File temp = File.createTempFile("ShortCut", ".vbs");
        try {
            // The file made by createTempFile is removed at once so that only its unique name is
            // kept; IOUtil.writeFileLine then writes the script to that path.
            if (temp.exists()) {
                temp.delete();
            }
            temp.deleteOnExit();

            String iconName = "cam.exe";
            // The target executable follows server mode, matching the .lnk name from
            // getShortCutPath; for example, install path C:\App gives target C:\App\cam.exe and
            // working directory C:\App.
            if (RuntimeUtil.isRunningServerMode()) {
                iconName = "camserver.exe";
            }

            String s = "";
            s = StringUtil.replace(txt, "${TARGET_PATH}", Main.getInstance().installPath + "\\" + iconName);
            s = StringUtil.replace(s, "${WORKING_DIRECTORY}", Main.getInstance().installPath);
            IOUtil.writeFileLine(temp, s);

            String[] ret = ProcessUtil.readCommand("\"" + temp.getAbsolutePath() + "\"");

            if (logger.isLoggable(Level.CONFIG)) {
                logger.config("ret[0]=" + ret[0]);
                logger.config("ret[1]=" + ret[1]);
                logger.config("ret[2]=" + ret[2]);
            }
            return ret;
        } finally {
            temp.delete();
        }
    }

    /**
     * Returns the per-user startup folder with a trailing backslash, built from user.name on drive
     * C. Vista and later use the Users\...\AppData path, older systems the Documents and Settings
     * path.
     */
    public static String getShortCutDir() {
        String SHORT_CUT_DIR = "C:\\Documents and Settings\\" + System.getProperty("user.name") + "\\\u30B9\u30BF\u30FC\u30C8 \u30E1\u30CB\u30E5\u30FC\\\u30D7\u30ED\u30B0\u30E9\u30E0\\\u30B9\u30BF\u30FC\u30C8\u30A2\u30C3\u30D7\\";
        if (RuntimeUtils.isWindowsVistaAbove()) {
            SHORT_CUT_DIR = "C:\\Users\\" + System.getProperty("user.name") + "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup\\";
        }

        return SHORT_CUT_DIR;
    }

    public static String getShortCutPath() {
        final String SHORT_CUT_DIR = getShortCutDir();
        if (RuntimeUtil.isRunningServerMode()) {
            return SHORT_CUT_DIR + "camserver.lnk";
        } else {
            return SHORT_CUT_DIR + "cam.lnk";
        }
    }
}
