/*
 * Fetches one attachment over a TCP socket: it writes the request packet from DownloadFileInfo,
 * then either streams a single file of known size to disk or reads a stream of headers and file
 * bodies to rebuild a directory tree. Progress, completion and errors go to info.listener, and the
 * public cancel flag stops the copy loop between reads. When saveAttachment returns normally, the
 * attachment's local path is recorded with MessageAttachPathMap.
 */
package jp.brisalor.cam.ipmsg;

import app.base.AppLevelException;
import app.common.AppLogger;
import app.common.ErrorHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.config.MessageAttachPathMap;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.CAMUtil;

/**
 * 添付ファイルの受信
 */
public class DownloadFileClient  {

	final Logger logger = Logger.getLogger(DownloadFileClient.class.getName());

	/**
	 * Set from outside to stop: saveFile stops reading, and the callers return without reporting
	 * completion.
	 */
	public boolean cancel;

	public void saveAttachment(DownloadFileInfo info) {
		if(info.attach.type == AttachedFile.TYPE_FILE) {
			downloadFile(info);
		} else if(info.attach.type == AttachedFile.TYPE_DIR	){
			downloadDirectory(info);
		} else {
			// Unsupported types are reported through onAbort, and the path is still recorded
			// afterwards.
			info.listener.onAbort(info.attach, "未サポートのファイルタイプです。");
		}
		
		// downloadDirectory does not change localPath, so for a directory this records the path
		// set before the call.
		MessageAttachPathMap.savePath(info.messageId, info.attach.getLocalPath());
	}



	private void downloadFile(DownloadFileInfo info) {
		byte[] requestData = info.getPacketData(0);
		Socket socket = null;
		OutputStream os = null;
		try{
			if (AppLogger.isDebugEnabled()) {
				// The request is logged only when debugging is enabled, decoded with the platform
				// charset.
				logger.config("ダウンロード要求の送信データ：'" + new String(requestData) + "'");
			}

			socket = CAMUtil.createClientSocket(info.addr, info.port, info.userid);

			// データ送信
			try {
				os = socket.getOutputStream();
				os.write(requestData);
			} catch (IOException e){
				ErrorHandler.dispose(e);
				// Write failures are logged and rethrown as an AppLevelException whose message
				// names the host.
				throw new AppLevelException(info.addr.getHostName() + "はダウンロード要求を受付ませんでした。");
			}

			// ファイル受信
			InputStream is = socket.getInputStream();
			// The larger of the bytes already buffered and the announced size is used, e.g. 0
			// available and size 5000 reads 5000 bytes; saveFile reads exactly that many or fails
			// on an early end of stream.
			long size = Math.max(is.available(), info.attach.size);
			saveFile(is, info.dest, 0, size, true, info);
			// A cancelled copy returns before onFinished, so localPath keeps its earlier value.
			if(cancel) {
				return;
			}
            // ダウンロード完了
            info.listener.onFinished(info.attach, info.dest.getAbsolutePath());
            info.attach.setLocalPath(info.dest.getAbsolutePath());
            // Refreshes the name, size and time from the saved file.
            info.attach.getFileInfo();

            // With both flags set, the file is decrypted and the attachment repointed at the
            // result; passing true deletes the downloaded encrypted copy.
            if (info.attach.isEncript() && info.attach.isDownloadAndAutoDecrypt()){
            	// 自動復号がチェック状態
            	AttachedXXX.decriptFile(info.attach, true);
            	String s = "次の場所へ復号しました。<br><b>" + info.attach.getLocalPath() + "</b><br><br><hr>";
            	info.listener.onMessege(s);
            }

		}catch(IOException e) {
			info.listener.onAbort(info.attach, e.getLocalizedMessage());
			// The listener is told first, then the failure is rethrown unchecked, so
			// saveAttachment does not record the path.
			throw new RuntimeException(e);
		} finally {
			if (os != null) {
				try { os.close(); } catch (IOException e) {}
			}
			if (socket != null) {
				try { socket.close(); } catch (IOException e) {}
			}
		}
    }

    private void downloadDirectory(DownloadFileInfo info) {
        byte[] requestData = info.getPacketData(0);

        Socket socket = null;
        try {
            socket = CAMUtil.createClientSocket(info.addr, info.port, info.userid);
            OutputStream os = socket.getOutputStream();
            os.write(requestData);

            // ファイル受信
            InputStream is = socket.getInputStream();
            // 最初の階層情報はディレクトリであること
            File current = info.dest;
            // The directory's total size is the progress total for every file inside it.
            long dirSize = info.attach.size;

            // The first header must describe the top directory; its name is not used, and its
            // entries go straight into info.dest.
            AttachedFile att = parseHierarchy(is, info);
            if (att == null || att.type != AttachedFile.TYPE_DIR) {
            	info.listener.onAbort(info.attach, "階層情報が正しくありません。");
            	return;
            }

            // dirLevel counts open directories: the top one makes 1, each DIR adds one and each
            // PARENT removes one, and the loop ends at 0. E.g. DIR a, FILE x, PARENT, PARENT ends
            // after those four headers.
            int dirLevel = 1;
            do {
                att = parseHierarchy(is, info);

                if (att == null) {
                    // Error
                	info.listener.onAbort(info.attach, "階層情報が正しくありません。");
                    return;
                }
                switch (att.type) {
                case AttachedFile.TYPE_FILE:
                    File f = new File(current, att.name);
                    // A name whose canonical path leaves info.dest aborts the whole download
                    // before anything is written for it.
                    if (!isInside(info.dest, f)) {
                    	info.listener.onAbort(info.attach, "階層情報が正しくありません。");
                    	return;
                    }
                    // Each file body follows its header directly and is exactly att.size bytes
                    // long.
                    saveFile(is, f, dirSize, att.size, false, info);
                    if(cancel) {
                    	return;
                    }
                    // ダウンロード完了
                    info.listener.onFinished(att, info.dest.getAbsolutePath());
                    // Applied after saveFile returns, so this file's own time replaces the top
                    // attachment's time that saveFile's finally block set.
                    f.setLastModified(att.lastModified * 1000);
                    if (att.isReadOnly) {
                        f.setReadOnly();
                    }
                    break;
                case AttachedFile.TYPE_DIR:
                    // ディレクトリを掘り下げるようにフォルダを作成する
                    dirLevel++;
                    // current moves down into the new directory before the check, so later FILE
                    // headers land inside it.
                    current = new File(current, att.name);
                    if (!isInside(info.dest, current)) {
                    	info.listener.onAbort(info.attach, "階層情報が正しくありません。");
                    	return;
                    }
                    current.mkdirs();
                    if (att.isReadOnly) {
                        current.setReadOnly();
                    }
                    break;
                case AttachedFile.TYPE_PARENT:
                    // 親ディレクトリに戻る
                    dirLevel--;
                    current = current.getParentFile();
                    // 親ディレクトリに更新時間を与える
                    current.setLastModified(att.lastModified * 1000);
                    break;
                default:
                    {
                        if(logger.isLoggable(Level.CONFIG)) {
                            logger.config("その他 " + att);
                        }
                        // Entries of unknown type are skipped by discarding att.size bytes; skip
                        // may return fewer bytes, so it repeats, stopping when nothing more is
                        // skipped.
                        long ss = att.size;
                        while(ss > 0) {
                            long skip = is.skip(ss);
                            if(skip <= 0) {
                                break;
                            }
                            ss -= skip;
                        }
                        break;
                    }
                }
            } while (dirLevel != 0);

            // ダウンロード完了
            info.listener.onFinished(info.attach, info.dest.getAbsolutePath());

            if(logger.isLoggable(Level.CONFIG)) {
                logger.config("ディレクトリダウンロードの正常終了 ");
            }

        } catch(IOException e) {
        	// Unlike downloadFile, IO errors here are reported to the listener and shown in a
        	// dialog rather than rethrown.
        	info.listener.onAbort(info.attach, e.toString());
        	MsgDialog.showCriticalMsg(e);
        } finally {
            if(socket != null) {
                if(!socket.isClosed()) {
                    try {
                        socket.close();
                    } catch(IOException e) {
                    }
                }
            }
        }
    }

    /**
     * 指定ファイルが基準ディレクトリ配下にあるかを判定する
     */
    private static boolean isInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = f.getCanonicalPath();
        // Adding the separator stops a sibling such as /dl/abc2 from matching the base /dl/abc;
        // the base itself counts as inside.
        return path.equals(basePath) || path.startsWith(basePath + File.separator);
    }

    /**
     * ディレクトリ情報を取得する
     * @param is
     * @return 階層要素。EOFまたは不正なヘッダの場合はnullを返す
     * @throws IOException
     */
    private AttachedFile parseHierarchy(InputStream is, DownloadFileInfo info) throws IOException{
        // Reads hexadecimal size digits up to ':'; the size covers the whole header, these digits
        // and the colon included.
        StringBuffer sb = new StringBuffer(4);
        for(;;) {
            int b = is.read();
            if(b == ':') {
                // ヘッダサイズの区切り
                break;
            } else if(b == -1) {
                // EOF検出
                return null;
            } else {
                sb.append((char)b);
            }
        }
        int headerSize;
        try {
            headerSize = Integer.parseInt(sb.toString(), 16);
        } catch(NumberFormatException e) {
            return null;
        }
        // Subtracts the digits and colon already read, e.g. "0020:" gives 0x20 = 32, leaving 32 -
        // 5 = 27 bytes.
        headerSize -= sb.length() + 1;
        // headerData はヘッダ要素のデータ
        byte[] headerData = new byte[headerSize];
        for (int i = 0; i < headerSize; i++) {
            int b = is.read();
            if(b == -1) {
                // EOF
            	return null;
            } else {
                headerData[i] = (byte)b;
            }
        }
        // 指定文字コードで、ヘッダ情報を取得する
        String headerText = new String(headerData, "Windows-31J");
        ArrayList elements = new ArrayList();
        // ファイル名中の "::" は ":" のエスケープ
        int tail = 0;
        sb = new StringBuffer();
        for (tail=0; tail < headerText.length(); tail++){
        	char c = headerText.charAt(tail);
        	if (c == ':'){
        		// "::" を ":" として扱う
        		if (elements.isEmpty() && tail + 1 < headerText.length() && headerText.charAt(tail + 1) == ':'){
        			sb.append(":");
        			tail++;
        		} else {
        			// 今までの情報をまとめる
        			elements.add(sb.toString());
        			// Text after the last ':' is never added, so each field must end with a colon.
        			sb = new StringBuffer();
        		}
        	} else {
        		sb.append(c);
        	}
        }

        // Name, size and type are required; fewer fields make the header invalid.
        if (elements.size() < 3) {
            return null;
        }
        AttachedFile att = new AttachedFile();
        att.name     = (String)elements.get(0);
        try {
            att.size = Long.parseLong((String)elements.get(1), 16);
            int type = Integer.parseInt((String)elements.get(2), 16);

            // The low byte is the entry kind: 1 file, 2 directory, 3 back to the parent; any other
            // value becomes TYPE_OTHER and the caller skips that entry.
            switch (type & 0x000000ff) {
            case 0x01: // 通常ファイル
                att.type = AttachedFile.TYPE_FILE;
                break;
            case 0x02: // ディレクトリ
                att.type = AttachedFile.TYPE_DIR;
                break;
            case 0x03: // 親ディレクトリへ戻る
                att.type = AttachedFile.TYPE_PARENT;
                break;
            default:
                att.type = AttachedFile.TYPE_OTHER;
                break;
            }
            // The upper bits carry attributes, 0x100 read-only and 0x1000 hidden; e.g. type 0x101
            // is a read-only file.
            int attr = type & 0xffffff00;
            // 読み込み専用
            if ((attr & 0x100L) != 0) {
                att.isReadOnly = true;
            }
            // 隠しファイル
            if ((attr & 0x1000L) != 0) {
                att.isHidden = true;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Extra fields are hexadecimal key=value pairs; only key 0x14 is used, as the modification
        // time in seconds, and malformed fields are ignored.
        for (int i = 3; i < elements.size(); i++) {
            String ext = (String)elements.get(i);
            String[] r = ext.split("=", 2);
            if(r.length != 2) {
                continue;
            }
            try {
                long serial = Long.parseLong(r[0], 16);
                if(serial == 0x14) {
                    // 更新日時（UNIX時間）
                    att.lastModified = Long.parseLong(r[1], 16);
                }
            } catch(NumberFormatException e) {
            }
        }
        return att;
    }

    private void saveFile(InputStream is, File f, long dirSize, long size, boolean isFileTransfer, DownloadFileInfo info)
    		throws IOException {
        if(logger.isLoggable(Level.CONFIG)) {
            logger.config("@@ ファイル受信開始");
        }

		final int BUFF_SIZE = 1024 * 8;
		BufferedOutputStream os = null;
		try {
			// FileOutputStream replaces any existing file at f.
			os = new BufferedOutputStream(new FileOutputStream(f));

			if (info.listener != null) {
				if (isFileTransfer) {
					info.listener.onMessege(info.attach.name + " ダウンロード開始");
				} else {
					info.listener.onMessege(f.getName() +" ダウンロード開始");
				}
			}
			byte[] buff = new byte[BUFF_SIZE];
			long len = size;
			while (len > 0 && !cancel) {
				// Never reads past the remaining count, so in a directory stream the next header's
				// bytes stay unread.
				int n = is.read(buff, 0, (int) Math.min(len, buff.length));
				// An end of stream before size bytes arrive is reported as a transfer the sender
				// no longer serves.
				if (n == -1) {
					// 受信途中でEOFになった

					throw new AppLevelException("このダウンロード処理は正常な状態ではありません。"
						+"次の可能性があります。\n\n"
						+"・送信者側がIP Messengerの場合、複数回のダウンロード要求は拒否されます。\n"
						+"・送信者側が対象ファイルを移動または削除した。\n"
						+"・ダウンロードする前に、送信者側が再起動を行った。\n"
						+ "　※セキュリティの都合上、送信者側が起動中のみダウンロードが可能です。\n"
						);
				}

				os.write(buff, 0, n);
				len -= n;

				// readSize and progressCount live in info, so they keep counting across every file
				// of a directory download.
				info.readSize += n;
				info.progressCount ++;

				// 進捗更新
				if (info.listener != null && info.progressCount % 100 == 0) {
					final long allSize = dirSize != 0 ? dirSize : size;
					info.listener.onProgress(info.attach, allSize, info.readSize);
				}
			}
			if (cancel) {
				// The partial file is closed in finally and left on disk; no completion follows.
				info.listener.onMessege("キャンセルされました");
				return;
			}
			os.flush();
			if(logger.isLoggable(Level.CONFIG)) {
				logger.config("@@ ファイル受信完了 BUFF_SIZE = " + BUFF_SIZE);
			}
		} catch (FileNotFoundException e) {
			ErrorHandler.dispose(e);
			// A destination that cannot be opened becomes a user-facing error that points at
			// characters in the file name.
			throw new AppLevelException(f.getAbsolutePath() + "\n"
					+"のダウンロードに失敗しました。"
					+"\nファイル名に機種依存文字やOSが許可しない制御コードが含まれていないか確認してください。"
					);
		} catch (SocketException e) {
			ErrorHandler.dispose(e);
			throw new AppLevelException(info.addr.getHostName() + "はダウンロード要求を受付ませんでした。");
		}
		finally {
			if (os != null) {
				// Closing flushes buffered bytes; the time then set is the top attachment's, which
				// the directory loop replaces with each file's own time.
				os.close();
                // タイムスタンプを処理する
                f.setLastModified(info.attach.getLastModified() * 1000);
			}
		}
	}
}
