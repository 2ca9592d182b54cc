package jp.brisalor.cam.ipmsg.camcommand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jp.brisalor.cam.TestLan;
import jp.brisalor.cam.TestLan.Peer;
import jp.brisalor.cam.TestPeer;
import jp.brisalor.cam.ui.swing.Main;

/**
 * The camcommands one launch sends the running client on the same PC: show the
 * window, and the shutdown request of a second client that finds port 2425 taken.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalCommandTest {
	static TestLan lan;
	static Peer a, b;

	@BeforeAll
	static void up() throws Exception {
		lan = new TestLan(2);
		a = lan.start(0, "usera");
		b = lan.start(1, "userb");
		a.ready();
		b.ready();
	}

	@AfterAll
	static void down() {
		if (lan != null) lan.close();
	}

	/** Peer step: closes the main window with its close button. */
	static String close() throws Exception {
		return TestPeer.edt(() -> {
			Main.getInstance().dispatchEvent(new WindowEvent(Main.getInstance(), WindowEvent.WINDOW_CLOSING));
			return "";
		});
	}

	/** Peer step: whether the main window is shown normally (not hidden, not iconified). */
	static String shown() throws Exception {
		return TestPeer.edt(() -> String.valueOf(Main.getInstance().isVisible() && Main.getInstance().getExtendedState() == JFrame.NORMAL));
	}

	@Test
	@Order(1)
	void secondLaunchShowsTheWindow() throws Exception {
		String shown = LocalCommandTest.class.getName() + "#shown";
		b.call(LocalCommandTest.class, "close");
		TestLan.until(b, s -> s.equals("false"), 10000, shown);
		lan.run(1, "userb", CmdShowWindow.class.getName() + "#requestShowWindow");
		TestLan.until(b, s -> s.equals("true"), 10000, shown);
	}

	@Test
	@Order(2)
	void secondClientAsksTheFirstToQuit() throws Exception {
		// in debug mode a client that finds the port taken sends CAMShutdown itself and retries
		Peer b2 = lan.start(1, "userb2", "cam.isDebugMode=true");
		assertTrue(b.waitExit(120000));
		b2.ready();
		TestLan.until(a, s -> s.contains(b2.id + "|userb2@Chat&Messenger|\n"), 30000, "users");
		assertEquals(0, b.process.exitValue());
	}
}
