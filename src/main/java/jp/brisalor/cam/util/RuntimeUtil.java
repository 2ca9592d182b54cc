/*
 * Static helpers that answer runtime questions for both the client and the server mode. They
 * report which mode is running (from system properties such as cam.isServer), which license tier
 * applies, which network address to bind and broadcast to, and what to put in environment and
 * diagnostic reports. Process-wide state lives in static fields: the login user id, the cached
 * host name and local host, the absence status, the trial flag and a shared MD5 adapter. The
 * static initializer at the end builds userId and creates the adapter that getHash relies on. The
 * trial flag stays false until setupForTrialUser runs, so the premium and campaign checks that
 * read it depend on that call.
 */
package jp.brisalor.cam.util;

import app.common.ErrorHandler;
import app.util.BeanUtil;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.Debug;
import app.util.HttpClient;
import app.util.IOUtil;
import app.util.MessageDigestAdapter;
import app.util.NetInterfaceUtil;
import app.util.ProcessUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;
import app.util.tools.ZipWrite;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.MessageAttachPathMap;
import jp.brisalor.cam.config.RemoteProperties;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.CAMServer;
import jp.brisalor.cam.server.FunctionDef;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.actions.help.FriendInvite;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class RuntimeUtil {
    private static final Logger logger = Logger.getLogger(RuntimeUtil.class.getName());

    public static boolean isPacketTrace = false;

    /**
     * Key of the system property that getLoginName reads before it falls back to the OS user name.
     */
    public static final String LOGIN_USER_NAME = "cam.loginUserName";

    /**
     * Set once by the static initializer as the uppercased "login@host" form; for example, login
     * "taro" on host "pc01" gives "TARO@PC01".
     */
    private static String userId; // ログインユーザーId

    /**
     * 管理者権限があるかを表す。
     */
    public static boolean isAdminUser;

    /**
     * ログインユーザーIdを返す。
     *
     * @return ログインユーザーId
     */
    public static String getUserId() {
        return userId;
    }

    /**
     * Prefers the cam.loginUserName property whenever StringUtil.isExist accepts it, so a
     * configured name overrides the account name from user.name.
     */
    public static String getLoginName() {
        String username = System.getProperty(LOGIN_USER_NAME);
        if (StringUtil.isExist(username)) {
            return username; // 設定ログインユーザーを返す
        }
        return System.getProperty("user.name");//ログイン
    }

    /**
     * True only when UserManager reports a server, this process is not itself in server mode, and
     * that server reports the given version or above; all three conditions must hold.
     */
    public static boolean isServerAvailable(String version) {
        if (UserManager.isServerAvailable() && !RuntimeUtil.isRunningServerMode() &&
            UserManager.getServer().isAboveVersion(version)) {
            return true;
        }
        return false;
    }

    /**
     * Same test as the versioned overload but without a version check, so any reachable server
     * counts while running as a client.
     */
    public static boolean isServerAvailable() {
        if (UserManager.isServerAvailable() && !RuntimeUtil.isRunningServerMode()) {
            return true;
        }
        return false;
    }

    /**
     * Checks only that a server address is configured, not that the server responds;
     * isServerAvailable is the check for an actual connection.
     */
    public static boolean isServerExistence() {
        if (StringUtil.isExist(ApplicationConfig.getInstance().getServerAddress()) && !RuntimeUtil.isRunningServerMode())
            return true;
        return false;
    }

    /**
     * Shows a dialog naming the minimum server version and returns false, so callers can stop a
     * feature with one call.
     */
    public static boolean isServerAvailableShowInfo(String version) {
        if (!isServerAvailable(version)) {
            MsgDialog.showInfoMessage("この機能は、CAMServer v" + version + "から利用可能です。");
            return false;
        }
        return true;
    }


    /**
     * サーバーモードで起動中か判定する。 System.propatiesの cam.isServerで判定する。
     *
     * @return 起動中の場合true
     */
    public static boolean isRunningServerMode() {
        // Only the exact lowercase string "true" enables the mode; an unset property or "TRUE"
        // gives false. The other property checks here use the same rule.
        String isServer = System.getProperty("cam.isServer");
        return "true".equals(isServer);
    }

    /**
     * windows Serviceモードで起動中か判定する。 System.propatiesの cam.winServiceModeで判定する。
     *
     * @return 起動中の場合true
     */
    public static boolean isWinServiceMode() {
        String isServer = System.getProperty("cam.winServiceMode");
        return "true".equals(isServer);
    }

    /**
     * FreeAddress環境か判定する。
     *
     * @return true FreeAddress環境
     */
    public static boolean isFreeAddressMode() {
        // Presence of a file named FREEADDRESS in the system library folder alone switches the
        // mode on. This needs Main.getInstance() to be ready, because the static initializer calls
        // it.
        return (new File(Main.getInstance().getSysLibPath(), "FREEADDRESS")).exists();
    }

    /**
     * カスタマイズ版（通話画面の位置固定など）か判定する。 System.propatiesの cam.isNetcorpCustomizeで判定する。
     */
    public static boolean isNetcorpCustomize() {
        return "true".equals(System.getProperty("cam.isNetcorpCustomize"));
    }

    /**
     * インストールディレクトリ（起動時のカレントディレクトリ）
     */
    public static String getInstallDir() {
        return Main.getInstance().installPath;
    }

    /**
     * 画面が小さい（幅1280未満）か
     */
    public static boolean isLowGraphicWindow() {
        // A headless environment reports width 0, so this returns true there.
        return getScreenWidth() < 1280;
    }

    /**
     * 画面が中程度（幅1280以上1920未満）か
     */
    public static boolean isMiddleGraphicWindow() {
        // Half-open range: 1280 counts as middle, 1920 does not.
        int w = getScreenWidth();
        return 1280 <= w && w < 1920;
    }

    private static int getScreenWidth() {
        // Checked first because Toolkit.getScreenSize throws HeadlessException when no display is
        // available; 0 stands in for the width.
        if (GraphicsEnvironment.isHeadless()) {
            return 0;
        }
        return Toolkit.getDefaultToolkit().getScreenSize().width;
    }

    /**
     * 実行環境の性能（最大ヒープ 512MB を基準）に応じて値を 0.5～2倍する。
     */
    public static double getValueForEnvSpec(double value) {
        // The rate is max heap divided by 512 MB, clamped to 0.5..2.0. A 1024 MB heap gives rate
        // 2.0 and doubles the value; 256 MB halves it; 128 MB gives 0.25, which is clamped to 0.5;
        // 4096 MB is clamped to 2.0.
        double rate = Runtime.getRuntime().maxMemory() / (512.0 * 1024 * 1024);
        return value * Math.max(0.5, Math.min(2.0, rate));
    }

    /**
     * 広告を表示しないか判定する。
     *
     * @return true 広告非表示
     */
    public static boolean isNotDisplayAdvert() {
        String advertisement  = System.getProperty("cam.isNotDisplayAdvert");
        return "true".equals(advertisement );
    }

    /**
     * WebStartモード
     *
     * @return true WebStart環境
     */
    public static boolean isWebStart() {
        String isWebStart = System.getProperty("cam.isWebStart");
        return "true".equals(isWebStart);
    }

    /**
     * JREバンドル環境か判定する 使用JREがCAM内同梱jreか判定する
     *
     * @return true JREバンドル環境
     */
    public static boolean isJreBundle() {
        // Both paths are lowercased so that case differences in Windows paths do not matter; the
        // JRE counts as bundled when its home path starts with the workspace path.
        String home = System.getProperty("java" + ".home").toLowerCase();
        String camHome = Main.getInstance().getWorkSpacePath().toLowerCase();
        return home.startsWith(camHome);
    }



    /**
     * デバッグモードで起動中か判定する。 System.propatiesの cam.isDebugModeで判定する。
     *
     * @return 起動中の場合true
     */
    public static boolean isDebugMode() {
        String mode = System.getProperty("cam.isDebugMode");
        return "true".equals(mode);
    }

    /**
     * Simply the negation of isDebugMode, so an unset property means production.
     */
    public static boolean isProductionMode(){
        return ! isDebugMode();
    }

    /**
     * Log出力のエンコーディングを返す。
     */
    public static String getLogEncoding() {
        // Non-Windows systems always log in UTF-8; on Windows the configuration decides between
        // UTF-8 and the Japanese Windows-31J code page.
        if (!RuntimeUtils.isWindows())
            return "UTF-8";

        if (ApplicationConfig.getInstance().isEnableUTF8())
            return "UTF-8";
        return "Windows-31J";
    }


    /**
     * 日時｛nn月mm日 hh:hh｝のStringを取得する
     *
     * @return 日時｛nn月mm日 hh:hh｝の日時情報
     */
    public static String getDayTime() {
        // The pattern gives zero-padded month/day and 24-hour hour:minute, separated by a slash
        // and a colon.
        return DateUtil.getStrToday("MM/dd HH:mm");
    }

    /**
     * Filled by the first successful getLocalHost call; it stays null after a failed lookup, so
     * the lookup is retried on the next call.
     */
    private static InetAddress localHost;
    /**
     * Filled by getHostName; it is bypassed entirely in free-address mode.
     */
    private static String hostName;

    /**
     * 実際にバインドするアドレスを返す。
     *
     * @return
     */
    public static InetAddress getBindAddress() {
        // Returns null when no bind address is configured. A configured address that is not on
        // this machine, or cannot be resolved, is replaced and removed from the configuration.
        ApplicationConfig config = ApplicationConfig.getInstance();
        String addr = config.getBindAddress();
        if (!StringUtil.isExist(addr))
            return null;

        InetAddress address = null;
        try {
            // The check throws so that a foreign address and an unresolvable one end up in the
            // same recovery path in the catch block.
            if (!isBindableAddress(addr))
                throw new Exception();
            address = InetAddress.getByName(addr);
        } catch (Exception e) {
            // Configに保存されたアドレスが誤っている場合は、
            // システムデフォルトのアドレスに変えて保存する。
            address = getLocalHost();
            // Clearing the address and persisting the configuration means later calls return null
            // at the first check instead of retrying the bad address; the fallback from
            // getLocalHost may itself be null.
            config.setBindAddress(null);
            XMLPersistence.store(config);
        }
        return address;
    }

    /**
     * サブネットマスクを文字列で返す。
     *
     */
    public static String getSubnetMask() {
        try {
            LinkedHashMap<String, NetInterfaceUtil.IPConfig> allIPAddresses =
                    NetInterfaceUtil.getEnableIPAddresses();

            ApplicationConfig config = ApplicationConfig.getInstance();
            String addr = config.getBindAddress();
            // 現在のバインドアドレスと一致する場合
            if (StringUtil.isExist(addr)) {
                // Lookup is by exact address text, so the configured string must match the key
                // format NetInterfaceUtil uses.
                NetInterfaceUtil.IPConfig iponfig = allIPAddresses.get(addr);
                if (iponfig != null)
                    return iponfig.getSubnetMaskStr();
            }

            // Copied into a list only so the first value can be picked by index, in the map's
            // insertion order.
            ArrayList<NetInterfaceUtil.IPConfig> ipConfigs = new ArrayList<NetInterfaceUtil.IPConfig>();
            ipConfigs.addAll(allIPAddresses.values());
            return ipConfigs.get(0).getSubnetMaskStr();

        } catch (Exception e) {
            ErrorHandler.dispose(e);
            return "255.255.255.0";
        }
    }


    /**
     * バインドアドレスとポートがバインドできるかチェックする。 バインド可ならtrue
     *
     * @param bindAddress
     *            バインドアドレス
     * @param port
     *            ポート
     * @return バインド可ならtrue
     */
    public static boolean enableBind(String bindAddress, String port) {

        // とりあえずUDPで試す。
        try {
            // UDP
            DatagramSocket socketDatagramSocket =
                new DatagramSocket(Integer.parseInt(port), InetAddress
                               .getByName(bindAddress));
            // Each probe socket is closed at once, because the goal is only to learn whether
            // binding succeeds. A port that does not parse, an unresolvable address or a port in
            // use all lead to false.
            socketDatagramSocket.close();
        } catch (Exception e) {
            return false;
        }
        // サーバーソケットが使用できるか。
        try {
            // The TCP probe runs only after the UDP one succeeded, because both protocols must be
            // free on the same address and port; a backlog of -1 lets ServerSocket use its
            // default.
            ServerSocket server =
                new ServerSocket(Integer.parseInt(port), -1, InetAddress
                                 .getByName(bindAddress));
            server.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * ポートに指定された数字がポート番号範囲内ならtrue
     *
     * @param port
     *            ポート
     * @return ポート番号範囲内ならtrue
     */
    public static boolean enablePort(String port) {
        try {
            // The port text is trimmed first, so " 2425 " passes. The valid range is 1 to 65535:
            // "0" and "70000" fail, non-numeric text fails, and a null port throws
            // NullPointerException because only NumberFormatException is caught.
            int value = Integer.parseInt(port.trim());
            if (0 >= value || value > 65535) {
                return false;
            }
            return true;
        } catch (NumberFormatException ne) {
            return false;
        }
    }

    /**
     * IPアドレスが自機のローカルアドレスと一致するか判定します。
     *
     * @param bindAddress
     *            IPアドレス
     * @return 自機のローカルアドレスと一致する場合true
     */
    public static boolean isBindableAddress(String bindAddress) {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            InetAddress[] local = InetAddress.getAllByName(addr.getHostName());
            String[] localAddresses = new String[local.length];
            for (int i = 0; i < local.length; i++) {
                localAddresses[i] = local[i].getHostAddress();
                if (localAddresses[i].equals(bindAddress))
                    return true;
            }
            return false;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * ブロードキャストアドレスを取得する。
     *
     * @return
     */
    public static HashSet getBroadcastAddress() {
        // The set always holds the UDPServer local broadcast constant, even when enumeration
        // fails; duplicates collapse because it is a set.
        HashSet set = new HashSet();
        set.add(UDPServer.LOCAL_BROADCAST_ADDRESS);

        try {
            Collection<NetInterfaceUtil.IPConfig> allIPAddresses = NetInterfaceUtil.getEnableIPAddresses().values();
            // Per-interface broadcast addresses are added only when more than one address is
            // enabled; with a single interface, only the constant is used.
            if (allIPAddresses.size() > 1) {
                for (NetInterfaceUtil.IPConfig ipConfigs : allIPAddresses) {
                    set.add(ipConfigs.broadcast.getHostAddress());
                }
            }
        } catch (Exception e) {
            ErrorHandler.dispose(e);
        }

        return set;
    }

    /**
     * 暗号化を行うか判定する。
     *
     * @return true : 暗号化を行う。
     */
    public static boolean isEncryptopt() {
        // 設定を読み込む・
        if (!ApplicationConfig.getInstance().isEncrypt())
            return false;

        // JDK1.5の場合、bouncycastleライブラリパッチ不要
        if (RuntimeUtils.isJava15Above())
            return true;

        // bouncycastle ライブラリがあるか確認する。
        try {
            // On Java 1.5 and above the method has already returned true without loading anything.
            // Older runtimes load the BouncyCastle provider by reflection and register it, and
            // Throwable is caught so that a missing class also yields false instead of an error.
            Security.addProvider((Provider) BeanUtil.newInstance("org.bouncycastle.jce.provider.BouncyCastleProvider"));
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    /**
     * WindowsファイアウォールのCAMルールを取得する
     * @return CAMルール
     */
    public static String showFirewallRule() {
        // The executable name that the firewall rule is looked up by depends on whether this
        // process runs in server mode.
        String exe = "cam.exe";
        if (RuntimeUtil.isRunningServerMode())
            exe = "camserver.exe";
        try {
            String cmd = "netsh advfirewall firewall show rule name=" + exe + " verbose";
            if (RuntimeUtils.isWindowsXP()) {
                // On Windows XP the older netsh firewall syntax is used, and findstr filters its
                // output down to lines naming the executable.
                cmd = "netsh firewall show config verbose = ENABLE | findstr " + exe;
            }
            String[] rets = ProcessUtil.readCommand(cmd);
            // Only the first element of the command result is returned; any failure is logged and
            // gives an empty string.
            String text = rets[0];
            return text;
        } catch (Exception e) {
            ErrorHandler.dispose(e);
            return "";
        }
    }

    /**
     * Returns true on Java 1.5 and above; otherwise it shows the upgrade notice and returns false
     * so the caller aborts.
     */
    public static boolean confirmAndShowInfoJava15Above() {
        if (!RuntimeUtils.isJava15Above()) {
            MsgDialog.showInfoMessage("この操作はJRE1.5以上が必要です。\n\n" +
                                      "JREのバージョンアップは以下ご覧ください。\n" +
                                      "http://vendor-site.example/blog-entry-25.html");
            return false;
        }
        return true;
    }
    /**
     * Same check and notice as the overload without arguments.
     */
    public static boolean confirmAndShowInfoJava15Above(Component parentComponent) {
        if (!RuntimeUtils.isJava15Above()) {
            MsgDialog.showInfoMessage("この操作はJRE1.5以上が必要です。\n\n" +
                                      "JREのバージョンアップは以下ご覧ください。\n" +
                                      "http://vendor-site.example/blog-entry-25.html"
            );
            return false;
        }
        return true;
    }

    /**
     * The same pattern as the 1.5 check, with Java 1.6 as the threshold.
     */
    public static boolean confirmAndShowInfoJava16Above() {
        if (!RuntimeUtils.isJava16Above()) {
            MsgDialog.showInfoMessage("この操作はJRE1.6以上が必要です。\n\n" +
                                      "JREのバージョンアップは以下ご覧ください。\n" +
                                      "http://vendor-site.example/blog-entry-25.html");
            return false;
        }
        return true;
    }

    /**
     * Guards client-only features: in server mode it shows a notice and returns false.
     */
    public static boolean confirmAndShowServerMode() {
        if (isRunningServerMode()) {
            MsgDialog.showInfoMessage("CAMServerではこの機能は利用できません。");
            return false;
        }
        return true;
    }

    public static boolean isBroadcastAddress(String broadcastAddress) {
        //   ブロードキャストアドレスが正しい形式で入力されているか
        try {
            // The constructor tries to resolve the text. An unresolved name leaves getAddress()
            // null, so the next call throws and the method returns false; an out-of-range
            // IPMessenger.port would also throw.
            InetSocketAddress address =
                new InetSocketAddress(broadcastAddress, IPMessenger.port);
            address.getAddress().getHostAddress();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * ホスト名をキャッシュして返すWrapper
     *
     * @return
     */
    public static String getHostName() {
        // In free-address mode the fixed marker is returned on every call and nothing is cached.
        // Otherwise the first resolved name is uppercased and cached; any exception, such as a
        // null from getLocalHost, gives "unknown" and leaves the cache empty.
        try {
            if (isFreeAddressMode()) {
                return "_FAH_";
            }
            if (hostName != null)
                return hostName;

            InetAddress addr = getLocalHost();
            // Uppercased so that userId and every later comparison use one case.
            hostName = addr.getHostName().toUpperCase();

            // An empty name from the lookup falls back to running the hostname command.
            if (!StringUtil.isExist(hostName)) {
                // 　getLocalHostに失敗するため、Runtime.execでhostnameを行う。
                hostName = getHostNameForCmd().toUpperCase();
                return hostName.toUpperCase();
            }

            // WindowsXPが返す日本語ホスト名が"??????"になるため、hostname.exe利用する。
            if (hostName.substring(0, 1).getBytes()[0] == '?'){
                hostName = getHostNameForCmd().toUpperCase();
                return hostName.toUpperCase();
            }
            return hostName;
        } catch (Exception e) {
            ErrorHandler.dispose(e);
        }
        return "unknown";
    }

    /**
     * cmd.exe　経由で Hostnameを取得する。
     * @return
     */
    private static String getHostNameForCmd() {
        try {
            // The first element of the command result is trimmed to drop the trailing line break;
            // failures are rethrown unchecked so getHostName's catch handles them.
            String s = ProcessUtil.execCommand("hostname")[0].trim();
            return s;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * ローカルホストをキャッシュして返すWrapper
     *
     * @return
     */
    public static InetAddress getLocalHost() {
        // Only a successful lookup is cached; after an UnknownHostException the method returns
        // null and tries again next time.
        if (localHost != null)
            return localHost;
        try {
            localHost = InetAddress.getLocalHost();
            return localHost;
        } catch (UnknownHostException e) {
            return null;
        }
    }



    /**
     * Whether the user is marked away; it starts false and changes only through setAbsence.
     */
    private static boolean absence; // 離席中
    /**
     * Default away message; setAbsenceMsg replaces it.
     */
    private static String absenceMsg = "席をはずしています。"; // 離席中メッセージ

    /**
     * 離席中か判定する。
     *
     * @return 離席中ならtrue
     */
    public static boolean isAbsence() {
        return absence;
    }

    /**
     * 離席中情報を設定する。
     *
     * @param absence
     *            離席中ならtrue
     */
    public static void setAbsence(boolean absence) {
        RuntimeUtil.absence = absence;
    }

    /**
     * 離席中のメッセージを返す。
     *
     * @return
     */
    public static String getAbsenceMsg() {
        return absenceMsg;
    }

    /**
     * 離席中のメッセージを設定する。
     *
     * @param absenceMsg
     */
    public static void setAbsenceMsg(String absenceMsg) {
        RuntimeUtil.absenceMsg = absenceMsg;
    }

    // 離席中サフィクス
    public static String userNameAbsenceSuffix = "[不在]";

    /**
     * 実行環境の情報を返す。detail の場合はネットワーク設定も付加する。
     */
    public static String getEnv(boolean detail) {
        // Builds on getEnv and adds network lines. getSubnetMask never throws, while a failure
        // listing the IP addresses is logged and leaves out only that line.
        String message = getEnv();
        if (detail) {
            ApplicationConfig config = ApplicationConfig.getInstance();
            message += "\nBindAddress ： " + config.getBindAddress();
            message += "\nCAMServer ： " + config.getServerAddress();
            message += "\nSubnet Mask ： " + getSubnetMask();
            try {
                message += "\nIP Address ： " + NetInterfaceUtil.getEnableIPAddresses().keySet();
            } catch (Exception e) {
                ErrorHandler.dispose(e);
            }
        }
        return message;
    }

    /**
     * 実行環境の情報を返す。
     *
     * @return
     */
    public static String getEnv() {
        // Produces a multi-line report. In server mode the license line depends on the license
        // file; the online user count and expiry appear only when CAMServer.okLicence is set, and
        // a Windows-service line is added when that mode is on.
        String message = "";
        message += Main.applicationName + " Version ： " + ApplicationConfig.version;
        message += "\ninstall ： " + Main.getInstance().installPath;
        message += "\nOS ： " + System.getProperty("os.name");
        if (RuntimeUtil.isRunningServerMode()) {
            message += "\nライセンス ： " +
                (CAMServer.licenceFile.exists() ? CAMServer.getEffectiveUserNumber() +
                 "ユーザ版" : "トライアル版");
            if (CAMServer.okLicence) {
                message += "\nオンラインのユーザ数 ： " + getActiveUserNum();
                message += "\n有効期限 ： " + CAMServer.termOfValidity;
            }

            if (RuntimeUtil.isWinServiceMode()) {
                message += "\nサービス起動 ： true";
            }
        } else {

            // Client license tiers are tested in priority order, and the first that applies is
            // reported: server license, reachable server (trial), premium license, premium trial,
            // then free.
            if (FunctionDef.hasLicence()) {
                message += "\nライセンス ： CAMServer ライセンス";
                User server = UserManager.getServer();
                if (server != null) {
                    message += " version=" + server.getVersion();
                }
            } else if (RuntimeUtil.isServerAvailable()) {
                message += "\nライセンス ： 無料 ( CAMServer トライアル )";
            } else if (PremiumLicense.okLicence) {
                message += "\nライセンス ： プレミアムライセンス";
                message += "\nID ： " + PremiumLicense.ID;
                message += "\n有効期限 ： " + PremiumLicense.termOfValidity;
            } else if (RuntimeUtil.isPremiumTrialUser()) {
                message += "\nライセンス ： 無料 ( プレミアム機能トライアル )";
            } else {
                message += "\nライセンス ： 無料";
            }
        }
        if (!RuntimeUtils.isMac()) {
            String exeName = "cam.exe";
            if (RuntimeUtil.isRunningServerMode())
                exeName = "camserver.exe";
            // The executable name is relative, so it is resolved against the working directory;
            // getHash reports a missing file as text, not as an exception. This line is skipped on
            // Mac.
            message += "\nBuild hash ： " + getHash(exeName);
        }
        if (isFreeAddressMode()) {
            message += "\nFreeAddress 環境 ： true";
        }

        message += "\njava version ： " + System.getProperty("java.version");
        message += "\njre path ： " + System.getProperty("java" + ".home");
        message += "\n" + Debug.getMemoryInfo();

        // Online and total user counts fill the two %s placeholders in order.
        message += StringUtil.format("\nユーザStatus ： Online %s / All %s",
                new String[] {
                UserManager.getOnlineUserList().size() + "",
                UserManager.getAllUsers().length + ""});
        return message;
    }

    /**
     * 保持ログをZipにして、案内メッセージとZipファイルパスを返す。
     *
     * @return
     */
    public static String[] createLogZip() {
        // Rebuilds a backup logs folder from scratch, so no earlier copies end up in the archive,
        // and then zips it. It returns a message and the zip path, or null after logging any
        // failure, so callers must check for null.
        try {
            String logbak = Main.getInstance().getBakupPath() + File.separator +
                            "logs";
            // logbak配下を全てDelate
            File logb = new File(logbak);
            IOUtil.delete(logbak);
            int year = Calendar.getInstance().get(Calendar.YEAR);

            // 今年のシステムログをバックアップ先へコピーする。
            IOUtil.copyDir(LoggerMan.logdir, year + "*.(log|[0-9])", Main.getInstance().getBakupPath(), null);

            // ログフォルダを全部Zip圧縮する。
            String zipFilename = ZipWrite.makeZip(logbak);
            // Zipファイル名を変更する。
            File zipFile = new File(zipFilename);
            // A bare file name places the renamed zip in the working directory; for a bare name
            // getParent() is null, and new File(null, name) is still that same relative file.
            File rename = new File(DateUtil.getStrToday("yyyyMMdd_HHmm") + "-logs.zip");
            // サーバーログの場合
            if (RuntimeUtil.isRunningServerMode()) {
                // Server-mode archives get a "CAMServer_" prefix so that server and client logs
                // can be told apart.
                rename = new File(rename.getParent(), "CAMServer_" + rename.getName());
            }
            zipFile.renameTo(rename);

            // The backup folder is listed after zipping so that the message can name the files the
            // archive contains.
            String[] files = logb.list();

            String msg = "不具合報告用のシステムログ[sys\\logs]を以下へ圧縮しました。\n"
                    + rename.getAbsolutePath() + "\n" + "zipファイルに含まれるログ\n" +
                    ""
                    + StringUtil.convString(files) + "\n"  + "\n"
                    + "不具合報告ページで「"
                    + rename.getAbsolutePath() + "」ファイルを添付してください。";
            return new String[] {msg, rename.getAbsolutePath()};
        } catch (Exception e) {
            ErrorHandler.dispose(e);
            return null;
        }

    }


    /**
     * システムプロパティを出力する。
     */
    public static void outputSystemProperties(boolean verbose) {
        try {
            // The environment report, the user counts and the saved window location are always
            // logged; the remaining lines are logged only in verbose mode.
            logger.info("環境情報=" + RuntimeUtil.getEnv());
            logger.info(UserManager.getCAMUserList().size()+"."+UserManager.getAllUsers().length);
            logger.info(SaveWindow.getLocation().toString());

            if (verbose) {
                try {
                    Properties p = System.getProperties();
                    // Copying the system properties into a TreeMap sorts the keys, so the logged
                    // properties appear in a stable order.
                    TreeMap map = new TreeMap();
                    map.putAll(p);
                    logger.info("properties=" + map);
                    logger.info("Broadcast=" + ApplicationConfig.getInstance().getBroadcastAddressSet());
                    logger.info("BindAddress Config=" + ApplicationConfig.getInstance().getBindAddress());
                    // getBindAddress may rewrite and store the configuration if the saved address
                    // is no longer valid, so this logging step can have that side effect.
                    logger.info("BindAddress=" + RuntimeUtil.getBindAddress());
                    logger.info("BindableAddresses=" + NetInterfaceUtil.getEnableIPAddresses().values());
                    logger.info("CAMServer = " + ApplicationConfig.getInstance().getServerAddress());
                    logger.info("local APP Subnet Mask = " + RuntimeUtil.getSubnetMask());
                    logger.info("showFirewallRule = " + RuntimeUtil.showFirewallRule());
                    InetAddress addr = InetAddress.getLocalHost();
                    String name = addr.getHostName().toUpperCase();
                    logger.info("host name=" + name);

                    // The external command outputs are logged in sequence; a failure in any of
                    // them ends the rest of the verbose block through the inner catch, but
                    // doLaterGC still runs.
                    String[] rets = ProcessUtil.execCommand("ipconfig");
                    logger.info(rets[0]);
                    rets = ProcessUtil.readCommand("netstat -an | findstr 2425");
                    logger.info(rets[0]);
                    // スタックサイズ関連
                    String cmd = System.getProperty("java" + ".home") + File.separator + "bin" + File.separator + "java";
                    if (RuntimeUtils.isWindows()) {
                        rets = ProcessUtil.readCommand(cmd + " -XX:+PrintFlagsFinal -version | findstr StackSize");
                    } else {
                        rets = ProcessUtil.readCommand(cmd + " -XX:+PrintFlagsFinal -version | grep StackSize");
                    }
                    logger.info(rets[0]);
                } catch (Exception e) {
                    ErrorHandler.dispose(e);
                }
            }

            RuntimeUtils.doLaterGC();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ファイルハッシュ計算用のMD5
     */
    static MessageDigestAdapter md5;

    public static String getHash(File file) {
        return getHash(file.getAbsolutePath());
    }

    /**
     * A missing file returns "Invalid file" without opening anything. A read or digest failure is
     * logged and returns the text at the end. The stream is always closed in finally, and errors
     * on close are ignored.
     */
    public static String getHash(String file) {
        InputStream in = null;
        try {
            File f = new File(file);
            if (!f.exists())
                return "Invalid file";
            in = new FileInputStream(f);
            // Uses the shared adapter made in the static initializer; if it could not be created,
            // md5 is null and this throws, which the catch logs.
            String hash = md5.digest(in);
            return hash;
        } catch (Exception e) {
            ErrorHandler.dispose(e);
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                }
        }
        return "Invalid  file";
    }

    public static String getHashStr(String data) {
        try {
            // Creates a new adapter for each call instead of using the shared md5 field; any
            // failure returns an empty string.
            MessageDigestAdapter md5 = new MessageDigestAdapter("MD5");
            String hash = md5.digest(data);
            return hash;
        } catch (Exception e) {
            ErrorHandler.dispose(e);
        }
        return "";
    }

    /**
     * Unlike isServerAvailable, this does not exclude server mode; it only asks UserManager
     * whether a server is available and shows the setup notice if not.
     */
    public static boolean isAvailableFunc() {
        if (!UserManager.isServerAvailable()) {
            MsgDialog.showInfoMessage("この機能を利用するためにはCAMServerを導入する必要があります。" + "\n" +
                                      "\n" +
                                      "http://vendor-site.example/blog-entry-98.html#CAMServer"
            );
            return false;
        }
        return true;
    }

    public static boolean isAvailablePremiumFunc() {
        // Delegates with an empty extra message.
        return isAvailablePremiumFunc("");
    }
    public static boolean isAvailablePremiumFunc(String msg) {
        // Uses the main window as the dialog parent.
        return isAvailablePremiumFunc(Application.getMainWindow(), msg);
    }
    public static boolean isAvailablePremiumFunc(Component parentComponent, String msg) {
        // The extra message is appended after a line break to the common premium text in a
        // stopping info dialog; the method returns false whenever premium is not available.
        if (!RuntimeUtil.isPremiumAvailable()) {
            MsgDialog.showInfoMessageStop(parentComponent, "この機能はプレミアムエディションです",
                CAMConst.premiumMsg + "\n" + msg
            );
            return false;
        }
        return true;
    }

    public static boolean isPremiumAvailable() {
        // Any one of the following grants premium: a premium license, a server license, or a
        // reachable server while running as a client; otherwise the trial flag decides.
        if (PremiumLicense.okLicence)
            return true;
        if (FunctionDef.hasLicence())
            return true;
        if (UserManager.isServerAvailable() && !RuntimeUtil.isRunningServerMode())
            return true;
        return isTrialUser;

    }

    /**
     * ビジネスプレミアム（CAMServer ライセンス）が有効か判定する。
     */
    public static boolean isBusinessPremiumAvailable() {
        // A server process uses its own license flag; a client relies on FunctionDef's license
        // state.
        if (RuntimeUtil.isRunningServerMode())
            return CAMServer.okLicence;
        return FunctionDef.hasLicence();
    }

    /**
     * The same tests as isPremiumAvailable without the trial flag, so trial users get false here.
     */
    public static boolean isPremiumRealUser() {
        if (PremiumLicense.okLicence)
            return true;
        if (FunctionDef.hasLicence())
            return true;
        if (UserManager.isServerAvailable() && !RuntimeUtil.isRunningServerMode())
            return true;
        return false;
    }

    /**
     * Stays false until setupForTrialUser runs, and keeps the value from the last run.
     */
    private static boolean isTrialUser;
    /**
     * The message log file path, resolved on the first trial check and reused afterwards.
     */
    private static File checkFile;

    public static void setupForTrialUser() {
        // Evaluates the trial conditions once; later changes to rooms or log size are seen only if
        // this is called again.
        isTrialUser = isForTrialUser();
    }

    /**
     * プレミアムフィーチャートライアルユーザか判定する。
     *
     * @return
     */
    private static boolean isForTrialUser() {
        try {
            // 初回起動から60日目まで
            String agentNum = ApplicationConfig.getInstance().getAgentNum();
            // 余計な末尾部分をカットする。
            agentNum = agentNum.substring(0, agentNum.length() - 4);
            int diff = DateCalculate.differenceDays(new Date(),
                                                    new Date(Long.parseLong(
                    agentNum)));

            // The trial ends once more than 60 days have passed by DateCalculate's count.
            if (60 < diff)
                return false;

            // すべての参加ルームが１件以下
            int entrySize = UIItemMgr.getEntryChatRooms().size();
            // Joining more than one chat room also ends the trial.
            if (entrySize > 1)
                return false;

            if (checkFile == null) {
                String path = ApplicationConfig.getInstance().getLogDir() +
                              File.separator + "メッセンジャー" + ".log";
                checkFile = (new File(path)).getAbsoluteFile();
            }

            // No message log yet means no usage, so the user still qualifies.
            if (!checkFile.exists()) {
                return true;
            }

            // 50k未満
            if (checkFile.length() >= 50000)
                return false;

        } catch (Exception e) {
            ErrorHandler.dispose(e);
            return false;
        }

        return true;
    }

    /**
     * 友人招待キャンペーン適用対象ユーザか判定する。
     * @return true 対象ユーザ
     */
    public static boolean isFriendInviteCanpaneUser() {
        try {
            // デバッグモードは常にture
            if (RuntimeUtil.isDebugMode())
                return true;

            // プレミアムユーザは対象外
            if (PremiumLicense.okLicence && !PremiumLicense.bean.isTrial()) {
                return false;
            }
            // CAMServer有効な場合は対象外
            if (FunctionDef.hasLicence())
                return false;

            // CAMServer利用中は対象外
            if (UserManager.isServerAvailable() && !RuntimeUtil.isRunningServerMode())
                return false;

            // プレミアムトライアルユーザは対象外
            if (isTrialUser)
                return false;

            // サーバーから禁止指示がある場合
            if (FriendInvite.getGrantDays() == -1)
                return false;

            // The full agent number, with no characters cut off, is compared against the remotely
            // supplied list of excluded ids.
            String[] arry = RemoteProperties.getPropertyList("friendInvite.invalidIds");
            List list = Arrays.asList(arry);

            if (list.contains(ApplicationConfig.getInstance().getAgentNum()))
                return false;

            // 添付ファイルが多い場合は対象ユーザ
            if (MessageAttachPathMap.getInstance().size() >= 10)
                return true;

            return false;

        } catch (Exception e) {
            ErrorHandler.dispose(e);
            return false;
        }
    }
    /**
     * プレミアムフィーチャーのトライアルユーザか判定する。
     *
     * @return
     */
    public static boolean isPremiumTrialUser() {
        return isTrialUser;
    }

    /**
     * スケジュール予約時にメンバーを制限する。
     *
     * @return
     */
    public static boolean isScheduleReservationLimit(List selectedUserList) {
        try {
            // A true result means the reservation may go ahead, despite the method name.
            int limit = 2;
            // 自分が選択されている場合は上限を1人増やす
            if (selectedUserList.contains(UserManager.currentUser())) {
                limit = 3;
            } else {
                limit = 2;
            }

            // Premium users are never limited; free users pass only when within the limit.
            if (RuntimeUtil.isPremiumAvailable() ||
                selectedUserList.size() <= limit)
                return true;

            String msg =
                    "【複数メンバーを選択してスケジュール予約】\n\n" +
                    CAMConst.premiumMsg +
                    "\n\n※フリー版では自分以外に2人まで予約可能です。";
            MsgDialog.showInfoMessage(msg);
            return false;
        } catch (Exception e) {
            // Any exception allows the reservation instead of blocking it.
            return true;
        }
    }

    /**
     * デフォルトフォントがメイリオか判定する。
     */
    public static boolean isDefaultFontMeirio() {
        // Exact match against the font name literal; any other or differently spelled name gives
        // false.
        return "メイリオ".equals(ApplicationConfig.getInstance().getDefaultFontName());
    }

    /**
     * 管理者権限が必要な場所へインストールされた場合
     */
    public static void showNoAdmin() {
        String url = "http://vendor-site.example/blog-entry-28.html?non_admin#non_admin";
        // The help page opens in the browser after the stopping error dialog call returns.
        MsgDialog.showErrorMessageStop(Main.getInstance(),
                "管理者権限が必要な場所へインストールされた可能性があります。\n"
                + "このまま続行は出来ませんので、OKボタンで対策を御覧ください。"
        );
        UIUtils.openBrowser(url);
    }

    public static void forceQuit(final int awaitTime) {
        // Returns at once; the background thread waits awaitTime seconds before killing the
        // processes.
        new Thread(new Runnable() {
            public void run() {
                RuntimeUtils.sleepSec(awaitTime);
                try {
                    if (RuntimeUtils.isMac()) {
                        // Kills every process whose command line matches cam.app, this one
                        // included.
                        String cmd = "pgrep -f cam.app | xargs kill";
                        ProcessUtil.readCommand(cmd);
                    } else {
                        String exe = "cam.exe";
                        if (RuntimeUtil.isRunningServerMode())
                            exe = "camserver.exe";
                        // Uses the array form of exec so no shell is involved; taskkill /f
                        // forcibly ends every process with that image name.
                        Runtime.getRuntime().exec(new String[] {"taskkill", "/f", "/im", exe});
                    }
                } catch (Throwable e3) {
                    e3.printStackTrace();
                }
                // Reached even when the kill command fails, so the JVM still ends.
                System.exit(0);
            }
        }).start();
    }
    public static void restartCAM() {
        restartCAM(false);
    }

    /**
     * 不足しているライブラリを sys/lib へダウンロードする。force の場合は既存のものも取り直す。
     */
    public static void downloadLib(boolean force) {
        // Does nothing unless direct connection is enabled, and does nothing on Mac.
        if (URLOpenStream.directConnect == false) {
            return;
        }
        if (RuntimeUtils.isMac()) {
            return;
        }
        try {
            String[] list = {"civil.dll", "lti-civil-no_s_w_t.jar", "jna.jar", "kuromoji.jar"};
            for (String name : list) {
                File libFile = new File(Main.getInstance().getSysLibPath(), name);
                // Existing files are kept unless force is set.
                if (libFile.exists() && !force) {
                    continue;
                }
                LoggerMan.getLogger().config("downloadLib:" + name);
                // Each library is fetched from the configured library URL plus its file name; one
                // failed download ends the loop for the remaining names through the single catch.
                InputStream is = HttpClient.getInputStream(CAMConst.syslibDir + name, CAMConst.TCP_TIMEOUT);
                IOUtil.copyStream(is, new FileOutputStream(libFile));
            }
        } catch (Throwable t) {
            ErrorHandler.dispose(t);
        }
    }

    public static synchronized void restartCAM(boolean isConfirm) {
        try {
            String exe = "cam.exe";
            // The relative name is resolved against the working directory. If launching fails, the
            // exception skips the quit and exit steps, so this instance keeps running.
            Runtime.getRuntime().exec(exe);
            // 起動できない場合（cam.exe の無い環境）は通信を止めずに続ける
            IPMessenger.quit();
            // ２秒後にこのCAMを抜けるか、ここで停まる。
            Thread t = new Thread() {
                public void run() {
                	RuntimeUtils.sleepSec(2);
                    System.exit(0);
                }
            };
            // Joining makes the caller wait until System.exit, so a successful restart never
            // returns normally.
            t.start();
            t.join();
        } catch (Exception e) {
            ErrorHandler.dispose(e);
        }
    }

    /**
     * サーバー以外でオフラインではないユーザ数を取得する。
     */
    private static int getActiveUserNum() {
        // Removes server and offline entries through the iterator of the list returned by
        // getCAMUserList and counts the rest.
        List list = UserManager.getCAMUserList();
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            User user = (User)iter.next();
            if (user.isServer() || user.isOffline()) {
                iter.remove();
            }
        }
        return list.size();
    }

    static{
        // Runs on first use of the class. getHostName and isFreeAddressMode reach
        // Main.getInstance() here, so Main must be ready before RuntimeUtil is touched.
        if (RuntimeUtil.isFreeAddressMode()){
            // Free-address mode uses the fixed "_FAH_" marker in place of the host name, so the id
            // does not depend on the machine.
            userId = (getLoginName() + "@" + "_FAH_").toUpperCase();
        }else{
            userId = (getLoginName() + "@" + getHostName()).toUpperCase();
        }
        isAdminUser = false;
        try {
            // If MD5 is not available, the error is logged and md5 stays null, so getHash then
            // falls back to its failure text.
            md5 = new MessageDigestAdapter("MD5");
        } catch (NoSuchAlgorithmException e) {
            ErrorHandler.dispose(e);
        }
    }
}
