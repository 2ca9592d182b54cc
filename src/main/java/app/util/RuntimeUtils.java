/*
 * Answers OS and Java version questions from system properties, wraps Thread.sleep, starts delayed
 * work on RunLaterThread threads, makes unique time-based IDs, inspects screens and loads jars
 * added at run time. runMerge and updateUIMerge coalesce calls through the shared merges map.
 * RunLaterThread clears its key from that map just before it runs, so a call with the same key
 * after that point schedules a fresh run.
 */
package app.util;

import app.util.logging.LoggerMan;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

/**
 * 実行環境（OS・Java バージョン）の判定、スリープ、遅延実行、jar の追加などのユーティリティ.
 */
public class RuntimeUtils {

    /**
     * Read once at class load and lowercased, so the OS checks below compare against lowercase
     * names.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase();
    private static final String OS_VERSION = System.getProperty("os.version", "0");

    /** マージ実行待ちの処理 key:マージキー */
    static final ConcurrentHashMap<String, RunLaterThread> merges = new ConcurrentHashMap<String, RunLaterThread>();

    /** addJar で追加した jar を読む子クラスローダー（JDK9 以降はアプリのローダーへ URL を足せないため） */
    private static final JarLoader jarLoader = new JarLoader();

    private static long lastID = 0;

    // ---------------------------------------------------------------- OS
    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isMac() {
        return OS.startsWith("mac");
    }

    public static boolean isWindowsXP() {
        return OS.equals("windows xp");
    }

    public static boolean isWindowsVist() {
        return OS.equals("windows vista");
    }

    public static boolean isWindows2000() {
        return OS.equals("windows 2000");
    }

    public static boolean isWindows9X() {
        return OS.equals("windows 95") || OS.equals("windows 98") || OS.equals("windows me");
    }

    /** Vista(6.0) 以降の Windows */
    public static boolean isWindowsVistaAbove() {
        return isWindows() && isVersionAbove(OS_VERSION, 6, 0);
    }

    /** OS X 10.9 以降 */
    public static boolean isMacMavericksAbove() {
        return isMac() && isVersionAbove(OS_VERSION, 10, 9);
    }

    private static boolean isVersionAbove(String version, int major, int minor) {
        // Splitting on non-digit runs turns "10.9" into ["10","9"]. A leading non-digit makes v[0]
        // empty, which counts as 0, and a missing minor also counts as 0.
        String[] v = version.split("[^0-9]+");
        int ma = v.length > 0 && v[0].length() > 0 ? Integer.parseInt(v[0]) : 0;
        int mi = v.length > 1 ? Integer.parseInt(v[1]) : 0;
        return ma > major || (ma == major && mi >= minor);
    }

    // ---------------------------------------------------------------- Java
    /** Java のメジャーバージョン（1.6 → 6、17 → 17） */
    private static int javaMajor() {
        String spec = System.getProperty("java.specification.version", "1.0");
        // Drops the "1." prefix of old versions, so "1.6" gives 6 and "17" stays 17; the double
        // parse truncates any further fraction.
        return (int) Double.parseDouble(spec.startsWith("1.") ? spec.substring(2) : spec);
    }

    public static boolean isJava15Above() {
        return javaMajor() >= 5;
    }

    public static boolean isJava16Above() {
        return javaMajor() >= 6;
    }

    public static boolean isJava180Above() {
        return javaMajor() >= 8;
    }

    /** 1.6.0_22 以降 */
    public static boolean isJava1622Above() {
        // Any major other than 6 decides the answer alone; only Java 6 looks at the update number.
        if (javaMajor() != 6) {
            return javaMajor() > 6;
        }
        String v = System.getProperty("java.version", "");
        int i = v.indexOf('_');
        // For "1.6.0_22-b04" the text after '_' is cut at its first non-digit, leaving 22.
        return i > 0 && Integer.parseInt(v.substring(i + 1).replaceAll("[^0-9].*", "")) >= 22;
    }

    // ---------------------------------------------------------------- sleep
    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets again the interrupt flag that the exception cleared, so the caller can still
            // see it; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static void sleepSec(int sec) {
        // sec must stay below 2147484 for sec * 1000 to fit in an int.
        sleep(sec * 1000);
    }

    public static void sleepMinutes(int minutes) {
        sleepSec(minutes * 60);
    }

    // ---------------------------------------------------------------- 実行
    /** 別スレッドで実行する */
    public static void runLater(Runnable r) {
        runLater(r, 0);
    }

    /** 別スレッドで delaySec 秒後に実行する */
    public static void runLater(Runnable r, int delaySec) {
        new RunLaterThread(null, r, delaySec * 1000L, false).start();
    }

    public static void runScheduled(Runnable r) {
        runScheduled(r, 0);
    }

    /** 別スレッドで delayMillis ミリ秒後に実行する */
    public static void runScheduled(Runnable r, int delayMillis) {
        new RunLaterThread(null, r, delayMillis, false).start();
    }

    /** イベントディスパッチスレッドで実行する */
    public static void updateUI(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /** delayMillis ミリ秒後にイベントディスパッチスレッドで実行する */
    public static void updateUI(Runnable r, int delayMillis) {
        new RunLaterThread(null, r, delayMillis, true).start();
    }

    /**
     * delaySec 秒後に別スレッドで実行する。同じ key の処理が実行待ちの間に呼ばれた分はそれにまとめる.
     */
    public static void runMerge(String key, Runnable r, float delaySec) {
        merge(key, r, (long) (delaySec * 1000), false);
    }

    /**
     * runMerge の UI 版（delayMillis ミリ秒後）。まとめられた場合は null を返す.
     */
    public static RunLaterThread updateUIMerge(String key, Runnable r, int delayMillis) {
        return merge(key, r, delayMillis, true);
    }

    private static RunLaterThread merge(String key, Runnable r, long delayMillis, boolean ui) {
        RunLaterThread t = new RunLaterThread(key, r, delayMillis, ui);
        // putIfAbsent checks and inserts atomically. If a thread for this key is still waiting,
        // the new thread is discarded unstarted and r never runs, so only the waiting thread's
        // task executes.
        if (merges.putIfAbsent(key, t) != null) {
            return null;
        }
        // The thread starts only after registration, so it cannot try to remove its entry before
        // the entry exists.
        t.start();
        return t;
    }

    // ---------------------------------------------------------------- GC / ID
    public static void doForceGC() {
        System.gc();
    }

    public static void doLaterGC() {
        runLater(new Runnable() {
            public void run() {
                System.gc();
            }
        });
    }

    /** 重複しない ID（現在時刻ミリ秒＋4桁、単調増加）。読む側は末尾4桁を除いて時刻に戻す */
    public static synchronized long createID() {
        // Time is scaled by 10000, and the counter adds 1 when the clock has not moved: two calls
        // at ms 1000 give 10000000 and 10000001.
        lastID = Math.max(lastID + 1, System.currentTimeMillis() * 10000);
        return lastID;
    }

    public static long currentTimeMillis() {
        // Returns an ID (milliseconds times 10000 plus a counter), not plain milliseconds.
        return createID();
    }

    // ---------------------------------------------------------------- 画面
    public static boolean isMultiScreen() {
        return !GraphicsEnvironment.isHeadless()
                && GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length > 1;
    }

    /** コンポーネントが表示されているスクリーンの番号（不明時 -1） */
    public static int getScreenIndex(Component c) {
        GraphicsConfiguration gc = c == null ? null : c.getGraphicsConfiguration();
        // Returns -1 for a null component, for one with no GraphicsConfiguration, or in a headless
        // environment.
        if (gc == null || GraphicsEnvironment.isHeadless()) {
            return -1;
        }
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        for (int i = 0; i < devices.length; i++) {
            if (devices[i].equals(gc.getDevice())) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- その他
    /** 呼び出し元のスタックを depth 段ログ出力する */
    public static void traceStack(int depth) {
        StackTraceElement[] st = new Throwable().getStackTrace();
        StringBuilder buff = new StringBuilder("trace:");
        // Starts at 1 to skip traceStack's own frame, so the first line logged is its caller; at
        // most depth frames are logged.
        for (int i = 1; i < st.length && i <= depth; i++) {
            buff.append("\n\tat ").append(st[i]);
        }
        LoggerMan.getLogger().config(buff.toString());
    }

    /** 実行中のプロセス一覧 */
    public static String cmdTasklist() throws IOException {
        String[] cmd = isWindows() ? new String[] {"tasklist"} : new String[] {"ps", "ax", "-o", "command"};
        // stderr is merged into stdout so both appear, and the bytes are decoded with the platform
        // default charset; readStreamByte closes the process output stream.
        return new String(IOUtil.readStreamByte(new ProcessBuilder(cmd).redirectErrorStream(true).start().getInputStream()));
    }

    // ---------------------------------------------------------------- jar
    public static void addJar(File jar) {
        try {
            // Only jarLoader sees the added URL, so classes from the jar are reached through
            // forName below.
            jarLoader.addURL(jar.toURI().toURL());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void addJar(List<File> jars) {
        for (File jar : jars) {
            addJar(jar);
        }
    }

    /** ディレクトリ内の *.jar を全て追加する */
    public static void addJarDir(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().toLowerCase().endsWith(".jar")) {
                addJar(files[i]);
            }
        }
    }

    /** addJar で追加した jar も含めてクラスを探す */
    public static Class<?> forName(String className) throws ClassNotFoundException {
        // Parent-first delegation means classes already visible to RuntimeUtils's loader come from
        // there, and the added jars are searched after.
        return Class.forName(className, true, jarLoader);
    }

    private static class JarLoader extends URLClassLoader {
        JarLoader() {
            super(new URL[0], RuntimeUtils.class.getClassLoader());
        }

        @Override
        protected void addURL(URL url) {
            super.addURL(url);
        }
    }
}
