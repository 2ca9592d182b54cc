package jp.brisalor.cam.ipmsg.camcommand;

import app.util.BeanUtil;

import java.util.Properties;

import jp.brisalor.cam.ipmsg.UDPSecureSend;
import jp.brisalor.cam.ipmsg.User;

public abstract class AbstractUDPCommand implements CAMCommand {
	
	public String getCommandName() {
		return "CMD_" + BeanUtil.getShortClassName(this);
	}

	/**
	 * パケットを送信します。
	 * 
	 * @param addr
	 * @return
	 */
	public String send(String addr) {
		return UDPSecureSend.sendSurely(this, addr);
	}

	/**
	 * パケットを送信します。
	 * 
	 * @param addr
	 * @param limit
	 * @param timeout
	 * @return
	 */
	public String send(String addr, int limit, int timeout) {
		return UDPSecureSend.sendSurely(this, addr, limit, timeout);
	}

	/**
	 * パケットを送信します。
	 * 
	 * @param user
	 * @return
	 */
	public String send(User user) {
		return UDPSecureSend.sendSurely(this, user.getIpAddress());
	}

	/**
	 * パケットを送信します。
	 * 
	 * @param user
	 * @param limit
	 * @param timeout
	 * @return
	 */
	public String send(User user, int limit, int timeout) {
		return UDPSecureSend.sendSurely(this, user.getIpAddress(), limit, timeout);
	}


	/**
	 * 送信するデータをセットします。
	 */
	private Properties	properties =null;

	public Properties getProperties(){return properties;}
	public void addProperties(String key,String value){
		if(properties==null) properties =new Properties();
		properties.setProperty(key,value);
	}
}
