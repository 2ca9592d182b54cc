/*
 * Builds the strip of reaction icons shown as a menu item, and sends a reaction when one of its
 * icons is clicked. makeReactMenuItem puts the bar from makeReactButtonBar inside a disabled menu
 * item. Each recent icon gets its own ReactIconAction, and a trailing button opens ReactIconDialog
 * near the pointer. A click reads the shared MessagePanel.linkedMessage when it happens, so that
 * field must hold the target message by then; makeReactIcon also closes the enclosing popup after
 * the action runs.
 */
package jp.brisalor.cam.ui.swing.actions.quickmsg;

import app.swing.component.IconButton;
import app.swing.util.ComponentUtil;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.ReactIcon;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ui.swing.MessagePanel;

public class ReactIconAction extends AbstractAction {

	/**
	 * Icon file name passed to ReactIconUtil when the reaction is created; set once by the
	 * constructor.
	 */
	String iconFileName;

	ReactIconAction(String iconName) {
		iconFileName = iconName;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// The target is read from shared static state when the click happens, not captured when
		// the menu was built; the original message's ID is used both to create the reaction and to
		// register it.
		Message originMsg = MessagePanel.linkedMessage;
		String reactMsgId = originMsg.getMsgID();
		Message reactMsg = ReactIconUtil.createReactionMsg(originMsg, reactMsgId, iconFileName);
		ReactIconUtil.addReactIcon(reactMsgId, reactMsg);

	}

	public static JMenuItem makeReactMenuItem(){

		// リアクションアイコン用のアクションアイテムを作る
		JComponent edit = makeReactButtonBar();
		/*
		 * 有効化しても無効色しか使えないので工夫が必要
		 */
		final JMenuItem item = new JMenuItem("") {

			// Adds the bar's width to the item's own width and keeps the taller of the two
			// heights, so the embedded button panel fits inside the item.
			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.width += edit.getPreferredSize().width;
				d.height = Math.max(edit.getPreferredSize().height, d.height);
				return d;
			}

			// Resets the foreground to black on every state change, overriding the colour applied
			// by the state change.
			@Override
			protected void fireStateChanged() {
				setForeground(Color.BLACK);
				super.fireStateChanged();
			}
		};
		// The item itself stays inert; only the buttons added inside it respond to clicks.
		item.setEnabled(false);
		item.add(edit);

		return item;
	}

	private static JComponent makeReactButtonBar() {
		List<IconButton> list = new ArrayList<IconButton>();
		// Buttons follow the order of the recent-icon list; an empty list leaves only the spacer
		// label and the more button.
		List<String> icons = ReactIcon.getInstance().getReactRecentIcons();
		for(int i=0; i < icons.size() ; i++){
			String iconName = icons.get(i);
			list.add(makeReactIcon(iconName, false, new ReactIconAction(iconName)));

		}

		JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);
		buttonPanel.setLayout(new FlowLayout());
		for (IconButton b : list) {
			buttonPanel.add(b);
		}
		IconButton moreButton = makeReactIcon("more.png", false, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ReactIconDialog dialog = new ReactIconDialog();
				Point p = MouseInfo.getPointerInfo().getLocation();
				// Places the dialog 200 pixels left of the pointer; ComponentUtil.setLocation is
				// applied only after the dialog is shown.
				p.x -= 200;
				dialog.setLocation(p);
				dialog.setVisible(true);
				ComponentUtil.setLocation(dialog);
			}
		});
		buttonPanel.add(new JLabel(" "));
		buttonPanel.add(moreButton);

		return buttonPanel;
	}

	/**
	 * With showText false the result is a 22x22 icon-only button; with true it is 58x52, with the
	 * icon description centred below the image in CAMConst.defaultFont9.
	 */
	static IconButton makeReactIcon(String iconFilePath, boolean showText, Action action){
		IconButton b = null;
		b = new IconButton(ImageRegistry.getImageIcon(iconFilePath));
		b.setPreferredSize(new Dimension(22, 22));
		if(showText) {
			b = new IconButton(ImageRegistry.getImageIcon(iconFilePath));
			b.setPreferredSize(new Dimension(58, 52));
			String text = ReactIconUtil.getIconDesc(iconFilePath);
			b.setBorder(null);
			b.setFont(CAMConst.defaultFont9);
			b.setText(text);
			b.setHorizontalTextPosition( SwingConstants.CENTER );
			b.setVerticalTextPosition( SwingConstants.BOTTOM );
		}
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				action.actionPerformed(e);
				// アクション実行後、ボタンを含むポップアップメニューを閉じる
				Component a = (Component) e.getSource();
				// Walks up from the clicked button; when no JPopupMenu encloses it, nothing is
				// closed.
				Container c = SwingUtilities.getAncestorOfClass(JPopupMenu.class, a);
				if (c instanceof JPopupMenu) {
					((JPopupMenu) c).setVisible(false);
				}
			}
		});
		return b;
	}

}
