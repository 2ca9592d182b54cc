/*
 * Runs the client's startup sequence on a background thread once the main window exists. The
 * sequence loads settings, handles first-run and upgrade work, brings up messaging, restores
 * optional panels and starts the helper threads. The order of `run` matters in several places. The
 * version file is read before first-run handling and rewritten only after the upgrade check.
 * Messaging is started before anything that registers with or broadcasts to other users. Static
 * fields record startup completion and firewall success for other classes. Remote properties drive
 * both the delayed update notice, run through `ScheduleMgr`, and the one-time information notices.
 */
package jp.brisalor.cam;

import app.common.AppLogger;
import app.common.ErrorHandler;
import app.timer.ScheduleMgr;
import app.timer.Scheduler;
import app.util.CollectionsUtil;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.ExtendedProperties;
import app.util.FileSearch;
import app.util.HttpClient;
import app.util.IOUtil;
import app.util.ObjectProperties;
import app.util.OfficeUtil;
import app.util.ProcessUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Random;
import java.util.logging.Logger;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.BalloonConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CAMProperties;
import jp.brisalor.cam.config.MemoList;
import jp.brisalor.cam.config.RemoteProperties;
import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.AutoDownloader;
import jp.brisalor.cam.ipmsg.IPMCipher;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.SyncChatRoom;
import jp.brisalor.cam.server.CAMServer;
import jp.brisalor.cam.server.FunctionDef;
import jp.brisalor.cam.ui.swing.Fusen;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.OfflineSend;
import jp.brisalor.cam.ui.swing.RecvMessage;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.StartupSettingPanel;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.actions.help.FriendInvite;
import jp.brisalor.cam.ui.swing.calendar.ConferenceRoomReserveDelegate;
import jp.brisalor.cam.ui.swing.calendar.NotifyScheduleDelegate;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.dialog.ApplicationConfigDialog;
import jp.brisalor.cam.ui.swing.dialog.ObserveStateDialog;
import jp.brisalor.cam.ui.swing.tree.JTreeCommon;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;
import jp.brisalor.cam.ui.swing.util.AutoAbsenceMonitor;
import jp.brisalor.cam.ui.swing.util.HotKeyUtil;
import jp.brisalor.cam.ui.swing.util.SelectUserRefresh;
import jp.brisalor.cam.ui.swing.util.TaskTrayUtil;
import jp.brisalor.cam.util.AutoVerUp;
import jp.brisalor.cam.util.CAMUtil;
import jp.brisalor.cam.util.Encrypt;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.util.URLOpenStream;
import jp.brisalor.cam.util.pr.PR;
import jp.brisalor.cam.util.tail.IFrame;
import jp.brisalor.cam.util.tail.TailAction;

/**
 * A thread subclass whose `run` performs the whole startup. Its static initializer loads the
 * office libraries as soon as the class is initialized.
 */
public class Startup extends Thread{
	
	/**
	 * Set to true only after messaging, helper threads and the window title are in place. It stays
	 * false if any step before that throws, because the outer catch in `run` ends the sequence.
	 */
	public static boolean isStartingCompleted = false;        
	
	/**
	 * The shared application settings singleton, read and changed throughout startup.
	 */
	protected static ApplicationConfig config = ApplicationConfig.getInstance();
	
	/**
	 * Set to true by `addFirewallRule` only when the netsh command output ends with "OK". It is
	 * otherwise left false.
	 */
	public static boolean okFirewallRule;
	
    /**
     * Starts the startup thread and returns at once. In debug mode it also schedules, with delay
     * argument 3, an endless loop that refreshes the main window title every second.
     */
    public static void startCAM() {
    	final Startup startup = new Startup();
    	startup.start();
		if(RuntimeUtil.isDebugMode()){
			RuntimeUtils.runLater(new Runnable() {
				public void run(){
					while(true){
						RuntimeUtils.sleepSec(1);
						startup.changeTitle();
					}
				}
			}, 3);
		}
    }

    
	/**
	 * Each step runs in a fixed order, and the outer catch hands any exception to `ErrorHandler`.
	 * Such an exception skips every later step, including setting `isStartingCompleted`.
	 */
	public void run(){
		try {
			
			RuntimeUtils.sleep(500);
			
	        this.setWebStartConfig();
	        
	        //merge user config
	        this.loadUserDefaultAppConfig();
			
			// `Main` must exist before `doVerUPTask`, because the version file path comes from
			// `Main`'s config path. `doVerUPTask` sets the first-run flag that `startFirstTime`
			// reads next.
			Main main = Main.getInstance();
			this.doVerUPTask();
			
			startFirstTime();
			
			main.startAfter();
			
			camSyslog();
	        
			UncaughtHandler.initialize();
			
			// The lock is taken before `IPMessenger.begin`. `ok` records whether messaging
			// started, and it later gates auto-absence, registration and the chat room sync.
			StartLock.getInstance().lock();
			boolean ok = IPMessenger.begin();
			UserManager.load();
			UIItemMgr.initMenssengerUserTab(false);
			
			JTreeCommon.sortChildren();
			
			if(ok){
		        //start auto absence mode
		        AutoAbsenceMonitor.startIfAutoAbsenceOnStart();
		        IPMessenger.sendRegister();
			}
	
            RuntimeUtils.sleep(1000);
	     	main.repaint();
	                	    
	    	config.createUserPhotoData();
	    	BalloonConfig.getInstance();

	    	//calendar
	    	if(SaveWindow.getLocation().isAddCalendar()){
				NotifyScheduleDelegate.startTimer();
	    	}
	    	
	    	IPMessenger.sendLocalBroadcastPacket();
	    	
	    	// Memos are loaded only when the memo pane is enabled, the memo file exists and the
	    	// loaded list is not empty. Short-circuit evaluation means the file is never parsed
	    	// when it is absent.
	    	if(SaveWindow.getLocation().isAddFusen() && 
	    			new File(XMLPersistence.getPath(MemoList.class)).exists() &&
	    			!((MemoList)XMLPersistence.load(MemoList.class)).isEmpty()){
	    	    SwingUtilities.invokeLater(new Runnable() {
	    	        public void run() {
	    				Fusen.load();
	    	        }
	    	    });
	    		// A throwaway `JWindow` is shown and disposed around `Fusen.allVisible(false)`,
	    		// which hides every memo window.
	    		JWindow w = new JWindow();
				w.setVisible(true);
				Fusen.allVisible(false);
				w.setVisible(false);
				w.dispose();
	    	}else if(StringUtil.isExist(config.getFusenToFrontHotkey())){
	    		Fusen.class.getName();
	    	}
	    	
	    	// setup shutdown hook
			Runtime.getRuntime().addShutdownHook(new ShutdownHook("ShutdownHook"));
			
			//clean-up temporary file
			delTempFile();
			
			//collapse window into the tray
			if(ApplicationConfig.getInstance().isStartAndStoredAwayTray()){
				// Collapsing to the tray is skipped on a first start, so the welcome content stays
				// visible. Otherwise the main window is shown and then closed through
				// `applicationClosing`, on the event thread.
				if(Application.getMainWindow().isStartFirstTime() == false){
		    	    SwingUtilities.invokeLater(new Runnable() {
		    	        public void run() {
		    	        	Main.getInstance().setVisible(true);
		    	        	Main.getInstance().applicationClosing(null);
		    	        }
		    	    });
				}
			}
			
			//wait initialize of network process
			Thread.sleep(4000);
			
	        // Runs after the four-second network wait because it reads remote properties.
	        cofirmVersion();
			
			//save version
			saveVersion(); 
	        
	        //auto absence
	        AutoAbsenceMonitor.startMonitor();
			
			//RefreshThread
			RefreshThread t = new RefreshThread();
			t.start();
			
			SleepWatchThread sleepWatchThread = new SleepWatchThread();
			sleepWatchThread.start();
			
			// The half-hour thread is started only outside server mode.
			if(RuntimeUtil.isRunningServerMode() == false){
				new HalfHourThread().start();
			}

			setLimitFileTrans();
			
			changeTitle();
			
			ObserveStateDialog.showBallonObservedUserForLaunch();
			
			// Set before the user list is saved and offline sends start.
			isStartingCompleted = true;

			UserManager.save();
			
			OfflineSend.startOfflineSend();
			
			// PR display starts only when premium features are not available.
			if(RuntimeUtil.isPremiumAvailable() == false){
				PR.start();
			}
			
			//check that the key pair can encrypt and decrypt
			this.testDecrypt();
			
			//download missing libraries
			downloadLib();
			
			try{
				// Hot keys are registered only when the keymaster provider class can be loaded. A
				// missing class throws, goes to `ErrorHandler`, and startup continues without hot
				// keys.
				Class.forName("com.tulskiy.keymaster.common.Provider");
				HotKeyUtil.addHotKey();
			}catch(Exception e){
				ErrorHandler.dispose(e);
			}
			
			this.noticeInfo();
			
        	// Shows the notices that earlier steps queued through `StartupMessage`.
        	StartupMessage.showStartupMessage(5);
	        
	        CheckKPIThread.startForKPI(false, 20);
	        
	        noticeJREVersion180_20();
	        
	        convertUserNameAlphabet();
			
	        // The two-second pause is followed by reordering the user tree so members of the
	        // user's own group come first.
	        Thread.sleep(2000);
	    	raisePriorityIfSameGroup();
			if(SaveWindow.getLocation().isDisplayGroupUnit()){
				JTreeMsgr.expandMyGroupUnit();
			}
			
			RuntimeUtils.sleepSec(10);
			
			//chat
			if(ok){
				if(SaveWindow.getLocation().isAddChat()){
					LoggerMan.getLogger().info("getChatRoomNameList");
					
					SyncChatRoom.getChatRoomNameList();
				}
			}
	        

			// Premium trial users are never prompted. For everyone else, the prompt appears when
			// no photo file exists for the current user id. A true answer opens the user
			// information tab of the settings dialog.
			if(RuntimeUtil.isPremiumTrialUser() == false){
				if(Main.getInstance().getUserPhotoFile(RuntimeUtil.getUserId()).exists() == false){
					boolean ret = MsgDialog.showOptionNotConfirm(Main.getInstance(), "cam.confirmUserPhotoFile", "", "メッセージ視認性向上のため [アプリケーション環境設定] - [ユーザ情報] で\n自分の写真やアバターの登録を推奨します。\n\n尚、既に設定していた場合も v3.00 以降のバージョンで再設定すると\n綺麗な画質で表示できます。");
					if(ret == true){
						ApplicationConfigDialog.showTab(ApplicationConfigDialog.USER_INFO_TAB_NAME);
					}
				}
			}

			LoggerMan.getLogger().info("Startup end");
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
        
	}
	
	/**
	 * Fills in an alphabet form of each user name, built from `toString()`. This runs only when
	 * `CAMUtil` enables the conversion. Users that already have a non-empty alphabet name are left
	 * unchanged.
	 */
	private void convertUserNameAlphabet() {
		if(CAMUtil.enableConvAlphabet() == false){
			return;
		}
		
		for(User u : UserManager.getAllUsers()){
			if(StringUtil.isExist(u._getUserNameAlphabet()) == false){
				String alphabet = CAMUtil.convertAlphabet(u.toString());
				u._setUserNameAlphabet(alphabet);
			}
		}
	}


	/**
	 * Raises the priority of every other member of the current user's group, skipping the user's
	 * own entry. It then re-sorts the messenger tree on the event thread. Selection is marked
	 * before the sort and reapplied after the refresh, so selected users stay selected. The method
	 * does nothing in debug mode.
	 */
	private void raisePriorityIfSameGroup() {
		if(RuntimeUtil.isDebugMode()){
			return;
		}
		
		try{
			ArrayList userids = UserManager.findUseridList(UserManager.currentUser().getGroup());
			ArrayList users = UserManager.convertUsers(userids);
			Iterator itr = users.iterator();
			while(itr.hasNext()){
				User user = (User)itr.next();
				if(user.isOneself()){
					continue;
				}
				user.raisePriority();
			}
		    SwingUtilities.invokeLater(new Runnable() {
		        public void run() {
		    		SelectUserRefresh.mark();
					JTreeMsgr.msgrNode.sortChildren();
					JTreeMsgr.doRefreshNode();
					SelectUserRefresh.doSelectPaths();	
					LoggerMan.getLogger().config("raisePriorityIfSameGroup sortChildren");
		        }
		    });
		}catch(Exception e){
			ErrorHandler.dispose(e);
		}
	}


	/**
	 * Merges a one-shot settings file, named as the config path plus ".userconf", into the current
	 * settings. The file is deleted before its values are copied, so it applies at most once even
	 * if a copy step throws. Only the listed server-address, balloon, version-check, taskbar and
	 * tray-icon settings are taken.
	 */
	private void loadUserDefaultAppConfig() {
        String configPath = XMLPersistence.getPath(ApplicationConfig.class) + ".userconf";
		ApplicationConfig user_config = (ApplicationConfig)XMLPersistence.load(ApplicationConfig.class, false, configPath);
		// Both checks are needed. The file must exist and the load must have produced a settings
		// object.
		if(new File(configPath).exists() && user_config != null){
			try{
				new File(configPath).delete();
				
				config.setServerAddress(user_config.getServerAddress());
				config.setBalloonSealedView(user_config.isBalloonSealedView());
				config.setBalloonUserIndication(user_config.isBalloonUserIndication());
				config.setBalloonSealedView(user_config.isBalloonSealedView());
				config.setConfirmDetailVersion(user_config.isConfirmDetailVersion());
				config.setRemoveTaskBarByWindowClose(user_config.isRemoveTaskBarByWindowClose());
				config.setTrayIconLight(user_config.isTrayIconLight());

			}catch(Exception e){
				ErrorHandler.dispose(e);
			}
		}
	}


	/**
	 * Re-reads the title from `Main.getAppTitle()` and applies it. The debug loop in `startCAM`
	 * calls this every second.
	 */
	private void changeTitle() {
		String title = Main.getAppTitle();
		Main.getInstance().setTitle(title);
	}

	
	/**
	 * In server mode, turns off both version confirmations and releasing memory in the tray, then
	 * starts the `CAMServer` scheduler.
	 */
	protected void startServerMode(){
		if(RuntimeUtil.isRunningServerMode()){
			config.setConfirmVersion(false);
			config.setConfirmDetailVersion(false);
			config.setReleaseMemoryWhenTray(false);
			//scheduler start
			CAMServer.startScheduler();
			//load conference room reserve class
			ConferenceRoomReserveDelegate.class.getName();
		}
	}

	/**
	 * A `FileNotFoundException` while writing is reported through `RuntimeUtil.showNoAdmin`. Other
	 * I/O errors go to `ErrorHandler`.
	 */
	protected void saveVersion(){
		try {
			IOUtil.writeFileLine(getVersionPath(), ApplicationConfig.version);
		} catch (FileNotFoundException e1) {
			RuntimeUtil.showNoAdmin();
		} catch (IOException e1) {
			ErrorHandler.dispose(e1);
		}
    }
	
	private String getVersionPath(){
		return Main.getInstance().getConfigPath() + File.separator + "version";
	}
	
	/**
	 * Compares the stored version line with the running version to choose an upgrade or a first
	 * run. Versions are compared as plain strings. For example, stored "2.55.00" against "2.60.00"
	 * compares negative, so it counts as a new version.
	 */
	private void doVerUPTask() {
		try {
			String line = "";
			boolean read = false;
			// A missing version file is expected on a first run. It leaves `read` false instead of
			// failing.
			try {
				IOUtil io = new IOUtil();
				line = io.readFileLine(getVersionPath());
				io.destroy();
				read = true;
			} catch (FileNotFoundException e) {
				
			}
			
			// Three cases count as a new version: the file could not be read, its line is empty,
			// or the stored version sorts before the running one. An equal or later stored version
			// skips all of this.
			if(read == false || StringUtil.isExist(line) == false || line.compareTo(ApplicationConfig.version) < 0){ //NEW VERSION
				//server address confirm
				config.getBroadcastAddressSet().addAll(RuntimeUtil.getBroadcastAddress()); 
				
				// A readable, non-empty old version means an upgrade. Anything else is treated as
				// a first run, which sets the first-run flag and tries to add the firewall rule.
				if(read && StringUtil.isExist(line)){ //VERUP
					verupTask(line);
				} else { //FIRST TIME
					Application.getMainWindow().setStartFirstTime(true);
					addFirewallRule();
				}
			}
		} catch (IOException e) {
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * `nowversion` is the previously installed version. Every threshold is tested separately, so
	 * one upgrade can queue several feature notices. For example, from "2.55.05", the "2.55.05"
	 * check compares equal and is skipped. The "2.55.06" and later checks all queue their
	 * messages. Notices are added in the order the checks appear.
	 */
	private void verupTask(String nowversion){
		//NEW VERSION
		noticeVerUp();
		noticeJREVersion();
		//remote URL request for confirm version up
		config.setConfirmVersion(true);
		WindowLocation location = SaveWindow.getLocation();
		location.setAddBrowserToolBar(false);
		SaveWindow.saveWindowLocation();
		
		if(nowversion.compareTo("2.50.46") < 0){
			StartupSettingPanel.showSetting();
		}

		if(nowversion.compareTo("2.52.07") < 0){
			copySyslib();
		}
		if(nowversion.compareTo("2.55.00") < 0){
			StartupMessage.addNewFeatureMessage("メッセージをスレッド表示にするかをオプションで\n選択出来るようになりました。\nメッセージペイン → 右クリックでメニュー表示 → メッセージスレッド表示\nのオンオフで好みに切り替えてください。\n※タブ毎に指定可能ですです。");
		}
		if(nowversion.compareTo("2.55.05") < 0){
			StartupMessage.addNewFeatureMessage("Alt + UP or Alt + DOWN キーでメッセージペイン内のスクロールを\n上下移動出来るようになりました。\n※連続して押下すると移動量が加速します。");
		}
		if(nowversion.compareTo("2.55.06") < 0){
			StartupMessage.addNewFeatureMessage("ログ検索、ユーザ検索などの検索Boxで、キーワードを\nスペースで区切るとAND検索が可能になりました。");
		}
		
		if(nowversion.compareTo("2.60.00") < 0){
			StartupMessage.addNewFeatureMessage("入力エリアへ @ を入力すると、効率良いユーザ検索が可能\nバージョンアップ後、一度 Chat&Messenger を再起動すると、\nひらがな・漢字の任意の名前をアルファベットのままタイプして検索できます。");
			StartupMessage.addNewFeatureMessage("チャットルームでユーザを選択するとメンション機能としてルーム内に通知します。\nメンションを受けたユーザはバルーンの表示時間が、無期限になります。\n\n※ 2.60.00 以降、チャットルーム新規作成時のバルーン表示時間はデフォルト 5秒\nになりますので、任意のユーザに伝えたい場合はメンション機能として送信してください。\n※ 既存のチャットルームの表示時間も短くし、メンション機能を活用してください。");
		}
		
		if(nowversion.compareTo("2.60.03") < 0){
			StartupMessage.addNewFeatureMessage("CAMServer v2.60.03 以降では、転送したメッセージを「メッセージの保管」\nダイアログで確認でき、宛先ユーザに送信前であれば削除する事ができます。");
		}
		
		if(nowversion.compareTo("2.61.00") < 0){
			StartupMessage.addNewFeatureMessage("チャットで送信した場合もメッセージ上の「Info」アイコンをクリックすると、\n送信・開封時刻、ローカル保管ステータスが正確に把握出来るようになりました。\n※【推奨】 CAMServer転送メッセージのステータスは、\nCAMServer v2.61.00 以上の場合確認できます。");
			StartupMessage.addChangeMessage("CAMServer からの転送メッセージを余計に通知したり、ログには記録しないようにしました。\nステータスは全て「Info」アイコンを参照してください。");
			StartupMessage.addNoticeMessage("ユーザ別タブ機能でいくつか挙動を改善しています。");
		}
        
        //verUP 2.62.00
        if(nowversion.compareTo("2.62.00") < 0){
			StartupMessage.addNewFeatureMessage("メッセージのスレッド表示を強化しました。\nどのメッセージに対してのスレッド表示か分かるようアイコンが表示されます。\nまたメッセージ送受信アイコンをクリックする事でスレッドを切り替える事や解除する事もできます。");
			StartupMessage.addChangeMessage("転送アイコンは「その他」へ移動しました。");
		}

        //version 3.01.01
        if(nowversion.compareTo("3.01.01") < 0){
			StartupMessage.addNewFeatureMessage("メッセージヘッダーアイコンをよりSmartに刷新しました。\nアイコンは全員が受信完了、開封完了で緑に変化します。\n");
			StartupMessage.addNewFeatureMessage("CAMServer v3.01.02では、オフライン転送時のメッセージスレッド表示も\n整合性がある状態で受信可能になりました。\n尚、CAMServer を利用しない場合、オフライン転送時のメッセージ受信順序は\n確実ではありません。");
		}
        
        //verup 3.00.00
        if(nowversion.compareTo("3.00.00") < 0){
			StartupMessage.addNewFeatureMessage("ユーザ情報で設定した画像が、ユーザ一覧などで\nアイコン化され表示されるようになりました。\n他のユーザの視認性向上のためにも [アプリケーション環境設定] - [ユーザ情報] で、\n自分の写真やアバターの登録を推奨します。\n\n尚、既に設定していた場合も v3.00.00 以降のバージョンで再設定すると\n綺麗な画質で表示できます。");
		}
        
        // The JRE update notice applies only to bundled-JRE installs running below Java 1.8.0.
        if(RuntimeUtil.isJreBundle()){
	        if(RuntimeUtils.isJava180Above() == false){
	        	StartupMessage.addNoticeMessage("ご利用の環境はJREバンドル版で、JRE バージョンは " + System.getProperty("java.version") + " です。\n" +
	        			"Chat&Messenger の v3.00 以降 JRE を最新の 1.8.0 系に更新しましたので、\n" +
	        			"下記より Chat&Messenger を最インストールし JRE も更新してください。\n" +
	        			"(タイミングの良い時に更新する程度で推奨)\n\n" +
	        			"http://product-site.example/" + "blog-entry-4.html#jrebundle");
	        }
        }
        
        // The friend invite is scheduled through `runLater` with delay argument 15, after the
        // upgrade notices are queued.
        RuntimeUtils.runLater(new Runnable(){
			public void run(){
				FriendInvite.executeInvite();
			}
        }, 15);
        
    }
	
	/**
	 * Deletes leftovers in several places: temp jars and tmp files in the system temp directory,
	 * and txt, xml and encryptcam files in the work path. It also removes auto-download entries,
	 * dated save-pane folders, and user photo PNGs whose names contain "@". Finally it deletes the
	 * cam or camserver zip and the received-message log temp path. The numeric arguments are
	 * passed to `FileSearch` unchanged.
	 */
	protected void delTempFile() {
		Logger logger = Logger.getLogger(Startup.class.getName());
        FileSearch search = new FileSearch();
        File[] files = search.listFiles(System.getProperty("java.io.tmpdir"),"temp[0-9]+\\.(jar|tmp)",2,false,-5);
        File file = null;
        for(int i=0;i<files.length;i++){
            file = files[i];
            // Failed deletes are ignored silently; only successful ones are logged.
            if (file.delete()) {
            	logger.config(file.getAbsolutePath() + "を削除しました。");
            }
        }
        
        search.clear();
        files = search.listFiles(Main.getInstance().getWorkPath(),".*\\.(txt|xml|encryptcam)",2,false,-30);
        file = null;
        for(int i=0;i<files.length;i++){
            file = files[i];
            if (file.delete()) {
            	logger.config(file.getAbsolutePath() + "を削除しました。");
            }
        }        
        
        try{
	        search.clear();
	        // Only names that start with "auto_" are removed, which repeats the regex as a direct
	        // check before `IOUtil.delete`.
	        files = search.listFiles(AutoDownloader.AUTO_DIR,"auto_.*",3,true,-20);
	        file = null;
	        for(int i=0;i<files.length;i++){
	            file = files[i];
	            if(file.getName().startsWith("auto_")) {
	            	IOUtil.delete(file.getAbsolutePath());
	            }
	        }  
        }catch(IllegalArgumentException e){
	    }
        
        try{
	        search.clear();
	        files = search.listFiles(Main.getInstance().getSavePanePath(),"2[0-9]+",3,false,-15);
	        file = null;
	        for(int i=0;i<files.length;i++){
	            file = files[i];
	            // A name qualifies only if it starts with "2", is exactly eight characters long
	            // and is all digits. "21234567" is deleted, while "2123456" or "2abc5678" are
	            // kept.
	            if(file.getName().startsWith("2") && file.getName().length() == 8 && StringUtil.isNumber(file.getName())) {
	            	IOUtil.delete(file.getAbsolutePath());
	            }
	        }
        }catch(IllegalArgumentException e){
	    }
        
        try{
	        search.clear();
	        files = search.listFiles(Main.getInstance().getUserPhotoPath(),".*.png",2,false,-2);
	        file = null;
	        for(int i=0;i<files.length;i++){
	            file = files[i];
	            if(file.getName().contains("@")) {
	            	IOUtil.delete(file.getAbsolutePath());
	            }
	        }        
        }catch(IllegalArgumentException e){
        }
        
        // The zip name is relative, so it is resolved against the process's current directory.
        String zipName = "cam.zip";
        if(RuntimeUtil.isRunningServerMode()){
        	zipName = "camserver.zip";
        }
        new File(zipName).delete();
        
		IOUtil.delete(Main.getInstance().getRmsgLogTempPath());
	}

	
	/**
	 * Does nothing unless the first-run flag is set. Otherwise it shows the startup settings, then
	 * delivers an HTML welcome message as a received message. The text differs between server mode
	 * and client mode.
	 */
	public static void startFirstTime() {
        boolean startFirst = Application.getMainWindow().isStartFirstTime();
        if(startFirst == false){
        	return;
        }
        
        //show the startup setting dialog
        StartupSettingPanel.showSetting();
        
        StringBuffer sb = new StringBuffer();
        if(RuntimeUtil.isRunningServerMode()){
	        sb.append("　この度は『CAMServer " + ApplicationConfig.version + "』をご利用頂きありがとうございます。");
	        sb.append("<br>　");
	        sb.append("<br>　CAMServer はシェアウェアとなります。");
	        sb.append("<br>　試用期間中（60日間）は無料ですが、継続して");
	        sb.append("<br>　ご使用いただく場合はライセンスのご購入が必要となります。");
	        sb.append("<br>　CAMServerのライセンスについては以下のページで確認してください。");
	        sb.append("<br>　　<b>http://product-site.example/blog-entry-106.html#license</b>");
        }else{
	        sb.append("　この度は Chat&Messenger " + ApplicationConfig.version + " をご利用頂きありがとうございます。");
	        sb.append("<br>　Chat&Messenger の情報については以下のページで確認できます。");
	        sb.append("<br>　　<b>http://product-site.example/</b>");
	        sb.append("<br>　");
	        sb.append("<br>　<u>◆確認してください</u>");
	        sb.append("<br>　・Chat&Messenger のインストール場所は、");
	        sb.append("<br>　　[ファイル] → [作業フォルダを開く] で確認できます。");
	        sb.append("<br>　・最初に、起動及び初期設定方法 / メッセンジャー機能に目を通せば、");
	        sb.append("<br>　　基本的な使い方が分かります。");
	        sb.append("<br>　　<b>http://product-site.example/blog-entry-12.html</b>");
	        sb.append("<br>　　<b>http://product-site.example/blog-entry-14.html</b>");
        }
        sb.append("<br>　");
        sb.append("<br>　Chat&Messenger はよりよいサービスをご提供していくために、");
        sb.append("<br>　皆様からのご意見・ご要望を募集しております。");
        sb.append("<br>　今後ともよろしくお願い致します。");
        Message message = createMessage(sb.toString());
        // If delivering the message throws, an info dialog is shown and the method returns early.
        // This skips the JRE and install-location notices.
        try{
            RecvMessage.recv(message);
        }catch(Exception e){
        	MsgDialog.showInfoMessage("ご利用の端末では、正しく日本語を表示できません。\nJREのインストールが必要です。\n\nJREのインストールは以下ご覧ください。\nhttp://product-site.example/blog-entry-25.html");
            return;
        }
        noticeJREVersion();
        noticeProgramFiles();
    }

	
	/**
	 * Windows only. On XP it uses the older "netsh firewall add allowedprogram" form. Later
	 * Windows uses an advfirewall inbound allow rule for the private and domain profiles, with
	 * edge traversal enabled. The executable is cam.exe, or camserver.exe in server mode, under
	 * the install path.
	 */
	protected void addFirewallRule() {
		if(RuntimeUtils.isWindows() == false){
			return;
		}
		String exe = "cam.exe";
		if(RuntimeUtil.isRunningServerMode()){
			exe = "camserver.exe";
		}
		String path = Main.getInstance().installPath + File.separator + exe;
	    try{  
	      LoggerMan.getLogger().config(System.getProperty("os.name"));
	      String cmd = "netsh firewall add allowedprogram program=\"" + path + "\" name=\"" + StringUtil.replace(exe, ".exe", "") + "\" mode=ENABLE";
	      if(RuntimeUtils.isWindowsXP() == false){
	    		cmd = "netsh advfirewall firewall add rule name=\"" + exe +"\" profile=private,domain dir=in action=allow program=\"" + path + "\" enable=yes edge=yes";
	      }
		  String[] outputLines = ProcessUtil.readCommand(cmd);
		  // Success is judged only from the first output line. Empty output would throw here, and
		  // the catch below hands that to `ErrorHandler`.
		  String ok = outputLines[0].trim();
		  LoggerMan.getLogger().config("win fw=" + ok);
		  if(ok.endsWith("OK")){
			  LoggerMan.getLogger().info("os=" + System.getProperty("os.name"));
			  okFirewallRule = true;
		  }else{
			  LoggerMan.getLogger().info("os = " + System.getProperty("os.name"));
		  }
	    }catch(Exception e){
	    	ErrorHandler.dispose(e);
	    }
	}

	
	/**
	 * Skipped in debug mode. It shows a tray balloon and queues an HTML upgrade notice. The
	 * premium recommendation block is included only when premium is not available.
	 */
	public static void noticeVerUp() {
		if(RuntimeUtil.isDebugMode()){
			return;
		}
		
		TaskTrayUtil.createTray();
		TaskTrayUtil.displayMessage(null, "バージョンアップが完了しました！");
		StringBuffer sb = new StringBuffer();
		sb.append("Chat&Messenger " + ApplicationConfig.version + " への");
		sb.append("バージョンアップが完了しました。");
		sb.append("<br>");
		sb.append("<br>更新履歴には新機能の使い方や、バグ修正情報などが掲載");
		sb.append("<br>されていますので確認される事をお勧めします。");
		sb.append("<br><b>http://product-site.example/blog-entry-2.html</b>");
		sb.append("<br>　");
		if(RuntimeUtil.isPremiumAvailable() == false){
			sb.append("<br>【お勧め】");
			sb.append("<br>Chat&amp;Messengerをさらに有効活用するために、");
			sb.append("<br>強力なプレミアムエディションがあります。");
			sb.append("<br><b>http://product-site.example/blog-entry-121.html#premium</b>");
			sb.append("<br>　");
		}
		sb.append("<br>皆様からのご意見・ご要望も募集しております。");
		StartupMessage.addNoticeMessage(sb.toString());
	}
	
	/**
	 * Returns at once when `RuntimeUtils.isJava1622Above()` is true. Otherwise a new thread waits
	 * 80 via `sleepSec`, so startup is not delayed, and then delivers the JRE warning as a
	 * received message.
	 */
	private static void noticeJREVersion() {
		if(RuntimeUtils.isJava1622Above()){
			return;
		}
		new Thread(){
			public void run(){
				RuntimeUtils.sleepSec(80);
				
		        StringBuffer sb = new StringBuffer();
		        sb.append("<br>　ご利用の環境のJREバージョンは、「"+ System.getProperty("java.version") +"」です。");
		        sb.append("<br>　Java 1.6.0_21 以前のJREを利用の場合、");
		        sb.append("<br>　セキュリティ面で脆弱性が報告されていますので、");
		        sb.append("<br>　Java のバージョンアップを推奨します。");
		        sb.append("<br>　");
		        sb.append("<br>　<b>http://product-site.example/blog-entry-134.html</b>");
		        Message message = createMessage(sb.toString());
		        RecvMessage.recv(message);
			}
		}.start();
	}
	
	/**
	 * Shows the install-location warning only when the install path contains "Program Files" and
	 * the OS is Vista or later.
	 */
	private static void noticeProgramFiles() {
		String installPath = Main.getInstance().installPath;
		if(installPath.contains("Program Files") && RuntimeUtils.isWindowsVistaAbove()){
			MsgDialog.
			showInfoMessage(Main.getInstance(),
					"Chat&Messengerを C:\\Program Files 以下へインストールすると、\n" +
					"プレミアム機能の自動バージョンアップはご利用出来ません。\n\n"
					+ "必要な場合はインストール場所を変更してください。\n");
		}
	}
	
	/**
	 * Matches the Java version string exactly, so only "1.8.0_20" triggers the warning and
	 * "1.8.0_25" does not. The warning is delivered from a separate thread after `sleepSec(10)`.
	 */
	private void noticeJREVersion180_20() {
		String version = System.getProperty("java.version");
		if("1.8.0_20".equals(version)){
			new Thread(){
				public void run(){
					RuntimeUtils.sleepSec(10);
					
					StringBuffer sb = new StringBuffer();
					sb.append("<br>　ご利用の環境のJREバージョンは、「"+ System.getProperty("java.version") +"」です。");
					sb.append("<br>　Java 1.8.0_20 は日本語文字を入力するだけでクラッシュする");
					sb.append("<br>　問題があります。");
					sb.append("<br>　解決方法などは下記をご覧ください。");
					sb.append("<br>　");
					sb.append("<br>　<b>http://support-forum.example/?act=reply&tid=6315419</b>");
					Message message = createMessage(sb.toString());
					RecvMessage.recv(message);
				}
			}.start();

		}
	}
	
    /**
     * Skipped in server mode and on Mac. After `sleepSec(4)`, a background thread copies each
     * listed script from resources beside `ApplicationConfig` into the workspace's sys/lib folder.
     */
    private void copySyslib() {
    	if(RuntimeUtil.isRunningServerMode() ||
    			RuntimeUtils.isMac()){
    		return;
    	}
	    new Thread(){
	    	public void run(){
	    		RuntimeUtils.sleepSec(4);
	    		String[] syslib = {
	    			"CreateContextMenu.vbs", 
	    			"RunasCheck.vbs",
	    			"CreateContextMenuRegister.vbs",
	    			"CreateContextMenuUnRegister.vbs",
	    		};
	    		
	    		try{
	    			for(int i=0;i<syslib.length;i++){
	    				File f = new File(Main.getInstance().getWorkSpacePath() + "/sys/lib/" + syslib[i]);
	    				// Existing files are never overwritten. Any throwable stops the copying of
	    				// the remaining scripts and goes to `ErrorHandler`.
	    				if(f.exists() == false){
		    				InputStream is = ApplicationConfig.class.getResourceAsStream(syslib[i]);
		    				IOUtil.copyStream(is, new FileOutputStream(f));
	    				}
	    			}
	    		}catch(Throwable e){
	    			ErrorHandler.dispose(e);
	    		}
	    	}
	    }.start();
	}

	
	static{
		// Runs once, when the `Startup` class is first initialized, which is before `startCAM`
		// creates the thread.
		loadLib();
	}
	

	private static void loadLib() {
		OfficeUtil.loadLib(new File("sys/lib/office"));
	}

	private void downloadLib() {
		RuntimeUtil.downloadLib(false);
	}

	/**
	 * Runs only when encryption is enabled. It round-trips the text "test" through the current key
	 * pair. The encryptor's key string is the cipher capability in upper-case hex, then ':', then
	 * the RSA public key string.
	 */
	protected static void testDecrypt(){
		if(RuntimeUtil.isEncryptopt() == false){
			return;
		}
		try{
			StringBuffer sb = new StringBuffer();
			sb.append(Long.toString(IPMCipher.getCipherCapability(), 16).toUpperCase());
		    sb.append(':');
		    sb.append(IPMCipher.makeRSAPublicKeyString((RSAPublicKey)IPMessenger.publicKey));
			IPMCipher cipher = new IPMCipher(sb.toString());
			String encrypted = cipher.encrypt("test", "Windows-31J");
			IPMCipher.decryptMessage(encrypted, IPMessenger.privateKey, "Windows-31J");
		}catch(Exception e){
			ErrorHandler.dispose(e);
			ApplicationConfig.getInstance().setPublicKey(null);
			ApplicationConfig.getInstance().setPrivateKey(null);
			IPMessenger.createGenerateKeyPair();
			IPMessenger.sendRegister();
		}
	}
	
	

	private void addFirewallRuleEdge() {
		if(RuntimeUtils.isWindows() == false){
			return;
		}
		if(RuntimeUtils.isWindowsVistaAbove() == false){
			return;
		}
		if(RuntimeUtil.isRunningServerMode()){
			return;
		}
	    try{  
			String exe = "cam.exe";
			String text = RuntimeUtil.showFirewallRule();
			String[] lines = text.split("\n\r|\n");
			for(int i=0;i<lines.length;i++){
				String lowerLine = lines[i].trim().toLowerCase();
				if(StringUtil.isExist(lowerLine) && 
					lowerLine.indexOf("netsh") == -1 &&
					(lowerLine.indexOf("エッジ トラバーサル:                  いいえ") != -1 ||
					lowerLine.indexOf("エッジ トラバーサル:                       no") != -1)){
					String cmdEdge = "netsh advfirewall firewall set rule name=" + exe + " new edge=yes";
					String[] outputLines = ProcessUtil.readCommand(cmdEdge);
					AppLogger.debug(outputLines[0]);
					break;
				}
			}
	    }catch(Exception e){
	    	ErrorHandler.dispose(e);
	    }
	}
	
	/**
	 * Loads remote properties, applies an optional home URL, and then stops at the first failed
	 * condition. The conditions are: properties must be present, the server-side auto-update
	 * function must be allowed on servers at "2.40.01" or later, and version confirmation must be
	 * on. The chosen update version must also be noticeable and newer. If all pass, it schedules a
	 * task that queues the update notice and may start an automatic update.
	 */
	private void cofirmVersion() {
		try {
			
			RemoteProperties.load(); 
			
			String camhome = RemoteProperties.getProperty("camhome");
			if(StringUtil.isExist(camhome)){
				CAMConst.camhomeURL = camhome;
			}
			
			ExtendedProperties props = RemoteProperties.getProperties();
			if(CollectionsUtil.isExist(props) == false){
				return;
			}
			
			if(RuntimeUtil.isServerAvailable("2.40.01")){
				if(FunctionDef.availableAutoVerup() == false){
					return;
				}
			}
			
			if(config.isConfirmVersion() == false){
				return;
			}
			
			String verupVersion = this.getVerupVersion();
			
			if(AutoVerUp.notNoticeAutoVerUp(verupVersion)){
				return;
			}
			
			// Plain string comparison, so an equal or older remote version ends here. For example,
			// "3.01.01" against "3.01.01" gives 0 and returns.
			if(verupVersion.compareTo(ApplicationConfig.version) <= 0){
				return;
			}
			
			
			// The task runs later through `ScheduleMgr`. When the start was randomly delayed, it
			// reloads remote properties and re-reads the version, because they may have changed
			// meanwhile.
			Scheduler scheduler = new Scheduler(){
				protected void executeTask(){
					try{
						if(delayUpdate){
							RemoteProperties.load();
						}
						
						String noticeVersion = Startup.this.getVerupVersion();
						
						if(noticeVersion.compareTo(ApplicationConfig.version) <= 0){
							return;
						}
						
						String[] verUpSummary = RemoteProperties.getPropertyList("verUpSummary");
						Startup.this.cofirm(noticeVersion, verUpSummary);
						
						StartupMessage.showStartupMessage(0);
						
						// Without premium, the automatic update goes ahead only when
						// "enableVerUpFree" is 1. A missing value defaults to 1.
						if(RuntimeUtil.isPremiumAvailable() == false){
							int ret = RemoteProperties.getInt("enableVerUpFree",1);
							if(ret != 1){
								return;
							}
						}
						
						// Automatic update is abandoned in any of these cases: no direct
						// connection, an unwritable install directory, Mac, a changed user
						// directory, server mode, or a disallowed server function. Only then are
						// the download URLs set and the update confirmed.
						RuntimeUtils.runLater(new Runnable(){
							public void run(){
								if(URLOpenStream.directConnect == false ||
									new File(Main.getInstance().installPath).canWrite() == false || 
									RuntimeUtils.isMac() ||
									Main.getInstance().changeUserDir ||
									RuntimeUtil.isRunningServerMode() ||
									FunctionDef.availableAutoVerup() == false){
									return;
								}
								//for execute download
								setVerUpURL();
								AutoVerUp.cofirmAutoVerUpVersion(noticeVersion);
							}
						}, 3);

					}catch(Exception e){
						ErrorHandler.dispose(e);
					}
				}

				// Uses the creation time in milliseconds, so each scheduler built this way gets
				// its own id.
				protected String getSchedulerID() {
					return System.currentTimeMillis()+"";
				}
			};
			
			// When "randomTime" is "1", a start between 08:00 and 10:59 is spread out by a random
			// number of minutes. Premium real users get 0 to 199 minutes in the 8 and 9 o'clock
			// hours only. Others get 0 to 399 at 8, 0 to 299 at 9 and 0 to 199 at 10. For example,
			// a non-premium start at 09:15 adds 0 to 299 minutes.
			int addMinute = 0;
			String randomTime = RemoteProperties.getProperty("randomTime");
			if("1".equals(randomTime)){
				//spread the notice over the morning hours
				String time = DateUtil.getTime();
				if(RuntimeUtil.isPremiumRealUser()){
					if(time.startsWith("08:")){
						addMinute = new Random().nextInt(200);
						this.delayUpdate = true;
					}else if(time.startsWith("09:")){
						addMinute = new Random().nextInt(200);
						this.delayUpdate = true;
					}
				}else{
					if(time.startsWith("08:")){
						addMinute = new Random().nextInt(400);
						this.delayUpdate = true;
					}else if(time.startsWith("09:")){
						addMinute = new Random().nextInt(300);
						this.delayUpdate = true;
					}else if(time.startsWith("10:")){
						addMinute = new Random().nextInt(200);
						this.delayUpdate = true;
					}
				}
			}
			// The start time is ten seconds in the past plus `addMinute`. With `addMinute` 0, it
			// is already ten seconds past when the scheduler is initialized.
			Calendar cal = DateCalculate.addSecond(-10);
			cal = DateCalculate.addMinute(cal, addMinute);
			scheduler.setStartDate(DateUtil.toStringDate(cal, "yyyy/MM/dd HH:mm:ss"));
			scheduler.init();
			ScheduleMgr.addScheduler(scheduler);
			
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
	}
	
	/**
	 * Set by `cofirmVersion` only when a random delay was chosen. It is read by the scheduled task
	 * to decide whether to reload remote properties.
	 */
	boolean delayUpdate = false;


	/**
	 * Picks the remote property by run mode: "testversion" in debug mode, "microversion" for
	 * premium real users, and "version" for everyone else. A missing property is returned
	 * unchanged.
	 */
	private String getVerupVersion() {
		String verupVersion = "";
		if(RuntimeUtil.isDebugMode()){
			String testversion = RemoteProperties.getProperty("testversion");
			verupVersion = testversion;
		}else if(RuntimeUtil.isPremiumRealUser()){
			String microversion = RemoteProperties.getProperty("microversion");
			verupVersion = microversion;
		}else{
			String previewVersion = RemoteProperties.getProperty("version");
			verupVersion = previewVersion;
		}
		return verupVersion;
	}
    
    /**
     * Each update URL is replaced only when its remote property is non-empty. The value is passed
     * through `Encrypt.hukugou` before it is stored in `CAMConst`.
     */
    private static void setVerUpURL() {
		String url = RemoteProperties.getProperty("enc_vup_cam");
		if(StringUtil.isExist(url)){
			CAMConst.autoVerUpCAMURL = Encrypt.hukugou(url);
		}
		url = RemoteProperties.getProperty("enc_vup_srv");
		if(StringUtil.isExist(url)){
			CAMConst.autoVerUpSRVURL = Encrypt.hukugou(url);
		}
    }
    

	private void cofirmMicroVersion(String mVersion) {
		if(mVersion.compareTo(ApplicationConfig.version) > 0){
			try{
				StringBuffer sb = new StringBuffer("Chat&Messengerの最新バージョンが公開されています！！");
				sb.append("\n現在ご使用のバージョン ： " + ApplicationConfig.version);
				sb.append("\n最新バージョン ： " + mVersion);
				
				TaskTrayUtil.displayMessage(null, sb.toString());
				
		        sb = new StringBuffer(StringUtil.replace(sb.toString(), "\n", "<br>"));
		        sb.append("<br>　");
		        sb.append("<br>◆更新履歴の詳細は以下のURLで確認してください。");
		        sb.append("<br>　http://product-site.example/blog-entry-2.html");
		        sb.append("<br>");
		        sb.append("<br>今後ともよろしくお願いします。");
		        Message message = createMessage(sb.toString());
		        RecvMessage.recv(message);
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Returns true and queues an HTML notice only when `nowVersion` sorts after the running
     * version. The notice includes a tray balloon, each summary line as a bullet, and the history
     * and download sections. The auto-upgrade hint is omitted on Mac. It returns false when the
     * version is not newer or when building the notice throws.
     */
    private boolean cofirm(String nowVersion, String[] verUpSummary) {
		if(nowVersion.compareTo(ApplicationConfig.version) > 0){
			try{
				StringBuffer sb = new StringBuffer("Chat&Messengerの最新安定バージョン v" + nowVersion + " が公開されています！！");
				
				TaskTrayUtil.displayMessage(null, sb.toString());
				
		        sb = new StringBuffer(StringUtil.replace(sb.toString(), "\n", "<br>"));
		        if(StringUtil.isExist(verUpSummary)){
			        sb.append("<br><br>◆ v" + nowVersion + " までの主な更新");
			        for(int i=0;i<verUpSummary.length;i++){
			        	sb.append("<br>・" + verUpSummary[i]);
			        }
		        }
		        sb.append("<br>　");
		        sb.append("<br>◆ 更新履歴");
		        sb.append("<br>　http://product-site.example/blog-entry-2.html");
		        
		        sb.append("<br>◆ 最新バージョンのダウンロード");
		        sb.append("<br>　http://product-site.example/blog-entry-4.html");
		        sb.append("<br>　");
		        if(RuntimeUtils.isMac() == false){
		        	sb.append("<br>　※自動アップグレードを利用する場合は[ヘルプ]→[自動バージョンアップ]");
		        }
		        
		        StartupMessage.addNoticeMessage(sb.toString());
		        return true;
			}catch(Throwable e){
				ErrorHandler.dispose(e);
			}
		}
    	return false;
	}
    
	/**
	 * Wraps `CAMUtil.createRecvMessage`, so the notices in this class can be delivered as ordinary
	 * received messages.
	 */
	protected static Message createMessage(String msg) {
		return CAMUtil.createRecvMessage(msg);
	}
	
	/**
	 * For web-start runs, creates the log directory if it is absent. `mkdir` creates only the last
	 * path element.
	 */
	private void setWebStartConfig(){
        if(RuntimeUtil.isWebStart()){
        	File f = new File(config.getLogDir()).getAbsoluteFile();
        	if(f.exists() == false){
        		f.mkdir();
        	}
        }
	}	
	
	/**
	 * Runs only when the system property cam.syslog is exactly "true". It opens the tail frame,
	 * reads it from the action's "TailFrame" property, starts the syslog view, and iconifies the
	 * frame with extended state 1.
	 */
	protected void camSyslog(){
		if("true".equals(System.getProperty("cam.syslog"))){
			TailAction action = new TailAction();
			action.actionPerformed(null);
			IFrame frame = ((IFrame)ObjectProperties.getProperty(action, "TailFrame"));
			frame.performedCamsyslog();
			frame.setExtendedState(1);
		}
	}
	
	/**
	 * Outside server mode, disables the input panel's add-file button and pull label for users
	 * limited from file transfer.
	 */
	private void setLimitFileTrans(){
		if(RuntimeUtil.isRunningServerMode() == false){
			if(FunctionDef.isLimitFileTransUser()){
				Main.getInstance().getInputPanel().addFileButton.setEnabled(false);
				Main.getInstance().getInputPanel().addFilePullLabel.setEnabled(false);
			}
		}
	}
	
	/**
	 * Skipped in server mode. A background thread reads the "informations" list, where each entry
	 * is a type and a message separated by ';'. Type "1" is skipped for premium users and type "2"
	 * for non-premium users. Each message is keyed by its hash and shown only once, with the
	 * hashes stored after the loop. An entry with no ';' throws on `attrs[1]`, which ends the loop
	 * before `prop.store()`.
	 */
	private void noticeInfo(){
		if(RuntimeUtil.isRunningServerMode()){
			return;
		}
		new Thread(){
			public void run(){
				try{
					String[] informations = RemoteProperties.getPropertyList("informations");
					if(StringUtil.isExist(informations) == false){
						return;
					}
					CAMProperties prop = CAMProperties.getInstance("informations");
					for(int i=0;i<informations.length;i++){
						String[] attrs = informations[i].split(";");
						String type = attrs[0];
						if("1".equals(type) && RuntimeUtil.isPremiumAvailable() == true){
							continue;
						}else if("2".equals(type) && RuntimeUtil.isPremiumAvailable() == false){
							continue;
						}
						String msgstr = attrs[1];
						String hash = RuntimeUtil.getHashStr(msgstr);
						if(prop.has(hash) == false){
							prop.setProperty(hash, System.currentTimeMillis() + "");
							StringBuffer sb = new StringBuffer();
							sb.append("Chat&Messenger からのお知らせ<br><br>");
							sb.append(msgstr);
							StartupMessage.addNoticeMessage(sb.toString());
						}
					}
					prop.store();
				}catch(Exception e){
					ErrorHandler.dispose(e);
				}
			}
		}.start();
	}
	

}
