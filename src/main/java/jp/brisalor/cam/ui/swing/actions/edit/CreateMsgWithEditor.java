/*
 * After a confirmation dialog keyed by cam.confirmCreateMsgWithEditorAuto, opens the input pane's
 * text in an external editor on a new thread, then activates the main window.
 */
package jp.brisalor.cam.ui.swing.actions.edit;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/** エディタでメッセージを作成 */
public class CreateMsgWithEditor extends EditAction {

	protected void execute(ActionEvent evt) throws Exception {
		// 確認メッセージを出力
		MsgDialog.showOptionConfirm("cam.confirmCreateMsgWithEditorAuto",
				getInputTextPane(),
				"テキストエディタで編集します。\n" +
						"編集した内容は、テキストエディタ上で保存を行うと、\n" +
						"都度入力エリアに反映されます。");

		// スレッドを生成
		new Thread() {
			public void run() {
				// ファイルを開く
				UIUtils.openFileRead(getInputTextPane());
				Main.active();
			}
		}.start();
	}
}
