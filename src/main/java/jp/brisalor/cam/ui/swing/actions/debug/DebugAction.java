/*
 * Dispatches developer commands by action command string. The commands open a tail view on the
 * system log, or clear each user's offline flag and run the offline send for them. Others dump the
 * active message pane's HTML to a file and open it, mark every user online and refresh the
 * messenger tree, or turn on UDP debug output. Unknown commands do nothing.
 */
package jp.brisalor.cam.ui.swing.actions.debug;

import app.util.ObjectProperties;

import java.awt.event.ActionEvent;
import java.io.FileOutputStream;

import javax.swing.text.html.HTMLEditorKit;

import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.OfflineSend;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.tail.IFrame;
import jp.brisalor.cam.util.tail.TailAction;

/** デバッグアクション */
public class DebugAction extends CustomAction {

	protected void execute(ActionEvent evt) throws Exception {
		if ("DebugTail".equals(evt.getActionCommand())) {
			TailAction taia = new TailAction();
			taia.actionPerformed(null);
			// The frame is read from the action's TailFrame property only after actionPerformed
			// has run on it.
			IFrame tailFrame = (IFrame) ObjectProperties.getProperty(taia, "TailFrame");
			tailFrame.performedCamsyslog();
		} else if ("OfflineSend".equals(evt.getActionCommand())) {
			for (User user : UserManager.getAllUsers()) {
				user.setOffline(false);
				OfflineSend.offlineSend(user);
			}
		} else if ("DumpHTML".equals(evt.getActionCommand())) {
			// The path is relative, so it resolves against the working directory; if the temp
			// folder is absent, FileOutputStream throws.
			String fileName = "temp/dump.html";
			FileOutputStream out = new FileOutputStream(fileName);
			HTMLEditorKit ekit = (HTMLEditorKit) UIUtils.getActiveRightTabPane().getJTextPane().getEditorKit();
			// Writes the whole document, from offset 0 to its current length.
			ekit.write(out, UIUtils.getActiveRightTabPane().getHTMLDocument(), 0, UIUtils.getActiveRightTabPane()
					.getHTMLDocument().getLength());
			out.close();
			UIUtils.openFile(fileName);

		} else if ("FoeceOnline".equals(evt.getActionCommand())) {
			for (User user : UserManager.getAllUsers()) {
				user.setOffline(false);
			}
			JTreeMsgr.doRefreshNode();

		} else if ("UDPDebug".equals(evt.getActionCommand())) {
			UDPServer.DEBUG = true;

		}

	}

}
