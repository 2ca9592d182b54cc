/*
 * Backs up the configuration folder, the log folder or both into dated zip archives inside a
 * per-user subfolder of the backup directory, then prunes older archives there. Settings come from
 * XMLPersistence through getInstance. execBackup checks its preconditions, prepares the folder
 * with createTargetDir and hands each selected source to doZipAndEncrypt. That method zips into a
 * temporary file in the work path, encrypts it through encriptByPassword when a password is set,
 * and moves the result into place. Any exception in a run is shown in a dialog and turns the
 * result into false.
 */
package jp.brisalor.cam.config;

import app.common.ErrorHandler;
import app.util.DateUtil;
import app.util.EncryptUtil;
import app.util.FileSearch;
import app.util.IOUtil;
import app.util.StringUtil;
import app.util.logging.LoggerMan;
import app.util.tools.ZipCompression;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.RuntimeUtil;

public class BackupConfig {

    /**
     * Computed when the class is first loaded, so Main.getInstance() must already give a workspace
     * path by then; the value ends with a separator, so createTargetDir can append the user id
     * directly.
     */
    public static String DEFAULT_DIR = Main.getInstance().getWorkSpacePath()
        + File.separator + "bakup" + File.separator;

    /**
     * Used by encriptByPassword to decrypt the stored password field before encrypting archives.
     */
    public static final String key = "BackupConfig";

    private boolean config = false;

    private boolean logs = false;

    private String backupDir = DEFAULT_DIR;

    private boolean repeatAuto = false;

    private int bakupIntervalHour = 6;

    /**
     * Negated and passed as the last argument of FileSearch.listFiles when execBackup picks old
     * archives to delete; with the default 7 the call gets -7.
     */
    private int history = 7;

    /**
     * Held in encrypted form; when StringUtil.isExist reports nothing here, archives are left as
     * plain zips.
     */
    private String password;

    /**
     * There is no cached field here, so every call goes back to XMLPersistence.load.
     */
    public static BackupConfig getInstance() {
        return (BackupConfig) XMLPersistence.load(BackupConfig.class, true);
    }

    /**
     * Each failed precondition returns false without touching the file system; true means the
     * archives were written and pruning ran.
     */
    public boolean execBackup() {
        try {
            if (!RuntimeUtil.isPremiumAvailable()) {
                return false;
            }
            if ((!config && !logs)) {
                return false;
            }
            if (StringUtil.isExist(backupDir) == false) {
                return false;
            }

            String path = createTargetDir();

            // Every run on the same day builds the same names, and doZipAndEncrypt deletes an
            // existing file with the target name, so the last run of a day replaces earlier ones.
            String day = DateUtil.getStrToday8() + "_";

            if (config) {
                String dest = path + day + "config.zip";
                doZipAndEncrypt(Main.getInstance().getConfigPath(), dest);
            }

            if (logs) {
                String dest = path + day + "logs.zip";
                doZipAndEncrypt(new File(ApplicationConfig.getInstance().getLogDir())
                    .getAbsolutePath(), dest);
            }

            FileSearch search = new FileSearch();


            // The pattern covers plain archives and encrypted ones, which end in
            // "config.zip.encryptcam" or "logs.zip.encryptcam".
            File[] files = search.listFiles(path, ".*config\\.zip|.*logs\\.zip|.*\\.encryptcam",
                2, false, history * -1);

            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // A second filter keeps only regular files whose names start with "20", as the
                // date prefix does, so other matching files in the folder are left alone.
                if (file.isFile()
                    && (file.getName().startsWith("20"))
                    && (file.getName().endsWith(".zip") || file.getName()
                        .endsWith(".encryptcam"))) {

                    // A failed delete is skipped silently; only successes are logged.
                    if (file.delete()) {
                        LoggerMan.getLogger().config(
                            file.getAbsolutePath() + "を削除しました。");
                    }
                }
            }
            return true;

        } catch (Exception e) {
            MsgDialog.showErrorMessage(e.getMessage());
            ErrorHandler.dispose(e);
            return false;
        }

    }

    private void doZipAndEncrypt(String src, String dest) throws FileNotFoundException,
        IOException {
        // The millisecond timestamp keeps the config and log temp files apart within one run.
        String tempPath = new File(Main.getInstance().getWorkPath()
            + File.separator + "bak_" + System.currentTimeMillis() + ".zip")
            .getAbsolutePath();

        ZipCompression zip = new ZipCompression(tempPath);
        zip.doDirectory(src);

        if (StringUtil.isExist(password)) {
            tempPath = encriptByPassword(tempPath);
            // With a password set, the final name gains the suffix, for example "config.zip"
            // becomes "config.zip.encryptcam".
            dest += ".encryptcam";
        }

        File tempFile = new File(tempPath);
        File destFile = new File(dest);

        // An old file with the target name is removed first, because File.renameTo behaves
        // differently across platforms when the target exists.
        if (destFile.exists()) {
            if (destFile.delete()) {
                LoggerMan.getLogger().config(
                    destFile.getAbsolutePath()+" バックアップ先に同名のファイルがあるため削除（成功）");
            }
        }

        // renameTo can fail, for example when source and target are on different file systems; the
        // exception ends the run in execBackup.
        if (tempFile.renameTo(new File(dest)) == false) {
            throw new IllegalStateException("アーカイブの移動に失敗しました。");
        }

        LoggerMan.getLogger().info(dest + " への移動に成功");
    }

    /**
     * Writes an encrypted copy next to the temp zip with ".encryptcam" appended, deletes the plain
     * zip and returns the encrypted file's absolute path for the caller to move.
     */
    private String encriptByPassword(String dest) throws IOException {
        File destFile = new File(dest);
        File encrypt = new File(dest + ".encryptcam");
        String pass = EncryptUtil.decryptStr(password, key);
        EncryptUtil.encrypt(destFile, encrypt, pass);
        LoggerMan.getLogger().config(
            encrypt.getAbsolutePath() + " を暗号化しました。");
        if (destFile.delete()) {
            LoggerMan.getLogger().config(
                destFile.getAbsolutePath() + " 暗号化前ファイルの削除に成功");
        }

        return encrypt.getAbsolutePath();
    }

    /**
     * Fails fast if the configured folder is missing, since mkdirs would otherwise create it; only
     * the per-user subfolder is created.
     */
    public String createTargetDir() {
        String path = getBackupDir();

        if (new File(path).exists() == false) {
            throw new RuntimeException(getErrorMsg(path));
        }

        path += RuntimeUtil.getUserId() + File.separator;

        try {
            IOUtil.mkdirs(path);
        } catch (Exception e) {
            // existence is checked below
        }

        if (new File(path).exists() == false) {
            throw new RuntimeException(getErrorMsg(path));
        }

        return path;
    }

    private String getErrorMsg(String path) {
        String msg = "バックアップ処理中にエラーが発生しました。\n\n指定したフォルダへアクセスできません。\n"
            + path;
        // A path starting with two backslashes is a UNC network path, so the message adds a hint
        // about access rights on the other machine.
        if (path.startsWith("\\\\")) {
            msg += "\n\n" + "他のPCのネットワークドライブ上にバックアップ先を指定している場合は\n" + "対象フォルダ("
                + getBackupDir() + ")へ、\n"
                + "読み取り・書き込みのアクセス権があるかどうか、\n"
                + "パスワード無しでアクセスできるかを確認してください。 ";
        }
        return msg;
    }

    public boolean isConfig() {
        return config;
    }

    public void setConfig(boolean config) {
        this.config = config;
    }

    public boolean isLogs() {
        return logs;
    }

    public void setLogs(boolean logs) {
        this.logs = logs;
    }

    public String getBackupDir() {
        return backupDir;
    }

    public void setBackupDir(String backupDir) {
        this.backupDir = backupDir;
    }

    public int getHistory() {
        return history;
    }

    public void setHistory(int history) {
        this.history = history;
    }

    public boolean isRepeatAuto() {
        return repeatAuto;
    }

    public void setRepeatAuto(boolean repeat) {
        this.repeatAuto = repeat;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getBakupIntervalHour() {
        return bakupIntervalHour;
    }

    public void setBakupIntervalHour(int userBakupIntervalHour) {
        this.bakupIntervalHour = userBakupIntervalHour;
    }

}
