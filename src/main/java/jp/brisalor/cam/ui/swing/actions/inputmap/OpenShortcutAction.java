/*
 * Keyboard-shortcut action that works on the active message tab: it opens each message shown with
 * a panel-open.png icon, then, for REPLY, QUOTATION and REPLY_QUOTATION, acts on the lowest reply
 * or quote icon in the pane. actionPerformed removes the tab's balloon, locks the panel, and runs
 * oepn followed by reply for those three modes. Both helpers walk the IMG leaves of the pane's
 * HTMLDocument, tell icons apart by the end of their SRC, and use TITLE as the key into
 * MessagePanel.msgIDs. Each match updates the shared static MessagePanel.linkedMessage, which the
 * other message actions read.
 */
package jp.brisalor.cam.ui.swing.actions.inputmap;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JScrollBar;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.common.LeafIterator;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/*
 * ショートカットにより、メッセージを開き、リプライ、引用のみ（引用ではないメッセージのみ）、
 * をおこなう
 */
public class OpenShortcutAction extends AbstractAction {

	/**
	 * Mode names are matched with equals against the constructor argument; any other name makes
	 * actionPerformed do nothing beyond removing the balloon.
	 */
	public static final String OPEN = "OPEN";
	public static final String REPLY = "REPLY";
	public static final String QUOTATION = "QUOTATION";
	public static final String REPLY_QUOTATION = "REPLY_QUOTATION";

	private String name;
	public OpenShortcutAction(String name){
		this.name = name;
	}

	public void actionPerformed(ActionEvent e) {
		try{
			MessagePanel panel = UIUtils.getActiveRightTabPane();
			BalloonView.removeBallon(panel.getName());
			// The lock covers oepn and the scheduling done in reply, but not the deferred icon
			// search, which runs later on the event thread outside the lock.
			synchronized(panel){
				//開く
				if( name.equals(OPEN) ){
					oepn( panel );
				}
				else if( name.equals(REPLY) ){
					oepn(panel);
					reply(panel,REPLY);
				}
				else if( name.equals(QUOTATION) ){
					oepn(panel);
					reply(panel,QUOTATION);
				}
				else if( name.equals(REPLY_QUOTATION) ){
					oepn(panel);
					reply(panel,REPLY_QUOTATION);
				}
			}


		} catch (Exception ex) {
			// Any failure in the lookup or the icon handling is only printed, and the shortcut
			// then has no visible effect.
			ex.printStackTrace();
		}
	}

	/**
	 * For each IMG whose SRC ends with panel-open.png, this looks up the message by TITLE, makes
	 * it linkedMessage, opens it and calls replaceNewIcon; after the loop linkedMessage is the
	 * last message opened.
	 */
	private void oepn(MessagePanel panel) throws BadLocationException, IOException{

		HTMLDocument hdoc = (HTMLDocument)panel.getJTextPane().getDocument();
		HTMLDocument.Iterator iterator = new LeafIterator(HTML.Tag.IMG, hdoc);
		while(iterator.isValid()){
			HTMLDocument.RunElement run = (HTMLDocument.RunElement)iterator.getAttributes();
			String att = (String)run.getAttribute(HTML.Attribute.SRC);
			String id = (String)run.getAttribute(HTML.Attribute.TITLE);
			if(att.endsWith("panel-open.png")){
				MessagePanel.linkedMessage = MessagePanel.msgIDs.get(id);
				panel.openIcon(run);
				panel.replaceNewIcon(MessagePanel.linkedMessage);
			}
			iterator.next();
		}
	}



	private void reply(MessagePanel panel,String name){
		//<TITLE>にmsgIDがセットされているのでそれをkeyにし、Messageを見つける。

		final JTextPane textPane = panel.getJTextPane();

		//自動的に一番下へ移動する。
		JScrollBar vBar = panel.getJScrollPane().getVerticalScrollBar();
		// Jumping to the bottom first keeps the icon chosen below, the lowest one in the document,
		// in view.
		vBar.setValue(vBar.getMaximum());

		SwingUtilities.invokeLater(new Runnable(){

			public void run() {

				// The deferred search begins with a 300 ms pause taken on the event thread, so the
				// UI does not repaint during that time.
				try{Thread.sleep(300);} catch (InterruptedException e) {}

				HTMLDocument hdoc = (HTMLDocument)textPane.getDocument();
				HTMLDocument.Iterator iterator = new LeafIterator(HTML.Tag.IMG, hdoc);
				String id = null;
				HTMLDocument.RunElement run = null;
				// The whole document is scanned and the last match wins, so the icon lowest in the
				// pane is used. For QUOTATION and REPLY_QUOTATION only quote icons match.
				while(iterator.isValid()){
					HTMLDocument.RunElement current = (HTMLDocument.RunElement)iterator.getAttributes();
					String att = (String)current.getAttribute(HTML.Attribute.SRC);

					if(name.equals(REPLY)){
						if(att.endsWith("panel-reply.png")){
							att = (String)current.getAttribute(HTML.Attribute.SRC);
							id = (String)current.getAttribute(HTML.Attribute.TITLE);
							run = current;
						}
					}
					else if( ( name.equals(QUOTATION) || name.equals(REPLY_QUOTATION) ) && att.endsWith("panel-quote.png") ){
						att = (String)current.getAttribute(HTML.Attribute.SRC);
						id = (String)current.getAttribute(HTML.Attribute.TITLE);
						run = current;
					}

					iterator.next();
				}

				// With no matching icon nothing happens; an ID missing from msgIDs leaves
				// linkedMessage null and stops before the tab is selected.
				if(run != null){

					MessagePanel.linkedMessage = MessagePanel.msgIDs.get(id);
					if(MessagePanel.linkedMessage == null)
						return;

					UIUtils.selectPane(panel.getName());
					// The icon's document offset is mapped to view coordinates; REPLY and
					// REPLY_QUOTATION pass that point to the panel, while QUOTATION uses no
					// position.
					int off = run.getStartOffset();
					try {
						Rectangle rectangle = panel.getJTextPane().modelToView(off);
						Point p = rectangle.getLocation();

						panel.replaceNewIcon(MessagePanel.linkedMessage);

						if(name.equals(REPLY)){
							p.setLocation(p.x, p.y);
							panel.replyIcon( p );
						}
						else if(name.equals(QUOTATION)){
							panel.quotationOnlyIcon();
						}
						else if(name.equals(REPLY_QUOTATION)){
							p.setLocation(p.x, p.y);
							panel.quotationIcon( p, id );
						}
					} catch (BadLocationException e1) {
						e1.printStackTrace();
					}

				}
			}
		});



	}


	/**
	 * @return name を戻します。
	 */
	public String getName() {
		return name;
	}
}
