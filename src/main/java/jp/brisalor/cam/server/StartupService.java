/*
 * Runs the application's startup sequence once a caller invokes startCAM. It loads the user list,
 * opens the messenger, announces presence, switches to server mode when configured, loads remote
 * settings, broadcasts locally and registers a shutdown hook, then runs the inherited cleanup,
 * logging and version steps. After a pause it queues first-run and setup notices, marks startup
 * complete, starts the refresh thread, saves the user list, starts offline sending and shows the
 * queued messages. Any failure stops the sequence at that step.
 */
package jp.brisalor.cam.server;

import app.common.ErrorHandler;
import app.util.RuntimeUtils;

import java.awt.event.ActionEvent;
import java.io.File;

import jp.brisalor.cam.RefreshThread;
import jp.brisalor.cam.ShutdownHook;
import jp.brisalor.cam.Startup;
import jp.brisalor.cam.StartupMessage;
import jp.brisalor.cam.boot.Service;
import jp.brisalor.cam.config.AdminUserList;
import jp.brisalor.cam.config.RemoteProperties;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.OfflineSend;
import jp.brisalor.cam.ui.swing.actions.filemenu.CreateShortCutAction;
import jp.brisalor.cam.ui.swing.calendar.ConferenceRoomReserveDelegate;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.CAMUtil;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * Relies on the inherited static isStartingCompleted flag and the inherited config object from
 * Startup.
 */
public class StartupService extends Startup {

    /**
     * メイン起動
     */
    public static void startCAM() {
        // The whole sequence runs on the calling thread, so this call blocks for at least seven
        // seconds (3000 ms plus 4000 ms of sleeps) plus the work itself.
        StartupService startup = new StartupService();
        startup.initService();
    }

    /**
     * 初期化
     */
    private void initService() {
        // Any Throwable ends the sequence at that step, so isStartingCompleted stays unset and the
        // refresh thread is not started.
        try {
            // ユーザリストを読み込む
            UserManager.load();
            
            //ファイヤーウォール設定
            if(Application.getMainWindow().isStartFirstTime()) CAMUtil.addFirewallRule();
        
            // 初期化処理
            boolean ok = IPMessenger.begin();

            // Registration is sent only when begin reports success; the steps after it run either
            // way.
            if (ok) {
                // ログイン通知
                IPMessenger.sendRegister();
            }
            
            //入室管理サーバ起動する場合
            startServerMode();

            // リモート設定読み込み
            RemoteProperties.load();

            // ローカルブロードキャスト送信
            IPMessenger.sendLocalBroadcastPacket();

            // シャットダウンフック
            Runtime.getRuntime().addShutdownHook(new ShutdownHook("ShutdownHook"));

            // テンポラリファイル削除
            delTempFile();

            // システムログ出力
            camSyslog();

            // 今回のバージョンを保存
            saveVersion();

            // Waits three seconds before queuing notices; with the later four-second wait, saving
            // the user list starts at least seven seconds in.
            Thread.sleep(3000);
            // CAMServerのお知らせ
            noticeCAMServer();
            // 管理者のお知らせ
            noticeAdmin();
            // エラー通知設定のお知らせ
            noticeErrorReport();
            // スタートアップフォルダ
            noticeStartupFile();

            // 起動が完了した。
            Startup.isStartingCompleted = true;

            // リフレッシュスレッドを開始する
            (new RefreshThread()).start();
            
            // Runs after startup is marked complete and the refresh thread is running, so the
            // saved user list reflects that state.
            Thread.sleep(4000);
            // ユーザーリストの状態を保存する
            UserManager.save();
            //オフライン送信開始
            OfflineSend.startOfflineSend();

            //サーバ接続用パスワード復号化チェック
            testDecrypt();

            //起動時メッセージ表示
            StartupMessage.showStartupMessage(0);
        } catch (Throwable e) {
            // The error goes to ErrorHandler.dispose and is not rethrown, so startCAM returns
            // normally.
            ErrorHandler.dispose(e);
        }
    }
    
    /**
     * 入室管理サーバ起動
     */
    protected void startServerMode() {
    	// Only in server mode: turns off the version check and memory release options and starts
    	// the scheduler.
    	if(RuntimeUtil.isRunningServerMode()) {
    		config.setConfirmVersion(false); //起動時バージョンチェック表示無効
    		config.setReleaseMemoryWhenTray(false); // タスクトレイ格納時のメモリ解放無効
    		CAMServer.startScheduler(); //バッチスケジューラ起動
    		
    		//クラス初期化
    		ConferenceRoomReserveDelegate.class.getName();
    	}
    	
    }
    

    /**
     * CAMServerの通知
     */
    private void noticeCAMServer() {
        // サービス起動の場合
        if (RuntimeUtil.isWinServiceMode())
            return;
        // 初めての場合のみ
        if (!Application.getMainWindow().isStartFirstTime())
            return;

        // Queued for later display rather than shown now, only on first start and never in Windows
        // service mode.
        StringBuffer sb = new StringBuffer();
        sb.append("CAMServer を安定稼働させるため、[CAMServer 導入方法] をご覧ください\n");
        sb.append("http://docs.example/blog-entry-126.html");
        StartupMessage.addNoticeMessage(sb.toString());
    }

    /**
     * エラー通知設定のお知らせ（初回起動時、エラー情報を送信する設定の場合）
     */
    private void noticeErrorReport() {
        // Skipped in service mode or when error sending is off; otherwise shown only on first
        // start.
        if (RuntimeUtil.isWinServiceMode() || !ErrorHandler.isSendError)
            return;
        if (!Application.getMainWindow().isStartFirstTime())
            return;
        StartupMessage.addNoticeMessage("品質改善のため、エラーが発生した場合はエラー情報を自動で送信します。");
    }

    /**
     * スタートアップフォルダのお知らせ
     */
    private void noticeStartupFile() {
        // No shortcut prompt when Service.existServiceWithSc reports an existing service.
        if (Service.existServiceWithSc())
            return;

        // Asks only on Windows while the shortcut file is missing, so after creation the prompt
        // does not return.
        if (RuntimeUtils.isWindows() && !new File(CreateShortCutAction.getShortCutPath()).exists()) {
            boolean ret =
                MsgDialog.showOptionNotConfirm(
                    Main.getInstance(),
                    "cam.confirmShortCut",
                    "スタートアップフォルダにショートカットを作成しますか？",
                    "スタートアップフォルダにショートカットを作成する事で、\n"
                        + "Windowsと同時に CAMServer を起動させる事ができます。\n"
                        + "※Windowsサービスとして利用予定の場合は、\n"
                        + "サービスの自動起動と重複するため「いいえ」を選択してください。\n\n"
                        + "作成してよろしいですか？\n\n");
            // On yes, runs the shortcut action silently with a synthetic event, then shows a
            // notice immediately instead of queuing it.
            if (ret) {
                CreateShortCutAction action = new CreateShortCutAction();
                action.setSilent(true);
                action.actionPerformed(new ActionEvent(Main.getInstance(), 0, "CreateShortCut"));

                StartupMessage.showNoticeMessage(
                    "スタートアップフォルダにショートカットを作成しました\n" + CreateShortCutAction.getShortCutDir());
            }
        }
    }

    /**
     * 管理者のお知らせ
     */
    private void noticeAdmin() {
        // サービス起動の場合
        if (RuntimeUtil.isWinServiceMode())
            return;

        // An empty admin list queues a notice; the text uses <br>, so the notice display is
        // expected to render HTML.
        AdminUserList adminUserList = (AdminUserList) XMLPersistence.load(AdminUserList.class, true);

        if (adminUserList.isEmpty()) {
            StringBuffer sb = new StringBuffer("[管理]メニュー→[管理者の登録]で CAMServer の管理者を登録してください。<br>");
            sb.append("管理者を登録する事で、ライセンス期限切れなどでサービスが停止する前に<br>事前に通知します。");
            StartupMessage.addNoticeMessage(sb.toString());
        }
    }

}
