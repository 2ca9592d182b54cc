/*
 * Holds the application's user settings as one shared, lazily loaded object that is read from and
 * written to XML through XMLPersistence. getInstance loads the object on its first call and then
 * fills gaps: user and group name, the local broadcast address, port 2425, a "logs" directory, the
 * sound/beep choice, a default font and an agent number. Most members are plain getters and
 * setters. A few getters let system properties override stored values or add an absence suffix.
 * createUserPhotoData builds the hex photo data and its hash on a background thread, and save()
 * writes the whole object back.
 */
package jp.brisalor.cam.config;

import app.common.AppLogger;
import app.common.ErrorHandler;
import app.util.Debug;
import app.util.IOUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.io.File;
import java.util.HashSet;

import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.dialog.AbsenceUtil;
import jp.brisalor.cam.ui.swing.dialog.UserInfoGet;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * Settings holder whose field initializers give each setting's value before anything is loaded or
 * set; the shared instance is reached through getInstance.
 */
public class ApplicationConfig {
	
	/**
	 * Static, so it belongs to the class and not to the settings instance that save() stores.
	 */
	public static String version = "3.05.00";
	
	/**
	 * Shared instance; null until the first getInstance call, then kept for the life of the class.
	 */
	private static ApplicationConfig config;
	
	// ログイン名
	private String userName;
	// グループ
	private String groupName = "";
	// メールアドレス
	private String email = "";
	// email to の通知可否
	private boolean isDispatchableEmail = false;
	// 写真ファイルPATH
	private String userPhotoFile = "";
	// 写真データ
	private String userPhotoData;
	// 写真hash
	private String userPhotoHash;
	// 追加情報
	private String userAdditionInfo = "";
	
	// 送信用のブロードキャストアドレス(カンマ区切)
	private String broadcastAddress;
	// 送信用のブロ−ドキャストアドレスをSetにしたもの
	private HashSet broadcastAddressSet = new HashSet();
	// 受信bindアドレス
	private String bindAddress;
	// 外部ユーザ取得時に CAMServer へ伝えるサブネットマスク（未設定の場合はサーバ側のもの）
	private String localSubnetMask;
	// ポート
	private String port;
	// RAS経由接続か？
	private boolean dialUp = false;
	// パスワード
	private String password;
	// RSA公開鍵
	private String publicKey;
	/**
	 * Held as a string next to publicKey; no code in this class derives one key from the other.
	 */
	private String privateKey;
	
	// ログを出力するか？
	private boolean enabledLogWrite = true;
	// ログパス
	private String logDir;
	// ログエディタ
	private String logEditor;
	// ログビューア
	private String logViewer;
	
	// メインウィンドウ表示ホットキー
	private String mainActiveHotkey;
	// カレンダーの予定登録ホットキー
	private String createNewCalHotkey;
	// カレンダーの簡単予定登録ホットキー
	private String simpleCalHotkey;
	// カレンダーの予定一覧観点ホットキー
	private String listCalHotkey;
	// 付箋の新規登録ホットキー
	private String fusenNewHotkey;
	// 付箋の前面表示ホットキー
	private String fusenToFrontHotkey;
	// 付箋一覧ホットキー
	private String fusenListHotkey;
	// メッセージ検索ホットキー
	private String searchLogHotkey;
	// 画面キャプチャホットキー
	private String captureHotkey;
	// 画面キャプチャ->クリップボードへコピーホットキー
	private String captureCopyHotkey;
	// 画面キャプチャ->付箋作成するホットキー
	private String captureCreateFusenHotkey;
	// バルーンメッセージ一括削除ホットキー
	private String balloonDeleteHotkey;
	
	// タスクバー常駐で立ち上げる
	private boolean startAndStoredAwayTray = false;
	// 分割ディバイダを保存する
	private boolean saveDividerLocation = false;
	// ウィンドウのサイズと表示位置を保存する
	private boolean saveSizeAndLocation = true;
	// 閉じる動作で終了確認する
	private boolean isConfirmClose = true;
	// 閉じる動作でタブを閉じるか確認する
	private boolean isConfirmCloceTab = true;
	// URLをCAM内部ブラウザで開く
	private boolean isURLOpenInsideBrowser = false;
	// バージョン情報を取得・確認する
	private boolean confirmVersion = true;
	// バージョンの確認を詳細にするか
	private boolean confirmDetailVersion = false;
	// メッセージ送信時に確認する
	private boolean confirmSend = true;
	// メッセージ封書か？
	private boolean isSealedLetter = true;
	// チャット同時入力の場合に封書処理を可能にする
	private boolean isChatSealedLetter = false;
	// メッセージ受信を読むと1行に集約する
	private boolean isOneLineOnMessageClose = true;
	// オフラインユーザ情報の削除日数
	private int delOfflineUserDay = 5;
	// ユーザの表示種別
	private int userToStringType = 1;
	
	// メッセージ受信時にビープする
	private boolean enableBeep = true;
	/**
	 * Relative path, so it resolves against the working directory; soundFilePath starts with this
	 * value.
	 */
	public static final String DEFAULT_SOUND_FILE_PATH = "sys/sound/receive.wav";
	// メッセージ受信時に音声を再生するか
	private boolean enableSound = false;
	// 音声ファイルパス
	private String soundFilePath = DEFAULT_SOUND_FILE_PATH;
	
	// トレイアイコンの種類
	private boolean isTrayIconLight = false;
	// ユーザ状態をバルーン表示する
	private boolean isBalloonUserIndication = false;
	// 開封状況をバルーン表示する
	private boolean isBalloonSealedView = false;
	// メッセージ内容をバルーン表示する
	private boolean isBalloonMsgHeadingView = false;
	// メッセージ内容をバルーンに表示する最大行数
	private int balloonMsgHeadingCount = 12;
	// ウィンドウクローズ時にタスクバーを削除するか
	private boolean removeTaskBarByWindowClose = false;
	
	// クイックメッセージ(初期値)
	public static final String initQuickMessage = "了解です。,了解しました。,よろしくお願いします。,お疲れ様です。,ありがとうございます。,今お時間よろしいでしょうか？,おはようございます。";
	// クイックメッセージ(各メッセージ)
	private String quickMessage = "了解です。,了解しました。,よろしくお願いします。,お疲れ様です。,ありがとうございます。,今お時間よろしいでしょうか？,おはようございます。";
	
	// UTF-8で送信する
	private boolean enableUTF8;
	
	// 代理登録CAMのサーバ名
	private String serverAddress;
	
	// サーバパスワード
	private String serverPassword;
	
	// サーバモード用AdminPassword
	private String serverAdminPassword;
	
	/**
	 * Only stored and returned here; no code in this class reads it.
	 */
	private String stddat;
	
	// 暗号化を行う
	private boolean isEncrypt = true;
	
	// トレイ表示時にメモリを解放するか
	private boolean releaseMemoryWhenTray = false;
	
	// CHAT画像プレビュー
	private boolean showImageFile = true;
	
	// マルチメディア
	// 音声利用
	private boolean audioEnabled;
	// ビデオ利用
	private boolean videoEnabled;
	
	// 複数NIC情報を送信する
	private boolean checkMultiIPAddress = true;
	
	// デフォルトフォント
	private String defaultFontName;
	/**
	 * Starts at 13; initDefaultFont sets 13 on Windows and 11 elsewhere. defaultFontName has no
	 * initializer, so it stays null until it is loaded or set.
	 */
	private int defaultFontSize = 13;
	
	// 現在の番号
	private long currentNumber = System.currentTimeMillis() / 1000;
	
	// エージェント番号
	private String agentNum;
	
	/**
	 * Returns the hex text built by createUserPhotoData. It is null when there is no usable photo
	 * file, and it keeps its old value while the reading thread is still running.
	 */
	public String refUserPhotoData() {
		return userPhotoData;
	}
	
	/**
	 * With no usable file, data and hash are cleared at once on the caller's thread and the cached
	 * photo for the current user id is removed. Otherwise the work runs on a new thread, so the
	 * method returns before the fields change.
	 */
	public void createUserPhotoData() {
		// Either check is enough to clear: an unset or empty path, or a path that names no
		// existing file.
		if (StringUtil.isExist(userPhotoFile) == false || new File(userPhotoFile).exists() == false) {
			this.userPhotoData = null;
			this.userPhotoHash = null;
			UIUtils.removeUserPhotoData(RuntimeUtil.getUserId());
			return;
		}
		// Reading and hashing run off the caller's thread. A caller that reads userPhotoData or
		// userPhotoHash right after this call can still see the previous values.
		new Thread(){
			public void run(){
				try {
					// The data is set before the hash. If getHash then throws, the new data stands
					// beside the previous hash.
					userPhotoData = StringUtil.byteToStringHex(IOUtil.readFileByte(userPhotoFile));
					userPhotoHash = RuntimeUtil.getHash(userPhotoFile);
					// Reached only after data and hash are both set. If reading throws, these
					// UserInfoGet fields keep their values.
					UserInfoGet.myPhotoPathOld = null;
					UserInfoGet.myPhotoPathMostOld = null;
				} catch (Exception e) {
					// Any exception from reading or hashing is passed to ErrorHandler.dispose and
					// is not rethrown, so the thread ends quietly.
					ErrorHandler.dispose(e);
				}
			}
		}.start();
	}
	
	/**
	 * Setters only change memory; a change reaches the XML store only when this method, or
	 * XMLPersistence.store directly, is called.
	 */
	public void save() {
		XMLPersistence.store(this);
	}
	
	/**
	 * Goes through getInstance, so loading and all of its defaulting, including Main.getInstance
	 * on an empty user name, run before the fixed values below overwrite several settings. The
	 * result is then stored and its properties printed.
	 */
	public static void main(String[] args) {
		ApplicationConfig config = ApplicationConfig.getInstance();
		// Uses the comma-separated form that the broadcastAddress field holds; broadcastAddressSet
		// is not changed by this setter.
		config.setBroadcastAddress("203.0.113.72,192.168.110.22");
		// Replaces whatever name getInstance filled in, so the stored name is empty.
		config.setUserName("");
		config.setEnabledLogWrite(true);
		config.setGroupName("Chat&Messenger");
		config.setPassword("");
		config.setLogDir("");
		config.setPublicKey("10001-85B676F2D2EC3F6B869C01C0CD20634E7B95B900810790B0A9B92730636DDB845E0E0C0D08FEAFE5075CC52B961B935F20B51174B13C1F445C6DC2BF370156139D00876DF09BA9C277D17BAB6AEC2ACB73BECFFBBB7E9F8F76D1EB1ED6D8E93AFB7B9352ECDBC54F2CEE922175368CFA4197F4C42CCDD13CA19B85FE0F4EA529");
		config.setPrivateKey("PRIVATE_KEY_PLACEHOLDER");
		// Same store call that save() makes.
		XMLPersistence.store(config);
		// Log level is set only after the store call, so it does not affect logging done during
		// the store.
		AppLogger.logLevel = 1;
		Debug.outputProperty(config);
	}
	
	/**
	 * Loading and defaulting run once, on the first call. Later calls return the same object and
	 * never re-read the XML.
	 */
	public static ApplicationConfig getInstance() {
		if (config == null) {
			config = (ApplicationConfig)XMLPersistence.load(ApplicationConfig.class, true);
			// getUserName also rewrites the field here, adding the absence suffix if absence is
			// active at load time. An empty name marks this start as the first one on Main.
			if (StringUtil.isExist(config.getUserName()) == false) {
				Main.getInstance().setStartFirstTime(true);
				// In server mode the name is fixed and the group is left as loaded. Otherwise the
				// operating system login name and the application name are used.
				if (RuntimeUtil.isRunningServerMode()) {
					config.setUserName("CAMServer");
				} else {
					config.setUserName(System.getProperty("user.name"));
					config.setGroupName(Main.applicationName);
				}
			}
			// Added on every load; being a HashSet, a stored copy of the same address is not
			// duplicated.
			config.getBroadcastAddressSet().add(UDPServer.LOCAL_BROADCAST_ADDRESS);
			// getPort returns the cam.port system property when it is set, so that property also
			// keeps this default from being applied.
			if (StringUtil.isExist(config.getPort()) == false) {
				config.setPort("2425");
			}
			if (StringUtil.isExist(config.getLogDir()) == false) {
				// Checks and creates the directory as an absolute path under the working directory
				// (mkdir makes one level only), but stores the relative name "logs".
				File f = new File("logs").getAbsoluteFile();
				if (f.exists() == false) {
					f.mkdir();
				}
				config.setLogDir("logs");
			}
			// After load, sound and beep are never both enabled; sound wins.
			if (config.isEnableSound()) {
				config.setEnableBeep(false);
			}
			if (StringUtil.isExist(config.getDefaultFontName()) == false) {
				config.initDefaultFont();
			}
			// A new agent number exists only in memory until the instance is saved, so an unsaved
			// run makes a fresh one on the next start.
			String agentNum = config.getAgentNum();
			if (StringUtil.isExist(agentNum) == false) {
				config.setAgentNum(RuntimeUtils.createID() + "");
			}
		}
		return config;
	}
	
	/**
	 * Windows Vista or later gets one font name and older Windows another, both at size 13. Other
	 * systems get only size 11, and the name stays empty, so getInstance calls this again on each
	 * start.
	 */
	public void initDefaultFont() {
		if (RuntimeUtils.isWindows()) {
			if (RuntimeUtils.isWindowsVistaAbove()) {
				config.setDefaultFontName("メイリオ");
			} else {
				config.setDefaultFontName("MS UI Gothic");
			}
			config.setDefaultFontSize(13);
		} else {
			config.setDefaultFontSize(11);
		}
	}
	
	public String getBindAddress() {
		return bindAddress;
	}

	public void setBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}

	public String getLocalSubnetMask() {
		return localSubnetMask;
	}

	public void setLocalSubnetMask(String localSubnetMask) {
		this.localSubnetMask = localSubnetMask;
	}

	/**
	 * A broadcastAddress system property hides the stored field. The setter still changes the
	 * field, but this getter will not show it while the property is set.
	 */
	public String getBroadcastAddress() {
		String s = System.getProperty("broadcastAddress");
		if (s != null) return s;
		return broadcastAddress;
	}

	public void setBroadcastAddress(String broadcastAddress) {
		this.broadcastAddress = broadcastAddress;
	}

	/**
	 * The cam.port system property wins over the stored port in the same way.
	 */
	public String getPort() {
		String s = System.getProperty("cam.port");
		if (s != null) return s;
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String group) {
		this.groupName = group;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Strips any absence marker through AbsenceUtil, then appends
	 * RuntimeUtil.userNameAbsenceSuffix while absence is active, and writes the result back. The
	 * field therefore follows the current absence state after each call.
	 */
	public String getUserName() {
		userName = AbsenceUtil.removeUserNameAbsence(userName);
		if (RuntimeUtil.isAbsence()) userName += RuntimeUtil.userNameAbsenceSuffix;
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isEnabledLogWrite() {
		return enabledLogWrite;
	}

	public void setEnabledLogWrite(boolean enabledLogWrite) {
		this.enabledLogWrite = enabledLogWrite;
	}

	public String getLogDir() {
		return logDir;
	}

	public void setLogDir(String messageLogPath) {
		this.logDir = messageLogPath;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public boolean isSaveSizeAndLocation() {
		return saveSizeAndLocation;
	}

	public void setSaveSizeAndLocation(boolean locationHistory) {
		this.saveSizeAndLocation = locationHistory;
	}

	public boolean isSealedLetter() {
		return isSealedLetter;
	}

	public void setSealedLetter(boolean isOpened) {
		this.isSealedLetter = isOpened;
	}

	public boolean isStartAndStoredAwayTray() {
		return startAndStoredAwayTray;
	}

	public void setStartAndStoredAwayTray(boolean isStartAndDisplay) {
		this.startAndStoredAwayTray = isStartAndDisplay;
	}

	public boolean isConfirmClose() {
		return isConfirmClose;
	}

	public void setConfirmClose(boolean isConfirmClose) {
		this.isConfirmClose = isConfirmClose;
	}

	/**
	 * Starts at 5; neither the getter nor the setter checks the range.
	 */
	public int getDelOfflineUserDay() {
		return delOfflineUserDay;
	}

	public void setDelOfflineUserDay(int delAbsenceUserDay) {
		this.delOfflineUserDay = delAbsenceUserDay;
	}

	public boolean isConfirmVersion() {
		return confirmVersion;
	}

	public void setConfirmVersion(boolean confirmVersion) {
		this.confirmVersion = confirmVersion;
	}

	public int getUserToStringType() {
		return userToStringType;
	}

	public void setUserToStringType(int userToStringType) {
		this.userToStringType = userToStringType;
	}

	/**
	 * Comma-separated list; the initial value equals initQuickMessage, which holds the same text.
	 */
	public String getQuickMessage() {
		return quickMessage;
	}

	public void setQuickMessage(String quickMessage) {
		this.quickMessage = quickMessage;
	}

	public String getLogViewer() {
		return logViewer;
	}

	public void setLogViewer(String logViewer) {
		this.logViewer = logViewer;
	}

	public boolean isBalloonUserIndication() {
		return isBalloonUserIndication;
	}

	public void setBalloonUserIndication(boolean isBalloonPopup) {
		this.isBalloonUserIndication = isBalloonPopup;
	}

	public boolean isTrayIconLight() {
		return isTrayIconLight;
	}

	public void setTrayIconLight(boolean isTrayIconLight) {
		this.isTrayIconLight = isTrayIconLight;
	}

	public boolean isChatSealedLetter() {
		return isChatSealedLetter;
	}

	public void setChatSealedLetter(boolean isChatSealedLetter) {
		this.isChatSealedLetter = isChatSealedLetter;
	}

	public boolean isEnableSound() {
		return enableSound;
	}

	public void setEnableSound(boolean enableSound) {
		this.enableSound = enableSound;
	}

	/**
	 * Starts at DEFAULT_SOUND_FILE_PATH; the setter accepts any string unchecked.
	 */
	public String getSoundFilePath() {
		return soundFilePath;
	}

	public void setSoundFilePath(String audioFilePath) {
		this.soundFilePath = audioFilePath;
	}

	public String getMainActiveHotkey() {
		return mainActiveHotkey;
	}

	public void setMainActiveHotkey(String hotkey) {
		this.mainActiveHotkey = hotkey;
	}

	public boolean isSaveDividerLocation() {
		return saveDividerLocation;
	}

	public void setSaveDividerLocation(boolean saveDividerLocation) {
		this.saveDividerLocation = saveDividerLocation;
	}

	public String getCaptureHotkey() {
		return captureHotkey;
	}

	public void setCaptureHotkey(String captureHotkey) {
		this.captureHotkey = captureHotkey;
	}

	public String getFusenNewHotkey() {
		return fusenNewHotkey;
	}

	public void setFusenNewHotkey(String fusenNewHotkey) {
		this.fusenNewHotkey = fusenNewHotkey;
	}

	public String getFusenToFrontHotkey() {
		return fusenToFrontHotkey;
	}

	public void setFusenToFrontHotkey(String fusenToFrontHotkey) {
		this.fusenToFrontHotkey = fusenToFrontHotkey;
	}

	public String getSearchLogHotkey() {
		return searchLogHotkey;
	}

	public void setSearchLogHotkey(String searchLogHotkey) {
		this.searchLogHotkey = searchLogHotkey;
	}

	public boolean isConfirmCloceTab() {
		return isConfirmCloceTab;
	}

	public void setConfirmCloceTab(boolean isConfirmCloceTab) {
		this.isConfirmCloceTab = isConfirmCloceTab;
	}

	/**
	 * Returns the live set, not a copy; getInstance adds the local broadcast address to it
	 * directly.
	 */
	public HashSet getBroadcastAddressSet() {
		return broadcastAddressSet;
	}

	/**
	 * Replaces the set. The local broadcast address added by getInstance is gone unless the new
	 * set already contains it.
	 */
	public void setBroadcastAddressSet(HashSet broadcastAddressSet) {
		this.broadcastAddressSet = broadcastAddressSet;
	}

	public boolean isURLOpenInsideBrowser() {
		return isURLOpenInsideBrowser;
	}

	public void setURLOpenInsideBrowser(boolean isURLOpenInsideBrowser) {
		this.isURLOpenInsideBrowser = isURLOpenInsideBrowser;
	}

	public boolean isEnableBeep() {
		return enableBeep;
	}

	public void setEnableBeep(boolean enableBeep) {
		this.enableBeep = enableBeep;
	}

	public String getCaptureCopyHotkey() {
		return captureCopyHotkey;
	}

	public void setCaptureCopyHotkey(String captureCopyHotkey) {
		this.captureCopyHotkey = captureCopyHotkey;
	}

	public boolean isBalloonSealedView() {
		return isBalloonSealedView;
	}

	public void setBalloonSealedView(boolean isBalloonSealedIndication) {
		this.isBalloonSealedView = isBalloonSealedIndication;
	}

	public boolean isBalloonMsgHeadingView() {
		return isBalloonMsgHeadingView;
	}

	public void setBalloonMsgHeadingView(boolean isBalloonMsgHeadingView) {
		this.isBalloonMsgHeadingView = isBalloonMsgHeadingView;
	}

	public String getBalloonDeleteHotkey() {
		return balloonDeleteHotkey;
	}

	public void setBalloonDeleteHotkey(String balloonDeleteHotkey) {
		this.balloonDeleteHotkey = balloonDeleteHotkey;
	}

	public int getBalloonMsgHeadingCount() {
		return balloonMsgHeadingCount;
	}

	/**
	 * Starts at 12; no bounds are checked here.
	 */
	public void setBalloonMsgHeadingCount(int balloonMsgHeadingCount) {
		this.balloonMsgHeadingCount = balloonMsgHeadingCount;
	}

	public String getFusenListHotkey() {
		return fusenListHotkey;
	}

	public void setFusenListHotkey(String fusenListHotkey) {
		this.fusenListHotkey = fusenListHotkey;
	}

	public String getCaptureCreateFusenHotkey() {
		return captureCreateFusenHotkey;
	}

	public void setCaptureCreateFusenHotkey(String captureCreateFusenHotkey) {
		this.captureCreateFusenHotkey = captureCreateFusenHotkey;
	}

	public boolean isConfirmSend() {
		return confirmSend;
	}

	public void setConfirmSend(boolean confirmSend) {
		this.confirmSend = confirmSend;
	}

	public boolean isConfirmDetailVersion() {
		return confirmDetailVersion;
	}

	public void setConfirmDetailVersion(boolean confirmDetailVersion) {
		this.confirmDetailVersion = confirmDetailVersion;
	}

	public boolean isEnableUTF8() {
		return enableUTF8;
	}

	public void setEnableUTF8(boolean enableUTF8) {
		this.enableUTF8 = enableUTF8;
	}

	public String getLogEditor() {
		return logEditor;
	}

	public void setLogEditor(String logEditor) {
		this.logEditor = logEditor;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public boolean isDialUp() {
		return dialUp;
	}

	public void setDialUp(boolean dialup) {
		this.dialUp = dialup;
	}

	public boolean isEncrypt() {
		return isEncrypt;
	}

	public void setEncrypt(boolean isEncrypt) {
		this.isEncrypt = isEncrypt;
	}

	public boolean isReleaseMemoryWhenTray() {
		return releaseMemoryWhenTray;
	}

	public void setReleaseMemoryWhenTray(boolean releaseMemoryWhenTray) {
		this.releaseMemoryWhenTray = releaseMemoryWhenTray;
	}

	public boolean isShowImageFile() {
		return showImageFile;
	}

	public void setShowImageFile(boolean showImageFile) {
		this.showImageFile = showImageFile;
	}

	public String getCreateNewCalHotkey() {
		return createNewCalHotkey;
	}

	public void setCreateNewCalHotkey(String createNewCalHotkey) {
		this.createNewCalHotkey = createNewCalHotkey;
	}

	public String getSimpleCalHotkey() {
		return simpleCalHotkey;
	}

	public void setSimpleCalHotkey(String simpleCalHotkey) {
		this.simpleCalHotkey = simpleCalHotkey;
	}

	public String getListCalHotkey() {
		return listCalHotkey;
	}

	public void setListCalHotkey(String listCalHotkey) {
		this.listCalHotkey = listCalHotkey;
	}

	public boolean isAudioEnabled() {
		return audioEnabled;
	}

	public void setAudioEnabled(boolean audioEnabled) {
		this.audioEnabled = audioEnabled;
	}

	public boolean isVideoEnabled() {
		return videoEnabled;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	public boolean isCheckMultiIPAddress() {
		return checkMultiIPAddress;
	}

	public void setCheckMultiIPAddress(boolean checkMultiIPAddress) {
		this.checkMultiIPAddress = checkMultiIPAddress;
	}

	public String getUserPhotoFile() {
		return userPhotoFile;
	}

	public void setUserPhotoFile(String userPhotoFile) {
		this.userPhotoFile = userPhotoFile;
	}

	public String getUserAdditionInfo() {
		return userAdditionInfo;
	}

	public void setUserAdditionInfo(String additionInfo) {
		this.userAdditionInfo = additionInfo;
	}

	public boolean isRemoveTaskBarByWindowClose() {
		return removeTaskBarByWindowClose;
	}

	public void setRemoveTaskBarByWindowClose(boolean isWindowCloseTaskBar) {
		this.removeTaskBarByWindowClose = isWindowCloseTaskBar;
	}

	public int getDefaultFontSize() {
		return defaultFontSize;
	}

	/**
	 * No range check; initDefaultFont also calls this with 13 or 11.
	 */
	public void setDefaultFontSize(int defaultFontSize) {
		this.defaultFontSize = defaultFontSize;
	}

	public String getDefaultFontName() {
		return defaultFontName;
	}

	public void setDefaultFontName(String defaultFontName) {
		this.defaultFontName = defaultFontName;
	}

	/**
	 * Starts as the construction time in whole seconds. Integer division drops the milliseconds,
	 * so 12,345 ms would give 12.
	 */
	public long getCurrentNumber() {
		return currentNumber;
	}

	public void setCurrentNumber(long currentNumber) {
		this.currentNumber = currentNumber;
	}

	public String getServerPassword() {
		return serverPassword;
	}

	public void setServerPassword(String serverPassword) {
		this.serverPassword = serverPassword;
	}

	public String getServerAdminPassword() {
		return serverAdminPassword;
	}

	public void setServerAdminPassword(String serverAdminPassword) {
		this.serverAdminPassword = serverAdminPassword;
	}

	public String getStddat() {
		return stddat;
	}

	public void setStddat(String stddat) {
		this.stddat = stddat;
	}

	/**
	 * getInstance generates this value when it is empty, so after the first getInstance call it is
	 * normally set.
	 */
	public String getAgentNum() {
		return agentNum;
	}

	public void setAgentNum(String agentNum) {
		this.agentNum = agentNum;
	}

	public boolean isOneLineOnMessageClose() {
		return isOneLineOnMessageClose;
	}

	public void setOneLineOnMessageClose(boolean isOneLineOnMessageClose) {
		this.isOneLineOnMessageClose = isOneLineOnMessageClose;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isDispatchableEmail() {
		return isDispatchableEmail;
	}

	public void setDispatchableEmail(boolean isDispatchableEmail) {
		this.isDispatchableEmail = isDispatchableEmail;
	}

	/**
	 * Written by the createUserPhotoData thread, or cleared to null with userPhotoData when no
	 * photo file exists.
	 */
	public String getUserPhotoHash() {
		return userPhotoHash;
	}

	public void setUserPhotoHash(String userPhotoHash) {
		this.userPhotoHash = userPhotoHash;
	}

}
