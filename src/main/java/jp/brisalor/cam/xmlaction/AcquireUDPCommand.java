/*
 * Exchanges user lists between peers over UDP. execute answers a request with the local user list,
 * cached as encoded slices of up to SLICE_SIZE users; the first slice is the reply and a
 * background thread forwards the rest as UserInfoMore packets. receive decodes such a list, adds
 * or updates UI entries, sends a packet to online users it did not know and hands those users to
 * AcquireOutsideUsersAction.reSendAndMark.
 */
package jp.brisalor.cam.xmlaction;

import app.common.ErrorHandler;
import app.util.BeanUtil;
import app.util.DateUtil;
import app.util.NetInterfaceUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.AbstractUDPCommand;
import jp.brisalor.cam.ipmsg.camcommand.UDPForwardUtilZ;
import jp.brisalor.cam.ui.swing.SwingUIListener;

/**
 *
 * 該当ユーザに対して、ユーザ一覧を含むUDPパケットを返す。
 *
 */
public class AcquireUDPCommand extends AbstractUDPCommand {

	private static final Logger logger = Logger.getLogger(AcquireUDPCommand.class.getName());
	private static	ApplicationConfig	config	=	ApplicationConfig.getInstance();

	/**
	 *
	 * 外部ユーザ取得アクションと、UserInfoMoreのパケットから呼ばれる。
	 *
	 */
	public	synchronized	static	void receive(String	receiveStr)	{
		// Being synchronized, receive merges one list at a time even when several UserInfoMore
		// threads arrive together; an absent string does nothing.
		if ( !StringUtil.isExist(receiveStr) )
			return;

		ArrayList	outsideUsers	=	new ArrayList();
		try	{
			outsideUsers	=	(ArrayList) BeanUtil.decoderObj(receiveStr, true, null);
		}	catch (Exception	e1)	{
			logger.info("receiveStr=" + receiveStr);
			ErrorHandler.dispose(e1);
		}

		int	outsideUsersSize	=	outsideUsers.size();

		LoggerMan.getLogger().info("getUsersUDP " + outsideUsersSize);

		ArrayList	sendBrUsers	=	new ArrayList();

		for (Iterator	iter = outsideUsers.iterator(); iter.hasNext();)	{
			try	{
				User serverUser = (User) iter.next();

				if ( logger.isLoggable(Level.CONFIG) )	{
					logger.config("\u5916\u90e8\u30e6\u30fc\u30b6:" + serverUser.getUserName() + "/" + serverUser.getIpAddress() + "/" + serverUser.isOnline());
				}

				if ( serverUser.isServer() || serverUser.isOneself() )
					continue;

				if ( isExpiredOfflineUser(serverUser) ) {
					continue;
				}

				String	userid	=	serverUser.getUserId();
				User localStorageUser = UserManager.get(userid);
				// An unknown user is marked as coming from the server, shown as non-local with
				// sort level 1, and if online is sent a packet and queued for reSendAndMark.
				if (localStorageUser == null)   {
					UDPServer.fromServerUserMarks.add(userid);

					serverUser.setLocalUser(false);
					serverUser.setSortLevel(1);
					SwingUIListener.addUser(serverUser);

					if ( serverUser.isOnline() )	{
						UDPServer.sendPacket(serverUser.getIpAddress(), 1L);
						UDPServer.waitIfContinuousSlow();
						sendBrUsers.add(serverUser);
					}
					continue;
				}

				// A known user goes further only while its local entry reports offline; entries
				// that are online, or report neither state, stay as they are.
				if ( localStorageUser.isOnline() ) {
					continue;
				} else if ( !localStorageUser.isOffline() ) {
					continue;
				}

				// Lists over 150 users raise the threshold: with 200 users a local sort level of 1
				// no longer triggers a packet, while with 100 users it does (1 > 0).
				int nonSendPacketLevel = 0;
				if ( outsideUsersSize > 150 )  {
					nonSendPacketLevel = 1;
				}

				if ( !serverUser.isOffline() && (localStorageUser.getSortLevel() > nonSendPacketLevel) ) {
					if ( serverUser.isOnline() )	{
						UDPServer.fromServerUserMarks.add(userid);
						UDPServer.sendPacket(serverUser.getIpAddress(), 1L);
						UDPServer.waitIfContinuousSlow();
						sendBrUsers.add(serverUser);
					}
					continue;
				}

				// Otherwise the server entry replaces the local one in the UI, keeping its sort
				// level and taking its local flag from a same-network check.
				serverUser.setSortLevel(localStorageUser.getSortLevel());
				serverUser.setLocalUser(NetInterfaceUtil.isSameNetworkUser(serverUser.getAddress().getAddress()));
				SwingUIListener.addUser(serverUser);


			}	catch (Exception e)	{
				ErrorHandler.dispose(e);
			}
		}	// for (Iterator)

		AcquireOutsideUsersAction.reSendAndMark(sendBrUsers);

	}	// receive()

	/**
	 *
	 * 退職後、指定日数経過したユーザは定期的に取得しない。
	 */
	private static	boolean isExpiredOfflineUser(User u)	{
		// E.g. 30 configured days give 2,592,000,000 ms; a missing date or a parse failure counts
		// as not expired.
		try	{
			String date = u.getOfflineStartDate();
			if ( !StringUtil.isExist(date) )
				return	false;

			// 表示期間以外
			long displayPeriod	=	1000L * 60 * 60 * 24 * config.getDelOfflineUserDay();
			long	diff	=	DateUtil.currentTimeMillis() - DateUtil.toCalendar(date).getTime().getTime();
			if ( diff > displayPeriod )	{
				return	true;
			}	// 指定日付経過

		} catch (Exception e)	{
			ErrorHandler.dispose(e);
		}

		return	false;
	}	// isExpiredOfflineUser()


	static	long	execTime	=	0;
	static ArrayList acqReturnUsers	=	new ArrayList();
	static final int SLICE_SIZE = 350;

	@Override
	public String execute(Packet pack) {
		try {
			synchronized(acqReturnUsers) {
				List	list = UserManager.getUserList();

				long nowTime	=	System.currentTimeMillis();
				// Integer division keeps the cache until 31 whole seconds have passed: 30,999 ms
				// gives 30 and reuses it, 31,000 ms gives 31 and rebuilds.
				if ((nowTime - execTime) / 1000 > 30) {
					acqReturnUsers.clear();

					// slice300List removes what it returns, so 800 users become slices of 350, 350
					// and 100.
					while (!list.isEmpty()) {
						ArrayList newList = slice300List(list);

						String users = BeanUtil.encodeObj(newList, true, null);
						acqReturnUsers.add(users);
					}
					execTime = nowTime;
				}

				// 分割ユーザパケットを次々に送信する
				if (acqReturnUsers.size() > 1) {
					User u = UserManager.get(pack.getUserId());
					if (u != null && u.isAboveVersion("2.55.06")) {
						ArrayList templist = new ArrayList();
						templist.addAll(acqReturnUsers);
						final Packet packet = pack;
						final ArrayList	arrayList = templist;
						new Thread() {
							@Override
							public void run() {
								// 0.5秒待つ
								RuntimeUtils.sleep(500);
								// Slice 0 is the reply; with three slices, slice 1 follows about
								// 0.7 s later and slice 2 about 0.9 s later.
								for (int i = 1; i < arrayList.size(); i++) {
									// 0.2秒待つ
									RuntimeUtils.sleep(200);
									UDPForwardUtilZ.forwardEncodedObj(packet.getAddress(),
											new UserInfoMore().getCommandName(), arrayList.get(i).toString(), 1, 7, null, null);
								}
							}
						}.start();
					}
				}

				// With no users the cache is empty, get(0) throws and the catch returns an empty
				// string; requesters at or below version 2.55.06 get only this first slice.
				return (String)acqReturnUsers.get(0);
			}
		} catch (Exception	e) {
			ErrorHandler.dispose(e);
			return "";
		}
	}

	/**
	 * Sorts online users ahead of offline ones, then moves up to SLICE_SIZE users from the front
	 * into a new list, removing them from the source.
	 */
	private ArrayList slice300List(List	list) {
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object arg1, Object arg2) {
				User u1 = (User)arg1;
				User u2 = (User)arg2;

				if (u1.isOnline() && u2.isOffline()) {
					return -1;
				}
				else if (u2.isOnline() && u1.isOffline()) {
					return 1;
				}

				return 0;
			}

		});

		int cnt = 0;
		ArrayList  newList = new ArrayList();
		for (Iterator it = list.iterator(); it.hasNext();) {
			User user = (User)it.next();
			newList.add(user);
			it.remove();
			if (++cnt == SLICE_SIZE) break;
		}

		return newList;
	}

	public static class UserInfoMore extends AbstractUDPCommand {

		@Override
		public String execute(final Packet	pack) {
			// Merging runs off the packet thread, and the command answers "1" at once.
			new Thread() {
				@Override
				public void run() {
					String ret = pack.getData();
					receive(ret);
				}
			}.start();

			return "1";
		}

	}
}
