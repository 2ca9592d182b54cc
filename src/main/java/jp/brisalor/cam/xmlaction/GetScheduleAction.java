/*
 * Builds and stores per-month schedule containers for a remote schedule request. On the sending
 * side, createSendObject parses the YYYYMMDD argument, gets three containers through getContainer
 * and returns them in a HashMap keyed by each container's yyyyMM. Outside server mode,
 * getContainer reads the local calendar filtered to public entries; in server mode it loads the
 * month's XML file from the requested user's work directory. On the receiving side,
 * receiveAndPerform writes every map entry back out as one XML file per month under that user's
 * directory.
 */
package jp.brisalor.cam.xmlaction;

import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.IOUtil;
import app.util.StringUtil;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ui.swing.calendar.CalendarContainer;
import jp.brisalor.cam.ui.swing.calendar.CalendarCst;
import jp.brisalor.cam.ui.swing.calendar.CalendarUtil;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * 送信オブジェクト：HashMap（キー：年月(yyyyMM)、値：CalendarContainer）
 * 受信：HashMap（キー：年月(yyyyMM)、値：CalendarContainer）
 */
public class GetScheduleAction extends XMLAction {

	public static final String PARAM_YYYYMMDD = "YYYYMMDD";
	public static final String PARAM_REQUEST_USER_ID = "REQUEST_USER_ID";
	
	private static final Logger logger = Logger.getLogger(GetScheduleAction.class.getName());

	
	
	@Override
	public Object createSendObject() {
		logger.config("送信オブジェクト作成");
		String YYYYMMDD = args.getProperty(PARAM_YYYYMMDD);
		
		Calendar cal = DateUtil.toCalendar(YYYYMMDD);
		CalendarContainer before = getContainer(DateCalculate.addMonth(cal, -1));
		CalendarContainer now = getContainer(DateCalculate.addMonth(cal, 1));
		CalendarContainer after = getContainer(DateCalculate.addMonth(cal, 1));

		// Entries are keyed by yyyyMM, so if two containers carry the same month, only the one put
		// last stays in the map.
		HashMap map = new HashMap();
		map.put(before.getYyyyMM(),before);
		map.put(now.getYyyyMM(),now);
		map.put(after.getYyyyMM(),after);
		logger.config("送信オブジェクト作成　完了");
		return map;
	}
	
	private CalendarContainer getContainer(Calendar cal) {
		// Outside server mode the schedule comes from the local calendar, and only public entries
		// are kept before sending.
		if (RuntimeUtil.isRunningServerMode() == false) {
			CalendarContainer container = CalendarUtil.getContainer(cal);
			CalendarUtil.filterPublic(container);
			return container;			
		}
		
		String REQUEST_USER_ID = args.getProperty(PARAM_REQUEST_USER_ID);
		String path = CalendarCst.CALENDER_WORK_PATH+REQUEST_USER_ID+File.separator;
		IOUtil.mkdirs(path);
		String yyyyMM = DateUtil.toStringDate(cal, "yyyyMM");
		// The file path is the work path, then the user id and a separator, then yyyyMM plus
		// ".xml". setYyyyMM then stamps the month on the loaded container.
		CalendarContainer container = (CalendarContainer)XMLPersistence.load(CalendarContainer.class,true,path+yyyyMM+".xml");
		container.setYyyyMM(yyyyMM);
		return container;
	}
	


	/**
	 * 指定された保存先ディレクトリに
	 * 各、年月ごとのスケジュール情報をxmlエンコードしたファイルとして保存する
	 */
	@Override
	public Object receiveAndPerform(Object receiveObj) {
		// The requesting user's id is read before the argument is checked, so requestUser must be
		// set even when a non-empty REQUEST_USER_ID argument will replace it.
		String requestUserID  = requestUser.getUserId();
		String REQUEST_USER_ID = getArgs().getProperty(PARAM_REQUEST_USER_ID);

		if (StringUtil.isExist(REQUEST_USER_ID)) {
			requestUserID  = REQUEST_USER_ID;
		}
		String path = CalendarCst.CALENDER_WORK_PATH+requestUserID+File.separator;
		IOUtil.mkdirs(path);
		HashMap map = (HashMap)receiveObj;
		for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
			String yyyyMM = (String)iter.next();
			CalendarContainer container = (CalendarContainer)map.get(yyyyMM);
			XMLPersistence.store(container, path+yyyyMM+".xml");
		}
		return path;
	}

}
