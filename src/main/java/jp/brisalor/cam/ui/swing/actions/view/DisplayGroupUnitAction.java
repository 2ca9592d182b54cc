/*
 * Turns group-by-group tree display on or off from the view menu's DisplayGroupUnit item, saves
 * the choice and rebuilds the user tree to match.
 */
package jp.brisalor.cam.ui.swing.actions.view;

import images.ImageRegistry;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class DisplayGroupUnitAction extends CustomAction {

	protected void execute(ActionEvent evt) throws Exception {
		JPopupMenu viewMenu = BarFactory.createPopupMenu("view-menu");
		JMenuItem item = UIUtils.serchMenuItem(viewMenu, "DisplayGroupUnit");

		String msg =
			"グループ毎にツリー表示することができます\n\n"
			+ "\0#" + ImageRegistry.getImageUri("display_group_tree.jpg") + "\0";

		// 機能制限 念のため
		if (item.isSelected() && !RuntimeUtil.isAvailablePremiumFunc(msg)) {
			item.setSelected(false);
			return;
		}

		WindowLocation l = SaveWindow.getLocation();
		// The saved setting follows the checkbox state, then the tree is rebuilt for that state.
		l.setDisplayGroupUnit(item.isSelected());
		SaveWindow.saveWindowLocation();
		if (SaveWindow.getLocation().isDisplayGroupUnit()) {
			// Group map entries are cleared so the rebuild creates the group nodes afresh.
			CAMTaskPane.groupMap.clear();
			LatestMemberDisplayAction.latestDisplay();
			JTreeMsgr.expandMyGroupUnit();
		} else {
			CAMTaskPane.removeGroupUnit();
			LatestMemberDisplayAction.latestDisplay();
		}
	}

	/**
	 * Turns group display off and saves, but only when it is on; the tree itself is not rebuilt
	 * here.
	 */
	public static void removeGroupIfPremiumEnd() {
		WindowLocation l = SaveWindow.getLocation();

		// グループ単位表示されていなければ何もしない
		if(!l.isDisplayGroupUnit()) {
			return;
		}

		l.setDisplayGroupUnit(false);
		SaveWindow.saveWindowLocation();
	}
}
