/*
 * Runs as a timed task under Scheduler, identified by the bean's ID. When it fires, it shows the
 * bean's plain-text popup in a balloon, then beeps or plays the configured sound if the bean asks
 * for it.
 */
package jp.brisalor.cam.ui.swing.calendar;

import app.swing.util.SoundUtil;
import app.timer.Scheduler;

import java.awt.Toolkit;

import jp.brisalor.cam.ui.swing.BalloonView;

/**
 *
 * <br>スケジューラ<br>
 * 
 *
 */
public class SchedulerImpl extends Scheduler{
	
	private CalendarBean bean;
	
	public SchedulerImpl(CalendarBean bean){
		this.bean = bean;
	}
	protected void executeTask() {
		showBalloon();
	}
	protected String getSchedulerID() {
		// The scheduler ID is taken from the bean, so each scheduled task follows one bean's ID.
		return bean.getID();
	}
	
	private void showBalloon(){
		String str = bean.getPopupViewNoHTML();
		
		BalloonView.showCalendarBallon("スケジュールの通知",str);
		
		//ビープ音を鳴らす
		if(bean.isAlarmWithBeep()){
			Toolkit.getDefaultToolkit().beep();
		}
		
		//サウンドを鳴らす
			if(bean.isAlarmWithSound()){
    		SoundUtil.startSound(bean.getAlarmSoundPath());
		}		
	}
	
}
