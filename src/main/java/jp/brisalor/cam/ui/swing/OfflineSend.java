/*
 * Keeps messages for users who were offline in a map saved as XML, and delivers them once the
 * recipient is online again. The map is loaded when the class loads. Its keys are SaveMsgBean
 * entries, and send and the add methods lock on the map itself while they change it.
 * startOfflineSend purges expired entries and opens the gate for offlineSend, which queues send on
 * a single-thread executor. send walks a user's entries oldest first and passes each to sendMsg or
 * sendChatOpePacket; sendMsg may tell the original sender through sendReturn. A delayed,
 * coalescing save thread writes changes back to XML.
 */
package jp.brisalor.cam.ui.swing;

import app.common.ErrorHandler;
import app.util.BeanUtil;
import app.util.CollectionsUtil;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import images.ImageRegistry;

import java.net.InetSocketAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.brisalor.cam.config.SaveMsgSendWaitMap;
import jp.brisalor.cam.config.UserMap;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.bean.SaveMsgBean;
import jp.brisalor.cam.config.msgstatus.MessageStatusMgr;
import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.SendMessage;
import jp.brisalor.cam.ipmsg.SendResult;
import jp.brisalor.cam.ipmsg.UDPSecureSend;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.ForwardMessage;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 *
 * オフライン保管メッセージ送信管理クラス
 *
 */
public class OfflineSend {

	/**
	 * Orders beans newest first by creation time, and send reverses that so delivery runs oldest
	 * first.
	 */
	public static TimeComparator compare = new TimeComparator();												//ソートComp
	/**
	 * With one worker thread, queued send calls for different users run one after another in
	 * submission order and never at the same time.
	 */
	public static ExecutorService threadPool = Executors.newSingleThreadExecutor();							//1スレッド
	/**
	 * In the one-to-one add path the value is the recipient's user id while the entry waits.
	 * sendMsg replaces it with an empty string after delivery, and the values().contains checks
	 * rely on that value.
	 */
	public static SaveMsgSendWaitMap saveSendWaitMap = (SaveMsgSendWaitMap) XMLPersistence.load(SaveMsgSendWaitMap.class, true);		//XML保管
	/**
	 * Starts true, so offlineSend ignores users who come online until startOfflineSend has purged
	 * expired entries.
	 */
	public static boolean duringStart = true;		//システム起動時間中フラグ
	/**
	 * Set to true only while send is working through one user's entries, and cleared on both of
	 * its exits after that point.
	 */
	public static boolean sendLock = false;		//送信原子ロック
	/**
	 * True while a save thread is sleeping and has not yet taken the lock, so later calls to
	 * runSaveThread share that pending store.
	 */
	public static volatile boolean isRunningThread = false;

	/**
	 * オフライン保管メッセージ送信開始<br>
	 * メイン画面表示直後に1度のみ呼び出す
	 *
	 */
	public static void startOfflineSend() {
		synchronized (saveSendWaitMap) {
			boolean remove = false;
			//7日経過は削除（物理）
			String today = DateUtil.getStrToday();
			for (Iterator itr = saveSendWaitMap.keySet().iterator(); itr.hasNext();) {
				SaveMsgBean bean = (SaveMsgBean) itr.next();
				try {
					//7日経過は削除
					int diff = DateCalculate.differenceDays(today, bean.getCreateTime());
					// Only a difference above 7 removes an entry, so a difference of exactly 7
					// keeps it.
					if (diff > 7) {
						// Removal must go through the iterator, because removing from the map
						// directly during this loop would break the iteration.
						itr.remove();
						LoggerMan.getLogger().info("remove SaveMsg "+ diff);
						remove = true;
					}
				} catch (ParseException e) {
					//パースエラーは除去
					itr.remove();
					remove = true;
					ErrorHandler.dispose(e);
				}
			}
			// The XML file is rewritten only when something was purged.
			if (remove) {
				try {
					XMLPersistence.store(saveSendWaitMap);
				} catch (Exception e) {
					ErrorHandler.dispose(e);
				}
			}
			// This flag is cleared inside the lock before the sweep below, so the offlineSend
			// calls made there pass the duringStart guard.
			duringStart = false;		//起動中フラグ解除

			//現在オフライン中のユーザー以外は送信
			UserMap map = UserManager.getUsers();
			synchronized (map) {
				for (Iterator itr = map.values().iterator(); itr.hasNext();) {
					User user = (User) itr.next();
					if (!user.isOffline()) {
						// This only queues work on the executor. The queued send then waits for
						// this lock until startOfflineSend returns.
						offlineSend(user);
					}
				}
			}
		}
	}

	/**
	 * ユーザーがオンラインになった一人に対して送信を開始する<br>
	 *
	 * @param user ユーザー
	 *
	 */
	public static void offlineSend(final User user) {
		if (duringStart) return;		//起動中は送信しない
		if (user.isOffline()) return;
		if (user.isOneself()) return;
		if (user.getSortLevel() == 0) return;
		if (!CollectionsUtil.isExist(saveSendWaitMap)) return;

		//自身宛のメッセージがなければ実行しない
		if (!saveSendWaitMap.values().contains(user.getUserId())) {
			return;
		}

		//送信処理
		try {
			//同一スレッド処理
			threadPool.execute(new Runnable() {public void run() {
				LoggerMan.getLogger().config(user.getUserName() + " へ保管メッセージを送信します");
				send(user);
			}});
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * 指定されたユーザーに対してオフライン時にため込んでいたメッセージの処理を行う。<br>
	 *
	 * @param user ユーザー
	 *
	 */
	public static void send(User user) {
		synchronized (saveSendWaitMap) {
			//自身宛のメッセージがなければ実行しない
			if (!saveSendWaitMap.values().contains(user.getUserId())) {
				return;
			}

			sendLock = true;//原子ロック

			user = UserManager.get(user.getUserId());		//現在のユーザーオブジェクトへ再取得
			if (user == null) {						//同時処理でユーザーリストから除外されている場合があるのでその場合は無視
				sendLock = false;
				return;
			}

			// Looping over a copy of the keys lets remove, put and sendReturn's re-queuing change
			// the map without disturbing the loop.
			ArrayList waitList = new ArrayList(saveSendWaitMap.keySet());
			Collections.sort(waitList, compare);//ソート
			Collections.reverse(waitList);
			Message msg = null;
			SaveMsgBean bean = null;
			for (int i=0; i<waitList.size(); i++) {
				// Checked before each entry, so delivery stops as soon as the user goes offline
				// and the remaining entries wait for the next online event.
				if (user.isOffline()) break;
				bean = (SaveMsgBean) waitList.get(i);
				try {
					// Entries of type 0 are never resent. Type 99 is a chat operation packet, type
					// 2 asks the local user first, and sendMsg sets 20 after delivery.
					if (bean.getSendType() == 0) continue;
					if (!bean.needConfirm()) continue;		//再送可能か確認
					if (StringUtil.isExist(bean.getSendTime())) continue;		//送信済みの場合は再送しない
					//対象ユーザーIDなら実行
					if (bean.getNodeList().contains(user.getUserId())) {
						if (bean.getSendType() == 99) {
							sendChatOpePacket(user, bean);
						} else {
							msg = bean.getMessage();
							LoggerMan.getLogger().config("resend:" + msg.getMsgID());
							if (!StringUtil.isExist(msg.getPanelName()) || !StringUtil.isExist(msg.getMessage())) {
								remove(bean);
							} else {
								//送信種別2は再確認
								int ans = 0;//0:送信、1:送信しない、2:削除
								// For a type 2 entry, a dialog result other than 0, 1 or 2 does
								// nothing to the entry.
								if (bean.getSendType() == 2) {
									ans = ansSendConfirm(user, bean, msg);
								}
								if (ans == 1) {
									bean.doConfirm();
								} else if (ans == 2) {
									remove(bean);		//削除
									MessageStatusMgr.setSaveType(msg.getMsgID(), user.getUserId(), 9);//ステータス退避（強制削除）
								} else if (ans == 0) {
									sendMsg(user, bean, msg);
								}
							}
						}
					}
				} catch (Exception e) {
					ErrorHandler.dispose(e);
					if (bean != null) {
						//例外時削除しないとやり直し発生
						remove(bean);
					}
				}
			}
			// Saves the removals, failure counts and sent markers made in the loop, through the
			// delayed save thread.
			runSaveThread();
			sendLock = false;//原子ロック解除
		}
	}

	/**
	 * ユーザーへオフラインメッセージを送信する。<br>
	 *
	 * @param toUser 送信先ユーザープロパティ
	 * @param origin オフラインメッセージプロパティ
	 *
	 */
	private static void sendMsg(User toUser, SaveMsgBean bean, Message origin) {
		ArrayList list = new ArrayList();
		list.add(toUser);
		//新しいメッセージオブジェクトを生成
		Message msg = (Message)BeanUtil.copy(origin);
		msg.getResults().clear();//参照共用になるの注意！

		//自動送信の印を付ける
		msg.addGeneralPurposes("OFFLINE_SEND_AUTO", "OFFLINE_SEND_AUTO");
		msg.addGeneralPurposes("OFFLINE_SEND_CREATE_TIME", bean.getCreateTime());
		//バージョン毎の方向修正

		if (!toUser.isAboveVersion("2.61.00")) {
			msg.setMessage(msg.getMessage() + "\n\n※このメッセージは "+bean.getCreateTime()+" に作成されました");
		}
		SendMessage.sendUsers(msg, list);

		//送信結果取得
		boolean ok = false;
		// Only one recipient was sent to, so the first result decides success, and no result at
		// all counts as a failure.
		if (CollectionsUtil.isExist(msg.getResults())) {
			SendResult result = (SendResult)msg.getResults().get(0);
			ok = result.getResult();
		}

		//送信成功
		if (ok) {
			// On success a forwarded message's entry is removed, and the original sender is told
			// of the delivery through sendReturn.
			if (bean.isForwardMessage()) {
				remove(bean);//転送の場合は削除して終了
				if (bean.getSendType() == 3 && toUser.isAboveVersion("2.61.00")) {
					sendReturn(toUser, origin);
				} else {
					sendReturn(toUser, origin);
				}
			} else {
				//サーバーモードは自身の送信ボックスに出さない
				if (RuntimeUtil.isRunningServerMode()) {
					remove(bean);
					return;
				}
				PanelWriter.writeSendMsg(msg, list);//保管情報から自身へ送信内容を反映
				//時間、フラグ更新
				bean.setSendTime(DateUtil.getStrToday("yyyy/MM/dd HH:mm:ss"));
				bean.setSendType(20);
				saveSendWaitMap.put(bean, "");
			}
		} else {
			//送信失敗（カウントダウンして削除）
			int cnt = bean.getSendFailureCnt() + 1;
			if (cnt >= 3) {
				remove(bean);
				LoggerMan.getLogger().info("Remove SaveMsg for FailureMaxCnt id="+msg.getMsgID());
			} else {
				bean.setSendFailureCnt(cnt);
				LoggerMan.getLogger().info("Send later SaveMsg cnt="+cnt+" id="+msg.getMsgID());
			}
		}
	}

	/**
	 * ユーザーへオフライン保管のチャット操作メッセージを送信する。<br>
	 *
	 * @param user 送信先
	 * @param bean チャット操作パケット保管情報
	 *
	 */
	private static void sendChatOpePacket(User user, SaveMsgBean bean) {
		try {
			UDPSecureSend s = new UDPSecureSend();
			bean.getPacket().setRecvUserId(user.getUserId());
			s.sendSurely(bean.getPacket(), new InetSocketAddress(user.getIpAddress(), IPMessenger.port), 2, 6);
			// The entry is removed only when sendSurely returns normally. On an exception the
			// dialog is shown and the entry stays for the next time the user comes online.
			remove(bean);//削除
		} catch (Exception e) {
			MsgDialog.showCriticalMsg(e);
		}
	}

	/**
	 * 保管送信Mapから指定された保管情報のキーを削除する。<br>
	 *
	 * @param bean 保管情報
	 *
	 */
	public static void remove(SaveMsgBean bean) {
		// Takes no lock of its own. In this class it is called only from code that already holds
		// the map's lock.
		saveSendWaitMap.remove(bean);
	}

	//---------------------------------------------------------------------------
	//メッセージ送信再確認処理
	//---------------------------------------------------------------------------
	private static int ansSendConfirm(User user, SaveMsgBean bean, Message msg) {
		StringBuffer sb = new StringBuffer();
		sb.append(user.getUserName() + "さんが参加しました。");
		sb.append("\n" + user.getUserName() + "さんへの送信待ちメッセージがあります。");
		sb.append("\n今すぐ送信しますか？\n");
		sb.append("\n【メッセージ作成日時】\n　" + bean.getCreateTime());
		sb.append("\n【メッセージ本文】\n　" + msg.message + "\n\n\n");

		// Returns the dialog's choice as an int. send treats 0 as send now, 1 as do not send, and
		// 2, from the extra delete option, as delete.
		int ans = MsgDialog.showOptionDialogAddOption("オフラインユーザへのメッセージがあります", sb,
						"このメッセージを削除", ImageRegistry.getImageIcon("email_go.png"));
		return ans;
	}


	/**
	 * ユーザーへオフラインメッセージを差し戻すメッセージを送信する。<br>
	 *
	 * @param toUser 送信先ユーザープロパティ
	 * @param orgin オフラインメッセージプロパティ
	 *
	 */
	private static void sendReturn(final User toUser, final Message orgin) {
		try {
			//転送メッセージの場合は返信メッセージを出さない
			if (ForwardMessage.isNotNoticeInfo(orgin)) {
				return;
			}

			Message message = new Message();
			message.createSendID();
			message.setPanelName("メッセンジャー");
			message.setCurrentTime();
			message.setNolog(true);		//セッションログは取らない
			message.setOpened(true);

			//メッセージ情報
			message.setUserName(UserManager.getServer().getUserName());
			message.setHostName(UserManager.getServer().getComputerName());
			message.setMessageClass(0);
			message.setOpened(orgin.isOpened());
			// For chat panels, recipients below 2.61.00 receive the notice silently.
			if (UIItemMgr.isChat(orgin.getPanelName()) && !toUser.isAboveVersion("2.61.00")) {
				message.setSilent(true);
			}

			String add = "";
			// The summary names the first file, adds "..." when there are more and gives the
			// count, so three attachments led by a.txt give "添付：a.txt... (3)". Messages with a
			// schedule reserve action get no summary.
			if (orgin.hasAttachment() && !StringUtil.isExist(orgin.getScheduleReserveAction())) {
				AttachedFile att = (AttachedFile) orgin.getAttachments().get(0);
				String fileName = "";
				if (orgin.getAttachments().size() > 1) {
					fileName = att.name + "...";
				} else {
					fileName = att.name;
				}
				add = "　添付：" + fileName + " ("+orgin.getAttachments().size()+")";
			}
			message.setMessage(toUser.getUserName() + " さんへ次のメッセージを送信しました\n"
					+ "-----\n"
					+ orgin.getMessage() + "\n"
					+ add);
			message.addGeneralPurposes("OFFLINE_SEND_PMSGID", orgin.getMsgID());//オフラインメッセージID
			//自動送信である印を付ける
			message.addGeneralPurposes("OFFLINE_SEND_AUTO", "OFFLINE_SEND_AUTO");
			//自動送信先が誰かを入れておく
			message.addGeneralPurposes("FORWARD_TO_USERID", toUser.getUserId());
			//ログ用の親メッセージIDを設定する
			message.addGeneralPurposes("PARENT_MSGID", orgin.takeParentMsgId());
			//反映と送信
			User user = UserManager.get(orgin.getUserId());
			if (user != null) {
				if (user.isOffline()) {
					addSaveMsgSendWait(user, message, 1);
				} else {
					SendMessage sender = new SendMessage(message, user);
					boolean ret = sender.send();
					if (!ret) {
						addSaveMsgSendWait(user, message, 1);
					}
				}
			}

		} catch (Exception e) {
			//差し戻しに失敗した場合は何もしない
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * 送信保管マップに送信を保管して自動送信待ちを生成する（メイン処理）複数対応<br>
	 * @param sendWaitMap 送信待ちHashMap
	 *
	 */
	public static void addSaveMsgSendWait(Map sendWaitMap) {
		synchronized (saveSendWaitMap) {
			// Callers supply the pairs. offlineSend and send find a user's entries only where the
			// value equals that user's id.
			saveSendWaitMap.putAll(sendWaitMap);//自動送信のワークとして利用
			runSaveThread();
		}
	}

	/**
	 * Schedules one delayed store of the map. The first call starts a thread that waits 1 second
	 * (10 in server mode), then clears the flag and writes the XML under the map's lock. Calls
	 * made during the wait return at once, so a burst of changes is saved in a single write.
	 */
	public static void runSaveThread() {
		if (isRunningThread) return;
		isRunningThread = true;
		new Thread() {
			public void run() {
				int wait = 1;
				if (RuntimeUtil.isRunningServerMode()) {
					wait = 10;
				}
				RuntimeUtils.sleepSec(wait);
				synchronized (saveSendWaitMap) {
					// The flag is cleared under the lock before storing, so a change made after
					// the lock is released schedules its own save.
					isRunningThread = false;
					try {
						XMLPersistence.store(saveSendWaitMap);
						LoggerMan.getLogger().info("store SendWaitMap " + saveSendWaitMap.size());
					} catch (Exception e) {
						ErrorHandler.dispose(e);
					}
				}
			}
		}.start();
	}

	/**
	 * 送信保管マップに送信を保管して自動送信待ちを生成する（メイン処理）1対1<br>
	 * @param user 送信先ユーザー
	 * @param message メッセージプロパティ
	 * @param sendType 送信種別
	 */
	public static void addSaveMsgSendWait(User user, Message message, int sendType) {
		HashMap absenceDataMap = new HashMap();

		SaveMsgBean bean = new SaveMsgBean();
		// The creation time uses the zero-padded yyyy/MM/dd HH:mm:ss form, so TimeComparator's
		// string comparison follows time order and startOfflineSend can age the entry.
		bean.setCreateTime(DateUtil.getStrToday("yyyy/MM/dd HH:mm:ss"));
		bean.setMessage(message);
		bean.addUsers(user.getUserId());
		bean.setSendType(sendType);
		// The value is the recipient's id, which is what offlineSend and send match on.
		absenceDataMap.put(bean, user.getUserId());
		addSaveMsgSendWait(absenceDataMap);
	}

	/**
	 * 送信オブジェクトの作成時刻を元に新しい順でソートするコンパレータクラス
	 *
	 */
	private static class TimeComparator implements Comparator {
		public int compare(Object o0, Object o1) {
			// Comparing o1 to o0 reverses natural string order, so later creation times sort
			// first.
			return ((SaveMsgBean) o1).getCreateTime().compareTo(((SaveMsgBean) o0).getCreateTime());
		}
	}
}
