/*
 * Holds the user's choices for saving received attachments. It covers the target folder,
 * subfolders by sender or date, confirmation on same-named files, opening the folder or a lone
 * file afterwards, automatic download and a warning for 100 MB files. All callers share one
 * instance, read through XMLPersistence on first use.
 */
package jp.brisalor.cam.config;

import jp.brisalor.cam.ui.swing.dialog.RecvAttachedFileDialog;

public class SaveFileOptionConfig {

	/**
	 * Filled at class initialisation by calling getConfig, which sees null here and loads the
	 * instance.
	 */
	static SaveFileOptionConfig config = getConfig();

	/**
	 * Each newly built instance starts with the dialog's temp directory as its save folder.
	 */
	private String saveDir = RecvAttachedFileDialog.getTempDir();

	//同じファイルがあった場合に質問する
	private boolean isSameFileConfirm = true;

	//保存後、フォルダを開く
	private boolean isOpenFolder = true;

	//添付ファイルの保存先をユーザ名のフォルダにする
	private boolean addSendUserName = false;

	//添付ファイルの保存先を日付のフォルダにする
	private boolean addDateFolder = false;

	//1つしか添付ファイルがない場合、それを自動的に表示する
	private boolean isOpenFirstFile = false;

	//添付ファイルを自動ダウンロードするか
	private boolean isAutoDownload;

	//100MBファイル受信の警告メッセージを出すか？
	private boolean confirm100MBFile = true;

	/**
	 * Later calls return the cached instance without reading it again.
	 */
	public static SaveFileOptionConfig getConfig() {
		if (config == null) {
			// The cast is needed because XMLPersistence.load returns a general type for the class
			// it is given.
			config = (SaveFileOptionConfig)XMLPersistence.load(SaveFileOptionConfig.class, true);
		}
		return config;
	}

	public boolean isSameFileConfirm() {
		return isSameFileConfirm;
	}

	public void setSameFileConfirm(boolean isSameFileConfirm) {
		this.isSameFileConfirm = isSameFileConfirm;
	}

	public boolean isOpenFolder() {
		return isOpenFolder;
	}

	public void setOpenFolder(boolean isOpenFolder) {
		this.isOpenFolder = isOpenFolder;
	}

	public boolean isAddSendUserName() {
		return addSendUserName;
	}

	public void setAddSendUserName(boolean addSendUserName) {
		this.addSendUserName = addSendUserName;
	}

	public boolean isOpenFirstFile() {
		return isOpenFirstFile;
	}

	public void setOpenFirstFile(boolean isOpenCheckBox) {
		this.isOpenFirstFile = isOpenCheckBox;
	}

	public boolean isAddDateFolder() {
		return addDateFolder;
	}

	public void setAddDateFolder(boolean addDateFolder) {
		this.addDateFolder = addDateFolder;
	}

	public boolean isAutoDownload() {
		return isAutoDownload;
	}

	public void setAutoDownload(boolean isAutoDownload) {
		this.isAutoDownload = isAutoDownload;
	}

	public boolean isConfirm100MBFile() {
		return confirm100MBFile;
	}

	/**
	 * Same flag as isConfirm100MBFile; only the letter case of the parameter name differs from the
	 * field.
	 */
	public void setConfirm100MBFile(boolean confirm100mbFile) {
		confirm100MBFile = confirm100mbFile;
	}

	public String getSaveDir() {
		return saveDir;
	}

	public void setSaveDir(String saveDir) {
		this.saveDir = saveDir;
	}

}
