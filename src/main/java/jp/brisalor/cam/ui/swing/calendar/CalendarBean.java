package jp.brisalor.cam.ui.swing.calendar;

import app.util.CollectionsUtil;
import app.util.DateUtil;
import app.util.HTMLUtil;
import app.util.StringUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;

/**
 * カレンダーの予定の情報Bean
 */
public class CalendarBean implements CalendarCst, Serializable {

	static final String DAYINDEX_KEY = "DAY_INDEX";

	static final String SOUND1_FILE_PATH = "sys/sound/alarm1.wav";
	static final String SOUND2_FILE_PATH = "sys/sound/alarm2.wav";

	/**
	 * Format is date, user id and a yyyyMMddHHmmss stamp joined by "_", for example
	 * "20030101_u01_20021231120000". getDateFromID and getUserIDFromID cut it apart at the first
	 * and last underscore.
	 */
	private String ID;

	/**
	 * 予定日（yyyyMMdd）
	 */
	private String date;

	/**
	 * 開始時間
	 */
	private String timeFrom = "08:00";

	/**
	 * 終了時間
	 */
	private String timeTo = "";

	/**
	 * 終日フラグ
	 */
	private boolean allDay;

	/**
	 * Title text goes unescaped into the HTML, CSV, search, tile and toString output alike.
	 */
	private String title = "";

	/**
	 * Free text shown as the last row of the schedule popup and the last field of CSV and search
	 * strings.
	 */
	private String label = "";

	/**
	 * 場所
	 */
	private String place = "";

	/**
	 * メモ
	 */
	private String contents = "";

	/**
	 * アラーム通知する場合はtrue,しない場合はfalse。
	 */
	private boolean alarm = true;

	/**
	 * アラーム通知する場合の何分前。
	 */
	private String alarmTime = "10";

	/**
	 * アラーム通知する場合の何日前
	 */
	private String alarmDay = "";

	/**
	 * Beep is on and sound file off by default; filterPublicDaytimeOnly sets these same values
	 * again.
	 */
	private boolean alarmWithBeep = true;

	private boolean alarmWithSound = false;

	private String alarmSoundPath = "";

	/**
	 * 繰り返しの場合は true。繰り返しがない場合は false。
	 */
	private boolean repeat;

	/**
	 * 繰り返しの場合のID。
	 * 繰り返しがない場合は 0。
	 */
	private long repeatID;

	/**
	 * 繰り返しの開始日
	 */
	private String repeatStartDate;

	/**
	 * 繰り返しの終了日
	 */
	private String repeatEndDate;

	/**
	 * 繰り返しタイプ(毎日、毎週、毎月(曜日)、毎月(日付)、毎年)
	 */
	private String repeatTyep;

	/**
	 * 毎週の選択日
	 */
	private String repeatEveryWeekSelected = "";

	/**
	 * 毎月の繰り返しタイプ
	 */
	private String repeatEveryMonthTyep;

	/**
	 * 毎月の編集値(週の数)　例: 第2
	 */
	private String repeatEveryMonthByWeekCycle;

	/**
	 * 毎月の編集値(week)　例: 火曜日
	 */
	private String repeatEveryMonthByWeek;

	/**
	 * 毎月(日付)の日付
	 */
	private String repeatEveryMonthByDay;

	/**
	 * 毎年
	 */
	private String repeatEveryYear;

	/**
	 * 共有スケジュールの場合、予定共有ユーザとステータス用マップ
	 *   key=ユーザID
	 *   value=ステータス
	 */
	private HashMap reservationUserMap;

	/**
	 * 共有スケジュールの場合、誰か１人からもステータスOKがなくて保留になっている
	 */
	private boolean isStatusReserved;

	/**
	 * 公開タイプ
	 * =0:非公開、＝1:日付・時刻のみ公開、＝2：公開
	 */
	private int commonType = 1;

	/**
	 * 公開プロパティ
	 */
	private HashMap commonProps = new HashMap();

	/**
	 * 会議室の予約をしている場合true
	 */
	private boolean reservedConferenceRoom;

	/*** ToDo用 ***/
	/**
	 * ToDoの場合true、そうじゃないときfalse
	 */
	private boolean isTodo;

	/**
	 * ToDoの種別："0"は自分のToDo、"1"は依頼したToDo、"2"は依頼されたToDo
	 */
	private String todoKbn = "0";

	/**
	 * 依頼した、もしくは依頼された相手のID
	 */
	private String todoIraiUserid;
	/**
	 * 優先度
	 */
	private String priority = "2";

	/**
	 * 進捗(％)または削除
	 */
	private String progress = "0";

	public String toString() {
		if (isTodo) {
			return DateUtil.toStringDate(date, "MM/dd") + " " + title;
		}
		return getTileStr();
	}

	/**
	 * IDを作る。
	 * 予定日とセッションのユーザIDと現在日時（秒まで）を"_"で結合して作成
	 */
	public void createID (){
		// date must be set first, or the ID starts with "null". Two calls by the same user for the
		// same date within one second produce equal IDs, and so beans that compare equal.
		ID = date + "_" + UserManager.currentUser().getUserId() + "_"
		       + DateUtil.getStrToday("yyyyMMddHHmmss");
		}

	/**
	 * IDから作成日を取得する。
	 * @param id IDの文字列
	 * @return 作成日文字列（"yyyyMMdd"）
	 */
	public static String getDateFromID (String id) {
		// Returns the text before the first underscore. An ID without any underscore makes
		// substring(0, -1) throw.
		return id.substring(0 , id.indexOf("_"));
		}
	/**
	 * IDからユーザーID取得する。
	 * @param id IDの文字列
	 * @return ユーザーID文字列
	 */
	public static String getUserIDFromID (String id) {
		// Takes everything between the first and the last underscore, so a user id that itself
		// contains underscores survives: "20030101_a_b_20030101120000" gives "a_b". An ID with
		// only one underscore makes the begin index pass the end index and throws.
		return id.substring(id.indexOf("_") + 1 ,  id.lastIndexOf("_"));
		}

	/**
	 * 共有スケジュールか？
	 * @return trueの場合、共有スケジュール
	 */
	public boolean isCommonSchedule (){
		// The result rests only on CollectionsUtil.isExist for the map. filterPublicDaytimeOnly
		// nulls the map, so a filtered entry no longer counts as shared.
		return CollectionsUtil.isExist(reservationUserMap);
		}

	/**
	 * CalendarBeanのIDで同一かを判定
	 */
	public boolean equals(Object obj) {
		if (obj instanceof CalendarBean) {
			CalendarBean bean = (CalendarBean) obj;
			// A bean whose ID is still null equals nothing, not even itself, so set the ID before
			// storing beans in sets or maps.
			if (getID() == null) return false;
			return getID().equals(bean.getID());
			}
		return false;
		}
	public int hashCode() {
		// Hashes the same ID that equals compares, so the two stay consistent; a null ID hashes to
		// 0.
		return getID() == null ? 0 : getID().hashCode();
		}
	String getSlashDate() {
		return DateUtil.toStringDate(date , "yyyy/MM/dd");
		}
	Calendar getDateCalendar() {
		return DateUtil.toCalendar(date);
		}
	/**
	 * 日付を表示用にフォーマットする。
	 * @return フォーマットされた日付文字列「2003/01/01 (水)」
	 */
	String getFormatDate() {
		return getSlashDate() + " (" + DateUtil.getDayOfTheWeekShort(DateUtil.toCalendar(date)) + ")";
		}

	/**
	 * 予定の情報を表示用に文字列へ変換します。
	 * @return 予定の情報を表示用に文字列化して返します。
	 */
	public String getPopupViewStr(){
		// Opens with a break and a table; each branch appends its rows and closes the table
		// itself.
		String str = "<br><table border='0'>";
		if (isTodo){
			str += "<tr><td nowrap valign='top'>"+ HEADER_TODO[0] + "　　：　</td><td>" + title + "</td></tr>";
			str += "<tr><td nowrap valign='top'>"+ HEADER_TODO[1] + "　　：　</td><td>" + contents + "</td></tr>";
			str += "<tr><td nowrap valign='top'>"+ HEADER_TODO[2] + "　　：　</td><td>" + getSlashDate() + "</td></tr>";
			str += "<tr><td nowrap valign='top'>"+ HEADER_TODO[3] + "　：　</td><td>" + TodoAddDialog.priorities.get(getPriority()) + "</td></tr>";
			str += "<tr><td nowrap valign='top'>"+ HEADER_TODO[4] + "：　</td><td>" +getRepeatStr(true) + "</td></tr>";
			str += "<tr><td nowrap valign='top'>"+ HEADER_TODO[5] + "　　：　</td><td>" +getAlarmStr() + "</td></tr>";
			str += "<tr><td nowrap valign='top'>"+ HEADER_TODO[6] + "　　：　</td><td>" +getPublicStr() + "</td></tr>";
			str += "<tr><td nowrap valign='top'>"+ HEADER_TODO[7] + "　　：　</td><td>" +getTodoKbnStr() + "</td></tr>";
			if (CollectionsUtil.isExist(reservationUserMap)) {
				str += "<tr><td nowrap valign='top'>"+ HEADER_TODO[9] + "　：　</td><td>"
						+ (UserManager.get(todoIraiUserid) != null ? UserManager.get(todoIraiUserid).getUserName(): "不明")
						+ "</td></tr>";
				str += "<tr><td nowrap valign='top'>"+ HEADER_TODO[10] + "　：　</td><td>"
								+ getProgressUserStr() + "</td></tr>";
			}
			else {
				str += "<tr><td nowrap valign='top'>"+ HEADER_TODO[8] + "　：　</td><td>"
				+ getProgressStr(progress) + "</td></tr>";
			}
			str += "</table>";
		}
		else {
			str += "<tr><td nowrap valign='top'>"+ HEADER[0] + "　　：　</td><td>" + getSlashDate() + " (" + DateUtil.getDayOfTheWeekShort(DateUtil.toCalendar(date)) + ")" + "</td></tr>";
			str += "<tr><td nowrap valign='top'>"+ HEADER[1] + "　　：　</td><td>" + getTimeStr() + "</td></tr>";
			str += "<tr><td nowrap valign='top'>"+ HEADER[2] + "　　：　</td><td>" + title + "</td></tr>";
			// A conference-room booking adds a note after the place text.
			str += "<tr><td nowrap valign='top'>"+ HEADER[3] + "　　：　</td><td>" + place + (isReservedConferenceRoom()? " ※会議室予約": "") + "</td></tr>";
			str += "<tr><td nowrap valign='top'>"+ HEADER[4] + "　　：　</td><td>" + contents + "</td></tr>";
			str += "<tr><td nowrap valign='top'>"+ HEADER[5] + "：　</td><td>" +getRepeatStr(true) + "</td></tr>";
			str += "<tr><td nowrap valign='top'>"+ HEADER[6] + "　　：　</td><td>" +getAlarmStr() + "</td></tr>";
			str += "<tr><td nowrap valign='top'>"+ HEADER[7] + "　　：　</td><td>" +getPublicStr() + "</td></tr>";
			// The member row with coloured statuses appears only for shared schedules.
			if (CollectionsUtil.isExist(reservationUserMap)) {
				str += "<tr><td nowrap valign='top'>"+ HEADER[8] + "：　</td><td>"
				        + getReservationUserStr() + "</td></tr>";
				}
			 // The label row is always added, even when the label is empty.
			 str += "<tr><td nowrap valign='top'>"+ HEADER[9] + "　：　</td><td>" + label
			                +"</td></tr>";
			str += "</table>";
			}
		return str;
		}
	String getPopupViewNoHTML(){
		String str = getPopupViewStr();
		// A newline is put after every row end before the tags are stripped, so each table row
		// becomes its own text line.
		str = StringUtil.replace(str , "</tr>" , "</tr>\n");
		str =  HTMLUtil.removeHTMLTag(str);
		return str;
	}

	/**
	 * 予定の情報を表示用の日付時刻・件名・場所だけの文字列へ変換します。
	 * @return 予定の情報を表示用に日付時刻・件名・場所だけの文字列化して返します。
	 */
	String getScheduleReservationStr(){
		String str = "";
		// Date, weekday and time share one line; the place line ends without a newline, so callers
		// append their own separator.
		str += HEADER[0] + "　：　" + getSlashDate() + " (" + DateUtil.getDayOfTheWeekShort(DateUtil.toCalendar(date)) + ")　" + getTimeStr() + "\n";
		str += HEADER[2] + "　：　" + title + "\n";
		str += HEADER[3] + "　：　" + place;
		return str;
	}

	/**
	 * 予定の依頼用の情報を表示用に文字列へ変換します。
	 * @return 予定の依頼用情報を表示用に文字列化して返します。
	 */
	String getTodoIraiStr() {
		String str = "";
		str += HEADER_TODO[0] + "　 ：　" + title + "\n";
		str += HEADER_TODO[2] + "　 ：　" + getSlashDate() + "\n";
		str += HEADER_TODO[3] + "：　" +  TodoAddDialog.priorities.get(getPriority());
		return str;
	}

	/**
	 * 会議室で１日分の予約をしているときに、予約を一覧で表示するためのヘッダー文字列を取得する
	 * @param str		１日分の行リスト分
	 * @return ヘッダー文字列
	 */
	public static String getConferenceRoomReserveHeaderStr(String str) {
		// str is the concatenation of getConferenceRoomReserveStr rows for one day, placed under a
		// header row for time, title and members.
		return "<html><table border='0'><tr><td><b>時間</td><td><b>件名"
				+ "</td><td><b>メンバー</td></tr>" + str + "</table>";
	}
	/**
	 * 会議室の予約をしているときに予約を一覧で表示するための１日（行）の文字列を取得する
	 * @return	1日分の文字列
	 */
	public String getConferenceRoomReserveStr() {
		String str = "";
		str += "<tr>";
		str += "<td nowrap valign='top'>" + getTimeStr() + "</td>";
		str += "<td nowrap valign='top'>" + title + "</td>";
		// Members are joined with "、" and fall back to raw user ids, unlike the popup, which shows
		// "不明".
		str += "<td nowrap valign='top'>" + getReservationUserStrForDaialog() + "</td>";
		str += "</tr>";
		return str;
	}

	/**
	 * 予定の情報をCSV用に文字列へ変換します。
	 * @return 予定のを情報をCSV用に文字列化して返します。
	 */
	String getCSVStr(){
		String str = "";
		// Every field is wrapped in double quotes. Only title, place and contents have inner
		// quotes doubled, so a"b is written as "a""b".
		str += "\"" + getSlashDate() + " (" + DateUtil.getDayOfTheWeekShort(DateUtil.toCalendar(date)) + ")\"" + ",";
		str += "\"" + getTimeStr() + "\"" + ",";
		str += "\"" + StringUtil.replace(title , "\"" , "\"\"") + "\"" + ",";
		str += "\"" + StringUtil.replace(place , "\"" , "\"\"") + "\"" + ",";
		str += "\"" + StringUtil.replace(contents , "\"" , "\"\"") + "\"" + ",";
		// false selects the full-width space separator before the period instead of a line break.
		str += "\"" + getRepeatStr(false)+ "\"" + ",";
		str += "\"" + getAlarmStr()+ "\"" + ",";
		str += "\"" + getPublicStr() + "\"" + ",";
		// Line breaks between users become "、" before the font tags are stripped, so the whole
		// member list fits in one CSV cell.
		str += "\"" + HTMLUtil.removeHTMLTag(StringUtil.replace(getReservationUserStr() , "<br>" , "、")) 	+ "\"" + ",";
		// The row ends with a newline, so callers can join rows directly.
		str += "\"" + label	+ "\"" + "\n";
		return str;
	}

	/**
	 * 予定の検索データの文字列を取得
	 * @return 予定の検索データの文字列。検索時に文字列存在チェックで使用する。
	 */
	String getSearchStr(){
		String str = "";
		// Fields are comma-joined so a single substring check can match date, time, title, place,
		// memo, visibility or label; repeat and alarm text are not included.
		str += getSlashDate() + " (" + DateUtil.getDayOfTheWeekShort(DateUtil.toCalendar(date)) + ")" + ",";
		str += getTimeStr() + ",";
		str += title + ",";
		str += place + ",";
		str += contents + ",";
		str += getPublicStr() + ",";
		str += label;
		return str;
		}

	public String getTimeStr() {
		// All-day entries ignore both times. Otherwise the default timeFrom with an empty timeTo
		// yields "08:00 ～ ".
		if (allDay) return "終日";
		return timeFrom + " ～ " + timeTo;
		}

	public String getTileStr() {
		if (isTodo) return title;
		if (allDay) return "終日 " + title;
		return timeFrom + " " + title;
	}

	/**
	 * Returns empty when the alarm is off. With alarmTime "10" and alarmDay "1" the result is
	 * "10分前、1日前"; the separator appears only when both parts exist.
	 */
	public String getAlarmStr() {
		String alerm = "";
		if (isAlarm()){
			if (StringUtil.isExist(getAlarmTime())) alerm = getAlarmTime() + "分前";
			if (StringUtil.isExist(getAlarmDay())) {
				if (StringUtil.isExist(alerm)) alerm += "、";
				alerm += getAlarmDay() + "日前";
				}
			}
		return alerm;
		}

	/**
	 * 繰り返し設定の表示用文字列を取得する
	 * @param isHtml HTML表示用の場合true
	 * @return 繰り返し設定の表示用文字列
	 */
	String getRepeatStr(boolean isHtml) {
		// A non-repeating entry returns "無し" at once. Otherwise the type is matched against exact
		// Japanese labels, so setRepeatTyep must store one of those strings; an unmatched type
		// leaves only the period text.
		String str = "無し";
		if (!repeat) return str;
		str = "";
		if ( "毎日".equals(repeatTyep)){//毎日
			str += "毎日";
			}
		else if ( "毎週".equals(repeatTyep)){//毎週
			str += "毎週" + " " + repeatEveryWeekSelected
					+ "曜日";
			}
		else if ( "毎月(曜日)".equals(repeatTyep)){//毎月
			str += "毎月(曜日)" + " " + repeatEveryMonthByWeekCycle
					+ " " + repeatEveryMonthByWeek;
			}
		else if ( "毎月(日付)".equals(repeatTyep)){//毎月
			str += "毎月(日付)" + " " + repeatEveryMonthByDay;
			}
		else if ( "毎年".equals(repeatTyep)){//毎年
			str += "毎年" + " " + repeatEveryYear;
			}
		// The period is always appended, with a line break for HTML or a full-width space for
		// plain text.
		String priod = (isHtml? "<br>": "　")
		              +"期間：" + DateUtil.toStringDate(repeatStartDate , "yyyy/MM/dd")
		              + " ～ " + DateUtil.toStringDate(repeatEndDate , "yyyy/MM/dd");
		str += priod;
		return str;
		}

	String getReservationUserStr() {
		// Returns an empty string for an unshared entry, so CSV cells stay empty.
		if (! CollectionsUtil.isExist(reservationUserMap)) return "" ;

		StringBuffer buffer = new StringBuffer();
		Iterator itr = reservationUserMap.keySet().iterator();
		while (itr.hasNext()) {
			String userid = (String)itr.next();
			String status = (String)reservationUserMap.get(userid);
			// "保留" and "削除" are shown in red, "登録者" stays uncoloured, and any other status is
			// blue.
			if (status.equals("保留") || status.equals("削除"))
				status = "<font color='#FF0000'>" + status + "</font>";
			else
			if (!status.equals("登録者")) status = "<font color='#3300FF'>" + status + "</font>";
			User user = UserManager.get(userid);
			buffer.append((user == null? "不明": user.getUserName())
			        + " （" +status + "）");
			// A break goes only between entries. Order follows HashMap iteration, not the order in
			// which users were added.
			if (itr.hasNext()) buffer.append("<br>");
			}
		return buffer.toString();
	}

	String getReservationUserStrForDaialog() {
		// Returns "無し" rather than an empty string, because this text is shown directly in the
		// room dialog.
		if (! CollectionsUtil.isExist(reservationUserMap)) return "無し";
		StringBuffer buffer = new StringBuffer();
		Iterator itr = reservationUserMap.keySet().iterator();
		while (itr.hasNext()) {
			String userid = (String)itr.next();
			String name = "";
			User user = UserManager.get(userid);
			if (user == null)
				name = userid;
			else
				name = user.getUserName();
			buffer.append(name);
			if (itr.hasNext()) buffer.append("、");
			}
		return buffer.toString();
	}

	/**
	 * ポップアップ用のカレンダービューの幅を取得
	 * @return 開く予定の本文表示領域の幅
	 */
	 public int getViewWidth() {
	        int  width = 280;
	        // 本文の文字数から幅を計算し、上限・繰り返し時の下限で収める
	        if (isRepeat() || (getContents().length() > 40))
	                width = getContents().length()
	                                * 6 ;
	        // Contents of 40 characters or fewer on a non-repeating entry keep 280. 50 characters
	        // give 300, and 60 give 360, which is capped to 330. A repeating entry with 10
	        // characters gives 60, which the next line raises to 250.
	        if (width > 330) width = 330;
	        if (isRepeat() && width <  250) width = 250;
	        return width;
	    }

	/**
	 * 繰り返しの情報を初期化する。
	 * 最初の初期値は繰り返しなし。
	 */
	 public void initRepeat() {
			// repeatEveryMonthTyep and repeatEveryYear keep their values; getRepeatStr never
			// prints them once repeat is false.
			repeat = false;
			repeatID = 0;
			repeatEveryWeekSelected = "";
			repeatEveryMonthByWeekCycle = null;
			repeatEveryMonthByWeek = null;
			repeatEveryMonthByDay = null;
			repeatTyep = null;
			repeatStartDate = null;
			repeatEndDate = null;
	 }
	 /**
	  * 予約があるが詳細非公開のフィルター
	  */
	 public void filterPublicDaytimeOnly() {
		// The date, times, allDay, label, ID and visibility are kept so the slot still shows as
		// busy; all detail is overwritten in this bean itself.
		initRepeat();
		title = "予定有り";
		place = "";
		contents = "";
		alarm = false;
		alarmTime = "";
		alarmDay = "";
		alarmWithBeep = true;
		alarmWithSound = false;
		alarmSoundPath = "";
		reservationUserMap = null;
	 }
     /**
      * 公開設定のコンボボックスの文字列を取得する。
      * @return 公開設定のコンボボックスの文字列
      */
     private String getPublicStr(){
     	// Maps visibility codes 0 to 2 to their labels; any other value yields an empty string.
     	switch(commonType){
     		case 0:
     			return "非公開";
     		case 1:
     			return "日付・時刻のみ公開";
     		case 2:
     			return "公開";
     			default:
     			return "";
     		}
     	}

	 /**
 	 * 予定共有している場合の進捗の文字列を取得する
 	 * "削除"、"保留"の場合は赤、"100"の場合は完了とする
 	 * 数値の場合は%を付加して色を付ける
 	 * @return 進捗文字列
 	 */
 	 String getProgressStr(String val) {
 		// "削除" and "保留" are shown in red and "100" as blue "完了"; any other value, such as "50",
 		// becomes green "50 %".
 		String ret = "";
 		if (val.equals("削除"))
 			ret = "<font color='#FF0000'>" + "削除" + "</font>";
 		else
 		if (val.equals("保留"))
 			ret = "<font color='#FF0000'>" + "保留" + "</font>";
 		else
	 	if (val.equals("100"))
	 		ret =  "<font color='#3300FF'>完了</font>";
	 	else
	 		ret = "<font color='#008000'>" + val + " %" + "</font>";
 		return ret;
 	 }

 	 /**
	 * 予定共有しているユーザごとの進捗文字列を取得する
	 * @return 予定共有ユーザ＋ステータス文字列
	 */
	String getProgressUserStr() {
		// Walks the map like getReservationUserStr, but each value is treated as a progress value
		// and coloured by getProgressStr.
		if (! CollectionsUtil.isExist(reservationUserMap)) return "";

		StringBuffer buffer = new StringBuffer();
		Iterator itr = reservationUserMap.keySet().iterator();
		while (itr.hasNext()) {
			String userid = (String)itr.next();
			String status = (String)reservationUserMap.get(userid);
			status = getProgressStr(status);
			User user = UserManager.get(userid);
			buffer.append((user == null? "不明": user.getUserName())
			        + " （" +status + "）");
			if (itr.hasNext()) buffer.append("<br>");
			}
		return buffer.toString();
	}

	/**
	 * ToDoが完了しているかを返す
	 * 共有設定しているToDoの場合、削除以外の全員が完了しているか
	 * @return 完了している場合true
	 */
	public boolean isTodoCompleted() {
		if (isCommonSchedule()) {
			Iterator itr = reservationUserMap.values().iterator();
			while (itr.hasNext()) {
				String status = (String)itr.next();
				if (("削除").equals(status)) continue;
				if (!("100").equals(status)) return false;
			}
			return true;
		}
		else {
			return progress.equals("100");
		}
	}

	/**
	 * プログレスを"0%"にするためにリセットする
	 */
	public void resetProgress() {
		// Overwriting the values of existing keys is not a structural change, so the keySet
		// iteration continues without ConcurrentModificationException. Users marked "削除" are reset
		// to "0" as well.
		progress = "0";
		if (CollectionsUtil.isExist(reservationUserMap)) {
			Iterator iter = reservationUserMap.keySet().iterator();
			while (iter.hasNext()) {
				String userid = (String)iter.next();
				reservationUserMap.put(userid,"0");
			}
		}
	}

	/**
	 * todoKbnの文字列を取得
	 * @return todoKbn文字列
	 */
	private String getTodoKbnStr() {
		if (isTodoOneself()) return "自分のToDo";
		if (isTodoIraiSita()) return "依頼したToDo";
		if (isTodoIraiSareta()) return "依頼されたToDo";
		return "";
	}

	/**
	 * todoKbnが自分かを判定
	 * @return trueで自分
	 */
	public boolean isTodoOneself() {
		return  todoKbn.equals("0");
	}

	/**
	 * todoKbnが依頼したか判定
	 * @return trueで依頼したToDo
	 */
	public boolean isTodoIraiSita() {
		return  todoKbn.equals("1");
	}

	/**
	 * todoKbnが依頼されたか判定
	 * @return trueで依頼されたToDo
	 */
	public boolean isTodoIraiSareta() {
		return  todoKbn.equals("2");
	}

	/**
	 * Beep音でアラーム通知する場合は、trueを返します。
	 * @return Beep音でアラーム通知する場合は、trueを返します。
	 */
	public boolean isAlarmWithBeep() {
		return alarmWithBeep;
	}

	/**
	 * Beep音でアラーム通知する場合は、trueを渡します。
	 * @param b Beep音でアラーム通知する場合は、trueを渡します。
	 */
	public void setAlarmWithBeep(boolean b) {
		alarmWithBeep = b;
	}

/*** ↓ アクセサ ***/

	public String getDate() {
		return date;
	}

	public void setDate(String day) {
		this.date = day;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getTimeFrom() {
		return timeFrom;
	}

	public void setTimeFrom(String time) {
		this.timeFrom = time;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String memo) {
		this.contents = memo;
	}

	public String getTimeTo() {
		return timeTo;
	}

	public void setTimeTo(String timeTo) {
		this.timeTo = timeTo;
	}

	public boolean isAlarm() {
		return alarm;
	}

	public void setAlarm(boolean alarm) {
		this.alarm = alarm;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repetition) {
		this.repeat = repetition;
	}

	public String getRepeatTyep() {
		return repeatTyep;
	}

	public void setRepeatTyep(String repetitionTyep) {
		this.repeatTyep = repetitionTyep;
	}

	public String getRepeatEveryWeekSelected() {
		return repeatEveryWeekSelected;
	}

	public void setRepeatEveryWeekSelected(String repetitionEveryWeekSelected) {
		this.repeatEveryWeekSelected = repetitionEveryWeekSelected;
	}

	public String getRepeatStartDate() {
		return repeatStartDate;
	}

	public void setRepeatStartDate(String repetitionStartDate) {
		this.repeatStartDate = repetitionStartDate;
	}

	public String getRepeatEndDate() {
		return repeatEndDate;
	}

	public void setRepeatEndDate(String repetitionEndDate) {
		this.repeatEndDate = repetitionEndDate;
	}


	public String getRepeatEveryMonthTyep() {
		return repeatEveryMonthTyep;
	}

	public void setRepeatEveryMonthTyep(String repetitionEveryMonthTyep) {
		this.repeatEveryMonthTyep = repetitionEveryMonthTyep;
	}

	public String getRepeatEveryMonthByWeekCycle() {
		return repeatEveryMonthByWeekCycle;
	}

	public void setRepeatEveryMonthByWeekCycle(String repeatEveryMonthByWeekCycle) {
		this.repeatEveryMonthByWeekCycle = repeatEveryMonthByWeekCycle;
	}

	public String getRepeatEveryMonthByWeek() {
		return repeatEveryMonthByWeek;
	}

	public void setRepeatEveryMonthByWeek(
	        String repeatEveryMonthByWeekSelected) {
		this.repeatEveryMonthByWeek = repeatEveryMonthByWeekSelected;
	}

	public String getRepeatEveryMonthByDay() {
		return repeatEveryMonthByDay;
	}

	public void setRepeatEveryMonthByDay(String repeatEveryMonthByDay) {
		this.repeatEveryMonthByDay = repeatEveryMonthByDay;
	}

	public long getRepeatID() {
		return repeatID;
	}

	public void setRepeatID(long repetitionID) {
		this.repeatID = repetitionID;
	}


    public String getAlarmDay() {
        return alarmDay;
    }

    public void setAlarmDay(String alarmDay) {
        this.alarmDay = alarmDay;
    }
    public boolean isAlarmWithSound() {
        return alarmWithSound;
    }
    public void setAlarmWithSound(boolean alarmWithSound) {
        this.alarmWithSound = alarmWithSound;
    }
    public String getAlarmSoundPath() {
        return alarmSoundPath;
    }
    public void setAlarmSoundPath(String alarmSoundPath) {
        this.alarmSoundPath = alarmSoundPath;
    }

	/**
	 * Returns the field itself, so a caller that edits the map changes this bean's sharing and
	 * statuses.
	 */
	public HashMap getReservationUserMap() {
		return reservationUserMap;
	}

	/**
	 * Setting a non-empty map turns the entry into a shared one for every display and completion
	 * method.
	 */
	public void setReservationUserMap(HashMap reservationUserMap) {
		this.reservationUserMap = reservationUserMap;
	}

	public boolean isStatusReserved() {
		return isStatusReserved;
	}

	public void setStatusReserved(boolean isStatusReserved) {
		this.isStatusReserved = isStatusReserved;
	}

	public String getID() {
		return ID;
	}

	public void setID(String id) {
		// equals and hashCode follow this value, so changing it while the bean sits in a hash
		// collection leaves it filed under the old hash.
		ID = id;
	}

	public int getCommonType() {
		return commonType;
	}

	public void setCommonType(int commonType) {
		this.commonType = commonType;
	}

	public HashMap getCommonProps() {
		return commonProps;
	}

	/**
	 * Replaces the map that addCommonProps writes into; after a null is set, addCommonProps
	 * throws.
	 */
	public void setCommonProps(HashMap prop) {
		this.commonProps = prop;
	}

	public void addCommonProps(String key, Object obj){
		commonProps.put(key, obj);
	}

	public boolean isReservedConferenceRoom() {
		return reservedConferenceRoom;
	}

	/**
	 * 会議室の予約をしている場合にtrueを設定する
	 * @param reservedConferenceRoom
	 */
	public void setReservedConferenceRoom(boolean reservedConferenceRoom) {
		this.reservedConferenceRoom = reservedConferenceRoom;
	}

	public String getRepeatEveryYear() {
		return repeatEveryYear;
	}

	public void setRepeatEveryYear(String repeatEveryYear) {
		this.repeatEveryYear = repeatEveryYear;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/*** Todo用　***/
	public boolean isTodo() {
		return isTodo;
	}

	public void setTodo(boolean isTodo) {
		this.isTodo = isTodo;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getProgress() {
		return progress;
	}

	/**
	 * Expects "0" to "100" or "削除"; getProgressStr and isTodoCompleted compare these exact
	 * strings.
	 */
	public void setProgress(String progress) {
		this.progress = progress;
	}

	public String getTodoKbn() {
		return todoKbn;
	}

	/**
	 * "0" means own, "1" requested by this user and "2" received; the three isTodo checks compare
	 * these exact codes.
	 */
	public void setTodoKbn(String todoKbn) {
		this.todoKbn = todoKbn;
	}

	public String getTodoIraiUserid() {
		return todoIraiUserid;
	}

	public void setTodoIraiUserid(String todoIraiUserid) {
		this.todoIraiUserid = todoIraiUserid;
	}
}
