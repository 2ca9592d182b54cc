/*
 * Queues notice texts under three fixed titles and later delivers each one as a received message
 * plus a balloon. The add methods append to a shared static list. showStartupMessage schedules,
 * after delaySec, a pass that shows the queued entries in insertion order and then clears the
 * list. showNoticeMessage skips the list and shows one notice on its own.
 */
package jp.brisalor.cam;

import app.util.RuntimeUtils;

import java.util.ArrayList;
import java.util.Iterator;

import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.RecvMessage;
import jp.brisalor.cam.util.CAMUtil;

public class StartupMessage {

    final static String NEW_FEATURE = "機能追加のお知らせ";
    final static String CHANGE = "仕様変更のお知らせ";
    final static String NOTICE_FROM_CAM = "Chat&Messenger からのお知らせ";
    /**
     * Shared between the add methods and the scheduled drain in showStartupMessage.
     */
    static ArrayList messages = new ArrayList();

    public static void addNewFeatureMessage(String message) {
        messages.add(new Msg(NEW_FEATURE, message));
    }

    public static void addChangeMessage(String message) {
        messages.add(new Msg(CHANGE, message));
    }

    public static void addNoticeMessage(String message) {
        messages.add(new Msg(NOTICE_FROM_CAM, message));
    }

    /** お知らせをすぐに表示する（起動時メッセージの列には入れない） */
    public static void showNoticeMessage(String message) {
        final Msg msg = new Msg(NOTICE_FROM_CAM, message);
        RuntimeUtils.runLater(new Runnable() {
            @Override
            public void run() {
                show(msg);
            }
        });
    }

    public static void showStartupMessage(int delaySec) {

        RuntimeUtils.runLater(new Runnable() {
            @Override
            public void run() {
                Iterator it = messages.iterator();
                while (it.hasNext()) {
                    show((Msg) it.next());
                }
                // Cleared after the pass, so a second showStartupMessage shows only entries added
                // since.
                messages.clear();
            }
        }, delaySec);
    }

    private static void show(Msg msg) {
        Message message = CAMUtil.createRecvMessage(msg.msg);
        RecvMessage.recv(message);
        // The balloon text is a newline followed by the title, and the balloon is tied to the
        // created message's id.
        BalloonView.showMsgBallon("お知らせ", "\n" + msg.title, message.getMsgID());
    }

    static class Msg {
        String title;
        String msg;

        public Msg(String title, String msg) {
            this.title = title;
            // Newlines become HTML breaks, so "a\nb" is stored as "a<br>b".
            this.msg = msg.replace("\n", "<br>");
        }
    }

}
