/*
 * Checks for, downloads and optionally installs an application update advertised under a given
 * version string, and remembers versions the user chose not to be told about again. The suppressed
 * versions live in a properties file in the config directory, which the static initializer loads
 * once; notNoticeAutoVerUp reads that list, storeProps appends to it and saves it, and remove
 * deletes an entry. cofirmAutoVerUpVersion downloads an encrypted archive, decrypts it and
 * compares its hash with the published value. It then asks the user and, if they agree, starts a
 * restart helper through a batch file and exits.
 */
package jp.brisalor.cam.util;

import app.common.AppLogger;
import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.EncryptUtil;
import app.util.ExtendedProperties;
import app.util.HttpClient;
import app.util.IOUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.config.RemoteProperties;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.restart.RestartWindow;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.TaskTrayUtil;

public class AutoVerUp {

	/**
	 * Key in CAMIniFile that counts failed download or decrypt attempts across runs.
	 */
	private static String VERUP_RETRY = "cam.verUpRetry";

	/**
	 * Computed when the class loads, so Main.getInstance must already return a configured instance
	 * before AutoVerUp is first touched.
	 */
	private static String path = Main.getInstance().getConfigPath()
			+ File.separator + "notNoticeAutoVerUp.properties";

	private static ExtendedProperties notNoticeAutoVerUpProps = new ExtendedProperties();

	static {
		// If the file is missing, the suppression list starts empty; a load error is only printed,
		// and the list stays empty.
		File file = new File(path);
		if (file.exists()) {
			try {
				InputStream in = new FileInputStream(path);
				try {
					notNoticeAutoVerUpProps.load(in);
				} finally {
					in.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** 更新ファイル復号用のパスワード */
	static final String PPP = "CHANGE_ME_DECRYPT_PASSPHRASE";

	/**
	 * Each guard below ends the check silently: Windows service mode, no direct connection, a
	 * version already suppressed, or no update URL configured.
	 */
	public static void cofirmAutoVerUpVersion(String autoVerUpVersion) {

		if (RuntimeUtil.isWinServiceMode()) {
			return;
		}

		if (!URLOpenStream.directConnect) {
			return;
		}

		if (notNoticeAutoVerUp(autoVerUpVersion)) {
			return;
		}

		if (!StringUtil.isExist(CAMConst.autoVerUpCAMURL)) {
			return;
		}

		String URL = CAMConst.autoVerUpCAMURL;
		String remoteHash = RemoteProperties.getProperty("cam_hash");

		// Server mode swaps in the server package URL and checks against the srv_hash value
		// instead of cam_hash.
		if (RuntimeUtil.isRunningServerMode()) {
			URL = CAMConst.autoVerUpSRVURL;
			remoteHash = RemoteProperties.getProperty("srv_hash");
		}

		// 公開されている最新のバージョンを通知する
		try {

			// 一度暗号化ファイルを取得
			String zipPath = Main.getInstance().getAutoVerUpZIPPath();
			String zipEncPath = Main.getInstance().getAutoVerUpZIPPath()
					+ ".encryptcam";

			File zipFile = new File(zipPath);
			File zipEncFile = new File(zipEncPath);

			InputStream is = null;
			try {
				// An encrypted copy left from an earlier run, for example after the user picked
				// "later", is reused; a download happens only when that file is absent.
				if (!zipEncFile.exists()) {
					is = HttpClient.getInputStream(URL + ".encryptcam",
							CAMConst.TCP_TIMEOUT);
					AppLogger.debug(AutoVerUp.class, "copyStream:"
							+ zipEncPath);
					IOUtil.copyStream(is, new FileOutputStream(zipEncPath));
				}

				AppLogger.debug(AutoVerUp.class, "decrypt:" + zipEncPath);
				EncryptUtil.decrypt(zipEncFile, zipFile, PPP);
				AppLogger.debug(AutoVerUp.class, "complate:" + zipPath);

			} catch (Throwable e) {
				// Any failure deletes the encrypted copy, so the next check downloads it again.
				// Trace: failures one, two and three store 1, 2 and 3; on the fourth failure the
				// stored value is 3, which is over 2, so the counter is cleared and "retry max"
				// reaches the outer catch, which suppresses this version.
				ErrorHandler.dispose(e);
				zipEncFile.delete();

				int retry = CAMIniFile.getInt(VERUP_RETRY, 0);
				if (retry > 2) {
					CAMIniFile.remove(VERUP_RETRY);
					throw new Exception("retry max");
				}
				CAMIniFile.save(VERUP_RETRY, retry + 1);
				return;
			}

			// The decrypted archive must match the published hash; a mismatch, including a missing
			// remote value, suppresses this version and discards the download.
			String downHash = RuntimeUtil.getHash(zipPath);
			if (!downHash.equals(remoteHash)) {
				zipEncFile.delete();
				storeProps(autoVerUpVersion);
				LoggerMan.getLogger().info("invlid hash");
				return;
			}
			// A verified archive resets the retry count, so later failures start counting from
			// zero.
			CAMIniFile.remove(VERUP_RETRY);

			TaskTrayUtil.displayMessage(null, "最新バージョンが公開されています！！");

			StringBuffer sb = new StringBuffer("最新バージョンが公開されています！！");
			sb.append("\n現在のバージョン ： " + ApplicationConfig.version);
			sb.append("\n最新のバージョン ： " + autoVerUpVersion);
			sb.append("\n　");
			sb.append("\n◆更新履歴の詳細は以下のURLで確認してください。");
			sb.append("\n　http://app-vendor.example/blog-entry-2.html");
			sb.append("\n　");
			sb.append("\n更新履歴には新機能の使い方や、仕様変更などが掲載");
			sb.append("\nされていますので確認される事をお勧めします。");

			sb.append("\n");
			sb.append("\n最新バージョンへ自動でアップデートしますか？\n");

			int ret = MsgDialog.showOptionDialog(Main.getInstance(),
					"バージョンアップ確認", sb.toString(), new String[] { "はい", "後で確認",
							"今回はしない" }, null);

			// The result is the button index: 0 updates now, 1 keeps the encrypted file for a
			// later check, and 2 suppresses this version; any other value, such as closing the
			// dialog, does nothing.
			switch (ret) {
			case 0:
				zipEncFile.delete();
				RuntimeUtils.runLater(new Runnable() {
					public void run() {
						try {
							// The messenger is shut down before the helper starts, so on failure
							// below the application exits anyway rather than keep running.
							IPMessenger.quit();

							// バッチの作成
							String path = Main.getInstance().getWorkPath()
									+ File.separator + "temp_"
									+ System.currentTimeMillis() + "BATCH.bat";

							File f = new File(path);
							f.deleteOnExit();
							// The batch file holds one line: the launch command for RestartWindow,
							// with " 1" appended in server mode.
							IOUtil
									.writeFileLine(
											f,
											Main
													.getInstance()
													.getJavaWorkBatchPath(
															RestartWindow.class)
													+ (RuntimeUtil
															.isRunningServerMode() ? " 1"
															: ""));

							// 立ち上がるのを確認する
							Runtime r = Runtime.getRuntime();
							Process p = r.exec(path, null, new File(Main
									.getInstance().installPath));

							InputStream in = p.getInputStream();
							BufferedReader br = new BufferedReader(
									new InputStreamReader(in));
							String line;

							boolean isSuccess = false;
							// Success requires a line of the batch output that contains
							// RestartWindow's class name; if the output ends without one, the loop
							// finishes with isSuccess false and an IllegalStateException follows.
							// The one-second pause gives the process time to finish writing.
							while ((line = br.readLine()) != null) {
								if (line.indexOf(RestartWindow.class.getName()) != -1) {
									LoggerMan.getLogger().config(line);
									RuntimeUtils.sleepSec(1); // プロセスに書き込み中
									isSuccess = true;
									break;
								}
							}
							br.close();
							in.close();
							p.destroy();

							if (!isSuccess) {
								throw new IllegalStateException();
							}

							System.exit(0);

						} catch (Throwable e) {
							// Any failure in the restart path suppresses this version, tells the
							// user to update by hand and still exits.
							ErrorHandler.dispose(e);

							AutoVerUp.storeProps(autoVerUpVersion);

							MsgDialog
									.showErrorMessageStop(
											Main.getInstance(),
											"今回は自動バージョンアップができませんでした。\nお手数ですが手動にてバージョンアップしてください。");

							System.exit(0);
						}
					}
				});
				break;

			case 1: // 後で確認
				break;

			case 2: // 今回はしない
				zipEncFile.delete();
				storeProps(autoVerUpVersion);
				break;

			default:
			}

		} catch (Exception e) {
			// Also receives "retry max" and any other error in the steps above, so a version that
			// keeps failing is not offered again.
			ErrorHandler.dispose(e);
			storeProps(autoVerUpVersion);
		}
	}

	/**
	 * @param autoVerUpVersion
	 */
	public static boolean notNoticeAutoVerUp(String autoVerUpVersion) {
		// ////////////////////////
		//
		// 今回は通知しないに記載があるかを確認する
		//
		Vector vec = notNoticeAutoVerUpProps
				.getVector("notNoticeAutoVerUp");

		// A missing or empty list means no version is suppressed.
		if (CollectionsUtil.isExist(vec)) {
			if (vec.contains(autoVerUpVersion)) {
				// 記載があった場合は、ダイアログを表示しない
				return true;
			}
		}
		return false;
	}

	/**
	 * @param autoVerUpVersion
	 */
	private static void storeProps(String autoVerUpVersion) {
		try {
			// 今回は通知しないと登録
			notNoticeAutoVerUpProps.addProperty("notNoticeAutoVerUp",
					autoVerUpVersion);
			notNoticeAutoVerUpProps.save(new FileOutputStream(path), "");
		} catch (IOException e1) {
			ErrorHandler.dispose(e1);
		}
	}

	/**
	 * @param autoVerUpVersion
	 */
	public static void remove(String autoVerUpVersion) {
		try {
			// 今回は通知しないを削除
			notNoticeAutoVerUpProps.getVector("notNoticeAutoVerUp").remove(
					autoVerUpVersion);
			notNoticeAutoVerUpProps.save(new FileOutputStream(path), "");
		} catch (IOException e1) {
			ErrorHandler.dispose(e1);
		}
	}

}
