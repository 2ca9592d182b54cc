/*
 * Opens the message tab for the chat room selected in the chat tree, found by the room's name. A
 * missing or non-room selection returns with no message. If selectPane reports the tab already
 * open, an info message is shown and no second tab is created.
 */
package jp.brisalor.cam.ui.swing.actions.chat;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * 選択中のチャットルームのメッセージタブを開く
 */
public class OpenMessageTab extends CustomAction {

    @Override
    protected void execute(ActionEvent evt) throws Exception {
        TreePath path = CAMTaskPane.jTreeChat.getSelectionPath();
        if (path == null || !(path.getLastPathComponent() instanceof ChatRoomNode))
            return;
        ChatRoomNode node = (ChatRoomNode) path.getLastPathComponent();
        if (node == null)
            return;
        // A true result means a tab with this name already exists, so an info message is shown
        // instead of opening another.
        boolean ret = UIUtils.selectPane(node.getName());
        if (ret) {
            MsgDialog.showInfoMessage("このメッセージタブは既に開いています。");
            return;
        }
        UIUtils.openTab(node.getName());
    }
}
