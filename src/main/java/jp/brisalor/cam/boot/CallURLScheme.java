/*
 * Relays a "call" URL to an already running local instance as a UDP command, and on the receiving
 * side runs that command to start a call. doHandle first tries the start lock: if it gets the
 * lock, it releases it, shows a message, launches cam.exe from the install directory and stops.
 * Otherwise it sends stdout to a log file, opens a UDP server on a free local port and copies the
 * URL host and query parameters into a command. It then sends the command to loopback, or to the
 * configured bind address if one is set. execute checks the sender host and licence, decodes the
 * user names, resolves them and schedules the call.
 */
package jp.brisalor.cam.boot;

import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.NetworkUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import jp.brisalor.cam.StartLock;
import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.config.PhoneWindowSize;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.AbstractUDPCommand;
import jp.brisalor.cam.ipmsg.camcommand.NonCheckCAMUser;
import jp.brisalor.cam.jmf.rtp.Call;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.CAMUtil;
import jp.brisalor.cam.util.RuntimeUtil;

public class CallURLScheme extends AbstractUDPCommand implements NonCheckCAMUser {
	static final String TYPE = "call";
	static final String CALL_TYPE = "type";
	static final String USERNAME = "userName";
	static final String USERNAMES = "userNames";
	/**
	 * Returned when no named user is known or none of them is online; "9" means other failures and
	 * "1" success.
	 */
	public static final String ERROR_USER_NOT_FOUND = "91";

	public static boolean doHandle(String strUrl) {
		UDPServer server = null;

		try {
			String installDir = RuntimeUtil.getInstallDir();
			StartLock.getInstance().lock();
			// Holding the lock here means no other instance holds it, so it is released before
			// launching cam.exe.
			if (StartLock.getInstance().hasLock()) {
				StartLock.getInstance().release();
				JOptionPane.showMessageDialog(
						Main.getInstance(),
						CAMString
								.get("Chat&Messenger が起動していないため利用できません。\n起動しますので再度通話を選択してください。"));
				Runtime.getRuntime().exec("cam.exe", null,
						new File(installDir));
				return true;
			}

			// The path is relative, so it resolves against the current directory logged on the
			// next line.
			System.setOut(new PrintStream(new FileOutputStream("sys"
					+ File.separator + "logs" + File.separator
					+ "CallURLScheme.log")));
			System.out.println("CurrentDir:" + new File("").getAbsolutePath());

			server = new UDPServer();

			int port = NetworkUtil.findLocalUDPPort();
			server.open(port);
			String addr = "127.0.0.1";
			String bindaddr = ApplicationConfig.getInstance().getBindAddress();
			if (StringUtil.isExist(bindaddr)) {
				addr = bindaddr;
			}

			URI url = new URI(strUrl);
			System.out.println("strUrl " + strUrl);

			CallURLScheme urlScheme = new CallURLScheme();
			// The URL host becomes the "call" property; for example, a URL with host "call" and
			// query "userName=a" passes execute's type check.
			urlScheme.addProperties(TYPE, url.getHost());

			HashMap<String, String> param = new HashMap<String, String>();
			// The query is split on "&" into key/value pairs, and each pair is forwarded unchanged
			// as a command property.
			CollectionsUtil.putToken(param, url.getQuery(), "&");
			for (String key : param.keySet()) {
				urlScheme.addProperties(key, param.get(key));
			}

			String ret = urlScheme.send(addr, 1, 5);
			System.out.println("ret:" + ret);
			// "9" is the failure code execute returns, for example on a host mismatch.
			if(ret.equals("9"))
			{
				JOptionPane.showMessageDialog(CAMUtil.getCAMFrame(true), "Call failed. Look at the cam system log.");
			}
			return true;

		} catch (Exception e) {
			MsgDialog.showInfoMessageStop(e.toString());
			ErrorHandler.dispose(e);
		} finally {
			if (server != null) {
				server.close();
			}
		}

		// Reached only after an exception, which has already been shown and handed to
		// ErrorHandler; the result is still true.
		return true;
	}

	public String execute(final Packet pack) {

		// Only packets whose host name matches this machine's are executed.
		if (!pack.getHostName().equals(RuntimeUtil.getHostName())) {
			LoggerMan.getLogger().warning(
					"illegal userID. " + pack.getHostName() + " / "
							+ RuntimeUtil.getHostName());
			return "9";
		}

		if (!RuntimeUtil.isBusinessPremiumAvailable()) {
			Frame f = CAMUtil.getCAMFrame(true);
			MsgDialog.showInfoMessageStop(f, "", "This device is not available BusinessPremium.");
			f.dispose();
			return "9";
		}

		String type = pack.getParam(TYPE);

		if (TYPE.equals(type)) {
			try {
				// "__" stands in for "%" before decoding, so "a__20b" becomes "a%20b" and then "a
				// b".
				String tempUserName = pack.getParam(USERNAME).replaceAll("__", "%");
				final String userName = URLDecoder.decode(tempUserName, "utf-8");
				LoggerMan.getLogger().info("Calling " + userName);
				if (!StringUtil.isExist(userName)) {
					LoggerMan.getLogger().warning("user is not selected.");
					return "9";
				}

				// userName may list several names separated by commas.
				final List<User> userList = findUseridList(userName);
				if (userList.isEmpty()) {
					RuntimeUtils.updateUI(new Runnable() {
						public void run() {
							Frame f = CAMUtil.getCAMFrame(true);
							if (RuntimeUtil.isNetcorpCustomize()) {
								f.setLocation(PhoneWindowSize
										.getDialogLocation());
							}
							MsgDialog.showInfoMessageStop(f, "", userName
									+ " is not found.");
							f.dispose();
						}
					});
					return ERROR_USER_NOT_FOUND;
				} else {
					// The call goes ahead if at least one user is online; offline users stay in
					// the list passed to Call.call.
					boolean isOnline = false;
					for (User user : userList) {
						if (user.isOnline()) {
							isOnline = true;
							break;
						}
					}
					if (!isOnline) {
						final Frame f = CAMUtil.getCAMFrame(true);
						if (RuntimeUtil.isNetcorpCustomize()) {
							f.setLocation(PhoneWindowSize.getDialogLocation());
						}
						MsgDialog.showInfoMessageStop(f, "",
								userName + " is offline.");
						f.dispose();
						return ERROR_USER_NOT_FOUND;
					}
				}
				
				// The call runs later, so execute returns "1" before it starts, and a failure
				// there reaches only ErrorHandler.
				RuntimeUtils.runLater(new Runnable() {
					public void run() {
						try{
							// If no type parameter is given, the call type is "Videophone".
							String type = pack.getParam(CALL_TYPE, "Videophone");
							Call.call(userList, type, false, true);
						}catch(Exception e){
							ErrorHandler.dispose(e);
						}	
					}
				});

			} catch (Exception e1) {
				Frame f = CAMUtil.getCAMFrame(true);
				if (RuntimeUtil.isNetcorpCustomize()) {
					f.setLocation(PhoneWindowSize.getDialogLocation());
				}
				MsgDialog.showInfoMessageStop(f, "", e1.toString());
				f.dispose();
				return "9";
			}
		} else {
			LoggerMan.getLogger().warning(type + " is invalid.");
			return "9";
		}

		return "1";
	}

	/**
	 * Later users with the same name overwrite earlier ones in the map. Names are not trimmed, so
	 * "a, b" looks up " b", and unknown names are silently dropped.
	 */
	private ArrayList findUseridList(String strUserNames) {
		HashMap<String, User> nameAndID = new HashMap<String, User>();
		Iterator itr = UserManager.getUserList().iterator();
		while (itr.hasNext()) {
			User user = (User) itr.next();
			nameAndID.put(user.getUserName(), user);
		}
		ArrayList<User> retList = new ArrayList<User>();
		String[] userNames = strUserNames.split(",");
		for (String userName : userNames) {
			User u = nameAndID.get(userName);
			if (u != null) {
				retList.add(u);
			}
		}
		return retList;
	}
}
