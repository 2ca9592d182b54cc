/*
 * Holds one recipient's outcome for a sent message, built by SendMessage.createSendResult and
 * added to the Message. Both a failed send and an offline recipient have result false; the
 * abnormal-status flag marks the failed send.
 */
package jp.brisalor.cam.ipmsg;

import java.io.Serializable;

/**
 * メッセージ送信結果
 */
public class SendResult implements Serializable {

	private String computerName;

	private String userName;

	private boolean result;

	private boolean isAbnormalStatus;

	private String loginName;

	public SendResult() {
	}

	public SendResult(String computerName, String userName, String loginName,
			boolean result) {

		this.result = result;
		this.computerName = computerName;
		this.userName = userName;
		this.loginName = loginName;

	}

	/**
	 * Builds an uppercase key from login and computer names, for example "taro" and "pc01" give
	 * "TARO@PC01"; a null part appears as "NULL".
	 */
	public String getUserId() {
		String key = loginName + '@' + computerName;
		key = key.toUpperCase();
		return key;
	}

	public String getComputerName() {
		return computerName;
	}

	/**
	 * true 送信成功.
	 */
	public boolean getResult() {
		return result;
	}

	public String getUserName() {
		return userName;
	}

	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public boolean isAbnormalStatus() {
		return isAbnormalStatus;
	}

	public void setAbnormalStatus(boolean isAbnormalStatus) {
		this.isAbnormalStatus = isAbnormalStatus;
	}

}
