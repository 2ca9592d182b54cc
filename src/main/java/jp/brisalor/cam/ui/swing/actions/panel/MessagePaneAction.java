/*
 * Runs one of several operations on the active right-hand message tab, chosen by the action
 * command: clearing all or only the selected messages, importing past logs through
 * SelectDatePanel, closing the tab, and storing the message-thread setting. Each branch returns,
 * so an unknown command does nothing.
 */
package jp.brisalor.cam.ui.swing.actions.panel;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;

import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.UIItem;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class MessagePaneAction extends CustomAction {

	protected void execute(ActionEvent evt) throws Exception {

		//表示メッセージのクリア
		if("MessageAllClearAction".equals(evt.getActionCommand())){

			MessagePanel panel = UIUtils.getActiveRightTabPane();
			panel.clear();
			panel.updateLastMsgWriteTime();
			return;
		}
		//過去ログ取り込む
		if("ImportPastLog".equals(evt.getActionCommand())){
			MessagePanel mpanel = UIUtils.getActiveRightTabPane();
			SelectDatePanel panel = new SelectDatePanel();
			// The first button has index 0, which equals OK_OPTION, so only "開始" proceeds; cancel
			// returns 1 and closing the dialog returns -1.
			int ret = JOptionPane.showOptionDialog(mpanel, panel, "過去ログ取り込み", JOptionPane.DEFAULT_OPTION,
					JOptionPane.INFORMATION_MESSAGE, null, new String[]{"開始", "キャンセル"}, "開始");

			if( ret == JOptionPane.OK_OPTION){
				// プレミアム？
				if( !RuntimeUtil.isAvailablePremiumFunc() ){
					return;
				}
				panel.exec();
				//同期の最終更新時刻の更新。
				mpanel.updateLastMsgWriteTime();
			}
			return;
		}
		//選択状態メッセージのクリア
		if("MessageSelectedClearAction".equals(evt.getActionCommand())){
			MessagePanel panel = UIUtils.getActiveRightTabPane();
			panel.updateLastMsgWriteTime();
			JTextPane jTextPane = panel.getJTextPane();
			// replaceSelection does nothing on a non-editable pane, so editing is switched on only
			// for the deletion.
			jTextPane.setEditable( true );
			jTextPane.replaceSelection( "" );
			jTextPane.setEditable( false );
			return;
		}
		if("CloseMessageTab".equals(evt.getActionCommand())){
			String name = UIUtils.getActiveRightTabPaneName();
			// Messenger tabs are refused with a message; any other tab is closed through
			// UIUtils.closeTab.
			if( UIItemMgr.isMessengerName( name ) ){
				MsgDialog.showInfoMessage( "このタブは閉じれません。" );
				return;
			}
			UIUtils.closeTab( name , true );
			return;
		}
		if("EnableMessageThread".equals(evt.getActionCommand())){
			//メニューのチェック状態をタブの設定に反映する。
			JPopupMenu userPopup = BarFactory.createPopupMenu("MainMessagePopup");
			JCheckBoxMenuItem menu =
				(JCheckBoxMenuItem) UIUtils.serchMenuItem(userPopup,"EnableMessageThread");
			String name = UIUtils.getActiveRightTabPaneName();
			UIItem item = UIItemMgr.get( name );
			item.setEnableMessageThread(menu.isSelected());
			UIItemMgr.storeUIItems();
			return;
		}

	}

}
