/*
 * Opens the temporary image folder of attachments, after RuntimeUtil.confirmAndShowServerMode
 * allows it.
 */
package jp.brisalor.cam.ui.swing.actions.view;

import app.util.RuntimeUtils;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class OpenImageFolderAction extends CustomAction {

	protected void execute(ActionEvent evt) throws Exception {

		// 機能制限
		if (!RuntimeUtil.confirmAndShowServerMode()) {
			return;
		}

		try {

			String s = AttachedFile.getImageTempDir();
			// On Windows the folder opens in the built-in browser, on other systems through
			// UIUtils.openFile; failures are only printed.
			if (RuntimeUtils.isWindows()) {
				UIUtils.openInsideBrowser(s);
			} else {
				UIUtils.openFile(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
