/*
 * Runs executeUpdate on a scheduler tick only while enableUpdate is set, clearing the flag
 * afterwards.
 */
package app.timer;

import app.common.ErrorHandler;

public abstract class UpdateScheduler extends Scheduler {
	public volatile boolean enableUpdate = false;

	/** 
	 * 実行タスク。
	 */
	@Override
	protected void executeTask() {
		if(!enableUpdate){
			return;
		}
		try {
			executeUpdate();
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
		// Also cleared after a failed update, so it is not retried until set again.
		enableUpdate = false;
	}
	
	protected abstract void executeUpdate();

}
