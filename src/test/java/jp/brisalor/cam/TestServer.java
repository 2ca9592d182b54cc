package jp.brisalor.cam;

import jp.brisalor.cam.boot.Service;
import jp.brisalor.cam.ui.swing.Main;

/**
 * Starts the server (boot.Service with cam.isServer=true) in this JVM as its start does: its
 * workspace is the working directory, its trial file goes under user.home/.germac. Used by
 * {@link TestPeer} for a {@link TestLan} host started with the argument cam.isServer=true.
 */
public final class TestServer {

	public static Main start(String... args) throws Exception {
		Thread boot = new Thread(() -> Service.main(args), "boot");
		boot.start();
		long end = System.currentTimeMillis() + 120000;
		while (boot.isAlive() && System.currentTimeMillis() < end) {
			TestClient.answerDialogs();
			boot.join(300);
		}
		if (boot.isAlive() || Main.getInstance() == null) throw new IllegalStateException("the server did not start: " + TestClient.windows());
		return Main.getInstance();
	}
}
