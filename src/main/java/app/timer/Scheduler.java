/*
 * Base class for a job run once or repeatedly on a java.util.Timer; subclasses supply the work and
 * the ID. Settings arrive as strings through setters, and init converts them, builds a fresh Task
 * and picks one of four Timer.schedule calls from whether a start date and a period are set.
 * Before each run, Task checks the end date and cancels the timer once it has passed. clearTask
 * cancels the timer and nulls it, so a later init creates a new one.
 */
package app.timer;

import app.common.AppLogger;
import app.util.DateUtil;
import app.util.StringUtil;

import java.sql.Time;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public abstract class Scheduler {


	/**
	 * Each java.util.Timer runs its tasks on its own background thread.
	 */
	protected Timer timer;
	protected Task task;
	protected String startDate;
	protected String endDate;
	protected String delay;
	protected String period;
	
	protected abstract void executeTask();
	protected abstract String getSchedulerID();
		
	public void init(){
		AppLogger.debug(this, "**************************************************************************");
		AppLogger.debug(this,"タスクのスケジュールを設定します。( 現在時刻" + (new Time(System.currentTimeMillis())) + ")");
		
		// An empty startDate yields the current time, so this is never null; it is used only when
		// startDate is set.
		Date _startDate = getDate(startDate);
		
		int _delay = 0;
		if(StringUtil.isExist(delay)){
			_delay = convStringTime(delay);
		}
		
		// A delay that converts to 0, such as "0s", passes this check.
		if(StringUtil.isExist(startDate) && _delay != 0){
			throw new IllegalStateException("開始時刻と遅延実行の設定は同時にできません。");
		}
					
		Date _endDate = null;
		if(StringUtil.isExist(endDate)){
			_endDate = getDate(endDate);
		}
		

		// -1 means no period, so the task runs once.
		int _period = -1;
		if(StringUtil.isExist(period)){
			_period = convStringTime(period);
		}

		// A new Task is built on every init because a TimerTask can be scheduled only once.
		if(timer == null){
			timer = new Timer();
		}
		
		task = new Task(_period,_startDate,_endDate);
		if(_period != -1){
			// For example, 90000 ms logs 1.5 minutes, and 30000 ms logs 30.0 seconds.
			if(_period >= 60000){
				AppLogger.debug(this,"このタスクは[" + _period / (double)60000 + "]分間隔で実行されます。");	
			}else{
				AppLogger.debug(this,"このタスクは[" + _period / (double)1000 + "]秒間隔で実行されます。");	
			}
		}

		if(_delay != 0){
			if(_delay >= 60000){
				AppLogger.debug(this,"このタスクは[" + _delay / (double)60000 + "]分遅延後に実行されます。");	
			}else{
				AppLogger.debug(this,"このタスクは[" + _delay / (double)1000 + "]秒遅延後に実行されます。");	
			}
		}
	
		// Together the four branches cover every combination of startDate and period, so the final
		// else is never reached.
		if(StringUtil.isExist(startDate) && _period != -1){
			AppLogger.debug(this,"このタスクは[" + dateFormat(_startDate) + "] から " + (_endDate == null ? "アプリケーション終了" : "[" + dateFormat(_endDate) + "]") + "まで実行されます。");				
			// Timer.schedule repeats with a fixed delay; a start date already past makes the first
			// run happen at once.
			timer.schedule(task,_startDate,_period);
		}else if(StringUtil.isExist(startDate) && _period == -1){
			AppLogger.debug(this,"このタスクは指定時間[" + dateFormat(_startDate) + "]に1回だけ実行されます。");
			timer.schedule(task,_startDate);
		}else if(!StringUtil.isExist(startDate) && _period != -1){
			AppLogger.debug(this,(_endDate == null ? "アプリケーション終了" : "[" + dateFormat(_endDate) + "]") + "まで実行されます。");
			timer.schedule(task,_delay,_period);
		}else if(!StringUtil.isExist(startDate) && _period == -1){
			timer.schedule(task,_delay);
		}else{
			throw new IllegalStateException();
		}
	}
	
	
	public void clearTask(){
		if(timer != null){
			AppLogger.debug(this,"タスクのスケジュールを解除します。");
			// Cancelling discards all scheduled tasks on this timer. Nulling it makes repeated
			// calls do nothing and lets init create a new Timer.
			timer.cancel();
			timer = null;
		}
	}
	
	/*
	 * 内部クラス
	 */
	private class Task extends TimerTask{
		private Date startDate;
		private Date endDate;
		private int period;
		
		public Task(int _period,Date _startDate,Date _endDate){
			this.period = _period;
			this.startDate = _startDate;
			this.endDate = _endDate;
		}
		public void run() {
			// The end date is checked at each firing, and the first firing after it cancels the
			// timer instead of executing.
			if(endDate != null){
				Date now = new Date();
				if(now.after(endDate)){
					clearTask();
					return;
				}
			}
			AppLogger.debug(this,"タスクの実行を開始します。ID=[" + getSchedulerID() + "]");
			// An exception from executeTask leaves run uncaught unless the subclass handles it, as
			// registerSchedule's does.
			executeTask();
			AppLogger.debug(this,"タスクの実行が完了しました。ID=[" + getSchedulerID() + "]");
			return;
		}		
	}
	
	/**
	 * Examples: "10s" gives 10000, "5m" gives 300000 and "250" gives 250 ms. Non-numeric text
	 * throws NumberFormatException, and int overflows from 35792m.
	 */
	private int convStringTime(String strtime){
		if(!StringUtil.isExist(strtime)){
			throw new IllegalStateException();
		}
		
		int period = 0;
		if(strtime.endsWith("s")){
			strtime = strtime.substring(0,strtime.length() - 1);
			period = Integer.parseInt(strtime);
			period = period * 1000;
			
		}else if(strtime.endsWith("m")){
			strtime = strtime.substring(0,strtime.length() - 1);
			period = Integer.parseInt(strtime);
			period = period * 60 * 1000;
		
		}else{
			period = Integer.parseInt(strtime);
		}
		return period;
	}
	
	private  Date getDate(String dateOrTime){
		if(!StringUtil.isExist(dateOrTime)){
			return new Date();
		}
		return DateUtil.toCalendar(dateOrTime).getTime();
	}
	
	private String dateFormat(Date date){
		return DateUtil.toStringDate(date,"yyyy/MM/dd HH:mm:ss");
	}
	
	public String getDelay() {
		return delay;
	}
	public void setDelay(String delay) {
		this.delay = delay;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public String getPeriod() {
		return period;
	}
	public void setPeriod(String period) {
		this.period = period;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
}
