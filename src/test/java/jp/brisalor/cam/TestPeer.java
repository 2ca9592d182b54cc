package jp.brisalor.cam;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.tree.DefaultMutableTreeNode;

import org.bushe.swing.action.ActionManager;

import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * The client side of {@link TestLan}: starts the client with {@link TestClient} on user.home, then
 * runs one step per stdin line ({@code step<TAB>arg...}, escaped with {@link #escape}) and answers
 * one line on stdout: {@link #OK} result, or {@link #FAIL} error. The program's own stdout goes to
 * stderr. A step is a static method of this class or {@code Class#method} of test code, with String
 * parameters (or String...), returning anything (sent as its String). Steps act as the user does:
 * real actions, buttons and links, run on the event thread; steps that may open a modal dialog
 * return at once ({@link #later}). Exits when stdin closes (the test JVM is gone).
 */
public final class TestPeer {

	static final String OK = "@peer= ", FAIL = "@peer! ";

	public static void main(String[] args) throws Exception {
		PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8");
		System.setOut(System.err);
		if (args.length > 2 && "-run".equals(args[1])) { // TestLan.run: a one-off call, no client
			try {
				out.println(OK + escape(String.valueOf(run(args[2], Arrays.copyOfRange(args, 3, args.length)))));
			} catch (Throwable t) {
				t.printStackTrace();
				out.println(FAIL + escape(t.toString()));
			}
			Runtime.getRuntime().halt(0);
		}
		try {
			if (Arrays.asList(args).contains("cam.isServer=true")) TestServer.start(args); // a server host
			else TestClient.start(new File(System.getProperty("user.home")), args);
			// the start-up thread ends with notices and reminders: answer them before the steps
			long end = System.currentTimeMillis() + 120000;
			for (Thread t : Thread.getAllStackTraces().keySet())
				while (t instanceof Startup && t.isAlive() && System.currentTimeMillis() < end) {
					TestClient.answerDialogs();
					t.join(300);
				}
			TestClient.answerDialogs();
			out.println(OK + jp.brisalor.cam.util.RuntimeUtil.getUserId());
		} catch (Throwable t) {
			t.printStackTrace();
			out.println(FAIL + escape(t.toString()));
			Runtime.getRuntime().halt(1);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.split("\t", -1);
			String[] a = new String[f.length - 1];
			for (int i = 1; i < f.length; i++) a[i - 1] = unescape(f[i]);
			try {
				out.println(OK + escape(String.valueOf(run(f[0], a))));
			} catch (Throwable t) {
				Throwable c = t instanceof InvocationTargetException ? t.getCause() : t;
				c.printStackTrace();
				out.println(FAIL + escape(f[0] + ": " + c));
			}
		}
		Runtime.getRuntime().halt(0);
	}

	private static Object run(String step, String[] a) throws Exception {
		int h = step.indexOf('#');
		Class<?> type = h < 0 ? TestPeer.class : Class.forName(step.substring(0, h));
		String name = step.substring(h + 1);
		for (Method m : type.getDeclaredMethods()) {
			if (!m.getName().equals(name) || !java.lang.reflect.Modifier.isStatic(m.getModifiers())) continue;
			m.setAccessible(true);
			int n = m.getParameterCount();
			if (m.isVarArgs() && a.length >= n - 1) {
				Object[] p = new Object[n];
				System.arraycopy(a, 0, p, 0, n - 1);
				p[n - 1] = Arrays.copyOfRange(a, n - 1, a.length);
				return m.invoke(null, p);
			}
			if (!m.isVarArgs() && n == a.length) return m.invoke(null, (Object[]) a);
		}
		throw new NoSuchMethodException(step + " with " + a.length + " args");
	}

	static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t").replace("\r", "\\r");
	}

	static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n);
			} else b.append(c);
		}
		return b.toString();
	}

	// ---- helpers for steps ----

	/** Runs on the event thread and waits for the result. */
	public static <T> T edt(Callable<T> c) throws Exception {
		Object[] r = new Object[1];
		Exception[] e = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception x) {
				e[0] = x;
			}
		});
		if (e[0] != null) throw e[0];
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	/** Runs on the event thread without waiting (for what opens a modal dialog). */
	public static String later(Runnable r) {
		SwingUtilities.invokeLater(r);
		return "";
	}

	/** The showing dialogs/windows other than the main window whose title or text contains the part. */
	public static List<Window> windows(String part) {
		List<Window> l = new ArrayList<Window>();
		for (Window w : Window.getWindows())
			if (w.isShowing() && w != Main.getInstance() && (title(w) + "\n" + texts(w)).contains(part)) l.add(w);
		return l;
	}

	static String title(Window w) {
		return w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : "";
	}

	/** Texts shown in the container: labels, text components, buttons ([text]). */
	public static String texts(Container c) {
		StringBuilder b = new StringBuilder();
		for (Component x : c.getComponents()) {
			if (!x.isVisible()) continue;
			if (x instanceof JLabel && ((JLabel) x).getText() != null) b.append(((JLabel) x).getText()).append('\n');
			else if (x instanceof AbstractButton && ((AbstractButton) x).getText() != null) b.append('[').append(((AbstractButton) x).getText()).append("]\n");
			else if (x instanceof JTextComponent) b.append(text((JTextComponent) x)).append('\n');
			else if (x instanceof JComboBox) b.append(((JComboBox<?>) x).getSelectedItem()).append('\n');
			else if (x instanceof JTable) {
				JTable t = (JTable) x;
				for (int r = 0; r < t.getRowCount(); r++) {
					for (int k = 0; k < t.getColumnCount(); k++) b.append(k > 0 ? "=" : "").append(String.valueOf(t.getValueAt(r, k)).trim());
					b.append('\n');
				}
			}
			if (x instanceof Container) b.append(texts((Container) x));
		}
		return b.toString();
	}

	static String text(JTextComponent t) {
		try {
			return t.getDocument().getText(0, t.getDocument().getLength()).replace("\r", "").replaceAll("[ \u00a0]+\n", "\n");
		} catch (Exception e) {
			return "";
		}
	}

	/** A left click of the mouse on the component at x, y (press, release, click), on the event thread. */
	public static void click(Component c, int x, int y) {
		long t = System.currentTimeMillis();
		for (int id : new int[] { java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED, java.awt.event.MouseEvent.MOUSE_CLICKED })
			c.dispatchEvent(new java.awt.event.MouseEvent(c, id, t, id == java.awt.event.MouseEvent.MOUSE_CLICKED ? 0 : java.awt.event.InputEvent.BUTTON1_DOWN_MASK,
					x, y, 1, false, java.awt.event.MouseEvent.BUTTON1));
	}

	/** Clicks the row of this tree node, as the user does. */
	public static void click(JTree tree, javax.swing.tree.TreeNode node) {
		javax.swing.tree.TreePath path = new javax.swing.tree.TreePath(((DefaultMutableTreeNode) node).getPath());
		tree.makeVisible(path);
		tree.scrollPathToVisible(path);
		java.awt.Rectangle r = tree.getPathBounds(path);
		click(tree, r.x + r.width / 2, r.y + r.height / 2);
	}

	// ---- steps ----

	/** The messenger tree as shown: one line per user, "id|text|gray" or "id|text|"; users in a group as "group/id|text|". */
	public static String users() throws Exception {
		return edt(() -> {
			JTree tree = CAMTaskPane.jTreeMsgr;
			StringBuilder b = new StringBuilder();
			Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
			while (e.hasMoreElements()) {
				Object n = e.nextElement();
				if (!(n instanceof User)) continue;
				JLabel l = (JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, n, false, false, true, 0, false);
				Object parent = ((User) n).getParent();
				if (parent != tree.getModel().getRoot()) b.append(parent).append('/');
				b.append(((User) n).getUserId()).append('|').append(l.getText()).append('|')
						.append(java.awt.Color.GRAY.equals(l.getForeground()) ? "gray" : "").append('\n');
			}
			return b.toString();
		});
	}

	/** Selects users (ids) in the messenger tree, as clicking them does. */
	public static String select(String... ids) throws Exception {
		return edt(() -> {
			UIUtils.selectUsers(ids, true);
			return UIUtils.getSelectionUsers().toString();
		});
	}

	/** Fires the action of actions.xml id (with the action command, default the id) as its menu item does. */
	public static String action(String... idAndCommand) {
		String cmd = idAndCommand.length > 1 ? idAndCommand[1] : idAndCommand[0];
		return later(() -> ActionManager.getInstance().getAction(idAndCommand[0])
				.actionPerformed(new ActionEvent(Main.getInstance(), ActionEvent.ACTION_PERFORMED, cmd)));
	}

	/** Title and texts of each showing window other than the main window, blank-line separated. */
	public static String dialogs() throws Exception {
		return edt(() -> {
			StringBuilder b = new StringBuilder();
			for (Window w : windows("")) b.append(title(w)).append('\n').append(texts(w)).append('\n');
			return b.toString();
		});
	}

	/** Clicks the enabled button with this text (or text + "(mnemonic)") in the (last) showing window that contains the part (waits up to 10 s for it). */
	public static String press(String button, String... part) throws Exception {
		AbstractButton b = null;
		for (long end = System.currentTimeMillis() + 10000; b == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
			b = edt(() -> {
				List<Window> ws = windows(part.length > 0 ? part[0] : "");
				for (int i = ws.size() - 1; i >= 0; i--) {
					AbstractButton x = TestClient.find(ws.get(i), AbstractButton.class, y -> y.isShowing() && y.isEnabled() && y.getText() != null && (button.equals(y.getText()) || y.getText().startsWith(button + "(")));
					if (x != null) return x;
				}
				return null;
			});
		}
		if (b == null) throw new IllegalStateException("no button " + button + " in " + dialogs());
		return later(b::doClick);
	}

	/** Clicks the item (text) of the popup menu showing in any window. */
	public static String menu(String item) throws Exception {
		javax.swing.JMenuItem m = edt(() -> {
			for (Window w : Window.getWindows()) {
				if (!w.isShowing()) continue;
				javax.swing.JMenuItem x = TestClient.find(w, javax.swing.JMenuItem.class, y -> y.isShowing() && item.equals(y.getText())
						&& SwingUtilities.getAncestorOfClass(javax.swing.JPopupMenu.class, y) != null);
				if (x != null) return x;
			}
			return null;
		});
		if (m == null) throw new IllegalStateException("no menu item " + item);
		return later(m::doClick);
	}

	/** Picks these files in the file chooser that is showing and approves, as 開く does. */
	public static String choose(String... paths) throws Exception {
		return edt(() -> {
			for (Window w : windows("")) {
				javax.swing.JFileChooser c = TestClient.find(w, javax.swing.JFileChooser.class, x -> true);
				if (c == null) continue;
				File[] fs = new File[paths.length];
				for (int i = 0; i < paths.length; i++) fs[i] = new File(paths[i]);
				c.setSelectedFiles(fs);
				c.approveSelection();
				return "";
			}
			throw new IllegalStateException("no file chooser");
		});
	}

	/** Sets the n-th (0-based) editable text field (or combo box) of the showing window that contains the part. */
	public static String fill(String part, String index, String value) throws Exception {
		return edt(() -> {
			List<JTextComponent> l = new ArrayList<JTextComponent>();
			for (Window w : windows(part)) collect(w, l);
			JTextComponent t = l.get(Integer.parseInt(index));
			t.setText(value);
			JComboBox<?> combo = (JComboBox<?>) SwingUtilities.getAncestorOfClass(JComboBox.class, t);
			if (combo != null) combo.setSelectedItem(value); // typed into an editable combo box and confirmed
			return "";
		});
	}

	private static void collect(Container c, List<JTextComponent> l) {
		for (Component x : c.getComponents()) {
			if (x instanceof JTextComponent && ((JTextComponent) x).isEditable() && x.isShowing()) l.add((JTextComponent) x);
			if (x instanceof Container) collect((Container) x, l);
		}
	}

	/** The text of the message pane (tab) of this name, e.g. メッセンジャー or a chat room; runs of blanks as one. */
	public static String pane(String name) throws Exception {
		return edt(() -> {
			MessagePanel p = UIItemMgr.getMessagePanel(name);
			return p == null ? "" : text(p.getJTextPane()).replaceAll("[ \u00a0]+", " ");
		});
	}

	/**
	 * Clicks the icon link (image file name, e.g. panel-open.png) of a message in the pane: the
	 * last one, or the last of the messages whose shown text (header and body) contains the part.
	 */
	public static String link(String paneName, String icon, String... part) throws Exception {
		return edt(() -> {
			MessagePanel p = UIItemMgr.getMessagePanel(paneName);
			HTMLDocument doc = p.getHTMLDocument();
			return click(p.getJTextPane(), e -> {
				Object src = e.getAttributes().getAttribute(HTML.Attribute.SRC);
				if (src == null || e.getAttributes().getAttribute(HTML.Tag.A) == null || !String.valueOf(src).endsWith(icon)) return false;
				if (part.length == 0) return true;
				Element div = e;
				while (div != null && !(div.getAttributes().isDefined(HTML.Attribute.ID)
						&& String.valueOf(div.getAttributes().getAttribute(HTML.Attribute.ID)).startsWith("OUTER_"))) div = div.getParentElement();
				return div != null && doc.getText(div.getStartOffset(), div.getEndOffset() - div.getStartOffset()).contains(part[0]);
			}, "no link " + icon + " in " + paneName);
		});
	}

	/** A test of a document element that may read the document. */
	public interface ElementTest {
		boolean test(Element e) throws Exception;
	}

	/** Activates the last element of the pane that passes the test, as a click on that link does (on the event thread); its href. */
	public static String click(JTextComponent pane, ElementTest which, String none) throws Exception {
		Element hit = null;
		ElementIterator it = new ElementIterator(pane.getDocument());
		for (Element e; (e = it.next()) != null;) if (which.test(e)) hit = e;
		if (hit == null) throw new IllegalStateException(none);
		Object a = hit.getAttributes().getAttribute(HTML.Tag.A);
		String href = a == null ? "" : String.valueOf(((javax.swing.text.AttributeSet) a).getAttribute(HTML.Attribute.HREF));
		HyperlinkEvent ev = new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, href, hit);
		SwingUtilities.invokeLater(() -> ((javax.swing.JEditorPane) pane).fireHyperlinkUpdate(ev));
		return href;
	}

	/** Types the text into the input area (replacing what is there). */
	public static String type(String text) throws Exception {
		return edt(() -> {
			Main.getInput().jTextPane.setText(text);
			return "";
		});
	}

	/** Sets the 封書 (sealed letter) box. */
	public static String sealed(String on) throws Exception {
		return edt(() -> {
			Main.getInput().sealedLetterCheckBox.setSelected(Boolean.parseBoolean(on));
			return "";
		});
	}

	/** Clicks 送信. */
	public static String send() throws Exception {
		return later(() -> Main.getInput().sendButton.doClick());
	}

	/** Quits through the file menu's 終了 and confirms. */
	public static String quit() throws Exception {
		action("exit-action");
		return press("はい", "終了しますか");
	}

}
