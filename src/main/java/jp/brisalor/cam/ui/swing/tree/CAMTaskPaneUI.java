/*
 * Adds to the outlook bar UI a way to open a tab by index; CAMTaskPane reaches it through
 * expandPane.
 */
package jp.brisalor.cam.ui.swing.tree;

import com.l2fprod.common.swing.plaf.basic.BasicOutlookBarUI;

/**
 * タスクパイン（アウトルックバー）のUI。指定したパネルをアニメーションで開く。
 */
public class CAMTaskPaneUI extends BasicOutlookBarUI {

	/**
	 * index 番目のパネルを開きます。開くアニメーションは JOutlookBar の選択変更で行われます。
	 */
	public void startExpand(int index) {
		if (tabPane != null && tabPane.getSelectedIndex() != index) {
			tabPane.setSelectedIndex(index);
		}
	}
}
