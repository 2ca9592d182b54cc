package app.config;

import app.util.DateUtil;
import app.util.StringUtil;

import java.text.ParseException;

/**
 * システム日付管理クラス
 *
 */
public class SystemDate {

    /** 適用日付 */
    private static String applicationDate;

    /** 適用日付（Long形式） */
    private static long applicationTime;

    /** システム時刻との差分 */
    private static long defftime;

    /** システム日付進行フラグ */
    private static boolean forward = false;

    /** インスタンス参照変数 */
    private static SystemDate singletonRef = new SystemDate();


    /**
     * デフォルトコンストラクタ
     */
    private SystemDate() {

    }


    /**
     * インスタンスを返します
     *
     * @return インスタンス
     */
    public static SystemDate getInstance() {

        // All state is static, so this shared instance and every caller see the same applied date,
        // offset and forward flag.
        return singletonRef;
    }


    /**
     * システム日付を文字列で取得します
     *
     * @return String システム日時
     */
    public String getSysDate() {
        // With no applied date set, the real clock is used and the forward flag has no effect.
        if (!StringUtil.isExist(applicationDate)) {
            long systime = System.currentTimeMillis();
            return DateUtil.toStringDate(systime, "yyyy/MM/dd HH:mm:ss.SSS");

        } else if (StringUtil.isExist(applicationDate) && !forward) {
            return applicationDate;
        }

        // In forward mode the offset fixed by setSysDate is used, so the time advances with the
        // wall clock. Example: a date set 1,000,000 ms before now gives defftime 1,000,000; 5,000
        // ms later this returns that date plus 5,000 ms.
        long systime = System.currentTimeMillis();
        long nowtime = systime - defftime;
        return DateUtil.toStringDate(nowtime, "yyyy/MM/dd HH:mm:ss.SSS");
    }


    /**
     * システム日時をLong型で取得します
     *
     * @return long システム日時
     * @throws ParseException 構文例外
     */
    public long currentTimeMillis() throws ParseException {
        if (!StringUtil.isExist(applicationDate)) {
            return System.currentTimeMillis();

        } else if (StringUtil.isExist(applicationDate) && !forward) {
            return applicationTime;
        }

        long systime = System.currentTimeMillis();
        long nowtime = systime - defftime;

        return nowtime;
    }


    /**
     * システム日付を設定します。
     * (日付を設定すると自動的に基準となる日付とシステム時刻との差分を算出します。
     * これにより以後の時間の進行はシステム時間にあわせて自動的に進みます)
     *
     * @param date 日付
     */
    public void setSysDate(String date) {

        // defftime is taken only here. Time that passes while stopped still counts once forward is
        // set to true later.
        applicationDate = DateUtil.format(date);
        applicationTime = DateUtil.toSqlDate(date).getTime();

        long systime = System.currentTimeMillis();
        defftime = systime - applicationTime;
    }


    /**
     * 日付をクリアします
     */
    public void clearDate() {

        // applicationTime and defftime are kept, but with applicationDate null both getters fall
        // back to the real clock.
        applicationDate = null;
        forward = false;
    }


    /**
     * 時間進行フラグを取得します
     *
     * @return forward true: 進行 false: 停止
     */
    public boolean isForward() {

        return forward;
    }


    /**
     * 時間進行フラグを設定します
     *
     * @param value 進行フラグ
     */
    public void setForward(boolean value) {

        forward = value;
    }


    /**
     * 日付を返します
     *
     * @return 現在の適用日付
     */
    public static String getApplicationDate() {

        return applicationDate;
    }


    /**
     * システム時間との差分を返します
     *
     * @return システム時間との差分
     */
    public static long getDefftime() {

        return defftime;
    }
}
