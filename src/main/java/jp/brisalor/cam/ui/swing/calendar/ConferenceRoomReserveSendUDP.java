/*
 * Handles conference-room reservation requests from both sides of the UDP link. send wraps a
 * request type and CalendarBean in a ConferenceRoomContainer, XML-encodes it as UTF-8 text and
 * sends it reliably to the server. execute, run on the receiving side for
 * CMD_CONFERENCE_ROOM_RESERVESENDUDP, decodes that container and removes (type 2), adds (type 0)
 * or replaces (type 1) the booking through ConferenceRoomReserveDelegate, returning a status
 * string.
 */
package jp.brisalor.cam.ui.swing.calendar;

import app.util.BeanUtil;
import app.util.CollectionsUtil;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.conferenceroom.ConferenceRoomBean;
import jp.brisalor.cam.config.conferenceroom.ConferenceRoomMasterMap;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPSecureSend;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.CAMCommand;

/**
 * 会議室予約依頼送信クラスです。
 *
 */
public class ConferenceRoomReserveSendUDP implements CAMCommand {
	
	/**
	 * コンストラクタです。
	 */
	public ConferenceRoomReserveSendUDP(){
		
	}
	/**
	 * 通知します
	 */
	public static String send(int type, CalendarBean bean) throws Exception {
		
		// With no server available nothing is sent and "9" is returned, the same value given when
		// encoding or sending throws.
		if(UserManager.isServerAvailable()){

			ConferenceRoomContainer sendObj = new ConferenceRoomContainer(type,bean);

			XMLEncoder enc = null;
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			try{
		    	enc = new XMLEncoder(bs);
				enc.writeObject(sendObj);
		    	enc.flush();
		    	enc.close();
				Packet p = new Packet();
				p.setPacketNumber();
				p.setData(bs.toString("UTF-8"));
				// The command name must match the receiver's registration so that execute on the
				// server handles this packet.
				p.addCAMCmdName("CMD_CONFERENCE_ROOM_RESERVESENDUDP");

				UDPSecureSend s = new UDPSecureSend();

				return s.sendSurely(p,UserManager.getServer().getAddress(),2,7);
				
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if ( bs != null ) {
					
					try { bs.close(); } catch (IOException e) {}
				
				}
				if ( enc != null ) {
				
					enc.close();
				
				}
			}
		}
    	return "9";
	}
	
	/* (非 Javadoc)
	 * @see jp.brisalor.cam.ipmsg.camcommand.CAMCommand#execute(jp.brisalor.cam.ipmsg.Packet)
	 */
	@Override
	public String execute(Packet pack){

		XMLDecoder dec = null;
		
		try{

			User requestUser = UserManager.get(pack.getUserId());
			if(requestUser == null){
				//ユーザが実在しない場合は無視する。
				System.out.println("ユーザが存在しない");
				return "";
			}
			String s = pack.getData();
			try {
				dec = BeanUtil.newXMLDecoder(s.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			Object receiveObj = dec.readObject();
			ConferenceRoomContainer container = (ConferenceRoomContainer)receiveObj;
			CalendarBean bean = container.getBean();
			int type = container.getType();
			// Type 2 removes the booking by ID and then falls through to the next check, which
			// returns "1" because 2 is neither 0 nor 1.
			if(type == 2){
				ConferenceRoomReserveDelegate.removeCalendarBean(bean.getID());
			}
			if(type != 0 && type != 1){
				return "1";
			}
			
			ConferenceRoomMasterMap roomMap = (ConferenceRoomMasterMap)XMLPersistence.load(ConferenceRoomMasterMap.class,true);
			// The room must exist in the persisted master map, otherwise "10" is returned before
			// any existing booking is touched.
			if(!roomMap.containsKey(bean.getPlace())){
				return "10"; /** 存在しない会議室が選択された */
			}
			// 更新は会議室を確かめてから前の予約を消す。新しい予約ができなければ前の予約を戻す
			CalendarBean before = null;
			if(type == 1){
				Map map = bean.getCommonProps();
				String beforeid = (String)map.get("COMMON_SCHEDULE_BEFORE_ID");
				// For an update, the old booking is found by the ID stored under
				// COMMON_SCHEDULE_BEFORE_ID, by scanning every room for that date, and kept in
				// before so it can be restored.
				for(Object room : ConferenceRoomReserveDelegate.getReserves(CalendarBean.getDateFromID(beforeid)).values()){
					for(Object reserved : ((ConferenceRoomBean)room).getCalendarBeanList()){
						if(((CalendarBean)reserved).getID().equals(beforeid)) before = (CalendarBean)reserved;
					}
				}
				ConferenceRoomReserveDelegate.removeCalendarBean(beforeid);
				
			}
			
			HashMap map = bean.getReservationUserMap();
			if(! CollectionsUtil.isExist(map)){
				map = new HashMap();
				bean.setReservationUserMap(map);
			}
			// The sender is recorded as 登録者 in the reservation user map, which is created first if
			// it is missing or empty.
			map.put(requestUser.getUserId(),"登録者");
			String ret = ConferenceRoomReserveDelegate.addCalendarBean(bean);
			// A result other than "1" from addCalendarBean means the new booking was not added, so
			// the saved previous booking is put back and the update leaves the old reservation in
			// place.
			if(!ret.equals("1") && before != null){
				ConferenceRoomReserveDelegate.addCalendarBean(before);
			}
			
			if(ret.equals("1")){
				return "1";
			}
			return ret;

		}catch(Exception e){
			e.printStackTrace();
			return "1";
		}finally{
			if(dec!=null) dec.close();
		}
	}
}
