/*
 * Builds licence records as plain string fields and writes them out as licence files. The static
 * creators fill a fresh instance and then persist it. createLicence and createVectorLicence pass
 * each value through Encrypt.angou and store the result as XML under licenceFileName;
 * createLicence also zips that file. createPremiumLicense keeps its dates as plain strings and
 * hands the instance to PremiumLicense.saveEncrypt. print shows the fields after Encrypt.hukugou,
 * while printPlain shows them exactly as held.
 */
package jp.brisalor.cam.server;

import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.tools.ZipWrite;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.util.Encrypt;
import jp.brisalor.cam.util.PremiumLicense;

/**
 * ライセンスの情報を持つためのクラス。
 */
@SuppressWarnings("javadoc")
public class LicenceBean
{

	public static void main(String[] args)
	{
		// Makes an existing licence file writable so the store below can overwrite a copy left
		// read-only.
		new File(licenceFileName).setWritable(true);
		createLicence("2013/07/26", "2014/08/03", "20");
	}

	/**
	 * ライセンスのファイル名
	 */
	public static String licenceFileName	= "licence.cam";

	private String id;
	private String startDay;
	private String user;
	private String termOfValidity;
	private String effectiveUserNumber;

	/**
	 * Each argument passes through Encrypt.angou before it is set, so the bean and the XML hold
	 * transformed text rather than the given dates and count; the user field stays null.
	 */
	private static void createLicence(String stDay, String edDay, String numberOfUser)
	{
		LicenceBean licence = new LicenceBean();
		licence.setStartDay(Encrypt.angou(stDay));
		licence.setTermOfValidity(Encrypt.angou(edDay));
		licence.setEffectiveUserNumber(Encrypt.angou(numberOfUser));
		// The XML must be stored first, because makeZip reads licenceFileName as its input.
		XMLPersistence.store(licence, licenceFileName);
		try
		{
			ZipWrite.makeZip(licenceFileName, "licence.zip");	//一応圧縮
			System.out.println("\n\n------------------------------------------------");
			System.out.println("期限\t\t：" + edDay);
			System.out.println("ユーザ数\t：" + numberOfUser);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * ライセンスの情報を、{@link XMLPersistence} の設定XMLに出力する。
	 * 
	 * @param numberOfUser PCのユーザ数
	 */
	private static void createVectorLicence(String numberOfUser)
	{
		LicenceBean licence = new LicenceBean();
		// Both dates go through angou as empty strings, so only the user count carries a given
		// value.
		licence.setStartDay(Encrypt.angou(""));
		licence.setTermOfValidity(Encrypt.angou(""));
		licence.setEffectiveUserNumber(Encrypt.angou(numberOfUser));
		XMLPersistence.store(licence, licenceFileName);
	}

	/**
	 * ライセンス生成
	 */
	public static void createPremiumLicense()
	{
		LicenceBean licence = new LicenceBean();
		// The id is "P" followed by the current time formatted with the given DateUtil pattern.
		licence.setId("P" + DateUtil.toStringDate(System.currentTimeMillis(), "MMyyyydd1"));
		licence.setStartDay(DateUtil.getStrToday());
		// The expiry is computed from the current moment through DateCalculate.add and stored
		// unencrypted, as is the start day.
		Calendar calendar = DateCalculate.add(Calendar.getInstance(), 1, 0, 7, 0, 0, 0, 0);
		licence.setTermOfValidity(DateUtil.toStringDate(calendar));
		licence.printPlain();
		try
		{
			PremiumLicense.saveEncrypt(licence, PremiumLicense.licenceFile, false);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 情報をそのまま表示する。
	 */
	public void printPlain()
	{
		// Output appears only when the logger accepts INFO, and the lines themselves go out at
		// CONFIG level.
		if (logger.isLoggable(Level.INFO))
		{
			logger.config("user           = " + this.user);
			logger.config("startDay       = " + this.startDay);
			logger.config("termOfValidity = " + this.termOfValidity);
			// effectiveUserNumber is left null by createPremiumLicense, so it is logged only when
			// it is set.
			if (this.effectiveUserNumber != null)
			{
				logger.config("effectiveUserNumber = " + this.effectiveUserNumber);
			}
		}
	}

	/**
	 * 情報を出力する。暗号は解いて表示する。
	 */
	public void print()
	{
		if (logger.isLoggable(Level.INFO))
		{
			logger.config("user           = " + Encrypt.hukugou(this.user));
			logger.config("startDay       = " + Encrypt.hukugou(this.startDay));
			logger.config("termOfValidity = " + Encrypt.hukugou(this.termOfValidity));
			if (this.effectiveUserNumber != null)
			{
				logger.config("effectiveUserNumber = " + Encrypt.hukugou(this.effectiveUserNumber));
			}
		}
	}

	public String getTermOfValidity()
	{
		return this.termOfValidity;
	}

	public void setTermOfValidity(String termOfValidity)
	{
		this.termOfValidity = termOfValidity;
	}

	/**
	 * Applies angou to the current termOfValidity in place; calling this twice transforms the
	 * value twice.
	 */
	public void createEncrypt()
	{
		this.termOfValidity = Encrypt.angou(this.termOfValidity);
	}

	public String getEffectiveUserNumber()
	{
		return this.effectiveUserNumber;
	}

	public void setEffectiveUserNumber(String effectiveUserNumber)
	{
		this.effectiveUserNumber = effectiveUserNumber;
	}

	public String getStartDay()
	{
		return this.startDay;
	}

	public void setStartDay(String firstTimeDay)
	{
		this.startDay = firstTimeDay;
	}

	public String getUser()
	{
		return this.user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getId()
	{
		return this.id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	private static final Logger	logger	= Logger.getLogger(LicenceBean.class.getName());

}
