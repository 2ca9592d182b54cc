/*
 * Text area with a right-click context menu offering copy, paste, undo and redo, backed by the
 * UndoManager that TextPaneUtil.setUndo attaches to this area. The menu and its items are built on
 * first use and reused afterwards. showToolIcon can add a small corner icon that opens the same
 * menu on any click.
 */
package jp.brisalor.cam.ui.swing.common;

import app.swing.util.ComponentUtil;
import app.swing.util.TextPaneUtil;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;

import jp.brisalor.cam.util.ClipboardUtil;

public class CustomTextArea extends JTextArea {
	/**
	 * Shared by the undo and redo items, and read by getJPopupMenu through canUndo and canRedo to
	 * enable those items.
	 */
	private UndoManager undoManager;
	public CustomTextArea(){
		super();
		undoManager = TextPaneUtil.setUndo(this);
		this.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				// Only right-button clicks open the menu, which is shown at the click point
				// relative to the clicked component.
				if(SwingUtilities.isRightMouseButton(e)){
					JPopupMenu menu = getJPopupMenu();
					menu.show((Component) e.getSource(), e.getX(), e.getY());
					return;
				}
			}
		});
		ComponentUtil.enableIME_KANJI(this, true, false);
	}

	/**
	 * 右上に操作アイコンを表示し、クリックで右クリックと同じメニューを開く
	 */
	public void showToolIcon() {
		final JLabel icon = new JLabel(ImageRegistry.getImageIcon("other_options.gif"));
		icon.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		icon.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				getJPopupMenu().show(icon, e.getX(), e.getY());
			}
		});
		// Each call adds another icon and another resize listener.
		add(icon);
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// The bounds are set only when a resize event arrives. For example, a width of 300
				// puts the 16x16 icon at x=282, which leaves 2 pixels to the right edge.
				icon.setBounds(getWidth() - 18, 2, 16, 16);
			}
		});
	}

	private JPopupMenu jPopupMenu = null;
	private JMenuItem redoItem = null;
	private JMenuItem undoItem = null;
	private JMenuItem copyItem = null;
	private JMenuItem pastItem = null;
	/**
	 * The items are created inside the first-call branch, before the lines below dereference
	 * redoItem and undoItem. The enable state is refreshed on every call, so the menu matches the
	 * undo history at the moment it is shown.
	 */
	private JPopupMenu getJPopupMenu() {
		if (jPopupMenu == null) {
			jPopupMenu = new JPopupMenu();
			jPopupMenu.add(getCopyItem());
			jPopupMenu.add(getPastItem());
			jPopupMenu.add(getUndoItem());
			jPopupMenu.add(getRedoItem());
		}
		redoItem.setEnabled(undoManager.canRedo());
		undoItem.setEnabled(undoManager.canUndo());
		return jPopupMenu;
	}

	private JMenuItem getRedoItem() {
		if (redoItem == null) {
			redoItem = new JMenuItem();
			redoItem.setText("やり直し");
			redoItem.setIcon(ImageRegistry.getImageIcon("redo.gif"));
			redoItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					undoManager.redo();
				}
			});
		}
		return redoItem;
	}
	private JMenuItem getUndoItem() {
		if (undoItem == null) {
			undoItem = new JMenuItem();
			undoItem.setText("元に戻す");
			undoItem.setIcon(ImageRegistry.getImageIcon("undo.gif"));
			undoItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					undoManager.undo();
				}
			});
		}
		return undoItem;
	}
	private JMenuItem getCopyItem() {
		if (copyItem == null) {
			copyItem = new JMenuItem();
			copyItem.setText("コピー");
			copyItem.setIcon(ImageRegistry.getImageIcon("copy.png"));
			copyItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String select = getSelectedText();
					// When there is no selection, as judged by StringUtil.isExist, the whole text
					// is copied.
					if(!StringUtil.isExist(select)){
						select = getText();
					}
					ClipboardUtil.copyToClipboad(select);
				}
			});
		}
		return copyItem;
	}
	private JMenuItem getPastItem() {
	if (pastItem == null) {
		pastItem = new JMenuItem();
		pastItem.setText("貼り付け");
		pastItem.setIcon(ImageRegistry.getImageIcon("paste.gif"));
		pastItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String s = ClipboardUtil.getClipboadString();
				// Clipboard text is appended at the end of the area, not inserted at the caret,
				// and nothing happens when isExist rejects it.
				if(StringUtil.isExist(s)){
					append(s);
				}
			}
		});
	}
	return pastItem;
	}
}
