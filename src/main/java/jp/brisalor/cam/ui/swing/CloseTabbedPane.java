/*
 * Gives each inserted tab, except the one titled UIItemMgr.MESSENGER_NAME, a tab component with a
 * label and a close button. The label reads title, icon and colour from its tab whenever it is
 * drawn, so later changes to the tab show without updating the component.
 */
package jp.brisalor.cam.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * 閉じるボタン付きのメッセージタブ。メッセンジャータブには閉じるボタンを付けない。
 */
public class CloseTabbedPane extends JTabbedPane {

	/** 現在選択中のタブ名 */
	public String currentTabName;
	/** 直前に選択していたタブ名 */
	public String prevTabName;

	public CloseTabbedPane(int tabPlacement, int tabLayoutPolicy) {
		super(tabPlacement, tabLayoutPolicy);
	}

	public void insertTab(String title, Icon icon, Component component, String tip, int index) {
		super.insertTab(title, icon, component, tip, index);
		// The title is checked only at insertion. The messenger tab gets no component and keeps
		// the default header.
		if (!UIItemMgr.MESSENGER_NAME.equals(title)) {
			setTabComponentAt(index, new CloseTab());
		}
	}

	/**
	 * タイトル・アイコン・文字色はタブの設定をそのまま表示し、×ボタンでタブを閉じる
	 */
	private class CloseTab extends JPanel {

		CloseTab() {
			super(new FlowLayout(FlowLayout.LEFT, 2, 0));
			setOpaque(false);
			// The index is looked up on every call because inserting or removing other tabs shifts
			// positions. The value -1 means this panel is not, or is no longer, installed as a tab
			// component, so defaults are returned.
			add(new JLabel() {
				public String getText() {
					int i = indexOfTabComponent(CloseTab.this);
					return i == -1 ? "" : getTitleAt(i);
				}

				public Icon getIcon() {
					int i = indexOfTabComponent(CloseTab.this);
					return i == -1 ? null : getIconAt(i);
				}

				public Color getForeground() {
					int i = indexOfTabComponent(CloseTab.this);
					return i == -1 ? super.getForeground() : getForegroundAt(i);
				}
			});
			JButton close = new JButton("×");
			close.setToolTipText("タブを閉じる");
			close.setPreferredSize(new Dimension(17, 17));
			close.setBorder(BorderFactory.createEmptyBorder());
			close.setContentAreaFilled(false);
			// Clicking the button does not take focus from the tab content.
			close.setFocusable(false);
			close.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Passes the tab's title, looked up at its current index, to UIUtils.closeTab.
					int i = indexOfTabComponent(CloseTab.this);
					if (i != -1) {
						UIUtils.closeTab(getTitleAt(i), true);
					}
				}
			});
			add(close);
		}
	}
}
