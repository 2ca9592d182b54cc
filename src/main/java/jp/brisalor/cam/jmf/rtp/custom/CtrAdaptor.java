package jp.brisalor.cam.jmf.rtp.custom;

import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.TransitionEvent;

/**
 * 目的の状態まで待つためのリスナ。sync[0] = 完了（成功・失敗とも）、sync[1] = 目的の状態に到達。
 */
public class CtrAdaptor implements ControllerListener {
	private final boolean[] sync;
	private final int state;

	public CtrAdaptor(boolean[] sync, int state) {
		this.sync = sync;
		this.state = state;
	}

	public void controllerUpdate(ControllerEvent event) {
		boolean reached = event instanceof TransitionEvent && ((TransitionEvent) event).getCurrentState() >= state;
		// エラーやクローズは失敗として待ちを解除する
		if (!reached && !(event instanceof ControllerClosedEvent)) {
			return;
		}
		synchronized (sync) {
			sync[1] = reached;
			sync[0] = true;
			sync.notifyAll();
		}
	}
}
