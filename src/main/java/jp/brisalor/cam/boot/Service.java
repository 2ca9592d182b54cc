/*
 * Starts the server variant of the application and provides a Swing menu for managing it as a
 * Windows service. main points user.home at the working directory, reuses Bootstrap.setArgs, adds
 * jars from sys/lib to the classpath, builds and activates Main, and calls
 * StartupService.startCAM. start runs main and then keeps the calling thread alive by polling the
 * shared volatile stop flag every 5 seconds. stop() saves users, quits the messenger and sets that
 * flag. The menu items check registration with sc and run VBScript files under win_service through
 * doCmd.
 */
package jp.brisalor.cam.boot;

import app.common.ErrorHandler;
import app.util.DateUtil;
import app.util.ProcessUtil;
import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import jp.brisalor.cam.StartLock;
import jp.brisalor.cam.StartupService;
import jp.brisalor.cam.UncaughtHandler;
import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.CAMServer;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.TaskTrayUtil;
import jp.brisalor.cam.util.RuntimeUtil;

import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;

public class Service {

	private static Logger logger = Logger.getLogger(Service.class.getName());

	/**
	 * Written by stop() and read by the loop in start. It is volatile so the loop sees a change
	 * made on another thread.
	 */
	protected static volatile boolean stop;
	private static final String INSTALL_SERVICE_TXT = "サービスのインストール";
    private static final String REMOVE_SERVICE_TXT = "サービスのアンインストール";
    private static final String START_SERVICE_TXT = "サービスとして再起動";

	public static void start(String[] args) {
		main(args);
		// The loop ends at most about 5 seconds after stop() runs. If main fails, it calls
		// System.exit, so this loop is never reached.
		while (!stop) {
			logger.config("sleep 5");
			RuntimeUtils.sleepSec(5);
		}
		logger.info("CAMServer Service exit.");
	}

	/**
	 * システム終了
	 * ユーザ情報退避
	 * メッセージ送信
	 * メッセンジャー終了
	 * フラグ設定
	 */
	public static void stop() {
		// A failed save is only reported, so sendDelete and quit still run.
		try {
			UserManager.save();
			logger.info("UserManager save on stop");
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
		IPMessenger.sendDelete();
		IPMessenger.quit();
		logger.info("CAMServer quit "
				+ DateUtil.getStrToday("yyyy/MM/dd HH:mm:ss"));
		// The flag is set last, so start returns only after the messenger has quit.
		stop = true;
	}

	/**
	 * CAMServer 起動
	 */
	public static void main(String[] args) {
		try {
			// This value comes from the original user.home, before the next line replaces
			// user.home with user.dir; swapping the two would put it under the working directory.
			CAMServer.tryCAMServerInfoDir = System.getProperty("user.home")
					+ File.separator + ".germac" + File.separator;
			//.germacは元のHOMEに配置し、user.home は user.dir に置き換える。
			System.setProperty("user.home", System.getProperty("user.dir"));
			
			UncaughtHandler.initialize();
			// setArgs runs after the user.home swap, so on macOS or under Web Start it looks for
			// cam.ini beneath the working directory.
			Bootstrap.setArgs(args);
			LoggerMan.defaultConfiguration(RuntimeUtil.isProductionMode());
			
			logger.info("======= start CAMServer ==========================================");
			logger.info(System.getProperty("java.application.path") + "\\"
					+ System.getProperty("java.application.name"));
			logger.info(System.getProperty("java.application.version"));
			logger.info("user.home = " + System.getProperty("user.home"));
			logger.info("user.dir = " + System.getProperty("user.dir"));
			logger.info("WinServiceMode = " + RuntimeUtil.isWinServiceMode());

			//sys/lib の jar をクラスパスに追加する
			File dir = new File("sys/lib/").getAbsoluteFile();
			// The jar list is given to RuntimeUtils.addJar before Main is constructed.
			ArrayList<File> jars = new ArrayList<File>();
			jars.add(new File(dir, "l2fprod-common-outlookbar.jar"));
			jars.add(new File(dir, "jdic.jar"));
			jars.add(new File(dir, "fscalendercombo.jar"));
			jars.add(new File(dir, "l2fprod-common-outlookbar.jar"));
			jars.add(new File(dir, "swt.jar"));
			jars.add(new File(dir, "jna.jar"));
			jars.add(new File(dir, "lti-civil-no_s_w_t.jar"));
			jars.add(new File(dir, "mail.jar"));
			RuntimeUtils.addJar(jars);

			Main main = new Main();
			main.initialize();
			Main.active();
			main.startAfter();
			
			// This block runs only outside Windows service mode. The window titled with
			// camserver.exe's absolute path is looked up through SWT's win32 calls and sent a
			// system command; a failure there is reported without stopping startup. The current
			// user.name is then saved as cam.loginUserName.
			if (!RuntimeUtil.isWinServiceMode()){
				try{
					//camserver.exe のウィンドウを最小化する
					int hWnd = OS.FindWindow(null, new TCHAR(1,
							new File("camserver.exe").getAbsolutePath(), true));
					OS.SendMessage(hWnd, OS.WM_SYSCOMMAND, 0xF020, 0);
				}catch(Throwable e){
					ErrorHandler.dispose(e);
				}
				CAMIniFile.save("cam.loginUserName", System.getProperty("user.name"));
			}
			StartupService.startCAM();
		} catch (Throwable e) {
			// Any startup failure is reported, and the process exits with status 0.
			ErrorHandler.dispose(e);
			System.exit(0);
		}
	}

	// ***********************
	// サービスメニュー
	// ***********************
	private JMenu serviceMenu = null;
	private JMenuItem installServiceItem = null;
	private JMenuItem removeServiceItem = null;
	private JMenuItem startServiceItem = null;
	private JMenuItem servicesMscItem = null;

	/**
	 * Each call builds a new menu and new items and replaces the stored fields. The order is
	 * restart, then install and remove, then the control panel item.
	 */
	public JMenu getServiceMenu() {
		serviceMenu = new JMenu();
		serviceMenu.setText("サービス");
		serviceMenu.add(getStartServiceItem());
		serviceMenu.addSeparator();
		serviceMenu.add(getInstallServiceItem());
		serviceMenu.add(getRemoveServiceItem());
		serviceMenu.addSeparator();
		serviceMenu.add(getServicesMscItem());
		return serviceMenu;
	}

	private JMenuItem getServicesMscItem() {
		servicesMscItem = new JMenuItem();
		servicesMscItem.setText("コントロールパネルを開く");
		servicesMscItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				try {
					ProcessUtil.execNoWait("services.msc");
				} catch (Exception ex) {
					ErrorHandler.dispose(ex);
				}
			}
		});
		return servicesMscItem;
	}

	private JMenuItem getInstallServiceItem() {
		installServiceItem = new JMenuItem();
		installServiceItem.setText(INSTALL_SERVICE_TXT);
		installServiceItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Installation is refused when sc already lists the service. services.msc opens
				// instead so the user can see which executable is registered.
				if (existServiceWithSc()) {
					MsgDialog.showInfoMessageStop("既に CAMServerService が Windows サービスとして登録されています。\n\n" +
							"コントロールパネルを開きますので、どのパスの camserver.exe が登録されているか確認してください。\n" + 
							"登録する camserver.exe を変更する場合は、一度[サービスのアンインストール]を実行してください。");
					try {
						ProcessUtil.execNoWait("services.msc");
					} catch (Exception ex) {
						ErrorHandler.dispose(ex);
					}
					return;
				}
				doCmd("installSvc.vbs");
			}
		});
		return installServiceItem;
	}

	private JMenuItem getRemoveServiceItem() {
		removeServiceItem = new JMenuItem();
		removeServiceItem.setText(REMOVE_SERVICE_TXT);
		removeServiceItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				doCmd("removeSvc.vbs");
			}
		});
		return removeServiceItem;
	}

	private JMenuItem getStartServiceItem() {
		startServiceItem = new JMenuItem();
		startServiceItem.setText(START_SERVICE_TXT);
		startServiceItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Restarting as a service requires an existing registration, and the user must
				// choose option 0 before shutdown begins.
				if (!existServiceWithSc()) {
					MsgDialog.showInfoMessageStop("CAMServer がサービスとして登録されていませんでした。\n\n" +
							"最初に一度だけ[サービスのインストール]を実行しWindowsへサービスの登録を実施してください。\n" +
							"その後は[サービスとして再起動]で実行が可能です。");
					return;
				}
				int ret = MsgDialog.showOptionDialog(
						Main.getInstance(),
						"サービス開始後、このCAMServerは停止しますがよろしいですか?");
				if (ret != 0) {
					return;
				}
				// The steps share one try block, so a failure skips the remaining ones. The start
				// script still runs and the process still exits.
				try {
					IPMessenger.quit();
					StartLock.getInstance().release();// ロックの解除
					UserManager.save();
					TaskTrayUtil.removeTrayIcon();
					LoggerMan.close();
				} catch (Exception e2) {
					ErrorHandler.dispose(e2);
				}
				doCmd("startSvc.vbs");
				System.exit(0);
			}
		});
		return startServiceItem;
	}

	/**
	 * Runs win_service\<cmd> through ProcessUtil.readCommand and treats ret[2] as the status.
	 * Anything other than "0" becomes an exception whose message joins ret[0] and ret[1].
	 * Exceptions are shown in a critical dialog rather than thrown to the caller.
	 */
	private static void doCmd(String cmd) {
		try {
			String[] ret = ProcessUtil.readCommand("win_service\\" + cmd);
			if (!"0".equals(ret[2])) {
				throw new Exception(ret[0] + ret[1]);
			}
		} catch (Exception e) {
			MsgDialog.showCriticalMsg(e);
		}
	}

	/**
	 * サービスを停止する。
	 */
	public static void stopService() {
		try {
			doCmd("stopSvc.vbs /SILENT");
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * net start lists only started services, so this is true only while the service is running.
	 * Any command failure counts as absent.
	 */
	public static boolean existService() {
		try {
			String ret = ProcessUtil.readCmd("net start");
			if(ret.indexOf("CAMServerService") == -1){
				return false;
			}else{
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * sc query with state= all also lists stopped services, so this detects registration in any
	 * state. The space after "state=" is part of the sc syntax.
	 */
	public static boolean existServiceWithSc() {
		try {
			String ret = ProcessUtil.readCmd("sc query state= all");
			if(ret.indexOf("CAMServerService") == -1){
				return false;
			}else{
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
}
