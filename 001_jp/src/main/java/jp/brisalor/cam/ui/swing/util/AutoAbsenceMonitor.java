/*
 * A background thread that checks the mouse pointer once a minute and switches the user to absent
 * when the pointer has stayed still for the configured number of minutes. startMonitor seeds the
 * shared static fields preLocation and preTime before starting the thread, and run compares each
 * new sample against them. On a switch, the absence status and message are set, the balloon is
 * shown, both trees are refreshed and the new status is sent out. The loop ends once auto absence
 * is turned off in the bean, and the monitor field is then cleared.
 */
package jp.brisalor.cam.ui.swing.util;

import app.common.AppLogger;
import app.util.RuntimeUtils;

import java.awt.MouseInfo;

import jp.brisalor.cam.config.bean.AbsenceBean;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.dialog.AbsenceUtil;
import jp.brisalor.cam.ui.swing.tree.JTreeChat;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * 自動不在モードの監視スレッド
 */
public class AutoAbsenceMonitor extends Thread {

    /**
     * 不在設定Bean
     */
    private static AbsenceBean absenceBean = AbsenceBean.loadAbsenceBean();

    /**
     * 1分間に1度確認するので直前のポインター座標を繰り返し保持
     */
    private static String preLocation;

    /**
     * 上記座標の取得経過時間
     */
    private static long preTime;

    /**
     * 監視スレッド
     */
    private static AutoAbsenceMonitor monitor;

    /**
     * 自動不在モードの開始
     */
    public static void startMonitor() {
        // Starts only when running on Java 1.5 or later (MouseInfo needs it), when auto absence is
        // enabled, and when no monitor thread is alive, so repeated calls do not start a second
        // checker.
        if (RuntimeUtils.isJava15Above() && absenceBean.isAutoAbsence() &&
                (monitor == null || !monitor.isAlive())) {
            if (monitor == null) {
                monitor = new AutoAbsenceMonitor();
                monitor.setName("AutoAbsenceMonitor");
            }

            // Seeds the baseline before start(), because run calls preLocation.equals on its first
            // check and needs a non-null sample to compare with.
            preLocation = getCurrentPoint();
            preTime = System.currentTimeMillis();
            monitor.start();
            AppLogger.debug("自動不在モードの監視を開始しました。");
            // Logs the idle threshold in seconds; for example, an auto minute value of 10 logs
            // 600.
            AppLogger.debug("不在モードにする待機時間＝" + (absenceBean.getAutoMinute() * 60));

        }
    }

    /**
     * 起動時に自動不在モード開始指定があるなら不在にして吹き出しを出す。
     */
    public static void startIfAutoAbsenceOnStart() {
        if (absenceBean.isAutoAbsenceOnStart()) {
            setAbsenceMsgAndShowBalloon();
        }
    }

    /**
     * 不在モードの自動判定。
     */
    public void run() {
        // The flag is read again on each pass, so turning auto absence off ends the thread within
        // about one sleep period; an interrupt only cuts the sleep short.
        while (absenceBean.isAutoAbsence()) {
            try {
                // 60秒毎に実行
                sleep(1 * 60 * 1000);
            } catch (InterruptedException ex) {
            }

            // 不在モードでない場合のみ処理する。
            if (!RuntimeUtil.isAbsence() && absenceBean.isAutoAbsence()) {
                String currentPoint = getCurrentPoint();
                // Pointer positions are compared as "x-y" strings, so any one-pixel move counts as
                // activity and restarts the idle count.
                if (preLocation.equals(currentPoint)) {
                    // 同じ座標にあった時のみ経過時間を数える
                    long diffs = (System.currentTimeMillis() - preTime) / 1000;
                    if (AppLogger.isDebugEnabled()) {
                        AppLogger.debug(AutoAbsenceMonitor.class, "stop time : " +
                                diffs + " condition:" + (absenceBean.getAutoMinute() * 60));
                    }
                    // Example: with an auto minute value of 5, the threshold is 300 seconds; a
                    // pointer that stays still from preTime onward trips this on the first check
                    // at or after 300 seconds.
                    if (diffs >= absenceBean.getAutoMinute() * 60) {
                        // 設定された分数以上であれば不在モードに切り替え。
                        setAbsenceMsgAndShowBalloon();

                        // Copies the new runtime absence flag onto the current user before the
                        // tree refreshes and the broadcast, so both show the absent state.
                        UserManager.currentUser().setAbsence(RuntimeUtil.isAbsence());
                        JTreeMsgr.doRefreshNode();
                        // ツリー更新
                        JTreeChat.doRefreshNode();
                        // 在席情報を送信。
                        IPMessenger.sendUpdate();

                        // ここでポインターの現在位置と経過時間をリセット
                        preLocation = currentPoint;
                        // Resets the baseline so that the idle count starts fresh if the user
                        // later returns from absence.
                        preTime = System.currentTimeMillis();
                    }
                } else {
                    // 座標比較のために座標を保持
                    preLocation = currentPoint;
                    // ここでポインターの経過時間をリセット
                    preTime = System.currentTimeMillis();
                }
            }
        }
        // 自動不在が無効になったら監視スレッドを破棄
        monitor = null;
    }

    /**
     * 不在メッセージのセットと不在モードでのバルーン表示を実施
     */
    private static void setAbsenceMsgAndShowBalloon() {
        // 不在モードへの切り替え
        RuntimeUtil.setAbsence(true);

        // Loads a fresh bean into a local that hides the static field, so the status and message
        // come from the current saved settings.
        AbsenceBean absenceBean = AbsenceBean.loadAbsenceBean();
        String status = absenceBean.getAutoStatus();

        RuntimeUtil.userNameAbsenceSuffix = "[" + status + "]";
        // The absence message is looked up in the bean's map using the status string that also
        // forms the name suffix.
        String msg = (String) absenceBean.getAbsenceMsgMap().get(status);
        // 不在メッセージの設定
        RuntimeUtil.setAbsenceMsg(msg);

        // 自動不在設定時なので不在を伝えるメッセージを表示
        AbsenceUtil.showBalloon();
    }

    /**
     * 現在の座標を取得
     * @return 現在のポインターの座標（文字列）
     */
    private static String getCurrentPoint() {
        // Builds the position string from the pointer's x and y, for example "120-340".
        String currentPoint = MouseInfo.getPointerInfo().getLocation().x +
                "-" + MouseInfo.getPointerInfo().getLocation().y;
        return currentPoint;
    }

    public static void main(String[] args) {
        new AutoAbsenceMonitor().start();
    }
}
