/*
 * Enforces CAMServer's licensing when the application runs as a server. startScheduler first runs
 * the first-start trial check, which can end the process. It then registers a scheduler whose
 * executeTask re-runs checkTrialPeriod on each tick. checkTrialPeriod loads a license file into
 * the shared static bean; with a license it validates the dates and the active user count, and
 * without one it measures the trial from a recorded start date. Violations go through
 * noticeLicence, which messages administrators or active users and, when told to quit, arms the
 * shared exitThread timer that shuts the process down.
 */
package jp.brisalor.cam.server;

import app.common.ErrorHandler;
import app.timer.ScheduleMgr;
import app.timer.Scheduler;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.IOUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.config.AdminUserList;
import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.SendMessage;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.RecvMessage;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.Encrypt;
import jp.brisalor.cam.util.PremiumLicense;
import jp.brisalor.cam.util.RuntimeUtil;

public class CAMServer extends Scheduler {
	private static final Logger logger = Logger.getLogger(CAMServer.class.getName());

	/**
	 * Trial marker directory under the user's home; its modification day is compared with that of
	 * the st.dat file inside it.
	 */
	public static String tryCAMServerInfoDir = System.getProperty("user.home") + File.separator + ".germac" + File.separator;
	public static String camServerInfo = tryCAMServerInfoDir + "st.dat";

	/** トライアル期間 60日 */
	public static int trialPeriod = 60;

	/**
	 * Last loaded license, replaced on each checkTrialPeriod run; it stays null in trial mode, and
	 * getEffectiveUserNumber reads it.
	 */
	public static LicenceBean bean;
	/**
	 * Set true only after a license passes every date and user-count check.
	 */
	public static boolean okLicence = false;
	public static File licenceFile = new File(LicenceBean.licenceFileName);

	/** 最初のライセンスファイル認識かフラグ */
	private static boolean firstLicence = false;

	/**
	 * Decoded license expiry date, set by checkTrialPeriod before its format check; stays empty in
	 * trial mode.
	 */
	public static String termOfValidity = "";

	/** ライセンス違反時の自動停止タイマー */
	public static Timer exitThread;

	/**
	 * 初回起動時の処理
	 */
	private static void createTryCAMServerInfo() {
		// CAMServerのモードで動作していない場合は処理しない
		if (!RuntimeUtil.isRunningServerMode()) {
			return;
		}

		// ライセンスファイルがある場合は処理しない
		if (licenceFile.exists()) {
			return;
		}

		// Windows サービス化している場合は処理しない
		if (RuntimeUtil.isWinServiceMode()) {
			return;
		}

		// HOMEディレクトリが存在しない場合は処理しない
		if (!StringUtil.isExist(System.getProperty("user.home"))) {
			return;
		}

		// HOMEディレクトリに「.germac」ディレクトリを作成して、日付だけ取得する
		File f = new File(camServerInfo);
		File d = new File(tryCAMServerInfoDir);
		// Refuses to start in three cases: the directory exists without st.dat; both exist but
		// their modification days (yyyyMMdd) differ; or neither exists although the main window
		// reports this is not a first start. Example: st.dat written on one day and the directory
		// touched on a later day gives two different day strings, so the process exits.
		if ((d.exists() && !f.exists()) || (d.exists() && f.exists() && !getFileDate(f).equals(getFileDate(d)))
				|| (!d.exists() && !f.exists() && !Application.getMainWindow().isStartFirstTime())) {
			logger.config("d = " + d.getAbsolutePath());
			logger.config("d.exists() = " + d.exists()) ;
			logger.config("f = " + f.getAbsolutePath());
			logger.config("f.exists() = " + f.exists());
			logger.config("getFileDate(f) = " + getFileDate(f));
			logger.config("getFileDate(d) = " + getFileDate(d));
			logger.config("isStartFirstTime() = " + Application.getMainWindow().isStartFirstTime());

			// このまま強制停止
			IPMessenger.sendDelete();
			IPMessenger.quit();
			MsgDialog.showInfoMessageStop(
					Main.getInstance(),
					"",
					"トライアル版の有効期限管理ファイルが不正なため、CAMServerを起動できません。" + "\n\n"
					+ "この場合ライセンスを購入するか、\nAcme社へお試し用に期間限定のライセンス発行を依頼してください。\n"
					+ "http://vendor.example/blog-entry-106.html#license");
			System.exit(0);
		}

		// First trial start: creates the directory and st.dat holding today's date, and also
		// stores the date encrypted in the configuration, which checkTrialPeriod reads when st.dat
		// is absent.
		if (!f.exists()) {
			try {
				IOUtil.mkdirs(tryCAMServerInfoDir);
				// 実行日付を「st.dat」ファイルとして作成
				IOUtil.writeFileLine(f, DateUtil.getStrToday());
				saveStddat();
			} catch (IOException e1) {
				ErrorHandler.dispose(e1);
			}
		}
	}

	/**
	 * Stores today's date, encrypted, as the configuration's stddat value and saves the
	 * configuration.
	 */
	private static void saveStddat() {
		ApplicationConfig.getInstance().setStddat(Encrypt.angou(DateUtil.getStrToday()));
		ApplicationConfig.getInstance().save();
	}


	/**
	 * Formats the last-modified time as yyyyMMdd, so comparisons ignore the time of day.
	 */
	private static String getFileDate(File file)
	{
	    return DateUtil.toStringDate(file.lastModified(), "yyyyMMdd");
	}

	/**
	 * The first-start check runs before anything is scheduled, and it may exit the process.
	 */
	public static void startScheduler() {
		createTryCAMServerInfo();

		CAMServer scheduler = new CAMServer();

		Calendar cal = DateCalculate.addSecond(-30);

		scheduler.setStartDate(DateUtil.toStringDate(cal, "yyyy/MM/dd HH:mm:ss"));
		// 120 * 20 * 60000 ms = 144,000,000 ms, so the check repeats every 40 hours.
		long PERIOD = 120 * 20 * 60000;

		scheduler.setPeriod(PERIOD + "");
		scheduler.init();

		ScheduleMgr.addScheduler(scheduler);
	}

	@Override
	protected void executeTask() {
		checkTrialPeriod();
	}

	@Override
	protected String getSchedulerID() {
		return this.getClass().getName();
	}

	/**
	 * ライセンスファイルによる認証を行う
	 * ライセンスファイル無しの場合は、試用版扱いになる
	 */
	public static void checkTrialPeriod() {
		try {
			// ライセンスファイルの読込み
			bean = (LicenceBean) XMLPersistence.load(LicenceBean.class, false, LicenceBean.licenceFileName);
			// If the XML load yields null for an existing file, the encrypted format is tried; any
			// failure there leaves bean null, which the next check reports as unrecognized and
			// then quits.
			if (bean == null && licenceFile.exists()) {
				// ライセンスキー登録(LicenceBean.saveEncrypt)で保存した暗号化形式
				try {
					bean = (LicenceBean) PremiumLicense.loadEncrypt(licenceFile);
				} catch (Exception e) {
					bean = null;
				}
			}

			if (licenceFile.exists() && bean == null) {
				noticeLicence("ライセンスファイルを正しく認識できません。");
				return;
			}

			// ライセンスファイルが無い場合はトライアル版
			if (bean != null) {
				logger.config("ライセンスファイルを読込みました。");

				try {
					// User未設定の場合は
					String user = bean.getUser();
					// An empty user marks the first time this license file is seen. The bean is
					// then bound to this host, given default dates when both are empty, and saved,
					// so later runs skip this block.
					if (!StringUtil.isExist(user)) {
						firstLicence = true;

						bean.setUser(Encrypt.angou(RuntimeUtil.getHostName()));

						String startDay = Encrypt.hukugou(bean.getStartDay());
						String termOfValidity = Encrypt.hukugou(bean.getTermOfValidity());

						// 念のため、未設定のチェック
						if (!StringUtil.isExist(startDay) && !StringUtil.isExist(termOfValidity)) {
							bean.setStartDay(Encrypt.angou(DateUtil.getStrToday()));
							bean.setTermOfValidity(Encrypt.angou(DateUtil.toStringDate(DateCalculate.addYera(1))));
						}

						// startDayを形式チェックする
						DateUtil.format(startDay);

						// A license issued more than 60 days ago is refused: a startDay 61 days
						// back gives diff 61. The bean is then not saved, so the next run repeats
						// this check.
						int diff = DateCalculate.differenceDays(DateUtil.getStrToday(), startDay);
						if (60 < diff) {
							String str = "ライセンスファイル発行日から2ヶ月が経過していますので利用できません。";
							logger.info(str);
							MsgDialog.showErrorMessage(str);

							return;
						}

						save(bean);
					}
				} catch (Exception e) {
					ErrorHandler.dispose(e);
					MsgDialog.showErrorMessage("ライセンスファイルを正しく認識できません。");
					return;
				}

				bean.print();

				try {
					termOfValidity = Encrypt.hukugou(bean.getTermOfValidity());

					// termOfValidityを形式チェックする
					DateUtil.format(termOfValidity);

				} catch (Exception e) {
					ErrorHandler.dispose(e);
					noticeLicence("ライセンスファイルを正しく認識できません。");
					return;
				}

				// 有効な残り日数の表示を付加
				int diff = DateCalculate.differenceDays(termOfValidity, DateUtil.getStrToday());

				if ( 0 > diff ) {
					logger.info("ライセンス契約期間が終了しました。");
					noticeLicence("CAMServerのライセンス契約期間が終了しました。");

					return;
				}

				// 有効期限が30日未満になった場合のみ表示
				if (diff < 30) {
					noticeLicence("CAMServerのライセンス契約期限の " + diff + " 日前です。", false);
				}

				logger.info("ライセンス期限=" + termOfValidity + " 有効な残りの日数=" + diff + " version=" + ApplicationConfig.version);

				int effectiveUserNumber = 0;
				try {
					effectiveUserNumber = Integer.parseInt(Encrypt.hukugou(bean.getEffectiveUserNumber()));
				} catch (Exception e) {
					ErrorHandler.dispose(e);
					noticeLicence("ライセンスファイルを正しく認識できません。");
					return;
				}

				// ユーザ数チェック
				List list = UserManager.getCAMUserList();
				for (Iterator iter = list.iterator(); iter.hasNext();) {
					User user = (User) iter.next();
					if (user.isServer() || user.isOffline()) {
						iter.remove();
					}
				}
				logger.info("有効利用者数=" + effectiveUserNumber + " アクティブユーザ数=" + list.size());
				// 契約数を5人より多くオーバーして起動した場合停止させる
				if (list.size() > effectiveUserNumber + 5) {
					noticeLicence("CAMServerのライセンス契約のユーザ数を\n継続して超過しているため停止します。");
					return;
				}
				// 一時的にオーバーした場合 注意だけ与える
				if (list.size() > effectiveUserNumber) {
					noticeLicence("CAMServerのライセンス契約のユーザ数を超えました。\n※継続して超過し続けると停止しますのでご注意ください", false);
				}

				// The summary dialog appears once, on the run that first bound the license.
				if (firstLicence) {
					StringBuffer str = new StringBuffer("ライセンスファイルを認識しました。\n\n");
					str.append("ライセンス契約期限 = " + termOfValidity + "\n");
					str.append("有効な残りの日数 = " + diff + "\n");
					str.append("有効利用ユーザ数 = " + effectiveUserNumber + " (アクティブユーザ数=" + list.size() + ")");

					MsgDialog.showInfoMessage(str.toString());

					firstLicence = false;
				}

				okLicence = true;

				return;
			}

			// trial
			String startDay = "";
			// The trial start comes from st.dat's contents, or else from the decrypted stddat in
			// the configuration, which is set to today if absent.
			if ((new File(camServerInfo)).exists()) {
				startDay = new String(IOUtil.readFileByte(camServerInfo));
			} else {
				String trycheck = ApplicationConfig.getInstance().getStddat();
				if (!StringUtil.isExist(trycheck)) {
					saveStddat();

					trycheck = ApplicationConfig.getInstance().getStddat();
				}

				logger.config("stddat=" + trycheck);

				startDay = Encrypt.hukugou(trycheck);
			}

			int diff = DateCalculate.differenceDays(DateUtil.getStrToday(), startDay);
			if (logger.isLoggable(Level.CONFIG))
				logger.config("diff=" + diff);

			// The trial ends once more than trialPeriod days have passed. With 60 days, diff 61
			// ends it and diff 45 leaves 15.
			if (diff > trialPeriod) {
				logger.info("お試し期間が終了しました。startDay = " + startDay);
				noticeLicence("CAMServerのお試し期間が終了しました。");

				// The dialog runs on its own thread, so the check returns without waiting for it.
				new Thread() {
					@Override
                    public void run() {
						MsgDialog.showInfoMessage("CAMServerのお試し期間が終了しました。");
					}
				}.start();

				return;
			}

			String msg = "CAMServerのお試し期間は残り" + (trialPeriod - diff) + "日です。\n\n" + "ライセンスの購入方法は次のURLで確認してください。\n"
					+ "http://vendor.example/blog-entry-106.html#license";

			logger.info(msg);

			// Outside Windows service mode, the window title marks the trial and the notice
			// arrives as a local received message from the system.
			if (!RuntimeUtil.isWinServiceMode()) {
				Main.getInstance().setTitle(Main.getAppTitle() + " トライアル版");

				Message message = createMessage(msg);
				message.userName = "システム";
				RecvMessage.recv(message);
			}

		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * Writes the bean as XML and marks the file read-only.
	 */
	private static void save(LicenceBean bean) {
		bean.print();
		XMLPersistence.store(bean, LicenceBean.licenceFileName);
		new File(LicenceBean.licenceFileName).setReadOnly();
	}

	/**
	 * ライセンスの案内通知を報告する
	 * @param title
	 */
	private static void noticeLicence(String title) {
		noticeLicence(title, true);
	}

	/**
	 * ライセンスの案内通知を報告する
	 * @param title
	 * @param quit true の場合は終了させる
	 */
	private static void noticeLicence(String title, boolean quit) {
		StringBuffer sb = new StringBuffer(title);
		sb.append("\n\n今後もCAMServerをご利用する場合は、");
		sb.append("ライセンスのご購入が必要となります。");
		sb.append("ライセンスのご購入は次のURLで確認してください。\n");
		sb.append("\n");
		sb.append("　http://vendor.example/blog-entry-106.html#license\n");
		sb.append("\n");
		if (quit) {
			sb.append("※CAMServerは自動で停止します。");
			sb.append("\n");
		}
		sb.append("※必要な場合このメッセージを管理者の方へ転送してください。\n");

		Message message = createMessage(sb.toString());

		// Recipients are the configured administrators that UserManager can resolve; ids it cannot
		// resolve are dropped.
		List sendlist = (AdminUserList) XMLPersistence.load(AdminUserList.class, true);
		if (!sendlist.isEmpty()) {
			ArrayList list = new ArrayList();
			for (Iterator iter = sendlist.iterator(); iter.hasNext();) {
				String id = (String) iter.next();
				User u = UserManager.get(id);
				if (u != null)
					list.add(u);
			}
			sendlist.clear();
			sendlist.addAll(list);
		}

		// If no administrator resolves, it falls back to online non-server users. The loop breaks
		// once the list exceeds 3, so at most 4 are messaged.
		if (sendlist.isEmpty()) {
			List list = UserManager.getCAMUserList();
			for (int i = 0; i < list.size(); i++) {
				User user = (User) list.get(i);
				if (user.isServer() || user.isOffline())
					continue;
				sendlist.add(user);
				if (sendlist.size() > 3)
					break;
			}
		}

		SendMessage.sendUsers(message, sendlist);

		if (quit) {
			// 20秒後に停止する（ライセンス登録時は LicenceInputDialog が取り消す）
			if (exitThread != null) {
				exitThread.cancel();
			}
			exitThread = new Timer("CAMServerExit");
			// After 20 seconds it leaves the network, reloads the user list, waits another 60
			// seconds and exits with status 0.
			exitThread.schedule(new TimerTask() {
				@Override
                public void run() {
					IPMessenger.sendDelete();
					IPMessenger.quit();
					UserManager.clear();
					UserManager.load();
					RuntimeUtils.sleepSec(60);

					System.exit(0);
				}
			}, 20 * 1000);
		}
	}

	/**
	 * Builds a message that is timestamped now, already marked opened, sent as CAMServer and aimed
	 * at the messenger panel.
	 */
	private static Message createMessage(String msg) {
		Message message = new Message();
		message.message = msg;
		message.userName = "CAMServer";
		message.setCurrentTime();
		message.setOpened(true);
		message.panelName = "メッセンジャー";

		return message;
	}


	/**
	 * @return 制約されたEffectiveUserNumber数を返す
	 */
	public static int getEffectiveUserNumber() {
		// Runs a full check when no license is loaded yet. If bean is still null, as in trial
		// mode, or the value cannot be decoded or parsed, the catch returns 0.
		try {
			if (bean == null) {
				checkTrialPeriod();
			}
			int effectiveUserNumber = Integer.parseInt(Encrypt.hukugou(bean.getEffectiveUserNumber()));

			return effectiveUserNumber;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Only sets the server-mode property and the default logging configuration.
	 */
	public static void main(String[] args) {
		System.setProperty("cam.isServer", "true");
		LoggerMan.defaultConfiguration();
	}
}
