/*
 * Deletes the message in MessagePanel.linkedMessage by its ID once the user confirms a dialog that
 * shows its text.
 */
package jp.brisalor.cam.ui.swing.actions.panel;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/*
 * いま開いているメッセージを削除する。
 */
public class DeleteMsg extends CustomAction {

	@Override
	protected void execute(ActionEvent ev) throws Exception {

		//選択中のメッセージを削除する。
		if(MessagePanel.linkedMessage == null) return;

		//確認Dialog
		String message = MessagePanel.linkedMessage.getMessage();
		message = message.replaceAll("<br>", "\n");
		// Text over 205 characters is cut to 200 plus a trailing ellipsis, so a message of 201 to
		// 205 characters is shown in full.
		if(message.length() > 205 )
			message = message.substring(0,200) + "\n. . .";
		int ret =
			MsgDialog.showOptionDialog("次のメッセージを削除しますか？\n\n"+message);
		// Anything but OK, including closing the dialog, cancels the deletion.
		if( ret != JOptionPane.OK_OPTION ) return;

		UIUtils.deleteMessage( MessagePanel.linkedMessage.getMsgID() );
	}
}
