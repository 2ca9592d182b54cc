/*
 * Transfers one month of forwarded message logs from the server and browses them in a dialog. On
 * the server, createSendObject zips the requested month folder and returns it hex-encoded, or
 * messages the requester when the admin password is wrong. On the client, receiveAndPerform
 * decodes that text into a zip in a temp folder, unpacks it and opens RemoteMsgLogDialog over the
 * .log files found there. The temp folder is deleted again when the dialog closes. Picking another
 * month closes the dialog and issues a new request.
 */
package jp.brisalor.cam.server.remoteaction.xml;

import app.common.ErrorHandler;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.FileSearch;
import app.util.IOUtil;
import app.util.StringUtil;
import app.util.tools.ZipCompression;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.SendMessage;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.ForwardLogUDP;
import jp.brisalor.cam.server.remoteaction.AdminXMLAction;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.dialog.SearchLogDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class GetServerMsgLogAction extends AdminXMLAction {

	/**
	 * Request argument key; the value arrives as yyyy/MM and has its slash removed before use.
	 */
	public final static String PARAM_YYYYMM = "YYYYMM";

	@Override
	public int getConnectTimeout() { return 120; }

	@Override
	public Object createSendObject() {
		try {
		if(confirmAdminPass()) {
			// A missing month argument throws here; the catch hands it to ErrorHandler and null is
			// returned.
			String YYYYMM = args.getProperty(PARAM_YYYYMM).replace("/", "");
			File baseDir = new File(ForwardLogUDP.FORWARD_LOG_DIR).getCanonicalFile();
			File logDir = new File(ForwardLogUDP.FORWARD_LOG_DIR + File.separator + YYYYMM).getCanonicalFile();
			// Both paths are canonical, so a value containing ".." that resolves outside the log
			// directory fails this prefix test and nothing is sent.
			if(!logDir.equals(baseDir) && !logDir.getPath().startsWith(baseDir.getPath() + File.separator)) {
				return null;
			}
			String dir = logDir.getAbsolutePath();
			// Creates the month folder when it does not exist, so the zip is made from an existing
			// directory.
			IOUtil.mkdirs(dir);

			// The temporary zip name carries the current millisecond time under the work path. It
			// is read back into memory and deleted before its hex text is returned.
			String zipFilename = new File(Main.getInstance().getWorkPath() + File.separator + "log_" + System.currentTimeMillis() + ".zip").getAbsolutePath();
			ZipCompression zip = new ZipCompression(zipFilename);

			zip.doDirectory(dir);
			byte[] buff = IOUtil.readFileByte(zipFilename);
			new File(zipFilename).delete();
			return StringUtil.byteToStringHex(buff);
		} else {
			// On a wrong password, the requester gets a text message sent under the server user's
			// name and host, and the method returns null.
			Message message = new Message();
			message.createSendID();
			message.setPanelName("メッセンジャー");
			message.setCurrentTime();
			message.setOpened(true);
			message.setUserName(UserManager.getServer().getUserName());
			message.setHostName(UserManager.getServer().getComputerName());
			message.setMessageClass(0);
			message.setMessage("管理者用のパスワードが異なります。");
			SendMessage sender = new SendMessage(message, requestUser);
			sender.send();
		}
		} catch(Exception e) {ErrorHandler.dispose(e);}
		return null;
	}

	@Override
	public Object receiveAndPerform(Object receiveObj) {
		// A null reply, such as one from a refused or failed request, does nothing.
		if(receiveObj == null) { return null; }
		try {
			byte[] buff = StringUtil.stringToByteHex(receiveObj.toString());
			// Clears the reference to the hex string once it is decoded, so only the byte array
			// stays referenced.
			receiveObj = null;

			final String tempParentDir = Main.getInstance().getRmsgLogTempPath();
			// Wipes and recreates the temp folder so that logs from an earlier transfer are not
			// mixed into this one.
			IOUtil.delete(tempParentDir);
			IOUtil.mkdirs(tempParentDir);

			final String tempLogZipFile = new File(tempParentDir, "msglog.zip").getAbsolutePath();
			IOUtil.writeFileByte(tempLogZipFile, buff);

			ZipCompression.unZip(tempLogZipFile, "MS932");

			SearchLogDialog dialog = new RemoteMsgLogDialog();
			dialog.initialize();
			// The first search runs before the dialog is shown, with the selection createLogList
			// picks.
			dialog.executeButtonPerformed(null);
			dialog.setVisible(true);
			dialog.addWindowListener(new WindowAdapter(){
				@Override
				public void windowClosed(WindowEvent e) {
					// Removes the unpacked logs once the dialog window is closed.
					IOUtil.delete(tempParentDir);
				}
			});
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
		return null;
	}

	/**
	 * Search dialog over the unpacked logs. selectLog holds the chosen file path, "*" for every
	 * log, or empty before the first search.
	 */
	private final class RemoteMsgLogDialog extends SearchLogDialog {
		/** フラットなログファイルリスト */
		List<String> allLogList = new ArrayList<String>();

		String selectLog = "";

		private RemoteMsgLogDialog() {
			FileSearch s = new FileSearch();
			// Only files matching the .log pattern under the temp folder are collected.
			File[] files = s.listFiles(Main.getInstance().getRmsgLogTempPath(), ".*\\.log", 2,true, 0);
			if(files != null) {
				for (int i = 0; i < files.length; i++) {
					String fileName = files[i].getName();
					int point = fileName.indexOf("@");
					if(point > 0) {
						fileName = fileName.substring(0, point);
						if(StringUtil.countMatches(fileName, "_") == 1) { continue; }
					}
					allLogList.add(files[i].getAbsolutePath());
				}
			}
		}

		@Override
		public void initialize() {
			super.initialize();
			setTitle("サーバ管理メッセージのログ検索");
			openButton.setVisible(false);
		}

		@Override
		protected boolean enableClickAttach() {
			return false;
		}

		@Override
		protected List createLogList() {
			List<String> selectlogList = new ArrayList<String>();
			// "*" searches all listed logs, and a chosen path searches that file alone. Otherwise
			// the first listed log is picked and shown in the combo box.
			if("*".equals(selectLog)) {
				return allLogList;
			} else if(StringUtil.isExist(selectLog)) {
				selectlogList.add(selectLog);
				return selectlogList;
			}

			if(!allLogList.isEmpty()) {
				selectLog = allLogList.get(0);
				selectlogList.add(selectLog);
				getLogFileJComboBox().setSelectedItem(selectLog);
			}
			return selectlogList;
		}

		@Override
		public JComboBox getLogFileJComboBox() {
			// The combo box is built once, so its listener is registered only on that first call.
			if(logFileJComboBox != null) {
				return logFileJComboBox;
			}
			Vector<LogItem> vector = new Vector<LogItem>();
			LogItem item = null;
			for (String path : allLogList) {
				item = new LogItem();
				item.name = StringUtil.getPreffix2(path).replace(".log", "");
				// A name like "x__bob" splits into two parts, and "bob" is used as a user key. The
				// name shown is that user's text when UserManager knows the user, or "bob"
				// otherwise.
				String[] array = item.name.split("__");
				if(StringUtil.isExist(array)) {
					if(array.length == 2) {
						item.name = array[1];
						User u = UserManager.get(item.name);
						if(u != null) {
							item.name = u.toString();
						}
					}
				}
				item.path = path;
				vector.add(item);
			}
			// The trailing entry with path "*" makes createLogList return every log.
			item = new LogItem();
			item.name = "<全てのログ>";
			item.path = "*";
			vector.add(item);
			if(logFileJComboBox == null) {
				logFileJComboBox = new JComboBox(vector);
				logFileJComboBox.setPreferredSize(new Dimension(170, 20));
			}

			logFileJComboBox.addItemListener( new ItemListener(){
				public void itemStateChanged(final ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED){
						RemoteMsgLogDialog.this.selectLog = ((LogItem)e.getItem()).path;
						// Searching all logs runs on a separate thread behind a processing popup,
						// which is disposed when the search ends. A single log is searched
						// directly.
						if("*".equals(selectLog)) {
							// 全てのログ指定: 処理中ポップアップを出して別スレッドで解析
							final PopupView view = PopupView.processing(logFileJComboBox, "全てのログ解析", 100);
							new Thread(){
								public void run() {
									RemoteMsgLogDialog.this.executeButtonPerformed(null);
									view.dispose();
								}
							}.start();
						} else {
							// 指定ログは普通に処理
							RemoteMsgLogDialog.this.executeButtonPerformed(null);
						}
					}
				}
			});

			return logFileJComboBox;
		}

		@Override
		protected JPanel getSearchDatePanel() {
			if (searchDatePanel == null) {
				FlowLayout flowLayout2 = new FlowLayout();
				flowLayout2.setHgap(0);
				flowLayout2.setVgap(1);
				searchDatePanel = new JPanel();
				searchDatePanel.setLayout(flowLayout2);
				searchDatePanel.setBounds(new Rectangle(512, 8, 161, 81));
				Vector<String> vec = new Vector<String>();
				// Offers twelve months, from addMonth(0) down to addMonth(-11), formatted as
				// yyyy/MM.
				for (int i = 0; i < 12; i++) {
					String startYyyyMM = DateUtil.toStringDate(DateCalculate.addMonth(-i), "yyyy/MM");
					vec.add(startYyyyMM);
				}
				JComboBox com = new JComboBox(vec);
				String select = args.getProperty(PARAM_YYYYMM);
				com.setSelectedItem(select);
				com.addItemListener(new ItemListener(){
					@Override
					public void itemStateChanged(final ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED){
							// Choosing a month closes this dialog and re-requests
							// GET_SERVER_MSGLOG for that month on a new thread.
							RemoteMsgLogDialog.this.dispose();
							new Thread(){
								public void run() {
									HashMap<String, String> params = new HashMap<String, String>();
									params.put(PARAM_YYYYMM, e.getItem().toString());
									execAdmin("GET_SERVER_MSGLOG", "2.57.30", params, "取得");
								}
							}.start();
						}
					}
				});
				searchDatePanel.add(com,
						null);
				searchDatePanel.setBorder(UIUtils.createTitledBorder("指定月"));
			}
			return searchDatePanel;
		}
	}

	/**
	 * Combo box entry: toString shows name, while path holds the file path or "*".
	 */
	class LogItem {
		String name;
		String path;
		public String toString() {
			return name;
		}
	}
}
