/*
 * Turns bytes written by a Tail into filtered lines in the viewer's text area. After each write,
 * the buffered bytes are decoded with the charset and split on line breaks. Each line is tested
 * against the frame's current search text and checkboxes, and matching lines are appended, with
 * the caret scrolled to the end. The buffer is then reset. The write methods are synchronized, so
 * each write is processed as a unit.
 */
package jp.brisalor.cam.util.tail;

import app.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.swing.JTextArea;

public class JTextAreaOutputStream extends ByteArrayOutputStream {

	private IFrame iframe;

	private String charsetName;

	/**
	 * Regex for LF or CRLF: "a\r\nb\n" splits into "a" and "b", with trailing empty strings
	 * dropped by split.
	 */
	private String linesep = "\n|\r\n";

	private JTextArea jtextArea = null;

	private JTextAreaOutputStream _this;

	/**
	 * When false, empty lines are skipped.
	 */
	private boolean runUnix;

	public JTextAreaOutputStream(IFrame frame, String charsetName, boolean runUnix) {
		iframe = frame;
		jtextArea = frame.getFileViewTextArea();
		this._this = this;
		this.charsetName = charsetName;
		this.runUnix = runUnix;
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) {
		super.write(b, off, len);
		appendString();
	}

	@Override
	public synchronized void write(byte[] b) throws IOException {
		super.write(b);
		appendString();
	}

	@Override
	public synchronized void write(int b) {
		super.write(b);
		appendString();
	}

	private void appendString() {
		try {
			// Read on every write, so a changed filter applies to later output only.
			String serach = iframe.sTextComboBox.getText();
			String s = new String(this.toByteArray(), this.charsetName);
			// Each write is treated as complete: a partial last line is appended with its own
			// newline.
			String[] ss = s.split(this.linesep);
			for (int i = 0; i < ss.length; i++) {
				String append = null;
				String element = ss[i];
				if (!runUnix && "".equals(element)) {
					continue;
				}
				if (StringUtil.isExist(serach)) {
					// The case-insensitive box takes precedence. Regex mode wraps the text in
					// ".*", so "ERR" matches "x ERROR y". An invalid pattern throws, and the
					// exception is printed in the catch.
					if (iframe.upperOrLowerCaseCheckBox.isSelected()) {
						if (StringUtil.indexOfIgnoreCase(element, serach) != -1) {
							append = element;
						}
					} else if (iframe.regexCheckBox.isSelected()) {
						if (element.matches(".*" + serach + ".*")) {
							append = element;
						}
					} else {
						if (element.indexOf(serach) != -1) {
							append = element;
						}
					}
				} else {
					append = element;
				}
				if (append != null) {
					append = append + "\n";
					jtextArea.append(append);
					int length = jtextArea.getDocument().getLength();
					jtextArea.setCaretPosition(length);
                    // Pauses 10 ms per appended line, slowing the writing Tail thread.
                    Thread.sleep(10);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Resetting after every write, also a failed one, means each write's bytes are decoded
			// only once.
			_this.reset();
		}
	}
}
