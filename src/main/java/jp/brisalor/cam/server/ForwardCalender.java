/*
 * Sends the user's public calendar data to the server and stores what the server receives for each
 * user. send() scans the local calendar cache files and picks those from two months back onward
 * whose modification time differs from the one recorded in ForwardCalender.properties. It filters
 * each chosen month to public entries and sends all of them in one map. The properties file is
 * rewritten only when the server replies "1", so files from a failed send are picked up again on
 * the next call. receive() runs on the server and writes each received container into a directory
 * named by the sender's user id.
 */
package jp.brisalor.cam.server;

import app.common.ErrorHandler;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.IOUtil;
import app.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.calendar.CalendarContainer;
import jp.brisalor.cam.ui.swing.calendar.CalendarCst;
import jp.brisalor.cam.ui.swing.calendar.CalendarUtil;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.XMLSend;
import jp.brisalor.cam.xmlaction.XMLSendHandler;

/**
 * <pre>
 * ローカルのカレンダー情報をサーバーへ転送する
 * </pre>
 */
public class ForwardCalender extends XMLSend {

	private static final Logger logger = Logger.getLogger(ForwardCalender.class.getName());

	public static String path = Main.getInstance().getConfigPath() + File.separator + "ForwardCalender.properties";

	public static void send() {
		try {
			if (!RuntimeUtil.isServerAvailable("2.38.07")) {
				return;
			}

			Properties calForwardedProps = new Properties();
			HashMap map = new HashMap();

			File file = new File(path);
			if (file.exists()) {
				InputStream in = new FileInputStream(path);
				calForwardedProps.load(in);
				in.close();
			}

			// Months are compared as yyyyMM strings, where string order matches date order. The
			// start is the month two before the current one, inclusive.
			String startYyyyMM = DateUtil.toStringDate(DateCalculate.addMonth(-2), "yyyyMM");
			File[] files = getCalenderFiles();
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i].getName();

				// The file-name prefix is used as the month. The full file name is the key both in
				// the properties and in the sent map.
				String yyyyMM = StringUtil.getPreffix(fileName);
				if (yyyyMM.compareTo(startYyyyMM) >= 0) {

					String ret = calForwardedProps.getProperty(fileName);
					String time = files[i].lastModified() + "";
					// A file that changed or was never sent has a timestamp different from the
					// stored one. The new time is only staged here and is kept only if the send
					// succeeds.
					if (!time.equals(ret)) {
						CalendarContainer container = CalendarUtil.getContainer(yyyyMM);

						// 公開分のみに絞り込む
						CalendarUtil.filterPublic(container);

						map.put(fileName, container);
						calForwardedProps.setProperty(fileName, files[i].lastModified() + "");
					}
				}

			}

			// If nothing changed, no request is sent.
			if (map.isEmpty()) {
				return;
			}

			String ret = XMLSendHandler.send("FORWARD_CALENDER", map, UserManager.getServer());
			if ("1".equals(ret)) {
				try (FileOutputStream out = new FileOutputStream(path)) {
					calForwardedProps.store(out, "");
				}
			}

		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}

	}

	@Override
	public String receive(Object receiveObj, User requestUser) {
		try {
			String path = CalendarCst.CALENDER_WORK_PATH + requestUser.getUserId() + File.separator;
			IOUtil.mkdirs(path);

			HashMap map = (HashMap) receiveObj;

			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()) {
				String yyyyMM = (String) iter.next();
				// Keys containing path separators, and the names "." and "..", are skipped, so
				// each container is written as a file directly inside the sender's directory.
				if (yyyyMM.indexOf('/') >= 0 || yyyyMM.indexOf('\\') >= 0 || yyyyMM.equals(".") || yyyyMM.equals("..")) {
					continue;
				}

				Object obj = map.get(yyyyMM);
				CalendarContainer container = (CalendarContainer) obj;
				// The key becomes the file name, so a month that is sent again overwrites its
				// earlier copy.
				XMLPersistence.store(container, path + yyyyMM);

				if (logger.isLoggable(Level.CONFIG))
					logger.config(requestUser.getUserName() + "の「" + yyyyMM + "」カレンダを保存");
			}

			if (logger.isLoggable(Level.CONFIG))
				logger.config(requestUser.getUserName() + "カレンダを保存完了");

			return "1";

		} catch (Exception e) {
			ErrorHandler.dispose(e);
			return "9";
		}

	}

	/**
	 * ローカルカレンダーキャッシュ情報ファイル一覧を取得
	 *
	 * @return ファイルリスト
	 */
	private static File[] getCalenderFiles() {
		File file = new File(CalendarCst.DEFAULT_CAL_OBJ_PATH);
		// If the directory does not exist, listFiles returns null, and send() then ends through
		// its exception handler.
		File[] files = file.listFiles();
		return files;
	}

}
