/*
 * Shows saved memos as small undecorated note windows, each backed by a MemoBean that lives in the
 * persisted memoList and is indexed in fusenMap. Every note window shares one owner frame. Static
 * methods load every fusen bean once, create notes from incoming messages or from scratch, and
 * show, raise or lower all notes together. Instance code builds a bordered layout, renders text
 * with clickable URL runs and attachment icons, and handles drag-to-move and edge-drag resizing.
 * Position, size, font, colour, opacity and option changes are written back through
 * XMLPersistence; move and resize writes are delayed and merged by static flags. Text is edited in
 * a separate input frame and committed through deactivated, which re-renders, saves and logs the
 * changed message.
 */
package jp.brisalor.cam.ui.swing;

import app.common.ErrorHandler;
import app.swing.component.ClickableLabel;
import app.swing.component.DropDragListener;
import app.swing.component.ThinScrollBarUI;
import app.swing.util.ComponentUtil;
import app.swing.util.ImageUtil;
import app.swing.util.TextPaneUtil;
import app.util.CollectionsUtil;
import app.util.HTMLUtil;
import app.util.IOUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.undo.UndoManager;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.MemoList;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.bean.MemoBean;
import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ipmsg.LoggingMsg;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.common.CAMTextPane;
import jp.brisalor.cam.ui.swing.common.CustomTextArea;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.dialog.FusenListDialog;
import jp.brisalor.cam.ui.swing.dialog.SearchLogDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.ClipboardUtil;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.util.WindowHandle;

public class Fusen extends JWindow {

	/**
	 * These flags are shared by every note. While one is true, a delayed thread for that job is
	 * already pending, so more move or drag events in that window start no further thread.
	 * pointWriting guards the delayed position save, sizeReflecting guards applying a new size,
	 * and sizeWriting guards the delayed re-render and save.
	 */
	private static boolean pointWriting = false;
	private static boolean sizeReflecting = false;
	private static boolean sizeWriting = false;

	/**
	 * One adapter serves the grab corner, the south panel and the east panel of this note, so its
	 * press state (start event, start size) is tracked per note.
	 */
	private GrapMouseMotionAdapter adapter = new GrapMouseMotionAdapter();

	/**
	 * Owner passed to every note's constructor; the static block below gives it the application
	 * icon, no decorations and a close operation that does nothing.
	 */
	public static JFrame commonFrame = new JFrame();
	/**
	 * Keyed by MemoBean, so lookups depend on MemoBean's equals and hashCode. Only notes built
	 * through load, showNew or show are put here.
	 */
	public static HashMap<MemoBean, Fusen> fusenMap = new HashMap<MemoBean, Fusen>();
	/**
	 * Last value passed to allVisible; allVisibleHotkey flips it.
	 */
	public static boolean isFusenVisible = false;
	public static MemoList memoList;
	/**
	 * Set by load and cleared only by the always-on-top handler just before it forces a rebuild.
	 */
	public static boolean isLoaded = false;
	public static final Color defaultColor = CAMConst.fusenColor;
	/**
	 * Background used by show for important messages, and for no other notes.
	 */
	public static final Color backgroundImpColor = new Color(255, 215, 239);
	public static final Color fusenSendColor = new Color(231, 250, 231, 255);
	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(Fusen.class.getName());

	/**
	 * Panel name given to every note message, and the base name of the note log file that FusenLog
	 * searches.
	 */
	private static final String LOG_NAME = "付箋";

	/**
	 * Attribute key put on link runs by resetDocument; its value is the URL text, and getUrl reads
	 * it back.
	 */
	private static final String HREFATTRIBUTE = "href";
	/**
	 * True from edit until deactivated commits. While set, drag moves and resizes are ignored,
	 * Ctrl+Z/Ctrl+Y work and the popup shows the edit-finish, undo and redo entries.
	 */
	private boolean editing = false;

	private JPanel jContentPane = null;

	private JTextPane jTextPane = null;

	private JScrollPane scrollPane = null;
	/**
	 * Default bean for new notes; load replaces it through setMemoBean before initialize runs.
	 */
	private MemoBean memoBean = new MemoBean();

	/**
	 * Receives every undoable edit of the text pane's document, including the inserts made while
	 * rendering, because the listener in getJTextPane records them all.
	 */
	private UndoManager undoManager = new UndoManager();

	static {
		commonFrame.setIconImage(Main.getApplicationImage());
		commonFrame.setUndecorated(true);
		commonFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// memoList is read once, on first use of the class, before load or any show call iterates
		// it.
		memoList = (MemoList) XMLPersistence.load(MemoList.class, true);
	}

	/**
	 * 全付箋を読み込む
	 */
	public static synchronized void load() {
		// Later calls return at once, so each saved note gets one window per load cycle;
		// getToFrontItem clears isLoaded to force a full rebuild.
		if (isLoaded) {
			return;
		}
		isLoaded = true;
		Iterator iter = memoList.iterator();
		while (iter.hasNext()) {
			MemoBean memo = (MemoBean) iter.next();
			// Only beans flagged as fusen become windows; other entries stay in memoList
			// untouched.
			if (memo.isFusen()) {
				Fusen fusen = new Fusen();
				try {
					// Panel name is set so that logging and later messages from this note use the
					// note log name.
					memo.getInnerMsg().setPanelName(LOG_NAME);
					fusen.setMemoBean(memo);
					// initialize has to follow setMemoBean, because building the content pane
					// copies the bean's background colour into the text pane and the edge panels.
					fusen.initialize();
					Fusen.create(fusen);
					float windowOpaque = memo.getWindowOpaque();
					// The bean stores -1 to mean fully opaque (see getWindowOpaqueItem); the
					// stored value is passed on here unchanged.
					ComponentUtil.setWindowOpaque(fusen, windowOpaque);
					// create activates only visible beans; hidden notes are still built and kept
					// in fusenMap so allVisible and remove can reach them later.
					if (!memo.isVisible()) {
						fusen.setVisible(false);
					}
					// Caret goes back to 0 so the view starts at the top of the text, not after
					// the attachment icons that addIcon appends at the end.
					fusen.jTextPane.setCaretPosition(0);
					Fusen.fusenMap.put(memo, fusen);
				} catch (Exception e) {
					// remove() also deletes the bean from memoList and stores the list, so a bean
					// whose window cannot be built is dropped from the saved data.
					fusen.remove();
					ErrorHandler.dispose(e);
				}
			}
		}
	}

	/**
	 * 全て付箋無効化
	 */
	private static void allDisable() {
		// Disposes every open note and empties fusenMap but leaves memoList alone, so a following
		// load rebuilds the same notes from the saved beans.
		Iterator iter = fusenMap.values().iterator();
		while (iter.hasNext()) {
			Fusen fusen = (Fusen) iter.next();
			fusen.setVisible(false);
			fusen.dispose();
		}
		fusenMap.clear();
	}

	/**
	 * Records the requested state and, when showing, loads notes on first use. For each bean
	 * marked visible it either shows and raises the note or sends it to the back. false lowers
	 * notes instead of hiding them, and beans marked hidden are skipped both ways.
	 */
	public static void allVisible(boolean visible) {
		isFusenVisible = visible;
		if (visible && (!isLoaded)) {
			load();
		}
		Iterator iter = fusenMap.values().iterator();
		while (iter.hasNext()) {
			Fusen fusen = (Fusen) iter.next();
			if (fusen.getMemoBean().isVisible()) {
				if (visible) {
					fusen.setVisible(visible);
					fusen.toFront();
				} else {
					fusen.toBack();
				}
			}
		}
	}

	/**
	 * Toggles based on the last requested state, not on what is currently on screen.
	 */
	public static void allVisibleHotkey() {
		allVisible(!isFusenVisible);
	}

	public static boolean isShowWhenActive() {
		// True only when the add-on option in the saved window settings is on, notes have been
		// loaded and at least one is open.
		return SaveWindow.getLocation().isAddFusen() && isLoaded && fusenMap.size() > 0;
	}

	/**
	 * 付箋オプションメニュー取得
	 */
	public static JMenuItem getAddFusenMenu() {
		// Builds the popup defined as addon-menu and returns its AddFusen item, so the caller can
		// change the check state of the add-on option.
		JPopupMenu viewMenu = BarFactory.createPopupMenu("addon-menu");
		JMenuItem item = UIUtils.serchMenuItem(viewMenu, "AddFusen");
		return item;
	}

	/**
	 * Loads saved notes first, then creates an empty note holding a fresh message, placed 460 px
	 * right of and 180 px below the main window, and opens it straight into the edit frame. The
	 * bean is not added to memoList here; deactivated saves it once text is entered, or removes
	 * the note if none is.
	 */
	public static void showNew() {
		load();
		Fusen fusen = new Fusen();
		fusen.initialize();
		fusen.getMemoBean().setInnerMsg(Fusen.getNewMessage());
		Point p = Main.getInstance().getLocation();
		// Example: main window at (100, 50) puts the note's point at (560, 230).
		p.setLocation(p.getX() + 460, p.getY() + 180);
		fusen.getMemoBean().setPoint(p);
		Fusen.edit(fusen);
		fusen.setLocation(fusen.getMemoBean().getPoint());
		WindowHandle.active(fusen);
		fusenMap.put(fusen.getMemoBean(), fusen);
		enableFusenAddonIfNeeded();
	}

	/**
	 * Opens a non-resizable, always-on-top frame whose text area holds the current title and
	 * message. While that frame is active the note itself is hidden. Closing the frame hands its
	 * text to deactivated, which commits the change or removes the note.
	 */
	private static void edit(final Fusen originFusen) {
		// Set before the frame opens so drag handlers ignore this note and deactivated will accept
		// the close.
		originFusen.editing = true;
		final FusenInputArea panel = new FusenInputArea();
		panel.getJTextArea().setText(originFusen.getInnerMessage());
		JFrame d = new JFrame();
		d.setResizable(false);
		d.setAlwaysOnTop(true);
		d.setIconImage(ImageRegistry.getImage("tag_blue_edit.png"));
		d.addWindowListener(new WindowAdapter() {
			// Only closing the frame commits; deactivated compares this text with the current
			// message and saves only on a difference.
			public void windowClosing(WindowEvent e) {
				String text = panel.getJTextArea().getText();
				originFusen.deactivated(text);
			}

			public void windowActivated(WindowEvent e) {
				panel.getJTextArea().requestFocusInWindow();
				// Runs on each activation, so the note stays hidden for as long as the edit frame
				// is in use.
				originFusen.setVisible(false);
			}
		});
		d.add(panel);
		Point p = new Point(originFusen.getMemoBean().getPoint());
		// The frame opens 160 px left of the note's point; a point of (560, 230) puts it at (400,
		// 230).
		p.x -= 160;
		d.setLocation(p);
		d.pack();
		WindowHandle.active(d);
	}

	/**
	 * Panel for the edit frame: one scroll pane with a preferred size of 330x200 around a
	 * CustomTextArea, both created lazily by their getters.
	 */
	static class FusenInputArea extends JPanel {

		private JTextArea jTextArea = null;

		private JScrollPane jScrollPane = null;

		public FusenInputArea() {
			super();
			this.initialize();
		}

		public void initialize() {
			this.add(getJScrollPane());
		}

		public JTextArea getJTextArea() {
			if (jTextArea == null) {
				jTextArea = new CustomTextArea();
			}
			return jTextArea;
		}

		private JScrollPane getJScrollPane() {
			if (jScrollPane == null) {
				jScrollPane = new JScrollPane();
				jScrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
				jScrollPane.setPreferredSize(new Dimension(330, 200));
				jScrollPane.setBounds(new Rectangle(87, 45, 329, 132));
				jScrollPane.setViewportView(getJTextArea());
			}
			return jScrollPane;
		}
	}

	/**
	 * 付箋表示 <br>
	 * 
	 * @param message --
	 *            メッセージ
	 * @param x --
	 *            開始位置x
	 * @param y --
	 *            開始位置y
	 * @param isImportant --
	 *            重要メッセージか否か。trueなら重要色で常に手前に表示される
	 */
	public static void show(Message message, int x, int y, boolean isImportant) {
		// Important messages get the pink background and are kept in front; the rest get the
		// default colour and normal stacking.
		Color c = isImportant ? backgroundImpColor : defaultColor;
		Fusen.show(message, x, y, c, isImportant);
	}

	/**
	 * 付箋表示 <br>
	 * 
	 * @param message --
	 *            メッセージ
	 * @param x --
	 *            開始位置x
	 * @param y --
	 *            開始位置y
	 * @param color --
	 *            背景色
	 * @param isFront --
	 *            常に手前に表示するか否か
	 */
	public static void show(Message message, int x, int y, Color color, boolean isFront) {
		// Copies id, title and text of the incoming message into a new note message, logs it, and
		// builds a note at (x, y). Unlike showNew, the bean is put in fusenMap and saved into
		// memoList at once, so the note survives a restart without any edit.
		load();
		Message newMessage = Fusen.getNewMessage();
		newMessage.setId(message.getId());
		newMessage.setTitle(message.getTitle());
		newMessage.setMessage(message.getMessage());
		// Attachments are copied only when every attachment already has a local path; otherwise
		// the note gets none.
		if (isDownloadCompleate(message)) {
			newMessage.setAttachments(message.getAttachments());
		}
		LoggingMsg.write(newMessage);
		Fusen fusen = new Fusen();
		if (isFront) {
			// The front flag is read later by create's activation callback, which turns on
			// always-on-top.
			fusen.getMemoBean().setFront(true);
		}
		// Colour is set before initialize because the panels and the text pane copy the bean's
		// background when they are built.
		fusen.getMemoBean().setBackgroundColor(color);
		fusen.initialize();
		Point p = new Point(x, y);
		fusen.getMemoBean().setPoint(p);
		fusen.getMemoBean().setInnerMsg(newMessage);
		Fusen.fusenMap.put(fusen.getMemoBean(), fusen);
		Fusen.create(fusen);
		fusen.getJTextPane().setCaretPosition(0);
		Fusen.save(fusen.getMemoBean());
		enableFusenAddonIfNeeded();
	}

	/**
	 * Returns false when there are no attachments, or at the first attachment without a local
	 * path; in that second case it first shows an info message if the attachment has a name.
	 * Example: two attachments where the second has a null path and the name a.txt gives one
	 * message and false. It returns true only when all attachments have local paths.
	 */
	private static boolean isDownloadCompleate(Message message) {
		boolean ret = message.hasAttachment();
		if (!ret)
			return false;
		List list = message.getAttachments();
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			AttachedFile file = (AttachedFile) iter.next();
			if (file.getLocalPath() == null) {
				if (StringUtil.isExist(file.getName())) {
					MsgDialog.showInfoMessage("添付ファイルは保存完了後、付箋にも添付されます。");
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a message stamped with the current time, an id from createID(2), marked unopened,
	 * carrying the current user's name and computer name, with message class 2 and the note panel
	 * name.
	 */
	private static Message getNewMessage() {
		Message message = new Message();
		message.setPanelName(LOG_NAME);
		message.setCurrentTime();
		message.createID(2);
		message.setOpened(false);
		message.setUserName(UserManager.currentUser().getUserName());
		message.setHostName(UserManager.currentUser().getComputerName());
		message.setMessageClass(2);
		return message;
	}

	/**
	 * Adds the bean to memoList and writes the whole list. It is synchronized on the class, the
	 * same lock load holds.
	 */
	private static synchronized void save(MemoBean fusenBean) {
		memoList.add(fusenBean);
		XMLPersistence.store(memoList);
	}

	/**
	 * Places the note at its bean point and renders text and icons. It activates the note only if
	 * the bean is visible. Always-on-top and the menu check are applied in the callback after
	 * activation, and only when the bean is front and isJava15Above holds.
	 */
	private static void create(final Fusen fusen) {
		fusen.setLocation(fusen.getMemoBean().getPoint());
		fusen.setupMessage();
		if (fusen.getMemoBean().isVisible()) {
			WindowHandle.active(fusen, new Runnable() {
				public void run() {
					if (fusen.getMemoBean().isFront() && RuntimeUtils.isJava15Above()) {
						fusen.setAlwaysOnTop(true);
						// Selecting the checkbox fires its item listener, which stores the front
						// flag again and calls setAlwaysOnTop(true).
						fusen.getToFrontItem().setSelected(true);
					}
				}
			});
		}
	}

	public Fusen() {
		super(Fusen.commonFrame);
		// Marks the default bean as a note so that load picks it up once it has been saved.
		this.memoBean.setFusen(true);
	}

	/**
	 * Sets a 239x106 starting size, then builds the content pane, which creates the text pane and
	 * the edge panels. It adds a listener that records the on-screen position after each move.
	 */
	private void initialize() {
		this.setLocationRelativeTo(null);
		this.setSize(new Dimension(239, 106));
		this.setContentPane(getJContentPane());
		this.addComponentListener(new java.awt.event.ComponentAdapter() {
			public void componentMoved(java.awt.event.ComponentEvent e) {
				// Moves while the note is not showing are ignored. getLocationOnScreen throws when
				// the component is not on screen, and any exception there just drops this event.
				if (Fusen.this.isShowing()) {
					try {
						Fusen.this.getMemoBean().setPoint(Fusen.this.getLocationOnScreen());
					} catch (Exception ex) {
						return;
					}
					// The point is stored in the bean at once, but the list is written only 3
					// seconds after the first move of a burst, and the bean then holds the latest
					// point. Example: moves at 0, 1 and 2 s give one save at about 3 s.
					if (!Fusen.pointWriting) {
						Fusen.pointWriting = true;
						new Thread() {
							public void run() {
								try {
									sleep(3000);
								} catch (InterruptedException e) {
								}
								// The write is skipped when the bean is not in memoList, such as a
								// new note not yet committed or one removed in the meantime; save
								// would otherwise add it back.
								if (!Fusen.memoList.contains(Fusen.this.getMemoBean())) {
									Fusen.pointWriting = false;
									return;
								}
								Fusen.save(Fusen.this.getMemoBean());
								Fusen.pointWriting = false;
							}
						}.start();
					}
				}
			}
		});
	}

	/**
	 * Plain text goes in first because resizeDocument reads it back from the pane, rebuilds it
	 * with link runs and sizes the window. Attachment icons are appended last.
	 */
	private void setupMessage() {
		String msg = this.getInnerMessage();
		this.jTextPane.setText(msg);
		this.resizeDocument();
		this.addIcons();
	}

	/**
	 * Prepends the title on its own line when there is one and turns each tab into four spaces.
	 * Example: title A with message b\tc gives A\nb    c.
	 */
	private String getInnerMessage() {
		String msg = this.getMemoBean().getInnerMsg().getMessage();
		String title = this.getMemoBean().getInnerMsg().getTitle();
		if (StringUtil.isExist(title)) {
			msg = title + "\n" + msg;
		}
		if (msg.indexOf('\t') != -1) {
			msg = msg.replaceAll("\t", "    ");
		}
		return msg;
	}

	/**
	 * Clears the pane, re-inserts the text with link styling, and applies the font and scroll
	 * policy. With no stored size, it estimates one from the larger of (newline count + 1.4 per
	 * attachment + 3) and (text length / 12), at 11 px per line plus 40. Example: 2 newlines and 1
	 * attachment give 2 + 1.4 truncated to 3; 60 characters give 5; max(6, 5) = 6, so 230 x 106.
	 */
	private void resizeDocument() {
		String text = this.jTextPane.getText();
		this.jTextPane.setText("");
		this.resetDocument(text);
		this.setFont();
		this.setScrollBarPolicy();
		Dimension preferred = this.getMemoBean().getPreferredSize();
		if (preferred == null) {
			int lineCount = StringUtil.getCharMatchCount(this.getMemoBean().getInnerMsg().getMessage(), '\n');
			// The attachment list has its size read directly, so the inner message must supply a
			// list here, even an empty one.
			int attachCount = this.getMemoBean().getInnerMsg().getAttachments().size();
			lineCount += (attachCount * 1.4);
			int len = this.getInnerMessage().length() / 12;
			int maxLines = Math.max(lineCount + 3, len);
			preferred = new Dimension(230, 40 + (11 * maxLines));
		}
		this.jTextPane.setPreferredSize(preferred);
		// The window takes the bean's stored size, which is null when the estimate above was used;
		// a null preferred size lets pack compute the size from the content.
		if (RuntimeUtils.isJava15Above()) {
			this.setPreferredSize(this.getMemoBean().getPreferredSize());
		}
		this.pack();
	}

	/**
	 * テキストを付箋の末尾に描画します。URLはリンクとして描画します。<br>
	 * 
	 * @param text
	 */
	private void resetDocument(String text) {
		// Trims the text, adds a newline and removes carriage returns. Each URL match is then
		// wrapped in NUL separators with an @ marker and the text is split on NUL. Marked parts
		// are inserted blue and underlined, with the URL under the href attribute; the other parts
		// are inserted plain. Example: see U now, where U matches the pattern, gives the parts
		// see, @U and now.
		if (StringUtil.isExist(text)) {
			text = text.trim() + "\n";
			text = StringUtil.replace(text, "\r", "");
		}
		Document document = jTextPane.getDocument();
		Matcher objMch = HTMLUtil.convURLLinkPtn.matcher(text);
		text = objMch.replaceAll("\0@$0\0");
		String[] parts = text.split("\0");
		for (int i = 0; i < parts.length; i++) {
			try {
				SimpleAttributeSet attr = new SimpleAttributeSet();
				if (parts[i].startsWith("@")) {
					StyleConstants.setForeground(attr, Color.blue);
					StyleConstants.setUnderline(attr, true);
					attr.addAttribute(HREFATTRIBUTE, parts[i].substring(1));
					document.insertString(document.getLength(), parts[i].substring(1), attr);
				} else {
					document.insertString(document.getLength(), parts[i], attr);
				}
			} catch (BadLocationException e) {
			}
		}
	}

	/**
	 * Follows the bean's scroll setting; a thin scrollbar UI is installed each time scrolling is
	 * turned on. The horizontal bar stays off in both cases.
	 */
	private void setScrollBarPolicy() {
		if (this.getMemoBean().isScrollBar()) {
			this.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			this.scrollPane.getVerticalScrollBar().setUI(new ThinScrollBarUI());
		} else {
			this.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		}
	}

	/**
	 * Appends one icon per attachment in list order. Callers run it after every document rebuild,
	 * because clearing the text also drops earlier icon components.
	 */
	private void addIcons() {
		List list = this.getMemoBean().getInnerMsg().getAttachments();
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			AttachedFile file = (AttachedFile) iter.next();
			this.addIcon(file.getFile());
		}
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// The grab corner label is created here before getSouthPanel is called, because the south
		// panel adds that label. The text scroll pane goes in the centre, with thin coloured
		// strips on the other four sides.
		if (jContentPane == null) {
			grapLabel = new JLabel();
			grapLabel.setText("");
			grapLabel.setName("grapLabel");
			grapLabel.setPreferredSize(new java.awt.Dimension(12, 12));
			grapLabel.setIcon(ImageRegistry.getImageIcon("grabCorner.gif"));
			grapLabel.addMouseListener(adapter);
			grapLabel.addMouseMotionListener(adapter);

			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());

			jContentPane.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
			jContentPane.add(this.getScrollPane(), BorderLayout.CENTER);
			jContentPane.add(this.getSouthPanel(), BorderLayout.SOUTH);
			jContentPane.add(this.getEastPanel(), BorderLayout.EAST);
			jContentPane.add(this.getWestPanel(), BorderLayout.WEST);
			jContentPane.add(this.getNouthPanel(), BorderLayout.NORTH);
		}
		return jContentPane;
	}

	private JPanel eastPanel = null;

	/**
	 * 3 px strip in the note colour; dragging it resizes the width through the shared adapter.
	 */
	private JPanel getEastPanel() {
		if (eastPanel == null) {
			eastPanel = new JPanel();
			eastPanel.setBackground(getMemoBean().getBackgroundColor());
			eastPanel.setPreferredSize(new java.awt.Dimension(3, 3));
			eastPanel.addMouseListener(adapter);
			eastPanel.addMouseMotionListener(adapter);
		}
		return eastPanel;
	}

	private JPanel westPanel = null;

	/**
	 * 3 px strip in the note colour, with no mouse listeners attached.
	 */
	private JPanel getWestPanel() {
		if (westPanel == null) {
			westPanel = new JPanel();
			westPanel.setBackground(getMemoBean().getBackgroundColor());
			westPanel.setPreferredSize(new java.awt.Dimension(3, 3));
		}
		return westPanel;
	}

	private JPanel nouthPanel = null;
	private JCheckBoxMenuItem fusenAltTabCombineItem;

	/**
	 * 3 px strip in the note colour along the top edge.
	 */
	private JPanel getNouthPanel() {
		if (nouthPanel == null) {
			nouthPanel = new JPanel();
			nouthPanel.setLayout(new java.awt.FlowLayout());
			nouthPanel.setBackground(getMemoBean().getBackgroundColor());
			nouthPanel.setPreferredSize(new java.awt.Dimension(3, 3));
		}
		return nouthPanel;
	}

	/**
	 * Resizes the text pane by dragging. A press records the source, the pane size and the pane
	 * location. Each drag computes a new width and height from the start size plus the pointer
	 * offset and clamps both to 30..700. The new size is applied after 100 ms, and the text is
	 * rebuilt and saved after 1200 ms.
	 */
	private final class GrapMouseMotionAdapter extends MouseMotionAdapter implements MouseListener {

		/**
		 * Target text pane size. A press sets it to the current size plus 13, and a drag
		 * overwrites only the dimension its source controls.
		 */
		int x, y;
		private Point startPoint;

		private Dimension startdime;

		private MouseEvent startEv;

		/**
		 * Sets the resize cursor that matches the component the pointer enters.
		 */
		public void mouseEntered(MouseEvent e) {
			Object source = e.getSource();
			if (source == grapLabel) {
				grapLabel.setCursor(CAMConst.NW_RESIZE_CURSOR);
			} else if (source == southPanel) {
				southPanel.setCursor(CAMConst.S_RESIZE_CURSOR);
			} else if (source == eastPanel) {
				eastPanel.setCursor(CAMConst.E_RESIZE_CURSOR);
			} else if (source == westPanel) {
				westPanel.setCursor(CAMConst.W_RESIZE_CURSOR);
			}
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
			this.startEv = e;
			startdime = jTextPane.getSize();
			// Example: a 200x80 pane gives x = 213 and y = 93 until a drag changes them.
			this.x = (int) startdime.getWidth() + 13;
			this.y = (int) startdime.getHeight() + 13;
			this.startPoint = jTextPane.getLocation();
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mouseDragged(MouseEvent me) {
			if (editing) {
				return;
			}
			/*
			 * サイズ変更中はテキストを空にする
			 */
			jTextPane.setText("");
			// The component that received the press, not the one under the pointer now, decides
			// which dimension changes.
			Object mouseEnteredObj = this.startEv.getSource();
			if (mouseEnteredObj == grapLabel) {
				// Example: start 200x80 at pane location (0, 0), pressed at (5, 5) on the corner
				// and dragged to (25, 15) gives x = 200 - 5 + 25 = 220 and y = 80 - 5 + 15 = 90.
				this.x = (int) startdime.getWidth() + this.startPoint.x - this.startEv.getX() + me.getX();
				this.y = (int) startdime.getHeight() + this.startPoint.y - this.startEv.getY() + me.getY();
			} else if (mouseEnteredObj == southPanel) {
				this.y = (int) startdime.getHeight() + this.startPoint.y - this.startEv.getY() + me.getY();
			} else if (mouseEnteredObj == eastPanel) {
				this.x = (int) startdime.getWidth() + this.startPoint.x - this.startEv.getX() + me.getX();
			} else if (mouseEnteredObj == westPanel) {
				this.x = (int) startdime.getWidth() + this.startPoint.x + me.getX();
			}
			// Each dimension is clamped to 30..700: a computed width of 12 becomes 30 and a height
			// of 900 becomes 700.
			if (this.x < 30) {
				this.x = 30;
			}
			if (this.x > 700) {
				this.x = 700;
			}
			if (this.y < 30) {
				this.y = 30;
			}
			if (this.y > 700) {
				this.y = 700;
			}

			startdime = jTextPane.getSize();
			// At most one apply is pending across all notes. It runs 100 ms later on the event
			// thread and uses whatever x and y hold at that moment, so the latest drag position
			// wins. The size is stored in the bean and the window is packed.
			if (!Fusen.sizeReflecting) {
				Fusen.sizeReflecting = true;
				new Thread() {
					public void run() {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								Dimension d = new Dimension(x, y);
								getMemoBean().setPreferredSize(d);
								jTextPane.setPreferredSize(getMemoBean().getPreferredSize());
								// When isJava15Above holds, the window's preferred size is set and
								// pack uses it; otherwise the window is sized directly.
								if (RuntimeUtils.isJava15Above()) {
									setPreferredSize(getMemoBean().getPreferredSize());
								} else {
									setSize(getMemoBean().getPreferredSize());
								}
								pack();
								Fusen.sizeReflecting = false;
							}
						});
					}
				}.start();
			}
			// 1.2 s after the first drag of a burst, the text is re-rendered with links, font and
			// icons, and the bean is saved. This refills the pane that each drag cleared.
			if (!Fusen.sizeWriting) {
				Fusen.sizeWriting = true;
				new Thread() {
					public void run() {
						try {
							sleep(1200);
						} catch (InterruptedException e) {
						}
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								resetDocument(getInnerMessage());
								setFont();
								addIcons();
								jTextPane.setCaretPosition(0);
								Fusen.save(getMemoBean());
								Fusen.sizeWriting = false;
							}
						});
					}
				}.start();
			}
		}
	}

	/**
	 * Moves the whole note window. The window shifts by the pointer's travel from the press point,
	 * so the press point stays under the pointer. The move is blocked while editing, and it is
	 * limited when the bean's move flag is off.
	 */
	private class MoveMouseMotionListener extends MouseMotionAdapter implements MouseListener {

		private Point point;

		private Window frame;

		private MouseEvent startEv;

		public void mouseDragged(MouseEvent me) {
			int mod = me.getModifiers();
			// 位置固定時はCtrl+左ボタン(18)でのみ移動可能
			if (mod != 18 && !getMemoBean().isMove()) {
				return;
			}
			if (editing) {
				return;
			}
			// The window is found from the first drag source and then cached for this note.
			if (this.frame == null) {
				Component cmp = (Component) me.getSource();
				this.frame = SwingUtilities.windowForComponent(cmp);
			}

			this.point = frame.getLocation(this.point);
			// Example: window at (300, 200), pressed at (10, 10), dragged to (30, 15) gives (320,
			// 205). The pane moves with the window, so later events keep the same offset.
			int x = this.point.x - this.startEv.getX() + me.getX();
			int y = this.point.y - this.startEv.getY() + me.getY();
			this.frame.setLocation(x, y);
		}

		public void mousePressed(MouseEvent e) {
			this.startEv = e;
		}

		public void mouseClicked(MouseEvent e) {

		}

		public void mouseEntered(MouseEvent e) {

		}

		public void mouseExited(MouseEvent e) {

		}

		public void mouseReleased(MouseEvent e) {

		}

	}

	/**
	 * This method initializes jTextPane
	 * 
	 * @return javax.swing.JTextPane
	 */
	public JTextPane getJTextPane() {
		// Lazily builds the read-only CAMTextPane and wires its listeners: clicks for links, menu
		// and raising notes, cursor changes, window moving, undo recording, Ctrl+Z/Ctrl+Y and file
		// drops.
		if (jTextPane == null) {

			jTextPane = new CAMTextPane();
			jTextPane.setBackground(getMemoBean().getBackgroundColor());
			// The jTextPane field must already be set here, because setFont writes to it.
			this.setFont();
			jTextPane.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// A double click outside editing opens a read-only text copy and skips the
					// other click handling.
					if (!editing && e.getClickCount() == 2) {
						oepnReadFile();
						return;
					}

					if (SwingUtilities.isLeftMouseButton(e)) {
						String url = getUrl(e);
						if (url != null) {
							UIUtils.clickPath(url);
						}
					}
					if (SwingUtilities.isRightMouseButton(e)) {
						JPopupMenu menu = getMenu();
						menu.show(getContentPane(), e.getX(), e.getY());
						return;
					}
					// A plain left click, including one that just opened a link, shows and raises
					// every visible note.
					if (!editing && SwingUtilities.isLeftMouseButton(e)) {
						allVisible(true);
						return;
					}
				}

			});

			jTextPane.addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseDragged(MouseEvent me) {
					// Only the cursor changes here; MoveMouseMotionListener does the actual
					// moving.
					if (!editing && getMemoBean().isMove()) {
						jTextPane.setCursor(CAMConst.MOVE_CURSOR);
					}
				}

				public void mouseMoved(MouseEvent e) {
					JTextPane pane = (JTextPane) e.getSource();
					// The hand cursor appears over link runs only while not editing.
					if (!editing && getUrl(e) != null) {
						pane.setCursor(CAMConst.HAND_CURSOR);
					} else {
						pane.setCursor(CAMConst.DEFAULT_CURSOR);
					}
				}
			});

			MoveMouseMotionListener motionListener = new MoveMouseMotionListener();
			jTextPane.addMouseListener(motionListener);
			jTextPane.addMouseMotionListener(motionListener);

			jTextPane.getDocument().addUndoableEditListener(new UndoableEditListener() {
				public void undoableEditHappened(UndoableEditEvent e) {
					undoManager.addEdit(e.getEdit());
				}
			});

			jTextPane.addKeyListener(new KeyAdapter() {

				public void keyPressed(KeyEvent e) {
					switch (e.getKeyCode()) {
					case KeyEvent.VK_Z:
						// Undo and redo act only during editing and when the manager allows them;
						// the key event is consumed only when they act.
						if (editing && e.isControlDown()) {
							if (undoManager.canUndo()) {
								undoManager.undo();
								e.consume();
							}
						}
						break;
					case KeyEvent.VK_Y:
						if (editing && e.isControlDown()) {
							if (undoManager.canRedo()) {
								undoManager.redo();
								e.consume();
							}
						}
						break;
					}
				}
			});

			new DropDragListener(jTextPane) {
				public void processingDrag(File[] files, DropTargetDropEvent e) {
					// Dropped files are added to the message's attachments after the runtime check
					// passes; an empty drop changes nothing. The bean is saved, the document
					// rebuilt, and icons added back.
					if (!RuntimeUtil.confirmAndShowInfoJava15Above()) {
						return;
					}
					if (files.length == 0L) {
						return;
					}
					for (int i = 0; i < files.length; i++) {
						File f = files[i];
						Fusen.this.getMemoBean().getInnerMsg().addAttachment(f);
					}
					Fusen.this.save(Fusen.this.getMemoBean());
					// resizeDocument clears the pane but adds no icons, so addIcons has to follow
					// it.
					Fusen.this.resizeDocument();
					Fusen.this.addIcons();
				}
			};
			// The pane stays read-only; text changes go through the edit frame or an external
			// editor.
			jTextPane.setEditable(false);
			TextPaneUtil.setTabSize(jTextPane);
		}
		return jTextPane;
	}

	/**
	 * Uses the bean's font name and size. When the name is empty, both name and size come from the
	 * selected font of the messenger UI item's panel, so the bean's size is not used either.
	 */
	private void setFont() {
		String fontName = getMemoBean().getFontName();
		int fontSize = getMemoBean().getFontSize();
		if (!StringUtil.isExist(fontName)) {
			UIItem item = UIItemMgr.get("メッセンジャー");
			fontName = item.getPanel().getSelectedFontName();
			fontSize = item.getPanel().getSelectedFontSize();
		}
		jTextPane.setFont(new Font(fontName, Font.PLAIN, fontSize));
	}

	private JPanel southPanel = null;

	/**
	 * Right-aligned flow with no gaps that holds the grab corner. It is 13 px tall, and dragging
	 * it changes the height.
	 */
	private JPanel getSouthPanel() {
		if (southPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			flowLayout.setVgap(0);
			flowLayout.setHgap(0);
			southPanel = new JPanel();
			southPanel.setLayout(flowLayout);
			southPanel.setBackground(getMemoBean().getBackgroundColor());
			southPanel.setPreferredSize(new Dimension(230, 13));
			southPanel.add(grapLabel, null);
			southPanel.addMouseListener(adapter);
			southPanel.addMouseMotionListener(adapter);
		}
		return southPanel;
	}

	/**
	 * Maps the pointer to a document offset, finds the character run there and returns its href
	 * attribute, which is null for plain text. The cast requires the pane to use a
	 * DefaultStyledDocument.
	 */
	private String getUrl(MouseEvent e) {
		JTextPane pane = (JTextPane) e.getSource();
		int pos = pane.viewToModel(e.getPoint());
		DefaultStyledDocument doc = (DefaultStyledDocument) pane.getDocument();
		Element element = doc.getCharacterElement(pos);
		return (String) element.getAttributes().getAttribute(HREFATTRIBUTE);
	}

	/**
	 * No border and no horizontal bar; the vertical bar starts off until setScrollBarPolicy
	 * applies the bean's setting.
	 */
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setName("centerScrollPane");
			scrollPane.setBorder(null);
			scrollPane.setViewportBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			scrollPane.setViewportView(getJTextPane());
		}
		return scrollPane;
	}

	/**
	 * Writes the pane's plain text to a file named with the current time in the work directory,
	 * using String.getBytes and so the platform default charset. The file is marked read-only and
	 * for deletion at exit, then opened.
	 */
	private void oepnReadFile() {
		File f = new File(Main.getInstance().getWorkPath() + File.separator + "fusen_" + System.currentTimeMillis()
				+ ".txt");
		f.deleteOnExit();
		try {
			IOUtil.writeFileByte(f.getAbsolutePath(), jTextPane.getText().getBytes());
		} catch (IOException e) {
		}
		f.setReadOnly();
		UIUtils.openFile(f);
	}

	/**
	 * Ends an edit and does nothing unless editing is set. When isExist rejects the new text, the
	 * note is removed entirely. Otherwise it restores colours, and if the text differs from
	 * getInnerMessage it stores the text as the message, re-renders, saves and logs it with a new
	 * time. Finally the note is shown.
	 */
	private void deactivated(String changeText) {
		if (!editing)
			return;
		if (!StringUtil.isExist(changeText)) {
			remove();
			return;
		}
		jTextPane.setEditable(false);
		jTextPane.setSelectionStart(0);
		jTextPane.setSelectionEnd(0);
		jTextPane.setBackground(getMemoBean().getBackgroundColor());
		nouthPanel.setBackground(getMemoBean().getBackgroundColor());
		southPanel.setBackground(getMemoBean().getBackgroundColor());
		eastPanel.setBackground(getMemoBean().getBackgroundColor());
		westPanel.setBackground(getMemoBean().getBackgroundColor());

		// setupMessage below reapplies the bean's scroll setting, but only when the text changed.
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

		String msg = getInnerMessage();
		if (!changeText.equals(msg)) {
			getMemoBean().getInnerMsg().setMessage(changeText);
			setupMessage();
			save(getMemoBean());
			Message message = getMemoBean().getInnerMsg();
			message.setCurrentTime();
			LoggingMsg.write(message);
		}
		jTextPane.setCaretPosition(0);
		editing = false;
		// The note is shown always-on-top; notes not marked front drop that flag again through
		// RuntimeUtils.updateUI with a delay argument of 10.
		this.setAlwaysOnTop(true);
		this.setVisible(true);
		if (!this.getMemoBean().isFront()) {
			// remove alwaysontop
			RuntimeUtils.updateUI(new Runnable() {
				public void run() {
					setAlwaysOnTop(false);
				}
			}, 10);
		}
	}

	public MemoBean getMemoBean() {
		return memoBean;
	}

	/**
	 * Must be called before initialize, because the panels copy the bean's colour. The bean is
	 * also the fusenMap key for this note.
	 */
	public void setMemoBean(MemoBean fusenBean) {
		memoBean = fusenBean;
	}

	/**
	 * Missing files get the offline icon and existing files their system icon. The label shows the
	 * file name, with the full path as tooltip. When image painting is on and the file is an
	 * existing image, the label shows the image instead. The label is appended after a line break
	 * at the end of the document.
	 */
	private void addIcon(final File f) {
		ImageIcon c = null;
		if (!f.exists()) {
			c = ImageRegistry.getImageIcon("offline.gif");
		} else {
			c = UIUtils.getSystemIcon(f);
		}
		final JLabel label = new ClickableLabel(c);
		label.setText(f.getName());
		String path = f.getAbsolutePath();
		label.setToolTipText(path);

		if (getMemoBean().isPaintImage()) {
			/* 実在する画像ファイルに限る */
			if (ImageUtil.isImageFile(f.getName()) && new File(path).exists()) {
				/* 幅300ピクセルを超える画像は300ピクセルに */
				try {
					int width = ImageUtil.getWidth(path);
					BufferedImage bimage = null;
					// Images wider than 300 px are loaded at width 300 and others at 100%: an 800
					// px image is reduced to 300, a 250 px image stays 250.
					if (width > 300) {
						bimage = ImageUtil.getBufferedImage(path, "300", Main.getInstance());
					} else {
						bimage = ImageUtil.getBufferedImage(path, "100%", Main.getInstance());
					}
					label.setIcon(new ImageIcon(bimage));
					label.setHorizontalTextPosition(SwingConstants.CENTER);
					label.setVerticalTextPosition(SwingConstants.BOTTOM);
				} catch (IllegalArgumentException e) {
					ErrorHandler.dispose(e);
				}
			}
		}

		// Left click opens the file; right click opens the attachment menu, whose items find the
		// attachment by this label's text.
		label.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					UIUtils.clickPath(f.getAbsolutePath());
				}
				if (SwingUtilities.isRightMouseButton(e)) {
					JPopupMenu menu = getAttMenu();
					menu.show(label, e.getX(), e.getY());
				}
			}

			public void mouseEntered(MouseEvent e) {
				if (!editing)
					label.setForeground(Color.blue);
			}

			public void mouseExited(MouseEvent e) {
				label.setForeground(Color.black);
			}
		});

		// A line break goes in first and the caret moves to the end, because insertComponent
		// places the label at the caret.
		Document document = jTextPane.getDocument();
		try {
			document.insertString(document.getLength(), "\r\n", new SimpleAttributeSet());
		} catch (BadLocationException ex) {
			ex.printStackTrace();
		}
		jTextPane.setCaretPosition(document.getLength());
		jTextPane.insertComponent(label);
	}

	/**
	 * Toolbar with only the font and size boxes. Applying a font also records the chosen name and
	 * size in the bean and stores memoList.
	 */
	private class FusenFontStyleToolBar extends FontStyleToolBar {

		protected void initialize() {
			this.setSize(new Dimension(300, 20));
			this.setToolTipText("文字列を選択後、書式を指定してください。");
			this.add(this.getFontComboBox());
			this.add(this.getSizeComboBox());

		}

		public DefaultStyledDocument setFont(SimpleAttributeSet attr) {
			DefaultStyledDocument doc = super.setFont(attr);
			String name = fontComboBox.getSelectedItem().toString();
			int size = Integer.parseInt(sizeComboBox.getSelectedItem().toString());
			getMemoBean().setFontName(name);
			getMemoBean().setFontSize(size);
			XMLPersistence.store(memoList);
			return doc;
		}
		
	}

	/**
	 * Menu items are built once per note and reused by every popup that getMenu creates.
	 */
	private JCheckBoxMenuItem toFrontItem = null;
	private JMenuItem helpItem = null;
	private JMenuItem backColorItem = null;
	private JMenuItem windowOpaqueItem = null;
	private JMenuItem fontStyleItem = null;
	private JMenuItem undoItem = null;
	private JMenuItem redoItem = null;
	private JMenuItem logItem = null;
	private JMenuItem attFileItem = null;
	private JPopupMenu attMenu = null;
	private JMenuItem removeAttItem = null;
	private JMenuItem copyPathItem = null;
	/**
	 * Created in getJContentPane and added to the south panel.
	 */
	private JLabel grapLabel = null;
	private JCheckBoxMenuItem scrollViewItem = null;
	private JMenuItem editFinishItem = null;

	private JMenuItem minimumItem = null;

	private JMenu sizeMenu = null;

	private JMenuItem fixItem = null;

	private JMenuItem listItem = null;

	private JMenuItem notVisibleItem = null;

	private JMenuItem tearOffItem = null;

	private JMenuItem createMsgItem = null;

	private JMenuItem createNewItem = null;

	private JMenuItem editItem = null;

	private JMenuItem copyItem = null;

	private JCheckBoxMenuItem paintImageItem = null;

	private JCheckBoxMenuItem moveItem = null;

	private JMenuItem allNoVisibleItem = null;

	private JMenu textEditMenu = null;

	private JMenuItem textReadItem = null;

	private JMenuItem textWriteItem = null;

	/**
	 * A new popup is built on each right click from the cached items. The editing state picks
	 * between the edit-finish, undo and redo group and the edit and open-as-text group.
	 */
	private JPopupMenu getMenu() {

		JPopupMenu menu = new JPopupMenu();
		if (editing) {
			menu.add(getEditFinishItem());
			menu.add(getUndoItem());
			menu.add(getRedoItem());
			menu.addSeparator();
		}

		if (!editing) {
			menu.add(getEditItem());
			menu.add(getTextEditMenu());
		}
		menu.add(this.getCopyItem());
		menu.add(this.getAttFileItem());
		menu.addSeparator();

		menu.add(this.getCreateNewItem());
		menu.add(this.getCreateMsgItem());
		menu.addSeparator();

		menu.add(this.getFontStyleItem());
		menu.add(this.getBackColorItem());
		menu.add(this.getWindowOpaqueItem());

		menu.add(this.getSizeMenu());

		menu.addSeparator();

		menu.add(this.getToFrontItem());
		menu.add(this.getMoveItem());
		menu.add(this.getPaintImageItem());
		menu.add(this.getScrollViewItem());

		menu.addSeparator();

		menu.add(this.getNotVisibleItem());
		menu.add(this.getAllNoVisibleItem());
		menu.add(this.getTearOffItem());

		menu.addSeparator();

		menu.add(this.getListItem());
		menu.add(this.getLogItem());
		menu.add(this.getHelpItem());

		return menu;
	}

	/**
	 * Removing the note also deletes its bean from the saved list.
	 */
	private JMenuItem getTearOffItem() {
		if (tearOffItem == null) {
			tearOffItem = new JMenuItem();
			tearOffItem.setText("この付箋をはがす");
			tearOffItem.setIcon(ImageRegistry.getImageIcon("delete.gif"));
			tearOffItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					remove();
				}
			});
		}
		return tearOffItem;
	}

	private JMenuItem getCreateNewItem() {
		if (createNewItem == null) {
			createNewItem = new JMenuItem();
			createNewItem.setText("新規作成");
			createNewItem.setIcon(ImageRegistry.getImageIcon("fusen.png"));
			createNewItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					Fusen.showNew();
				}
			});
		}
		return createNewItem;
	}

	/**
	 * Copies the message text (not the title) and any attachments into the main input panel, then
	 * activates the main window.
	 */
	private JMenuItem getCreateMsgItem() {
		if (createMsgItem == null) {
			createMsgItem = new JMenuItem();
			createMsgItem.setText("メッセージ作成");
			createMsgItem.setIcon(ImageRegistry.getImageIcon("email_add.png"));
			createMsgItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					InputPanel input = Main.getInstance().getInputPanel();
					input.doAfter();
					input.getJTextPane().setText(getMemoBean().getInnerMsg().getMessage());
					ArrayList list = getMemoBean().getInnerMsg().getAttachments();
					if (CollectionsUtil.isExist(list)) {
						input.message.setAttachments(list);
						input.showAttachedButton();
					}
					Main.active();
				}
			});
		}
		return createMsgItem;
	}

	private JMenuItem getCopyItem() {
		if (copyItem == null) {
			copyItem = new JMenuItem();
			copyItem.setText("文字をコピー");
			copyItem.setIcon(ImageRegistry.getImageIcon("copy.gif"));
			copyItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Copies the selection, or the whole title and message when nothing is
					// selected.
					String select = Fusen.this.getJTextPane().getSelectedText();
					if (!StringUtil.isExist(select)) {
						select = getInnerMessage();
					}
					ClipboardUtil.copyToClipboad(select);
				}
			});
		}
		return copyItem;
	}

	private JMenuItem getEditItem() {
		if (editItem == null) {
			editItem = new JMenuItem();
			editItem.setText("編集");
			editItem.setIcon(ImageRegistry.getImageIcon("tag_blue_edit.png"));

			editItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					Fusen.edit(Fusen.this);
				}
			});
		}
		return editItem;
	}

	/**
	 * この付箋を破棄し、付箋設定から取り除きます。 <br>
	 */
	public void remove() {
		// Removes the bean from memoList, logging only when it was there, and stores the list
		// either way. Then it disposes the window registered for the bean and re-shows the visible
		// notes. It also works for a new bean that was never saved.
		if (Fusen.this.memoList.remove(getMemoBean())) {
			Fusen.logger.config("削除完了-" + getMemoBean());
		}
		XMLPersistence.store(memoList);
		Fusen f = (Fusen) Fusen.fusenMap.remove(getMemoBean());
		if (f != null) {
			f.setVisible(false);
			f.dispose();
		}
		Fusen.allVisible(true);
	}

	/**
	 * When isJava15Above holds, the choice is stored in the bean. Selecting turns on
	 * always-on-top; deselecting disposes all notes and reloads them from memoList, creating new
	 * windows. Otherwise a selection is reverted and a message shown.
	 */
	private JCheckBoxMenuItem getToFrontItem() {
		if (toFrontItem == null) {
			toFrontItem = new JCheckBoxMenuItem();
			toFrontItem.setText("常に手前に表示");
			toFrontItem.setIcon(ImageRegistry.getImageIcon("fusen_top.gif"));
			toFrontItem.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if (RuntimeUtils.isJava15Above()) {
						getMemoBean().setFront(toFrontItem.isSelected());
						XMLPersistence.store(memoList);
						if (toFrontItem.isSelected() && RuntimeUtils.isJava15Above()) {
							setAlwaysOnTop(true);
						} else {
							allDisable();
							Fusen.isLoaded = false;
							Fusen.load();
						}
					} else {
						if (toFrontItem.isSelected()) {
							MsgDialog.showInfoMessage("この操作はJRE1.5以上が必要です。");
							toFrontItem.setSelected(false);
						}
					}
				}
			});
		}
		return toFrontItem;
	}

	/**
	 * A chosen colour is applied to the text pane and all four edge strips and then stored;
	 * cancelling returns null and changes nothing.
	 */
	private JMenuItem getBackColorItem() {
		if (backColorItem == null) {
			backColorItem = new JMenuItem();
			backColorItem.setText("背景色の設定");
			backColorItem.setIcon(ImageRegistry.getImageIcon("color_swatch.png"));
			backColorItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					Color selectedColor = JColorChooser.showDialog(Fusen.this.jTextPane, "付箋の背景色を指定してください",
							getMemoBean().getBackgroundColor());
					if (selectedColor != null) {
						getMemoBean().setBackgroundColor(selectedColor);
						jTextPane.setBackground(selectedColor);
						eastPanel.setBackground(selectedColor);
						westPanel.setBackground(selectedColor);
						southPanel.setBackground(selectedColor);
						nouthPanel.setBackground(selectedColor);
						XMLPersistence.store(memoList);
					}
				}
			});
		}
		return backColorItem;
	}

	/**
	 * Enabled only when isJava16Above holds. The bean stores -1 for fully opaque: a stored -1 is
	 * passed to the dialog as 1, and a result of 1 is stored back as -1. Example: choosing 0.8
	 * stores 0.8, choosing 1 stores -1.
	 */
	private JMenuItem getWindowOpaqueItem() {
		if (windowOpaqueItem == null) {
			windowOpaqueItem = new JMenuItem();
			windowOpaqueItem.setEnabled(RuntimeUtils.isJava16Above());
			windowOpaqueItem.setText("半透明の設定");
			windowOpaqueItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (!RuntimeUtil.confirmAndShowInfoJava16Above()) {
						return;
					}
					float windowOpaque = Fusen.this.getMemoBean().getWindowOpaque();
					if (windowOpaque == -1) {
						windowOpaque = 1f;
					}
					windowOpaque = ComponentUtil.configWindowOpaque(Fusen.this, windowOpaque);
					if (windowOpaque == 1) {
						windowOpaque = -1;
					}
					Fusen.this.memoBean.setWindowOpaque(windowOpaque);
					Fusen.save(Fusen.this.memoBean);
				}
			});
		}
		return windowOpaqueItem;
	}

	/**
	 * Opens the local readme when isNotDisplayAdvert holds, otherwise a help page in the browser.
	 */
	private JMenuItem getHelpItem() {
		if (helpItem == null) {
			helpItem = new JMenuItem();
			helpItem.setText("ヘルプ");
			helpItem.setIcon(ImageRegistry.getImageIcon("help.gif"));
			helpItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (RuntimeUtil.isNotDisplayAdvert()) {
						UIUtils.openFile("readme.txt");
					} else {
						UIUtils.openBrowser("http://fusen-help.example/blog-entry-54.html");
					}
				}
			});
		}
		return helpItem;
	}

	/**
	 * Opens a modal font dialog 200 px left of the note. After it closes, whatever the name and
	 * size boxes show is stored in the bean and saved.
	 */
	private JMenuItem getFontStyleItem() {
		if (fontStyleItem == null) {
			fontStyleItem = new JMenuItem();
			fontStyleItem.setText("フォント設定");
			fontStyleItem.setIcon(ImageRegistry.getImageIcon("font.png"));
			fontStyleItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					FontStyleToolBar fontStyleToolBar = new FusenFontStyleToolBar();
					fontStyleToolBar.setJTextPane(jTextPane);
					fontStyleToolBar.selectFont();
					JDialog window = new JDialog();
					window.getContentPane().add(fontStyleToolBar);
					Point p = getMemoBean().getPoint();
					window.setLocation(p.x - 200, p.y);
					window.setModal(true);
					window.pack();
					window.setVisible(true);
					String fontName = fontStyleToolBar.fontComboBox.getSelectedItem().toString();
					int fontSize = Integer.parseInt(fontStyleToolBar.sizeComboBox.getSelectedItem().toString());
					Fusen.this.memoBean.setFontName(fontName);
					Fusen.this.memoBean.setFontSize(fontSize);
					Fusen.save(Fusen.this.memoBean);
				}
			});
		}
		return fontStyleItem;
	}

	/**
	 * Menu undo and redo act on the same manager the Ctrl+Z/Ctrl+Y keys use.
	 */
	private JMenuItem getUndoItem() {
		if (undoItem == null) {
			undoItem = new JMenuItem();
			undoItem.setText("元に戻す");
			undoItem.setIcon(ImageRegistry.getImageIcon("undo.gif"));

			undoItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					undoManager.undo();
				}
			});
		}
		return undoItem;
	}

	private JMenuItem getRedoItem() {
		if (redoItem == null) {
			redoItem = new JMenuItem();
			redoItem.setText("やり直し");
			redoItem.setIcon(ImageRegistry.getImageIcon("redo.gif"));

			redoItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					undoManager.redo();
				}
			});
		}
		return redoItem;
	}

	/**
	 * Label text comes from FusenLog's static name, and the same instance handles the click.
	 */
	private JMenuItem getLogItem() {
		if (logItem == null) {
			logItem = new JMenuItem();
			FusenLog fusenLog = new Fusen.FusenLog();
			logItem.setText(fusenLog.name);
			logItem.setIcon(ImageRegistry.getImageIcon("serch_log.gif"));
			logItem.addActionListener(fusenLog);
		}
		return logItem;
	}

	/**
	 * A file list on the clipboard takes priority; text is read only when there are no files. Text
	 * is appended below the current message in the pane, and files become attachments. editing is
	 * then forced on so deactivated commits the result.
	 */
	private JMenuItem getAttFileItem() {
		if (attFileItem == null) {
			attFileItem = new JMenuItem();
			attFileItem.setText("貼り付け");
			attFileItem.setToolTipText("クリップボードにあるテキスト、ファイル、画像を貼り付けます。");
			attFileItem.setIcon(ImageRegistry.getImageIcon("paste.gif"));
			attFileItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					List list = ClipboardUtil.getClipboadFileList();
					String s = "";
					if (!CollectionsUtil.isExist(list)) {
						s = ClipboardUtil.getClipboadString();
					}

					if (StringUtil.isExist(s)) {
						String msg = getInnerMessage();
						jTextPane.setText(msg + "\n" + s);
					}
					if (CollectionsUtil.isExist(list)) {
						Iterator itr = list.iterator();
						while (itr.hasNext()) {
							File file = (File) itr.next();
							getMemoBean().getInnerMsg().addAttachment(file);
						}
					}
					editing = true;
					deactivated(jTextPane.getText());
				}
			});
		}
		return attFileItem;
	}

	/**
	 * One shared popup for all attachment labels of this note; its handlers find the clicked label
	 * through the popup's invoker.
	 */
	private JPopupMenu getAttMenu() {
		if (attMenu == null) {
			attMenu = new JPopupMenu();
			attMenu.add(getRemoveAttItem());
			attMenu.add(getCopyPathItem());
		}
		return attMenu;
	}

	/**
	 * Removes the first attachment whose AttachedFile name equals the label text, then saves and
	 * rebuilds the text and icons; with duplicate names only the first match goes.
	 */
	private JMenuItem getRemoveAttItem() {
		if (removeAttItem == null) {
			removeAttItem = new JMenuItem();
			removeAttItem.setText("付箋から削除");
			removeAttItem.setToolTipText("実際のファイルは削除しません。");
			removeAttItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					Component obj = ((Component) e.getSource()).getParent();
					Component invoker = ((JPopupMenu) obj).getInvoker();
					if (invoker instanceof JLabel) {
						JLabel l = (JLabel) invoker;
						String name = l.getText();
						List list = getMemoBean().getInnerMsg().getAttachments();
						Iterator itr = list.iterator();
						while (itr.hasNext()) {
							AttachedFile file = (AttachedFile) itr.next();
							if (name.equals(file.getName())) {
								itr.remove();
								save(getMemoBean());
								resizeDocument();
								addIcons();
								return;
							}
						}
					}
				}
			});
		}
		return removeAttItem;
	}

	/**
	 * Copies the local path of the first attachment whose name equals the label text.
	 */
	private JMenuItem getCopyPathItem() {
		if (copyPathItem == null) {
			copyPathItem = new JMenuItem();
			copyPathItem.setText("ファイルパスをコピー");
			copyPathItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					Component obj = ((Component) e.getSource()).getParent();
					Component invoker = ((JPopupMenu) obj).getInvoker();
					if (invoker instanceof JLabel) {
						JLabel l = (JLabel) invoker;
						String name = l.getText();
						List list = getMemoBean().getInnerMsg().getAttachments();
						Iterator itr = list.iterator();
						while (itr.hasNext()) {
							AttachedFile file = (AttachedFile) itr.next();
							if (name.equals(file.getName())) {
								ClipboardUtil.copyToClipboad(file.getLocalPath());
								return;
							}
						}
					}
				}
			});
		}
		return copyPathItem;
	}

	/**
	 * The bean's scroll setting is updated, applied to the pane and saved.
	 */
	private JCheckBoxMenuItem getScrollViewItem() {
		if (scrollViewItem == null) {
			scrollViewItem = new JCheckBoxMenuItem();
			scrollViewItem.setText("スクロールバー表示");
			scrollViewItem.setIcon(ImageRegistry.getImageIcon("fusen_scrollbar.png"));
			scrollViewItem.setSelected(getMemoBean().isScrollBar());
			scrollViewItem.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					getMemoBean().setScrollBar(scrollViewItem.isSelected());
					setScrollBarPolicy();
					save(getMemoBean());
				}
			});
		}
		return scrollViewItem;
	}

	/**
	 * setupMessage re-renders so thumbnails appear or disappear according to the new setting.
	 */
	private JCheckBoxMenuItem getPaintImageItem() {
		if (paintImageItem == null) {
			paintImageItem = new JCheckBoxMenuItem();
			paintImageItem.setText("画像ファイルを表示");
			paintImageItem.setIcon(ImageRegistry.getImageIcon("picture.png"));
			paintImageItem.setSelected(getMemoBean().isPaintImage());
			paintImageItem.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					getMemoBean().setPaintImage(paintImageItem.isSelected());
					setupMessage();
					save(getMemoBean());
					getJTextPane().setCaretPosition(0);
				}
			});
		}
		return paintImageItem;
	}

	/**
	 * The checkbox shows the inverse of the bean's move flag: checked means the position is fixed.
	 */
	private JCheckBoxMenuItem getMoveItem() {
		if (moveItem == null) {
			moveItem = new JCheckBoxMenuItem();
			moveItem.setText("位置固定(Ctrlキー押下で移動)");
			moveItem.setIcon(ImageRegistry.getImageIcon("fusen_fix.png"));
			moveItem.setSelected(!getMemoBean().isMove());

			moveItem.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					getMemoBean().setMove(!moveItem.isSelected());
					save(getMemoBean());
				}
			});
		}
		return moveItem;
	}

	/**
	 * Commits the note pane's own text, not the edit frame's text area.
	 */
	private JMenuItem getEditFinishItem() {
		if (editFinishItem == null) {
			editFinishItem = new JMenuItem();
			editFinishItem.setText("編集完了");
			editFinishItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					deactivated(jTextPane.getText());
				}
			});
		}
		return editFinishItem;
	}

	/**
	 * Stores 120x40 as the bean size and text pane size and, when isJava15Above holds, gives the
	 * window a preferred size of 120x50 before packing and saving.
	 */
	private JMenuItem getMinimumItem() {
		if (minimumItem == null) {
			minimumItem = new JMenuItem();
			minimumItem.setText("最小化");
			minimumItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					Dimension d = new Dimension(120, 40);
					getMemoBean().setPreferredSize(d);
					jTextPane.setPreferredSize(getMemoBean().getPreferredSize());
					d.height = 50;
					if (RuntimeUtils.isJava15Above()) {
						setPreferredSize(d);
					}

					jTextPane.setCaretPosition(0);
					pack();
					save(getMemoBean());
				}
			});
		}
		return minimumItem;
	}

	private JMenu getSizeMenu() {
		if (sizeMenu == null) {
			sizeMenu = new JMenu();
			sizeMenu.setText("サイズ変更");
			sizeMenu.setIcon(ImageRegistry.getImageIcon("compact.png"));
			sizeMenu.add(getMinimumItem());
			sizeMenu.add(getFixItem());
		}
		return sizeMenu;
	}

	/**
	 * Clears the stored size so resizeDocument estimates one from the text again, then re-adds
	 * icons.
	 */
	private JMenuItem getFixItem() {
		if (fixItem == null) {
			fixItem = new JMenuItem();
			fixItem.setText("最適化");
			fixItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					getMemoBean().setPreferredSize(null);
					save(getMemoBean());
					resizeDocument();
					addIcons();
				}
			});
		}
		return fixItem;
	}

	private JMenuItem getListItem() {
		if (listItem == null) {
			listItem = new JMenuItem();
			listItem.setText("付箋一覧");
			listItem.setIcon(ImageRegistry.getImageIcon("fusenList.png"));

			listItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					FusenListDialog dialog = new FusenListDialog();
					dialog.setTitle("付箋一覧");
					dialog.initialize();
					dialog.setVisible(true);
				}
			});
		}
		return listItem;
	}

	/**
	 * Marks the bean hidden, hides its window found through fusenMap, re-shows the other visible
	 * notes and stores the list.
	 */
	private JMenuItem getNotVisibleItem() {
		if (notVisibleItem == null) {
			notVisibleItem = new JMenuItem();
			notVisibleItem.setText("この付箋を非表示状態に");
			notVisibleItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					MemoBean bean = getMemoBean();
					bean.setVisible(false);
					Fusen f = (Fusen) Fusen.fusenMap.get(bean);
					f.setVisible(false);
					Fusen.allVisible(true);
					XMLPersistence.store(memoList);
				}
			});
		}
		return notVisibleItem;
	}

	/**
	 * Briefly shows an empty window while allVisible(false) sends every visible note to the back.
	 */
	private JMenuItem getAllNoVisibleItem() {
		if (allNoVisibleItem == null) {
			allNoVisibleItem = new JMenuItem();
			allNoVisibleItem.setText("全付箋を背面に移動");
			allNoVisibleItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					final JWindow w = new JWindow();
					w.setVisible(true);
					Fusen.allVisible(false);
					w.setVisible(false);
					w.dispose();
				}
			});
		}
		return allNoVisibleItem;
	}

	private JMenu getTextEditMenu() {
		if (textEditMenu == null) {
			textEditMenu = new JMenu();
			textEditMenu.setText("テキストで開く");
			textEditMenu.setIcon(ImageRegistry.getImageIcon("page_edit.png"));
			textEditMenu.add(getTextReadItem());
			textEditMenu.add(getTextWriteItem());
		}
		return textEditMenu;
	}

	private JMenuItem getTextReadItem() {
		if (textReadItem == null) {
			textReadItem = new JMenuItem();
			textReadItem.setText("閲覧モード");
			textReadItem.setToolTipText("付箋の内容をテキストファイルで開きます。");
			textReadItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					oepnReadFile();
				}
			});
		}
		return textReadItem;
	}

	/**
	 * On a background thread it shows the confirm message and calls openFileRead on the pane. It
	 * then sets editing and, on the event thread, commits the pane text through deactivated and
	 * re-shows all notes.
	 */
	private JMenuItem getTextWriteItem() {
		if (textWriteItem == null) {
			textWriteItem = new JMenuItem();
			textWriteItem.setText("編集モード");
			textWriteItem.setToolTipText("テキストファイルの編集が完了し、閉じると付箋にも反映されます。");
			textWriteItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					new Thread() {
						@Override
						public void run() {
							String message = "テキストエディタで編集します。\n編集した内容は、テキストエディタ上で保存を行うと、\n都度付箋に反映されます。";
							MsgDialog.showOptionConfirm("cam.confirmCreateFusenWithEditorAuto", jTextPane, message);
							UIUtils.openFileRead(jTextPane);
							editing = true;
							EventQueue.invokeLater(new Runnable() {
								@Override
								public void run() {
									Fusen.this.deactivated(Fusen.this.jTextPane.getText());
									Fusen.allVisible(true);
								}
							});
						}
					}.start();
				}
			});
		}
		return textWriteItem;
	}

	/**
	 * Turns on the add-on option on first use, checks its menu item and saves the window settings;
	 * an option that is already on is left as is.
	 */
	private static void enableFusenAddonIfNeeded() {
		if (!SaveWindow.getLocation().isAddFusen()) {
			SaveWindow.getLocation().setAddFusen(true);
			Fusen.getAddFusenMenu().setSelected(true);
			SaveWindow.saveWindowLocation();
		}
	}

	/**
	 * Opens log search for the file named LOG_NAME with .log in the configured log directory, or
	 * shows an info message when that file does not exist. The static name is used for both the
	 * menu label and the dialog title.
	 */
	public static class FusenLog implements ActionListener {
		
		public static String name = "付箋ログ検索";

		public void actionPerformed(ActionEvent e) {
			String logDir = ApplicationConfig.getInstance().getLogDir();
			String logName = LOG_NAME;
			String path = logDir + File.separator + logName + ".log";
			File f = new File(path).getAbsoluteFile();
			if (!f.exists()) {
				MsgDialog.showInfoMessage("ログファイルがありません。");
			} else {
				SearchLogDialog dialog = new SearchLogDialog();
				dialog.setTitle(name);
				dialog.initialize();
				dialog.getLogFileJComboBox().setSelectedItem(logName);
				dialog.setVisible(true);
			}
		}

	}
}
