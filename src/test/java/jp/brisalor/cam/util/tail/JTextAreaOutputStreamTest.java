package jp.brisalor.cam.util.tail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The tail view's stream decodes each write once and shows the lines that pass the filter. */
class JTextAreaOutputStreamTest {

	@Test
	void aWriteThatFailsIsNotShownAgainLater() throws Exception {
		IFrame frame = new IFrame();
		frame.sTextComboBox = new JTextField("[");
		frame.upperOrLowerCaseCheckBox = new JCheckBox();
		frame.regexCheckBox = new JCheckBox("", true);
		JTextAreaOutputStream out = new JTextAreaOutputStream(frame, "MS932", false);
		out.write("old\n".getBytes("MS932")); // "[" is no valid pattern
		frame.sTextComboBox.setText("");
		out.write("new\n".getBytes("MS932"));
		String text = frame.getFileViewTextArea().getText();
		assertTrue(text.endsWith("new\n"), text);
		assertFalse(text.contains("old"), text);
	}
}
