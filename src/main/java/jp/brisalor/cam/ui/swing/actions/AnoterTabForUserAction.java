/*
 * Opens a user tab for each user currently selected. For each user it reuses the registered
 * UIItem, or builds and registers a MessagePanel-backed item of type 3 when none with a panel
 * exists under that user id. First it runs premium checks: more than one selected user, or any
 * existing type-3 item, makes it call RuntimeUtil.isAvailablePremiumFunc, and it stops if that
 * returns false. Any exception is shown in a critical message dialog.
 */
package jp.brisalor.cam.ui.swing.actions;

import app.util.CollectionsUtil;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ui.swing.InputPanel;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.UIItem;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * 選択されたユーザのユーザタブを開く.
 * 
 */
public class AnoterTabForUserAction extends CustomAction {
	/**
	 * Static, so it is shared by all instances; once set to true, the one-time notice check is
	 * skipped for the rest of the process.
	 */
	static boolean notice = false;
	@Override
	protected void execute(final ActionEvent evt) throws Exception {
		try {
			List selectedUserList = UIUtils.getSelectionUsers();
			if (CollectionsUtil.isExist(selectedUserList)) {
				if (selectedUserList.size() > 1) {
					if (!RuntimeUtil.isAvailablePremiumFunc("※ フリー版は同時に1つだけユーザタブを作成できます。")) {
						return;
					}
				}
				int userTabCount = 0;
				for (Iterator itr = UIItemMgr.sortedIterator(); itr.hasNext();) {
					UIItem item = (UIItem) itr.next();
					if (item.getType() == 3) {
						++userTabCount;
						// This is true right after the first increment, so the check runs for
						// every existing type-3 item, and the first false result ends the action.
						if (userTabCount >= 1) {
							if (!RuntimeUtil.isAvailablePremiumFunc("※ フリー版は同時に1つだけユーザタブを作成できます。")) {
								return;
							}
						}
					}
				}
				// A false result here only sets the flag and never stops the action.
				if (!notice) {
					if (!RuntimeUtil.isAvailablePremiumFunc("※ フリー版は1つだけユーザタブを作成できます。\nまた再起動するとユーザタブは閉じますのでお試しとしてご利用ください")) {
						notice = true;
					}
				}
				for (Iterator it = selectedUserList.iterator(); it.hasNext();) {
					User user = (User) it.next();
					String userId = user.getUserId();
					UIItem userItem = UIItemMgr.get(userId);
					// An item registered without a panel is replaced by a fresh one under the same
					// name.
					if (userItem == null || userItem.getPanel() == null) {
						MessagePanel messengerPanel = new MessagePanel();
						messengerPanel.setName(userId);
						messengerPanel.initDocument();
						userItem = new UIItem();
						userItem.setName(userId);
						userItem.setType(3);
						userItem.setPanel(messengerPanel);
						UIItemMgr.putItem(userItem);
					}
					// initDocument runs here for reused panels too; a newly built panel gets it
					// twice.
					userItem.getPanel().initDocument();
					UIUtils.loadUserTab(userId);
					UIUtils.openTab(userId, 1);
					InputPanel.giveParentMsgId(null, false);
				}
			}
		} catch (Exception e) {
			MsgDialog.showCriticalMsg(e);
		}
	}
}
