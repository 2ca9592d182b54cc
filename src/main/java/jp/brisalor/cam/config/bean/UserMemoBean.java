/*
 * Plain bean holding one user's memo and alias name together with the user id it belongs to; it
 * has only getters and setters and no logic.
 */
package jp.brisalor.cam.config.bean;

/**
 * ユーザーごとのメモ（UserMemoMap の値）
 */
public class UserMemoBean {
	private String userid;
	private String memo;
	private String aliasName;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}
}
