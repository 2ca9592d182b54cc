/*
 * Stand-in for org.bushe.swing.action.ActionManager (Swing Action Manager), which is not served by
 * any package registry. Written from the program's callers (BarFactory, TrayMenu, AbsenceUtil,
 * BugReportDialog, MessagePanelDoc, JTreeChat, PlayerUtil, AddPhone, DebugAutoTranslate): only the
 * members they use. The XML format is our own:
 *
 * <actions>
 *   <action id="Open" class="pkg.OpenAction" name="開く" shortDescription="tooltip"
 *           longDescription="..." icon="open.png" accelerator="ctrl O" command="..."/>
 *   <action id="SortMenu" name="並べ替え"/>             (no class: a do-nothing action, e.g. for a menu)
 *   <menubar id="main-menu"> <menu ref="SortMenu"> <item ref="Open" type="toggle"/> <separator/> ... </menu> </menubar>
 *   <toolbar id="main-toolbar"> <item ref="Open"/> <separator/> </toolbar>
 *   <popup id="chatPopup"> ... </popup>      <menu id="server-menu" ref="..."> ... </menu>
 * </actions>
 *
 * class: a BasicAction subclass with a no-arg constructor. icon: a file in the images package
 * (/images/NAME on the class path). accelerator: KeyStroke.getKeyStroke syntax. command: the
 * action command. An item's type is "toggle" (check box item / toggle button) or plain.
 * menubar, toolbar, popup and menu elements (any depth) are looked up by id in ActionUIFactory. A
 * menu's own action (its text, and the id UIUtils.serchMenuItem finds) is the action named by ref,
 * else by id; if none is defined, a do-nothing one with the menu's id and name attribute.
 */
package org.bushe.swing.action;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ActionManager {
	private static final ActionManager instance = new ActionManager();
	private final Map<String, Action> actions = new LinkedHashMap<String, Action>();
	/** menubar / toolbar / popup / menu elements by id */
	final Map<String, Element> bars = new HashMap<String, Element>();

	public static ActionManager getInstance() {
		return instance;
	}

	public void register(InputStream in) throws SAXException, IOException {
		if (in == null) throw new FileNotFoundException("actions.xml");
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		NodeList list = root.getElementsByTagName("action");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			actions.put(e.getAttribute("id"), createAction(e));
		}
		for (String tag : new String[] { "menubar", "toolbar", "popup", "menu" }) {
			list = root.getElementsByTagName(tag);
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				if (e.hasAttribute("id")) bars.put(e.getAttribute("id"), e);
			}
		}
	}

	private static Action createAction(Element e) throws SAXException {
		BasicAction action;
		String className = e.getAttribute("class");
		try {
			action = className.length() == 0 ? new BasicAction() {}
					: (BasicAction) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			throw new SAXException("action " + e.getAttribute("id") + ": " + ex, ex);
		}
		action.putValue(BasicAction.ID, e.getAttribute("id"));
		put(action, Action.NAME, e.getAttribute("name"));
		put(action, Action.SHORT_DESCRIPTION, e.getAttribute("shortDescription"));
		put(action, Action.LONG_DESCRIPTION, e.getAttribute("longDescription"));
		put(action, Action.ACTION_COMMAND_KEY, e.getAttribute("command"));
		if (e.getAttribute("accelerator").length() > 0) {
			action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(e.getAttribute("accelerator")));
		}
		URL icon = e.getAttribute("icon").length() > 0 ? ActionManager.class.getResource("/images/" + e.getAttribute("icon")) : null;
		if (icon != null) action.putValue(Action.SMALL_ICON, new ImageIcon(icon));
		return action;
	}

	private static void put(Action action, String key, String value) {
		if (value.length() > 0) action.putValue(key, value);
	}

	public Action getAction(String id) {
		return actions.get(id);
	}

	public Collection<String> getActionIds() {
		return actions.keySet();
	}
}
