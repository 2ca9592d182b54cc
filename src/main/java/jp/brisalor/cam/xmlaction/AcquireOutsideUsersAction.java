/*
 * Finds users on other network segments through the server and sends each of them a UDP packet. A
 * background thread, started at most once, fetches the list at start, after eight minutes and then
 * every hour; newer servers are asked through AcquireUDPCommand, others through a
 * DIFF_SEGMENT_USER TCP request whose user list is handed to receiveAndPerform. That list is sent
 * packets, resent after six seconds to users still unknown locally, and six seconds later the
 * remaining users are added to the UI as non-local.
 */
package jp.brisalor.cam.xmlaction;

import app.base.AppLevelException;
import app.common.AppLogger;
import app.common.ErrorHandler;
import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.CertfyPassword;
import jp.brisalor.cam.server.FunctionDef;
import jp.brisalor.cam.ui.swing.SwingUIListener;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class AcquireOutsideUsersAction
		extends XMLAction
{

	public static final String	PARAM_SUBNET_MASK	=	"SUBNET_MASK";
	/** サーバのサブネットマスク */
	public static final String	SERVER_SUBNET_MASK	=	RuntimeUtil.getSubnetMask();
	/**
	 * Set once the refresh thread has started; later startThread calls run a single fetch instead
	 * of starting another thread.
	 */
	public static boolean isStart	=	false;
	private static final Logger logger = Logger.getLogger(AcquireOutsideUsersAction.class.getName());

/**
 *
 * 起動時チェックスレッドを開始する。
 */
	public	static	synchronized	void startThread()	{
		// Only certified clients start the thread; server mode never does.
		if (RuntimeUtil.isRunningServerMode())
			return;

		if ( !CertfyPassword.certification() )
			return;

		if ( isStart )	{
			getExceptLocalUsers();
			return;	// 開始済みの場合
		}
		isStart = true;

		RefreshDiffCliant	cliant	=	new RefreshDiffCliant();
		cliant.setName("AcquireOutsideUsersAction");
		cliant.start();
	}

/**
 * UDPディスカバリにより取得したユーザ一覧と、サーバの一覧を比較して、新しく取得したユーザを表示。
 * 呼び出しTCP/IP経由でサーバに実行指示を出す。
 * ユーザ一覧を含むパケットを、取得したIPアドレスからブロードキャストする。
 */
	private static int refreshMinutes	=	60;

	/**
	 * Time of the last fetch that passed the guards; calls within 10 seconds of it return early,
	 * so calls at 0 s and 9.5 s fetch once.
	 */
	static long	execTime	=	0;
	public static void getExceptLocalUsers() {
		try {
			if ( !UserManager.isServerAvailable() )
				return;
			if (RuntimeUtil.isRunningServerMode())
				return;
			// Servers passing the 2.40.01 check must also have the feature enabled in FunctionDef.
			if ( RuntimeUtil.isServerAvailable("2.40.01") )	{
				if ( !FunctionDef.availableAcquireOutsideUsers() )	{
					return;
				}
			}

			long	nowTime	=	System.currentTimeMillis();

			if (( (nowTime - execTime) / 1000) < 10) {
				return;
			}
			execTime	=	nowTime;

			if ( RuntimeUtil.isServerAvailable("2.53.00") )	{
				AcquireUDPCommand udp = new AcquireUDPCommand();
				// A reply of 1 is retried once after 3 seconds; a second 1 switches to the TCP
				// request, and any other reply goes to AcquireUDPCommand.receive.
				String ret = udp.send(UserManager.getServer(), 2, 20);
				if ( "1".equals(ret) )	{
					RuntimeUtils.sleepSec(3);


					ret = udp.send(UserManager.getServer(), 2, 20);
					if ( "1".equals(ret) )	{
						LoggerMan.getLogger().severe("AcquireUDPCommand receiveStr=1");
						getExceptLocalUsersTCP();
						return;
					}
				}

				AcquireUDPCommand.receive(ret);

			}	else if ( RuntimeUtil.isServerAvailable() )	{
				// Servers that fail the 2.53.00 check but are reported available use the TCP
				// request only.
				getExceptLocalUsersTCP();
			}

		} catch (AppLevelException e) {
			// An AppLevelException is treated as the server being offline and passed to
			// UIUtils.isUserOffline.
			UIUtils.isUserOffline(UserManager.getServer());	// サーバがオフライン
		} catch (NoRouteToHostException e)  {
			AppLogger.error("AcquireOutsideUsersAction.getExceptLocalUsers() - " + e.getMessage());
		} catch (Throwable e) {
			ErrorHandler.dispose(e);
		}

	}	// getExceptLocalUsers()


	private static void getExceptLocalUsersTCP()  throws Exception {
		LoggerMan.getLogger().info("getUsersTCP");

		// The request carries the client's current subnet mask as its only parameter.
		XMLActionHandler.receiveAndPerform("DIFF_SEGMENT_USER", PARAM_SUBNET_MASK + '=' + RuntimeUtil.getSubnetMask(), UserManager.getServer());
	}

/**
 * サーバー上に保持されているユーザ一覧を受信して、ローカルストレージに登録されていないユーザが
 * あれば、IPメッセージ通信（UDP）で、自分のアドレス、ユーザ情報を送信する。
 * 送信するIPアドレスは、別セグメントの場合、ルータのIPアドレス、同一セグメントの場合は各ユーザとする。
 * ただし、本メソッドでは同一セグメントのユーザに対して、クライアントから送信する。
 */
	@Override
	public Object receiveAndPerform(Object	receiveObj) {
		// receiveObj must be an ArrayList of User; offline users are skipped here but stay in the
		// list.
		ArrayList	outsideUsers		=	(ArrayList) receiveObj;

		for (Iterator	iter = outsideUsers.iterator(); iter.hasNext();)	{
			User serverUser = (User) iter.next();
			if ( serverUser.isOffline() )
				continue;

			if (logger.isLoggable(Level.CONFIG)){
				logger.config(serverUser.getUserName() + "/" + serverUser.getIpAddress() + " \u5916\u90e8\u30e6\u30fc\u30b6\u53d6\u5f97\u3092\u9001\u4fe1 ");
			}

			UDPServer.sendPacket(serverUser.getIpAddress(), 1L);

			// waitIfContinuous runs after each send, between consecutive packets.
			UDPServer.waitIfContinuous();
		}

		if ( !outsideUsers.isEmpty() )	{
			// The same list object goes to reSendAndMark, which removes entries from it on its own
			// thread.
			reSendAndMark(outsideUsers);
		}

		return	null;

	}	// receiveAndPerform()

	public static void reSendAndMark(final ArrayList outsideUsers)	{
		new Thread()	{
			public void run()	{
				// After six seconds a user answered by then is found by isRecognized and removed
				// from the list; the others are sent a packet again.
				RuntimeUtils.sleepSec(6);

				for (Iterator	iter = outsideUsers.iterator(); iter.hasNext();)	{
					User serverUser = (User) iter.next();
					if ( serverUser.isOffline() )
						continue;

					if ( isRecognized(serverUser))	{
						iter.remove();
						continue;
					}

					if (logger.isLoggable(Level.CONFIG)){
						logger.config(serverUser.getUserName() + "/" + serverUser.getIpAddress() + " \u5916\u90e8\u30e6\u30fc\u30b6\u53d6\u5f97\u3092\u9001\u4fe1(\u518d\u9001) ");
					}

					UDPServer.sendPacket(serverUser.getIpAddress(), 1L);

					UDPServer.waitIfContinuous();
				}

				if ( outsideUsers.isEmpty() )	{
					return;
				}

				RuntimeUtils.sleepSec(6);

				// After another six seconds every user still in the list and still not known
				// online locally is marked non-local with sort level 1 and added to the UI.
				for (Iterator	iter = outsideUsers.iterator(); iter.hasNext();)	{
					User serverUser = (User) iter.next();
					if ( isRecognized(serverUser))	{
						continue;
					}

					serverUser.setLocalUser(false);
					serverUser.setSortLevel(1);
					SwingUIListener.addUser(serverUser);
				}

			}	//	run()

			private	boolean	isRecognized(User serverUser)	{
				User	myUser	=	UserManager.get(serverUser.getUserId());
				if ( (myUser != null) && !myUser.isOffline())	{
					return	true;
				}

				return	false;
			}	// サーバ上のユーザが自分のストレージ上に有り、オフラインでない場合はtrue

		}.start();	//	Thread()

	}	// reSendAndMark()



/**
 *
 * ローカルストレージに登録されているユーザ一覧を、サーバに送信する。
 */
	@Override
	public Object createSendObject() {
		// requestUser is inherited from XMLAction; without one an empty list is sent.
		if (requestUser == null)	{
			return	new ArrayList();
		}

		List	list = UserManager.getDiffNetworkUserCalucu();

		return	list;
	}

	/**
	 *
	 * 定期的な自動取得プロセス
	 *
	 */
	static	class	RefreshDiffCliant	extends	Thread	{

		@Override
		public void run() {
			// Fetches once at start and again after 8 minutes, then every refreshMinutes (60)
			// minutes sends a UDP packet to the configured server address, waits 10 seconds and
			// fetches; an Exception in a cycle goes to ErrorHandler and the loop continues.
			getExceptLocalUsers();
			RuntimeUtils.sleepMinutes(8);

			getExceptLocalUsers();
			while (true) {
				try {
					Thread.sleep(refreshMinutes * 60 * 1000);

					// 外部ユーザを定期的に取得すれば良いだけのNotify
					UDPServer.sendPacket(ApplicationConfig.getInstance().getServerAddress(),
							1L);

					RuntimeUtils.sleepSec(10);
					getExceptLocalUsers();

				} catch (Exception e) {
					ErrorHandler.dispose(e);
				}
			}
		}

	}	// class RefreshDiffCliant

}
