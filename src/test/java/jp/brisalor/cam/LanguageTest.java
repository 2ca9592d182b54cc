package jp.brisalor.cam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.util.DateUtil;
import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.ui.swing.dialog.AbsenceSettingDialog;

/**
 * A client started with cam.lang=en translates its Japanese texts through the translation
 * page; offline (see Offline) the translation fails and the original text is kept, as the code does.
 */
class LanguageTest {

	@BeforeAll
	static void start() throws Exception {
		Offline.install();
		File dir = TestClient.preparedHome("userName", "english");
		Files.writeString(new File(dir, "ChatAndMessenger/cam.ini").toPath(), "cam.lang=en\n");
		TestClient.start(dir);
		long end = System.currentTimeMillis() + 60000;
		while (!Startup.isStartingCompleted && System.currentTimeMillis() < end) {
			TestClient.answerDialogs();
			Thread.sleep(300);
		}
	}

	@Test
	void englishClientFallsBackToTheOriginalTextWhenTheTranslationCannotBeFetched() throws Exception {
		assertTrue(CAMString.isLangEn());
		assertEquals(Locale.ENGLISH.getLanguage(), DateUtil.defaultLocale.getLanguage());

		SwingUtilities.invokeLater(TestClient.menuItem("AbsenceSetting")::doClick);
		TestClient.waitFor(() -> TestClient.showing(AbsenceSettingDialog.class) != null, 30000);
		AbsenceSettingDialog d = TestClient.showing(AbsenceSettingDialog.class);
		// the dialog's texts went through the translation and came back unchanged
		assertTrue(CAMString.getCAMProperties().has("応答メッセージ："));
		assertEquals("応答メッセージ：", CAMString.get("応答メッセージ："));
		assertTrue(TestClient.find(d, javax.swing.JLabel.class, l -> "応答メッセージ：".equals(l.getText())) != null);
		// the only address asked for, if the web view could start at all, is the translation page
		assertTrue(Offline.calls.stream().allMatch(u -> u.getHost().endsWith(".example") || u.getHost().equals("translate.google.com")),
				String.valueOf(Offline.calls));
		TestClient.press(d, "閉じる");
	}
}
