/*
 * Removes the current user from the selected chat room. The selection must be a room that includes
 * the current user. After confirmation, a leave packet is sent and the user is removed from the
 * room locally. A non-public room is then deleted from the local list, and the node is refreshed.
 */
package jp.brisalor.cam.ui.swing.actions.chat;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

import jp.brisalor.cam.ipmsg.UDPChat;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.dialog.ChatConfirmDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.tree.JTreeChat;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * 選択中のチャットルームから退出する
 */
public class LeavingChatRoomAction extends CustomAction {

    @Override
    protected void execute(ActionEvent evt) throws Exception {
    	TreePath path = CAMTaskPane.jTreeChat.getSelectionPath();
    	if(path == null || !(path.getLastPathComponent() instanceof ChatRoomNode)){
            UIUtils.errorMessage("チャットルームが選択されていません。");
            return;
    	}
    	
    	ChatRoomNode node = (ChatRoomNode)path.getLastPathComponent();
    	
    	//自分がメンバーに存在するか？
    	if(!node.hasMember(UserManager.currentUser())){
    		UIUtils.errorMessage("チャットルーム「"+ node.toString() + "」へは参加していません。");
    		return;
    	}
    	String msg = "チャットルーム「"+ node + "」から退出しますか？";

        ChatConfirmDialog dialog = new ChatConfirmDialog(msg);
        dialog.initialize();

        if(dialog.isOk()){
        	// The packet is sent before the local state changes, and the node is still used
        	// afterwards for the refresh.
        	UDPChat.sendLeavingChatRoom(node, dialog.getJCheckBox().isSelected());
        	// ルーム再表示
        	UIUtils.leavingChatRoom(node.toString(),UserManager.currentUser().getUserId(),true,true);
        	// A public room stays listed after leaving; a non-public room is removed from the
        	// local tree entirely.
        	if(!node.isPublic()){
        		UIUtils.deleteChatRoom(node.toString());
        	}
        	// The refresh runs for both public and non-public rooms.
        	JTreeChat.doRefreshNode(node);
        }
    }
}
