/*
 * Mail-forwarding settings loaded through XMLPersistence: SMTP host, port (default "25"), SSL
 * flag, auth account and a list of allowed addresses or domains. isDispatchable matches an address
 * against that list without regard to case or surrounding spaces. The password field keeps the
 * encrypted text, and getAuthUserPassDec decrypts it with CertfyPassword.PASSWORD on each call.
 */
package jp.brisalor.cam.config.email;

import app.util.EncryptUtil;
import app.util.StringUtil;

import java.util.ArrayList;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.server.CertfyPassword;

/**
 * CAMServer のメール転送設定（SMTP と転送可能な Email アドレス/ドメイン）。<br>
 * パスワードは暗号化したまま保持する。
 */
public class EmailConfig {
	private String smtpServer;
	private String smtpPort = "25";
	private boolean SSL;
	private String authUserEmail;
	private String authUserPass;
	private ArrayList<String> emails = new ArrayList<String>();

	public static EmailConfig getEmailConfig() {
		return XMLPersistence.load(EmailConfig.class, true);
	}

	/**
	 * 登録されたアドレスそのもの、またはそのドメインが登録されている場合に true
	 */
	public boolean isDispatchable(String email) {
		if (!StringUtil.isExist(email)) {
			return false;
		}
		email = email.trim().toLowerCase();
		String domain = email.substring(email.indexOf('@') + 1);
		for (String e : emails) {
			String s = e.trim().toLowerCase();
			// An entry matches either the full address or only its domain, so a listed "ex.com"
			// admits every address at that domain.
			if (s.equals(email) || s.equals(domain)) {
				return true;
			}
		}
		return false;
	}

	/** 復号したパスワード */
	public String getAuthUserPassDec() {
		// Values that StringUtil.isExist rejects are returned as they are rather than passed to
		// decryption.
		if (!StringUtil.isExist(authUserPass)) {
			return authUserPass;
		}
		return EncryptUtil.decryptStr(authUserPass, CertfyPassword.PASSWORD);
	}

	public String getSmtpServer() {
		return smtpServer;
	}

	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	public String getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(String smtpPort) {
		this.smtpPort = smtpPort;
	}

	public boolean isSSL() {
		return SSL;
	}

	public void setSSL(boolean ssl) {
		this.SSL = ssl;
	}

	public String getAuthUserEmail() {
		return authUserEmail;
	}

	public void setAuthUserEmail(String authUserEmail) {
		this.authUserEmail = authUserEmail;
	}

	public String getAuthUserPass() {
		return authUserPass;
	}

	public void setAuthUserPass(String authUserPass) {
		this.authUserPass = authUserPass;
	}

	public ArrayList<String> getEmails() {
		return emails;
	}

	public void setEmails(ArrayList<String> emails) {
		this.emails = emails;
	}
}
