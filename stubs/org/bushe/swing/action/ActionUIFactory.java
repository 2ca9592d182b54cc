/*
 * Stand-in for org.bushe.swing.action.ActionUIFactory (Swing Action Manager), which is not served
 * by any package registry. Written from the program's callers (BarFactory, MessagePanel,
 * MessagePanelDoc, JTreeChat, CAMServerMenu): builds menus, tool bars and popups by id from the
 * elements ActionManager read (format in ActionManager's header).
 */
package org.bushe.swing.action;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ActionUIFactory {
	private static final ActionUIFactory instance = new ActionUIFactory();

	public static ActionUIFactory getInstance() {
		return instance;
	}

	/** null if no element has this id */
	private static Element find(String id) {
		return ActionManager.getInstance().bars.get(id);
	}

	public JMenuBar createMenuBar(String id) {
		Element e = find(id);
		return e == null ? null : (JMenuBar) fill(new JMenuBar(), e);
	}

	public JToolBar createToolBar(String id) {
		Element e = find(id);
		return e == null ? null : (JToolBar) fill(new JToolBar(), e);
	}

	public JPopupMenu createPopupMenu(String id) {
		Element e = find(id);
		return e == null ? null : (JPopupMenu) fill(new JPopupMenu(), e);
	}

	public JMenu createMenu(String id) {
		Element e = find(id);
		return e == null ? null : menu(e);
	}

	private JMenu menu(Element e) {
		String ref = e.hasAttribute("ref") ? e.getAttribute("ref") : e.getAttribute("id");
		Action action = ActionManager.getInstance().getAction(ref);
		if (action == null) {
			action = new BasicAction() {};
			action.putValue(BasicAction.ID, ref);
			action.putValue(Action.NAME, e.getAttribute("name"));
		}
		return (JMenu) fill(new JMenu(action), e);
	}

	/** adds the child elements (item, separator, menu) of e to c */
	private JComponent fill(JComponent c, Element e) {
		JComponent target = c instanceof JMenu ? ((JMenu) c).getPopupMenu() : c;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			Element child = (Element) n;
			String tag = child.getTagName();
			if ("separator".equals(tag)) {
				target.add(c instanceof JToolBar ? new JToolBar.Separator() : new JPopupMenu.Separator());
			} else if ("menu".equals(tag)) {
				target.add(menu(child));
			} else if ("item".equals(tag)) {
				Action action = ActionManager.getInstance().getAction(child.getAttribute("ref"));
				if (action == null) throw new IllegalArgumentException("no action " + child.getAttribute("ref"));
				boolean toggle = "toggle".equals(child.getAttribute("type"));
				// a selected state on the action keeps every check item of that action in step
				if (toggle && action.getValue(Action.SELECTED_KEY) == null) action.putValue(Action.SELECTED_KEY, Boolean.FALSE);
				AbstractButton b;
				if (c instanceof JToolBar) {
					b = toggle ? new JToggleButton(action) : new JButton(action);
					b.setFocusable(false);
					if (b.getIcon() != null) b.setHideActionText(true);
				} else {
					b = toggle ? new JCheckBoxMenuItem(action) : new JMenuItem(action);
				}
				target.add(b);
			}
		}
		return c;
	}
}
