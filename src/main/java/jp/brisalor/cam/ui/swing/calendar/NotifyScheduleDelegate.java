/*
 * Keeps calendar schedules, their reminder schedulers and shared-schedule replies in step. Single
 * schedules go into the month container for their date, and repeating ones are expanded date by
 * date with nextCal, with container writes batched per container path. Reply and progress
 * notifications update a schedule's reservation map. If the target ID is not stored yet, the
 * notification is parked in notifyMap and replayed when the reservation arrives. IDs of replaced
 * schedules go into deleteMap so that later notifications for them are dropped. Both maps are
 * loaded once in the static initializer, and startTimer registers reminders and shows due-date
 * balloons for the days around today.
 */
package jp.brisalor.cam.ui.swing.calendar;

import app.common.AppLogger;
import app.common.ErrorHandler;
import app.timer.ScheduleMgr;
import app.util.BeanUtil;
import app.util.CollectionsUtil;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.HTMLUtil;
import app.util.StringUtil;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.config.CommonScheduleDeleteMap;
import jp.brisalor.cam.config.CommonScheduleNotifyMap;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.bean.CommonScheduleDeleteBean;
import jp.brisalor.cam.config.bean.CommonScheduleNotifyBean;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class NotifyScheduleDelegate implements CalendarCst{

	/**
	 * ロガー
	 */
    private static final Logger logger = Logger.getLogger(NotifyScheduleDelegate.class.getName());

	/**
	 * 同期用Object
	 */
    static Object mutex = new Object();

	/**
	 * 未登録のスケジュールIDに対する通知情報　通知漏れを起こさないために使う
	 */
	private static CommonScheduleNotifyMap notifyMap;

	/**
	 * 削除されたスケジュールのID情報を保存
	 */
	private static CommonScheduleDeleteMap deleteMap;

	static{
		synchronized (mutex) {
			try {
				//保存から14日を超えた情報は削除する
				boolean updFlg = false;
				notifyMap = (CommonScheduleNotifyMap)XMLPersistence.load(CommonScheduleNotifyMap.class, true);
				for(Iterator itr = notifyMap.values().iterator(); itr.hasNext();){
					CommonScheduleNotifyBean bean = (CommonScheduleNotifyBean)itr.next();
					try{
						int diff = DateCalculate.differenceDays(DateUtil.getStrToday(),bean.getSaveDate());
						if(diff > 14){
							itr.remove();
							updFlg = true;
						}
					}catch(Exception e){
						ErrorHandler.dispose(e);
						// An entry whose date cannot be evaluated is removed without setting
						// updFlg. Its removal is only persisted if another entry also expired or
						// the map is stored later.
						itr.remove();
					}
				}
				if(updFlg){
					// The map is written back only when pruning changed it.
					XMLPersistence.store(notifyMap);
				}

				updFlg = false;
				// Same 14-day pruning for the IDs of deleted schedules.
				deleteMap = (CommonScheduleDeleteMap)XMLPersistence.load(CommonScheduleDeleteMap.class, true);
				for(Iterator itr = deleteMap.values().iterator(); itr.hasNext();){
					CommonScheduleDeleteBean bean = (CommonScheduleDeleteBean)itr.next();
					try{
						int diff = DateCalculate.differenceDays(DateUtil.getStrToday(),bean.getSaveDate());
						if(diff > 14){
							itr.remove();
							updFlg = true;
						}
					}catch(Exception e){
						ErrorHandler.dispose(e);
						itr.remove();
					}
				}
				if(updFlg){
					XMLPersistence.store(deleteMap);
				}
			} catch (Throwable e){
				// Any failure during loading or pruning is handed to ErrorHandler, so class
				// initialization itself still completes.
				ErrorHandler.dispose(e);
			}
		}
	}

	/**
	 * スケジュールを追加
	 * @param bean スケジュール
	 */
	public static void addSchedule (CalendarBean bean){

		logger.config(bean.getID() + "をスケジュールに追加します。");

		synchronized (mutex) {

			// A repeating bean is expanded into one stored copy per occurrence, and those copies
			// get their schedulers inside registRepeatBean.
			if (bean.isRepeat()) {
				//繰り返し系
				registRepeatBean(bean);
			} else {
				//登録
				CalendarContainer container = CalendarUtil.getContainer(bean.getDate());
				container.addCalendarBean(bean);
				CalendarUtil.store(container);
			}
		}

		//スケジューラ追加
		if (! bean.isRepeat()) {
			// Only the non-repeating case registers its scheduler here, outside the lock.
			// Repeating occurrences were already registered during expansion.
			addSheduler(bean);
		}
	}

	/**
	 * 共有スケジュール予約
	 * <pre>
	 * 1.COMMON_SCHEDULE_PARENT_MSGIDにメッセージIDを設定する。
	 * 2.StatusReservedをセットする。
	 * 3.ToDoの場合は区分を2:ToDo要求へ変更する
	 * 4.変更の場合は変更前データを取得する。
	 * 　　存在する場合、COMMON_SCHEDULE_APPROVE_AGAINがtrueでなければ
	 * 　　変更前の予約状態と現在のユーザの返答ステータスを引き継ぐ。
	 * 　　ToDoの場合は変更前の進捗をセットする。その後変更前のデータを削除する。
	 * 　　存在しない場合、現在のユーザを保留とし、ToDoの場合は進捗0を設定する。
	 * 5.自分用のスケジュールに登録する。
	 * 6.保存済みの通知情報が存在する場合は反映する。
	 * </pre>
	 * @param type 0:新規/擬似メッセージ, 1:変更
	 */
	public synchronized static void addCommonScheduleReservation(User registUser, String type, String path, Message msg){
		// The shared schedule is read from the file at path. The method holds both the class
		// monitor and mutex.
		CalendarBean bean = (CalendarBean)XMLPersistence.load(CalendarBean.class,false,path);

		logger.config(bean.getID() + "を共有スケジュールとして追加します。");

		synchronized (mutex) {
			//必要情報のセット
			bean.getCommonProps().put("COMMON_SCHEDULE_PARENT_MSGID", msg.getMsgID());
			bean.setStatusReserved(true);

			if(bean.isTodo()){
				//共有ToDoは発行者に対して、ToDo要求として表示する
				bean.setTodoKbn("2");
			}

			// Type "0" keeps the reserved status and statuses exactly as loaded.
			if("0".equals(type)){
			//新規/擬似メッセージは追加処理なし
			}else if("1".equals(type)){
			//変更
				Map map = bean.getCommonProps();
				CalendarBean beaforeBean = CalendarUtil.getChanegBefore(bean);
				if(beaforeBean != null){
					//このユーザの変更前スケジュールが存在する場合
					String approveAgain = (String)map.get("COMMON_SCHEDULE_APPROVE_AGAIN");
					// With re-approval requested, the new bean keeps its own reserved flag and
					// reply statuses instead of the old ones.
					if("true".equals(approveAgain)){
						//再承認の場合は引き継がない
					}else{
						//古いデータのステータスを新しい情報に引き継ぐ
						bean.setStatusReserved(beaforeBean.isStatusReserved());

						String userid = UserManager.currentUser().getUserId();
						// Only the current user's reply is carried over. If the old map has no
						// entry, null is stored under that user ID.
						String status = (String)beaforeBean.getReservationUserMap().get(userid);
						bean.getReservationUserMap().put(userid, status);
					}

					if(bean.isTodo()){
						//ToDo変更前の進歩コードをセットする。
						bean.setProgress(beaforeBean.getProgress());
					}

					//古い予約を削除
					removeChangeBean(beaforeBean, beaforeBean.isRepeat());

					// The old ID is recorded so that replies still addressed to it are ignored by
					// notifyCommonSchedule.
					deleteScheduleIDSave(beaforeBean.getID());
				}else{
					//このユーザの変更前スケジュールが存在しない場合
					bean.getReservationUserMap().put(UserManager.currentUser().getUserId(),"保留");

					if(bean.isTodo()){
						//ToDo初期登録の場合は進歩コード0をセットする。
						bean.setProgress("0");
					}
				}
			}

			//スケジュールの登録
			CalendarContainer container = CalendarUtil.getContainer(bean.getDate());
			// The container fetched above is also passed to notifyExecute for repeating beans,
			// where it is stored again.
			if(! bean.isRepeat()){
				//通常用スケジュールの登録
				container.addCalendarBean(bean);
				CalendarUtil.store(container);
				
				//スケジューラ追加
				addSheduler(bean);
			}else{
				//繰り返し系
				registRepeatBean(bean);
			}

			//保存済みの通知情報があれば反映する
			CommonScheduleNotifyBean notifyBean = (CommonScheduleNotifyBean)notifyMap.get(bean.getID());
			if(notifyBean != null){
				notifyExecute(notifyBean.getNotifyUserid(), notifyBean.getType(), container, bean, null);
			}
		}

		// The calendar view is reloaded after the lock is released.
		CalendarUtil.reload(bean.getDateCalendar());
	}

	/**
	 * 共有スケジュール確認通知
	 * <pre>
	 * 送信先ユーザの返答情報等を自動反映します。
	 * 既に削除したスケジュールの場合は何もしない。
	 * スケジュールが存在しない場合、進捗通知でリピートIDが指定されていれば
	 * 同じリピートIDのToDoに反映し、それ以外は通知情報を保存する。
	 * 保存した通知情報は2週間経過で削除する。
	 * </pre>
	 *
	 * @param calendarBeanID
	 * @param notifyUserid
	 * @param type 返答種別
	 * @return 返答ステータスの表示メッセージを行う場合はtrue,
	 * 		　行わない場合はfalse
	 */
	public synchronized static boolean notifyCommonSchedule(String calendarBeanID, String notifyUserid, String type, Message message){
		//処理要求は同時に複数から来る可能性がある。
		Properties props = message.getGeneralPurposes();

		synchronized(mutex){
			//既に削除された場合はメッセージ無し
			if(deleteMap.get(calendarBeanID) != null){
				// A schedule the user already replaced or deleted produces no message.
				return false;
			}

			// The ID's part before the first "_" is taken as the yyyyMMdd day, which selects both
			// the container and the day list.
			String[] ss = calendarBeanID.split("_");
			String yyyyMMdd = ss[0];
			CalendarContainer container = CalendarUtil.getContainer(yyyyMMdd);
			CalendarBean bean = container.getCalendarBean(yyyyMMdd, calendarBeanID);
			if(bean == null){
				//存在しないスケジュールID
				String repeatID = props.getProperty("COMMON_TODO_PROGRESS_REPEAT_ID");
				// Only a progress notification ("5") that carries a repeat ID may fall back to a
				// sibling occurrence. Anything else for an unknown ID is parked for later.
				if(! StringUtil.isExist(repeatID) || ! "5".equals(type)){
					notifyScheduleSave(calendarBeanID, notifyUserid, type);
					return false;
				}else{
					bean = getBeanForTodoRepat(yyyyMMdd, container, repeatID);
					if(bean == null){
						return false;
					}
				}
			}

			//ここで返答ステータスをマップにセット
			notifyExecute(notifyUserid,type, container, bean, props);

			if("3".equals(type)){
				if(bean.isTodo()){
					//ToDoは依頼者の場合のみ表示する
					return UserManager.currentUser().getUserId().equals(bean.getTodoIraiUserid());
				}else{
					//返答ステータスが登録者でない場合は処理しない。
					String status = (String)bean.getReservationUserMap().get(UserManager.currentUser().getUserId());
					if(! "登録者".equals(status)){
						return false;
					}
				}
			}

			if(bean.isTodo() && "5".equals(type)){
				String flg = (String)bean.getCommonProps().get("COMMON_TODO_PROGRESS_BALLOON_NOTIFY");
				// Both paths return true. This one also clears the message's silent flag so the
				// progress is shown to the requester.
				if("true".equals(flg) && UserManager.currentUser().getUserId().equals(bean.getTodoIraiUserid())){
					message.setSilent(false);
					return true;
				}
			}
			return true;
		}
	}

	/**
	 * Only the given day's list is searched, and the first bean with a matching repeat ID wins. An
	 * empty list or a non-numeric repeat ID gives null.
	 */
	private static CalendarBean getBeanForTodoRepat(String yyyyMMdd, CalendarContainer container, String repeatID){
		ArrayList list = container.get(yyyyMMdd);
		if(! CollectionsUtil.isExist(list)){
			return null;
		}

		long id = 0;
		try{
			id = Long.parseLong(repeatID);
		}catch(Exception e){
			return null;
		}

		for(Iterator iter = list.iterator(); iter.hasNext();){
			CalendarBean b = (CalendarBean)iter.next();
			if(b.getRepeatID() == id){
				return b;
			}
		}

		return null;
	}

	private static void notifyExecute(String notifyUserID, String type, CalendarContainer container, CalendarBean bean, Properties props){
		String action = "";
		if(bean.isTodo() && "3".equals(type)){
			action = "0";
		}else if(bean.isTodo() && "5".equals(type)){
			if(props == null){
				//保存済みの通知には進捗値がない
				return;
			}
			action = props.getProperty("COMMON_TODO_PROGRESSVAL_VAL");
		}else{
			action = CalendarUtil.getTypeActionString(Integer.parseInt(type));
		}
		
		try {
			// The bean belongs to the container's list, so storing the container persists this new
			// entry.
			bean.getReservationUserMap().put(notifyUserID, action);

			CalendarUtil.store(container);

			if(bean.isRepeat() && (! bean.isTodo() || ! "5".equals(type))){
				//繰り返しは返答ステータスと進捗ステータスを分ける。
				changeCommonScheduleRepeatAll(bean, notifyUserID, action);
			}

			CalendarUtil.reload(bean.getDateCalendar());
		} catch (Exception e) {
			//存在しないかも。
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * One entry is kept per schedule ID, so a newer parked notification replaces the older one and
	 * only the last type survives.
	 */
	private static void notifyScheduleSave(String calendarBeanID, String notifyUserID, String type){
		CommonScheduleNotifyBean bean = new CommonScheduleNotifyBean();
		bean.setCalendarBeanID(calendarBeanID);
		bean.setNotifyUserid(notifyUserID);
		bean.setSaveDate(DateUtil.getStrToday());
		bean.setType(type);

		notifyMap.put(calendarBeanID, bean);

		XMLPersistence.store(notifyMap);
	}

	static void deleteScheduleIDSave(String calendarBeanID){
		CommonScheduleDeleteBean bean = new CommonScheduleDeleteBean();
		bean.setCalendarBeanID(calendarBeanID);
		bean.setSaveDate(DateUtil.getStrToday());

		// Saving the same ID again only refreshes its save date, which restarts the 14-day window.
		deleteMap.put(calendarBeanID, bean);

		XMLPersistence.store(deleteMap);
	}

	/**
	 * RepeatIDが一致するスケジュールをすべて削除する。
	 * @param beforeChangeBean
	 * @param isRepeatNow
	 * @return 削除したスケジュール件数
	 */
	public synchronized static int removeChangeBean(CalendarBean beforeChangeBean, boolean isRepeatNow){
		int delCount = 0;
		synchronized (mutex) {
			// Scheduler entries are removed by each bean's own ID.
			if(beforeChangeBean.isRepeat() && isRepeatNow){
				//繰り返し系
				Calendar startcal = DateUtil.toCalendar(beforeChangeBean.getRepeatStartDate());
				// The scan runs from two months before the repeat start to two months after its
				// end, one container per month. For a repeat spanning three months, seven months
				// are visited.
				startcal.add(Calendar.MONTH, -2);

				Calendar endcal = DateUtil.toCalendar(beforeChangeBean.getRepeatEndDate());
				endcal.add(Calendar.MONTH, +2);

				while(startcal.before(endcal)){

					CalendarContainer con = CalendarUtil.getContainer(startcal);
					for(Iterator itr = con.getAll().iterator(); itr.hasNext();){
						CalendarBean b = (CalendarBean)itr.next();
						// Schedulers are removed before removeRepeatAll so the occurrences can
						// still be enumerated. A repeat ID of 0 matches nothing.
						if(b.isRepeat() && beforeChangeBean.getRepeatID() != 0 && b.getRepeatID() == beforeChangeBean.getRepeatID()){
							ScheduleMgr.removeScheduler(b.getID());
						}
					}
					int c = con.removeRepeatAll(beforeChangeBean);
					// A container is rewritten only when something was actually removed from it.
					if(c != 0){
						CalendarUtil.store(con);
					}

					startcal.add(Calendar.MONTH, 1);
					delCount += c;
				}

			}else{
				// This path is also used for a repeating bean when isRepeatNow is false, which
				// removes only the single occurrence stored under the bean's own date.
				CalendarContainer container = CalendarUtil.getContainer(beforeChangeBean.getDate());
				delCount = container.removeCalendarBean(beforeChangeBean);
				if(delCount != 0){
					CalendarUtil.store(container);
				}

				// The scheduler is removed by ID whether or not the container held the bean.
				ScheduleMgr.removeScheduler(beforeChangeBean.getID());
			}
		}
		return delCount;
	}

	/**
	 * 共有スケジュールの場合は
	 * 自分用のスケジュールの予約画面を表示する。
	 * @param path 共有スケジュールファイルのパス
	 */
	public static void popupMessagePanelScheduleReservation(String path){
		CalendarBean commonbean = (CalendarBean)XMLPersistence.load(CalendarBean.class,false,path);
		if(commonbean == null){
			return;
		}

		boolean openDialog = true;
		CalendarBean bean = null;
		synchronized (mutex) {
			//共有スケジュールデータを再度取得する
			CalendarContainer container = CalendarUtil.getContainer(commonbean.getDate());
			// The locally stored copy is looked up again because the shared file may describe a
			// schedule that has since been changed or removed.
			bean = container.getCalendarBean(commonbean.getDate(),commonbean.getID());

			if(bean == null){
				//削除済みスケジュール
				MsgDialog.showInfoMessage("スケジュールは変更、または削除されています。");
				return;
			}

			// A schedule that is no longer pending reservation only switches the calendar and
			// opens no dialog.
			if(! bean.isStatusReserved()){
				openDialog = false;
			}

			//画面を予約済みスケジュールの月に変更する
			UIUtils.openCalendar();
			CalendarUtil.getMainCalendarPane().changeCalender(bean.getDateCalendar());
		}
		if(openDialog){
			// The reservation dialog (mode 3) is shown after the lock is released.
			CalendarUtil.showScheduleDialog(3,bean);
		}
	}

	/**
	 * 繰り返し設定を行っている場合にこのメソッドで繰り返し日分を作成する。<br>
	 * 共有スケジュールは繰り返し日ごとに予約機能が存在するためリピートIDを保持すること。
	 * @param bean
	 */
	private static void registRepeatBean(CalendarBean bean){

		//開始→終了までループを回して登録する。
		Calendar startcal = DateUtil.toCalendar(bean.getRepeatStartDate());
		Calendar endcal = DateUtil.toCalendar(bean.getRepeatEndDate());

		CalendarContainer con = null;
		String containerPath = "";
		HashMap saves = new HashMap();

		boolean first = true;
		// The end date is inclusive, because the loop stops only once startcal is past endcal.
		while(! startcal.after(endcal)){
			try {
				String repeatDate = DateUtil.toStringDate(startcal, "yyyyMMdd");
				CalendarBean repeatBean = (CalendarBean)BeanUtil.copy(bean);
				repeatBean.setDate(repeatDate);
				// The first occurrence keeps the incoming ID so that lookups by that ID still find
				// it. Later occurrences get fresh IDs but share the repeat ID.
				if(first){
					//繰り返し1回目は元のIDを使う
					repeatBean.setID(bean.getID());
				}else{
					repeatBean.createID();
				}
				
				if(repeatBean.isTodo()){
					//繰り返しごとに進捗状態を0%とする。
					repeatBean.resetProgress();
				}
				
				first = false;

				//コンテナが変わった場合のみ取得し、保存は最後にまとめて行う。
				String path = CalendarUtil.getContainerPath(repeatDate);
				// A container is fetched only when the date's container path changes. Consecutive
				// dates reuse the same object, and saves keeps one instance per path.
				if(! containerPath.equals(path)){
					containerPath = path;
					con = CalendarUtil.getContainer(repeatDate);
					saves.put(containerPath, con);
				}

				con.addCalendarBean(repeatBean);

				//スケジューラ追加
				addSheduler(repeatBean);

				// nextCal advances startcal in place according to the bean's repeat type.
				nextCal(startcal, bean);

				if(logger.isLoggable(Level.CONFIG)){
					logger.config("nextCal = " + DateUtil.toStringDate(startcal));
					logger.config("endcal = " + DateUtil.toStringDate(endcal));
				}

			} catch (Exception e) {
				// On any failure the method returns before the final store loop, so occurrences
				// added to containers are not written. Schedulers already registered stay
				// registered.
				MsgDialog.showErrorMessage(e);
				return;
			}
		}
		//コンテナ保存
		for(Iterator iter = saves.keySet().iterator(); iter.hasNext();){
			String path = (String)iter.next();
			CalendarContainer c = (CalendarContainer)saves.get(path);

			if(logger.isLoggable(Level.CONFIG)){
				logger.config("コンテナ登録" + path + "," + c.getYyyyMM());
			}
			XMLPersistence.store(c,path);
		}
	}

	/**
	 * 繰り返し共有スケジュールの返答ステータス更新。
	 * @param bean
	 */
	private static void changeCommonScheduleRepeatAll(CalendarBean bean, String userid, String status){
		// The same date walk as registRepeatBean is used, so every container that holds an
		// occurrence is visited.
		Calendar startcal = DateUtil.toCalendar(bean.getRepeatStartDate());
		Calendar endcal = DateUtil.toCalendar(bean.getRepeatEndDate());

		CalendarContainer con = null;
		String containerPath = "";
		HashMap saves = new HashMap();

		while(! startcal.after(endcal)){

			String repeatDate = DateUtil.toStringDate(startcal, "yyyyMMdd");

			//コンテナが変わった場合のみ取得し、保存は最後にまとめて行う。
			String path = CalendarUtil.getContainerPath(repeatDate);
			if(! containerPath.equals(path)){
				containerPath = path;
				con = CalendarUtil.getContainer(repeatDate);
				saves.put(containerPath, con);
			}

			// The container is called once per occurrence date, so a container may be updated
			// several times before it is stored.
			con.changeCommonScheduleRepeatAll(bean, userid, status);

			nextCal(startcal, bean);
		}

		//コンテナ保存
		for(Iterator iter = saves.keySet().iterator(); iter.hasNext();){
			String path = (String)iter.next();
			CalendarContainer c = (CalendarContainer)saves.get(path);
			// Every visited container is written, whether or not its contents changed.
			XMLPersistence.store(c,path);
		}

	}

	/**
	 * 繰り返しタイプで次回分の日付にする。
	 * @param startcal 開始日
	 * @param bean
	 */
	private static void nextCal(Calendar startcal, CalendarBean bean){
		String repeatTyep = bean.getRepeatTyep();

		if("毎日".equals(repeatTyep)){
			// Seven offsets are used in year, month, day order, so this adds one day.
			DateCalculate.add(startcal, 0, 0, 1, 0, 0, 0, 0);
		}else if("毎週".equals(repeatTyep)){
			//毎週(月火水木金土日)
			String weeks = bean.getRepeatEveryWeekSelected();
			String w;
			while(true){
				//１日進める
				DateCalculate.add(startcal, 0, 0, 1, 0, 0, 0, 0);

				w = DateUtil.getDayOfTheWeekShort(startcal);

				// At least one short weekday name must appear in weeks, or this loop never ends.
				if(weeks.indexOf(w) != -1){
					return;
				}
			}
		}else if("毎月(曜日)".equals(repeatTyep)){
			//毎月(〜曜日)
			String cycle = bean.getRepeatEveryMonthByWeekCycle();
			String week = bean.getRepeatEveryMonthByWeek();

			// Stripping "第" turns "第2" into "2". "最終" is left unchanged and handled separately.
			cycle = StringUtil.replace(cycle, "第", "");
			if("最終".equals(cycle)){
				//最終の場合は次の月の月末日から遡る
				DateCalculate.add(startcal, 0, 1, 0, 0, 0, 0, 0);
				int last = DateUtil.getLastDay(startcal);
				startcal.set(Calendar.DATE,last);

				while(true){
					String thisWeek = DateUtil.getDayOfTheWeek(startcal);
					if(thisWeek.equals(week)){
						return;
					}

					DateCalculate.add(startcal, 0, 0, -1, 0, 0, 0, 0);
				}
			}else{
				// Adding 21 days always clears the current occurrence. The date then steps forward
				// until both the week of the month and the weekday match the cycle.
				DateCalculate.add(startcal, 0, 0, 21, 0, 0, 0, 0);

				while(true){
					String thisWeek = DateUtil.getDayOfTheWeek(startcal);
					if(DateUtil.getWeekOfMonth(startcal) == Integer.parseInt(cycle) && thisWeek.equals(week)){
						return;
					}
					DateCalculate.add(startcal, 0, 0, 1, 0, 0, 0, 0);
				}
			}
		}else if("毎月(日付)".equals(repeatTyep)){
			//毎月(日付)
			String byDay = bean.getRepeatEveryMonthByDay();

			// "月末" moves to the last day of the following month. Starting from a 31st, that lands
			// on the 30th when the next month has 30 days.
			if("月末".equals(byDay)){
				DateCalculate.add(startcal, 0, 1, 0, 0, 0, 0, 0);
				int last = DateUtil.getLastDay(startcal);
				startcal.set(Calendar.DATE,last);
				return;
			}else{
				byDay = StringUtil.replace(byDay, "日", "");
			}

			int intByDay = Integer.parseInt(byDay);

			// From the 15th of a 30-day month, adding 21 days lands on the 6th, and stepping
			// forward reaches the next 15th. A day such as 31 skips months that lack it.
			DateCalculate.add(startcal, 0, 0, 21, 0, 0, 0, 0);

			while(true){
				int day = startcal.get(Calendar.DATE);
				if(intByDay == day){
					return;
				}
				DateCalculate.add(startcal, 0, 0, 1, 0, 0, 0, 0);
			}

		}else if("毎年".equals(repeatTyep)){
			//毎年(月日)
			DateCalculate.add(startcal, 1, 0, 0, 0, 0, 0, 0);
		}
	}

	/**
	 * スケジュールリマインダーを動かす
	 * @param bean
	 */
	private static void addSheduler(CalendarBean bean){
		if(! bean.isAlarm()){
			return;
		}

		//共有スケジュールはまだ認証されるかどうかがわからないので通知はできない。
		if(bean.isStatusReserved()){
			// A shared schedule still awaiting approval gets no reminder.
			return;
		}

		//通知時間が設定されていない
		if(! StringUtil.isExist(bean.getAlarmTime())){
			//リマインダーを動かさない。
			return;
		}

		//当日からかつ通知時間が2日以前は通知しない
		if(DateCalculate.differenceDays(bean.getDateCalendar().getTime(),
				DateUtil.getCalendar().getTime()) > 2){
			//通知制限時間以前か
			return;
		}

		//既に過ぎた場合
		AppLogger.debug(DateUtil.getStrToday("yyyyMMdd HH:mm") + " > " + bean.getDate() + " " + bean.getTimeFrom());
		// Both sides are fixed-width "yyyyMMdd HH:mm" strings, so string order equals time order.
		// A start time already passed cancels the reminder.
		if(DateUtil.getStrToday("yyyyMMdd HH:mm").compareTo(bean.getDate() + " " + bean.getTimeFrom()) > 0){
			return;
		}

		//通知時間を元にマイナスした時間をスケジューラの開始日とする。
		String date = DateUtil.toStringDate(bean.getDate(), "yyyy/MM/dd " + bean.getTimeFrom());
		Calendar cal = DateUtil.toCalendar(date);
		// The scheduler fires the alarm-time offset before the start time, using the offset field
		// that follows hours.
		cal = DateCalculate.add(cal, 0, 0, 0, 0,
				-Integer.parseInt(bean.getAlarmTime()), 0, 0);

		//リマインダーをスケジューラに登録
		SchedulerImpl scheduler = new SchedulerImpl(bean);
		date = DateUtil.toStringDate(cal, "yyyy/MM/dd HH:mm:ss");
		scheduler.setStartDate(date);
		scheduler.init();

		// ScheduleMgr owns the scheduler from here on, and removeChangeBean deletes it by the
		// bean's ID.
		ScheduleMgr.addScheduler(scheduler);
	}

	/**
	 * 通知すべきスケジュールがあれば、バルーンを上げる
	 * ＋起動時に通知すべきスケジュールのリマインダー登録を行う。
	 */
	public static void startTimer(){
		// Balloons are checked for seven days, from three days back to three days ahead. Reminders
		// are registered only for today and later.
		String now = DateUtil.getStrToday8();
		//本日前後3日のスケジュールを通知する。リマインダー登録は本日以降のみ。
		startTimer(DateCalculate.addDate(-3),false,now);
		startTimer(DateCalculate.addDate(-2),false,now);
		startTimer(DateCalculate.addDate(-1),false,now);
		Calendar cal = Calendar.getInstance();
		startTimer(cal,true, now);
		startTimer(DateCalculate.addDate(1),true, now);
		startTimer(DateCalculate.addDate(2),true, now);
		startTimer(DateCalculate.addDate(3),true, now);
	}

	/**
	 * 通知すべきスケジュールがあれば、バルーンを上げる
	 * ＋起動時に通知すべきスケジュールのリマインダー登録を行う。または、処理日に本日以外
	 * を指定した場合は通知のみの場合もある。
	 */
	private static void startTimer(Calendar cal,boolean addSheduler,String now){
		String yyyyMMdd = DateUtil.toStringDate(cal, "yyyyMMdd");
		CalendarContainer container = CalendarUtil.getContainer(yyyyMMdd);
		List list = container.get(yyyyMMdd);

		// A day with no entry in the container gives null and is skipped.
		if(list != null){
			for(Iterator iter = list.iterator(); iter.hasNext();){
				CalendarBean bean = (CalendarBean)iter.next();

				if(addSheduler){
					addSheduler(bean);
				}

				showAlarmDayBalloon(bean,now);
			}
		}
	}

	/**
	 * 通知日が来た場合に通知するためのメソッド
	 * @param bean カレンダー
	 */
	private static void showAlarmDayBalloon(CalendarBean bean,String now){
		if(! bean.isAlarm()
				|| ! StringUtil.isExist(bean.getAlarmDay())){
			return;
		}

		if((! bean.isTodo())
				&& now.compareTo(bean.getDate()) > 0){
			//過ぎたスケジュールはToDo以外通知しない
			return;
		}

		//カレンダーの日付を通知日分マイナス
		Calendar cal = bean.getDateCalendar();
		// The balloon starts alarmDay days before the date. With an alarmDay of "3", it appears
		// from three days before the date onward.
		cal = DateCalculate.add(cal, 0, 0,
				-Integer.parseInt(bean.getAlarmDay()), 0, 0, 0, 0);
		String alarmDay = DateUtil.toStringDate(cal, "yyyyMMdd");
		if(now.compareTo(alarmDay) < 0){
			//本日が通知日時より前の場合は通知しない
			return;
		}

		if(bean.isTodo()
			&& ("100".equals(bean.getProgress()) || bean.isTodoCompleted())){
			return;
		}

		String str = bean.getPopupViewStr();

		// A newline is appended to each table row before the tags are stripped, so rows become
		// separate lines.
		str = StringUtil.replace(str, "</tr>", "</tr>\n");
		try{
			str = HTMLUtil.removeHTMLTag(str);

			int diff = DateCalculate.differenceDays(bean.getSlashDate(), DateUtil.getStrToday());
			if (diff == 0) {
				String nowtime = DateUtil.toStringDate(Calendar.getInstance(),
						"HH:mm");

				// 当日チェック
				if (StringUtil.isExist(bean.getTimeFrom()) && !bean.isAllDay()
						&& bean.getTimeFrom().compareTo(nowtime) < 0) {
					// 当日の開始時間が過ぎていたら案内を出さない
					return;
				}

				str = "「" + bean.getTitle() + "」の当日です。\n" + str;
			} else if (diff < 0 && bean.isTodo()) {
				String iraistr = "進捗を更新してください！！";
				str = "「" + bean.getTitle() + "」の期限が"
						+ Math.abs(diff) + "日経過しています。\n"
						+ iraistr + "\n" + str;
			} else {
				str = "「" + bean.getTitle() + "」の" + diff + "日前です。\n" + str;
			}

			if(bean.isTodo() && ! bean.isTodoCompleted()){
				BalloonView.showTodoBallon("ToDoの通知",str);
			}else{
				BalloonView.showCalendarBallon("スケジュールの通知",str);
			}

			// The beep follows the balloon only when the schedule asks for it.
			if(bean.isAlarmWithBeep()){
				Toolkit.getDefaultToolkit().beep();
			}
		}catch(Exception e){
			// Failures here are printed to standard error and do not propagate to startTimer.
			e.printStackTrace();
		}
	}
}
