/*
 * Downloads each attachment of a shared document into that document's own folder under
 * ATTACHE_DIR, using a new DownloadFileClient per file. Names whose canonical path falls outside
 * that folder are skipped. For every other attachment, the local path is recorded on the
 * attachment, any old copy is deleted, and the request carries the document's packet ID, address
 * and port.
 */
package jp.brisalor.cam.ui.swing.doc.server;

import app.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ipmsg.DownloadFileClient;
import jp.brisalor.cam.ipmsg.DownloadFileInfo;
import jp.brisalor.cam.ui.swing.DownloadSimpler;
import jp.brisalor.cam.ui.swing.doc.DocShareMessage;

/**
 * ドキュメント添付ファイルダウンロード実行モジュールです。
 *
 */
public class DocShareAtacheDownloader {

	static {
		// ベースフォルダ作成
		IOUtil.mkdirs(DocShareDelegate.ATTACHE_DIR);
	}

	/**
	 * 添付ファイルをダウンロードします。
	 * 
	 * @param doc DocShare
	 */
	public static void downloadFile(DocShareMessage doc) {
		// ATTACHE_DIR already ends in a separator; deleteAllAttach builds the same string, so both
		// point at one folder.
		String path = DocShareDelegate.ATTACHE_DIR + File.separator + doc.getId();
		IOUtil.mkdirs(path);
		File basePath = new File(path);
		
		// このDocにある添付ファイルのダウンロード
		for (Iterator itr = doc.getAttachments().iterator(); itr.hasNext();){
			AttachedFile att = (AttachedFile) itr.next();
			File destination = new File(basePath, att.name);
			// A name such as ../x resolves beside the folder, so it is dropped and its localPath
			// stays unset.
			if (!isUnder(basePath, destination)) {
				// 格納フォルダの外を指す添付ファイル名は扱わない
				continue;
			}
			att.localPath = destination.getAbsolutePath();

			// ダウンロードのリクエストパラメータ設定
			DownloadFileInfo info = new DownloadFileInfo();
			info.attach = att;
			info.dest = destination;
			if (destination.exists()) {
				// 同じ名前のファイルがあれば、削除する
				destination.delete();
			}
			info.packetId = doc.getPacketID();			
			info.addr = doc.getAddress();
			info.port = doc.getPort();
			info.listener = new DownloadSimpler();

			// ダウンロードクライアントを作り、ダウンロード実行
			DownloadFileClient client = new DownloadFileClient();
			client.saveAttachment(info);

		}

	}

	private static boolean isUnder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator keeps a sibling such as attache/10 from counting as under
			// attache/1. The folder itself also fails this test.
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}
