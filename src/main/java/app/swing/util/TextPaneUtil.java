/*
 * Helpers that set up a JTextPane or other text component: HTML editor kits whose documents carry
 * a body font rule, undo and redo keys, changed Ctrl+H and Tab handling, fixed tab stops, HTML
 * export and case-insensitive search highlighting. Each method works only on the component or
 * string it is given and keeps no state of its own.
 */
package app.swing.util;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.undo.UndoManager;

/**
 * JTextPane / HTML 表示用のユーティリティ
 */
public class TextPaneUtil {

	/** body のフォントを指定した HTMLDocument を作る HTMLEditorKit */
	public static HTMLEditorKit getHTMLEditorKit(final String fontName, final int fontSize) {
		return new HTMLEditorKit() {
			public Document createDefaultDocument() {
				HTMLDocument doc = (HTMLDocument) super.createDefaultDocument();
				// The rule is added to each document the kit creates, so every new document starts
				// with it; for example ("Serif", 12) adds body { font-family: 'Serif'; font-size:
				// 12pt; }.
				doc.getStyleSheet().addRule("body { font-family: '" + fontName + "'; font-size: " + fontSize + "pt; }");
				return doc;
			}
		};
	}

	public static HTMLDocument getHTMLDocument(String fontName, int fontSize) {
		return (HTMLDocument) getHTMLEditorKit(fontName, fontSize).createDefaultDocument();
	}

	/** 元に戻す(Ctrl+Z)/やり直し(Ctrl+Y) を設定し、その UndoManager を返す */
	public static UndoManager setUndo(JTextComponent comp) {
		final UndoManager undoManager = new UndoManager();
		// Only edits to the document set at the time of this call are recorded; a document set on
		// the component later is not tracked.
		comp.getDocument().addUndoableEditListener(undoManager);
		comp.getActionMap().put("Undo", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The canUndo check keeps an empty history from throwing CannotUndoException;
				// canRedo does the same for redo.
				if (undoManager.canUndo()) undoManager.undo();
			}
		});
		comp.getActionMap().put("Redo", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (undoManager.canRedo()) undoManager.redo();
			}
		});
		// These bindings go into the focused-component input map, so the keys work only while this
		// component has focus.
		comp.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "Undo");
		comp.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "Redo");
		return undoManager;
	}

	/** Ctrl+H（既定では一文字削除）を無効にする */
	public static void removeCtrl_HKey(JTextPane pane) {
		// Ctrl+H now looks up the action key "none" instead of the default delete action, so it no
		// longer deletes a character.
		pane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK), "none");
	}

	/** Tab キーでタブ文字を入力せず、フォーカス移動にする */
	public static void removeTabKey(JTextPane pane) {
		Set<KeyStroke> forward = new HashSet<KeyStroke>();
		forward.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
		// Focus traversal takes Tab and Shift+Tab before the key bindings see them, so no tab
		// character is typed.
		pane.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forward);
		Set<KeyStroke> backward = new HashSet<KeyStroke>();
		backward.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK));
		pane.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, backward);
	}

	/** タブ幅を半角 4 文字分にする */
	public static void setTabSize(JTextPane pane) {
		// The width comes from the current font, so call this after setting the font; a 7-pixel
		// space gives stops at 28, 56 and so on up to 1400.
		int width = pane.getFontMetrics(pane.getFont()).charWidth(' ') * 4;
		TabStop[] stops = new TabStop[50];
		for (int i = 0; i < stops.length; i++) {
			stops[i] = new TabStop(width * (i + 1));
		}
		StyleConstants.setTabSet(pane.getStyle(StyleContext.DEFAULT_STYLE), new TabSet(stops));
	}

	/** タブを HTML の空白 4 つに置き換える */
	public static String convTabToSpace(String s) {
		return s == null ? null : s.replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
	}

	/** ペインの書式付き内容を HTML 文字列（改行は CRLF）にする */
	public static String convHTMLTag(JTextPane pane) throws IOException, BadLocationException {
		Document doc = pane.getDocument();
		StringWriter writer = new StringWriter();
		new HTMLEditorKit().write(writer, doc, 0, doc.getLength());
		// Both LF and CRLF endings become CRLF, so existing CRLF pairs are not doubled.
		return writer.toString().replaceAll("\r?\n", "\r\n");
	}

	/** word の出現箇所すべてを黄色で強調表示する（大文字小文字は区別しない） */
	public static void setHighlight(JTextPane pane, String word) {
		pane.getHighlighter().removeAllHighlights();
		// A null or empty word only clears the earlier highlights.
		if (word == null || word.length() == 0) return;
		try {
			Document doc = pane.getDocument();
			String text = doc.getText(0, doc.getLength()).toLowerCase();
			String key = word.toLowerCase();
			DefaultHighlighter.DefaultHighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(Color.YELLOW);
			// The search resumes after the end of each match, so matches do not overlap; "aa" in
			// "aaa" marks only the first two characters.
			for (int pos = text.indexOf(key); pos >= 0; pos = text.indexOf(key, pos + key.length())) {
				pane.getHighlighter().addHighlight(pos, pos + key.length(), painter);
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
}
