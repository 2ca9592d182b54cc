/*
 * Listens on IPMessenger.port and bindAddress for attachment connections and hands each accepted
 * socket to a TCPFileServer. That runs on a fixed pool of 50 threads in debug or server mode on
 * Java 1.5 or later, and as a new thread otherwise. It also holds the static download tables keyed
 * by the hex packet id: permission maps to the attached file list, and permissionACLs maps to the
 * allowed user ids or groups. Access in this class to both tables locks on permission. run only
 * loops when open has set isAlive; quit clears it, closes the listener and drains the pool.
 */
package jp.brisalor.cam.ipmsg;

import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.DateUtil;
import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.server.CertfyPassword;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * 添付ファイルのやり取りを行うために利用するサーバー
 */
public class TCPServer extends Server {
	// log
	final static Logger logger = Logger.getLogger(TCPServer.class.getName());
	// instance
	private boolean isAlive;
	private ServerSocket server;
	/**
	 * accept wakes every 5 seconds, so the loop notices a cleared isAlive.
	 */
	private static final int soTimeout = 5000;

	// 添付ファイルの許可リスト
	public static HashMap permission = new HashMap();
	// 添付ファイルのACL
	public static HashMap permissionACLs = new HashMap();
	/**
	 * When this is the first ACL element, any user for whom isUserChatAndMessenger is true may
	 * download.
	 */
	public static final String PERMISSION_ACL_ALL = "PERMISSION_ACL_ALL";

	/**
	 * Holds an ExecutorService only when the pool is enabled; otherwise it is null and each
	 * handler gets its own thread.
	 */
	static Object threadPoolService;

	static {
		if (isThreadPoolEnabled()) {
			threadPoolService = java.util.concurrent.Executors
					.newFixedThreadPool(50);
		}
	}

	private static boolean isThreadPoolEnabled() {
		boolean flag = false;
		if (RuntimeUtil.isDebugMode() && RuntimeUtils.isJava15Above()) {
			flag = true;
		}
		if (RuntimeUtil.isRunningServerMode() && RuntimeUtils.isJava15Above()) {
			flag = true;
		}
		return flag;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		// isAlive is false if open failed or was never called, so run just closes.
		if (!isAlive) {
			close(); // 引数なし
			return;
		}

		try {
			while (isAlive) {
				try {
					// A timeout surfaces as SocketTimeoutException, which only repeats the loop.
					Socket socket = server.accept(); // ブロック
					if (logger.isLoggable(Level.CONFIG)) {
						logger.config("Start Socket - " + socket.toString());
					}
					startHandler(socket);
				} catch (SocketTimeoutException e) {
					// timeOut当たり前なので何もしない
				} catch (IOException e) {
					// After close, accept fails with an IOException; the dialog appears only when
					// isAlive is still set.
					if (isAlive) {
						// 異常終了
						MsgDialog
								.showCriticalMsg(
										"TCP: 待機中に入出力エラーが起こりました。",
										e);
					}
					return;
				}
			}
		} finally {
			close();
		}
	}

	@Override
	public void open() throws SocketException {
		try {
			// A backlog of -1 makes ServerSocket use its default queue length.
			server = new ServerSocket(IPMessenger.port, -1,
					IPMessenger.bindAddress);
			// タイムアウト
			server.setSoTimeout(soTimeout);
			isAlive = true;
			LoggerMan.getLogger().info("TCP: Open " + IPMessenger.bindAddress);
		} catch (BindException e) {
			// ポート使用済み
			throw new SocketException();
		} catch (SocketException e) {
			ErrorHandler.dispose(e);
			handleSocketBlock(e);
			// 権限不足の場合は例外を投げない
			String msg = ErrorHandler.toString(e).toLowerCase();
			// A "permission denied" failure is not rethrown, so open returns with isAlive still
			// false.
			if (msg.indexOf("permission denied") == -1) {
				throw e;
			}
		} catch (Exception e) {
			MsgDialog.showCriticalMsg(e);
		}
	}

	@Override
	public void close() {
		if (server != null && !server.isClosed()) {
			try {
				// isAlive is cleared before closing, so the accept failure in run is not reported.
				isAlive = false;
				server.close();
			} catch (Exception e) {
				// nothing
			}
		}
	}

	private void startHandler(Socket socket) {
		TCPFileServer fileServer = new TCPFileServer(this, socket);
		if (threadPoolService != null) {
			ExecutorService ex = (ExecutorService) threadPoolService;
			ex.execute(fileServer);
		} else {
			fileServer.start();
		}
	}

	synchronized boolean getAlive() {
		return isAlive;
	}

	void quit() {
		isAlive = false;
		close();
		// Only waits when a pool exists, giving running transfers up to 10 seconds to finish.
		if (isThreadPoolEnabled()
				& threadPoolService != null) {
			try {
				// スレッドプールを停止し、実行中の処理の終了を待つ
				ExecutorService ex = (ExecutorService) threadPoolService;
				ex.shutdown();
				ex.awaitTermination(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				ErrorHandler.dispose(e);
			}
		}

	}

	// ================================
	// 添付ファイル関連
	// ================================
	/**
	 * 特定のPacketIDの添付ファイルを許可する
	 * 
	 * @param packetID
	 */
	public static void addPermission(long packetID, List attachments,
			String userIDs) {
		// Wraps the single user id in a one-element list for the List overload.
		List userIDsList = new ArrayList(Arrays.asList(new String[] { userIDs }));
		addPermission(packetID, attachments, userIDsList);
	}

	/**
	 * ダウンロード許可をメッセージペインの当日保存先へ保存する（空の場合は保存しない）
	 */
	public static void savePermission() {
		// The target folder is the save pane path plus today's 8-character date; empty tables are
		// not written.
		String path = Main.getInstance().getSavePanePath() + DateUtil.getStrToday8() + File.separator;
		synchronized (permission) {
			if (!permission.isEmpty())
				XMLPersistence.store(permission, path + "permission");
			if (!permissionACLs.isEmpty())
				XMLPersistence.store(permissionACLs, path + "permissionACLs");
		}
	}

	/**
	 * 特定のPacketIDの添付ファイルを許可する
	 * 
	 * @param packetID
	 */
	public static void addPermission(long packetID, List attachments, List userIDs) {
		synchronized (permission) {
			// The ACL is set only when userIDs has elements, while the file list for the packet id
			// is replaced either way.
			if (CollectionsUtil.isExist(userIDs)) {
				permissionACLs.put(Long.toHexString(packetID), userIDs);
			}
			permission.put(Long.toHexString(packetID), attachments);
			if (logger.isLoggable(Level.CONFIG)) {
				logger.config("ダウンロード許可の追加 packetId=" + packetID);
			}
			for (final Iterator itr = attachments.iterator(); itr.hasNext();) {
				final AttachedFile att = (AttachedFile) itr.next();
				if (logger.isLoggable(Level.CONFIG)) {
					logger.config(att.getName());
				}
			}
		}
	}

	/**
	 * パケットIDに対応した添付ファイルの許可を取り消す
	 * 
	 * @param packetID
	 */
	public static void removePermission(long packetID) {
		synchronized (permission) {
			// Removes both the file list and the ACL under the same lock.
			permission.remove(Long.toHexString(packetID));
			permissionACLs.remove(Long.toHexString(packetID));
			logger.config("ダウンロード許可の削除" + packetID);
		}
	}

	/**
	 * 送信状態にある添付ファイルの管理を行う
	 * 
	 * @param packetId
	 * @return 添付ファイル、許可されていない場合はnull
	 */
	AttachedFile getAttachment(long packetId, int fileId, User requestUser) {
		List attachments;
		synchronized (permission) {
			if (!hasPermission(packetId, requestUser)) {
				// 情報が無い
				return null;
			}
			attachments = (List) permission.get(Long.toHexString(packetId));
			if (attachments == null) {
				logger.config("packetId=" + packetId + " は許可されていない");
				return null;
			}
		}
		// Locks the list itself while searching; the first file whose id matches is returned.
		synchronized (attachments) {
			for (final Iterator itr = attachments.iterator(); itr.hasNext();) {
				final AttachedFile att = (AttachedFile) itr.next();
				if (att.id == fileId) {
					return att;
				}
			}
			logger.config("packetId=" + packetId + " 、fileId = " + fileId
					+ " fileIdは対象ファイルがない");
			return null;
		}
	}

	private boolean hasPermission(long packetId, final User requestUser) {
		if (requestUser == null) {
			logger
					.info("packetId = " + packetId
							+ " No Permission requestUser null");
			return false;
		}

		final List useridOrGroups = (List) permissionACLs.get(Long
				.toHexString(packetId));
		if (!CollectionsUtil.isExist(useridOrGroups)) {
			logger.info("packetId = " + packetId
					+ " No Permission permissionACLs null");
			return false;
		}
		// An exact user id match is accepted before any server-mode certification check.
		if (useridOrGroups.contains(requestUser.getUserId())) {
			return true;
		}
		// In server mode, an uncertified user is rejected before the ALL and group checks.
		if (RuntimeUtil.isRunningServerMode()
				&& !CertfyPassword.certifiedUser(requestUser.getUserId())) {
			logger
					.info("packetId = "
							+ packetId
							+ " No Permission requestUser PasswordServer.certifiedUser error");
			return false;
		}

		if (useridOrGroups.get(0).equals(PERMISSION_ACL_ALL)) {
			if (requestUser.isUserChatAndMessenger()) {
				return true;
			}
		}

		// Group membership grants access only in server mode.
		if (RuntimeUtil.isRunningServerMode()) {
			if (useridOrGroups.contains(requestUser.getGroup())) {
				return true;
			}
		}

		logger.info("packetId = " + packetId + "、requestUserID = "
				+ requestUser.getUserId() + " No Permission");
		return false;
	}

	/**
	 * Stack item for the directory walk; isReturnParent is flipped on a directory that is pushed
	 * back to send its closing marker.
	 */
	static class Entry {
		boolean isReturnParent;
		File file;

		Entry(File file, boolean isReturnParent) {
			this.file = file;
			this.isReturnParent = isReturnParent;
		}
	}
}
