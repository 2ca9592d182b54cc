/*
 * Checks whether Windows Firewall lets the application communicate; if not, it asks the user, then
 * deletes any old rule and adds a new one, reporting success or opening a bug report dialog.
 */
package jp.brisalor.cam.ui.swing.actions.help;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.dialog.BugReportDialog;
import jp.brisalor.cam.util.CAMUtil;

public class CheckWindowsFirewallAction extends CustomAction {

	/**
	 * チェックする。
	 * 
	 */
	@Override
	protected void execute(ActionEvent evt) throws Exception {
		if (CAMUtil.okFirewall()) {
			PopupView.showAutoDispose("問題ありません");
		} else {
			/* 追加するかユーザーに確認 */
			addFirewallRuleWithConfirm();
		}
	}

	/**
	 * Windowsファイヤーウォールにルールを追加するか確認し、許可されたら追加する
	 * 
	 */
	public static void addFirewallRuleWithConfirm() {
		/* Windowsファイヤーウォールにルールを追加するか確認 */
		int ret = MsgDialog.showOptionDialog("Windowsファイアウォールで Chat&Messenger の通信がブロックされています。\n\n通信を許可して良いですか？");
		// Only a return of 0 counts as consent; any other value leaves the firewall untouched.
		if (ret == 0) {
			/* 既存のルールを削除してから追加する */
			CAMUtil.deleteFirewallRule();
			if (CAMUtil.addFirewallRule()) {
				MsgDialog.showInfoMessage("成功しました！！");
			} else {
				String title = "Windowsファイアウォールの設定に失敗しました";
				// The title string serves both as the dialog title and as the key looked up in
				// CAMString for the report body.
				BugReportDialog.showBugReportDialog(title, "\n----------------\n" + CAMString.get(title));
			}
		}
	}
}
