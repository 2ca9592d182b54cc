/*
 * Sets up java.util.logging at the root logger: configure strips the root handlers, attaches a
 * file handler on appLogFilePath and/or a console handler, each formatting through LineFormatter,
 * then sets the root level. Handlers made here are kept in handlers so close can detach and close
 * them before the next configure. The "app" logger passes its records up to those root handlers.
 */
package app.util.logging;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * java.util.logging の設定。ハンドラーはルートロガーに付けるので、
 * Logger.getLogger(クラス名) で取ったロガーの出力も同じ所へ出る.
 */
public class LoggerMan {

    /** アプリケーションログのディレクトリ（区切り文字で終わる。起動時にワークスペースの下へ変更される） */
    public static String logdir = "sys" + File.separator + "logs" + File.separator;

    /** アプリケーションログのファイル名（月ごと: yyyyMM.log） */
    public static String appLogFileName = new SimpleDateFormat("yyyyMM").format(new Date()) + ".log";

    /**
     * Built once at class load from logdir's initial value, so a later change to logdir has no
     * effect unless this is reassigned too.
     */
    public static String appLogFilePath = logdir + appLogFileName;

    private static final Logger logger = Logger.getLogger("app");

    private static final ArrayList<Handler> handlers = new ArrayList<Handler>();

    public static Logger getLogger() {
        return logger;
    }

    /** コンソールのみに出力する（単体起動用）。レベルはシステムプロパティ java.util.logging.Level（既定 INFO） */
    public static void defaultConfiguration() {
        // Level.parse throws IllegalArgumentException for an unknown level name in the property.
        configure(false, true, System.getProperty("java.util.logging.Level", "INFO"));
    }

    /**
     * appLogFilePath へ出力する.
     * @param productionMode true: INFO 以上のみ、false: CONFIG 以上をコンソールにも出力
     */
    public static void defaultConfiguration(boolean productionMode) {
        // Production mode logs to file only at INFO; otherwise output goes to both file and
        // console at CONFIG.
        configure(true, !productionMode, productionMode ? "INFO" : "CONFIG");
    }

    private static synchronized void configure(boolean file, boolean console, String level) {
        // Closing first keeps repeated calls from stacking handlers or leaving the previous log
        // file open.
        close();
        Logger root = Logger.getLogger("");
        // This also removes handlers installed by the LogManager's default setup, which would
        // otherwise print each record twice.
        for (Handler h : root.getHandlers()) {
            root.removeHandler(h);
        }
        if (file) {
            try {
                new File(appLogFilePath).getAbsoluteFile().getParentFile().mkdirs();
                // Limit 0 means no size cap, count 1 means a single file, and true appends. On
                // failure the trace is printed and only the console handler, if requested,
                // remains.
                handlers.add(new FileHandler(appLogFilePath, 0, 1, true));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (console) {
            handlers.add(new ConsoleHandler());
        }
        for (Handler h : handlers) {
            h.setFormatter(new LineFormatter());
            // Handlers pass everything, so filtering rests only on the root level set below.
            h.setLevel(Level.ALL);
            root.addHandler(h);
        }
        setLevel(level);
    }

    /** ログレベルを変更する（"CONFIG"、"INFO" など） */
    public static void setLevel(String level) {
        // Sets only the root's level; loggers with a level of their own keep it.
        Logger.getLogger("").setLevel(Level.parse(level));
    }

    public static boolean isConfigEnable() {
        return logger.isLoggable(Level.CONFIG);
    }

    /** 設定したハンドラーを閉じて外す */
    public static synchronized void close() {
        for (Handler h : handlers) {
            Logger.getLogger("").removeHandler(h);
            // Closing the FileHandler flushes it and releases the file.
            h.close();
        }
        handlers.clear();
    }

    /** 1 件 1 行（例外はスタックトレースを続ける） */
    static class LineFormatter extends Formatter {
        @Override
        public String format(LogRecord r) {
            String thrown = "";
            if (r.getThrown() != null) {
                StringWriter sw = new StringWriter();
                r.getThrown().printStackTrace(new PrintWriter(sw));
                thrown = System.lineSeparator() + sw;
            }
            // Timestamp to milliseconds, level left-aligned in 7 chars, source class (or logger
            // name when that is absent) in brackets, message, then any trace and a platform line
            // end.
            return String.format("%1$tY/%1$tm/%1$td %1$tH:%1$tM:%1$tS.%1$tL %2$-7s [%3$s] %4$s%5$s%n",
                    r.getMillis(), r.getLevel().getName(),
                    r.getSourceClassName() != null ? r.getSourceClassName() : r.getLoggerName(), formatMessage(r), thrown);
        }
    }
}
