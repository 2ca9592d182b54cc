package jp.brisalor.cam.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import app.util.DateCalculate;
import app.util.DateUtil;
import jp.brisalor.cam.TestLan;
import jp.brisalor.cam.TestLan.Peer;

/** An unlicensed server whose 60-day trial began 61 days ago stops itself. */
class ServerTrialTest {

	@Test
	void serverStopsWhenItsTrialHasEnded() throws Exception {
		try (TestLan lan = new TestLan(2)) {
			Peer a = lan.start(0, "usera").ready();
			File germac = new File(lan.dir("server"), "home/.germac");
			germac.mkdirs();
			Files.writeString(new File(germac, "st.dat").toPath(), DateUtil.toStringDate(DateCalculate.addDate(-61), "yyyy/MM/dd"));
			Peer s = lan.start(1, "server", "cam.isServer=true");
			TestLan.until(a, u -> u.contains(s.id + "|CAMServer|"), 60000, "users");
			// 20 s after the check it leaves the LAN (and a minute later ends)
			TestLan.until(a, u -> !u.contains(s.id + "|CAMServer|\n"), 60000, "users");
			File log = new File(lan.dir("server"), "work/sys/logs/" + DateUtil.getStrToday("yyyyMM") + ".log");
			assertTrue(Files.readString(log.toPath()).contains("お試し期間が終了しました。"));
		}
	}
}
