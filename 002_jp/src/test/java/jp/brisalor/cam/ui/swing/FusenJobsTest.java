package jp.brisalor.cam.ui.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.*;

import org.junit.jupiter.api.*;

import jp.brisalor.cam.TestClient;

class FusenJobsTest {
	static Main main;

	@BeforeAll
	static void start() throws Exception {
		main = TestClient.start();
	}

	static JMenuItem menuItem(String menu, String item) {
		JMenuBar bar = main.getJJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenu m = bar.getMenu(i);
			if (!m.getText().equals(menu)) continue;
			for (int j = 0; j < m.getItemCount(); j++) {
				JMenuItem it = m.getItem(j);
				if (it != null && item.equals(it.getText())) return it;
			}
		}
		throw new AssertionError(menu + " > " + item);
	}

	static <T extends Component> T showing(Class<T> type, java.util.function.Predicate<T> p) {
		for (Window w : Window.getWindows()) {
			if (!w.isShowing()) continue;
			if (type.isInstance(w) && p.test(type.cast(w))) return type.cast(w);
			T t = TestClient.find(w, type, x -> x.isShowing() && p.test(x));
			if (t != null) return t;
		}
		return null;
	}

	static <T extends Component> T waitShowing(Class<T> type, java.util.function.Predicate<T> p) throws Exception {
		TestClient.waitFor(() -> showing(type, p) != null, 10000);
		return showing(type, p);
	}

	Fusen newNote(String text) throws Exception {
		int before = Fusen.fusenMap.size();
		JMenuItem it = menuItem("ファイル(F)", "付箋の作成");
		SwingUtilities.invokeLater(it::doClick);
		Fusen.FusenInputArea area = waitShowing(Fusen.FusenInputArea.class, x -> true);
		Window frame = SwingUtilities.getWindowAncestor(area);
		SwingUtilities.invokeAndWait(() -> {
			area.getJTextArea().setText(text);
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		});
		TestClient.waitFor(() -> Fusen.fusenMap.size() == before + 1, 5000);
		for (Fusen f : Fusen.fusenMap.values())
			if (text.equals(f.getMemoBean().getInnerMsg().getMessage())) return f;
		throw new AssertionError("no note " + text);
	}

	void popup(Fusen f, String item) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JTextPane p = f.getJTextPane();
			p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON3));
		});
		JMenuItem mi = waitShowing(JMenuItem.class, x -> item.equals(x.getText()));
		SwingUtilities.invokeLater(mi::doClick);
	}

	@Test
	void createNote() throws Exception {
		Fusen f = newNote("買い物\n牛乳");
		Thread.sleep(500);
		System.out.println(f.isShowing() + " " + f.getJTextPane().getText() + " " + f.getLocationOnScreen());
		System.out.println(new String(Files.readAllBytes(new File(TestClient.home, "ChatAndMessenger/config/MemoList.xml").toPath())));
		popup(f, "背景色の設定");
		Thread.sleep(1500);
		System.out.println(TestClient.windows());
		JColorChooser cc = waitShowing(JColorChooser.class, x -> true);
		SwingUtilities.invokeAndWait(() -> cc.setColor(new Color(120, 200, 120)));
		JButton ok = showing(JButton.class, x -> "OK".equals(x.getText()));
		System.out.println(ok);
		SwingUtilities.invokeAndWait(ok::doClick);
		Thread.sleep(500);
		Point p = f.getLocationOnScreen();
		Robot r = new Robot();
		System.out.println(f.getMemoBean().getBackgroundColor() + " pixel " + r.getPixelColor(p.x + 50, p.y + 30));
		System.out.println(main.getBounds());
		popup(f, "全付箋を背面に移動");
		Thread.sleep(800);
		System.out.println("back pixel " + r.getPixelColor(p.x + 50, p.y + 30));
		JMenuItem it = menuItem("表示(V)", "付箋を全て手前に表示");
		SwingUtilities.invokeLater(it::doClick);
		Thread.sleep(800);
		System.out.println("front pixel " + r.getPixelColor(p.x + 50, p.y + 30));
	}
}
