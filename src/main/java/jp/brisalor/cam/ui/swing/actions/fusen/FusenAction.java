/*
 * Shows a sticky note (付箋) based on where the action came from. A toolbar click opens a new note.
 * A popup on a JTextPane opens a note for MessagePanel.linkedMessage near the screen's lower
 * right. A popup on any other component also opens a new note.
 */
package jp.brisalor.cam.ui.swing.actions.fusen;

import app.util.RuntimeUtils;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.JToolBar;

import jp.brisalor.cam.ui.swing.Fusen;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

/**
 * 付箋を表示する
 */
public class FusenAction extends CustomAction {

	protected void execute(ActionEvent evt) throws Exception {
		// 表示表示位置を求める
		Main main = Main.getInstance();
		java.awt.Rectangle sc = main.getGraphicsConfiguration().getBounds();
		// Position comes from the screen bounds and the main window size; e.g. screen
		// 0,0,1920x1080 with an 800x600 window gives x=1050 and y=500.
		int x = sc.x + sc.width - main.getSize().width - 70;
		int y = sc.y + sc.height - main.getSize().height + 20;

		// どこからの要求だったか
		Component obj = ((Component) evt.getSource()).getParent();
		
		if ( obj instanceof JToolBar ) {
			// ツールバーからの操作だったとき
			Fusen.showNew();
		}else if ( obj instanceof JPopupMenu ){
			Component src = ((JPopupMenu)obj).getInvoker();
			if ( src instanceof JTextPane ) {
				MessagePanel.linkedMessage.getTagMessage();
				if ( "Fusen".equals(evt.getActionCommand()) ) {
					Fusen.show(MessagePanel.linkedMessage, x, y, false);
				}else{
					// The info dialog appears only on runtimes below Java 1.5; the note is shown
					// either way.
					if ( ! RuntimeUtils.isJava15Above() ) {
						MsgDialog.showInfoMessage("JRE1.5以上の場合、重要な付箋は常にウィンドウの手前に表示されます。");
					}
					Fusen.show(MessagePanel.linkedMessage, x, y, true);
				}
			}else{
				Fusen.showNew();
			}
		}
	}
}
