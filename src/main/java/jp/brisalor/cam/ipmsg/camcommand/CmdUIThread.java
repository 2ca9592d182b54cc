/*
 * Base for commands that change the UI. execute hands updateUI to RuntimeUtils.updateUI and
 * returns at once.
 */
package jp.brisalor.cam.ipmsg.camcommand;

import app.util.RuntimeUtils;

import jp.brisalor.cam.ipmsg.Packet;

/**
 * <p>コマンド処理をUIスレッドで動かすための抽象クラス。</p>
 * <p>UIを更新するコマンドはサブクラスとして利用する。</p>
 */
public abstract class CmdUIThread implements CAMCommand {
	
	/**
	 * 実際の処理を実施する.
	 * 当処理を非同期処理でUIスレッド上で発行させる. ただし戻り値は処理の成否に関わらず 常に1(成功)を返す.
	 */
	public String execute(final Packet pack) {
		RuntimeUtils.updateUI(new Runnable() {
			public void run() {
				updateUI(pack);
			}
		});

		// This value is returned before updateUI has run, so nothing that happens inside updateUI
		// can change it.
		return "1";
	}

	/**
	 * このメソッドをUIスレッドで実行する
	 * 
	 * @param pack
	 */
	public abstract void updateUI(Packet pack);

}
