/*
 * Holds what is needed to request one attachment from a peer and builds the request bytes, with
 * colon-terminated hex fields whose layout and command depend on the attachment type.
 */
package jp.brisalor.cam.ipmsg;

import java.io.File;
import java.net.InetAddress;

import jp.brisalor.cam.ui.DownloadListener;

public class DownloadFileInfo {
	/** 相手先IPアドレス */
	public InetAddress addr;
	/** 相手先ポート */
	public int port;
	/** パケットID */
	public long packetId;
	/** 添付ファイル情報 */
	public AttachedFile attach;
	/** 書き込み先ファイル */
	public File dest;
	/** ダウンロード結果を受け取るコールバック */
	public DownloadListener listener;
	/** ユーザID */
	public String userid;
	/** XMLアクション */
	public String xmlAction;
	
	/** メッセージID */
	public String messageId;
	
	public long readSize;
	public long progressCount;
	
	byte[] getPacketData(long offset) {
		Packet packet = new Packet();
		StringBuffer sb = new StringBuffer();
		sb.append(Long.toHexString(packetId)).append(":");
		sb.append(Integer.toHexString(attach.id)).append(":");
		// Directories carry no offset, so packet ID 26 and attachment 3 give "1a:3:", while a file
		// at offset 4096 gives "1a:3:1000:".
		if (attach.type != AttachedFile.TYPE_DIR) {
			sb.append(Long.toHexString(offset)).append(":");
		}
		
		if (attach.type == AttachedFile.TYPE_XML) {
			sb.append(xmlAction).append(":");
		}

		packet.data = sb.toString();
		// ファイルタイプごとの要求コマンド
		if (attach.type == AttachedFile.TYPE_FILE){
			packet.command = 96L;
		} else if (attach.type == AttachedFile.TYPE_DIR) {
			packet.command = 98L;
		} else if (attach.type == AttachedFile.TYPE_XML) {
			packet.command = 105L;
		} else {
			// Any other type yields null, so no packet number is assigned for it.
			return null;
		}
		packet.setPacketNumber();
		return packet.getBytes();
	}

}
