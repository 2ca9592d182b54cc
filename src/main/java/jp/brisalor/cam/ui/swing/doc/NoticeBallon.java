/*
 * Handles an incoming UDP packet that announces a document-share update. If the saved window
 * settings do not enable the document-share tab, it asks the user; any answer but the first
 * returns early, skipping both the refresh and the balloon. On yes, it stores the setting and, on
 * the Swing event thread, selects the menu item, adds the task pane and opens the view. It then
 * refreshes the latest documents and shows a balloon only when NOTICE_OPTION is "0". Every path
 * returns "1".
 */
package jp.brisalor.cam.ui.swing.doc;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.camcommand.AbstractUDPCommand;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class NoticeBallon extends AbstractUDPCommand {

	public static String NOTICE_OPTION = "NOTICE_OPTION";

	public static String NOTICE_DOC_TITLE = "NOTICE_DOC_TITLE";

	public static String NOTICE_DOC_UPDTIME = "NOTICE_DOC_UPDTIME";

	public String execute(Packet pack) {

		WindowLocation location = SaveWindow.getLocation();
		if (location.isAddDocShare() == false) {

			int ret = MsgDialog.showOptionConfirm("cam.ConfirmAddDocShare", Main.getInstance(), 
					"文書管理が更新されました。\n"
					+ "「拡張機能」メニュー⇒「文書管理」をオンにして、\n"
					+ "文書管理タブを起動時に表示してよろしいでしょうか？\n\n"
					+ "※この設定をオンにしないと、文書管理の更新通知を受信する\n"
					+ "　ことができません。",
					new String[] { "はい", "いいえ", "いいえ、以降確認しない" }, 2);
			// Both the second and third choices land here.
			if (ret != 0 )
				return "1";

			location.setAddDocShare(true);
			XMLPersistence.store(location);
			
			// The menu, task pane and view updates are queued onto the Swing event thread.
			SwingUtilities.invokeLater(new Runnable(){

				public void run() {
					final JPopupMenu viewMenu = BarFactory.createPopupMenu("addon-menu");
					JMenuItem item = UIUtils.serchMenuItem(viewMenu, "AddDocShare");
					item.setSelected(SaveWindow.getLocation().isAddDocShare());
					CAMTaskPane.addDocShare();
					UIUtils.openDocShare();
				}
				
			});
			
		}
		
		JTreeDocShare.updLatestDocs();


		// Putting the constant first keeps a missing parameter from throwing, and then no balloon
		// is shown.
		if ("0".equals(pack.getParam(NOTICE_OPTION))) {
			// ドキュメントのバルーン表示
			BalloonView.showDocShareBallon("文書管理が更新されました", pack.getParam(NOTICE_DOC_UPDTIME) + "\n"
					+ pack.getParam(NOTICE_DOC_TITLE));
		}
		return "1";
	}

}
