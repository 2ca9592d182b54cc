/*
 * Fetches the schedule container for the single month named by the YYYYMMDD argument. Outside
 * server mode, getContainer takes it from the local calendar filtered to public entries. In server
 * mode it loads the requested user's yyyyMM.xml work file and stamps the month on it. The
 * receiving side hands the container back as it is.
 */
package jp.brisalor.cam.xmlaction;

import app.util.DateUtil;
import app.util.IOUtil;

import java.io.File;
import java.util.Calendar;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ui.swing.calendar.CalendarContainer;
import jp.brisalor.cam.ui.swing.calendar.CalendarCst;
import jp.brisalor.cam.ui.swing.calendar.CalendarUtil;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * 指定年月の時刻指定スケジュール取得処理
 * 送信オブジェクト：CalendarContainer
 * 受信：CalendarContainer
 */
public class GetTimeScheduleAction extends XMLAction {

	public static final String PARAM_YYYYMMDD = "YYYYMMDD";
	public static final String PARAM_REQUEST_USER_ID = "REQUEST_USER_ID";


	/**
	 * 送信オブジェクト：CalendarContainer<br>
	 * 引数で指定された年月（YYYYMMDD）のスケジュール情報を返す
	 */
	@Override
	public Object createSendObject() {
		String YYYYMMDD = args.getProperty(PARAM_YYYYMMDD);
		Calendar cal = DateUtil.toCalendar(YYYYMMDD);
		CalendarContainer now = getContainer(cal);
		return now;
	}
	
	private CalendarContainer getContainer(Calendar cal) {
		if (RuntimeUtil.isRunningServerMode() == false) {
			CalendarContainer container = CalendarUtil.getContainer(cal);
			CalendarUtil.filterPublic(container);
			return container;			
		}
		
		String REQUEST_USER_ID = args.getProperty(PARAM_REQUEST_USER_ID);
		String path = CalendarCst.CALENDER_WORK_PATH+REQUEST_USER_ID+File.separator;
		IOUtil.mkdirs(path);
		String yyyyMM = DateUtil.toStringDate(cal, "yyyyMM");
		// Any day within a month maps to the same yyyyMM file, so the day part of YYYYMMDD does
		// not change what is loaded.
		CalendarContainer container = (CalendarContainer)XMLPersistence.load(CalendarContainer.class,true,path+yyyyMM+".xml");
		container.setYyyyMM(yyyyMM);
		return container;
	}

	@Override
	public Object receiveAndPerform(Object receiveObj) {
		// A received object that is not a CalendarContainer fails here with a ClassCastException.
		CalendarContainer container = (CalendarContainer)receiveObj;
		
		return container;
	}

}
