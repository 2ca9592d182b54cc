/*
 * Extends the Swing HTML editor kit so new documents get a body style built from the given font
 * name and size, and so a document can be written out with message blocks from other days left
 * out. writeWithFilter stores a day string in a field and runs the inherited stream write, which
 * reaches the Writer-based write below; it clears the field afterward. That write builds an
 * HTMLWriter whose range check reads the day: it asks ignoreBlock about divs whose id starts with
 * OUTER_ and skips LOG_HISTORY divs. Because the day is held in shared instance state, filtered
 * writes on one kit should not overlap.
 */
package jp.brisalor.cam.ui.swing;

import app.common.ErrorHandler;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.EmptyStackException;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLWriter;
import javax.swing.text.html.StyleSheet;

import jp.brisalor.cam.ipmsg.MessageUtil;
import jp.brisalor.cam.monitor.UpdateMonitor;

public final class CAMHTMLEditorKit extends HTMLEditorKit {
	private static HTMLFactory factory = null;
	/**
	 * Day a filtered write keeps, compared as a yyyyMMdd date string; when it is null or empty,
	 * inRange applies no filtering.
	 */
	private String writeFileterDay;
	private int fontSize;
	private String fontName;
	
	public CAMHTMLEditorKit(int fontSize, String fontName) {super();
		this.fontSize = fontSize;
		this.fontName = fontName;
	}
	@Override
	public Document createDefaultDocument() {
		try {
			StyleSheet ss = new StyleSheet();
			StyleSheet sheet2 = new StyleSheet();
			// For example, font name Dialog at size 12 gives body { font-family: Dialog;
			// font-size: 12pt;}.
			String s = "body  {"
					 + "  font-family: " + fontName + ";"
					 + "  font-size: "+ fontSize + "pt;"
					 +"}";
			sheet2.loadRules(new StringReader(s), null);
			ss.addStyleSheet(sheet2);
			HTMLDocument doc = new HTMLDocument(ss);

			doc.setParser(getParser());
			doc.setAsynchronousLoadPriority(4);
			doc.setTokenThreshold(100);
			return doc;

		} catch (IOException e) {}
		// Reached only when the rules fail to load; the returned document has no font style.
		return new HTMLDocument();
	}
	public void writeWithFilter(String writeFileterDay, FileOutputStream out, Document doc, int pos, int len) {
		this.writeFileterDay = writeFileterDay;
		try {
			write(out, doc, pos, len);
		} catch (Throwable e) {
			ErrorHandler.dispose(e);
		}
		// Reset even after a failure, since Throwable is caught above, so later plain writes run
		// unfiltered.
		this.writeFileterDay = null;
	}
			   
	public void write(Writer out, Document doc, int pos, int len) throws IOException, BadLocationException {
		 HTMLWriter w = new HTMLWriter(out, (HTMLDocument) doc, pos, len) {
			 // Keeps its last value across elements: once a LOG_HISTORY div sets it, every later
			 // element is skipped until the next in-range OUTER_ div sets it again.
			 boolean isFilter = false;
			 protected boolean inRange(Element next) {
				 boolean ret = super.inRange(next);
				 if (ret) {
					 if (!StringUtil.isExist(writeFileterDay)) return ret;

					 if (next.getName().equalsIgnoreCase(HTML.Tag.DIV.toString())) {
						 HTMLDocument.BlockElement element = (HTMLDocument.BlockElement)next;
						 String divID = (String)element.getAttribute(HTML.Attribute.ID);
						 // While a filter day is set, any div without an id is left out.
						 if (divID == null) return false;
						 if (divID.startsWith("OUTER_")) {
							 isFilter = ignoreBlock(element);
						 }
						 if (divID.startsWith("LOG_HISTORY")) {
							 isFilter = true;
						 }
					 }
					 if (isFilter) ret = false;
				 }
				 return ret;
			 }
			 @Override
			 protected void indent() throws IOException {
				 try {
					 super.indent();
				 } catch(Exception e) {
					 LoggerMan.getLogger().warning(e.toString());
				 }
			 }
		 };

		try {
			w.write();
		} catch (EmptyStackException es) {
			// An empty-stack error from the writer is only logged, not reported.
			LoggerMan.getLogger().warning(es.toString());
		} catch (Exception e) { 
			ErrorHandler.dispose(e, "HTMLWriter.write pos=" + pos + ", len=" + len + ", doc.getLength() " + doc.getLength());
			if (e instanceof IOException) {
				// An IOException also turns off the UpdateMonitor enable flag.
				UpdateMonitor.enableFlg = false;
			}
		}
	}
	/**
	 * Returns true when the block should be skipped. The message id is the div id without its
	 * OUTER_ prefix, so OUTER_abc gives abc.
	 */
	private boolean ignoreBlock(HTMLDocument.BlockElement element) {
		String divID = (String) element.getAttribute(HTML.Attribute.ID);
		if (!StringUtil.isExist(divID)) return false;
		if (!divID.startsWith("OUTER_")) return false;
		String msgId = StringUtil.replace(divID, "OUTER_", "");
		try {
			String importedDay = DateUtil.toStringDate(MessageUtil.getMessageDayFromID(msgId), "yyyyMMdd");
			if (LoggerMan.isConfigEnable()) {
			}
			boolean shouldWriteMsg = DateCalculate.isEqualDate(importedDay, writeFileterDay);
			if (!shouldWriteMsg) return true;

			// メッセージ部を含むブロックだった場合
			Element parentElement = element.getParentElement();
			// A block nested in a div must also have been imported on the filter day, so it is
			// kept only when both the message day and the imported day match.
			if (parentElement != null && parentElement.getName().equals("div")) {
				importedDay = DateUtil.toStringDate(MessageUtil.getImportedDay(msgId), "yyyyMMdd");
				shouldWriteMsg = DateCalculate.isEqualDate(importedDay, writeFileterDay);
			}
			if (!shouldWriteMsg) return true;
		} catch(StringIndexOutOfBoundsException e) {
			e.printStackTrace();
			// Any failure while reading dates from the id skips the block.
			return true;
		} catch(Throwable e) {
			ErrorHandler.dispose(e, "invlidMsgId " + msgId);
			return true;
		}
		return false;
	}
	@SuppressWarnings("unused")
	private boolean ignoreBlock2(HTMLDocument.BlockElement element) {
		String divID = (String) element.getAttribute(HTML.Attribute.ID);
		if (!StringUtil.isExist(divID)) return false;
		if (!divID.startsWith("OUTER_")) return false;
		String msgId = StringUtil.replace(divID, "OUTER_", "");
		try {
			String importedDay = DateUtil.toStringDate(MessageUtil.getImportedDay(msgId), "yyyyMMdd");
			// Checks only the imported day, by a day difference of zero, and an unexpected error
			// keeps the block instead of skipping it.
			int diff = DateCalculate.differenceDays(importedDay, writeFileterDay);
			boolean shouldWriteMsg = diff == 0;
			if (!shouldWriteMsg) return true;
		} catch(StringIndexOutOfBoundsException e) {
			e.printStackTrace();
			return true;
		} catch(Throwable e) {
			ErrorHandler.dispose(e, "invlidMsgId " + msgId);
			return false;
		}
		return false;
	}
}
