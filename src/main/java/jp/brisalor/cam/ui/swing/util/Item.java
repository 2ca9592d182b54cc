/*
 * Holds one entry that is a separator, a titled entry with an icon and a listener, or a
 * menu-flagged entry with an optional list of buttons; the fields are package-visible and set only
 * by the constructors.
 */
package jp.brisalor.cam.ui.swing.util;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;

class Item {
	String title;
	ImageIcon icon;
	ActionListener listener;
	boolean isSeparator;
	boolean isMenu;
	List<AbstractButton> actions;

	/**
	 * Separator entry: title, icon, listener and actions stay null, and isMenu stays false.
	 */
	public Item() {
		isSeparator = true;
	}

	public Item(String title, ImageIcon icon, ActionListener listener) {
		this.title = title;
		this.icon = icon;
		this.listener = listener;
	}

	public Item(String title, ImageIcon icon, boolean isMenu) {
		// The three-argument menu form leaves actions null; listener is always null for
		// menu-flagged entries.
		this(title, icon, isMenu, null);
	}

	public Item(String title, ImageIcon icon, boolean isMenu, List<AbstractButton> actions) {
		this.title = title;
		this.icon = icon;
		this.isMenu = isMenu;
		this.actions = actions;
	}
}
