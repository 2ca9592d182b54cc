/*
 * Handles a reply to an open confirmation by passing the packet to the UI listener and returning
 * "1".
 */
package jp.brisalor.cam.ipmsg.camcommand;

import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ui.swing.SwingUIListener;

/**
 * 開封確認を処理します。
 * 
 */
public class CmdAnsOpenConfirm implements CAMCommand {

	@Override
	public String execute(Packet pack) {
		// 開封チェック済み
		SwingUIListener.openChatMessage(pack);
		return "1";
	}

}
