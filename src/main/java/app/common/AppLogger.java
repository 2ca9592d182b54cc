/*
 * Static logging front end: each public method funnels into the private println, which maps the
 * numeric level to a java.util.logging Level, raises it when logLevel requires, derives a source
 * name and passes everything to the LoggerMan logger. The two enabled checks apply the same
 * conditions, so callers can skip building messages that would be dropped.
 */
package app.common;

import app.util.logging.LoggerMan;

import java.util.logging.Level;

/**
 * レベル付きログ出力（LoggerMan のロガーへ出す）.
 * レベル: 0 TRACE / 1 DEBUG / 2 INFO / 3 WARN / 4 ERROR / 5 FATAL。
 * logLevel 以上のものは必ず出力し、未満のものは java.util.logging のレベル（FINE / CONFIG）に従う.
 */
public class AppLogger {
    public static final int TRACE = 0, DEBUG = 1, INFO = 2, WARN = 3, ERROR = 4, FATAL = 5;

    /**
     * Indexed by level number, so levels must stay within 0..5; ERROR and FATAL both map to
     * SEVERE.
     */
    private static final Level[] LEVELS = {Level.FINE, Level.CONFIG, Level.INFO, Level.WARNING, Level.SEVERE, Level.SEVERE};

    /** 必ず出力するレベルの下限 */
    public static int logLevel = INFO;

    /**
     * @param source 出力元（Class、文字列、オブジェクト、Throwable のいずれか）
     */
    public static void println(Object source, int level, String msg) {
        // A Throwable given as source is also attached as the logged exception.
        println(source, level, msg, source instanceof Throwable ? (Throwable) source : null);
    }

    private static void println(Object source, int level, String msg, Throwable th) {
        Level l = LEVELS[level];
        // Only levels below INFO are raised; with logLevel = DEBUG a DEBUG call logs at INFO
        // instead of CONFIG, while TRACE stays at FINE.
        if (level >= logLevel && l.intValue() < Level.INFO.intValue()) {
            l = Level.INFO;
        }
        // A Class gives its full name, a String is used as is, and any other object gives its
        // class name.
        String name = source == null ? null : source instanceof Class ? ((Class<?>) source).getName()
                : source instanceof String ? (String) source : source.getClass().getName();
        LoggerMan.getLogger().logp(l, name, null, msg, th);
    }

    public static boolean isTraceEnabled() {
        // True when logLevel forces TRACE output or when the logger itself would accept FINE.
        return logLevel <= TRACE || LoggerMan.getLogger().isLoggable(Level.FINE);
    }

    public static boolean isDebugEnabled() {
        return logLevel <= DEBUG || LoggerMan.getLogger().isLoggable(Level.CONFIG);
    }

    public static void trace(Object source, String msg) {
        println(source, TRACE, msg);
    }

    public static void debug(String msg) {
        println(null, DEBUG, msg);
    }

    public static void debug(Object source, String msg) {
        println(source, DEBUG, msg);
    }

    public static void info(String msg) {
        println(null, INFO, msg);
    }

    public static void info(Object source, String msg) {
        println(source, INFO, msg);
    }

    public static void warn(String msg) {
        println(null, WARN, msg);
    }

    public static void warn(Object source, String msg) {
        println(source, WARN, msg);
    }

    public static void error(String msg) {
        println(null, ERROR, msg);
    }

    public static void error(Object source, String msg) {
        println(source, ERROR, msg);
    }

    public static void fatal(Object source, String msg, Throwable th) {
        println(source, FATAL, msg, th);
    }
}
