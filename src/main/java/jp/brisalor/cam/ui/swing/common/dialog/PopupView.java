/*
 * Shows small undecorated dialogs that render HTML text near a component or a screen point. The
 * static factories build a PopupView, then setBasicVal stores the text, applies the font size,
 * calls initialize to size the window and build content pane, scroll pane and text pane, then
 * positions it and attaches any link listener. The static view field holds the latest popup, and
 * the no-argument constructor disposes the previous one unless it is marked processing. Popups
 * close on deactivation, on the × label, when the pointer leaves, or from timer threads. A
 * right-click menu passes the selected or whole text to the clipboard, message input, quotation, a
 * text editor or Fusen.show.
 */
package jp.brisalor.cam.ui.swing.common.dialog;

import app.swing.component.ClickableLabel;
import app.swing.component.ClickableLinkLabel;
import app.swing.util.ComponentUtil;
import app.swing.util.TextPaneUtil;
import app.util.HTMLUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ui.swing.Fusen;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.CAMTextPane;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.ClipboardUtil;
import jp.brisalor.cam.util.RuntimeUtil;

public class PopupView extends JDialog {
	/**
	 * Background of the content panel, and of the text pane unless setBasicVal is given another
	 * colour.
	 */
	public final static Color BACKGROUND_COLOR = new Color(250, 250, 215);
	
	private static final long serialVersionUID = 1L;

	private JPanel jContentPane 		= null;

	private JTextPane centerText 		= null;

	/**
	 * Default 13, or 12 when RuntimeUtil.isDefaultFontMeirio() holds; setBasicVal overwrites it
	 * before the text pane is built, so the value passed in is the one used.
	 */
	public int fontSize = 13;
	/**
	 * Pixels per text line in initialize's height estimate: 14, or 22 under the same font check as
	 * fontSize.
	 */
	private int dafaultHight = 14;	
	private JScrollPane centerScrollPane = null;

	private String text = null;
	
	private JPopupMenu jPopupMenu = null;
	private JMenuItem copyItem = null;
	private JMenuItem createMsgMenuItem = null;
	private JMenuItem createFusenMenuItem = null;
	
	/**
	 * Filled once by the static block: the screen-centre location shifted 100 px left, and the
	 * bottom edge of that screen.
	 */
	private static Point centerp;
	private static int graphicsMaxY = 0;
	static{
		JFrame f = new JFrame();
		f.setLocationRelativeTo(null);
		f.setUndecorated(true);
		f.setVisible(true);
		centerp = f.getLocation();
		centerp.x = centerp.x - 100;
		Rectangle sc = f.getGraphicsConfiguration().getBounds();
        graphicsMaxY = sc.y + sc.height;
		
		f.dispose();
	}
	/**
	 * Latest popup from either constructor; read by viewDispose and both short showAutoDispose
	 * overloads, and cleared by the auto-dispose timer.
	 */
	private static PopupView view ;
	/**
	 * Set when the pointer enters the text pane; the exit handler acts only after this is true.
	 */
	public boolean mouseEnterd;
	/**
	 * Set by the processing factories so that viewDispose leaves a progress popup open; the caller
	 * must close it.
	 */
	private boolean processing;

	/**
	 * Closes the previous popup before registering itself, so a new ordinary popup replaces the
	 * one before it unless that one is processing.
	 */
	public PopupView() {
		super(CAMConst.commonFrame);	
		if(RuntimeUtil.isDefaultFontMeirio()){
			dafaultHight = 22;
			fontSize = 12;
		}
		viewDispose();
		view = this;
	}
	
	/**
	 * 
	 * @param autodispose
	 *            autodispose
	 */
	public PopupView(boolean autodispose) {
		// Unlike the no-argument constructor this leaves any previous popup open and only
		// registers itself as view.
		super(CAMConst.commonFrame);
		if(RuntimeUtil.isDefaultFontMeirio()){
			dafaultHight = 22;
			fontSize = 12;
		}
		view = this;
	}

	/**
	 * Does nothing when no popup exists or the current one is a processing popup.
	 */
	public static void viewDispose(){
		if(view!=null && !view.processing){
			view.setVisible(false);
			view.dispose();
		}
	}
	
	public static PopupView processing(Component source, String arg){
		// Shows a loading image with arg plus "in progress..." at offset (80, 50) from source;
		// after 30 seconds the text becomes arg plus "could not be done". The flag is set after
		// creation, so the constructor has already closed the previous popup.
		PopupView view = PopupView.showDelayText(source, ImageRegistry.getImageTag(ImageRegistry.LOADING_NAME)+"　"+arg+"中...", 80, 50, 0, 30, arg+"できませんでした。", 13, null, null);
		view.processing = true;
		return view;
	}
	
	public static PopupView processing(Component source, String arg, int delaytime){
		// Same as the overload above, with the failure text shown after delaytime seconds.
		PopupView view = PopupView.showDelayText(source, ImageRegistry.getImageTag(ImageRegistry.LOADING_NAME)+"　"+arg+"中...", 80, 50, 0, delaytime, arg+"できませんでした。", 13, null, null);
		view.processing = true;
		return view;
	}

	/**
	 * @param text
	 */
	public static PopupView show(String text) {
		// A null invoker with x and y of 0 places the popup at the stored screen-centre point.
		return show(null, text, 0, 0, 0, 13, null, null);
	}

	/**
	 * @param text
	 * @param x
	 * @param y
	 */
	public static PopupView show(String text, int x, int y) {
		return show(null, text, x, y, 0, 13, null, null);
	}

	/**
	 * @param invoker
	 * @param text
	 * @param x
	 * @param y
	 */
	public static PopupView show(Component invoker, String text, int x, int y) {
		return show(invoker, text, x, y, 0, 13, null, null);
	}

	/**
	 * @param invoker
	 * @param text
	 * @param x
	 * @param y
	 * @param width
	 */
	public static PopupView show(Component invoker, String text,
			int x, int y, int width) {
		return show(invoker, text, x, y, width, 13, null, null);
	}

	/**
	 * @param invoker
	 * @param text
	 * @param x
	 * @param y
	 * @param width
	 * @param fontSize
	 * @param backgroundColor
	 */
	public static PopupView show(Component invoker, String text,
			int x, int y, int width, int fontSize, Color backgroundColor,
			HyperlinkListener listener) {

		return show(invoker, text, x, y, width, fontSize, backgroundColor,
				listener, true);
	}

	/**
	 * @param invoker
	 * @param text
	 * @param x
	 * @param y
	 * @param width
	 * @param fontSize
	 * @param backgroundColor
	 * @param listener
	 * @param focusabled
	 */
	public static PopupView show(Component invoker, String text,
			int x, int y, int width, int fontSize, Color backgroundColor,
			HyperlinkListener listener, boolean focusabled) {
		// A height of 0 makes initialize compute the height from the line count.
		return show(invoker, text, x, y, width, 0, fontSize, backgroundColor,
				listener, focusabled);
	}
	
	
	
	/**
	 * @param invoker
	 * @param text
	 * @param x
	 * @param y
	 * @param width
	 * @param hight
	 * @param fontSize
	 * @param backgroundColor
	 * @param listener
	 * @param focusable
	 * @return 
	 */
	public static PopupView show(Component invoker, final String text,
			int x, int y, int width, int hight, int fontSize,
			Color backgroundColor, HyperlinkListener listener, boolean focusable) {
		// Creating the popup here disposes the previous non-processing popup.
		final PopupView popupView = new PopupView();
		try{
			popupView.setFocusableWindowState(focusable);
			setBasicVal(invoker, text, x, y, width, hight, fontSize,
					backgroundColor, popupView, listener);
		}catch(IllegalComponentStateException e){
			// If setup throws, the popup is returned without being shown.
			return popupView;
		}

		
		popupView.setVisible(true);
		// Resets the scroll position after the shown dialog has been laid out, so long text opens
		// at its first line.
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				JScrollBar vBar = popupView.centerScrollPane.getVerticalScrollBar();
				vBar.setValue(0);
			}
		});
		return popupView;
	}
	
	/**
	 * @param invoker
	 * @param text
	 * @param x
	 * @param y
	 * @param width
	 * @param delaytime
	 * @param delayText
	 * @param fontSize
	 * @param backgroundColor
	 * @param listener
	 * 
	 * @return popupView
	 */
	public static PopupView showDelayText(Component invoker, final String text,
			int x, int y, int width,final int delaytime, final String delayText, int fontSize,
			Color backgroundColor, HyperlinkListener listener) {
		final PopupView popupView = new PopupView();

		try{
			setBasicVal(invoker, text, x, y, width, 0, fontSize,
					backgroundColor, popupView, listener);
		}catch(IllegalComponentStateException e){
			return popupView;
		}
		
		// setAlwaysOnTop exists only from Java 1.5, hence the runtime check.
		if(RuntimeUtils.isJava15Above()){ 
			popupView.setAlwaysOnTop(true);
		}
		popupView.setVisible(true);
		popupView.toFront();
		// The timer thread sleeps delaytime seconds (30 gives 30000 ms) and swaps the text on the
		// event thread; a delay of 0 or a null delayText leaves the text unchanged.
		if(delaytime!=0 && delayText !=null){
			new java.lang.Thread(){
				public void run() {
					try {
						sleep(delaytime * 1000);
						SwingUtilities.invokeLater(new Runnable(){
							public void run() {
								popupView.centerText.setText(delayText);
							}
						});
					} catch (InterruptedException ex) {
					}
				}
			}.start();
		}
		return popupView;
	}

	public static void showAutoDispose(String msg){
		// Anchors on the current popup if any; with no popup the invoker is null and offsets (0,
		// 0) select the screen-centre point. Closes after 7 seconds, 300 px wide, white.
		showAutoDispose(view, msg, 0, 0, 300, 7, 13, Color.WHITE);
	}

	public static void showAutoDispose(Component invoker, String msg){
		// An open popup takes precedence over the given invoker as the anchor, offset (5, 30).
		if(view!=null){
			invoker = view;
		}
		showAutoDispose(invoker, msg, 5, 30, 300, 7, 13, Color.WHITE);
	}
	
	public static PopupView showAutoDispose(Component invoker, final String text,
			int x, int y, int width,final int delaytime, int fontSize,
			Color backgroundColor) {
		// Uses the constructor that leaves an existing popup, such as a processing one, open.
		final PopupView popupView = new PopupView(true);

		try{
			popupView.setFocusableWindowState(false);
			setBasicVal(invoker, text, x, y, width, 0, fontSize,
					backgroundColor, popupView, null);
		}catch(IllegalComponentStateException e){
			// Unlike show, returns null when setup throws.
			return null;
		}
		
		if(RuntimeUtils.isJava15Above()){ 
			popupView.setAlwaysOnTop(true);
		}
		popupView.setVisible(true);
		popupView.toFront();		
		// Disposes the popup after delaytime seconds from a background thread, and clears view
		// only if it still refers to this popup, so a newer popup stays registered.
		new java.lang.Thread(){
			public void run() {
				try {
					sleep(delaytime * 1000);
					popupView.dispose();
					if(view == popupView){
						view = null;
					}
				} catch (InterruptedException ex) {
				}
			}
		}.start();
		return popupView;
	}
	
	/**
	 * @param invoker
	 * @param text
	 * @param x
	 * @param y
	 * @param width
	 * @param hight
	 * @param fontSize
	 * @param backgroundColor
	 * @param popupView
	 * @param listener
	 */
	private static void setBasicVal(Component invoker, String text, int x,
			int y, int width, int hight, int fontSize, Color backgroundColor,
			PopupView popupView, HyperlinkListener listener) {
				
		// Order matters: text and fontSize must be set before initialize, which builds the text
		// pane from them; centerText is null until initialize runs.
		popupView.setText(text);
		popupView.fontSize = fontSize;
		popupView.initialize(width, hight);

		if (backgroundColor != null) {
			popupView.centerText.setBackground(backgroundColor);
		}

		if (invoker != null){
			try{
				// Places the popup 20 px right and below the invoker origin plus offsets; if its
				// bottom passes graphicsMaxY it moves up by the overflow plus 50. Example: origin
				// y 900, offset 50 gives 970; height 200 ends at 1170; with graphicsMaxY 1080,
				// diff 90 gives y = 970 - 90 - 50 = 830.
				Point invokerOrigin = invoker.getLocationOnScreen(); 
				y = invokerOrigin.y + y + 20;
				int diff = (y + popupView.getHeight()) - graphicsMaxY;
				if(diff>0){
					y = y - diff - 50; 
				}
				popupView.setLocation(invokerOrigin.x + x + 20, y);
			}catch (IllegalComponentStateException e) {
				// When the invoker is not on screen the popup keeps the centred location from
				// initialize, and the link listener is not added.
				return;
			}
		}else{
			if(x==0 && y==0){
				popupView.setLocation(centerp);
			}else{
				popupView.setLocation(x, y);
			}
		}
	
		if (listener != null){
			popupView.centerText.addHyperlinkListener(listener);
		}
	}

	private void setText(String text) {
		this.text = text;
	}

	private void initialize(int width, int hight) {
		// Height estimate uses the larger of the newline count and StringUtil.countMatches for the
		// tag string. Example: 5 lines with dafaultHight 14 give 60 + 70 = 130 px, capped at 500;
		// width defaults to 250.
		int lineCount = StringUtil.getCharMatchCount(text, '\n');
		int tagCount = StringUtil.countMatches(text, "</tr>|<br>");
		int maxCount = Math.max(lineCount, tagCount);
		
		if (width == 0) {
			width = 250;
		}
		if (hight == 0) {
			hight = 60 + dafaultHight * maxCount;
			if(hight > 500){
				hight = 500;
			}
		}
		setSize(width, hight);
		// Centres the window; setBasicVal later replaces this location.
		setLocationRelativeTo(null);

		// Builds the whole component tree, including centerText, through the lazy getters.
		setContentPane(getJContentPane());

		setUndecorated(true);
		setLocationRelativeTo(null);

		ComponentUtil.setEscapeCanselAction(this);
		
		// Any loss of activation, such as a click elsewhere, hides and disposes the popup.
		this.addWindowListener(new WindowAdapter() {
			public void windowDeactivated(WindowEvent e) {
				setVisible(false);
				dispose();
			}
		});

		centerText.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseEntered(MouseEvent e) {
				mouseEnterd = true;
			}
			@Override
			public void mouseExited(MouseEvent e) {
				if(mouseEnterd){
					// Acts only when the exit point lies outside the dialog. After 500 ms the
					// popup stays if text is selected; otherwise it closes only when the pointer
					// is over neither the window nor its children.
					if(!PopupView.this.contains(SwingUtilities.convertPoint(centerText, e.getPoint(), PopupView.this))){
						new Thread(){
							public void run(){
								try {
									sleep(500);
									if(StringUtil.isExist(centerText.getSelectedText())){
										return;									
									}
								} catch (InterruptedException ex) {
								}
								if(PopupView.this.getMousePosition(true) == null){
									dispose();
									mouseEnterd = false;
								}	
							}
						}.start();
					}
				}
			}
		});

		// A 14x14 "×" label overlaid on the text pane's top right corner by OverlayLayout;
		// clicking it disposes the popup.
		ClickableLabel closeLabel = new ClickableLinkLabel();
		closeLabel.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				dispose();
			}			
		});
		closeLabel.setText("×");
		centerText.setLayout(new OverlayLayout(centerText));
		Dimension dim = new Dimension(14, 14);
		closeLabel.setMaximumSize(dim);
		closeLabel.setPreferredSize(dim);
		closeLabel.setMinimumSize(dim);
		closeLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		closeLabel.setAlignmentY(Component.TOP_ALIGNMENT);		
		centerText.add(closeLabel);
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			// getJContentPane here returns the field just assigned, so the call does not recurse.
			jContentPane.setLayout(new BoxLayout(getJContentPane(), BoxLayout.Y_AXIS));
			jContentPane.setBackground(BACKGROUND_COLOR);
			jContentPane.add(getCenterScrollPane(), null);
		}
		return jContentPane;
	}

	/**
	 * This method initializes centerText
	 * 
	 * @return javax.swing.JTextPane
	 */
	private JTextPane getCenterText() {
		if (centerText == null) {
			// Read-only HTML pane using the default font name and current fontSize; a double-click
			// selects everything, a right-click opens the context menu.
			centerText = new CAMTextPane();
			centerText.setEditable(false);

			centerText.setEditorKit(new HTMLEditorKit());

			String fontName = CAMConst.defaultFontName;
			centerText.setDocument(TextPaneUtil.getHTMLDocument(fontName, fontSize));

			centerText.setBackground(BACKGROUND_COLOR);
			centerText.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseClicked(MouseEvent e) {
					if(e.getClickCount() == 2){
						centerText.setSelectionStart(0);
						centerText.setSelectionEnd(centerText.getDocument().getLength());
					}else
					if (SwingUtilities.isRightMouseButton(e)){
							JPopupMenu menu = getJPopupMenu();
							menu.show(getContentPane(), e.getX(), e.getY());
						return;
					}
				}
			});
			
			// Converts CRLF to LF, then each LF to a <br> followed by CR LF character references,
			// so plain-text line breaks render as HTML breaks.
			text = StringUtil.replace(text, "\r\n", "\n");
			text = StringUtil.replace(text, "\n", "<br>&#13;&#10;");
			centerText.setText(text);
		}
		return centerText;
	}

	/**
	 * This method initializes centerScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getCenterScrollPane() {
		if (centerScrollPane == null) {
			centerScrollPane = new JScrollPane();
			centerScrollPane.setPreferredSize(new Dimension(8, 120));
			centerScrollPane.setViewportView(getCenterText());
		}
		return centerScrollPane;
	}

	/**
	 * This method initializes jPopupMenu	
	 * 	
	 * @return javax.swing.JPopupMenu	
	 */
	private JPopupMenu getJPopupMenu() {
		if (jPopupMenu == null) {
			// Menu order: copy, create message, quote, open in editor, create Fusen.
			jPopupMenu = new JPopupMenu();
			jPopupMenu.add(getCopyItem());
			jPopupMenu.add(getCreateMsgMenuItem());
			jPopupMenu.add(getQuotationMenuItem());
			jPopupMenu.add(getOpenTextMenuItem());
			jPopupMenu.add(getCreateFusenMenuItem());											
		}
		return jPopupMenu;
	}

	/**
	 * This method initializes copyItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getCopyItem() {
		if (copyItem == null) {
			copyItem = new JMenuItem();
			copyItem.setText("クリップボードへコピー");
			copyItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Copies trimmed text, then clears the selection, since getSelectText may have
					// selected the whole document.
					String str = getSelectText();
					ClipboardUtil.copyToClipboad(str.trim());
					centerText.select(0, 0);
				}
			});
		}
		return copyItem;
	}

	/**
	 * This method initializes createMsgMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getCreateMsgMenuItem() {
		if (createMsgMenuItem == null) {
			createMsgMenuItem = new JMenuItem();
			createMsgMenuItem.setText("メッセージ作成");
			createMsgMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Calls doAfter on the input panel before putting the text in its pane, then
					// switches to the messenger pane and activates the main window.
					String str = getSelectText();
					Main.getInstance().getInputPanel().doAfter();
					Main.getInstance().getInputPanel().getJTextPane().setText(str);
					UIUtils.selectPane("メッセンジャー");
					Main.active();
				}
			});
		}
		return createMsgMenuItem;
	}

	/**
	 * This method initializes createFusenMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getCreateFusenMenuItem() {
		if (createFusenMenuItem == null) {
			createFusenMenuItem = new JMenuItem();
			createFusenMenuItem.setText("付箋作成");
			createFusenMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					String str = getSelectText();
					// Opens a Fusen with the chosen text 100 px right of this popup.
					Point p = getLocationOnScreen();
					Message message = new Message();
					message.createID(2);
					message.setMessage(str);
					Fusen.show(message, p.x + 100, p.y, false);
					return;
				}
			});
		}
		return createFusenMenuItem;
	}
	
	
	private String getSelectText(){
		String str = centerText.getSelectedText();
		if(!StringUtil.isExist(str)){
			centerText.select(0, centerText.getDocument().getLength());
			str = centerText.getSelectedText();
			str = StringUtil.replace(str, "\n　：　", "　：　");
			str = StringUtil.replace(str, "　：　\n", "　：　");
			
			int point = str.indexOf("-------------------------------------");
			if(point!=-1 && point <20){
				str = str.substring(point + "-------------------------------------".length());
			}
		}
		// Rejoins lines with CRLF and trims the result; "a\nb\n" becomes "a\r\nb".
		String[] elements = str.split("\n|\r\n");
		StringBuffer buff = new StringBuffer();
		for(int i=0; i<elements.length; i++){
			String s = elements[i];					
			buff.append(s);
			if(i+1 < elements.length){
				buff.append("\r\n");
			}
		}		
		return buff.toString().trim();
	}

	public static class DefaultLinkListener implements HyperlinkListener {
		/**
		 * Acts only on ACTIVATED events whose description matches HTMLUtil.convURLLinkPtn, passing
		 * it to UIUtils.clickPath; other links are ignored.
		 */
		public void hyperlinkUpdate(HyperlinkEvent e) {
			if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
				return;
			String id = e.getDescription();
			if (HTMLUtil.convURLLinkPtn.matcher(id).matches()) {
				UIUtils.clickPath(id);
				return;
			}
		}
	}

	/**
	 * Created lazily by the getters below, like the other menu items.
	 */
	private JMenuItem quotationMenuItem = null;
	private JMenuItem openTextMenuItem = null;

	/**
	 * This method initializes quotationMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getQuotationMenuItem() {
		if (quotationMenuItem == null) {
			quotationMenuItem = new JMenuItem();
			quotationMenuItem.setText("メッセージへ引用");
			quotationMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Writes the text as a quotation into the input panel, switches to the
					// messenger pane, and disposes AbstractDialog.currentDialog when one exists.
					String select = getSelectText().trim();
					Main.getInstance().getInputPanel().writeQuotation(select);
					UIUtils.selectPane("メッセンジャー");
					if(AbstractDialog.currentDialog != null){
						AbstractDialog.currentDialog.dispose();
					}
					Main.active();
				}
			});
		}
		return quotationMenuItem;
	}

	/**
	 * This method initializes openTextMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getOpenTextMenuItem() {
		if (openTextMenuItem == null) {
			openTextMenuItem = new JMenuItem();
			openTextMenuItem.setText("テキストエディタで開く");
			openTextMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Passes the selected text, or the whole cleaned text, to
					// UIUtils.oepnTextFile.
					UIUtils.oepnTextFile(getSelectText());
				}
			});
		}
		return openTextMenuItem;
	}
}
