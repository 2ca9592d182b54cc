/*
 * Caches messages by ID in a sorted map and keeps each one as its own XML file under the config's
 * message folder. On class load an old single-file store, if present, is split into per-message
 * files on a scheduled task and then deleted. add caches a message and, unless it is a
 * DocShareMessage, stores it in the background; getMessage loads from disk on a cache miss. Both
 * call removeFirstIfNeeded before inserting, and every file path must resolve inside the message
 * folder before any read or write.
 */
package jp.brisalor.cam.config;

import app.common.ErrorHandler;
import app.util.IOUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.doc.DocShareMessage;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * メッセージIDに対するメッセージを保持する Map
 *
 */
public class MessageList extends TreeMap<String,Message>{
	/**
	 * Cache limit derived from 400 by RuntimeUtil.getValueForEnvSpec, truncated to int.
	 */
	private static final int MAX_LIST = (int) RuntimeUtil.getValueForEnvSpec(400.0);
	
	private static MessageList messageList;
	
	static {
		IOUtil.mkdirs(getMessageBasePath());
		String path = XMLPersistence.getPath(MessageList.class);
		final File oldFile = new File(path);
		if(oldFile.exists()){
			// 旧形式の一括ファイルをメッセージごとのファイルに移行する
			RuntimeUtils.runScheduled(new Runnable(){
				@Override
				public void run() {
					MessageList messageList= 
						(MessageList) XMLPersistence.load(MessageList.class, false);
					if(messageList!=null){
						for (Iterator it = messageList.values().iterator(); it.hasNext();) {
							Message msg = (Message)it.next();
							String msgPath = getMessagePath(msg.getMsgID());
							if (isInMessageFolder(msgPath)) {
								XMLPersistence.store(msg, msgPath);
							}
						}
					}
					oldFile.delete();
				}
			});
		}				
		messageList = new MessageList();
	}
	
	public static Message getMessage(String msgID){
		if(!StringUtil.isExist(msgID)) return null;
		Message message = (Message) messageList.get(msgID);
		if (message == null) {
			String path = getMessagePath(msgID);
			if (isInMessageFolder(path) && new File(path).exists()) {
				message = (Message) XMLPersistence.load(Message.class, false,
						path);
				if (message != null) {
					// メッセージが大きいのでキャッシュ内容として記憶する数には注意する。
					removeFirstIfNeeded();
					messageList.put(message.getMsgID(), message);
				}
			}
		}
		return message;
	}
	
	public static MessageList getMessageList() {
		return messageList;
	}
	
	public static void add(final Message msg){
		if (RuntimeUtil.isRunningServerMode()) {
			// サーバーモードの場合は保存しない
			return;
		}

		// Messages of type -1, and silent ones without a scheduled reserve action, are neither
		// cached nor saved.
		if(msg.messageType == -1) return;
		if(!StringUtil.isExist(msg.getScheduleReserveAction())&& msg.isSilent()){
			return;
		}
		
		// メッセージが大きいのでキャッシュ内容として記憶する数には注意する。
		removeFirstIfNeeded();
		messageList.put(msg.getMsgID(), msg);
		if(!(msg instanceof DocShareMessage)){
			// メッセージをファイルに保存
			RuntimeUtils.runScheduled(new Runnable(){
				@Override
				public void run() {
					String msgPath = getMessagePath(msg.getMsgID());
					if (isInMessageFolder(msgPath)) {
						XMLPersistence.store(msg, msgPath);
					}
				}});
		}
	}

	public static String getMessagePath(String messageID) {
		return getMessageBasePath()+messageID;
	}
	
	public static String getMessageBasePath(){
		return Main.getInstance().getConfigPath()+File.separator+"message"+File.separator;
	}

	/**
	 * Compares canonical paths, so an ID whose path leaves the folder (e.g. through "..") is
	 * refused; resolution errors count as outside.
	 */
	private static boolean isInMessageFolder(String path) {
		try {
			String base = new File(getMessageBasePath()).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private static void removeFirstIfNeeded() {
		// Drops one entry, the lowest ID in string order rather than the oldest, so after the
		// following put the map settles at MAX_LIST + 1.
		if (messageList.size() > MAX_LIST) {
			try {
				String key = messageList.firstKey();
				messageList.remove(key);
			} catch (Throwable e) {
				ErrorHandler.dispose(e);
			}
		}
	}
}
