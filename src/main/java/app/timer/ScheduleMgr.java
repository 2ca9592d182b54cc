/*
 * Keeps one process-wide registry of Scheduler objects in a static map shared by every instance
 * and every static method. start first reads conf/timer.properties. Each key there is a class name
 * and each value a comma list of property settings; for each key one Scheduler is created by
 * reflection and its properties are set. start then calls init on every scheduler in the map, and
 * destory cancels them all. registerSchedule and removeScheduler add or drop a single scheduler
 * while the program runs.
 */
package app.timer;

import app.common.AppLogger;
import app.common.ErrorHandler;
import app.util.BeanUtil;
import app.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

public class ScheduleMgr {
	/**
	 * Keys are class names for schedulers built from the properties file and getSchedulerID()
	 * values for schedulers added through addScheduler.
	 */
	private static HashMap scheduleMap = new HashMap();
	
	/**
	 * 開始
	 */
	public void start() {
		// The first exception from loading or from any init ends the loop, so schedulers later in
		// map order are not started; the error is logged, not rethrown.
		try{
			load();
			Iterator itr = scheduleMap.values().iterator();
			while(itr.hasNext()){
				Scheduler timer = (Scheduler)itr.next();
				timer.init();
			}

		}catch(Exception e){
			AppLogger.fatal(this,"",e);
		}
	}
	
	/**
	 * 終了
	 */
	public void destory(){
		Iterator itr = scheduleMap.values().iterator();
		while(itr.hasNext()){
			Scheduler timer = (Scheduler)itr.next();
			// Each clearTask is wrapped separately, so one failure does not stop the others from
			// being cancelled; entries stay in the map.
			try{
				timer.clearTask();
			}catch(Exception e){
				AppLogger.fatal(this,"",e);
			}
		}
	}
	
	/**
	 * プロパティをロードする。
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws Exception
	 */
	private void load() throws IOException,FileNotFoundException,Exception{
		String location = ("conf/timer.properties");
		// With no file nothing is loaded, but start still inits any schedulers already registered.
		if(!new File(location).exists()){
			return;
		}
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(location);
		try{
			p.load(in);
		}finally{
			in.close();
		}
		Iterator itr = p.keySet().iterator();
		while(itr.hasNext()){
			String className = (String)itr.next();
			String value = p.getProperty(className);
			StringTokenizer to = new StringTokenizer(value,",");
			while(to.hasMoreTokens()){
				String val = to.nextToken();
				String[] strs = StringUtil.parseKeySet(val);
				// Only when StringUtil.isExist accepts the parsed array is strs[0] applied as a
				// property name with strs[1] as its value.
				if(StringUtil.isExist(strs)){
					addPlugInConfig(className,strs[0],strs[1]);
				}
			}
		}
	}
	
	public static Scheduler getScheduler(String schedulerID){
		return (Scheduler)scheduleMap.get(schedulerID);
	}
	
	public static void addScheduler(Scheduler scheduler){
		// An existing entry with the same ID is replaced; the replaced scheduler is not cancelled
		// here.
		scheduleMap.put(scheduler.getSchedulerID(),scheduler);
	}
	
	/**
	 * periodSec 秒間隔で runnable を実行するスケジューラーを登録して開始する（初回はすぐ実行）。
	 */
	public static void registerSchedule(final String schedulerID, int periodSec, final Runnable runnable){
		Scheduler scheduler = new Scheduler(){
			protected void executeTask(){
				// 例外で Timer が止まらないようにする
				try{
					runnable.run();
				}catch(Throwable e){
					ErrorHandler.dispose(e);
				}
			}
			protected String getSchedulerID(){
				return schedulerID;
			}
		};
		// For example, periodSec 30 gives "30s", which init converts to 30000 ms; with no start
		// date or delay, the delay is 0.
		scheduler.setPeriod(periodSec + "s");
		addScheduler(scheduler);
		scheduler.init();
	}

	public static void removeScheduler(String schedulerID){
		Scheduler scheduler = (Scheduler)scheduleMap.remove(schedulerID);
		// For an unknown ID nothing is cancelled, but the message is still logged.
		if(scheduler != null){
			scheduler.clearTask();
		}
		AppLogger.debug(ScheduleMgr.class,"スケジューラー[" + schedulerID + "]解除します。");		
	}

	private void addPlugInConfig(String id,String key,String value) throws Exception{
		Scheduler timer = (Scheduler)scheduleMap.get(id);
		// The first token for a class creates and caches the instance; later tokens for the same
		// class set more properties on that same object.
		if(timer == null){
			timer = (Scheduler)BeanUtil.newInstance(id);
			scheduleMap.put(id,timer);
		}
		AppLogger.info(timer,"key=[" + key + "],value=[" + value + "]");
		BeanUtil.setProperty(timer,key,value);
	}
}
