/*
 * Logs a Throwable's stack trace and queues it for a batched error report. dispose first tests the
 * trace, flattened to one line, against the registered filters; a match is only logged as a
 * warning. Any other error is logged as severe, appended with a timestamp to the shared report
 * buffer, and a task is handed to RuntimeUtils.runMerge under a fixed key with the current merge
 * interval. That task passes the buffer to the reporter, which gzips it behind a header, posts it,
 * and removes the sent part only on success. The buffer is the lock shared by sendReport,
 * DefaultReporter.send and the post callback.
 */
package app.common;

import app.util.DateUtil;
import app.util.HttpClient;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;
import app.util.tools.DataCompress;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * エラー処理.
 *
 */
public class ErrorHandler {
	/**
	 * Used by filterException to strip line breaks so a pattern can match across lines of a trace.
	 */
	private static final String LINE_SEPA = System.getProperty("line.separator");

	private static final Logger errorLogger = Logger.getLogger(ErrorHandler.class.getName());

	public static final String ERROR_REPORT_URL = "http://reports.example/cgi/report.php";

	/** 送信待ちのエラーレポート */
	private static StringBuilder reportBuff = new StringBuilder();

	/**
	 * Public and replaceable; the merged task in sendReport calls send on whatever reporter is
	 * here when it runs.
	 */
	public static DefaultReporter reporter = new DefaultReporter();

	/** エラーを送信するかどうか */
	public static boolean isSendError = true;

	/** エラー送信のマージ間隔[秒] */
	public static int sendMergeIntervalSec = 3;

	/**
	 * エラーを無視する StackTrace Filter
	 */
	private static HashSet<String> stackTraceFilters = new HashSet<String>();

	public static void dispose(Throwable e) {
		dispose(e, "An error has occurred.");
	}

	public static void recovered(Throwable e) {
		dispose(e, "Error has been recovered.");
	}

	/**
	 * The extra message follows the fixed title on its own line.
	 */
	public static void recovered(Throwable e, String msg) {
		dispose(e, "Error has been recovered." + "\n" + msg);
	}

	/**
	 * エラーをログに出力し、レポートを送信する
	 * @param e Throwable
	 * @param errorTitle エラータイトル
	 */
	public static void dispose(Throwable e, String errorTitle) {
		// Catches everything so reporting an error never throws back into the caller; a failure
		// here is only logged.
		try {
			boolean isFilter = filterException(e);
			if (isFilter) {
				errorLogger.warning(convertToString(e));
				return;
			}
			String errorlog = createlog(e, errorTitle);

			errorLogger.severe(errorlog);

			sendReport(errorlog);
		} catch (Throwable t) {
			errorLogger.severe(convertToString(t));
		}
	}

	/**
	 * Sets the merge interval to zero so the first report goes out without delay; since zero
	 * doubled stays zero, later runs also keep a zero interval unless something else sets it.
	 */
	public static void disposeRestart(Throwable e, String errorTitle) {
		// 一発目からレポートを送信するようにする
		sendMergeIntervalSec = 0;
		dispose(e, errorTitle);
	}

	/**
	 * 　Throwable.printStackTrace 出力結果を返す.
	 * @param th Throwable
	 * @return エラースタックトレース
	 */
	public static String convertToString(Throwable th) {
		// A null gives fixed text instead of a NullPointerException from printStackTrace.
		if (th == null) {
			return "Throwable null";
		}

		// printStackTrace writes the full trace, causes included, into an in-memory writer.
		CharArrayWriter ca = new CharArrayWriter();
		th.printStackTrace(new PrintWriter(ca));
		return ca.toString();
	}

	/** convertToString と同じ（スタックトレースの文字列） */
	public static String toString(Throwable th) {
		return convertToString(th);
	}

	/**
	 * エラーレポートの送信
	 * @param errorlog エラーレポート
	 */
	public static void sendReport(final String errorlog) {
		// Appends under the buffer's lock, the same one send and onComplete use, so no entry is
		// lost mid-send.
		synchronized (reportBuff) {
			reportBuff.append(String.format("%s %s\n", DateUtil.getSysDate(), errorlog));
		}

		RuntimeUtils.runMerge(ErrorHandler.class.getSimpleName() + ".sendReport", new Runnable() {
			public void run() {
				// After each run the interval doubles up to 360 seconds: 3, 6, 12, 24, 48, 96,
				// 192, then 384 is capped to 360.
				reporter.send(reportBuff);

				// 送信エラーレポートの間隔を制御
				sendMergeIntervalSec = Math.min(sendMergeIntervalSec * 2, 6 * 60);
			}
		}, sendMergeIntervalSec);
	}

	/**
	 * サーバー側で受け取らなたくないException
	 * @param e Throwable
	 * @return true:無視する、、 false:受け取る
	 */
	private static boolean filterException(Throwable e) {
		// Patterns are tested against the trace with line separators and tabs removed, so a filter
		// can span frames.
		String stackTrace = convertToString(e);
		stackTrace = StringUtil.replace(stackTrace, LINE_SEPA, "");
		stackTrace = StringUtil.replace(stackTrace, "\t", "");

		Iterator itr = stackTraceFilters.iterator();
		while (itr.hasNext()) {
			String filter = (String) itr.next();
			boolean b = StringUtil.isMatches(stackTrace, filter);
			// フィルターに該当する場合は無視
			if (b) {
				// The first matching filter is enough to ignore the error.
				return true;
			}
		}
		return false;
	}

	/**
	 *　エラーの詳細
	 */
	private static String createlog(Throwable e, String errorTitle) {
		String stackTrace = convertToString(e);
		String errorlog = errorTitle + "\n" + stackTrace + "";
		return errorlog;
	}

	/**
	 * StackTrace Filter を登録する
	 * @param filters StackTrace Filter
	 */
	public static void addStackTraceFilters(String filters) {
		// Empty input is skipped; the text is wrapped in ".*" so it may match anywhere, and the
		// set drops duplicates.
		if (StringUtil.isExist(filters)) {
			stackTraceFilters.add(".*" + filters + ".*");
		}
	}

	public static class DefaultReporter {

		/**
		 * Counts failed posts; once it exceeds 5, every later call empties the buffer without
		 * sending.
		 */
		private int sendErrorCount = 0;

		public void send(final StringBuilder reportBuff) {
			try {
				String content;
				final int sentLength;
				// Checks and the snapshot are taken under the lock; compression and the post run
				// outside it.
				synchronized (reportBuff) {
					// When sending is off the buffer is cleared so reports do not build up.
					if (!isSendError) {
						reportBuff.setLength(0);
						return;
					}

					if (sendErrorCount > 5) {
						reportBuff.setLength(0);
						return;
					}

					if (reportBuff.length() == 0) {
						return;
					}

					// Remembers the sent length so success deletes only that prefix: if 100 chars
					// were sent and 40 arrived meanwhile, 0..100 is deleted and the 40 remain.
					sentLength = reportBuff.length();
					content = String.format("%s\n\n%s", getHeaderErrorInfo(),
							reportBuff.toString());
				}
				content = DataCompress.gzipCompress(content);

				Properties params = new Properties();
				params.setProperty("type", "error");
				params.setProperty("content", content);

				HttpClient.post(ERROR_REPORT_URL, params, new HttpClient.CompleteListener() {
					public void onComplete(Object ret) {
						// The sent part is removed only on success. After an error the reports stay
						// in the buffer and go out with the next merged run.
						synchronized (reportBuff) {
							reportBuff.delete(0, Math.min(sentLength, reportBuff.length()));
						}
					}

					// A failed post only counts and logs; the buffer keeps its content.
					public void onError(Exception e) {
						sendErrorCount++;
						LoggerMan.getLogger().severe("onError");
					}
				});

			} catch (Exception e) {
				// Failures before the post, such as in compression, also count toward the limit.
				sendErrorCount++;
			}
		}

		/**
		 * The header is placed before the buffered reports, separated by a blank line; here it is
		 * empty.
		 */
		public String getHeaderErrorInfo() {
			return "";
		}
	}
}
