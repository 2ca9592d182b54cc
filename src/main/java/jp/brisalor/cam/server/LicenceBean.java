/*
 * Holds one licence record as string fields plus a trial flag, with plain getters and setters.
 * Only termOfValidity is passed through Encrypt.angou, in createEncrypt, while print passes every
 * field through Encrypt.hukugou before logging it. printPlain logs the raw values instead. Saving
 * is handed to PremiumLicense.saveEncrypt, so the file layout is whatever that class writes.
 */
package jp.brisalor.cam.server;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.util.Encrypt;
import jp.brisalor.cam.util.PremiumLicense;

public class LicenceBean {
	private static final Logger logger = Logger.getLogger(LicenceBean.class.getName());

	/**
	 * Public, static and not final, so any code can change the file name every caller sees.
	 */
	public static String licenceFileName = "licence.cam";

	private String id;
	//初回実行時間
	private String startDay;
	private String user;
	//有効期限
	private String termOfValidity;
	//有効ユーザー数
	private String effectiveUserNumber;
	//試用版
	private boolean trial;
	//グレード
	private String glade;

	/**
	 * ライセンスファイルを暗号化して保存する（PremiumLicense と同じ形式）
	 */
	public static void saveEncrypt(Object bean, File file, boolean readOnly) throws IOException {
		// Takes any Object and passes it and the readOnly flag straight to PremiumLicense; nothing
		// here checks that the object is a LicenceBean.
		PremiumLicense.saveEncrypt(bean, file, readOnly);
	}

	/**
	 * デバッグ用
	 *
	 */
	public void printPlain() {

		if (logger.isLoggable(Level.INFO)){
			logger.info("user           = " + user);
			logger.info("startDay       = " + startDay);
			logger.info("termOfValidity = " + termOfValidity);
			// effectiveUserNumber is optional, and when it is null its line is left out rather
			// than logged as "null".
			if (effectiveUserNumber != null) {
				logger.info("effectiveUserNumber = " + effectiveUserNumber);
			}
		}
	}

	public void print() {

		if (logger.isLoggable(Level.INFO)){
			// Unlike printPlain, each value goes through Encrypt.hukugou before it is logged.
			logger.config("user           = " + Encrypt.hukugou(user));
			logger.config("startDay       = " + Encrypt.hukugou(startDay));
			logger.config("termOfValidity = " + Encrypt.hukugou(termOfValidity));
			if (effectiveUserNumber != null) {
				logger.config("effectiveUserNumber = " + Encrypt.hukugou(effectiveUserNumber));
			}
		}
	}

	public String getTermOfValidity() {
		return termOfValidity;
	}

	public void setTermOfValidity(String termOfValidity) {
		this.termOfValidity = termOfValidity;
	}

	public void createEncrypt() {
		// Only termOfValidity is changed, in place. A second call would apply angou to the already
		// converted value, so call it once per plain value.
		this.termOfValidity  = Encrypt.angou(this.termOfValidity );
	}

	/**
	 * @return the effectiveUserNumber
	 */
	public String getEffectiveUserNumber() {
		return effectiveUserNumber;
	}

	/**
	 * @param effectiveUserNumber the effectiveUserNumber to set
	 */
	public void setEffectiveUserNumber(String effectiveUserNumber) {
		this.effectiveUserNumber = effectiveUserNumber;
	}

	/**
	 * @return the startDay
	 */
	public String getStartDay() {
		return startDay;
	}

	/**
	 * @param firstTimeDay the startDay to set
	 */
	public void setStartDay(String firstTimeDay) {
		this.startDay = firstTimeDay;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the trial
	 */
	public boolean isTrial() {
		return trial;
	}

	/**
	 * @param trial the trial to set
	 */
	public void setTrial(boolean trial) {
		this.trial = trial;
	}

	public String getGlade() {
		return glade;
	}

	public void setGlade(String glade) {
		this.glade = glade;
	}
}
