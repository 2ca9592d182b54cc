/*
 * Describes one attachment or directory entry: name, size, times, attributes, local path, transfer
 * status and encryption settings. getFileInfo fills these from the file at localPath,
 * applyAttribute writes the time and read-only flag back to it, and move relocates it once no
 * transfer is running. Each instance takes a distinct downloadId from a shared counter when it is
 * constructed.
 */
package jp.brisalor.cam.ipmsg;

import app.util.IOUtil;

import java.io.File;
import java.io.Serializable;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.util.CAMUtil;

/**
 * 添付ファイル情報を保持するクラス
 */
public class AttachedFile implements java.io.Serializable{

	public static final String PARAM_ONETIME_KEY = "PARAM_ONETIME_KEY";
	public static final String PARAM_ATT_KEY = "PARAM_ATT_KEY";
	/**
	 * Seeded from the clock cast to int, so ids differ between runs; it is only incremented under
	 * a lock and may wrap around.
	 */
	private static int count = (int)System.currentTimeMillis();
	public final int downloadId; //別インスタンスの場合は異なIDを示す
	
	/** 添付ファイルID */
	public int id;
	
	/** ファイル名 */
	public String name;

	/** ファイルサイズ(byte) */
	public long size;
	
	/** 変更日時 */
	public long lastModified;
	
	/** 読み込み専用ファイルか？ */
	public boolean isReadOnly;
	
	/** 隠しファイルか？ */
	public boolean isHidden;
	
	/** ファイルタイプ */
	public int type;
	
	/** 通常ファイル */
	public static final int TYPE_FILE			= 0x00;
	/** ディレクトリファイル */
	public static final int TYPE_DIR			= 0x01;
	/** 親ディレクトリ */
	public static final int TYPE_PARENT			= 0x02;
	
	/** 未定 */
	public static final int TYPE_OTHER			= -1;
	/** XML */
	public static final int TYPE_XML			= 0x03;
	
	/** ローカルパス */
	public String localPath;
	/**
	 * 転送ステータス
	 */
	public long status = STATUS_NONE;

	/**
	 * Transfer states are non-positive codes; move treats CONNECTED (0) or any larger value, and
	 * WAIT, as a transfer in progress.
	 */
	public static final long	STATUS_ABORTED		= -5;
	public static final long	STATUS_FINISHED		= -4;
	public static final long	STATUS_NONE			= -3;
	public static final long	STATUS_SUSPENDED	= -2;
	public static final long	STATUS_WAIT			= -1;
	public static final long	STATUS_CONNECTED	= 0;

	/** 転送速度(1秒あたりのbyte数) */
	public long bytePerSec;
	
	/** ファイルが添付かDownload済みファイルの判定用  */
	public boolean isFileView;

	private boolean isEncript;
	private boolean downloadAndAutoDecrypt;
	private String secretKey;


	public AttachedFile() {
		// Locks the runtime class so concurrent constructions take distinct counter values.
		synchronized (getClass()) {
			this.downloadId = count++;
		}
	}
	
	public void validateName(){
		this.name = CAMUtil.validateFileName(this.name);
	}
	
	/**
	 * ローカルパスの File を返す
	 * @return ローカルパスが未設定の場合は null
	 */
	public File getFile() {
		if (this.localPath == null) {
			return null;
		}
		
		return new File(this.localPath);
	}
	
	/**
	 * LocalPath を元に FileInfo を設定する.
	 * 設定されたローカルパスが FileかDirであることが確認されるほか、
	 * id以外の全フィールドが設定される
	 * @return OK/NGを返す
	 */
	public boolean getFileInfo(){
		File f = getFile();
		
		if (f == null){
			return false;
		}
		
		// A missing, unreadable or special file (neither a file nor a directory) returns false and
		// leaves every field unchanged.
		if (!f.exists()){
			return false;
		}
		
		if (!f.canRead()) {
			return false;
		}
		if (f.isFile()) {
			this.type = TYPE_FILE;
		} else if (f.isDirectory()){
			this.type = TYPE_DIR;
		} else {
			return false;
		}
		this.name = f.getName();
		this.size = IOUtil.getFileSize(f);
		// Kept in whole seconds, e.g. 12345678 ms becomes 12345; applyAttribute and the download
		// code multiply by 1000 again.
		this.lastModified = f.lastModified() / 1000;
		// Read-only comes from writability, so a file the process cannot write counts as
		// read-only.
		this.isReadOnly = !f.canWrite();
		this.isHidden = f.isHidden();
		return true;
	}
	
	public boolean applyAttribute() {
		File f = getFile();
		if (f == null || !f.exists()) {
			return false;
		}
		
		f.setLastModified(this.lastModified * 1000);
		if (this.isReadOnly) {
			// A false flag leaves the file's current permissions as they are; this method does not
			// clear read-only.
			f.setReadOnly();
		}
		
		return true;
	}

	/**
	 * Destinationに移動する
	 * @return 移動できたか
	 * @see CAMUtil#move
	 */
	public boolean move(File destdir) {
		// 転送中かどうかをチェックする
		if (this.localPath == null
			|| this.status >= STATUS_CONNECTED
			|| this.status == STATUS_WAIT
		) {
			// A null path, a status of CONNECTED or higher, or WAIT refuses the move; NONE,
			// FINISHED, ABORTED and SUSPENDED allow it.
			return false;
		}
		
		File original = getFile();
		if (destdir.equals(original.getParentFile())) {
			// A file already in the destination counts as moved, and nothing on disk changes.
			return true;
		}
			
		// 10000 is passed through to CAMUtil.move; a null result means failure and leaves the path
		// and name unchanged.
		File f = CAMUtil.move(original, destdir, 10000);
		if (f == null) {
			return false;
		}
		
		// Path and name follow the file that CAMUtil.move returned, not the one requested.
		this.localPath = f.getAbsolutePath();
		this.name = f.getName();

		return true;
	}

	/**
	 * Builds the workspace path sys/images and creates it with its parents if missing; the path is
	 * returned whether or not mkdirs succeeded.
	 */
	public static String getImageTempDir() {
		String dir = Main.getInstance().getWorkSpacePath()
				+ File.separator + "sys"
				+ File.separator + "images";
		File f = new File(dir);
		if (!f.exists()) {
			f.mkdirs();
		}
		return dir;
	}

	public long getBytePerSec() {return bytePerSec;}



	public void setBytePerSec(long bytePerSec) {this.bytePerSec = bytePerSec;}

	public int getDownloadId() {
		return downloadId;
	}

	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public boolean isHidden() {
		return isHidden;
	}


	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}


	public boolean isReadOnly() {
		return isReadOnly;
	}


	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}


	public long getLastModified() {
		return lastModified;
	}


	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}


	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public long getSize() {
		return size;
	}


	public void setSize(long size) {
		this.size = size;
	}


	public long getStatus() {
		return status;
	}


	public void setStatus(long status) {
		this.status = status;
	}


	public int getType() {
		return type;
	}


	public void setType(int type) {
		this.type = type;
	}

	public boolean isFileView() {
		return isFileView;
	}

	public void setFileView(boolean isFileView) {
		this.isFileView = isFileView;
	}

	public boolean isEncript() {
		return this.isEncript;
	}

	public void setEncript(boolean isEncript) {
		this.isEncript = isEncript;
	}

	public boolean isDownloadAndAutoDecrypt() {
		return this.downloadAndAutoDecrypt;
	}

	public void setDownloadAndAutoDecrypt(boolean autoDecrypt) {
		this.downloadAndAutoDecrypt = autoDecrypt;
	}


	public String getSecretKey() {
		return this.secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
}
