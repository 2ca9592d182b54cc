/*
 * Deletes the messenger group node selected in the messenger tree after a yes/no confirmation,
 * then drops its UI item and saves the remaining items. If nothing is selected, or the selection
 * is not a MsgrGroupNode, it shows an info message instead.
 */
package jp.brisalor.cam.ui.swing.actions;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;
import jp.brisalor.cam.ui.swing.tree.MsgrGroupNode;

public class DeleteMsgrGroupAction extends CustomAction {
	/**
	 * メッセンジャーグループを削除する.
	 * 
	 * @param evt ActionEvent
	 * @exception Exception このメソッド内で発生した例外
	 */
	@Override
	protected void execute(final ActionEvent evt) throws Exception {
		TreePath path = CAMTaskPane.jTreeMsgr.getSelectionPath();
		if (path != null && path.getLastPathComponent() instanceof MsgrGroupNode) {
			MsgrGroupNode node = (MsgrGroupNode) path.getLastPathComponent();
			String msg = "メッセンジャーグループ" + node + "を削除しますか？";
			int ans = JOptionPane.showConfirmDialog(
				Application.getMainWindow(),
				msg.toString(),
				"",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.INFORMATION_MESSAGE);
			// 0 is JOptionPane.YES_OPTION; choosing No, or closing the dialog (-1), changes
			// nothing.
			if (ans == 0) {
				JTreeMsgr.msgrNode.remove(node);
				JTreeMsgr.doRefreshNode();

				// The item key is the node's internal name derived from its name. Saving after the
				// removal keeps the deleted group out of the stored items.
				UIItemMgr.remove(node.getInternalName(node.getName()));
				UIItemMgr.storeUIItems();
			}
		} else {
			MsgDialog.showInfoMessage("メッセンジャーグループが選択されていません。");
		}
	}
}
