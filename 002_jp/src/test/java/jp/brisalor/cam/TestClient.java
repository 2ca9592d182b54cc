package jp.brisalor.cam;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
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
		File base = new File(System.getProperty("user.home"));
		base.mkdirs();
		home = Files.createTempDirectory(base.toPath(), "home").toFile();
		System.setProperty("user.home", home.getPath());
		System.setProperty("user.language", "ja");
		Thread boot = new Thread(() -> Bootstrap.main(args), "boot");
		boot.start();
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			answerDialogs();
			Main main = Main.getInstance();
			if (!boot.isAlive() && main != null && main.isShowing() && !modalShowing()) {
				Thread.sleep(1500);
				if (!modalShowing()) return main;
			}
			Thread.sleep(300);
		}
		throw new IllegalStateException("the client did not start: " + windows());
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
