/*
 * Runs the messaging service from static state. begin loads or creates the RSA key pair, reads the
 * port and bind address, then opens the UDP and TCP servers, retrying or asking the user when a
 * socket error occurs. Once UDP is running, sendRegister and the broadcast methods announce this
 * user's entry, updates and exit on the LAN. User ids that cannot handle encryption are kept in a
 * properties file in the config folder. After each entry broadcast, those users are sent an exit
 * and an encryption-free entry on a background thread. quit closes both servers.
 */
package jp.brisalor.cam.ipmsg;

import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.ExtendedProperties;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import jp.brisalor.cam.Startup;
import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.camcommand.CAMShutdown;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.dialog.StartErrorDialog;
import jp.brisalor.cam.util.Mac;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * IP Messengerの即時メッセージのサービス。
 */
public class IPMessenger {

	/** ロガー */
	private static final Logger logger = Logger.getLogger(IPMessenger.class.getName());

	/** アプリケーション設定 */
	private static ApplicationConfig config = ApplicationConfig.getInstance();

	/** エンコーディング */
	public static final String ENCODING = "Windows-31J";

	/** エンコーディング(UTF-8) */
	public static final String ENCODING_UTF8 = "UTF-8";

	/** パケットの通し番号 */
	static int count = 1;

	/** ポート番号 */
	public static int port = 2425;

	/** バインドされるアドレス */
	public static InetAddress bindAddress = null;

	/** UDPサーバ */
	public static UDPServer udp;

	/** TCPサーバ */
	public static TCPServer tcp;

	/** 公開鍵 */
	public static PublicKey publicKey;

	/** 秘密鍵 */
	public static PrivateKey privateKey;

	/** 非サポート暗号 */
	static ExtendedProperties nonSupportCipherP = new ExtendedProperties();

	/** 非サポート暗号保存先 */
	static String path = Main.getInstance().getConfigPath() + File.separator + "nonSupportCipher.properties";

	/**
	 * Set only when createGenerateKeyPair created and saved a new pair during this run;
	 * sendRegister then sends an exit broadcast and waits 500 ms before sending the entry.
	 */
	private static boolean createdGenerateKey;

	static {
		//非サポート暗号読み込み（読み込めない場合は無視）
		try {
			// Any failure, including a missing file, is ignored and leaves the set empty, so no
			// user is treated as unable to decrypt.
			FileInputStream in = new FileInputStream(path);
			try {
				nonSupportCipherP.load(in);
			} finally {
				in.close();
			}
		} catch (Throwable t) {
		}

		createdGenerateKey = false;
	}

	/**
	 * 暗号非サポートユーザID追加
	 * @param userID 暗号非サポートユーザID
	 */
	public static void addNonSupportCipher(String userID) {
		// Appends the id to the "userid" list and rewrites the whole file; if saving fails, the
		// exception skips the notice to that user.
		nonSupportCipherP.addProperty("userid", userID);
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				nonSupportCipherP.save(out, "");
			} finally {
				out.close();
			}

			//非サポート暗号通知
			sendNonSupportCipher(userID);
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * 暗号非サポートユーザか
	 * @param userID ユーザID
	 * @return 暗号非サポートユーザならtrue
	 */
	public static boolean containsNonSupportCipher(String userID) {
		// When no list is stored, no user is marked, so the answer is false.
		Vector vec = nonSupportCipherP.getVector("userid");

		if (!CollectionsUtil.isExist(vec)) {
			return false;
		}

		if (vec.contains(userID)) {
			return true;
		}

		return false;
	}

	/**
	 * 非サポート暗号通知
	 * @param userID ユーザID
	 */
	public static void sendNonSupportCipher(String userID) {
		// Looks the id up among known users; an unknown id sends nothing.
		try {
			User user = UserManager.get(userID);

			if (user == null) {
				return;
			}

			//暗号送信停止
			user.setEncryptopt(false);

			//送信先アドレス
			InetSocketAddress addr = user.getAddress();

			//パケット送信
			Packet pack = new Packet();
			pack.setUserGroupName();
			// The exit packet is addressed only to that user, not broadcast.
			pack.setOrganizationCommand(IPMSGConst.BR_EXIT);

			pack.setPacketNumber(); // パケットの設定
			byte[] rawData = pack.getBytes();
			UDPServer.send(rawData, addr);

			// A one-second pause separates the exit from the re-entry; the calling thread blocks
			// for the whole second.
			Thread.sleep(1000);

			//パケット送信
			pack = new Packet();
			pack.setUserGroupName();
			pack.setOrganizationCommand(IPMSGConst.BR_ENTRY);
			long command = pack.getCommand();
			// The ENCRYPTOPT value is subtracted from the command the packet built, so the entry
			// reaches this peer without the encryption option.
			command = command - IPMSGConst.ENCRYPTOPT;
			pack.setCommand(command);
			pack.setPacketNumber(); // パケットの設定
			rawData = pack.getBytes();
			UDPServer.send(rawData, addr);
		} catch (Exception e) {
			// Failures are only printed; the caller is not told.
			e.printStackTrace();
		}
	}

	/**
	 * プライベートコンストラクタ
	 */
	private IPMessenger() {
		// 何もしない
	}

	/**
	 * 開始
	 * @return 開始した場合true
	 */
	public static boolean begin() {
		// 公開鍵作成
		if (RuntimeUtil.isEncryptopt()) {
			// Keys are loaded or created only when encryption is on; otherwise publicKey and
			// privateKey stay null.
			createGenerateKeyPair();
		}

		// ポート情報取得
		port = getPort();

		// バインドするアドレスを取得
		bindAddress = RuntimeUtil.getBindAddress();

		// サーバ作成
		udp = new UDPServer();
		// Both servers must exist before open runs, because open copies the udp and tcp fields
		// into its array.
		tcp = new TCPServer();

		return open();
	}

	/**
	 * UDPとTCPのサービスをオープンする。
	 * @return 成功したらtrue、失敗ならfalse(プログラムの終了指示)。
	 */
	private static boolean open() {
		// The firewall notice appears only on first start, on systems other than the listed older
		// Windows versions and Mac, and only when startup has not already confirmed a rule. The
		// process name in the text depends on the run mode.
		if (Application.getMainWindow().isStartFirstTime() && !RuntimeUtils.isWindows2000() && !RuntimeUtils.isWindows9X() && !RuntimeUtils.isMac() && !Startup.okFirewallRule) {
			String procName = "cam.exe";
			if (RuntimeUtil.isWebStart()) {
				procName = "java.exe";
			}
			if (RuntimeUtil.isRunningServerMode()) {
				procName = "camserver.exe";
			}

			MsgDialog.showInfoMessageStop(Main.getInstance(), "初回起動時におけるパーソナルファイアウォールの注意点", "Chat&Messenger は、TCP/UDPを使用しLAN内のメンバーと通信を行います。\n"
					+ "\n今から、Windowsファイアウォール（またはセキュリティソフト）が " + procName + " を\n"
					+ "ブロックするかどうかの問合せが行われた場合、\n"
					+ "「アクセスを許可する」を選択してください。※WindowsXPの場合「ブロックを解除する」\n\n"
					+ "※許可しない場合、メンバーと通信ができませんのでご注意ください。\n" + "※詳しくは次のURLをご覧ください。\n" + "http://www.product-site.example/" + "blog-entry-82.html");
		}

		// 開始
		Server[] servers = { udp, tcp };
		// Counts automatic retries in free-address, server or debug mode; at most three run before
		// the user is asked.
		int retryFreeAddress = 0;
		for (int i = 0; i < servers.length; i++) {
			try {
				logger.config(servers[i].getName() + "を起動します。 bindAddress=[" + bindAddress + "] port=[" + port + "]");

				//IPMessengerプロセスの状態確認
				Mac.confirmIPMsgProc();

				// A SocketException from open or start jumps to the retry handling below.
				servers[i].open();
				servers[i].start();
				continue;
			} catch (SocketException e) {
				logger.warning(e.toString());
				close(servers);
				if (RuntimeUtil.isWinServiceMode()) {
					ErrorHandler.dispose(e);
					// In Windows service mode the failure ends the process with status 9 instead
					// of showing a dialog.
					System.exit(9);
				}

				// close created new udp and tcp objects, so the array is refilled with them before
				// any retry; the closed objects are never reopened.
				servers[0] = udp;
				servers[1] = tcp;

				if (RuntimeUtil.isFreeAddressMode() || RuntimeUtil.isRunningServerMode() || RuntimeUtil.isDebugMode()) {
					if (retryFreeAddress == 0) {
						// Only the first failure asks for a shutdown through CAMShutdown; later
						// retries just wait four seconds each.
						CAMShutdown.requestShutdown();
					}
					RuntimeUtils.sleepSec(4);

					if (retryFreeAddress < 3) {
						// Setting i to -1 lets the loop's i++ restart at the UDP server. Trace:
						// retryFreeAddress goes 0, 1, 2 over three restarts; at 3 the dialog below
						// is shown instead.
						i = -1;
						retryFreeAddress++;
						continue;
					}
				}

				// Answer 1 restarts from the UDP server, answer 2 stops start-up by returning
				// false, and any other answer moves on to the next server and leaves the failed
				// one closed.
				int ans = StartErrorDialog.showDialog();
				switch (ans) {
				case 1:
					// やり直します。
					i = -1;
					break;
				case 2:
					// プログラムを中止
					return false;
				default:
					// 何もしない
				}
			} catch (Exception e) {
				// Any other error is shown as critical, and start-up stops.
				ErrorHandler.dispose(e);
				MsgDialog.showCriticalMsg(e);
				return false;
			}
		}
		return true;
	}

	/**
	 * 開始に失敗したサービスを終了する。
	 * @param servers サービスの配列。
	 */
	private static void close(Server[] servers) {
		for (int i = 0; i < servers.length; i++) {
			servers[i].close();
			// 受信スレッドの終了を待つ。UDPServer のソケットは static なので、待たないと次に開いたソケットで
			// 受信を続け、閉じたと見て自分のポートで開き直してしまう
			try {
				servers[i].join(3000);
			} catch (InterruptedException e) {
			}
		}
		// New objects replace the closed ones so that a retry in open starts fresh servers.
		udp = new UDPServer();
		tcp = new TCPServer();
	}

	/**
	 * RSA暗号化用のキーペアを作成しstaticフィールドに格納する。
	 */
	public static void createGenerateKeyPair() {
		String pub = config.getPublicKey();
		String pri = config.getPrivateKey();

		try {
			// Both saved strings are required; if either is missing, a new pair replaces both.
			if (StringUtil.isExist(pub) && StringUtil.isExist(pri)) {
				publicKey = IPMCipher.makePublicKeySpec(pub);
				privateKey = IPMCipher.makePrivateKeySpec(pri);
			} else {
				// キーペアを新規作成
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
				// A 1024-bit key matches RSA_1024, one of the sizes getCipherCapability
				// advertises.
				kpg.initialize(1024);

				KeyPair kp = kpg.generateKeyPair();

				publicKey = kp.getPublic();
				privateKey = kp.getPrivate();

				pub = IPMCipher.makeRSAPublicKeyString((RSAPublicKey) publicKey);
				pri = IPMCipher.makeRSAPrivateKeyString((RSAPrivateKey) privateKey);

				config.setPublicKey(pub);
				config.setPrivateKey(pri);
				// The new pair is saved to configuration, so later starts load this same pair
				// instead of creating another.
				XMLPersistence.store(config);

				createdGenerateKey = true;
			}
		} catch (Exception e) {
			// A failure is only reported; the keys can stay null, and decryptMessage then returns
			// messages unchanged.
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * プロパティからポート番号を取得する。
	 * @return ポート番号
	 */
	private static int getPort() {
		String portStr = config.getPort();
		try {
			// Surrounding spaces are trimmed. A value outside 1 to 65535, or one that is not a
			// number, falls back to 2425; for example, "70000" gives 2425 and " 2426" gives 2426.
			int value = Integer.parseInt(portStr.trim());
			if (0 >= value || value > 65535) {
				return 2425;
			}
			return value;
		} catch (NumberFormatException e) {
			return 2425;
		}
	}

	/**
	 * 終了する。
	 */
	public static void quit() {
		// Requires begin to have run first, since udp and tcp are null before that.
		udp.close();
		tcp.quit();
	}

	/**
	 * 動作中のサービスがあるか調べる。
	 * @return アクティブならtrue。
	 */
	public static boolean getAlive() {
		// True only when both servers are up; UDP is checked through the class and TCP through the
		// current instance.
		return UDPServer.getAlive() && tcp.getAlive();
	}

	/**
	 * ブロードキャストを行う。自身のユーザー名を公開する。
	 */
	public static void sendRegister() {
		int i = 0;
		// Polls every 100 ms. i is tested before it is incremented, so the twelfth sleep, about
		// 1.2 s in, ends in IllegalStateException.
		while (!UDPServer.getAlive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (i > 10) {
				// 約1秒待っても起動しない場合
				throw new IllegalStateException();
			}
			i++;
		}

		// After a new key pair, an exit goes out first, then a 500 ms pause, then the entry.
		if (createdGenerateKey) {
			sendDelete();
			RuntimeUtils.sleep(500);
		}
		brEntry();
	}

	/**
	 * 自身のユーザー名をブロードキャストする。
	 */
	public static void brEntry() {
		// The second argument is false here and true in brEntryAll; in both cases the stored
		// non-encryption users get their notice afterwards.
		udp.sendBroadcastPacket(IPMSGConst.BR_ENTRY, false);

		sendNoCipher();
	}

	/**
	 * 登録のブロードキャストを行う。
	 */
	public static void brEntryAll() {
		logger.config("登録のブロードキャストを行います。");
		udp.sendBroadcastPacket(IPMSGConst.BR_ENTRY, true);

		sendNoCipher();
	}

	private static void sendNoCipher() {
		// With no stored properties, no thread is started.
		if (nonSupportCipherP.size() == 0) {
			return;
		}

		// The five-second wait and the loop run on a new thread, so the caller does not block.
		// Each stored user gets the exit-and-entry pair, with waitIfContinuous pacing the sends.
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(5000);
				} catch (Exception e) {
				}

				for (Iterator itr = IPMessenger.nonSupportCipherP.getVector("userid").iterator(); itr.hasNext();) {
					String userid = (String) itr.next();
					sendNonSupportCipher(userid);

					UDPServer.waitIfContinuous();
				}
			}
		}.start();
	}

	/**
	 * 登録情報更新のブロードキャストを行う。
	 */
	public static void sendUpdate() {
		// Skipped silently when UDP is not running.
		if (UDPServer.getAlive()) {
			logger.config("更新のブロードキャストを行います。");
			udp.sendBroadcastPacket(IPMSGConst.BR_ABSENCE, true);
		}
	}

	/**
	 * 削除（ログアウト）のブロードキャストを行う。
	 */
	public static void sendDelete() {
		// Like sendUpdate, this is skipped when UDP is down; sendRegister calls it to send an exit
		// before announcing a new key.
		if (UDPServer.getAlive()) {
			logger.config("削除のブロードキャストを行います。");
			udp.sendBroadcastPacket(IPMSGConst.BR_EXIT, true);
		}
	}

	/**
	 * 自身宛のブロードキャストパケットをUDPサーバに向けて送信します。
	 */
	public static void sendLocalBroadcastPacket() {
		try {
			User user = UserManager.currentUser();

			// Sent only when there is no current user or that user is offline; an online user
			// returns at once.
			if (user != null && !user.isOffline()) {
				return;
			}

			// The target is this host's own address at the service port, so the packet goes to the
			// local UDP server.
			InetSocketAddress addr = new InetSocketAddress(InetAddress.getLocalHost().getHostAddress(), port);

			Packet pack = new Packet();
			pack.setUserGroupName();
			pack.setOrganizationCommand(IPMSGConst.BR_ENTRY);

			pack.setPacketNumber(); // パケットの設定
			byte[] rawData = pack.getBytes();
			UDPServer.send(rawData, addr);
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
	}
}
