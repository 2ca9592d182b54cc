/*
 * Lets the user pick a CSV file and selects the users listed in it. Each line after the first is
 * split on commas, and fields 3 and 2 (zero-based) are joined as "field3@field2", upper-cased, and
 * passed to UIUtils.selectUsers. A cancelled chooser (null path) does nothing, and errors appear
 * in a critical dialog.
 */
package jp.brisalor.cam.ui.swing.actions;

import app.swing.util.ChooserUtil;
import app.util.IOUtil;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JTextArea;

import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class SelectedUserWithCSV extends CustomAction {
	/**
	 * CSVファイルに記載されたユーザを選択する.
	 * 
	 * @param evt ActionEvent
	 * @exception Exception このメソッド内で発生した例外
	 */
	@Override
	protected void execute(final ActionEvent evt) throws Exception {
		String path = ChooserUtil.selectedFile(new JTextArea(""), null, "csv");
		if (path != null) {
			try {
				ArrayList<String> users = new ArrayList<String>();
				// Bytes decode with the platform default charset and lines split on "\n" only, so
				// a trailing "\r" stays in the line's last field; blank lines are skipped by the
				// tokenizer.
				String str = new String(IOUtil.readFileByte(path));
				StringTokenizer tokenizer = new StringTokenizer(str, "\n");
				// 先頭行はヘッダとして読み飛ばす
				tokenizer.nextToken();
				while (tokenizer.hasMoreTokens()) {
					String token = tokenizer.nextToken();
					String[] array = token.split(",");
					// E.g. "x,y,host1,alice" gives "ALICE@HOST1". A line with fewer than four
					// fields throws and aborts the whole selection.
					String userId = array[3] + "@" + array[2];
					users.add(userId.toUpperCase());
				}
				UIUtils.selectUsers(users, false);
			} catch (Exception e) {
				MsgDialog.showCriticalMsg(e);
			}
		}
	}
}
