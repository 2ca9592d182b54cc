/*
 * Disposal command that calls the forced-leave handler's updateUI directly, so the work runs on
 * the calling thread, and then returns "1".
 */
package jp.brisalor.cam.ipmsg.camcommand;

import jp.brisalor.cam.ipmsg.Packet;

/**
 * MgrServerで使用する破棄コマンド。強制退出の処理をそのまま実行する。
 */
public class CmdMgrServerDisposal implements CAMCommand {

    @Override
    public String execute(Packet pack) {
        new CmdLavingChatRoomForce().updateUI(pack);
        return "1";
    }
    
   
}
