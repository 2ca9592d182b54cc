/*
 * Static helpers for the user's absence mode. The two menu builders fill a Swing or AWT menu from
 * the saved absence messages. Picking an entry stores its message and a "[key]" name suffix in
 * RuntimeUtil, shows a balloon, then calls updateAbsence(true), which updates the current user,
 * refreshes both trees and sends an update through IPMessenger. The name helpers split that
 * bracketed suffix off a user name.
 */
package jp.brisalor.cam.ui.swing.dialog;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import jp.brisalor.cam.config.bean.AbsenceBean;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.tree.JTreeChat;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;
import jp.brisalor.cam.util.RuntimeUtil;

import org.bushe.swing.action.ActionManager;
import org.bushe.swing.action.BasicAction;

public class AbsenceUtil {

	/**
	 * Places the balloon 500 pixels left of the right edge and 200 above the bottom of the main
	 * window's screen; bounds 0,0,1920,1080 give (1420, 880).
	 */
	public static void showBalloon() {
		Rectangle rect = Main.getInstance().getGraphicsConfiguration()
				.getBounds();
		int x = rect.x + rect.width - 500;
		int y = rect.y + rect.height - 200;

		Point p = new Point(x, y);
		BalloonView.show(ImageRegistry.getImageIcon("absence.png"), "不在モード",
				"不在モード設定", "不在モード " + RuntimeUtil.userNameAbsenceSuffix
						+ " に設定しました。\n\n※バルーンクリックで不在解除。", Color.lightGray, -1, p);
	}

	/**
	 * The notice is checked before the flag changes, so it appears only when leaving absence.
	 * sendUpdate runs last, after the runtime flag and the current user hold the new value.
	 */
	public static void updateAbsence(boolean setAbsence) {
		if (RuntimeUtil.isAbsence() && !setAbsence) {
			PopupView.showAutoDispose("不在モードを解除しました。");
		}
		RuntimeUtil.setAbsence(setAbsence);

		UserManager.currentUser().setAbsence(setAbsence);
		JTreeMsgr.doRefreshNode();
		JTreeChat.doRefreshNode();

		IPMessenger.sendUpdate();
	}

	/**
	 * Does nothing when not absent, so no notice or update is sent.
	 */
	public static void resetAbsence() {
		if (RuntimeUtil.isAbsence()) {
			updateAbsence(false);
		}
	}

	public static void createAbsMenu(JMenu absenceMenu) {
		if (absenceMenu == null)
			return;

		// Clearing first lets each call rebuild the menu without duplicate entries; entries follow
		// the map's key order.
		absenceMenu.removeAll();
		AbsenceBean absenceBean = AbsenceBean.loadAbsenceBean();
		Map map = absenceBean.getAbsenceMsgMap();

		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			final String msg = map.get(key).toString();
			JMenuItem item = new JMenuItem(key);
			item.setToolTipText(msg);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Moving straight from one absence entry to another is refused; the user must
					// leave absence first.
					if (RuntimeUtil.isAbsence()) {
						MsgDialog.showMessage("現在不在モード中です。\n解除してから実行してください。");
						return;
					}
					RuntimeUtil.setAbsenceMsg(msg);
					// A key of Lunch yields "[Lunch]", the form the two name helpers below split
					// off.
					RuntimeUtil.userNameAbsenceSuffix = "[" + key + "]";
					AbsenceUtil.showBalloon();
					updateAbsence(true);
				}
			});

			absenceMenu.add(item);
		}

		absenceMenu.addSeparator();
		JMenuItem absenceItem = new JMenuItem(
				"詳細設定．．．");
		absenceItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Needs an AbsenceSetting action registered with ActionManager, which is run with
				// a null event.
				BasicAction action = (BasicAction)ActionManager.getInstance().getAction("AbsenceSetting");
				action.actionPerformed(null);
			}
		});
		absenceMenu.add(absenceItem);

	}

	/**
	 * 16Tray 用に java.awt.Menu で不在メニューを作成する
	 * 
	 * @param absenceMenu
	 */
	public static void createAbsMenuFor16Tray(java.awt.Menu absenceMenu) {
		if (absenceMenu == null)
			return;

		// Same build as createAbsMenu, with AWT items and no tooltip.
		absenceMenu.removeAll();
		AbsenceBean absenceBean = AbsenceBean.loadAbsenceBean();
		Map map = absenceBean.getAbsenceMsgMap();

		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			final String msg = map.get(key).toString();

			java.awt.MenuItem item = new java.awt.MenuItem(key);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (RuntimeUtil.isAbsence()) {
						MsgDialog.showMessage("現在不在モード中です。\n解除してから実行してください。");
						return;
					}
					RuntimeUtil.setAbsenceMsg(msg);
					RuntimeUtil.userNameAbsenceSuffix = "[" + key + "]";
					AbsenceUtil.showBalloon();
					updateAbsence(true);
				}
			});

			absenceMenu.add(item);
		}

		absenceMenu.addSeparator();
		java.awt.MenuItem absenceItem = new java.awt.MenuItem(
				"詳細設定．．．");
		absenceItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				BasicAction action = (BasicAction)ActionManager.getInstance().getAction("AbsenceSetting");
				action.actionPerformed(null);
			}
		});
		absenceMenu.add(absenceItem);

	}

	/**
	 * Cuts at the first '[' only when the name ends with ']' and holds both brackets:
	 * "Taro[Lunch]" becomes "Taro"; null and other names come back unchanged.
	 */
	public static String removeUserNameAbsence(String userName) {
		if (userName != null && userName.endsWith("]")) {
			int sta = userName.indexOf('[');
			int end = userName.indexOf(']');
			if (sta != -1 && end != -1) {
				userName = userName.substring(0, sta);
			}
		}
		return userName;
	}

	/**
	 * Under the same test returns the text between the first '[' and first ']': "Taro[Lunch]"
	 * gives "Lunch"; otherwise the name, or null, is returned.
	 */
	public static String getAbsenceName(String userName) {
		if (userName != null && userName.endsWith("]")) {
			int sta = userName.indexOf('[');
			int end = userName.indexOf(']');
			if (sta != -1 && end != -1) {
				userName = userName.substring(sta + 1, end);
			}
		}
		return userName;
	}
}
