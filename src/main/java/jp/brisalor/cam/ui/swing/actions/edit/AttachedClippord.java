/*
 * Attaches the files on the system clipboard to the input panel. When there are none, it shows
 * guidance on how to put an image or files on the clipboard first.
 */
package jp.brisalor.cam.ui.swing.actions.edit;

import app.util.CollectionsUtil;

import java.awt.event.ActionEvent;
import java.util.List;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.ClipboardUtil;

/** クリップボードを添付 */
public class AttachedClippord extends EditAction {
	static String msg = "クリップボードに添付可能なファイルがありません。\n"
			+ "【 画像を添付する 】\n"
			+ "　　⇒ PrintScreen（またはAlt + PrintScreen）キーでクリップボードへコピーしてから実行してください。\n"
			+ "【 通常のファイルを添付する場合 】\n"
			+ "　　⇒ エクスプローラーで任意のファイルまたはフォルダをコピーしてから実行してください。";

	protected void execute(ActionEvent evt) throws Exception {
		List list = ClipboardUtil.getClipboadFileList();
		// 存在しない場合はメッセージを表示して中断
		if (!CollectionsUtil.isExist(list)) {
			MsgDialog.showInfoMessage(msg);
			return;
		}
		Main m = Main.getInstance();
		// The clipboard's file list is handed to the input panel as its attachment list.
		m.getInputPanel().setAttachedFileList(list);
	}
}
