/*
 * Copies text to the clipboard from one of three sources. From a popup on a non-HTML text pane, it
 * copies the input panel's selection, or its whole text when nothing is selected. Otherwise it
 * takes the message pane's selection and falls back to the names of the nodes selected in the
 * messenger tree. If both are empty, nothing is copied. Any exception is printed and swallowed.
 */
package jp.brisalor.cam.ui.swing.actions.edit;

import app.util.StringUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.ui.swing.InputPanel;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.util.ClipboardUtil;

/** コピー */
public class Copy extends EditAction {

	protected void execute(ActionEvent evt) throws Exception {
		try {
			String select = "";
			// Menu items sit inside their popup, so the parent of the event source leads to the
			// component the popup was opened on.
			Component obj = ((Component) evt.getSource()).getParent();
			if (obj instanceof JPopupMenu) {
				Component invoker = ((JPopupMenu) obj).getInvoker();
				if (invoker instanceof JTextPane) {
					JTextPane pane = (JTextPane) invoker;
					// A non-HTML pane is treated as the input area, and the text is then read from
					// the input panel rather than from the invoker itself.
					if (!(pane.getDocument() instanceof HTMLDocument)) {
						InputPanel inputPanel = Main.getInstance().getInputPanel();
						select = inputPanel.getJTextPane().getSelectedText();
						if (!StringUtil.isExist(select)) {
							select = inputPanel.getJTextPane().getText();
						}
						ClipboardUtil.copyToClipboad(select);
						return;
					}
				}
			}

			// メッセージペインから取得
			select = getMessagePane();
			if (!StringUtil.isExist(select)) {
				select = getUserName();
			}
			if (StringUtil.isExist(select)) {
				ClipboardUtil.copyToClipboad(select);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}

	}

	private String getMessagePane() {
		String select = getMessageSelectedText();
		// 選択範囲の文字列が「\r\n」から始まる場合、当該文字を削除する。
		if (select != null && select.startsWith("\r\n")) {
			// Only the first \r\n is dropped; for example, "\r\n\r\nabc" becomes "\r\nabc".
			select = select.replaceFirst("\r\n", "");
		}
		return select;
	}

	/**
	 * ユーザーの取得
	 */
	private String getUserName() {
		String select = "";
		TreePath[] paths = CAMTaskPane.jTreeMsgr.getSelectionPaths();
		if (paths == null) {
			return select;
		}
		for (int i = 0; i < paths.length; i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
			// Each name gets a newline in front, so selecting users A and B yields "\nA\nB" with a
			// leading newline.
			select += "\n" + node.toString();
		}
		return select;
	}
}
