/*
 * Names classes and methods as plain strings for code that refers to them by name; a _CLASS
 * constant holds a fully qualified class name, and the constants after it sharing its prefix hold
 * method names on that class.
 */
package jp.brisalor.cam.config;

/**
 * 名前で参照するクラス名・メソッド名の定義
 */
public class PluginConfig {
    /**
     * The compiler does not check these strings, so renaming or moving a listed class or method
     * means updating its entry here by hand.
     */
    public static final String CalendarPane_CLASS = "jp.brisalor.cam.ui.swing.calendar.CalendarPane";
    public static final String CalendarUtil_CLASS = "jp.brisalor.cam.ui.swing.calendar.CalendarUtil";
    public static final String CalendarUtil_addTodaySchedule = "addTodaySchedule";
    public static final String CalendarUtil_getUserCalendarPane = "getUserCalendarPane";
    public static final String CalendarUtil_doScheduleReservation = "doScheduleReservation";
    public static final String CalendarUtil_doTodo = "doTodo";
	public static final String BrowserPanel_CLASS = "jp.brisalor.cam.ui.swing.browser.BrowserPanel";
	public static final String BrowserPanel_closeBrowser = "closeBrowser";
	public static final String JTreeDocShare_CLASS = "jp.brisalor.cam.ui.swing.doc.JTreeDocShare";
	public static final String JTreeDocShare_syncDocShare = "syncDocShare";
	public static final String DocShareMainPanel_CLASS = "jp.brisalor.cam.ui.swing.doc.DocShareMainPanel";
	public static final String DocShareMainPanel_getDocMessagePanel = "getDocMessagePanel";
	public static final String DocShareMainPanel_getInstance = "getInstance";
	public static final String SplashScreen_CLASS = "jp.brisalor.cam.boot.SplashScreen";
    public static final String Call_CLASS = "jp.brisalor.cam.jmf.rtp.Call";
    public static final String CallCancel_CLASS = "jp.brisalor.cam.jmf.rtp.CallCancel";
    public static final String PremiumLicense_CLASS = "jp.brisalor.cam.util.PremiumLicense";
    public static final String PremiumLicense_checkLicense = "checkLicense";
}
