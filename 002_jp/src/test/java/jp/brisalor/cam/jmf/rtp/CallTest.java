package jp.brisalor.cam.jmf.rtp;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.brisalor.cam.TestLan;
import jp.brisalor.cam.TestLan.Peer;

/**
 * Job 44 between two clients. Here libjitsi offers only its silence capture device, whose sound
 * FMJ cannot encode to the call's DVI/RTP format: the call ends, before anything is sent to B,
 * in the microphone error the program itself reports, and it opens the headset/camera settings.
 */
class CallTest {
	static TestLan lan;
	static Peer a, b;

	@BeforeAll
	static void up() throws Exception {
		lan = new TestLan(2);
		a = lan.start(0, "usera");
		b = lan.start(1, "userb");
		a.ready();
		b.ready();
		TestLan.until(a, s -> s.contains(b.id + "|userb@Chat&Messenger|\n"), 20000, "users");
	}

	@AfterAll
	static void down() {
		if (lan != null) lan.close();
	}

	@Test
	void callWithoutUsableMicrophoneEndsInTheDeviceError() throws Exception {
		a.call("select", b.id);
		a.call("action", "Telephone");
		TestLan.until(a, s -> s.contains("マイクの接続に失敗しました"), 40000, "dialogs");
		a.call("press", "OK", "マイクの接続に失敗しました");
		TestLan.until(a, s -> s.contains("ヘッドセット"), 20000, "dialogs");
		assertFalse(b.call("dialogs").contains("を行いますか"));
	}
}
