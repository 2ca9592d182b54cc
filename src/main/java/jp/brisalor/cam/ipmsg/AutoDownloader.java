/*
 * Downloads every attachment of a message without asking, into a new folder named with the current
 * time inside the work directory's autodownload folder. Each attachment gets its own
 * DownloadFileInfo and DownloadFileClient, and they run one after another on the calling thread.
 */
package jp.brisalor.cam.ipmsg;

import app.util.IOUtil;

import java.io.File;
import java.util.Iterator;

import jp.brisalor.cam.ui.swing.DownloadSimpler;
import jp.brisalor.cam.ui.swing.Main;

public class AutoDownloader {
	private static final String AUTO_DIR_NAME = "autodownload";
	public static final String  AUTO_DIR = Main.getInstance().getWorkPath() + File.separator + AUTO_DIR_NAME + File.separator;
	public static final String	AUTO_DIR_PREFIX = "auto_";
	static {
		IOUtil.mkdirs(AUTO_DIR);
	}
	
	/**
 	* ファイルの自動ダウンロード
 	*/
	public static void downloadFile(Message message) {
		String autoDir = AUTO_DIR + File.separator + AUTO_DIR_PREFIX + System.currentTimeMillis();
		IOUtil.mkdirs(autoDir);
		File basePath = new File(autoDir);
		Iterator itr = message.getAttachments().iterator();
		while (itr.hasNext()){
			AttachedFile att = (AttachedFile)itr.next();
			// Only the last path component of the sender's name is kept, and empty, "." or ".."
			// names are skipped, so each download lands directly inside basePath.
			String safeName = new File(att.name).getName();
			if (safeName.length() == 0 || safeName.equals(".") || safeName.equals("..")) {
				continue;
			}
			File destination = new File(basePath, safeName);
			att.localPath = destination.getAbsolutePath();
			if (att.type == AttachedFile.TYPE_DIR){
				// Directory entries are created here first; DownloadFileClient writes their
				// contents into them.
				destination.mkdir();
			} 
			
			DownloadFileInfo info = new DownloadFileInfo();
			info.attach = att;
			info.dest = destination;
			info.packetId = message.getPacketID();
			info.messageId = message.getMsgID();
			info.addr = message.getAddress();
			info.port = message.port;
			info.listener = new DownloadSimpler();
			DownloadFileClient client = new DownloadFileClient();
			client.saveAttachment(info);
		}
	}

}
