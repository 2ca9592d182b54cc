/*
 * Shared constants for the calendar UI: column labels, repetition labels, request type codes with
 * their string and display forms, visibility codes, map keys, file paths and colours. Classes take
 * them up by implementing the interface, as CalendarContainer does. Several values are computed
 * when the interface is initialized, through CAMString, Main and CAMConst. Literal int and String
 * fields are compile-time constants, so reading them does not initialize the interface.
 */
package jp.brisalor.cam.ui.swing.calendar;

import java.awt.Color;
import java.io.File;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.ui.swing.Main;

/**
 * カレンダー用の共通定数
 */
public interface CalendarCst {

	/**
	 * カレンダヘッダーカラム.
	 */
	public static final String HEADER[] = CAMString.array(new String[] {
		"日付", "時刻", "件名", "場所", "内容", "繰り返し", "通知", "公開", "メンバー", "ラベル"
	});

	/**
	 * TODOヘッダーカラム.
	 */
	public static final String HEADER_TODO[] = CAMString.array(new String[] {
		"件名", "内容", "期限", "優先度", "繰り返し", "通知", "公開", "区分", "進捗率", "依頼者", "実施者"
	});

	public static final String REPETITION_EVERY_DAY             = CAMString.get("毎日");
	public static final String REPETITION_EVERY_WEEK            = CAMString.get("毎週");
	/**
	 * This is a plain literal, unlike its neighbours, so it is not passed through CAMString.get.
	 */
	public static final String REPEAT_EVERYWEEK_SELECTED_SEP    = "、";
	public static final String REPETITION_EVERY_MONTH_BY_WEEK   = CAMString.get("毎月(曜日)");
	public static final String REPEAT_EVERYMONTH_BYWEEK_CYCLE_END = CAMString.get("最終");
	public static final String REPETITION_EVERY_MONTH_BY_DAY    = CAMString.get("毎月(日付)");
	public static final String REPEAT_EVERYMONTH_BYDAY_END      = CAMString.get("月末");
	public static final String REPETITION_EVERY_YEAR            = CAMString.get("毎年");

	/**
	 * Each int code has a _STR string with the same digits and a _TEXT label below. For example,
	 * TYPE_CHANGE is 1, "1" and 変更; the codes run 0 to 3 and then 5.
	 */
	public final static int TYPE_NEW     = 0;
	public final static int TYPE_CHANGE  = 1;
	public final static int TYPE_DELETE  = 2;
	public final static int TYPE_CONFIRM = 3;
	public final static int TYPE_TODO_UPD_PROGRESS = 5;

	public final static String TYPE_NEW_STR     = "0";
	public final static String TYPE_CHANGE_STR  = "1";
	public final static String TYPE_DELETE_STR  = "2";
	public final static String TYPE_CONFIRM_STR = "3";
	public final static String TYPE_TODO_UPD_PROGRESS_STR = "5";

	/**
	 * These labels are plain literals and are not passed through CAMString.get.
	 */
	public final static String TYPE_NEW_TEXT     = "登録";
	public final static String TYPE_CHANGE_TEXT  = "変更";
	public final static String TYPE_DELETE_TEXT  = "削除";
	public final static String TYPE_CONFIRMATION_TEXT  = "確認";
	public final static String TYPE_TODO_UPD_PROGRESS_TEXT = "TODO進捗更新";

	public static final String COMMON_SCHEDULE_RESERVATION_PREFIX = "schedule";
	public static final String COMMON_SCHEDULE_RESERVATION_PATH = "COMMON_SCHEDULE_RESERVATION_PATH";
	public static final String COMMON_SCHEDULE_STATUS_REGISTRANT = CAMString.get("登録者");
	public static final String COMMON_SCHEDULE_STATUS_SUSPENSION = CAMString.get("保留");
	/**
	 * These two statuses are literals, while the registrant and suspension statuses go through
	 * CAMString.get.
	 */
	public static final String COMMON_SCHEDULE_STATUS_CONFIRMATION = "確認";
	public static final String COMMON_SCHEDULE_STATUS_DELETE = "削除";

	/**
	 * Visibility codes 0 to 2 are each paired with the _STR label of the same name below, for
	 * example COMMON_TYPE_PUBLIC_DAYTIME 1 with 日付・時刻のみ公開.
	 */
	public static final int COMMON_TYPE_PRIVATE = 0;
	public static final int COMMON_TYPE_PUBLIC_DAYTIME = 1;
	public static final int COMMON_TYPE_PUBLIC = 2;

	public static final String COMMON_TYPE_PRIVATE_STR = CAMString.get("非公開");
	public static final String COMMON_TYPE_PUBLIC_DAYTIME_STR = CAMString.get("日付・時刻のみ公開");
	public static final String COMMON_TYPE_PUBLIC_STR = CAMString.get("公開");

	/**
	 * Each key's value is its own name.
	 */
	public static final String COMMON_SCHEDULE_BEFORE_ID = "COMMON_SCHEDULE_BEFORE_ID";
	public static final String COMMON_SCHEDULE_APPROVE_AGAIN = "COMMON_SCHEDULE_APPROVE_AGAIN";
	public static final String COMMON_SCHEDULE_PARENT_MSGID = "COMMON_SCHEDULE_PARENT_MSGID";
	public static final String COMMON_SCHEDULE_BEAN_DATA = "COMMON_SCHEDULE_BEAN_DATA";
	public static final String COMMON_SCHEDULE_BEAN_ID = "COMMON_SCHEDULE_BEAN_ID";

	/**
	 * Main.getInstance() runs during interface initialization, and a null result there ends in
	 * ExceptionInInitializerError.
	 */
	public static final String DEFAULT_CAL_OBJ_PATH = Main.getInstance().getCalenderPath();
	/**
	 * The path ends with a separator so a file name can be appended directly; with a work path of
	 * "/w" on Unix the result is "/w/calender/".
	 */
	public static final String CALENDER_WORK_PATH = Main.getInstance().getWorkPath() + File.separator + "calender" + File.separator;

	/**
	 * COMMON_TODO_STATUS_100_VIEW is the display label paired by name with the "100" status.
	 */
	public static final String COMMON_TODO_STATUS_0 = "0";
	public static final String COMMON_TODO_STATUS_100 = "100";
	public static final String COMMON_TODO_STATUS_100_VIEW = CAMString.get("完了");

	public static final String COMMON_TODO_ONESELF = "0"; // 自身
	public static final String COMMON_TODO_IRAI_SITA = "1"; // 依頼をした
	public static final String COMMON_TODO_IRAI_SARETA = "2"; // 依頼をされた

	public static final String COMMON_TODO_PROGRESSVAL_VAL = "COMMON_TODO_PROGRESSVAL_VAL";

	//TODO繰り返しがある場合は、親IDを設定する。
	public static final String COMMON_TODO_PROGRESS_REPEAT_ID = "COMMON_TODO_PROGRESS_REPEAT_ID";

	//TODOについて、アラームを許可するかどうかを設定する。
	public static final String COMMON_TODO_PROGRESS_BALLOON_NOTIFY = "COMMON_TODO_PROGRESS_BALLOON_NOTIFY";

	//フラグ作成フラグ
	public static final String COMMON_TODO_CREATEFLG = "COMMON_TODO_CREATEFLG";

	public static final Color COLOR_DAY_FONT = new Color(50, 50, 50);
	public static final Color COLOR_DAY_BACK = Color.white;
	/**
	 * An alpha of 255 is full opacity, the same as the three-argument Color constructor.
	 */
	public static final Color COLOR_TODAY_BACK = new Color(235, 249, 235, 255);
	public static final Color COLOR_SAT_FONT = new Color(0, 0, 200);
	public static final Color COLOR_SAT_BACK = new Color(241, 252, 252, 255);
	public static final Color COLOR_SUN_FONT = new Color(255, 80, 100);
	public static final Color COLOR_SUN_BACK = new Color(251, 239, 251, 255);
	/**
	 * This is the same Color object as COLOR_SUN_FONT, so holiday and Sunday text share one
	 * colour.
	 */
	public static final Color COLOR_HOLIDAY_FONT = COLOR_SUN_FONT;
	/**
	 * It has the same RGB as Color.white, which COLOR_DAY_BACK uses, but it is a separate object.
	 */
	public static final Color resetBackColor =  new Color(255, 255, 255);
	public static final Color COLOR_NOT_THIS_MONTH = new Color(235, 232, 232, 255);
	/**
	 * The value is read from CAMConst at initialization.
	 */
	public static final Color COLOR_ACTIVE = CAMConst.fusenColor;

	public static final Color COLOR_COMMON_SCHEDULE = new Color(255, 239, 237, 255);

	public static final Color COLOR_LABEL_IMPORTANCE = new Color(254, 132, 193, 255);
}
