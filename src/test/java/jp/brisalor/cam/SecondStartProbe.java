package jp.brisalor.cam;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import jp.brisalor.cam.boot.Bootstrap;

/**
 * A second start of the client in its own JVM (run by TrayExitTest). It prints what the start
 * error dialog says and offers, then presses こちらを終了, which ends this JVM through the
 * program's own code.
 */
public class SecondStartProbe {

	public static void main(String[] args) throws Exception {
		Thread watch = new Thread(() -> {
			try {
				while (true) {
					for (Window w : Window.getWindows()) {
						if (w instanceof Dialog && w.isShowing() && w.getClass().getSimpleName().equals("StartErrorDialog")) {
							Thread.sleep(500);
							System.out.println("TITLE " + ((Dialog) w).getTitle());
							System.out.println("TEXT " + TestClient.find(w, JTextArea.class, x -> true).getText().replace('\n', ' '));
							StringBuilder b = new StringBuilder();
							TestClient.find(w, AbstractButton.class, x -> {
								b.append('[').append(x.getText()).append(']');
								return false;
							});
							System.out.println("BUTTONS " + b);
							System.out.flush();
							AbstractButton exit = TestClient.find(w, AbstractButton.class, x -> "こちらを終了".equals(x.getText()));
							SwingUtilities.invokeLater(exit::doClick);
							return;
						}
					}
					Thread.sleep(200);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "watch");
		watch.setDaemon(true);
		watch.start();
		Bootstrap.main(args);
	}
}
