/*
 * Serves one accepted attachment connection. It reads the first chunk of bytes on the socket,
 * parses it as a Packet and splits the packet data on colons. Commands 105 and 104 go to the XML
 * handlers along with the socket. Any other request is read as a hex packet id, a file id and an
 * optional offset, and is checked through TCPServer.getAttachment. Then either one file is
 * streamed from that offset, or a directory tree is streamed as length-prefixed headers, each
 * regular file's header followed by its bytes. The finally block closes the input stream and the
 * socket on every exit.
 */
package jp.brisalor.cam.ipmsg;

import app.base.AppLevelException;
import app.common.AppLogger;
import app.common.ErrorHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.config.msgstatus.MessageStatusMgr;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.CAMUtil;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.XMLActionHandler;
import jp.brisalor.cam.xmlaction.XMLSendHandler;

/**
 * 添付ファイルの送受信を担当するサーバースレッド
 */
class TCPFileServer extends Thread {

	// static
	public final static long FILE_REGULAR = 0x00000001; // 通常
	public final static long FILE_DIR = 0x00000002; // ディレクトリ
	public final static long FILE_RONLYOPT = 0x00000100; // 読み込み専用オプション
	public final static long FILE_HIDDENOPT = 0x00001000; // 隠しファイルオプション
	public final static long FILE_CLIPBOARD = 0x00000020; // クリップボードオプション
	public final static long FILE_CAPTURE = 0x00010000; // スクリーンキャプチャ
	public final static long FILE_ENCRIPT = 0x00020000; // 暗号化ファイル

	/**
	 * Key written before '=' in each header's extension field, so every header carries "14="
	 * followed by the modification time in hex seconds.
	 */
	public final static long FILE_MTIME = 0x00000014; // 最終更新時刻
	/**
	 * Attribute of the marker header sent after a directory's contents, whose name is always ".".
	 */
	public final static long FILE_RETPARENT = 0x00000003; // 親ディレクトリ

	private final static String errorTitle = "ファイルの送信に失敗しました。";
	private final static Logger logger = Logger.getLogger(TCPFileServer.class
			.getName());

	// instance
	private final TCPServer tcpServer;
	private Socket socket;

	TCPFileServer(TCPServer tcpServer, Socket socket) {
		this.tcpServer = tcpServer;
		this.socket = socket;
		// When started as its own thread, being a daemon keeps a pending transfer from holding the
		// JVM open.
		this.setDaemon(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		InputStream is = null;
		int fileId = 0;
		// Declared outside the try so the FileNotFoundException handler can name the file; it
		// stays null until the attachment lookup.
		AttachedFile att = null; // catchで使う変数
		try {
			is = socket.getInputStream();
			// 待つ
			while (is.available() == 0) {
				try {
					// Polls every 10 ms until bytes arrive; an interrupt ends the wait and reads
					// whatever is available.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
			// データ受信
			byte buffer[] = new byte[is.available()];
			// The buffer is sized to the bytes available at that moment, so only the first chunk
			// of the request is read here; command 104 reads the rest below.
			is.read(buffer);
			if (logger.isLoggable(Level.CONFIG)) {
				System.out.println("クライアントからのデータ:'"
						+ new String(buffer) + "'");
			}
			Packet pack = new Packet(buffer, null);
			// 正しい形式でなければ処理中止
			final String data[] = pack.data.split(":");
			// Requests with fewer than two colon-separated fields are dropped, and the finally
			// block still closes the socket.
			if (data.length < 2) {
				return;
			}

			// Command 105 passes field 1 and the requesting user to XMLActionHandler, which writes
			// its reply to the socket output.
			if (pack.getCommand() == 105L) {
				final String args = data[1];
				XMLActionHandler.createAndSend(args, UserManager.get(pack
						.getUserId()), socket.getOutputStream());
				return;
			}

			// Command 104 appends the rest of the stream to the bytes already read and hands the
			// whole array to XMLSendHandler.recv.
			if (pack.getCommand() == 104L) {
				// 残りのデータをすべて読み込んで渡す
				buffer = readStreamByte(is, buffer);
				final String args = data[1];
				XMLSendHandler.recv(args, UserManager.get(pack.getUserId()),
						socket, buffer);
				return;
			}

			// All fields are hex. For example, data "1a2b:3:400" gives packId 0x1a2b, fileId 3 and
			// offset 1024.
			final long packId = Long.parseLong(data[0], 16);
			fileId = Integer.parseInt(data[1], 16);
			long offset = 0L;
			if (data.length >= 3) {
				offset = Long.parseLong(data[2], 16);
			}

			// Null unless the user passes the packet's ACL and a file with this id is listed for
			// the packet.
			att = tcpServer.getAttachment(packId, fileId, UserManager.get(pack
					.getUserId()));
			if (att == null) {
				logger.info("***** " + pack.getUserId()
						+ "からのダウンロードを拒否します " + packId + " - fileId="
						+ fileId);
				return; // nothing
			}

			try {
				// Type 0 is a single file sent from the offset; any other type is walked as a
				// directory and the offset is ignored.
				if (att.type == 0) {
					sendFile(att, offset);
				} else {
					sendDirectory(att);
				}

				// Outside server mode, records the download time for the message linked to the
				// decimal form of packId.
				if (!RuntimeUtil.isRunningServerMode()) {
					// ダウンロード時刻を記録する
					final String msgId = (String) MessagePanel.packid_msgid_links
							.get(packId + "");

					MessageStatusMgr.setDownloadTime("MSGID_" + msgId, pack
							.getUserId());
				}

				return;

			}
			catch (SocketException e) {
				// 相手側のキャンセルによる切断はログのみ
				final String msg = e.getMessage();
				// Only this exact message counts as a cancel by the peer and is just logged; any
				// other SocketException goes to ErrorHandler.
				if ("Connection reset by peer: socket write error".equals(msg)) {
					AppLogger.info("添付ファイルキャンセル " + msg);
					return;
				}
				ErrorHandler.dispose(e);
				return;
			}
		} catch (FileNotFoundException e) {
			final String m = "指定したファイル["
					+ att.getFile().getName()
					+ "]がないため、送信に失敗しました。\n"
					+ "\n必要な場合、もう一度相手側と送受信処理をし直す必要があります。\n\n"
					+ "※エラーになる原因は以下を参照してください。\n"
					+ "http://support.example/blog-entry-17.html#error\n"
					+ "※この情報は、選択後Ctrl+Cでクリップボードへコピーされます。";
			MsgDialog.showErrorMessage(errorTitle, m);
			return;

		} catch (AppLevelException e) {
			ErrorHandler.dispose(e);
			return;
		}
		catch (Throwable e) {
			// Server mode reports through ErrorHandler; otherwise a critical dialog is shown.
			if (RuntimeUtil.isRunningServerMode()) {
				ErrorHandler.dispose(e);
			} else {
				MsgDialog.showCriticalMsg(e);
			}
			return;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// nothing
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					// nothing
				}
			}
			socket = null;

		}
	}

	/**
	 * Returns the bytes already read followed by everything else up to end of stream, read in
	 * 102400-byte chunks; this blocks until the peer ends its output.
	 */
	private static byte[] readStreamByte(final InputStream in,
			final byte[] reads) throws IOException {
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			bos.write(reads);
			int len = -1;
			final byte[] b = new byte[1024 * 100];
			while ((len = in.read(b, 0, b.length)) != -1) {
				bos.write(b, 0, len);
			}
			return bos.toByteArray();
		} finally {
			if (bos != null) {
				bos.close();
			}
		}
	}

	/**
	 * ディレクトリを送信する
	 * 
	 * @param att
	 * @throws IOException
	 */
	private void sendDirectory(AttachedFile att) throws IOException {
		File root = att.getFile();
		if (!root.isDirectory()) {
			logger
					.severe("Attachment.localPath must be a directory when its type is directory. -  : exception: null");
			return;
		}

		OutputStream os = socket.getOutputStream();

		// Depth-first walk with an explicit stack. A directory's header is written, then the
		// directory is pushed back flagged as return-parent, then its children are pushed. The
		// children are popped first, in reverse listing order, and the "." marker follows them.
		LinkedList stack = new LinkedList();
		stack.addLast(new TCPServer.Entry(root, false));
		while (!stack.isEmpty()) {
			TCPServer.Entry entry = (TCPServer.Entry) stack.removeLast();
			byte[] buffer = makeHeader(entry.file, entry.isReturnParent);
			// Paths that are neither a file nor a directory produce no header and are skipped.
			if (buffer == null) {
				continue;
			}
			os.write(buffer);
			if (entry.isReturnParent) {
				continue;
			}
			if (entry.file.isDirectory()) {
				// return parent 用。ディレクトリの場合は.を最後に追加
				entry.isReturnParent = true;
				stack.addLast(entry);
				File[] files = entry.file.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					stack.addLast(new TCPServer.Entry(files[i], false));
				}
			} else if (entry.file.isFile()) {
				// ファイル送信
				sendFileData(os, entry.file);
			}
		}
		// Closing a socket's output stream also closes the socket.
		os.close();
	}

	private void sendFile(AttachedFile att, long offset) throws IOException {
		// ストリームが切れるまで送信する
		OutputStream os = null;
		try {
			if (logger.isLoggable(Level.CONFIG)) {
				logger.config("@@ ファイル送信を開始");
			}
			// Closing this wrapper in finally flushes the buffered bytes and closes the socket
			// stream.
			os = new BufferedOutputStream(socket.getOutputStream());
			sendFileData(os, new File(att.localPath), offset);
			if (logger.isLoggable(Level.CONFIG)) {
				logger.config("@@ ファイル送信が完了 BUFF_SIZE = 8192");
			}
		} finally {
			if (os != null) {
				os.close();
			}
		}
	}

	private void sendFileData(OutputStream os, File file, final long offset)
			throws IOException {
		BufferedInputStream is = null;
		FileInputStream fin = null;
		byte[] buffer = new byte[8192];
		try {
			fin = new FileInputStream(file);
			is = new BufferedInputStream(fin);
			// skip may return fewer bytes than asked, so it loops; it stops early if skip returns
			// 0 or less, and sending starts from wherever it stopped.
			if (offset != 0) {
				long skip = offset;
				while (skip > 0) {
					long ret = is.skip(skip);
					if (ret <= 0) {
						break;
					}
					skip -= ret;
				}
			}
			// Copies in 8192-byte chunks until end of file.
			for (int len; (len = is.read(buffer)) != -1;) {
				os.write(buffer, 0, len);
			}
		} finally {
			// BufferedInputStreamを閉じれば内側のストリームも閉じられる
			if (is != null) {
				is.close();
			} else if (fin != null) {
				fin.close();
			}
		}
	}

	private void sendFileData(OutputStream os, File file) throws IOException {
		sendFileData(os, file, 0);
	}

	/**
	 * ファイル情報ヘッダの組み立て
	 * 
	 * @param file
	 * @return ヘッダのバイト列、対象外の場合はnull
	 */
	private byte[] makeHeader(File file, boolean returnParent) {

		// ファイルかディレクトリかなどの状態を取る
		long attribute;
		// The return-parent flag is tested first, so a directory's closing marker gets attribute 3
		// rather than 2.
		if (returnParent) {
			// return parent
			attribute = FILE_RETPARENT;
		} else if (file.isDirectory()) {
			// dir
			attribute = FILE_DIR;
		} else if (file.isFile()) {
			// file
			attribute = FILE_REGULAR;
		} else {
			return null;
		}

		if (!file.canWrite()) {
			// RO
			attribute |= FILE_RONLYOPT;
		}

		if (file.isHidden()) {
			// HIDDEN
			attribute |= FILE_HIDDENOPT;
		}

		String name;
		if (returnParent) {
			name = ".";
		} else {
			// ":"をエスケープしたファイル名
			StringBuffer renameStr = new StringBuffer(file.getName());
			// Doubles each colon, so "a:b" becomes "a::b" and cannot be read as a field separator.
			CAMUtil.replaceAll(renameStr, ":", "::");
			name = renameStr.toString();
		}

		// ファイルサイズ
		long fileSize;
		if (file.isDirectory()) {
			fileSize = 0;
		} else {
			fileSize = file.length();
		}
		final long lastModified = file.lastModified() / 1000; // 拡張項目

		// 送信情報を作成する
		String info;
		StringBuffer sb = new StringBuffer();
		// A writable, non-hidden 4096-byte file named x yields ":x:1000:1:14=<hex seconds>:".
		sb.append(':').append(name).append(':');
		sb.append(Long.toHexString(fileSize)).append(':');
		sb.append(Long.toHexString(attribute)).append(':');
		sb.append(Long.toHexString(FILE_MTIME)).append('=');
		sb.append(Long.toHexString(lastModified)).append(':');
		info = sb.toString();

		byte[] data = null;
		try {
			// The length below is counted on these encoded bytes, not on the characters.
			data = info.getBytes("Windows-31J");
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		// The total counts the four-character length prefix itself.
		int length = data.length + 4;
		byte[] lData;
		try {
			// Left-pads to four hex digits and keeps the last four. For example, a length of 0x2a
			// gives "0002a", then "002a".
			String len = "000" + Long.toHexString(length);
			len = len.substring(len.length() - 4, len.length());
			lData = len.getBytes("Windows-31J");
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		byte[] result = new byte[length];
		System.arraycopy(lData, 0, result, 0, lData.length);
		System.arraycopy(data, 0, result, lData.length, data.length);
		return result;
	}
}
