/*
 * Keeps an end timestamp, a set of computer names already invited and two invitation timestamps,
 * persisted encrypted with a fixed password through XMLPersistence. getConfig lazily loads and
 * caches one instance. save writes it back and clears the cache, so the next getConfig reads the
 * stored copy again. grantAddDate extends the end time, while checkContinuous and enableInviteUser
 * decide whether another invitation may go out.
 */
package jp.brisalor.cam.config.bean;

import app.util.DateCalculate;
import app.util.DateUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.server.CertfyPassword;

public class IFConfig implements Serializable {
	public static final int CONTINUOUS_POST_DAYS = 10;//続けてPostしてよい日数
	public static final int ACQUISITION_DATES = 180;
	public static final int GRANT_DATES = 14; //２週間の付与日数
	private static IFConfig config;
	/*招待済みのコンピュータ名のセット*/
	private HashSet<String> invitedOSNames = new HashSet<String>();
	private long invitedFDate;
	private long invitedTDate;
	/**
	 * Epoch milliseconds, starting at 0, which lies in the past, so the first grant counts from
	 * the current time.
	 */
	private long currentEndDate;//有効期限
	
	public static synchronized IFConfig getConfig(){
		if (config == null){
			config = (IFConfig)XMLPersistence.loadDecrypt(IFConfig.class, true, CertfyPassword.PASSWORD.getBytes());
		}
		return config;
	}
	
	public static void save(){
		XMLPersistence.storEencrypt(config, CertfyPassword.PASSWORD.getBytes());
		config = null;
	}
	
	/**
	 * Adds the given count through DateCalculate.addDate to the later of the stored end and now,
	 * so an expired period restarts from the current time instead of from its old end.
	 */
	public void grantAddDate(int date){
		long currentDate = getCurrentEndDate();
		if (currentDate < System.currentTimeMillis()){
			currentDate = System.currentTimeMillis();
		}
		Calendar cal = DateCalculate.addDate(DateUtil.toCalendar(currentDate), date);
		setCurrentEndDate(cal.getTimeInMillis());
	}
	
	/**
	 * 最終招待日から続けて招待してよいか否か
	 * @param lastInvitedDate　最終招待日
	 * @return　経過日数がCONTINUOUS_POST_DAYSを超えていればtrue
	 */
	public boolean checkContinuous(long lastInvitedDate){
		int diff = DateCalculate.differenceDays(new Date(), new Date(lastInvitedDate));
		// The test is strictly greater, so a difference of exactly 10 days still returns false.
		if (diff > CONTINUOUS_POST_DAYS){
			return true;
		}
		return false;
	}
	
	/**
	 * このユーザのコンピュータ名が招待済みでないか否か
	 * @param u
	 * @return　true:招待していない
	 */
	public boolean enableInviteUser(User u){
		// Matches on the user's computer name only, so any user on an already invited computer is
		// refused.
		return !invitedOSNames.contains(u.getComputerName());
	}

	public HashSet<String> getInvitedOSNames() {
		return invitedOSNames;
	}

	public void setInvitedOSNames(HashSet<String> invitedOSNames) {
		this.invitedOSNames = invitedOSNames;
	}

	public long getCurrentEndDate() {
		return currentEndDate;
	}
	public void setCurrentEndDate(long currentEndDate) {
		this.currentEndDate = currentEndDate;
	}
	public long getInvitedFDate() {
		return invitedFDate;
	}
	public void setInvitedFDate(long invitedFDate) {
		this.invitedFDate = invitedFDate;
	}
	public long getInvitedTDate() {
		return invitedTDate;
	}
	public void setInvitedTDate(long invitedTDate) {
		this.invitedTDate = invitedTDate;
	}
}
