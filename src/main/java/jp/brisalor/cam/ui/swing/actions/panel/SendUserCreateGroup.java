/*
 * Collects the recipients of the message in MessagePanel.linkedMessage into a new group node and
 * opens the group-creation dialog with it. Recipients come from the multicast ID list when that
 * list is non-empty, and otherwise from the message's send results.
 */
package jp.brisalor.cam.ui.swing.actions.panel;

import app.util.StringUtil;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.SendResult;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.dialog.CreateNewMsgrGroupDialog;
import jp.brisalor.cam.ui.swing.tree.MsgrGroupNode;

public class SendUserCreateGroup extends CustomAction {

	protected void execute(ActionEvent evt) throws Exception {

		Message message = MessagePanel.linkedMessage;
		if( message == null ){
			return;
		}

		//ユーザからノードを作成する
		MsgrGroupNode node = new MsgrGroupNode();

		String liststr = message.getMulticastUserIdList();

		if( StringUtil.isExist(liststr) ){
			//マルチキャストだったので
			String [] userids = liststr.split(";,");
			for (int i = 0; i < userids.length; i++) {
				String key = userids[i];
				User user = UserManager.get( key );
				User newUser = new User();
				// The node receives a new User filled from the managed one, not the managed
				// instance itself.
				newUser.copy(user);//コピーにして保存。
				node.add( newUser );
			}
		}
		else{
			List list = message.getResults();
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				SendResult element = (SendResult) iter.next();
				// Send results are keyed as login@computer in upper case for the UserManager
				// lookup.
				String key = element.getLoginName()+"@"+element.getComputerName();
				key = key.toUpperCase();
				User user = UserManager.get( key );

				User newUser = new User();
				newUser.copy(user);//コピーにして保存。
				node.add( newUser );
			}
		}

		CreateNewMsgrGroupDialog dialog = new CreateNewMsgrGroupDialog();
		dialog.setNode(node);
		// The title, action name and description come from this action and are set before
		// initialize.
		dialog.setTitle( getActionName() );
		dialog.setActionName( getActionName() );
		dialog.setDesc( getShortDescription() );
		dialog.initialize();	
		dialog.setVisible( true );

	}
}
