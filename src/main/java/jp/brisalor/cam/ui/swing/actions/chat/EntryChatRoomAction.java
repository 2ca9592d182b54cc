/*
 * Adds the current user to the selected chat room. The action rejects a missing or non-room
 * selection, and also a room the user already belongs to. After confirmation, the room is added
 * locally with the current user's id and marked for entry. An entry packet carrying the dialog's
 * checkbox state is then sent.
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
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * 選択中のチャットルームへ参加する
 */
public class EntryChatRoomAction extends CustomAction {

    @Override
    protected void execute(ActionEvent evt) throws Exception {
    	TreePath path = CAMTaskPane.jTreeChat.getSelectionPath();
    	if(path == null || !(path.getLastPathComponent() instanceof ChatRoomNode)){
            UIUtils.errorMessage("チャットルームが選択されていません。");
            return;
    	}
    	
    	ChatRoomNode node = (ChatRoomNode)path.getLastPathComponent();
    	
    	String name=node.toString();
    	// The membership check stops the same user from entering a room twice; the error names the
    	// room.
    	if(node.hasMember(UserManager.currentUser())){
            UIUtils.errorMessage("チャットルーム「"+ name + "」へは既に参加しています。");
            return;
    	}
    	
        ChatConfirmDialog dialog = new ChatConfirmDialog("チャットルーム「"+ name + "」へ参加しますか？");
        dialog.initialize();
        
        if(dialog.isOk()){
        	
            // The local add happens before the packet is sent, the reverse of the leave and delete
            // actions, which send first.
            UIUtils.addChatRoom(node.toString(), node.isPublic(), UserManager.currentUser().getUserId(),true,true);
        	UDPChat.sendEntryChatRoom(node, dialog.getJCheckBox().isSelected());
        }
    }
}
