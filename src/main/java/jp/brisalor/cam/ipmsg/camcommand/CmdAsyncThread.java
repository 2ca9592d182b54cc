/*
 * Base for commands whose work runs later: execute hands the received packet to update through
 * RuntimeUtils.runLater and returns "1" straight away, before update has run.
 */
package jp.brisalor.cam.ipmsg.camcommand;

import app.util.RuntimeUtils;

import jp.brisalor.cam.ipmsg.Packet;

/**
 * 非同期に遅延実行させるためのクラス。
 * 
 *
 */
public abstract class CmdAsyncThread implements CAMCommand {

	/**
	 * 非同期に遅延実行
	 */
	@Override
	public String execute(final Packet pack) {
		RuntimeUtils.runLater(new Runnable() {
	        public void run() {
	    		update(pack);
	    	}
	    });
		return "1";
	}

	public abstract void update(Packet pack);

}
