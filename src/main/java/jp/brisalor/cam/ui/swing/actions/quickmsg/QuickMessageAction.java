/*
 * Builds and shows a popup of quick messages taken from the comma-separated text in
 * ApplicationConfig. Each message becomes a menu item bound to one QuickActionListener, followed
 * by an edit entry and a close entry. The popup is cached in static state and rebuilt only when
 * the configured text differs from the snapshot held in quick.
 */
package jp.brisalor.cam.ui.swing.actions.quickmsg;

import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.tree.JTreeCommon;

public class QuickMessageAction extends CustomAction {

	/**
	 * Snapshot of the configured text, compared with the current config on each show to decide
	 * whether the cached menu is stale.
	 */
	private static String quick = ApplicationConfig.getInstance()
			.getQuickMessage();

	private static JPopupMenu createdMenu;

	protected void execute(ActionEvent evt) throws Exception {
		Component c = null;
		int x = 5;
		int y = 5;
		// The event source must be a Component; nothing is shown unless it sits inside a
		// JPopupMenu.
		Component parent = ((Component) evt.getSource()).getParent();
		if (parent instanceof JPopupMenu) {
			Component invoker = ((JPopupMenu) parent).getInvoker();
			// From a tree the popup opens where the tree's last recorded mouse event was; from a
			// menu or text pane it opens at (200, 40) in the input panel; any other invoker leaves
			// c null at (5, 5).
			if (invoker instanceof JTreeCommon) {
				c = JTreeCommon.mouseEvent.getComponent();
				x = JTreeCommon.mouseEvent.getX();
				y = JTreeCommon.mouseEvent.getY();
			} else if (invoker instanceof JMenu
					|| invoker instanceof JTextPane) {
				c = Main.getInstance().inputPanel;
				x = 200;
				y = 40;
			}
			JPopupMenu popupMenu = getQuickMessage();
			try {
				// Any exception from show is caught and ignored, so the action ends without a
				// message.
				popupMenu.show(c, x, y);
			} catch (Exception e) {
			}
		}
	}

	private static JPopupMenu getQuickMessage() {
		// The first build, on the unchanged snapshot, shows no error even if the menu is empty.
		if (quick.equals(ApplicationConfig.getInstance().getQuickMessage())) {
			if (createdMenu == null) {
				createdMenu = createQuickMessage(false);
			}
			return createdMenu;

		} else {
			quick = ApplicationConfig.getInstance().getQuickMessage();
			JPopupMenu jPopupMenu = createQuickMessage(false);
			// A count of 0 happens only when addMenu returned early because the configured text
			// failed StringUtil.isExist; otherwise the edit and close entries are always added.
			if (jPopupMenu.getComponentCount() == 0) {
				MsgDialog.showErrorMessage("使用できるクイックメッセージがありません。");
			}

			createdMenu = jPopupMenu;
			return createdMenu;
		}
	}

	public static JPopupMenu createQuickMessage(boolean append) {

		JPopupMenu jPopupMenu = new JPopupMenu();
		QuickActionListener listener = new QuickActionListener();
		listener.append = append;
		addMenu(jPopupMenu, listener);

		return jPopupMenu;
	}

	public static void addMenu(JComponent menu, ActionListener listener) {

		String quick = ApplicationConfig.getInstance().getQuickMessage();
		if (!StringUtil.isExist(quick)) {
			return;
		}

		// For example "Yes,No" gives two items; String.split drops trailing empty pieces.
		String[] quicks = quick.split(",");

		for (int i = 0; i < quicks.length; i++) {
			JMenuItem quickMessageItem = new JMenuItem(quicks[i]);
			if (RuntimeUtils.isJava15Above() && i < 9) {
				// Item 0 gets key 1 and item 8 gets key 9, so only the first nine items get keys,
				// and only when isJava15Above is true.
				quickMessageItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0 + i + 1, 0));
			}
			quickMessageItem.addActionListener(listener);
			menu.add(quickMessageItem);
		}
		JMenuItem edititem = new JMenuItem("編集．．．");
		edititem.setIcon(ImageRegistry.getImageIcon("text_edit.gif"));
		// The override replaces the send behaviour, so the edit entry only opens the editor.
		edititem.addActionListener(new QuickActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				QuickMessageEditPanel editPanel = new QuickMessageEditPanel();
				int ret = JOptionPane.showOptionDialog(Main.getInstance(),
						editPanel,
						"クイックメッセージの編集",
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.DEFAULT_OPTION,
						null, new String[] {"完了","キャンセル"},"完了");

				// Index 0 is the first option, equal to OK_OPTION; cancelling or closing the
				// dialog skips the save.
				if (ret == JOptionPane.OK_OPTION) {
					editPanel.save();
				}
			}
		});
		// Separators are added only for JPopupMenu or JMenu, as JComponent has no addSeparator.
		if (menu instanceof JPopupMenu) {
			JPopupMenu pmenu = (JPopupMenu) menu;
			pmenu.addSeparator();
		} else if (menu instanceof JMenu) {
			JMenu pmenu = (JMenu) menu;
			pmenu.addSeparator();
		}
		menu.add(edititem);
		// The close entry has no listener, so choosing it only dismisses the menu.
		JMenuItem enditem = new JMenuItem("閉じる");
		enditem.setIcon(ImageRegistry.getImageIcon("offline.gif"));
		enditem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, 0));
		if (menu instanceof JPopupMenu) {
			JPopupMenu pmenu = (JPopupMenu) menu;
			pmenu.addSeparator();
		} else if (menu instanceof JMenu) {
			JMenu pmenu = (JMenu) menu;
			pmenu.addSeparator();
		}

		menu.add(enditem);

		return;
	}
}
