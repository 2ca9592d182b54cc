package jp.brisalor.cam.jmf.rtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.media.PackageManager;
import javax.swing.AbstractButton;

import net.sf.fmj.media.renderer.video.JVideoComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.brisalor.cam.TestClient;
import jp.brisalor.cam.TestLan;
import jp.brisalor.cam.TestLan.Peer;
import jp.brisalor.cam.TestPeer;
import jp.brisalor.cam.ipmsg.UserManager;

/**
 * Calls between clients of the test LAN, on the device stand-in (PulseAudio's null sink and source, the
 * screen of the display): the ring dialog with its tone, the call windows, RTP packets counted on
 * both sides, and the end of the call.
 */
class CallTest {
	static TestLan lan;
	static Peer a, b, c;

	@BeforeAll
	static void up() throws Exception {
		lan = new TestLan(3);
		// each program starts in its workspace with sys copied into it (the ring tone is sys/sound/phone.wav)
		for (String login : new String[] { "alice", "bob", "carol" }) {
			File sound = new File(lan.dir(login), "work/sys/sound");
			sound.mkdirs();
			Files.copy(new File(System.getProperty("basedir"), "src/main/dist/sys/sound/phone.wav").toPath(), new File(sound, "phone.wav").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		a = lan.start(0, "alice");
		b = lan.start(1, "bob");
		c = lan.start(2, "carol");
		for (Peer p : new Peer[] { a, b, c }) p.ready();
		TestLan.until(a, s -> s.contains(b.id + "|") && s.contains(c.id + "|"), 20000, "users");
	}

	@AfterAll
	static void down() {
		if (lan != null) lan.close();
	}

	/** Each call is over on every client before the next one. */
	@AfterEach
	void idle() throws Exception {
		for (Peer p : new Peer[] { a, b, c }) TestLan.until(p, "false"::equals, 60000, CallTest.class.getName() + "#calling");
	}

	@Test
	void phoneCallConnectsAndEndsOnBothSides() throws Exception {
		ring("Telephone", "音声通話", b);
		b.call("press", "応答する");
		flows("audio", a, b);
		// each side's call window shows the peer's tile
		for (Peer p : new Peer[] { a, b }) TestLan.until(p, s -> s.contains("と通話中"), 20000, CallTest.class.getName() + "#frames");
		a.call("press", "通話を終了");
		TestLan.until(b, s -> s.contains("alice さんが通話を終了しました。"), 20000, "dialogs");
		b.call("press", "OK", "通話を終了しました");
		b.call("press", "通話を終了");
	}

	@Test
	void callToABusyUserLeavesItsCallAlone() throws Exception {
		ring("Telephone", "音声通話", b);
		b.call("press", "応答する");
		flows("audio", a, b);
		// carol calls bob during the call: she is told he is busy, and bob's call keeps its peer
		c.call("select", b.id);
		c.call("action", "Telephone");
		TestLan.until(c, s -> s.contains("を行いますか"), 40000, "dialogs");
		c.call("press", "はい", "を行いますか");
		TestLan.until(c, s -> s.contains("bob は只今通話中です"), 40000, "dialogs");
		c.call("press", "OK", "只今通話中です");
		assertTrue(b.call(CallTest.class, "frames").contains("と通話中"));
		a.call("press", "通話を終了");
		TestLan.until(b, s -> s.contains("alice さんが通話を終了しました。"), 20000, "dialogs");
		b.call("press", "OK", "通話を終了しました");
		b.call("press", "通話を終了");
	}

	@Test
	void videoCallWithoutCameraConnectsTheSound() throws Exception {
		ring("Videophone", "テレビ通話", b);
		b.call("press", "応答する");
		flows("audio", a, b);
		// the caller reports the camera it cannot open
		TestLan.until(a, s -> s.contains("接続に失敗しました。再実行してください。"), 20000, "dialogs");
		a.call("press", "OK", "接続に失敗しました");
		b.call("press", "通話を終了");
		TestLan.until(a, s -> s.contains("bob さんが通話を終了しました。"), 20000, "dialogs");
		a.call("press", "OK", "通話を終了しました");
		a.call("press", "通話を終了");
	}

	@Test
	void audioConferenceConnectsAllThree() throws Exception {
		// a conference takes members who publish their calls: bob and carol do so in the device dialog
		for (Peer p : new Peer[] { b, c }) {
			p.call("action", "PhoneConfigDialog");
			p.call("press", "音声通話が利用できることを公開");
			p.call("press", "設定を保存");
			p.call("press", "終了", "音声通話が利用できることを公開");
			TestLan.until(a, "1"::equals, 20000, CallTest.class.getName() + "#phone", p.id);
		}
		ring("AudioConference", "音声通話", b, c);
		b.call("press", "応答する");
		c.call("press", "応答する");
		flows("audio", a, b, c);
		// alice hangs up, then bob: each member who stays is told
		a.call("press", "通話を終了");
		TestLan.until(b, s -> s.contains("alice さんが通話を終了しました。"), 20000, "dialogs");
		b.call("press", "OK", "通話を終了しました");
		b.call("press", "通話を終了");
		TestLan.until(c, s -> s.contains("alice さんが通話を終了しました。") && s.contains("bob さんが通話を終了しました。"), 20000, "dialogs");
		c.call("press", "OK", "alice さんが");
		c.call("press", "OK", "bob さんが");
		c.call("press", "通話を終了");
	}

	@Test
	void remoteDesktopRequestStreamsTheDesktop() throws Exception {
		a.call(CallTest.class, "callRemoteDesktop", b.id);
		TestLan.until(b, s -> s.contains("から 音声通話 です"), 40000, "dialogs");
		b.call("press", "応答する");
		TestLan.until(b, "true"::equals, 30000, CallTest.class.getName() + "#remoteControl");
		TestLan.until(a, s -> !s.startsWith("0/"), 30000, CallTest.class.getName() + "#packets", "desktop");
		// the frames rebuilt from the JPEG/RTP packets show bob's screen in alice's call window
		TestLan.until(a, s -> s.startsWith("320x240/") && !s.endsWith("/1"), 30000, CallTest.class.getName() + "#desktopPicture");
		a.call("press", "通話を終了");
	}

	@Test
	void rejectedCallEndsWithTheRefusal() throws Exception {
		ring("Telephone", "音声通話", b);
		b.call("press", "拒否する");
		TestLan.until(a, s -> s.contains("bob は通話を拒否しました。"), 30000, "dialogs");
		a.call("press", "OK", "通話を拒否しました");
		assertEquals("0/0", b.call(CallTest.class, "packets", "audio"));
	}

	@Test
	void unansweredCallEndsWithNoAnswer() throws Exception {
		ring("Telephone", "音声通話", b);
		TestLan.until(a, s -> s.contains("bob は応答しませんでした。"), 150000, "dialogs");
		a.call("press", "OK", "応答しませんでした");
		assertFalse(b.call("dialogs").contains("から 音声通話 です"));
	}

	@Test
	void deviceTestWithoutAPlayerCanBeRetried() throws Exception {
		b.call("action", "PhoneConfigDialog");
		b.call(CallTest.class, "noPlayers", "true");
		b.call("press", "マイクのテスト");
		TestLan.until(b, s -> s.contains("予期せぬエラーが発生しました"), 20000, "dialogs");
		b.call(CallTest.class, "noPlayers", "false");
		b.call("press", "閉じる", "予期せぬエラー");
		// the test buttons are back, and the retried test plays until stopped
		b.call("press", "マイクのテスト");
		b.call("press", "停止");
		b.call("press", "終了", "マイクのテスト");
	}

	@Test
	void closingTheDeviceDialogDuringATestFreesTheMicrophone() throws Exception {
		b.call("action", "PhoneConfigDialog");
		b.call(CallTest.class, "testAndClose");
		TestLan.until(b, "false"::equals, 30000, CallTest.class.getName() + "#testing");
		assertEquals("false", b.call(CallTest.class, "capturing"));
	}

	/** A calls the callees by the action (with its confirmation); each rings with the tone. */
	static void ring(String action, String kind, Peer... callees) throws Exception {
		String[] ids = Arrays.stream(callees).map(p -> p.id).toArray(String[]::new);
		a.call("select", ids);
		a.call("action", action);
		TestLan.until(a, s -> s.contains("を行いますか"), 40000, "dialogs");
		a.call("press", "はい", "を行いますか");
		for (Peer p : callees) {
			TestLan.until(p, s -> s.contains("alice から " + kind + " です。"), 40000, "dialogs");
			TestLan.until(p, "true"::equals, 10000, CallTest.class.getName() + "#ringing");
		}
	}

	/** RTP packets arrive at and leave each peer. */
	static void flows(String media, Peer... peers) throws Exception {
		for (Peer p : peers)
			TestLan.until(p, s -> !s.startsWith("0/") && !s.endsWith("/0"), 40000, CallTest.class.getName() + "#packets", media);
	}

	// ---- steps run in the peer ----

	/** RTP packets received/sent by the call's audio or desktop stream ("0/0" without a call). */
	static String packets(String media) {
		RTPController c = DesktopPlayerMgr.controller;
		MediaConnector m = c == null ? null : "desktop".equals(media) ? c.desktopConnector : c.audioConnector;
		if (m == null) return "0/0";
		long in = m.rcvMgr == null ? 0 : m.rcvMgr.getGlobalReceptionStats().getPacketsRecd();
		long out = m.transMgr == null ? 0 : m.transMgr.getGlobalTransmissionStats().getRTPSent();
		return in + "/" + out;
	}

	/** What the user publishes of calls ("0" nothing, "1" audio). */
	static String phone(String id) {
		return UserManager.get(id).getAvailablePhone();
	}

	static String calling() {
		return String.valueOf(DesktopPlayerMgr.isCallingNow);
	}

	/** The ring tone is playing. */
	static String ringing() throws Exception {
		java.lang.reflect.Field f = PhoneSound.class.getDeclaredField("clip");
		f.setAccessible(true);
		javax.sound.sampled.Clip clip = (javax.sound.sampled.Clip) f.get(null);
		return String.valueOf(clip != null && clip.isRunning());
	}

	/** Titles of the user frames the call window shows with a size. */
	static String frames() throws Exception {
		RTPController c = DesktopPlayerMgr.controller;
		StringBuilder b = new StringBuilder();
		if (c != null) for (UserFrame u : c.callIDs.values()) if (u.isShowing() && u.getWidth() > 0 && u.getHeight() > 0) b.append(u.getTitle()).append('\n');
		return b.toString();
	}

	/** Size of the last frame the shared desktop's view shows and its number of colours ("" before one). */
	static String desktopPicture() throws Exception {
		return TestPeer.edt(() -> {
			for (UserFrame u : DesktopPlayerMgr.controller.callIDs.values()) {
				BufferedImage img = u.desktopPanel == null ? null : (BufferedImage) ((JVideoComponent) u.desktopPanel).getImage();
				if (img == null) continue;
				Set<Integer> colours = new HashSet<>();
				for (int rgb : img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth())) colours.add(rgb);
				return img.getWidth() + "x" + img.getHeight() + "/" + colours.size();
			}
			return "";
		});
	}

	/** The request a newer client sends for remote desktop, placed through the program's own call. */
	static String callRemoteDesktop(String id) throws Exception {
		return TestPeer.edt(() -> {
			Call.call(Arrays.asList(UserManager.get(id)), Call.CommandRemoteDesktop, false, true);
			return "";
		});
	}

	static Vector<?> contentPrefixes;

	/** Takes JMF's player packages away ("true"), so no player exists for any device, or gives them back. */
	static String noPlayers(String none) {
		if (Boolean.parseBoolean(none)) {
			contentPrefixes = PackageManager.getContentPrefixList();
			PackageManager.setContentPrefixList(new Vector<String>());
		} else PackageManager.setContentPrefixList(contentPrefixes);
		return "";
	}

	/** Starts the microphone test and closes the device dialog at once, while the test player is realized. */
	static String testAndClose() throws Exception {
		return TestPeer.edt(() -> {
			Window w = TestPeer.windows("マイクのテスト").get(0);
			TestClient.find(w, AbstractButton.class, x -> "マイクのテスト".equals(x.getText())).doClick();
			w.dispose();
			return "";
		});
	}

	/** The device dialog's test is still opening its player. */
	static String testing() {
		return String.valueOf(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getSimpleName().equals("SaveAndShow")));
	}

	/** PulseAudio records for this client. */
	static String capturing() throws Exception {
		Process p = new ProcessBuilder("pactl", "list", "source-outputs").redirectErrorStream(true).start();
		String s = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return String.valueOf(s.contains("application.process.id = \"" + ProcessHandle.current().pid() + "\""));
	}

	/** The callee took remote control (its control socket is open). */
	static String remoteControl() throws Exception {
		java.lang.reflect.Field f = RTPController.class.getDeclaredField("remoteControlSocket");
		f.setAccessible(true);
		return String.valueOf(DesktopPlayerMgr.controller != null && f.get(DesktopPlayerMgr.controller) != null);
	}
}
