/*
 * Removes every offline member from the selected chat room after a single yes/no prompt that lists
 * them. A first pass over the room's children builds the message from offline users only, and
 * returns silently if there are none. On yes, a second pass calls leavingChatRoom for each offline
 * user and refreshes the node after each one. The UI items and users are then saved once.
 */
package jp.brisalor.cam.ui.swing.actions.chat;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.tree.JTreeChat;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * オフラインのユーザーをチャットルームから削除する
 */
public class DeleteOfflineUserAction extends CustomAction {

    @Override
    protected void execute(ActionEvent evt) throws Exception {

    	TreePath path = CAMTaskPane.jTreeChat.getSelectionPath();
    	// Stays null until an offline member is found, so it also serves as the "nothing to
    	// remove" marker.
    	StringBuffer msg=null;
    	if(path == null || !(path.getLastPathComponent() instanceof ChatRoomNode)){
            UIUtils.errorMessage("チャットルームが選択されていません。");
            return;
    	}
    	
    	ChatRoomNode node = (ChatRoomNode)path.getLastPathComponent();
    	Iterator iter=node.extractChildrens().iterator();
    	while(iter.hasNext()){
    		// The header is added once, before the first offline member; only offline members are listed
    		// under it.
    		User element = (User) iter.next();
    		if(element.isOffline()){
    			if(msg==null)msg = new StringBuffer("以下のオフラインユーザをチャットルームから削除しますか？");
    			msg.append("\n　・"+ element.toString());
    		}
    	}
    	// Example: for members A (online) and B (offline), the prompt is the header plus one line
    	// for B. With no offline members the method ends here and no dialog is shown.
    	if(msg==null)return;

    	int ans = JOptionPane.showConfirmDialog(Application.getMainWindow(), msg.toString(),"", JOptionPane.YES_NO_OPTION ,JOptionPane.INFORMATION_MESSAGE);
        if (ans == JOptionPane.YES_OPTION) {
	    	// The children are extracted again because the first iterator is used up; each
	    	// member's offline state is checked anew at this point.
	    	iter=node.extractChildrens().iterator();
	    	while(iter.hasNext()){
	    		User element = (User) iter.next();
	    		if(element.isOffline()){
	    			UIUtils.leavingChatRoom(node.toString(),element.getUserId(),false,false);
	    			JTreeChat.doRefreshNode(node);
	    		}
	    	}
	    	// Persisted once, after all of the removals, rather than once per user.
	    	UIItemMgr.storeUIItems();
	    	UserManager.save();
        }
    }
}
