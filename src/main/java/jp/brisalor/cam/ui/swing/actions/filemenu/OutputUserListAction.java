/*
 * Takes the user list from UserManager, sorts it in place with UserComparator.comparator and
 * passes it to UserManager.openCSVUsers; exceptions propagate out of execute.
 */
package jp.brisalor.cam.ui.swing.actions.filemenu;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.usercomp.UserComparator;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;

public class OutputUserListAction extends CustomAction {
	
	@SuppressWarnings("unchecked")
    @Override
    public void execute(ActionEvent evt) throws Exception {
		
		List list = UserManager.getUserList();
		Collections.sort(list, UserComparator.comparator);
		
		UserManager.openCSVUsers(list);
	}
}
