/*
 * Deletes the chat room selected in the chat tree. A missing or non-room selection shows an error.
 * Otherwise a ChatConfirmDialog asks for confirmation. On OK, a delete-room packet is sent using
 * the dialog's checkbox state, and then the room is removed locally by its name.
 */
package jp.brisalor.cam.ui.swing.actions.chat;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

import jp.brisalor.cam.ipmsg.UDPChat;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.dialog.ChatConfirmDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * 選択中のチャットルームを削除する
 */
public class DeleteChatRoomAction extends CustomAction {

    @Override
    protected void execute(ActionEvent evt) throws Exception {
    	TreePath path = CAMTaskPane.jTreeChat.getSelectionPath();
    	if(path == null || !(path.getLastPathComponent() instanceof ChatRoomNode)){
            UIUtils.errorMessage("チャットルームが選択されていません。");
            return;
    	}
    	
    	ChatRoomNode node = (ChatRoomNode)path.getLastPathComponent();
        // The html prefix makes Swing render the br tag as a line break, so the warning appears on
        // its own line.
        String msg = "<html>チャットルーム「"+ node + "」を削除しますか？<br>"+
		"削除を実行すると、メンバー全員から削除されます。";

        ChatConfirmDialog dialog = new ChatConfirmDialog(msg);
        dialog.initialize();
        
        if(dialog.isOk()){
        	// The packet goes out first, while the node is still in the tree; the local removal by
        	// name follows.
        	UDPChat.sendDeleteChatRoom(node, dialog.getJCheckBox().isSelected());
        	// ルーム再表示
        	UIUtils.deleteChatRoom(node.toString());
        }
    }
}
