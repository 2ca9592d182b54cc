/*
 * Forces another user out of a chat room. The selection must be a User node whose parent is a
 * ChatRoomNode. After confirmation, a force-leave packet carrying that user's id and the checkbox
 * state is sent. The user is then removed from the room locally.
 */
package jp.brisalor.cam.ui.swing.actions.chat;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

import jp.brisalor.cam.ipmsg.UDPChat;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.dialog.ChatConfirmDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * ユーザをチャットルームから強制的に脱退させる。
 */
public class LeavingChatRoomForceAction extends CustomAction {

    @Override
    protected void execute(ActionEvent evt) throws Exception {
    	TreePath path = CAMTaskPane.jTreeChat.getSelectionPath();
    	
    	// A null path becomes null, and instanceof is false for null, so one check covers both no
    	// selection and a non-user selection.
    	Object node=(path == null) ? null : path.getLastPathComponent();
    	if((node instanceof User) == false){
            UIUtils.errorMessage("ユーザが選択されていません。");
            return;
    	}
    	User user=(User)node;

    	// A User that is not directly under a room gets a general "cannot run this operation"
    	// error.
    	if((user.getParent() instanceof ChatRoomNode) == false){
            UIUtils.errorMessage("指定の操作は実行できません。");
            return;
    	}
    	ChatRoomNode cnode=(ChatRoomNode)user.getParent();

    	String msg = "チャットルームから「"+ user.getUserName() + "」を強制的に退出させますか？";

        ChatConfirmDialog dialog = new ChatConfirmDialog(msg);
        dialog.initialize();

        //強制退出の場合
        if(dialog.isOk()){
        	// パケットを送信する
        	UDPChat.sendLeavingChatRoomForce(cnode, dialog.getJCheckBox().isSelected(),user.getUserId());
        	// ルーム再表示
        	UIUtils.leavingChatRoom(cnode.toString(),user.getUserId(),false,true);
        }
    }
}
