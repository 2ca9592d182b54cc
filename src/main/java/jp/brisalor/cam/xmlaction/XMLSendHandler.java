/*
 * Sends one object to a remote user and returns the reply line. send() writes a command-104 packet
 * header carrying "XML_SEND_NAME=<name>" and, right after it in the same stream, the XML-encoded
 * object. It then half-closes output and reads one text line, or returns "9" when the connection
 * fails. recv() is the receiving half: it resolves the name in senderMap, skips the header by
 * cutting at the "<?xml" marker, decodes one object and writes XMLSend.receive's result back as a
 * single line. Both halves share the static senderMap filled in the static block.
 */
package jp.brisalor.cam.xmlaction;

import app.common.AppLogger;
import app.util.BeanUtil;
import app.util.logging.LoggerMan;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;

import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.SendMessage;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.server.ForwardCalender;
import jp.brisalor.cam.server.remoteaction.GetOfflineMsgOnServerAction;
import jp.brisalor.cam.util.CAMUtil;

/**
 * xml形式のオブジェクトをリモート端末へ送信する
 * アクションの追加を行う場合は、
 * 受信側のXMLSend実装クラスを[senderMap]にキー：アクション名、値：クラスの形式で追加し、
 * 本クラスのpublic staticフィールドにアクション名を追加する
 */
public class XMLSendHandler {
	
	/**
	 * Unlike XMLActionHandler's map, values here are Class objects, so each entry is checked at
	 * compile time.
	 */
	static HashMap senderMap = new HashMap(); //アクション名と受信側アクションクラスの対応を保持（キー：アクション名、値：アクションのクラス）
	public static final String PARAM_SEND_NAME = "XML_SEND_NAME";
	
	public static final String FORWARD_CALENDER = "FORWARD_CALENDER";
	public static final String SEND_MESSAGE_TCP = "SEND_MESSAGE_TCP";
	public static final String DELETE_OFFLINE_MSG = "DELETE_OFFLINE_MSG";
	
	
	static {
		senderMap.put(FORWARD_CALENDER,ForwardCalender.class); 
		senderMap.put(SEND_MESSAGE_TCP,SendMessage.SendMessageTCP.class); 
		senderMap.put(DELETE_OFFLINE_MSG,GetOfflineMsgOnServerAction.DeleteOfflineMsg.class); 
	}

	
	/**
	 * XMLActionHandler同等の処理
	 * 送信オブジェクトをxmlエンコードして送信し、受信側の処理結果を返す
	 * @param actionName 受信側のアクション名（上記のフィールドを参照）
	 * @param sendObj 送信オブジェクト
	 * @param requestUser 送信先のユーザー
	 * @return 送信結果
	 * @throws Exception
	 */
	public static String send(String actionName,Object sendObj,User requestUser) throws Exception {
		XMLEncoder enc = null;
		// Only the action name travels in the header; all data goes in the encoded object.
		String argsstr = PARAM_SEND_NAME + "=" + actionName;
		byte[] requestData = getPacketData(argsstr);
		Socket socket = null;
		OutputStream os = null;
		BufferedReader in = null;
		try {
			try {
				socket = CAMUtil.createClientSocket(requestUser.getAddress().getAddress(), IPMessenger.port,requestUser.getUserId());
			} catch (Exception e) {
				LoggerMan.getLogger().severe(e.toString());
				// A connection failure becomes the string "9" instead of an exception, so callers
				// must check the returned value.
				return "9";// 接続失敗
			}

			// Header and XML share one buffer and go out in one write; recv locates the XML by
			// searching for "<?xml".
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			
			buffer.write(requestData);
			enc = new XMLEncoder(buffer);
			enc.writeObject(sendObj);
			enc.flush();
			// The encoder must be closed before toByteArray because XMLEncoder writes its output
			// on flush or close; closing a ByteArrayOutputStream has no effect, so the buffer
			// stays readable.
			enc.close();
			os = socket.getOutputStream();

			byte[] data = buffer.toByteArray();
			os.write(data);
			os.flush();
			// Half-closing signals end of data to the peer while keeping the socket open for the
			// reply.
			socket.shutdownOutput();
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// readLine returns null if the peer closes without writing a line, as recv does for an
			// unknown name.
			String inputLine = in.readLine();  
			
			
			return inputLine;
			
		} finally {
			if (in != null) try {in.close();} catch (IOException ignore) {}
			if (os != null) try {os.close();} catch (IOException ignore) {}
			if (socket != null) try {socket.close();} catch (IOException ignore) {}
		}

	}
	/**
	 * 受信したxmlオブジェクトを対応するアクションで処理し、結果をソケットへ返信する
	 * @param args 引数
	 * @param requestUser 要求元のユーザー
	 * @param socket 返信に使用するソケット
	 * @param buffer 受信データ
	 * @throws Exception
	 */
	public static void recv(String args,User requestUser,Socket socket,byte[] buffer) throws Exception {
		XMLSend action = null;
		XMLDecoder dec = null;
		
		PrintWriter out = null;
		try {
			String name = CAMUtil.getValue(PARAM_SEND_NAME,args,",");
			Class clazz = (Class)senderMap.get(name);
			// An unknown name only logs a warning and writes no reply.
			if (clazz == null) {
				AppLogger.warn(XMLSendHandler.class,"clazz=null"+args);
				return;
			}
			action = (XMLSend)BeanUtil.newInstance(clazz);



			// XMLEncoder writes UTF-8 by default, so the bytes are decoded with the same charset.
			String xml = new String(buffer,"UTF-8");

			int start = xml.indexOf("<?xml");
			// If the marker is missing, indexOf gives -1 and substring throws; the general catch
			// logs and rethrows that.
			xml = xml.substring(start).trim();
					
			
			dec = BeanUtil.newXMLDecoder(xml.getBytes("UTF-8"));
			
			Object receiveObj = dec.readObject();
			String ret = action.receive(receiveObj,requestUser);
			// Autoflush plus println ends the line that send() waits for with readLine.
			out = new PrintWriter(socket.getOutputStream(), true);
			out.println(ret);
			out.flush();

		} catch (ArrayIndexOutOfBoundsException e) {
			AppLogger.error(XMLSendHandler.class,e.toString()+args);
			return;
		} catch (Exception e) {
			AppLogger.error(e,args);
			throw e;
		} finally {
			if (dec != null) dec.close();
			// Closing the socket's output stream also closes the socket itself.
			if (out != null) out.close();
		}
	}

	
	
	/**
	 * String型引数をセットしたパケットのバイト列を返す
	 * @param args 引数
	 * @return パケットデータ
	 */
	private static byte[] getPacketData(String args) {
		// Same "<hex millis>:<args>:" layout as XMLActionHandler's packet, but with command 104.
		Packet packet = new Packet();
		StringBuffer sb = new StringBuffer();
		sb.append(Long.toHexString(System.currentTimeMillis())).append(":");
		sb.append(args).append(":");

		packet.setData(sb.toString());
		packet.setCommand(104L);
		packet.setPacketNumber();

		return packet.getBytes();
	}

	
}
