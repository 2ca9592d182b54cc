/*
 * Represents one queued message with its recipients, send state, send times and failure count.
 * Recipients sit in an untyped list that may hold user id strings or User objects. getUserName
 * resolves them to a display string, while selectUserIds accepts ids only. needConfirm and
 * doConfirm share runTime to hold back a repeat confirmation for 30 seconds after the last one.
 */
package jp.brisalor.cam.config.bean;

import app.util.RuntimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;

/**
 *
 * 保存メッセージを表すBean
 * 
 * 
 */
public class SaveMsgBean {
	/** メッセージ保存状態 */
	public static final int 
		SEND_RESERVATION = 0,//	保存中
		SEND_IMMEDIATELY = 1,//	送信中
		SEND_CONFIRMATION = 2,//	確認後送信中
		SEND_CHAT_AUTO = 3,//	自動送信中
		SEND_MSG_SERVER = 10,//保管中
		SEND_CHAT_SERVER = 11,//保管中（チャット用）
		SEND_COMPLETION = 20,//送信完了
		SEND_PACKET = 99;//（排他）パケット送信用
	
	public static final String
	CAHT_MSG = "※オフラインユーザへ自動送信するチャットルームへのメッセージ。\n※通知完了後自動的に削除されます。",
	CAHT_OPE_MSG = "※オフラインユーザへ自動送信するチャットルーム操作の通知。\n※通知完了後自動的に削除されます。";
	
	/**
	 * Assigned by RuntimeUtils.createID in the constructor and replaceable through setId.
	 */
	private long id;//リスト上のプライマリ用一意IDとして使用
	private String createTime;	//予約日付
	private String sendTime;	//送信日付
	//宛先ユーザのユニークなユーザID
	private List nodeList = new ArrayList();
	private Message message;
	private Packet packet;
	private boolean forwardMessage;//転送か否か
	private int sendFailureCnt;//送信失敗回数
	private int sendType = SEND_RESERVATION;

	public SaveMsgBean() {
		id = RuntimeUtils.createID();
	}
	
	/**
	 * Several states share a label: SEND_IMMEDIATELY, SEND_CHAT_AUTO and SEND_PACKET all read as
	 * immediate send, both server states read the same, and any unlisted code yields an empty
	 * string.
	 */
	public String typeString(){
		switch(sendType){
		case SEND_RESERVATION:
			return "保存";
		case SEND_IMMEDIATELY:
			return "即時送信";
		case SEND_CONFIRMATION:
			return "確認後送信";
		case SEND_CHAT_AUTO:
			return "即時送信";
		case SEND_CHAT_SERVER:
			return "CAMServer 保管";
		case SEND_MSG_SERVER:
			return "CAMServer 保管";
		case SEND_COMPLETION:
			return "送信完了";
		case SEND_PACKET:
			return "即時送信";
		default:
			return "";
		}
	}

	public void addUsers(String userid) {
		nodeList.add(userid);
	}

	/**
	 * Joins names with 、. A String entry is looked up through UserManager and adds nothing when
	 * that returns null, though the separator before the next entry is still appended. Any other
	 * object is appended through its string form.
	 */
	public String getUserName() {
		StringBuffer userStr = new StringBuffer("");
		for (Iterator iter = nodeList.iterator();iter.hasNext();) {
			Object obj = iter.next();
			if (obj instanceof User){
				userStr.append(((User)obj).getUserName());
			}else if (obj instanceof String){
				User user = UserManager.get(obj.toString());
				if(user != null)userStr.append(user.getUserName());
			}else{
				userStr.append(obj);
			}
			if (iter.hasNext()) {
				userStr.append("、");
			}
		}
		
		return userStr.toString();
	}

	/**
	 * Casts every entry to String, so a User object in the list makes this throw
	 * ClassCastException.
	 */
	public String[] selectUserIds() {
		String[] userids = new String[nodeList.size()];
		for (int i = 0; i < nodeList.size(); i++) {
			String userid = (String) nodeList.get(i);
			userids[i] = userid;
		}
		return userids;
	}

	/**
	 * Starts at 0, so the first needConfirm call returns true.
	 */
	long runTime = 0;

	public boolean needConfirm() {
		long nowTime = System.currentTimeMillis();

		// Integer division on the elapsed milliseconds: 29,999 ms gives 29 and returns false,
		// while 30,000 ms gives 30 and returns true.
		if ((nowTime - runTime) / 1000 < 30) {
			return false;
		}

		return true;
	}

	public void doConfirm() {
		runTime = System.currentTimeMillis();
	}
	
	public List getNodeList() {
		return nodeList;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}
	public String getSendTime() {
		return sendTime;
	}
	public void setSendTime(String sendDate) {
		this.sendTime = sendDate;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String completeTime) {
		this.createTime = completeTime;
	}
	public int getSendType() {
		return sendType;
	}
	public void setSendType(int sendType) {
		this.sendType = sendType;
	}
	public void setNodeList(List nodeList) {
		this.nodeList = nodeList;
	}
	public Packet getPacket() {
		return packet;
	}
	public void setPacket(Packet packet) {
		this.packet = packet;
	}
	public boolean isForwardMessage() {
		return forwardMessage;
	}
	public void setForwardMessage(boolean forwardMessage) {
		this.forwardMessage = forwardMessage;
	}
	public int getSendFailureCnt() {
		return sendFailureCnt;
	}
	public void setSendFailureCnt(int sendFailureCnt) {
		this.sendFailureCnt = sendFailureCnt;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
}
