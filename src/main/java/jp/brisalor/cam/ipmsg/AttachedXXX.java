/*
 * Encrypts or decrypts an attachment's file with its secret key through EncryptUtil, then points
 * the AttachedFile at the result and refreshes its fields with getFileInfo. Encrypted copies are
 * written to the work directory with an ".encryptcam" suffix.
 */
package jp.brisalor.cam.ipmsg;

import app.util.EncryptUtil;

import java.io.File;
import java.io.IOException;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

public class AttachedXXX {

	public static void encriptFile(AttachedFile att) {
		// 暗号化処理
		try {
			File encriptFile = new File(Main.getInstance().getWorkPath(), att.getName() + ".encryptcam");

			EncryptUtil.encrypt(att.getFile(), encriptFile, att.getSecretKey());

			att.setLocalPath(encriptFile.getAbsolutePath());
			// Reloads the name, size and time from the encrypted copy, so the attachment now
			// describes that file.
			att.getFileInfo();
			// 暗号化完了
			att.setEncript(true);
		} catch (Exception e1) {
			MsgDialog.showCriticalMsg(e1);
		}
	}

	/**
	 * 復号
	 * @param att 復号する添付ファイル
	 * @param isUpdateFileName_deleteOriginFile 暗号化ファイルを削除するか
	 */
	public static void decriptFile(final AttachedFile att, final boolean isUpdateFileName_deleteOriginFile)
	{
		File encriptFile = new File(att.localPath);

		try {
			// Decrypts into a temporary file named after the current time next to the encrypted
			// file, then renames it to the encrypted path without the suffix.
			File descriptFile = new File(encriptFile.getParent(), System.currentTimeMillis() + ".bin");

			EncryptUtil.decrypt(encriptFile, descriptFile, att.getSecretKey());

			File attaFile = new File(att.localPath.replaceAll(".encryptcam", ""));
			if (!descriptFile.renameTo(attaFile)){
				// If the rename fails, the temporary file itself is kept as the result.
				attaFile = descriptFile;
			}

			if (isUpdateFileName_deleteOriginFile){
				encriptFile.delete();
			}

			if (descriptFile.exists() && attaFile != descriptFile){
				descriptFile.delete();
			}

			att.setLocalPath(attaFile.getAbsolutePath());
			att.getFileInfo();
		} catch (IOException e1) {
			MsgDialog.showCriticalMsg(e1);
		}

	}

}
