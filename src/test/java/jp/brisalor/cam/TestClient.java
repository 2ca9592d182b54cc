package jp.brisalor.cam;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import jp.brisalor.cam.boot.Bootstrap;
import jp.brisalor.cam.ui.swing.Main;

/**
 * Starts the client in this JVM through Bootstrap, on a new user home, and answers the dialogs of
 * the first start as a user would. Each test class runs in its own JVM (see the pom).
 */
public final class TestClient {

	/** Buttons pressed on the dialogs that come up while starting, in this order of preference. */
	private static final String[] ANSWERS = { "設定", "OK", "いいえ", "閉じる" };

	public static File home;

	public static Main start(String... args) throws Exception {
		// "logs" is relative to the start folder, which all test classes share: each starts without it
		app.util.IOUtil.delete("logs");
		File base = new File(System.getProperty("user.home"));
		base.mkdirs();
		return start(Files.createTempDirectory(base.toPath(), "home").toFile(), args);
	}

	/** Starts on the given home (a client that quits and comes back keeps its home). */
	public static Main start(File dir, String... args) throws Exception {
		home = dir;
		System.setProperty("user.home", home.getPath());
		System.setProperty("user.language", "ja");
		Thread boot = new Thread(() -> Bootstrap.main(args), "boot");
		boot.start();
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			answerDialogs();
			Main main = Main.getInstance();
			if (!boot.isAlive() && main != null && main.isShowing() && !modalShowing() && online()) {
				Thread.sleep(1500);
				if (!modalShowing()) return main;
			}
			Thread.sleep(300);
		}
		throw new IllegalStateException("the client did not start: " + windows());
	}

	/**
	 * Whether the client's network is up (its TCP server thread runs). The start-up thread shows the first-start
	 * firewall notice after the main window, at times after the check of start, and opens the network, then
	 * loads its own user, only once the notice is answered.
	 */
	static boolean online() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof jp.brisalor.cam.ipmsg.TCPServer && t.isAlive()) return true;
		return false;
	}

	/** Presses the first known answer on every modal dialog that is showing. */
	public static void answerDialogs() throws Exception {
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal()) {
				for (String a : ANSWERS) {
					AbstractButton b = find(w, AbstractButton.class, x -> a.equals(x.getText()));
					if (b != null) {
						SwingUtilities.invokeLater(b::doClick);
						break;
					}
				}
			}
		}
	}

	static boolean modalShowing() {
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal()) return true;
		return false;
	}

	public static List<String> windows() {
		List<String> l = new ArrayList<String>();
		for (Window w : Window.getWindows())
			if (w.isShowing()) l.add(w.getClass().getName() + ":" + (w instanceof Dialog ? ((Dialog) w).getTitle() : ""));
		return l;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x) && p.test((T) x)) return (T) x;
			if (x instanceof Container) {
				T t = find((Container) x, type, p);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Waits (up to 10 s) for a showing component of this type in any window (the window itself included). */
	public static <T extends Component> T waitShowing(Class<T> type, Predicate<T> p) throws Exception {
		List<T> hit = new ArrayList<T>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				T t = !w.isShowing() ? null : type.isInstance(w) && p.test(type.cast(w)) ? type.cast(w) : find(w, type, x -> x.isShowing() && p.test(x));
				if (t != null) return hit.add(t);
			}
			return false;
		}, 10000);
		return hit.get(0);
	}

	/**
	 * A new home whose ApplicationConfig.xml already holds these string properties (name, value,
	 * ...), for start(File). Its message logs go to its own logs folder, not the shared work folder.
	 */
	public static File preparedHome(String... properties) throws Exception {
		File dir = Files.createTempDirectory(new File(System.getProperty("user.home")).toPath(), "home").toFile();
		File config = new File(dir, "ChatAndMessenger/config/ApplicationConfig.xml");
		config.getParentFile().mkdirs();
		new File(dir, "logs").mkdirs();
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<java class=\"java.beans.XMLDecoder\">\n"
				+ " <object class=\"jp.brisalor.cam.config.ApplicationConfig\">\n");
		b.append("  <void property=\"logDir\"><string>").append(new File(dir, "logs").getPath()).append("</string></void>\n");
		for (int i = 0; i < properties.length; i += 2)
			b.append("  <void property=\"").append(properties[i]).append("\"><string>").append(properties[i + 1]).append("</string></void>\n");
		Files.writeString(config.toPath(), b.append(" </object>\n</java>\n"));
		return dir;
	}

	/** The value of the object's own (maybe private) field. */
	public static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Opens the dialog of a menu item and returns it once it shows. */
	public static <T extends Window> T open(String id, Class<T> type) throws Exception {
		SwingUtilities.invokeLater(menuItem(id)::doClick);
		waitFor(() -> showing(type) != null, 10000);
		Thread.sleep(300);
		return showing(type);
	}

	/** The showing window of this type (the last one opened), or null. */
	public static <T extends Window> T showing(Class<T> type) {
		T found = null;
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing()) found = type.cast(w);
		return found;
	}

	/** Clicks (on the event thread, without waiting) the button in c whose text starts with text. */
	public static void press(Container c, String text) {
		AbstractButton b = find(c, AbstractButton.class, x -> x.getText() != null && x.getText().startsWith(text));
		if (b == null) throw new IllegalStateException("no button " + text + " in " + c);
		SwingUtilities.invokeLater(b::doClick);
	}

	/** The showing option pane dialog whose message or text contains text (any, if null), or null. */
	public static Dialog pane(String text) {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof Dialog) || !w.isShowing()) continue;
			javax.swing.JOptionPane p = find(w, javax.swing.JOptionPane.class, x -> true);
			if (p != null && (text == null || String.valueOf(p.getMessage()).contains(text)
					|| find(p, javax.swing.JLabel.class, l -> String.valueOf(l.getText()).contains(text)) != null
					|| find(p, javax.swing.text.JTextComponent.class, l -> l.getText().contains(text)) != null))
				return (Dialog) w;
		}
		return null;
	}

	/** Waits for the option pane saying text and presses its button. */
	public static void answer(String text, String button) throws Exception {
		waitFor(() -> pane(text) != null, 15000);
		Dialog d = pane(text);
		press(d, button);
		waitFor(() -> !d.isShowing(), 5000);
	}

	/** The menu item of the main menu bar (any depth) whose action has this actions.xml id. */
	public static javax.swing.JMenuItem menuItem(String id) {
		javax.swing.JMenuBar bar = Main.getInstance().getJJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			javax.swing.JMenuItem m = menuItem(bar.getMenu(i), id);
			if (m != null) return m;
		}
		throw new IllegalStateException("no menu item " + id);
	}

	static javax.swing.JMenuItem menuItem(javax.swing.JMenu menu, String id) {
		for (Component c : menu.getMenuComponents()) {
			javax.swing.JMenuItem m = c instanceof javax.swing.JMenu ? menuItem((javax.swing.JMenu) c, id) : null;
			if (m != null) return m;
			if (c instanceof javax.swing.JMenuItem && ((javax.swing.JMenuItem) c).getAction() instanceof org.bushe.swing.action.BasicAction
					&& id.equals(((org.bushe.swing.action.BasicAction) ((javax.swing.JMenuItem) c).getAction()).getId()))
				return (javax.swing.JMenuItem) c;
		}
		return null;
	}

	/** Waits until the condition holds, answering dialogs meanwhile. */
	public static void waitFor(java.util.function.BooleanSupplier cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new IllegalStateException("timed out; windows: " + windows());
			Thread.sleep(200);
		}
	}
}
