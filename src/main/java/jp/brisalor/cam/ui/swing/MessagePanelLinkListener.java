/*
 * Turns hyperlink events from a text pane into hover, exit and click callbacks. Each callback
 * carries the message found by the link description, a link ID and the link's position. Hover is
 * scheduled with a delay argument of 600 and fires only if the pointer has barely moved. Exit and
 * click cancel the pending hover task kept in a shared field. The three callbacks are empty, so
 * subclasses override them.
 */
package jp.brisalor.cam.ui.swing;

import app.common.ErrorHandler;
import app.util.IOUtil;
import app.util.RunLaterExec;
import app.util.RunLaterThread;
import app.util.RuntimeUtils;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;

import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

import jp.brisalor.cam.config.MessageList;
import jp.brisalor.cam.ipmsg.Message;

public class MessagePanelLinkListener implements HyperlinkListener {
	/**
	 * Last hover task returned by the scheduler, kept so exit or click can cancel it; a null
	 * return leaves the previous task in place.
	 */
	RunLaterThread runLaterThread;

	@Override
	public void hyperlinkUpdate(final HyperlinkEvent e) {
		try {
			if (e.getEventType().equals(HyperlinkEvent.EventType.ENTERED)) {
				final PointerInfo info = MouseInfo.getPointerInfo();
				if (info == null) {
					// headless
					return;
				}
				final Point point = info.getLocation();
				// The key joins a fixed prefix with the link description, so enters on the same
				// link share one key.
				RunLaterThread ret = RuntimeUtils.updateUIMerge("hyperlinkEnterd" + e.getDescription(), new RunLaterExec() {
					@Override
					public void execue() throws Throwable {
						if (MouseInfo.getPointerInfo() == null) {
							//headless
							return;
						}
						final Point point2 = MouseInfo.getPointerInfo().getLocation();
						// 移動していないかチェック
						if (Math.abs(point.x + point.y - point2.x - point2.y) < 20) {
							hyperlinkEnterd(getMessage(e), getLinkID(e), getPoint(e));
						}
					}
				}, 600);
				if (ret != null) {
					runLaterThread = ret;
				}
				return;
			} else if (e.getEventType().equals(HyperlinkEvent.EventType.EXITED)) {
				if (runLaterThread != null) {
					runLaterThread.cancel();
				}
				hyperlinkExited();
			} else if (!e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
				return;
			} else {
				if (runLaterThread != null) {
					runLaterThread.cancel();
				}
				hyperlinkClicked(e, getMessage(e), getLinkID(e), getPoint(e));
			}
		} catch (Throwable ex) {
			// Any failure, including BadLocationException from getPoint, goes to ErrorHandler
			// instead of propagating to Swing.
			ErrorHandler.dispose(ex);
		}
	}

	public void hyperlinkEnterd(Message enterdMessage, String linkID, final Point point) {

	}

	public void hyperlinkExited() {

	}

	public void hyperlinkClicked(final HyperlinkEvent e, Message enterdMessage, String linkID, Point point) {

	}

	/*
	 * メッセージIDからメッセージを取得する
	 */
	private Message getMessage(HyperlinkEvent e) {
		final String id = e.getDescription();
		return MessageList.getMessage(id);
	}

	/*
	 * リンクの在る座標を取得する
	 */
	private Point getPoint(HyperlinkEvent e) throws BadLocationException {
		final Element el = e.getSourceElement();
		final int off = el.getStartOffset();
		// Casts the event source to JTextPane; the point is relative to that pane, not the screen.
		final Rectangle r = ((JTextPane) e.getSource()).modelToView(off);
		final Point p = r.getLocation();
		return p;
	}

	/*
	 * リンクIDを取得する(<a>)のsrc要素を抜き出し、それがファイル名の場合はファイル名だけを抽出する。
	 */
	private String getLinkID(HyperlinkEvent e) {
		final Element el = e.getSourceElement();
		final AttributeSet set = el.getAttributes();
		String linkID = (String) set.getAttribute(HTML.Attribute.SRC);
		// A link without a SRC attribute yields an empty ID.
		if (linkID == null) {
			return ""; //$NON-NLS-1$
		}
		if (linkID.startsWith("MSGID_")) { //$NON-NLS-1$
			return linkID; // 添付ファイルでない
		}
		// Any other SRC is treated as a file path and reduced to its file name.
		linkID = IOUtil.getFileName(linkID);
		return linkID;
	}

}
