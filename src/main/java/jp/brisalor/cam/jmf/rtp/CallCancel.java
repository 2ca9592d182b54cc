/*
 * Handles a packet saying a peer ended or withdrew a call, and always replies "1". From the shared
 * DesktopPlayerMgr state it picks one case: a live call window, an active screen share, a
 * multi-user call, or a call still ringing. It then tears down only what that case needs.
 */
package jp.brisalor.cam.jmf.rtp;

import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.camcommand.CAMCommand;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.RuntimeUtil;

public class CallCancel implements CAMCommand {

	public String execute(final Packet pack) {
		if (DesktopPlayerMgr.isCallingNow && DesktopPlayerMgr.mainFrame.isVisible()) {
			//通話中に相手が電話を切った場合
			new Thread() {
				public void run() {
					UserFrame user = removeUser(pack);
					MsgDialog.showInfoMessageStop(DesktopPlayerMgr.mainFrame, "", user.user.getUserName() + " さんが通話を終了しました。");
					if (RuntimeUtil.isDebugMode()) {
						if (DesktopPlayerMgr.controller.callIDs.isEmpty()) {
							DesktopPlayerMgr.close();		
						}
					}
				}
			}.start();
			return "1";
		}
		//画面共有中（応答後）に相手が終了した場合
		if (DesktopPlayerMgr.desktopEnabled && DesktopPlayerMgr.controller != null && DesktopPlayerMgr.controller.desktopConnector != null) {
			DesktopPlayerMgr.close();
			return "1";
		}
		if (DesktopPlayerMgr.controller != null && DesktopPlayerMgr.controller.isMultiUser()) {
			removeUser(pack);
			if (DesktopPlayerMgr.controller.callIDs.isEmpty()) {
				cancelComplate();
			}
			return "1";
		}
		//待ち受け中に電話を切られた場合
		cancelComplate();
		return "1";
	}

	private void cancelComplate() {
		DesktopPlayerMgr.isCallerCancel = true;
		if (Call.ctrlFrame != null) {
			Call.ctrlFrame.dispose();
		}
		PhoneSound.stopSound();
	}

	private UserFrame removeUser(final Packet pack) {
		// Read before cancelCall runs, so the returned frame still names the user shown in the
		// message.
		UserFrame user = DesktopPlayerMgr.controller.callIDs.get(pack.getUserId());
		DesktopPlayerMgr.controller.cancelCall(pack.getUserId());
		return user;
	}

}
