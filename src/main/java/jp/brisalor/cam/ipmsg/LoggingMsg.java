/*
 * Appends a plain-text record of each message to a log file named after its panel in the
 * configured log directory. The one-argument write builds that path from the panel name and hands
 * off to the three-argument write. That method checks the global log switch, the message's no-log
 * flag and, for chat panels, the room's log setting. It then opens the file for appending in the
 * runtime log encoding and writes the block built by writeLog. Both write methods lock on the
 * class, so records from concurrent callers are not mixed.
 */
package jp.brisalor.cam.ipmsg;

import app.common.ErrorHandler;
import app.util.DateUtil;
import app.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ui.swing.UIItem;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.util.RuntimeUtil;

public class LoggingMsg {
	public final static String PARTITION_START = "=====================================";
	public final static String PARTITION_END = "-------------------------------------";

	public synchronized static void write(Message msg) {
		// In server mode nothing is logged and no path is built.
		if (RuntimeUtil.isRunningServerMode()) {
			return;
		}
		String name = msg.getPanelName();

		//1:1のチャットの場合は、ログファイル名が変わる
		name = UIItemMgr.convertMessngerNameIfUserTab(name);

		// ログファイル作成パスとファイル名
		String path = ApplicationConfig.getInstance().getLogDir() + File.separator
				+ String.valueOf(name).replace('/', '_').replace('\\', '_') + ".log";
		write(msg, path, false);
	}

	/**
	 * ログ出力
	 * 
	 * @param msg
	 * @param path
	 * @param isForwardLog
	 */
	public synchronized static void write(Message msg,
			String path, boolean isForwardLog) {
		if (!ApplicationConfig.getInstance().isEnabledLogWrite())
			return;
		if (msg.isNolog()) {
			return;
		}
		// Only non-messenger panels consult the chat room setting; if no UIItem is registered for
		// the panel, logging goes ahead.
		if (!UIItemMgr.isMessenger(msg.getPanelName())) {
			// チャットの場合、ログ出力を設定されているかチェック
			UIItem item = UIItemMgr.get(msg.getPanelName());
			if (item != null) {
				ChatRoomNode node = (ChatRoomNode) item.getNode();
				if (!node.isWriteLog()) {
					return;
				}
			}
		}

		File file = new File(path).getAbsoluteFile();
		BufferedWriter w = null;
		try {
			synchronized (LoggingMsg.class) {
				String enc = RuntimeUtil.getLogEncoding();
				// Opening with append set to true adds each record to the end of the file and
				// creates the file if it is absent.
				w = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(file, true), enc));
				StringBuffer buff = writeLog(msg, isForwardLog);
				w.write(buff.toString());
			}
		} catch (Exception ex) {
			// Any failure, including an unknown encoding name, goes to ErrorHandler and is not
			// rethrown to the caller.
			ErrorHandler.dispose(ex);
		} finally {
			if (w != null) {
				try {
					// Closing flushes the buffered text to disk; a failure here is reported on its
					// own.
					w.close();
				} catch (IOException e) {
					ErrorHandler.dispose(e);
				}
			}
		}
	}

	private static StringBuffer writeLog(Message msg, boolean isForwardLog)
			throws IOException {
		StringBuffer w = new StringBuffer();

		w.append(PARTITION_START);
		w.append(StringUtil.getLineSeparator());
		w.append(" " + Message.MSGID + msg.getId());
		w.append(StringUtil.getLineSeparator());

		// A messageClass that is neither RECEIVED nor SEND gets no From or To lines.
		if (msg.messageClass == Message.RECEIVED) {
			//受信時のメッセージ
			appendFromUser(msg, w);

			if (isForwardLog) {
				// フォワードで受信したメッセージは、宛先も表示する。
				Iterator itr = msg.getResults().iterator();
				while (itr.hasNext()) {
					SendResult dest = (SendResult) itr.next();
					appendToUser(w, dest);
				}
			}

		} else if (msg.messageClass == Message.SEND) {
			//送信時のメッセージ
			if (isForwardLog) {
				appendFromUser(msg, w);

				Iterator itr = msg.getResults().iterator();
				while (itr.hasNext()) {
					SendResult dest = (SendResult) itr.next();
					//自分自身はTo:に表示しない
					if ((msg.getUserName() + msg.getHostName()).equals(dest
							.getUserName()
							+ dest.getComputerName())) {
						continue;
					}
					appendToUser(w, dest);
				}
			} else {
				Iterator itr = msg.getResults().iterator();
				while (itr.hasNext()) {
					SendResult dest = (SendResult) itr.next();
					appendToUser(w, dest);
				}
			}
		}

		try {
			// Locale.US keeps day and month names in English whatever the default locale is; the
			// pattern ends with a space before any following marker.
			SimpleDateFormat format = new java.text.SimpleDateFormat(
					"EEE MMM dd HH:mm:ss yyyy ", Locale.US);
			w.append("  at ");
			w.append(format.format(new Date()));
			if (msg.messageClass == Message.RECEIVED) {
				// 作成日時を印字する（未設定の場合は現在日時）
				String now = msg.getGeneralProperty(
						MessageConst.OFFLINE_SEND_CREATE_TIME, DateUtil
								.getStrToday("yyyy/MM/dd HH:mm:ss"));
				w.append(String.format("(Created %s)", now));
			}
		} catch (Exception ex) {
			ErrorHandler.dispose(ex);
		}
		if (msg.isMulticast) {
			w.append("(多)");
		}
		if (msg.encryptMethod != null) {
			w.append("(");
			w.append(msg.encryptMethod);
			w.append(")");
		}
		// A sealed message that needs a password gets only the lock marker; opened messages get
		// neither marker.
		if (!msg.isOpened() && msg.isPasswordRequired) {
			w.append("(錠)");
		} else if (!msg.isOpened()) {
			w.append("(封)");
		}
		w.append(StringUtil.getLineSeparator());

		//添付ファイルの有無
		if (msg.hasAttachment() && !StringUtil.isExist(msg.getScheduleReserveAction())) {
			w.append("  (添付) ");

			Iterator itr = msg.getAttachments().iterator();
			while (itr.hasNext()) {
				AttachedFile att = (AttachedFile) itr.next();
				if (msg.messageClass == Message.SEND) {
					w.append(att.localPath);
				} else {
					w.append(att.name);
				}
				if (itr.hasNext()) {
					w.append(", ");
				}
			}
			w.append(StringUtil.getLineSeparator());
		}

		String log = msg.message;
		// 改行コードをCRLFに統一する
		log = StringUtil.replace(log, "\r\n", "\n");
		log = StringUtil.replace(log, "\n", "\r\n");

		w.append(PARTITION_END);
		w.append(StringUtil.getLineSeparator());
		//本文
		w.append(log);
		w.append(StringUtil.getLineSeparator());

		// The extra line separator leaves a blank line between records.
		w.append(StringUtil.getLineSeparator());
		return w;
	}

	private static void appendToUser(StringBuffer w, SendResult dest) {
		w.append(" To: ");
		w.append(dest.getUserName());
		// ユーザIDを併記
		w.append(" (");
		w.append(dest.getUserId());
		w.append(")");
		// Destinations whose send result is false are flagged on their To line.
		if (!dest.getResult()) {
			w.append(" * Check status");
		}
		w.append(StringUtil.getLineSeparator());
	}

	private static void appendFromUser(Message msg, StringBuffer w) {
		w.append(" From: ");
		w.append(msg.userName);
		// ユーザIDを併記
		w.append(" (");
		w.append(msg.getUserId());
		w.append(")");

		w.append(StringUtil.getLineSeparator());
	}

}
