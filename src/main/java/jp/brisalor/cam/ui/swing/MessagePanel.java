/*
 * Shows a read-only HTML message log in a scrolling text pane and turns clicks on the icons
 * embedded in that log into actions. Callers queue HTML fragments with addHTMLBuff and then
 * flushBuff or flushBuffByQuot inserts the whole queue into the document in one step. Each icon is
 * a link whose href is a message key. Static maps shared by every panel (msgIDs, sealedletters,
 * packid_msgid_links, downloadIDs) resolve that key to a Message or to popup text. A click stores
 * the message in the static linkedMessage before the matching handler runs. The handlers swap icon
 * markup, fold and unfold message bodies through work files, open sealed messages and send open
 * notices over UDP, and select the sender or recipients in the user tree; most display changes
 * also refresh lastMsgWriteTime.
 */
package jp.brisalor.cam.ui.swing;

import app.common.ErrorHandler;
import app.swing.util.TextPaneUtil;
import app.util.DateUtil;
import app.util.HTMLUtil;
import app.util.IOUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.XSS;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ActionMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.MsgStarLabelMap;
import jp.brisalor.cam.config.ReactIcon;
import jp.brisalor.cam.config.msgstatus.MessageStatusMgr;
import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.SendResult;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.actions.help.FriendInvite;
import jp.brisalor.cam.ui.swing.actions.quickmsg.QuickMessageAction;
import jp.brisalor.cam.ui.swing.actions.quickmsg.ReactIconAction;
import jp.brisalor.cam.ui.swing.actions.quickmsg.ReactIconUtil;
import jp.brisalor.cam.ui.swing.calendar.NotifyScheduleDelegate;
import jp.brisalor.cam.ui.swing.common.CAMTextPane;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.dialog.FontSettingPanel;
import jp.brisalor.cam.ui.swing.dialog.RecvAttachedFileDialog;
import jp.brisalor.cam.ui.swing.tree.JTreeCommon;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;
import jp.brisalor.cam.ui.swing.util.TaskTrayUtil;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.GetChatSendInfo;

import org.bushe.swing.action.ActionUIFactory;

/**
 * Font name, size and background colour are held per instance and are applied only when
 * getJTextPane builds a pane. A change takes effect after initDocument rebuilds the pane, and that
 * rebuild drops the current content.
 */
public class MessagePanel extends JPanel {

    /**
     * Resolved once when the class loads. It is used only to build the log path shown in the popup
     * menu labels and tooltips.
     */
    private static String logdir = new File(ApplicationConfig.getInstance().getLogDir()).getAbsolutePath();

    /**
     * Text-pane position of the last clicked send-confirmation icon. It is stored statically just
     * before the confirmation request packet is sent.
     */
    public static Point chatOpenPoint;

    /**
     * Keyed by the same string that is used as the link href and as the suffix of the
     * OUTER_/INNER_ div ids. That shared key lets both link clicks and plain clicks on a message
     * body resolve to the same Message.
     */
    public static HashMap<String, Message> msgIDs = new HashMap<String, Message>();
    /**
     * Maps MSGID_ plus Message.getId() to an HTML list with one line per recipient.
     * setSealedLetterView creates the entry, replaceSealedLetterView rewrites single lines, and
     * the sealed-letter icon popup displays it.
     */
    public static HashMap sealedletters = new HashMap();
    /**
     * Translates the id passed to replaceSealedLetterView into the id used after MSGID_ in the
     * sealedletters key.
     */
    public static HashMap packid_msgid_links = new HashMap();
    /**
     * Looked up with the trimmed href of links that are not message, schedule, invite or URL
     * links, to find the message whose attachments should be downloaded.
     */
    public static HashMap downloadIDs = new HashMap();
    /**
     * Prefix of every message-link href. hyperlinkUpdate uses it to tell message icons apart from
     * other link kinds.
     */
    public static final String MSGID = "MSGID_";

    /**
     * Icon file names. hyperlinkUpdate reduces the clicked image src to its file name and matches
     * it against these, mostly by suffix, so renaming an image file disables its click branch.
     */
    public static final String reply_icon = "panel-reply.png";

    /**
     * changeIcon always renders these two names through getOpenImageTag, even when a file of that
     * name exists in the working directory.
     */
    public static final String send_msg = "snd_msg.gif";
    public static final String recv_msg = "recv_msg.gif";
    /**
     * Marks an unread message. replaceNewIcon searches for this image and replaces it with a photo
     * thumbnail or the send/receive icon.
     */
    public static final String new_msg = "new.gif";

    public static final String quotation_icon = "panel-quote.png";
    public static final String open_icon = "panel-open.png";
    public static final String sealedletter_icon = "panel-sealedletter.png";
    public static final String sealedletter_opened_icon = "panel-sealedletter_opened.png";
    public static final String sealedletter_chat_icon = "panel-sealedletter-chat.png";

    public static final String maruti_icon = "panel-maruti.gif";
    public static final String etc_icon = "panel-etc.png";
    /**
     * Clicking either star shows the other one, and MsgStarLabelMap toggles the stored state for
     * that message key.
     */
    public static final String star_off_icon = "star_off.png";
    public static final String star_on_icon = "star_on.png";
    /**
     * All three information icons contain panel-info, so the single contains test in
     * hyperlinkUpdate handles them alike.
     */
    public static final String information_icon_attention = "panel-info_attention.png";
    public static final String information_icon = "panel-info.png";

    public static final String information_icon_sent = "panel-info_sent.png";
    public static final String trash_icon = "trash.gif";

    /**
     * The pair is used as the fold toggle. The icon clicked tells closeMessage whether the message
     * is currently expanded (messageOpend) or folded (messageClosed).
     */
    public static final String messageOpend_icon = "messageOpend.png";
    public static final String messageClosed_icon = "messageClosed.png";

    public static final String file_open = "file_open.gif";

    /**
     * Format pattern filled with the message link id, giving one work file per folded message.
     * Main.getInstance() must already work when this class is first loaded.
     */
    public static final String FOLDING_PATH = Main.getInstance().getWorkPath() + File.separator + "%s_msg.txt";

    /**
     * Replaced by a new Adapter every time getJTextPane builds a new pane.
     */
    protected MessagePanel.Adapter mouseAdapter = null;

    /**
     * Panel or tab name held in this field. UIItemMgr.isMessenger, BalloonView and tree selection
     * use it to tell the messenger tab from user tabs.
     */
    private String name = null;
    private Color selectedColor = Color.white;
    /**
     * These defaults are overwritten in the constructor, because selectedFontName starts out null
     * and initFont therefore runs.
     */
    private int selectedFontSize = 14;
    private String selectedFontName;
    private boolean isOpenedTab = true;
    private long lastSaveTime;/* 保存した日時 */
    /**
     * Set to the current time by updateLastMsgWriteTime whenever this panel's display is changed
     * through the buffer, icon or fold methods.
     */
    private long lastMsgWriteTime;
    private int loadDaysWhenLaunch = 1;/* 起動時に取り込む日数 */
    /**
     * Null until the first call to initDocument or getJTextPane. clear, the flush methods and the
     * icon handlers all need a built pane.
     */
    protected JTextPane jTextPane = null;
    /**
     * Document of the current pane. It is reassigned each time a new pane is built, so an
     * HTMLDocument obtained earlier stops reflecting what is shown after initDocument.
     */
    protected HTMLDocument doc;
    protected JScrollPane jScrollPane = null;
    private FontSettingPanel fontSettingPanel = null;
    private JPopupMenu menu = null;

    /**
     * Pending HTML not yet inserted. The buffer object also serves as the lock shared by
     * addHTMLBuff and both flush methods.
     */
    private StringBuffer buffer;

    /**
     * Builds one red unopened line per member, with each user name passed through XSS.sanitizeTag
     * and lines separated by a newline. Calling it again for the same message replaces the earlier
     * list. For members A and B the stored value is two lines, A－未開封 and B－未開封, each wrapped in
     * the red font tag.
     */
    public static void setSealedLetterView(List members, Message message) {
        StringBuffer seal = new StringBuffer("");
        for (Iterator iter = members.iterator(); iter.hasNext();) {
            User member = (User) iter.next();
            seal.append(getUnopenedStr(XSS.sanitizeTag(member.getUserName())) + "\n");
        }
        sealedletters.put(MSGID + message.getId(), seal.toString());
    }

    /**
     * 指定されたユーザの表記を「未開封」から「開封済」に変更する
     */
    static synchronized void replaceSealedLetterView(String id, String userId, String userName, String time) {
        // The incoming id is first mapped through packid_msgid_links, and only then used as part
        // of the sealedletters key.
        id = (String) packid_msgid_links.get(id);
        String str = (String) sealedletters.get(MSGID + id);
        // When no list exists for the message, a fixed placeholder is stored under the key
        // instead.
        if (str == null) {
            str = "不明";
        } else {
            // The name is escaped in the same way as in setSealedLetterView, because
            // StringUtil.replace needs the exact unopened text to find the line. Only that user's
            // line changes: the unopened marker becomes the opened marker plus the time formatted
            // with the HH時mm分ss秒 pattern, inside the same red font tag.
            userName = XSS.sanitizeTag(userName);
            str = StringUtil.replace(str, getUnopenedStr(userName), userName + "－開封済（" + DateUtil
                    .toStringDate(time, "HH時mm分ss秒") + "）");
        }
        sealedletters.put(MSGID + id, str);
        // Records in MessageStatusMgr, under the same MSGID_ key, that this user has opened the
        // message.
        MessageStatusMgr.setOpenTime(MSGID + id, userId);
    }

    /**
     * Both setSealedLetterView and replaceSealedLetterView call this, so the text they build and
     * the text they search for are identical. Changing the markup here affects both at once.
     */
    private static String getUnopenedStr(String userName) {
        return "<font color='#FF0000'>" + userName + "－未開封</font>";
    }

    /**
     * Sets the fonts before the layout is built. The text pane itself is not created here, so
     * initDocument or getJTextPane must run before content is added or flushed.
     */
    public MessagePanel() {
        super();
        if (!StringUtil.isExist(selectedFontName)) {
            initFont();
        }
        buffer = new StringBuffer();
        initialize();
    }

    /**
     * Any exception raised while validating the component tree is passed to ErrorHandler instead
     * of propagating to the caller of validate.
     */
    @Override
    public void validateTree() {
        try {
            super.validateTree();
        } catch (Exception e) {
            ErrorHandler.dispose(e);
        }
    }

    /**
     * Throws away the current pane together with its content and installs a new empty pane built
     * with the current font and colour; doc then points to the new document.
     */
    public void initDocument() {
        if (jTextPane != null) {
            jScrollPane.remove(jTextPane);
            jTextPane = null;
        }
        jScrollPane.setViewportView(getJTextPane());
    }

    /**
     * Empties the displayed document. It needs a pane built by initDocument or getJTextPane first.
     */
    public void clear() {
        jTextPane.setText("");
    }

    /**
     * Runs on the event queue so the scroll bar maximum already includes layout changes queued
     * before it. It then moves the bar to that maximum, which shows the bottom of the log.
     */
    public void endScroll() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JScrollBar vBar = jScrollPane.getVerticalScrollBar();
                double vBarMax = vBar.getMaximum();
                vBar.setValue((int) vBarMax);
            }
        });
    }

    /**
     * A newline is added in front only when the document already has content; the buffer's own
     * content is not checked. For example, two calls on an empty document before a flush produce
     * no separating newline, while a later call after a flush gets one.
     */
    public void addHTMLBuff(String text) {
        synchronized (buffer) {
            if (doc.getLength() != 0) {
                text = "\n" + text;
            }
            buffer.append(text);
        }
    }

    /**
     * Inserts the whole buffer at the end of the document in one insertHTML call with pop and push
     * depth 0, moves the caret to the end, and records the write time. The buffer is emptied in
     * the finally block, so HTML that fails to insert is discarded rather than retried.
     */
    public void flushBuff() {
        RuntimeUtils.updateUI(new Runnable() {
            @Override
            public void run() {
                synchronized (buffer) {
                    try {
                        HTMLEditorKit ekit = (HTMLEditorKit) jTextPane.getEditorKit();
                        ekit.insertHTML(doc, doc.getLength(), buffer.toString(), 0, 0, null);
                        jTextPane.setCaretPosition(jTextPane.getDocument().getLength());
                        updateLastMsgWriteTime();

                    } catch (Exception ex) {
                        ErrorHandler.dispose(ex);
                    } finally {
                        buffer.setLength(0);
                    }
                }
            }
        });
    }

    /**
     * Same as flushBuff, except that the buffered HTML is appended inside the given div with
     * insertBeforeEnd, so quoted replies end up nested in the quoted message's block.
     */
    public void flushBuffByQuot(final HTMLDocument.BlockElement div) {
        RuntimeUtils.updateUI(new Runnable() {
            @Override
            public void run() {
                synchronized (buffer) {
                    try {
                        doc.insertBeforeEnd(div, buffer.toString());
                        jTextPane.setCaretPosition(jTextPane.getDocument().getLength());
                        updateLastMsgWriteTime();
                    } catch (Exception ex) {
                        ErrorHandler.dispose(ex);
                    } finally {
                        buffer.setLength(0);
                    }
                }
            }
        });
    }

    /**
     * Reads the values from the panel that getFontSettingPanel built last, so getFontSettingPanel
     * must have been called before this. The pane is then rebuilt, which clears the displayed log.
     */
    public void settingFont() {
        selectedColor = fontSettingPanel.getSelectedColor();
        selectedFontName = fontSettingPanel.getSelectedFontName();
        selectedFontSize = fontSettingPanel.getSelectedFontSize();
        initDocument();
    }

    /**
     * Resets the colour to white and the fonts to their platform defaults, then rebuilds the pane,
     * which also clears it.
     */
    public void settingDefaultFont() {
        selectedColor = Color.white;
        initFont();
        initDocument();
    }

    /**
     * On Windows Vista and above, uses the configured default font at size 13; otherwise a fixed
     * font name at size 14.
     */
    private void initFont() {
        if (RuntimeUtils.isWindowsVistaAbove()) {
            selectedFontName = ApplicationConfig.getInstance().getDefaultFontName();
            selectedFontSize = 13;
        } else {
            selectedFontName = "ＭＳ Ｐゴシック";
            selectedFontSize = 14;
        }
    }

    private void initialize() {
        setLayout(new BorderLayout());
        add(getJScrollPane(), null);
    }

    public JTextPane refJTextPane() {
        return this.jTextPane;
    }

    /**
     * Created lazily. The vertical bar is always shown, so the viewport width stays the same
     * whether or not content overflows.
     */
    public JScrollPane getJScrollPane() {
        if (jScrollPane == null) {
            jScrollPane = new JScrollPane();
            jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        }
        return jScrollPane;
    }

    /**
     * Builds the pane lazily with the current font and colour. doc is read after setEditorKit,
     * because installing a kit gives the pane a new document created by that kit.
     */
    public JTextPane getJTextPane() {
        if (jTextPane == null) {
            jTextPane = new CAMTextPane();
            jTextPane.setPreferredSize(new java.awt.Dimension(280, 150));
            jTextPane.setBackground(selectedColor);
            jTextPane.setEditable(false);
            jTextPane.setEditorKit(TextPaneUtil.getHTMLEditorKit(selectedFontName, selectedFontSize));
            doc = (HTMLDocument) jTextPane.getDocument();
            jTextPane.addHyperlinkListener(new LinkClickListner());
            mouseAdapter = new Adapter();
            jTextPane.addMouseListener(mouseAdapter);
            TextPaneUtil.removeCtrl_HKey(jTextPane);
            if (RuntimeUtils.isWindows()) {
                // The removal is made in the action map two parents above the pane's own map, not
                // in the pane's own map.
                ActionMap map = jTextPane.getActionMap();
                map = map.getParent().getParent();
                // クリップボードコピーの既定アクションを外す
                map.remove("copy-to-clipboard");
            }
        }
        return jTextPane;
    }

    /**
     * メッセージパネルのメニュー（MainMessagePopup）を表示する
     */
    public void showMainMessagePopup(MouseEvent e) {
        if (menu == null) {
            menu = BarFactory.createPopupMenu("MainMessagePopup");
        }

        // メッセージをログファイルで開く
        String tabName = UIUtils.getActiveRightTabPaneName();
        tabName = UIItemMgr.convertMessngerNameIfUserTab(tabName); // ユーザタブの場合はメッセンジャー名に変換
        // Log path without the .log extension; it is used only in the tooltips.
        String path = logdir + File.separator + tabName;
        JMenuItem m1 = UIUtils.serchMenuItem(menu, "ReferLogText");
        m1.setText("ログ-テキストで参照(" + tabName + ".log)");

        m1.setToolTipText("ログファイルをテキストエディタで参照します。(" + path + ".log)");
        JMenuItem m2 = UIUtils.serchMenuItem(menu, "ReferLogViewer");
        m2.setText("ログ-ビューワで参照(" + tabName + ".log)");
        m2.setToolTipText("ログファイルをログビューワで参照します。(" + path + ".log)");
        // The viewer item is enabled only when a log viewer is configured.
        m2.setEnabled(StringUtil.isExist(ApplicationConfig.getInstance().getLogViewer()));

        String name = UIUtils.getActiveRightTabPaneName();
        // Assumes UIItemMgr has an entry for the active tab, since item is dereferenced without a
        // null check.
        UIItem item = UIItemMgr.get(name);
        JCheckBoxMenuItem threadItem = (JCheckBoxMenuItem) UIUtils.serchMenuItem(menu, "EnableMessageThread");
        threadItem.setSelected(item.isEnableMessageThread());

        JMenuItem closeMessageTabItem = UIUtils.serchMenuItem(menu, "CloseMessageTab");
        // The close-tab item is disabled on the messenger tab and enabled on every other tab.
        if (UIItemMgr.isMessengerName(name)) {
            closeMessageTabItem.setEnabled(false);
        } else {
            closeMessageTabItem.setEnabled(true);
        }

        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Left click moves focus to the input panel and, when the click lands on message text, clears
     * the new-message mark and selects that message's user. Right click shows the panel menu. Any
     * other button updates the tree selection on older Java versions and clears the balloon and
     * tray notification.
     */
    final private class Adapter extends MouseAdapter {
        /**
         * 選択状態にし、下段のgetInputPanelにフォーカスをセットする
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                try {
                    InputPanel.focus();
                    Element ele = doc.getCharacterElement(jTextPane.viewToModel(e.getPoint()));
                    // Only text runs and line breaks lead to a message. A click on an image or on
                    // empty space stops here.
                    if (!ele.getName().equalsIgnoreCase("content") && !ele.getName().equalsIgnoreCase("br")) {
                        return;
                    }
                    // The grandparent of the clicked run is taken as the message div.
                    Element divParent = ele.getParentElement().getParentElement();
                    int divStartOffset = divParent.getStartOffset();
                    int divEndOffset = divParent.getEndOffset();
                    // A block that spans at most 1 character holds nothing but its trailing
                    // newline, so there is no message to resolve.
                    if ((divEndOffset - divStartOffset) <= 1) {
                        return;
                    }
                    if (!(divParent instanceof HTMLDocument.BlockElement)) {
                        return;
                    }
                    HTMLDocument.BlockElement div = (HTMLDocument.BlockElement) divParent;
                    if (div.getAttribute(HTML.Attribute.ID) != null) {
                        String id = div.getAttribute(HTML.Attribute.ID).toString();
                        // Removes the prefixes to recover the msgIDs key. For example, OUTER_
                        // followed by a message key becomes the key alone.
                        id = id.replace("INNER_", "");
                        id = id.replace("OUTER_", "");
                        Message msg = msgIDs.get(id);
                        if (msg != null) {
                            replaceNewIcon(msg);
                            // The message must be stored in the static field before selectUser
                            // runs, because selectUser reads it from there.
                            linkedMessage = msg;
                            selectUser();
                        }
                    }

                } catch (Exception e2) {
                    ErrorHandler.dispose(e2);
                }
            } else if (SwingUtilities.isRightMouseButton(e)) {
                showMainMessagePopup(e);
            } else {
                if (!RuntimeUtils.isJava15Above()) {
                    UIUtils.selectTree(name);
                }
                // 開封通知の処理くわえる
                if (!UIUtils.hasSealedMessage(MessagePanel.this)) {
                    BalloonView.removeBallon(name);
                }
                TaskTrayUtil.replaceImageWithDelete(Main.getTryIcon());
            }

        }
    }

    /**
     * Dispatches activated links by their href. MSGID_ links are further dispatched by the file
     * name of the clicked image; schedule links, invite links, URLs and download links each have
     * their own branch. Any exception ends in a critical message dialog.
     */
    protected final class LinkClickListner implements HyperlinkListener {

        public void hyperlinkUpdate(final HyperlinkEvent e) {
            try {
                // Hover enter and exit events are ignored; only actual clicks go on.
                if (!e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                    return;
                }
                String id = e.getDescription();
                if (id.startsWith(MSGID)) {
                    // Stores the clicked message in the shared static field that the helper
                    // methods and the nested threads read. Links to messages that are no longer in
                    // msgIDs do nothing.
                    linkedMessage = msgIDs.get(id);
                    if (linkedMessage == null) {
                        return;
                    }

                    // Links with no image src are ignored. The src is then reduced to its file
                    // name so that full thumbnail paths can be compared by suffix.
                    String iconname = getIconName(e);
                    if (iconname == null) {
                        return;
                    }
                    iconname = IOUtil.getFileName(iconname);

                    // Subclass hook that runs before the common handling, so an override cannot
                    // stop the new-icon update or the branch below.
                    hyperlinkUpdateSub(id, iconname, e); // selfでoverrideする場合

                    replaceNewIcon(linkedMessage);

                    /* 開封メッセージ */
                    if (iconname.endsWith(open_icon)) {
                        // An AbstractElement is its own attribute set, so this cast yields the run
                        // element itself, which openIcon then replaces with the message body.
                        HTMLDocument.RunElement run = (HTMLDocument.RunElement) e.getSourceElement();
                        AbstractDocument.AbstractElement set = (AbstractDocument.AbstractElement) run.getAttributes();
                        openIcon(set);
                        /* お気にいりメッセージ */
                    } else if (iconname.endsWith(star_off_icon) || iconname.endsWith(star_on_icon)) {
                        HTMLDocument.RunElement run = (HTMLDocument.RunElement) e.getSourceElement();
                        String msgid = id;
                        Element element = run.getParentElement();
                        // Toggles the star: off becomes on and on becomes off. The change is
                        // applied to the link's parent element, and MsgStarLabelMap flips the
                        // stored state.
                        String icon = iconname.endsWith(star_off_icon) ? star_on_icon : star_off_icon;
                        changeIcon(msgid, element, icon);
                        MsgStarLabelMap.changeStar(msgid);
                        /* メッセージを閉じる */
                    } else if (iconname.endsWith(messageClosed_icon) || iconname.endsWith(messageOpend_icon)) {
                        if (showInvlidLinkMessage(e)) {
                            return;
                        }
                        closeMessage(e, id, iconname);

                        /* リプライ */
                    } else if (iconname.endsWith(reply_icon)) {

                        Point p = getPoint(e);
                        replyIcon(p);
                        /* 引用 */
                    } else if (iconname.endsWith(quotation_icon)) {

                        Point p = getPoint(e);
                        quotationIcon(p, id);

                    } else if (iconname.endsWith(recv_msg)) {
                        selectUser(true);

                        /* 添付 */
                    } else if (iconname.endsWith(file_open)) {
                        PopupView view = null;
                        // 高速化処理で既にマップに存在する場合は処理速度が変わらないためポップアップしない。
                        if ((RecvAttachedFileDialog.MSG_DIALOG_MAP.get(linkedMessage.getIdStr()) == null) && (linkedMessage.sumAttachment() >= 5000000)) {
                            view = PopupView.processing(jTextPane, "ダウンロード", 0);
                        }
                        final PopupView view2 = view;
                        // Copies the static linkedMessage into a final local so that a later click
                        // cannot change the message this thread works on.
                        final Message clickedMessage = linkedMessage;
                        new Thread() {
                            @Override
                            public void run() {
                                RecvAttachedFileDialog dialog = (RecvAttachedFileDialog) RecvAttachedFileDialog.MSG_DIALOG_MAP
                                        .get(clickedMessage.getIdStr());

                                if (dialog == null) {
                                    dialog = new RecvAttachedFileDialog(clickedMessage);

                                    // ただちに開く機能無効化
                                    dialog.openFirstCheckBox.setSelected(false);
                                    dialog.openFolderCheckBox.setSelected(false);
                                    dialog.addSendUserNameCheckBox.setSelected(true);
                                    dialog.addDateFolderCheckBox.setSelected(true);
                                    dialog.sameFileConfirmCheckBox.setSelected(true); // 同一チェック

                                    // The progress popup is disposed whatever the result. On a
                                    // false result nothing is opened.
                                    boolean ret = dialog.execute(true);
                                    if (view2 != null) {
                                        view2.dispose();
                                    }
                                    if (!ret) {
                                        return;
                                    }
                                    // For messages whose class name ends with DocShareMessage, the
                                    // cached dialog is dropped, so the next click runs a new
                                    // download.
                                    if (clickedMessage.getClass().getName().endsWith("DocShareMessage")) {
                                        RecvAttachedFileDialog.MSG_DIALOG_MAP.remove(clickedMessage.getIdStr());
                                    }
                                }
                                final List atts = dialog.message.getAttachments();

                                // A single attachment is opened directly from its local path. With
                                // two or more, a popup menu is built on the event thread listing
                                // each by name and system icon, and each item opens its own file.
                                if (atts.size() == 1) {
                                    AttachedFile atta = (AttachedFile) dialog.message.getAttachments().get(0);

                                    UIUtils.openFileSafe(new File(atta.localPath));

                                } else {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            JPopupMenu menu = new JPopupMenu();
                                            for (Iterator iter = atts.iterator(); iter.hasNext();) {
                                                final AttachedFile attachedFile = (AttachedFile) iter.next();
                                                JMenuItem item = new JMenuItem(attachedFile.name);
                                                item.setIcon(UIUtils.getSystemIcon(attachedFile.getFile()));
                                                item.addActionListener(new ActionListener() {
                                                    public void actionPerformed(ActionEvent e) {
                                                        UIUtils.openFileSafe(new File(attachedFile.localPath));
                                                    }
                                                });

                                                menu.add(item);
                                            }

                                            // Uses the hyperlink event captured from the enclosing
                                            // method, so the menu appears next to the clicked icon
                                            // even though the download ran on another thread.
                                            Point p = getPoint(e);
                                            menu.show(jTextPane, (int) p.getX() + 30, (int) p.getY() + 5);

                                        }
                                    });

                                }
                            }
                        }.start();

                        /* 丸チマーク */
                    } else if (iconname.endsWith(maruti_icon)) {

                        if (showInvlidLinkMessage(e)) {
                            return;
                        }

                        selectUser();

                        Point p = getPoint(e);

                        String text = "";
                        User senduser = UserManager.get(linkedMessage.getUserId());
                        // Senders whose version passes isAboveVersion for 2.35.05 supply a list of
                        // user ids. Other senders supply display text, which is handled after this
                        // block.
                        if ((senduser != null) && senduser.isAboveVersion("2.35.05")) {
                            String list = linkedMessage.getMulticastUserIdList();
                            if (!StringUtil.isExist(list)) {
                                return;
                            }
                            // The list is split on the two-character separator semicolon-comma;
                            // for example u1;,u2 gives u1 and u2. Ids with no known user are
                            // listed with a placeholder, and the assembled names are escaped
                            // before display.
                            final String[] userids = list.split(";,");
                            for (final String userid : userids) {
                                senduser = UserManager.get(userid);
                                if (senduser == null) {
                                    text += ("不明\n");
                                } else {
                                    text += senduser.getUserName() + "\n";
                                }
                            }
                            text = XSS.sanitizeTag(text);
                            PopupView.show((Component)e.getSource(), "●このメッセージを受信したユーザ\n" + text
                                    + "\n" + "<font color='#3300FF'><a href=''>返信のため全員を選択</a></font>",
                                    (int) p.getX(), (int) p.getY(), 0,
                                    13, null, new HyperlinkListener() {
                                        public void hyperlinkUpdate(HyperlinkEvent e) {
                                            if (!e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                                                return;
                                            }
                                            // 自分と不明なユーザを除いた全員を選択する
                                            List list = StringUtil.convArrayList(userids);
                                            list.add(linkedMessage.getUserId());
                                            Iterator iter = list.iterator();
                                            while (iter.hasNext()) {
                                                String userid = (String) iter.next();
                                                if (!RuntimeUtil.getUserId().equals(userid)
                                                        && UserManager.get(userid) != null) {
                                                    continue;
                                                }
                                                iter.remove();
                                            }
                                            try {
                                                JTreeMsgr.invalidSelectUserPane = true;
                                                UIUtils.selectUsers(list, false);
                                            } finally {
                                                JTreeMsgr.invalidSelectUserPane = false;
                                            }
                                        }

                                    });
                            return;
                        }

                        // Displays the list text escaped, with each 、 separator turned into a line
                        // break, or a fixed explanatory note when there is no list.
                        text = linkedMessage.getMulticastUserIdList();
                        if (StringUtil.isExist(text)) {
                            text = StringUtil.replace(XSS.sanitizeTag(text), "、", "\n");
                        } else {
                            text = "※この情報は、送信者がChat&Messengerの場合表示されます。";
                        }
                        PopupView.show((Component)e.getSource(), "●このメッセージを受信したユーザ\n" + text,
                                (int) p.getX(), (int) p.getY());

                        /* 開封カウンタのアイコン */
                    } else if (iconname.equals(sealedletter_icon) || iconname.equals(sealedletter_opened_icon)) {
                        // Uses the link href directly as the sealedletters key. A message without
                        // an entry shows an empty status list.
                        String text = (String) sealedletters.get(id);
                        if (text == null) {
                            text = "";
                        }

                        Point p = getPoint(e);
                        PopupView.show((Component)e.getSource(), "◆ 開封状況\n" + text,
                                (int) p.getX(), (int) p.getY());

                        /* 送信箱アイコン */
                    } else if (iconname.endsWith(send_msg)) {
                        // Selects the recipients of the sent message without setting a mention.
                        selectUser(false);

                        /* 情報アイコン */
                    } else if (iconname.contains("panel-info")) {

                        Point p = getPoint(e);

                        User u = UserManager.get(linkedMessage.getUserId());
                        // The sender is looked up here, and the information popup itself is
                        // produced by GetChatSendInfo at the icon position.
                        GetChatSendInfo.get(u, linkedMessage, e, p);

                        /* その他のメニュー */
                    } else if (iconname.endsWith(etc_icon)) {
                        // A fresh menu is built on every click. Messages whose class is 2 lose the
                        // group-creation item, and a reaction bar is inserted as the first entry.
                        JPopupMenu menu = ActionUIFactory.getInstance().createPopupMenu("panel-etc");
                        if (linkedMessage == null) {
                            notPopupMsg(e);
                            return;
                        }
                        if (linkedMessage.getMessageClass() == 2) {
                            menu = UIUtils.removeMenu(menu, "SendUserCreateGroup", false);
                        }
                        // リアクションアイコンのバー（"more" でアイコン一覧）
                        menu.insert(ReactIconAction.makeReactMenuItem(), 0);
                        Point p = getPoint(e);
                        menu.show((Component)e.getSource(), (int) p.getX() + 30, (int) p.getY() + 5);
                        /* リアクションアイコン（リアクションしたユーザーの一覧と削除） */
                    } else if (iconname.startsWith(ReactIcon.ReactionIconPrefix)) {
                        ReactIconUtil.showPopup(jTextPane, id, iconname, getPoint(e), true);
                        /* 送信確認アイコン */
                    } else if (iconname.endsWith(sealedletter_chat_icon)) {
                        Point p = getPoint(e);
                        chatOpenPoint = p;
                        Packet packet = new Packet();
                        // Asks the sender for the message's open status. The data is the forwarded
                        // original packet id when there is one, otherwise this message's packet
                        // id. Nothing is sent when the sender is unknown to UserManager.
                        packet.setCommand(153L);
                        packet.addCAMCmdName("CMD_GET_OPEN_CONFIRM");
                        long packetID = linkedMessage.getPacketID();
                        // 転送の場合は一意となるオリジナルパケットIDを入れておく
                        String packetIDStr = linkedMessage.getGeneralPurposes().getProperty("FORWARD_PACKID");
                        if (!StringUtil.isExist(packetIDStr)) {
                            packetIDStr = Long.toString(packetID);
                        }
                        packet.setData(packetIDStr);
                        packet.setPacketNumber();
                        User u = UserManager.get(linkedMessage.getUserId());
                        if (u != null) {
                            InetSocketAddress address = new InetSocketAddress(u.getIpAddress(), IPMessenger.port);
                            UDPServer.send(packet.getBytes(), address);
                        }
                    } else if (iconname.equals(IOUtil.getFileName(Main.getInstance().getUserPhotoThumbnail(linkedMessage
                            .getUserId())))) {
                        selectUser(true);
                    }
                } else if (id.startsWith("schedule")) {
                    // Whatever follows schedule_ in the href is passed on as the reservation path.
                    String path = id.replaceFirst("schedule_", "");
                    NotifyScheduleDelegate.popupMessagePanelScheduleReservation(path);
                } else if (id.startsWith(CAMConst.INVITE_IPMSG)) {
                    String userid = id.replaceFirst(CAMConst.INVITE_IPMSG, "");
                    // 未定義ユーザの場合マップから取得できないのでnullになる。
                    User u = UserManager.get(userid);
                    ArrayList list = new ArrayList();
                    // A user missing from UserManager is still invited, using the raw id taken
                    // from the href.
                    list.add(u != null ? u.getUserId() : userid);
                    FriendInvite.inviteIPMsg(list);
                } else {
                    // URLへのダウンロードリクエストの場合、
                    // ダウンロードリクエストメッセージ（受信専用）に格納されている添付ファイルを取得し、ダウンロードする Chat&Messenger限定
                    id = id.trim();
                    // After trimming, hrefs that match the URL pattern are opened with clickPath.
                    // Any other href is treated as a download key.
                    if (HTMLUtil.convURLLinkPtn.matcher(id).matches()) {
                        UIUtils.clickPath(id);
                        return;
                    }
                    Message message = (Message) downloadIDs.get(id);
                    // Unknown download keys produce only an explanatory popup. A known key reuses
                    // a cached dialog or creates a new one, and the dialog is shown.
                    if (message == null) {
                        Point p = getPoint(e);
                        PopupView
                                .show((Component)e.getSource(),
                                        "相手ユーザがChat&Messengerの場合に限り、複数回ダウンロード要求を許可してくれます。\n必要な場合再送を依頼してください。",
                                        (int) p.getX(), (int) p.getY());
                        return;
                    }
                    RecvAttachedFileDialog dialog = (RecvAttachedFileDialog) RecvAttachedFileDialog.MSG_DIALOG_MAP
                            .get(message.getIdStr());
                    if (dialog == null) {
                        dialog = new RecvAttachedFileDialog(message);
                    }
                    dialog.setVisible(true);
                }
            } catch (Exception e1) {
                MsgDialog.showCriticalMsg(e1);
            }
        }

        /**
         * メッセージを折りたたむ
         */
        private void closeMessage(final HyperlinkEvent e, String id, String iconname) {
            try {
                HTMLDocument.RunElement run = (HTMLDocument.RunElement) e.getSourceElement();
                Element element = run.getParentElement();
                String icon = iconname.endsWith(messageClosed_icon) ? messageOpend_icon : messageClosed_icon;
                changeIcon(id, element, icon);

                // Elementの位置変更に備えて再度取得する
                HTMLDocument.BlockElement div = UIUtils.findMessageInnerDiv(linkedMessage.getMsgID(), MessagePanel.this);
                if (div == null) {
                    return;
                }
                // Folding counts as a display change, so the write time is refreshed.
                updateLastMsgWriteTime(); // 日付セパレータの末尾にメッセージが追加されたと同じ判定

                JViewport view = jScrollPane.getViewport();
                Point p = view.getViewPosition();
                // For example, a link id of MSGID_42 gives MSGID_42_msg.txt in the work folder.
                String path = String.format(FOLDING_PATH, id);
                if (iconname.endsWith(messageOpend_icon)){
                    // 展開されている場合折りたたみ処理
                    String divTag = convHTMLTag(jTextPane, div, linkedMessage);
                    String insertStr = "<br>";
                    if (ApplicationConfig.getInstance().isOneLineOnMessageClose()){
                        // オプションの場合折り畳み時の表示をメッセージ本文の一部表示とする
                        insertStr = XSS.sanitizeTag(linkedMessage.getMessage().substring(0,  Math.min(linkedMessage.getMessage().length(), 30))) + " ...";
                    }
                    doc.setInnerHTML(div, "<p style=\"text-align:left;\"><font color='#848484'>" + insertStr + "</font></p>");
                    // 折りたたむ前の内容をファイルに保存しておく
                    IOUtil.writeFileLine(path,  divTag);
                }else{
                    // Without a saved file the message stays folded and nothing changes.
                    if (!new File(path).exists()) return;
                    byte[] b = IOUtil.readFileByte(path);
                    StringBuffer buff = new StringBuffer();
                    // The saved file is decoded with the platform default charset.
                    buff.append(new String(b));
                    // Unlike folding, which only set the div's inner content, this replaces the
                    // div element itself with the saved markup.
                    doc.setOuterHTML(div, buff.toString());
                    new File(path).delete();
                }
                view.setViewPosition(p);
                repaint();
            } catch (Exception ex) {
                ErrorHandler.dispose(ex);
            }
        }

        /**
         * メッセージリンクのメッセージが不明な場合処理を行う
         */
        private boolean showInvlidLinkMessage(HyperlinkEvent e) {
            if (linkedMessage == null) {
                PopupView.showAutoDispose((Component)e.getSource(), "過去ログがから取り込んだ古いメッセージへのリンクは無効になります");
                return true;
            }
            return false;
        }

        /**
         * Shows a notice at the clicked icon that the information could not be obtained.
         */
        private void notPopupMsg(HyperlinkEvent e) throws BadLocationException {
            Point p = getPoint(e);
            PopupView.show((Component)e.getSource(), "●情報を取得できませんでした。", (int) p.getX(), (int) p.getY());
        }
    }

    /**
     * Does nothing here. Subclasses may override it to handle an icon click before the common
     * handling runs.
     */
    protected void hyperlinkUpdateSub(String id, String iconname, HyperlinkEvent e) {
        return;
    }

    /**
     * Returns the src attribute of the clicked element as a String, or null when the link has no
     * image.
     */
    protected String getIconName(HyperlinkEvent e) {
        Element el = e.getSourceElement();
        AttributeSet set = el.getAttributes();
        String att = (String) set.getAttribute(HTML.Attribute.SRC);
        return att;
    }

    /**
     * Top-left corner of the link's first character in text-pane coordinates. Returns null if
     * modelToView fails.
     */
    protected Point getPoint(HyperlinkEvent e){
        try {
            Element el = e.getSourceElement();
            int off = el.getStartOffset();
            Rectangle rectangle = jTextPane.modelToView(off);
            Point p = rectangle.getLocation();
            return p;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return null;
    }

    /**
     * アイコン変更
     */
    public void changeIcon(final String msgid, final Element imgParent, final String icon) {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    String str = "";
                    if(icon.equals(send_msg) || icon.equals(recv_msg) || !new File(icon).exists()) {
                        str = StringUtil.replace("<a href ='${MSGID}'>" + ImageRegistry.getOpenImageTag(icon, "${MSGID}") + "</a>", "${MSGID}", msgid);
                    } else {
                        str = StringUtil.replace("<a href ='${MSGID}'>" + ImageRegistry.getImageTag(new File(icon)) + "</a>", "${MSGID}", msgid);
                    }
                    ((HTMLDocument) jTextPane.getDocument()).setInnerHTML(imgParent, str);
                    revalidate();
                    repaint();
                    updateLastMsgWriteTime(); // 日付セパレータの末尾にメッセージが追加されたと同じ判定
                } catch (Exception e) {
                    ErrorHandler.dispose(e);
                    return;
                }
            }
        });
    }

    /**
     * 情報アイコン変更
     */
    public void changeInfoIcon(final String msgid, final Element imgParent, final String icon) {
        RuntimeUtils.updateUI(new Runnable() {
            public void run() {
                try {
                    String tag = "<a href ='${MSGID}'>" + ImageRegistry.getImageTagWithId(icon, "${MSGID}") + "</a>";
                    String str = StringUtil.replace(tag, "${MSGID}", msgid);
                    ((HTMLDocument) jTextPane.getDocument()).setInnerHTML(imgParent, str);
                    revalidate();
                    repaint();
                    updateLastMsgWriteTime(); // 日付セパレータの末尾にメッセージが追加されたと同じ判定
                } catch (Exception e) {
                    ErrorHandler.dispose(e);
                    return;
                }
            }
        });
    }

    /**
     * Hash strings of elements whose opening has already started. A second click on the same
     * element returns before another body render and another notice are sent.
     */
    static HashSet opendId = new HashSet();

    /**
     * 開封アイコンの要素をメッセージ本文に置き換え、開封通知を送信する
     */
    public void openIcon(AbstractDocument.AbstractElement element) throws BadLocationException, IOException {
        if (linkedMessage == null) {
            MsgDialog.showInfoMessage("このメッセージは開封できません。\nログファイルを参照してください。");
            return;
        }
        final Message _linkedMessage = linkedMessage;
        // 描画を別スレッドで実行するので開封対象の要素を取得しておく
        element = (_linkedMessage.isSanitizeTag() ? element : (AbstractDocument.AbstractElement) element.getParentElement());

        updateLastMsgWriteTime(); // 日付セパレータの末尾にメッセージが追加されたと同じ判定

        final AbstractDocument.AbstractElement _element = element;

        String hash = _element.hashCode() + "";
        if (opendId.contains(hash)) {
            return;
        }
        opendId.add(hash);
        new Thread() {
            public void run() {
                String msg = PanelWriter.getMessageRecvSendCommon(_linkedMessage, MessagePanel.this).toString();
                if (!StringUtil.isExist(msg)) {
                    // An empty body is replaced by a full-width space, so the element is replaced
                    // with visible content rather than with nothing.
                    msg = "　";
                }
                final String _msg = msg;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            doc.setOuterHTML(_element, _msg);
                            int currentPosition = refJTextPane().getCaretPosition();
                            // Scrolls to the end only when the caret was already near it. With a
                            // document length of 500, a caret at 492 passes (492 >= 490) and
                            // triggers the scroll, while a caret at 300 does not.
                            if (currentPosition >= doc.getLength() - 10) {
                                endScroll();
                            }
                        } catch (Exception e) {
                            ErrorHandler.dispose(e);
                        }
                        BalloonView.removeBallonForRecvMdg(_linkedMessage.getMsgID());
                        // Messages that carry a schedule reservation action, from users that have
                        // their own UI item, do not change the selection or focus.
                        if (StringUtil.isExist(_linkedMessage.getScheduleReserveAction())
                                && UIItemMgr.containsKey(_linkedMessage.getUserId())) {
                            return;
                        }
                        selectUser(false, true);
                        InputPanel.focus();
                    }
                });
                // パケットを作成
                Packet packet = new Packet();
                packet.setCommand(48L);
                packet.setData(Long.toString(_linkedMessage.getPacketID()));
                packet.setPacketNumber();
                // FORWARD_FROM_USERIDがセットされていたら
                // FORWARD_FROM_USERIDとFORWARD_TO_USERIDを追加する
                String forwardFromUserid = _linkedMessage.getGeneralPurposes().getProperty("FORWARD_FROM_USERID");
                if (StringUtil.isExist(forwardFromUserid)) {
                    packet.addParam("FORWARD_FROM_USERID", forwardFromUserid);
                    packet.addParam("FORWARD_TO_USERID", RuntimeUtil.getUserId());
                    // 転送の場合は一意となるオリジナルパケットIDを入れておく
                    String id = _linkedMessage.getGeneralPurposes().getProperty("FORWARD_PACKID");
                    packet.setData(id);
                }

                InetSocketAddress address = new InetSocketAddress(_linkedMessage.getAddress(), IPMessenger.port);
                UDPServer.send(packet.getBytes(), address);
                RuntimeUtils.sleepSec(1);
                UDPServer.send(packet.getBytes(), address);// 再度送信する
            }
        }.start();

    }

    /**
     * Each call creates a new panel seeded with the current values. settingFont reads from the
     * most recently created one.
     */
    public FontSettingPanel getFontSettingPanel() {
        fontSettingPanel = new FontSettingPanel();
        fontSettingPanel.setSelectedColor(selectedColor);
        fontSettingPanel.setSelectedFontName(selectedFontName);
        fontSettingPanel.setSelectedFontSize(selectedFontSize);
        fontSettingPanel.initialize();
        fontSettingPanel.setSize(new java.awt.Dimension(230,32));
        return fontSettingPanel;
    }

    /**
     * Refused with a popup while the input pane already holds text. Otherwise it selects the
     * sender with a mention and shows the quick-message menu in non-append mode.
     */
    public void replyIcon(Point p) {

        if (StringUtil.isExist(Main.getInstance().getInputPanel().getJTextPane().getText())) {
            PopupView.show(jTextPane,"書き込み途中のメッセージがある場合<br>この機能は利用できません。",(int) p.getX(), (int) p.getY());
            return;
        }

        selectUser(true);
        showPopup(p,false);
    }

    /**
     * Writes the linked message into the input as a quotation, then shows the quick-message menu
     * in append mode. Nothing happens when no message is linked.
     */
    public void quotationIcon(Point p, String id) {
        if (linkedMessage != null) {
            selectUser(true);

            Main main = Main.getInstance();
            main.inputPanel.writeQuotation(linkedMessage.getMessage());
            showPopup(p,true);
        }
    }

    /**
     * Same as quotationIcon, but no popup menu is shown.
     */
    public void quotationOnlyIcon() {
            if (linkedMessage != null) {
                selectUser(true);

                Main main = Main.getInstance();
                main.inputPanel.writeQuotation(linkedMessage.getMessage());
            }
        }

    /**
     * Clears the new-message mark for the message and, when it belongs to a thread, for every
     * message in msgIDs that has the same parent id or is the parent. For example, with B and C
     * both replying to A, clicking B updates A, B and C.
     */
    public void replaceNewIcon(Message originMsg) {

        if (originMsg == null) {
            return;
        }

        ArrayList<Message> targetMsg = new ArrayList<Message>();

        targetMsg.add(originMsg);
        String pMsgID = originMsg.takeParentMsgId();

        if (StringUtil.isExist(pMsgID)) {// 引用の場合、引用以外のメッセージが既読されたらスレッド内の全メッセージを開封する
            for (Message msg : msgIDs.values()) {
                if (msg.takeParentMsgId().equals(pMsgID) || msg.getMsgID().equals(pMsgID)) {
                    targetMsg.add(msg);
                }
            }
        }
        for (Message msg : targetMsg) {
            String msgID = msg.getMsgID();
            // 送信箱・受信箱アイコンセット
            String changeIcon = recv_msg;
            if (msg.isSend()) {
                changeIcon = send_msg;
            }
            String outerId = StringUtil.replace("OUTER_${MSGID}", "${MSGID}", msgID);
            // Searches only inside the message's own OUTER_ div, so identical image names in other
            // messages are not touched.
            Element parentElm = UIUtils.findDivTag(((HTMLDocument) this.getHTMLDocument()).getDefaultRootElement(), outerId);
            Element imgElm = UIUtils.findImageByID(parentElm, msgID, new_msg, false);
            if (imgElm != null) {
                String imgName = imgElm.getAttributes().getAttribute(HTML.Attribute.SRC).toString();
                // The icon is skipped when its src no longer contains new.gif.
                if (!imgName.contains(new_msg)) {
                    continue;
                }
                // 写真があればサムネイル、なければ送信箱・受信箱アイコンに更新する
                File file = Main.getInstance().getUserPhotoFile(msg.getUserId());
                // Uses the sender's photo thumbnail when the photo file exists; otherwise the send
                // or receive icon, chosen by isSend.
                if (file.exists()) {
                    changeIcon(msgID, imgElm.getParentElement(), Main.getInstance().getUserPhotoThumbnail(msg.getUserId()));
                } else {
                    changeIcon(msgID, imgElm.getParentElement(), changeIcon);
                }
            }
        }
    }

    /**
     * The menu is placed 30 pixels right of and 5 pixels below the clicked icon.
     */
    private void showPopup(Point p, boolean append) {
        JPopupMenu menu = QuickMessageAction.createQuickMessage(append);
        try {
            // 表示時の例外は無視する
            menu.show(jTextPane, (int) p.getX()+30, (int) p.getY() + 5);
        } catch (Exception ig) {
        }
    }

    private void selectUser() {
        selectUser(false, false);
    }

    private void selectUser(boolean selectMentionIfChat) {
        selectUser(selectMentionIfChat, false);
    }

    /**
     * The message of the most recent click, shared by every panel. Code that runs later on another
     * thread copies it into a local first.
     */
    public static Message linkedMessage = null;

    /**
     * Selects the users that belong to linkedMessage. On the messenger tab this is the recipients
     * of a sent message or the sender of a received one. On other tabs it selects the tab's tree
     * node and, when asked, marks the sender for mention. Both paths also record the message as
     * the parent for the next reply.
     */
    private void selectUser(boolean selectMentionIfChat, boolean checkChangeIfWriting) {
        // With checkChangeIfWriting set, nothing changes while the input pane holds text.
        if (checkChangeIfWriting && StringUtil.isExist(Main.getInstance().getInputPanel().getJTextPane().getText())) {
            return;
        }
        if (linkedMessage == null) {
            return;
        }

        User user = UserManager.get(linkedMessage.getUserId());
        if (user == null) {
            return;
        }

        if (UIItemMgr.isMessenger(name)) {
            JTreeMsgr.invalidSelectUserPane = true;
            List list = linkedMessage.getResults();
            String[] us = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                SendResult element = (SendResult) list.get(i);
                // Tree keys are uppercase login@computer strings. For example, login taro on
                // computer pc1 gives TARO@PC1.
                String key = element.getLoginName() + "@" + element.getComputerName();
                key = key.toUpperCase();
                us[i] = key;
            }
            if (linkedMessage.isSend()) {
                UIUtils.selectUsers(us, true);
            } else {
                UIUtils.selectUser(linkedMessage.getUserId(), true);
            }

            JTreeMsgr.invalidSelectUserPane = false;
            InputPanel.giveParentMsgId(linkedMessage, true);
        } else {
            JTreeCommon.removeSelectionAll();
            UIUtils.selectTree(UIUtils.getActiveRightTabPaneName());
            InputPanel.giveParentMsgId(linkedMessage, true);

            // Chat＠Messengerの場合左記ユーザがすでに選択されている場合のみメンションをセットする
            if (!selectMentionIfChat || linkedMessage.getUserId().equals(RuntimeUtil.getUserId())){
                return;
            }
            // GUIのアップデートをまってUserがメンション選択されているか確認する
            RuntimeUtils.updateUI(
            new Runnable(){
                public void run() {
                    for (User u : UIUtils.getSelectionUsers()) {
                        if (linkedMessage.getUserId().equals(u.getUserId())) {
                            List<User> selectUsers= new ArrayList<User>();
                            selectUsers.add(u);
                            UIUtils.selectChatUsers(selectUsers, true);
                            return;
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * Serializes the element's range of the document with the editor kit and keeps only the part
     * between the body tags. It splits the result into trimmed lines; StringTokenizer skips empty
     * lines. Returns an empty string when no lines remain.
     */
    public String convHTMLTag(JTextPane jTextPane, AbstractDocument.AbstractElement elem, Message msg) {

        HTMLEditorKit ekit = (HTMLEditorKit) (jTextPane.getEditorKit());

        StringWriter w = new StringWriter();
        try {
            int start = elem.getStartOffset();
            int end = elem.getEndOffset();
            // 範囲を取得してnewLine
            ekit.write(w, jTextPane.getDocument(), start, end - start);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String msg2 = w.getBuffer().toString();

        String startstr = "<body>";
        int start = msg2.indexOf(startstr);

        // When the output has no body tag, the whole serialized text is kept.
        if (start != -1) {
            msg2 = msg2.substring(start + startstr.length());
            int end = msg2.indexOf("</body>");
            msg2 = msg2.substring(0, end);
            msg2 = msg2.replaceAll(" </div>", "</div>");
        }

        String divhtml = msg2.trim();
        // スレッド表示時に余分な<br>が入り込むためトリムが必要
        // 1行ずつばらして末尾のトリム処理を行う

        ArrayList list = new ArrayList();
        StringTokenizer token = new StringTokenizer(divhtml, "\r\n");
        while (token.hasMoreTokens()) {
            String line = token.nextToken();
            list.add(line.trim());
        }

        if (list.isEmpty()) {
            return "";
        }

        StringBuffer buff = new StringBuffer();

        // For a threaded message, lines are copied from the first one containing INNER_ plus the
        // message id up to and including the next line containing </div>.
        if (StringUtil.isExist(msg.takeParentMsgId())) {
            String serachKey = "INNER_" + msg.getMsgID();
            // 必要な行のみ移動すること
            boolean addbuff = false;
            for (Iterator it = list.iterator(); it.hasNext();) {
                String line = (String) it.next().toString();
                if (line.contains(serachKey)) {
                    addbuff = true;
                }
                if (addbuff) {
                    buff.append(line.trim() + "\r\n");
                    if (line.contains("</div>")) {
                        break;
                    }
                }
            }
        } else {
            // 1行目と末尾を除去
            if (((String) list.get(0)).matches("<div.*OUTER_MSGID.*>")) {
                list.remove(0);
                list.remove(list.size() - 1);
            }

            for (Iterator it = list.iterator(); it.hasNext();) {
                String element = it.next().toString();
                buff.append(element + "\r\n");
            }

        }
        String divTag = buff.toString();

        return divTag;
    }

    /**
     * Marks the panel as changed now; lastSaveTime is held next to it.
     */
    public void updateLastMsgWriteTime() {
        lastMsgWriteTime = System.currentTimeMillis();
    }

    /**
     * 表示を書き換えたメッセージの日付が本日なら、次の保存で書き出すよう更新済みにする
     */
    public void updateHTMLFlg(Date day) {
        // Dates on any other day leave the write time unchanged.
        if (DateUtil.isToday(day.getTime())) {
            updateLastMsgWriteTime();
        }
    }

    /**
     * Overrides Component.getName and setName to use this class's own field instead of the
     * component name.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Color getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(Color selectedColor) {
        this.selectedColor = selectedColor;
    }

    public String getSelectedFontName() {
        return selectedFontName;
    }

    public void setSelectedFontName(String selectedFontName) {
        this.selectedFontName = selectedFontName;
    }

    public int getSelectedFontSize() {
        return selectedFontSize;
    }

    public void setSelectedFontSize(int selectedFontSize) {
        this.selectedFontSize = selectedFontSize;
    }

    public boolean isOpenedTab() {
        return isOpenedTab;
    }

    public void setOpenedTab(boolean isTabOpened) {
        this.isOpenedTab = isTabOpened;
    }

    /**
     * Returns the current pane's document, or null before the first pane is built.
     */
    public HTMLDocument getHTMLDocument() {
        return this.doc;
    }

    public long getLastSaveTime() {
        return lastSaveTime;
    }

    public void setLastSaveTime(long lastSaveTime) {
        this.lastSaveTime = lastSaveTime;
    }

    public long getLastMsgWriteTime() {
        return lastMsgWriteTime;
    }

    public void setLastMsgWriteTime(long lastMsgWriteTime) {
        this.lastMsgWriteTime = lastMsgWriteTime;
    }

    /**
     * Only stored and returned here; it is not used anywhere else in this class.
     */
    public int getLoadDaysWhenLaunch() {
        return loadDaysWhenLaunch;
    }

    public void setLoadDaysWhenLaunch(int loadDaysWhenLaunch) {
        this.loadDaysWhenLaunch = loadDaysWhenLaunch;
    }

}
