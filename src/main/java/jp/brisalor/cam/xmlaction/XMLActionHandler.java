/*
 * Maps action names to XMLAction classes and runs a request/response exchange over TCP. On the
 * requesting side, receiveAndPerform sends a command-105 packet carrying "XML_ACTION_NAME=<name>"
 * plus optional comma-separated args to the peer's IPMessenger port. It then reads the whole
 * reply, XML-decodes one object and hands it to the action. On the answering side, createAndSend
 * resolves the same name through senderMap, lets the new action build an object and XML-encodes it
 * onto the stream, reporting SUCCESS or ERROR through sendResult. senderMap is static shared state
 * filled once in the static block, so a new action needs an entry there to be found by name.
 */
package jp.brisalor.cam.xmlaction;

import app.base.AppLevelException;
import app.common.ErrorHandler;
import app.util.BeanUtil;
import app.util.StringUtil;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.camcommand.SyncChatRoomTCP;
import jp.brisalor.cam.server.remoteaction.DispatchableEmailRegistRemoteAction;
import jp.brisalor.cam.server.remoteaction.GetOfflineMsgOnServerAction;
import jp.brisalor.cam.server.remoteaction.xml.GetServerMsgLogAction;
import jp.brisalor.cam.ui.swing.dialog.UserPhotoAction;
import jp.brisalor.cam.util.CAMUtil;

/**
 * 送信、受信時の処理を統括する
 */
public class XMLActionHandler {
	private static final Logger logger = Logger.getLogger(XMLActionHandler.class.getName());

	/**
	 * Key inside the comma-separated args text; its value is what createAndSend looks up in
	 * senderMap.
	 */
	public static final String PARAM_ACTION_NAME = "XML_ACTION_NAME";

	// 送信オブジェクトとアクションクラスの対応を保持（キー：アクション名、値：アクションのクラスフルパス）
	static HashMap senderMap = new HashMap();

	public static final String SCHEDULE_MONITOR = "SCHEDULE_MONITOR";
	public static final String TIME_SCHEDULE_MONITOR = "TIME_SCHEDULE_MONITOR";
	public static final String DIFF_SEGMENT_USER = "DIFF_SEGMENT_USER";
	
	public static final String CONFERENCE_ROOM_GET_STATUS = "CONFERENCE_ROOM_GET_STATUS";
	public static final String CONFERENCE_ROOM_GET_LIST = "CONFERENCE_ROOM_GET_LIST";
	public static final String CONFERENCE_ROOM_RESERVE = "CONFERENCE_ROOM_RESERVE";
	public static final String GET_DOC_SHARE = "GET_DOC_SHARE";
	public static final String GET_SERVER_ALLUSER = "GET_SERVER_ALLUSER";
	public static final String GET_SERVER_INFO = "GET_SERVER_INFO";
	public static final String GET_SERVER_SYSLOG = "GET_SERVER_SYSLOG";
	public static final String GET_SERVER_MSGLOG = "GET_SERVER_MSGLOG";
	public static final String GET_CONFERENCE_MASTER = "GET_CONFERENCE_MASTER_CLIENT";
	public static final String GET_DISPATCHABLE_EMAIL_MASTER = "GET_DISPATCHABLE_EMAIL_MASTER";
	public static final String GET_OFFLINEMSG_ON_SERVER = "GET_OFFLINEMSG_ON_SERVER";

	// スタティックブロック：static block----------------------------------------------------
	static {
		// Entries given as string literals are resolved only when BeanUtil.newInstance runs, so a
		// renamed class surfaces only when that action is requested, unlike the getName() entries
		// below.
		senderMap.put(SCHEDULE_MONITOR, "jp.brisalor.cam.xmlaction.GetScheduleAction");
		senderMap.put(TIME_SCHEDULE_MONITOR, "jp.brisalor.cam.xmlaction.GetTimeScheduleAction");
		senderMap.put(DIFF_SEGMENT_USER,"jp.brisalor.cam.xmlaction.AcquireOutsideUsersAction");
		senderMap.put(CONFERENCE_ROOM_GET_STATUS,"jp.brisalor.cam.ui.swing.calendar.ConferenceRoomGetStatus");
		senderMap.put(CONFERENCE_ROOM_GET_LIST,"jp.brisalor.cam.ui.swing.calendar.ConferenceRoomGetList");
		senderMap.put(GET_DOC_SHARE,"jp.brisalor.cam.ui.swing.doc.GetDocShareAction");

		senderMap.put(GET_SERVER_ALLUSER,"jp.brisalor.cam.server.remoteaction.xml.GetServerAllUserAction");
		senderMap.put(GET_SERVER_INFO,"jp.brisalor.cam.server.remoteaction.xml.GetServerInfoAction");
		senderMap.put(GET_SERVER_SYSLOG,"jp.brisalor.cam.server.remoteaction.xml.GetServerSysLogAction");
		senderMap.put(GET_SERVER_MSGLOG,GetServerMsgLogAction.class.getName());
		senderMap.put(GET_CONFERENCE_MASTER,"jp.brisalor.cam.server.remoteaction.ConferenceRoomRegistRemoteAction$ConferenceRoomGet");
		senderMap.put(GET_DISPATCHABLE_EMAIL_MASTER,DispatchableEmailRegistRemoteAction.DispatchableEmailGet.class.getName());
		senderMap.put(GET_OFFLINEMSG_ON_SERVER,GetOfflineMsgOnServerAction.class.getName());
		// The key comes from the instance's own getActionName, so each of these three is
		// instantiated once here just to read its name.
		addActionName(new UserPhotoAction());
		addActionName(new GetChatSendInfo());
		addActionName(new SyncChatRoomTCP());		
		
	}
	
	/**
	 * HashMap.put replaces any earlier class registered under the same action name.
	 */
	private static void addActionName(XMLAction action) {
		senderMap.put(action.getActionName(), action.getClass().getName());
	}

	/**
	 * 指定のアクションで送信処理<br>
	 * @param actionName アクション名
	 * @param args 本処理に必要な引数
	 * @param requestUser 送信先のユーザー
	 * @return サーバーから返ってきたレスポンスオブジェクト
	 * @throws Exception
	 */
	public static Object receiveAndPerform(String actionName,String args,User requestUser) throws Exception {
		String className = (String) senderMap.get(actionName);
		// A new instance per call keeps the user and args set on it later from being shared
		// between requests.
		XMLAction action = (XMLAction)BeanUtil.newInstance(className);
		return receiveAndPerform(actionName,action,args,requestUser);
	}
	

	/**
	 * 指定のアクションで送信処理<br>
	 * 
	 * @param actionName アクション名
	 * @param clientAction クライアント側のアクションインスタンス
	 * @param args 引数
	 * @param requestUser 送信先のユーザー
	 * @return サーバーから返ってきたレスポンスオブジェクト
	 */
	public static Object receiveAndPerform(String actionName,XMLAction clientAction,String args,User requestUser) throws Exception {
		XMLDecoder decoder = null;
		String argsstr = PARAM_ACTION_NAME+"="+actionName;
		if (StringUtil.isExist(args)) {
			argsstr = argsstr + "," +args;
		}
		byte[] requestData = getPacketData(argsstr);
		Socket socket = null;
		OutputStream os = null;
		try {
			// The request bytes are converted to text only when CONFIG logging is enabled.
			if (logger.isLoggable(Level.CONFIG)) {
				String logMsg = "XMLActionを実行"
					+ "\t" + "at " + clientAction.getClass().getName() + ".show("+ BeanUtil.getShortClassName(clientAction) + ".java:40)\n";
				System.err.println(logMsg);
				logger.config("要求データ：'"+new String(requestData)+"'");
			}
			try {
				socket = new Socket();
				// The read timeout bounds readAllBytes below, while the connect timeout comes from
				// the action, so each action chooses its own.
				socket.setSoTimeout(CAMConst.TCP_READ_TIMEOUT);
				socket.connect(new InetSocketAddress(requestUser.getIpAddress(),IPMessenger.port),clientAction.getConnectTimeout());
			} catch (Exception e) {
				// 接続失敗やタイムアウトの場合にここに来る
				ErrorHandler.dispose(e);
				// Any connect failure, including a timeout, is logged and turned into an
				// AppLevelException naming the user; the socket created above is still closed in
				// finally.
				throw new AppLevelException(requestUser.getUserName()+"へ接続できませんでした。");
			}
			
			os = socket.getOutputStream();
			// Output is not half-closed, so readAllBytes returns only when the peer closes its
			// side or the read timeout expires; createAndSend ends the reply by closing its
			// encoder.
			os.write(requestData);
			decoder = BeanUtil.newXMLDecoder(socket.getInputStream().readAllBytes());

			logger.fine("オブジェクト受信");
			// Only the first encoded object of the reply is read.
			Object receiveObj = decoder.readObject();
			logger.fine("オブジェクト受信　完了");
			// User and parsed args are set after the reply arrives and before the action's own
			// receiveAndPerform, so it sees exactly the args that were sent.
			clientAction.setRequestUser(requestUser);
			clientAction.setArgs(CAMUtil.getParamMap( argsstr, "," ));
			return clientAction.receiveAndPerform(receiveObj);
		} finally {
			// Close failures are ignored so they neither replace the returned value nor mask an
			// exception already thrown.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					
				}
			}
			if (decoder != null) decoder.close();
		}
		

	}
	
	
	/**
	 * 受信側の処理
	 * @param args 引数
	 * @param requestUser 要求元のユーザー
	 * @param os OutputStream
	 * @throws Exception
	 */
	public static void createAndSend(String args,User requestUser,OutputStream os) throws Exception {
		XMLAction action = null;
		XMLEncoder enc = null;
		try {

			String name = CAMUtil.getValue(PARAM_ACTION_NAME,args,",");
			String clazz = (String)senderMap.get(name);
			action = (XMLAction)BeanUtil.newInstance(clazz);
			logger.config("送信オブジェクト作成");
			action.setArgs(CAMUtil.getParamMap(args,","));
			action.setRequestUser(requestUser);
			// 処理実行
			Object object =  action.createSendObject();
			// Closing this encoder in finally also closes os, which ends the reply stream that the
			// requester's readAllBytes waits for.
			enc = new XMLEncoder(os);
			enc.writeObject(object);
			// XMLEncoder emits its XML on flush or close, so the bytes reach os in finally, after
			// this result is reported.
			action.sendResult(action.SUCCESS);

			logger.config("送信完了");		
		} catch (Exception e) {
			// action is still null if the lookup or instantiation failed; then no result is
			// reported, but the exception is rethrown in every case.
			if (action != null) {
				action.sendResult(action.ERROR);
			}
			throw e;
		} finally {
			if (enc != null) enc.close();
		}
	}

	/**
	 * Builds data of the form "<hex millis>:<args>:"; a clock value of 255 would give
	 * "ff:XML_ACTION_NAME=...:".
	 */
	private static byte[] getPacketData(String args) {
		Packet packet = new Packet();
		StringBuffer sb = new StringBuffer();
		sb.append(Long.toHexString(System.currentTimeMillis())).append(":");
		sb.append(args).append(":");

		packet.setData(sb.toString());
		// Differs from the 104 that XMLSendHandler uses for its packets.
		packet.setCommand(105L);
		packet.setPacketNumber();

		return packet.getBytes();
	}
}
