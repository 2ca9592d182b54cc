/*
 * Keeps this client told about online users on the other network by asking the server for them,
 * and marks the users it cannot reach directly. startThread starts one RefreshDiffCliant thread
 * per process, guarded by isStart, and that thread calls getExceptLocalUsers on a fixed schedule;
 * getExceptLocalUsers sends a CMD_TELEPHONE packet carrying the local subnet mask to the server.
 * receiveAndPerform takes a list of users, sends each online one a UDP packet, and hands the list
 * to a background thread that checks twice, eight seconds apart, whether UserManager now shows
 * each user online. Users still unrecognized are added to the UI, and the online ones are recorded
 * in UDPServer.outsideUserMarks, which isRecognized clears again once a user appears.
 */
package jp.brisalor.cam.xmlaction.acquire;

import app.base.AppLevelException;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPSecureSend;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.CAMCommand;
import jp.brisalor.cam.server.FunctionDef;
import jp.brisalor.cam.ui.swing.SwingUIListener;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * オンライン・ユーザ一覧から、もう一方のネットワークの追加、再取得 <br>
 * もし、同じネットワークの場合には、除外ユーザを再送信
 * 
 */
public class AcquireOutsideUsersUDP implements CAMCommand {

	/**
	 * Key of the packet parameter that carries the client's subnet mask; the handlers in this
	 * package use their own server mask when it is empty.
	 */
	public static final String PARAM_SUBNET_MASK = "SUBNET_MASK";
	public static final String SERVER_SUBNET_MASK = RuntimeUtil
			.getSubnetMask();
	/**
	 * Set by the first startThread call so that only one refresh thread is started; later calls
	 * just send one request at once.
	 */
	public static boolean isStart = false;
	private static final Logger logger = Logger
			.getLogger(AcquireOutsideUsersUDP.class.getName());
	// 再取得時間(分)
	private static int refreshMinutes = 60;

	/**
	 * 定期的に外部ユーザを取得するスレッド起動
	 */
	public static synchronized void startThread() {
		// A process running as the server never starts the refresh thread.
		if (RuntimeUtil.isRunningServerMode())
			return;
		if (isStart) {
			getExceptLocalUsers();
			return;
		}
		isStart = true;
		RefreshDiffCliant cliant = new RefreshDiffCliant();
		cliant.setName("AcquireOutsideUsersAction");
		cliant.start();
	}

	/**
	 * もうひとつのネットワークに繋がっているオンライン・ユーザを取得して<br>
	 * マークをつける
	 */
	public static void getExceptLocalUsers() {
		try {
			if (!UserManager.isServerAvailable())
				return;
			if (RuntimeUtil.isRunningServerMode())
				return;
			// No request is sent when RuntimeUtil.isServerAvailable accepts this version string
			// but FunctionDef reports the feature as unavailable.
			if (RuntimeUtil.isServerAvailable("2.40.01")
					&& !FunctionDef.availableAcquireOutsideUsers())
				return;
			String subnet_mask = ApplicationConfig.getInstance()
					.getLocalSubnetMask();
			// A missing mask is sent as an empty string, so the parameter is always present, and a
			// receiving handler falls back to the server's mask.
			if (!StringUtil.isExist(subnet_mask)) {
				subnet_mask = "";
			}
			Packet p = new Packet();
			p.setPacketNumber();
			p.addCAMCmdName("CMD_TELEPHONE");
			p.addParam(PARAM_SUBNET_MASK, subnet_mask);
			UDPSecureSend s = new UDPSecureSend();
			// The request goes to the address UserManager holds for the server, on the messenger
			// port.
			String ret = s.sendSurely(p, new InetSocketAddress(UserManager
					.getServer().getIpAddress(), IPMessenger.port), 1, 30);
			if ("1".equals(ret)) {
			}
		} catch (AppLevelException e) {
			// An AppLevelException from the send is treated as the server being unreachable and is
			// shown through UIUtils.isUserOffline.
			UIUtils.isUserOffline(UserManager.getServer());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 外部ユーザと認識したユーザをオンライン・ユーザ一覧へ登録 <br>
	 * 登録できたら再取得、再UIに返し、マークをつける<br>
	 * 
	 * 結果を返す
	 * 
	 * @param receiveObj
	 *            Users
	 */
	public Object receiveAndPerform(final Object receiveObj) {
		// receiveObj must be an ArrayList of User. The background thread started below removes
		// entries from this same list.
		ArrayList outsideUsers = (ArrayList) receiveObj;
		Iterator iter = outsideUsers.iterator();
		while (iter.hasNext()) {
			User user = (User) iter.next();

			// 判断できないものは送信対象外 ログインしたらオフラインは無い
			if (user.isOffline()) {
				continue;
			}

			if (logger.isLoggable(Level.CONFIG)) {
				logger.config(user.getUserName() + "/" + user.getIpAddress()
						+ " \u5916\u90e8\u30e6\u30fc\u30b6\u53d6\u5f97\u3092\u9001\u4fe1 "); // 外部ユーザ取得を送信
			}

			// Each online user is contacted directly so that its reply can register it in
			// UserManager before the checks that follow.
			UDPServer.sendPacket(user.getIpAddress(), 1L);
		}

		// 再送時、マークチェックする
		if (!outsideUsers.isEmpty()) {
			// Offline users stay in the list and reach the thread, but the first pass skips them.
			reSendAndMark(outsideUsers);
		}

		return null;
	}

	/**
	 * 再取得をポーリングし, 必要なら登録
	 * 
	 * @param outsideUsers
	 */
	private void reSendAndMark(final ArrayList outsideUsers) {
		new Thread() {
			public void run() {
				// The 8-second wait gives the contacted users time to answer before UserManager is
				// checked.
				RuntimeUtils.sleepSec(8);
				Iterator iter = outsideUsers.iterator();
				while (iter.hasNext()) {
					User user = (User) iter.next();
					// UDPでは判断できないものは無視
					if (user.isOffline()) {
						continue;
					}
					if (isRecognized(user)) {
						// Recognized users are removed, so the second pass handles only users who
						// still have not appeared.
						iter.remove();
						continue;
					}
					if (logger.isLoggable(Level.CONFIG)) {
						logger
								.config(
										user.getUserName()
												+ "/"
												+ user.getIpAddress()
												+ " \u5916\u90e8\u30e6\u30fc\u30b6\u53d6\u5f97\u3092\u9001\u4fe1(\u518d\u9001) ")// 外部ユーザ取得を送信(再送)
										;
					}
					UDPServer.sendPacket(user.getIpAddress(), 1L);
				}
				if (outsideUsers.isEmpty())
					return;
				// After a second 8-second wait, every remaining user, offline ones included, is
				// marked non-local and checked again.
				RuntimeUtils.sleepSec(8);
				iter = outsideUsers.iterator();
				while (iter.hasNext()) {
					User user = (User) iter.next();
					user.setLocalUser(false);
					if (isRecognized(user)) {
						continue;
					}
					// かなり特殊なケース
					// もう一方のネットワークのユーザの返信が来ない場合
					// 除外ユーザとしてUIに登録してしまう。
					// 除外マークが付いていることになる
					SwingUIListener.addUser(user);
					if (!user.isOffline()) {
						UDPServer.outsideUserMarks.add(user.getUserId());
					}
				}
			}

			/**
			 * メモリにオンラインで存在するなら再取得マークを外す
			 * 
			 * @param user
			 * @return 認識済みならtrue
			 */
			private boolean isRecognized(User user) {
				// A user counts as recognized only if UserManager has an entry for its id and that
				// entry is online; its mark is then removed.
				User myUser = UserManager.get(user.getUserId());
				if (myUser != null && !myUser.isOffline()) {
					// 再取得マーク
					UDPServer.outsideUserMarks.remove(user.getUserId());
					return true;
				}
				return false;
			}
		}.start();
	}

	/**
	 * 実行
	 */
	public String execute(Packet pack) {
		return null;
	}

	/**
	 * 一定間隔で以前取得できなかったユーザの再取得
	 * 
	 */
	static class RefreshDiffCliant extends Thread {

		/**
		 * Requests are sent at start, again after 10 minutes, and then every refreshMinutes; with
		 * 60 the sleep is 60*60*1000 = 3,600,000 ms.
		 */
		public void run() {
			getExceptLocalUsers();
			RuntimeUtils.sleepMinutes(10);
			getExceptLocalUsers();
			while (true) {
				// An exception in one cycle ends only that cycle, and the loop goes on.
				try {
					Thread.sleep(refreshMinutes * 60 * 1000);
					getExceptLocalUsers();
				} catch (Exception e) {
				}
			}
		}
	}

}
