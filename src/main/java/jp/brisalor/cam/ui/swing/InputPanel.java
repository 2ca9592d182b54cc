/*
 * Builds the message-composition panel and carries a message from typing through to sending or
 * saving. The constructor lays out the candidate strip, the text area and the send/attach/save
 * column. initAfter must then run to add the bottom tool row and to bind the font, IME, key, drop,
 * popup and undo handlers to the current text pane. SendActionListener and SaveActionListener read
 * the selected tree paths, check them, fill the shared message field through createMessage, and
 * hand it to send or doSave. doAfter then throws away the text pane and the message, builds fresh
 * ones and reruns initAfter, so every handler tied to the pane is registered again after each
 * send, save or clear.
 */
package jp.brisalor.cam.ui.swing;

import app.common.ErrorHandler;
import app.swing.component.ClickableLabel;
import app.swing.component.DropDragListener;
import app.swing.component.IconButton;
import app.swing.util.ComponentUtil;
import app.swing.util.ImageUtil;
import app.swing.util.TextPaneUtil;
import app.util.CollectionsUtil;
import app.util.DateUtil;
import app.util.IOUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.XSS;
import app.util.logging.LoggerMan;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoManager;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.config.InputFontConfig;
import jp.brisalor.cam.config.MessageAttachPathMap;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.bean.SaveMsgBean;
import jp.brisalor.cam.config.msgstatus.MessageStatus;
import jp.brisalor.cam.config.msgstatus.MessageStatusMgr;
import jp.brisalor.cam.config.msgstatus.MessageUserStatus;
import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.SendMessage;
import jp.brisalor.cam.ipmsg.SendResult;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.ForwardMessage;
import jp.brisalor.cam.server.FunctionDef;
import jp.brisalor.cam.ui.swing.actions.edit.CreateMsgWithEditor;
import jp.brisalor.cam.ui.swing.actions.help.FriendInvite;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.CAMTextPane;
import jp.brisalor.cam.ui.swing.common.KeyEventListener;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.tree.check.CheckBoxNode;
import jp.brisalor.cam.ui.swing.common.tree.check.CheckBoxNodeRenderer;
import jp.brisalor.cam.ui.swing.common.tree.check.CheckBoxTree;
import jp.brisalor.cam.ui.swing.dialog.MentionUserDialog;
import jp.brisalor.cam.ui.swing.dialog.RecvAttachedFileDialog;
import jp.brisalor.cam.ui.swing.dialog.SaveMsgListDialog;
import jp.brisalor.cam.ui.swing.dialog.SendAttachedFileDialog;
import jp.brisalor.cam.ui.swing.doc.DocShareMessage;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.tree.GroupUnitNode;
import jp.brisalor.cam.ui.swing.tree.JTreeCommon;
import jp.brisalor.cam.ui.swing.tree.MsgrGroupNode;
import jp.brisalor.cam.ui.swing.tree.MsgrRootNode;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.CAMUtil;
import jp.brisalor.cam.util.RuntimeUtil;

/****
 *
 * メッセージ送信パネル
 *
 ****/
@SuppressWarnings("serial")
public class InputPanel extends JPanel {

    /**
     * 入力エリアにフォーカスした時に日本語入力を自動で有効化するかの設定キー
     */
    public static final String ENABLE_INPUT_IME_KEY = "cam.enableInputIME";

    // 入力エリアの自動サイズ拡張機能を有効にするキー
    private final String ENABLE_INPUT_SIZE_AUTO = "cam.enableInputSizeAuto";

    // クイックユーザ検索を有効にするキー
    private final String ENABLE_QUICK_USER_SERACH = "cam.enableQuickUserSearch";

    /**
     * Shared settings singleton, read for the sealed-letter defaults, the messenger confirm-send
     * flag and the sender's user name.
     */
    private ApplicationConfig config = ApplicationConfig.getInstance();

    /** 送信メッセージ */
    public Message message = new Message();

    /** メッセージ記述エリア */
    public JTextPane jTextPane = null;

    /** 添付ボタン */
    public JButton attachedFileBotton;

    /** 入力エリア下部のツールパネル */
    public JPanel bottomPanel ;

    /** 封書配信用チェックボックス　*/
    public JCheckBox sealedLetterCheckBox = null;

    /** その他オプションツリーを載せるパネル */
    public JPanel optionPanel = null;

    /**
     * The most recently opened send-attachment dialog. removeAttachedDialog hides and disposes it,
     * and the drop handler reopens it when it is visible so it shows the new files.
     */
    SendAttachedFileDialog attachedDialog ;

    /** 入力エリア スクロールペイン */
    private JScrollPane jScrollPane = null;

    /** 入力エリアを載せるパネル */
    private JPanel inputTextPanel ;

    /** 送信ボタン */
    public JButton sendButton ;

    /** 添付ボタン */
    public JButton addFileButton ;

    /** 保存ボタン */
    public JButton saveButton ;

    /** 入力エリアと下部パネルを含むパネル */
    private JPanel mainPanel = null;

    /** 送信、添付、保存、封書、オプションを縦に並べるパネル*/
    public JPanel sendPanel = null;

    /*** その他オプションのルートノード*/
    public DefaultMutableTreeNode otherOptsNode = null;

    /*** オプション送信付箋 */
    public static int OTHER_OPTION_FUSEN_SEND = 0 ;

    /*** オプション送信添付画像最初ビュー表示 */
    public static int OTHER_OPTION_CAPTURE_SEND = 1 ;

    /** 編集用 元に戻す取消しマネージャ */
    public UndoManager undoManager = null;

    /** フォントスタイル設定ツールバー */
    public FontStyleToolBar fontStyleToolBar = null;

    /**
     * Mention-search button. It is created only if message is not a DocShareMessage at the moment
     * the bottom panel is first built.
     */
    private IconButton serchUserLabel = null;

    /** メッセージ消去ラベル */
    private IconButton clearLabel = null;

    /** パレットラベル */
    public IconButton paletteLabel = null;

    /**
     * Lays out the main input panel and the send column side by side along the X axis.
     */
    private JPanel topPanel = null;

    /**
     * Holds the attach button together with the small label that opens the attachment history
     * window.
     */
    public JPanel addFilePanel = null;

    /** その他オプションツリー（付箋送信、添付を表示） */
    public JTree otherOptsTree = null ;

    /**
     * Clicking it opens a new AttaHistoryWindow; its tooltip is set in initAfter.
     */
    public JLabel addFilePullLabel = null;

    /**
     * Holds the save button and the label that opens the saved-message list.
     */
    private JPanel savePanel = null;

    /** メッセージ保存ラベル */
    private ClickableLabel saveMsgLabel  = null;

    /**
     * External-editor button; getBottomPanel adds it only on Windows.
     */
    private IconButton openEditorLabel  = null;

    /**
     * One shared instance, called with a null event whenever the font toolbar or the attachment
     * button may have changed visibility, so the bottom row grows or shrinks by 25 pixels at most
     * once.
     */
    public ActionListener bottomResize = new BottomResize();

    /**
     * Opens the settings popup for IME, auto-resize and quick user search.
     */
    public JButton inputPullButton = null;

    /**
     * Shown at the top of the panel. isActive counts its visibility as input, SendActionListener
     * takes mention ids from its userIDS, and giveParentMsgId draws the thread icon on it.
     */
    private SendUserCandidatePanel candidatePanel = null;

    /**
     * Builds only the layout. The caller must still run initAfter before the text pane has its
     * listeners and before the bottom row exists.
     */
    public InputPanel() {
        super();
        initialize();
    }

    /**
     * The bottom tool row is left out here; initAfter adds it to mainPanel after construction.
     */
    private void initialize() {
        setLayout(new BorderLayout());
        setSize(478, 165);
        setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
        // The candidate panel goes NORTH and the text area with the send column fills CENTER.
        add(getSendUserCandidatePanel(), BorderLayout.NORTH);
        add(getTopPanel(), BorderLayout.CENTER);
    }

    /**
     * メッセージ入力エリアへのフォーカス取得
     */
    public static void focus() {
        // Goes through Main.getInput(), so it focuses the text pane of the panel that Main holds,
        // not of an arbitrary instance.
        ComponentUtil.focus(Main.getInput().getJTextPane());
    }

    /**
     * 入力エリアに何か入力されている場合はtrue
     */
    public boolean isActive() {
        // Example: an empty pane with no visible candidate panel gives false, and "a" in the pane
        // gives true no matter what the candidate panel shows.
        if (jTextPane.getText().length()>0) {
            return true;
        }
        return candidatePanel.isVisible();
    }

    /**
     * Any exception thrown while laying out child components goes to ErrorHandler.dispose and does
     * not propagate out of validation.
     */
    public void validateTree() {
        try {
            super.validateTree();
        } catch (Exception e) {
            ErrorHandler.dispose(e);
        }
    }

    /**
     *初期化が終わってから呼ばないと期待通り実行できない処理
     */
    public void initAfter() {
        // getBottomPanel is lazy, so when doAfter calls initAfter again the same bottom panel and
        // the same options tree are added back, not built anew.
        mainPanel.add(getBottomPanel(), BorderLayout.SOUTH);
        optionPanel.add(getOtherOptsTree(), null);

        /** 入力フォントの設定維持*/
        InputFontConfig iconfg = (InputFontConfig) XMLPersistence.load(InputFontConfig.class,true);
        // Reloads the saved font name and size on every call, so each rebuilt pane keeps the
        // chosen input font in plain style.
        jTextPane.setFont(new Font(iconfg.getSelectedFontName(),Font.PLAIN,iconfg.getSelectedFontSize()));

        /** 改行数に応じて入力エリアを自動拡張する*/
        jTextPane.getDocument().addDocumentListener(new DocAutoSizeListener());

        // The IME setting defaults to true when the ini key is absent. It is read only here, so
        // changing it takes effect on the next rebuild.
        if(CAMIniFile.getBoolean(ENABLE_INPUT_IME_KEY,true)){
            ComponentUtil.enableIME_KANJI(jTextPane,true,false);
        }

        // 各種キーイベント登録
        KeyEventListener keyEventListener = new KeyEventListener();
        // The key listener is given the send button as its forward target.
        keyEventListener.setForwardComponent(getSendButton());
        jTextPane.addKeyListener(keyEventListener);

        jTextPane.addKeyListener(
            new KeyAdapter(){
                @Override
                public void keyReleased(KeyEvent e) {
                    // The flag is read on every key release, so unticking it in the settings popup
                    // takes effect at once without a rebuild.
                    if(!CAMIniFile.getBoolean(ENABLE_QUICK_USER_SERACH,true)) return;

                    // ドキュメント共有メッセージでは OFF
                    if (message instanceof DocShareMessage==false) {
                        // 半角、全角の @ の両方をチェック
                        if (e.getKeyChar() == '@' || (char)e.getKeyChar() == (char)0xff20) {
                            // Example: the pane holds "hello @", so input is "hello @" and text
                            // becomes "hello ", which ends with a space and lets the dialog open.
                            // "mail@" gives "mail" and returns without a dialog. A lone "@" gives
                            // an empty text, which also opens the dialog.
                            String input = jTextPane.getText().trim();

                            // ダイアログを出した時の入力情報を退避しておく
                            final String text = input.substring(0, input.length() - 1);

                            // 直前の文字が空白(半角、全角)、改行、句点の場合のみ検索画面を出す
                            if (StringUtil.isExist(text) && !text.endsWith(" ") && !text.endsWith("　")
                                && !text.endsWith("\n") && !text.endsWith("。")) {
                                // Any other character before the @, as in an address, suppresses
                                // the search dialog.
                                return;
                            }

                            // Opens the mention search. The restore thread below starts once
                            // setVisible returns.
                            MentionUserDialog dialog = new MentionUserDialog();
                            dialog.setVisible(true);

                            // 退避しておいた入力情報を復元する
                            new Thread(){
                                public void run() {
                                    // Waits 200 ms off the event thread and then sets the text on
                                    // the event thread. The pane ends up holding the saved text,
                                    // which has no @ and no leading or trailing whitespace.
                                    RuntimeUtils.sleep(200);
                                    SwingUtilities.invokeLater(
                                        new Runnable(){
                                            public void run() {
                                                jTextPane.setText(text);
                                            }
                                        }
                                    );
                                }
                            }.start();
                        }
                    }
                }
            }
        );

        //dragエリアの設定
        new DropDragListener(jTextPane){
            public void processingDrag(File[] files, DropTargetDropEvent e) {

                // A restricted user's drop is ignored, but only when the panel sits in the main
                // window (see isLimitFileTransUser).
                if(isLimitFileTransUser()) return;

                // An empty drop does nothing, so the attachment button is not touched.
                if(files.length==0) return;
                for(int i=0;i<files.length;i++) {
                    // Each dropped file or folder is attached by absolute path and recorded in the
                    // attachment history.
                    message.addAttachment(files[i].getAbsolutePath());
                    AttaHistoryWindow.saveHistory(files[i]);
                }
                // ダイアログがオープン済みの場合はリフレッシュする
                if(attachedDialog!=null && attachedDialog.isVisible()){
                    // showAttachedDialog disposes the open dialog and opens a new one, which shows
                    // the updated list.
                    showAttachedDialog();
                }
                // 添付ボタンを表示
                showAttachedButton();
            }
        };

        //PopUpメニュー追加
        jTextPane.addMouseListener(new MouseAdapter() {
            private JPopupMenu menu;
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    // The popup menu is built from the "edit-menu" definition on the first
                    // right-click and reused afterwards. Each rebuilt pane gets its own listener,
                    // so it gets its own menu too.
                    if (menu == null) {
                        // メニューをBarFactoryで取得しjTextPaneの右クリックメニューに追加
                        menu = BarFactory.createPopupMenu("edit-menu");
                        ComponentUtil.setContextMenu(jTextPane, menu);
                    }
                    // The menu opens at the click point on whichever component got the click.
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });

        //アンドゥ追加
        undoManager = new UndoManager();
        // Every undoable edit on the current document is recorded in undoManager, so undo and redo
        // cover all typing in this pane.
        jTextPane.getDocument().addUndoableEditListener(
            new UndoableEditListener() {
                public void undoableEditHappened(UndoableEditEvent e) {
                    undoManager.addEdit(e.getEdit());
                }
            }
        );

        //メッセージ入力テキストエリア、TabKey動作削除
        TextPaneUtil.removeTabKey(jTextPane);
        // Tab and Ctrl+H are taken away from the text pane.
        TextPaneUtil.removeCtrl_HKey(jTextPane); // Ctrl + H の削除処理　

        //送信、添付、保存ボタンのアイコン設定
        setButtonText();

        // The Enter mnemonic makes Alt+Enter press the send button; getSendButton binds
        // Shift+Enter to the same listener.
        sendButton.setMnemonic(KeyEvent.VK_ENTER);
        sendButton.setToolTipText("<html>メッセージを送信<br>ショートカットキーAlt+Enter or Shift+Enter");

        // The 12-point constant font is used only when RuntimeUtil reports the default font as
        // Meirio.
        if(RuntimeUtil.isDefaultFontMeirio()){
            sendButton.setFont(CAMConst.defaultFont12);
        }

        saveButton.setToolTipText("<html>メッセージを保存<br>ショートカットキーCtrl+S");

        //添付ラベル設定
        addFileButton.setMnemonic(KeyEvent.VK_A);
        addFileButton.setToolTipText("<html>ファイルまたはフォルダを添付<br>入力テキストエリアにファイルをドラッグしても添付可能<br>ショートカットキーAlt+A");
        addFilePullLabel.setToolTipText("履歴を表示します。");

        //封書チェック
        sealedLetterCheckBox.setToolTipText("<html>封書でメッセージ送信<br>ショートカットキーAlt+Z");

    }

    /**
     * 引用文書設定
     */
    public void writeQuotation(String quotation) {
        // Each newline is followed by "> " and the start gets one too. Example: "a\nb" is inserted
        // as "> a\n> b" in place of the current selection.
        String text = StringUtil.replace(quotation, "\n", "\n> ");
        jTextPane.replaceSelection("> " + text);
        // Focus returns to the pane so the user can reply under the quote.
        jTextPane.requestFocus();
        return;
    }

    /**
     *メッセージ転送
     * @param p_msg 入力テキストエリアに「転送します。」→仕切り線→転送文章を表示
     */
    public void writeTransferMsg(Message p_msg) {

        // Clears the pane, so the forwarded text replaces the draft instead of being added to it.
        jTextPane.setText("");

        // The header has an intro line, a separator, then date, sender, recipients, a blank line
        // and the original body.
        String s = "転送します。\n\n-------- Original Message --------\n";
        s = s.concat("日時 : "+ p_msg.getLocalTime() +"\n");
        s = s.concat("From : "+ p_msg.getUserName() +"\n");

        String toUser = "";
        // Class 0 is treated as a sent message: recipients come from its delivery status entries,
        // and an id with no known User is shown as is. Example: two entries give "userA, 12345"
        // when only the first id is known.
        if(p_msg.messageClass ==  0){
            MessageStatus status = MessageStatusMgr.getStatus(p_msg.getMsgID());
			Iterator itr = status.getUserStatuses().values().iterator();
			while(itr.hasNext()) {
				MessageUserStatus userStatus =(MessageUserStatus)itr.next();
				User user = UserManager.get(userStatus.getUserId());
				toUser+=(user!=null ? user.getUserName() : userStatus.getUserId());
				if (itr.hasNext()) {
					toUser+=", ";
				}
			}

        }else{
            //受信メッセージの場合は宛先を自分とする
            toUser = UserManager.currentUser().getUserName();
        }
        s = s.concat("To : "+ toUser +"\n\n");
        s = s.concat(p_msg.getMessage());

        // Since the pane was emptied, replaceSelection inserts the whole forwarded text plus a
        // trailing newline at the caret.
        jTextPane.replaceSelection(s + "\n");
        try {
            // 添付ファイルがない場合は何もせず終了
            if(!p_msg.hasAttachment()) return;

            //送信メッセージの場合は添付ファイルをそのまま引き継ぐ
            if(p_msg.messageClass == 0) {
                // A sent message passes its attachment list straight to the new message.
                message.setAttachments(p_msg.getAttachments());
            }else{
                //受信添付ダイアログが開いていればそれを使い、なければダウンロードする
                RecvAttachedFileDialog dialog = (RecvAttachedFileDialog)RecvAttachedFileDialog.MSG_DIALOG_MAP.get(p_msg.getIdStr());
                if(dialog==null) {
                    User u = UserManager.get(p_msg.getUserId());
                    // If the sender is unknown or offline, nothing can be downloaded. The
                    // forwarded text stays in the pane but has no attachments.
                    if(u==null || u.isOffline()){
                        MsgDialog.showInfoMessageStop(p_msg.getUserName() + " が" + "オフラインのため、現在添付ファイルは添付出来ません");
                        return;
                    }else{
                        // The new dialog is set not to open the file or its folder, to add
                        // sender-name and date subfolders, and to ask before overwriting a file of
                        // the same name, and then it is run.
                        dialog = new RecvAttachedFileDialog(p_msg);
                        dialog.openFirstCheckBox.setSelected(false);
                        dialog.openFolderCheckBox.setSelected(false);
                        dialog.addSendUserNameCheckBox.setSelected(true);
                        dialog.addDateFolderCheckBox.setSelected(true);
                        dialog.sameFileConfirmCheckBox.setSelected(true);
                        dialog.execute(true);
                    }
                }
                // The new message takes the attachment list of the dialog's message.
                ArrayList atts = dialog.message.getAttachments();
                message.setAttachments(atts);
            }
            // Runs only when attachments were carried over, because every early return skips it.
            showAttachedButton();
        }
        finally{
            //最上部にキャレットポイント
            jTextPane.setCaretPosition(0);
            jTextPane.requestFocus();
        }
        return;
    }

    /**
     *入力テキストエリアにメッセージ追加
     * @param str
     */
    public void setString(String str){
        // Does nothing if the pane is not built yet or str is empty.
        if(jTextPane!=null && StringUtil.isExist(str)){
            //カレントのメッセージ取得
            if(StringUtil.isExist(jTextPane.getText())){
                String text = jTextPane.getText();
                // The current text is normalized before str is appended. Example: "a\r\r\nb\t"
                // plus "c" becomes "a\r\nbc".
                text = getJTextPaneText(text);
                jTextPane.setText(text + str);
            }else{
                jTextPane.setText(str);
            }
        }
    }

    /**
     * Unlike drops and the file chooser, these files are not recorded in the attachment history.
     */
    public void setAttachedFileList(List files){
        Iterator itr = files.iterator();
        while(itr.hasNext()){
            File file = (File)itr.next();
            message.addAttachment(file);
            //履歴には乗せない
        }
        showAttachedButton();
    }

    public void setAttachedFile(File p_file){
        message.addAttachment(p_file);

        //画像ファイルの場合は添付表示に自動でチェックを入れる
        CheckBoxNode viewChkNode = this.getOtherOptionView(jp.brisalor.cam.ui.swing.InputPanel.OTHER_OPTION_CAPTURE_SEND);
        // Image files tick the attachment-view option, so createMessage later sets isFileView on
        // them.
        if(ImageUtil.isImageFile(p_file.getName())) viewChkNode.setSelected(true);

        try {
            // Expands the options tree so the ticked box is visible. Any exception from the expand
            // is ignored.
            otherOptsTree.expandPath(new TreePath(otherOptsNode.getPath()));
        }
        catch (Exception ex) {
        }
        showAttachedButton();
    }

    /**
     * 次の送信メッセージの親メッセージIDを設定する
     * @param msg
     * @param forceChangeParentID
     */
    public static void giveParentMsgId(final Message msg, boolean forceChangeParentID){
        // A null message resets threading: the next message gets no parent id and the candidate
        // panel drops its thread display.
        if(msg==null){
            // 次の送信メッセージの親とするIDクリア
            Main.getInput().message.giveParentMsgId("");
            // スレッド情報デフォルトクリア
            Main.getInput().candidatePanel.clearThread();
            return;
        }

        try {
            // The parent's own parent id is preferred, so replies stay on one thread root.
            // Example: a message with parent "P1" gives "P1", and a message without a parent gives
            // its own id.
            String pMsgId = msg.takeParentMsgId();
            if(!StringUtil.isExist(pMsgId)){
                pMsgId = msg.getMsgID();
            }

            // 次の送信メッセージの親とするIDをセット
            Main.getInput().message.giveParentMsgId(pMsgId);

            // The parent id is already stored. The thread icon is drawn only if the message's
            // panel exists and threading is enabled for it.
            UIItem item = UIItemMgr.get(msg.getPanelName());
            if(item==null || !item.isEnableMessageThread()){
                return;
            }

            final MessagePanel panel = item.getPanel();
            if(panel==null) return;

            // Next Msg ID の div 位置を特定する Next Msg ID が なければ Msg ID
            String targetId = msg.takeParentMsgId();
            HTMLDocument.BlockElement div = UIUtils.findMessageInnerDiv(targetId,panel);
            if(div==null){
                targetId = msg.getMsgID();
                div = UIUtils.findMessageInnerDiv(targetId,panel);
                // ピッタリのメッセージが見つからない場合は処理しない
                if(div==null) return;
            }

            // 強制指定の場合は見つかったメッセージIDを親とする
            if(forceChangeParentID){
                Main.getInput().message.giveParentMsgId(targetId);
            }
            // The Message for the thread icon comes from MessagePanel.msgIDs. Without it the icon
            // is skipped but the parent id stays set.
            final Message parentMsg = (Message)MessagePanel.msgIDs.get(targetId);
            if(parentMsg==null) return;

            final HTMLDocument.BlockElement selectDiv = div;
            // The icon is added and the candidate panel redrawn inside a Runnable handed to
            // RuntimeUtils.updateUI.
            RuntimeUtils.updateUI(
                new Runnable(){
                    @Override
                    public void run() {
                        Main.getInput().candidatePanel.addThreadIcon(parentMsg,panel,selectDiv);
                        Main.getInput().candidatePanel.revalidate();
                        Main.getInput().candidatePanel.repaint();
                    }
                }
            ,10);
        }
        catch (Exception e) {
            // Errors during the lookup are passed to ErrorHandler.dispose, so a failed icon never
            // stops the caller.
            ErrorHandler.dispose(e);
        }
    }

    /**
     * Built once; later calls return the same panel. Items flow left to right with 3-pixel
     * horizontal and 1-pixel vertical gaps.
     */
    private JPanel getBottomPanel(){
        if(bottomPanel==null){
            FlowLayout flowLayout = new FlowLayout() ;
            flowLayout.setAlignment( FlowLayout.LEFT ) ;//左寄せ
            flowLayout.setHgap(3);
            flowLayout.setVgap(1);

            bottomPanel = new JPanel() ;
            bottomPanel.setLayout( flowLayout ) ;
            bottomPanel.setPreferredSize(new Dimension(200,30));

            // Mention search is left out for DocShareMessage, in line with the key handler that
            // turns quick search off for that type.
            if(!(message instanceof DocShareMessage)){
                serchUserLabel = new IconButton() ;
                serchUserLabel.setIcon(ImageRegistry.getImageIcon("serch_user.gif")) ;
                serchUserLabel.setToolTipText("@ を入力するだけでクイックにユーザ検索");
                serchUserLabel.addMouseListener(
                    new MouseAdapter(){
                        public void mouseClicked(MouseEvent e) {
                            MentionUserDialog dialog = new MentionUserDialog();
                            dialog.setVisible(true);
                        }
                    }
                );
                bottomPanel.add( serchUserLabel, null ) ;
            }

            paletteLabel = new IconButton() ;
            paletteLabel.setIcon(ImageRegistry.getImageIcon("palette.png")) ;
            paletteLabel.setToolTipText("フォント設定のツールバーを表示");
            paletteLabel.addMouseListener(
                    new MouseAdapter(){
                public void mouseClicked(MouseEvent e) {
                    // Each click points the toolbar at the current pane, since doAfter may have
                    // replaced it, then toggles visibility and asks bottomResize to adjust the
                    // height.
                    fontStyleToolBar = getFontStyleToolBar();
                    fontStyleToolBar.setJTextPane(getJTextPane());
                    fontStyleToolBar.selectFont();
                    fontStyleToolBar.clearToggleButton();
                    fontStyleToolBar.setVisible(!fontStyleToolBar.isVisible());
                    bottomResize.actionPerformed(null);
                }
            });

            clearLabel = new IconButton() ;
            clearLabel.setIcon(ImageRegistry.getImageIcon("keshigomu.gif")) ;
            clearLabel.setToolTipText("<html>メッセージを消去<br>ショートカットキーAlt+D");

            // Alt+D anywhere in the window and a mouse click on the eraser both lead to
            // confirmClear.
            clearLabel.getActionMap().put("clearLabel", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    confirmClear();
                }
            });
            clearLabel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_D,KeyEvent.ALT_MASK),
                    "clearLabel"
            );

            clearLabel.addMouseListener(
                new MouseAdapter(){
                    public void mouseClicked(MouseEvent e) {
                        confirmClear();
                    }
                }
            );

            bottomPanel.add( paletteLabel, null ) ;
            bottomPanel.add( clearLabel, null ) ;

            // The external-editor button is added only when running on Windows.
            if(RuntimeUtils.isWindows()) bottomPanel.add(getOpenEditorLabel(),null);

            bottomPanel.add( getInputPullButton(), null ) ;
            bottomPanel.add( getAttachedFileBotton() );
            // The font toolbar is added last and starts hidden (see getFontStyleToolBar).
            bottomPanel.add(getFontStyleToolBar(),null);
        }
        return bottomPanel;
    }

    /**
     * Always resets the candidates, tree selection and thread parent first, even when there is no
     * text or attachment to confirm.
     */
    private void confirmClear(){
        candidatePanel.clear();
        JTreeCommon.removeSelectionAll();
        UIUtils.selectTree(UIUtils.getActiveRightTabPaneName());
        giveParentMsgId(null,false);

        // With neither text nor attachments, no dialog appears and the pane is not rebuilt.
        if(!StringUtil.isExist(jTextPane.getText())
            && !message.hasAttachment()) return;

        // Builds the prompt from what exists. Example: text plus attachments gives
        // "メッセージのクリア、添付ファイルの取消を行いますか？".
        String msg = "";
        if(StringUtil.isExist(jTextPane.getText())){
            msg+="メッセージのクリア";
        }
        if(message.hasAttachment()){
            if(!msg.equals("")) msg+="、";
            msg+="添付ファイルの取消";
        }
        msg+="を行いますか？";

        int ret = MsgDialog.showOptionDialog(jTextPane,msg);
        // Only a return of 0 clears, through doAfter, which also drops the attachments along with
        // the message.
        if(ret==0) doAfter();
    }

    /** 添付ボタン */
    public JButton getAttachedFileBotton(){
        // Every call builds a new button and stores it in the field. getBottomPanel calls it once,
        // when the bottom panel is created.
        attachedFileBotton = new JButton();
        attachedFileBotton.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    // Opens the dialog, updates the label, then disables the button while the
                    // dialog is up.
                    showAttachedDialog();
                    showAttachedButton();
                    attachedFileBotton.setEnabled(false);
                }
            }
        );

        // When the button becomes visible, bottomResize checks whether the row has to grow.
        attachedFileBotton.addComponentListener(
            new ComponentAdapter(){
                public void componentShown(ComponentEvent x_e){
                    bottomResize.actionPerformed(null);
                }
            });

        String fileName = "添付";

        attachedFileBotton.setText(fileName);

        //初期状態では表示しない
        attachedFileBotton.setVisible(false);
        //背景変更
        attachedFileBotton.setBackground(new Color(221, 249, 249));
        attachedFileBotton.setPreferredSize(new Dimension(180,20));
        // On the first build the font toolbar does not exist yet, so this call returns without
        // resizing.
        bottomResize.actionPerformed(null);
        return attachedFileBotton;

    }

    private JPanel getInputTextPanel() {
        // A one-row grid, so the scroll pane fills the whole panel.
        if (inputTextPanel == null) {
            GridLayout gridLayout = new GridLayout();
            gridLayout.setRows(1);
            inputTextPanel = new JPanel();
            inputTextPanel.setLayout(gridLayout);
            inputTextPanel.setPreferredSize(new Dimension(299, 300));
            inputTextPanel.add(getJScrollPane(), null);
        }
        return inputTextPanel;
    }

    private JCheckBox getSealedLetterCheckBox() {
        // Starts from the messenger sealed-letter default. createMessage resets it after each
        // message to the messenger or chat default, depending on the panel.
        if(sealedLetterCheckBox==null){
            sealedLetterCheckBox = new JCheckBox();
            sealedLetterCheckBox.setText("封書");
            sealedLetterCheckBox.setMnemonic(KeyEvent.VK_Z);
            sealedLetterCheckBox.setSelected(config.isSealedLetter());
            sealedLetterCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
            if(RuntimeUtil.isDefaultFontMeirio()){
                sealedLetterCheckBox.setFont(CAMConst.defaultFont12);
            }
        }
        return sealedLetterCheckBox;
    }

    /** 本文スクロールペイン */
    private JScrollPane getJScrollPane() {
        // The vertical scrollbar is always shown; the horizontal one appears only when needed.
        if (jScrollPane == null) {
            jScrollPane = new JScrollPane();
            jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            jScrollPane.setPreferredSize(new Dimension(299, 200));
            jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            jScrollPane.setViewportView(getJTextPane());
        }
        return jScrollPane;
    }

    /* 本文 jTextPane*/
    public JTextPane getJTextPane() {
        // Built lazily. doAfter sets the field to null to force a new CAMTextPane here.
        if (jTextPane == null) {
            jTextPane =  new CAMTextPane();
            jTextPane.setPreferredSize(new Dimension(280, 200));
        }
        return jTextPane;
    }

    /* 送信ボタン */
    private JButton getSendButton() {
        // Both a click and Shift+Enter anywhere in the focused window run the same
        // SendActionListener instance.
        if (sendButton == null) {
            sendButton = new JButton();
            sendButton.setText("送信");
            sendButton.setPreferredSize(new Dimension(30, 25));
            sendButton.setAlignmentX(JButton.LEFT_ALIGNMENT);
            final SendActionListener senda = new SendActionListener();
            sendButton.addActionListener(senda);
            sendButton.getActionMap().put("SendAction", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    senda.actionPerformed(e);
                }
            });
            sendButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_MASK),"SendAction");
        }
        return sendButton;
    }

    /**
     * 送信、添付、保存ボタンのアイコン設定
     */
    public void setButtonText() {
        // Needs all three buttons to exist. compactButtonText undoes this by removing the icons.
        sendButton.setIcon(ImageRegistry.getImageIcon("send.gif"));
        addFileButton.setIcon(ImageRegistry.getImageIcon("attach.png"));
        saveButton.setIcon(ImageRegistry.getImageIcon("save.gif"));
    }

    public void compactButtonText() {
        sendButton.setIcon(null);
        addFileButton.setIcon(null);
        saveButton.setIcon(null) ;
    }

    /**
     * Any previous dialog is disposed first, so only one send-attachment dialog is open from this
     * panel at a time.
     */
    public void showAttachedDialog(){
        removeAttachedDialog();
        attachedDialog = new SendAttachedFileDialog(this);
        attachedDialog.pack();
        attachedDialog.setVisible(true);
        //添付ファイルボタンの活性状態
        attachedFileBotton.setEnabled(false);
    }

    public void showAttachedButton(){

        // Hidden while its label is rebuilt, and shown again below.
        attachedFileBotton.setVisible(false);

        String fileName = "";
        Iterator itr = message.getAttachments().iterator();
        while(itr.hasNext()){
            AttachedFile item = (AttachedFile)itr.next();
            // Only the first attachment names the button; later passes change nothing. Example:
            // "quarterly_report_final.pdf" with three files gives "quarterly_rep... (3)".
            if(!StringUtil.isExist(fileName)) {
                fileName+=item.getName();
                if (fileName.length()>13) {
                    fileName = fileName.substring(0, 13);
                }
                if(message.getAttachments().size()>1){
                    fileName+="... (" + message.getAttachments().size() + ")";
                }
            }
        }
        // With no attachments the label is empty but the button is still shown. The icon thread
        // then fails on get(0), and that is silently ignored.
        attachedFileBotton.setText(fileName);

        //添付ファイルボタンの活性状態
        attachedFileBotton.setEnabled(true);
        attachedFileBotton.setVisible(true);

        // 先頭の添付ファイルのアイコンを別スレッドで取得して設定
        new Thread(){
            public void run(){
                try {
                    final AttachedFile item = (AttachedFile)message.getAttachments().get(0);
                    final ImageIcon c = UIUtils.getSystemIcon(item.getLocalPath());
                    SwingUtilities.invokeLater(
                        new Runnable(){
                            public void run() {
                                attachedFileBotton.setIcon(c);
                            }
                        }
                    );
                }
                catch (Exception e) {
                    // 添付がない場合などは無視
                }
            };
        }.start();
    }

    /**
     * Hides and disposes the dialog but keeps the reference, so calling it twice disposes the same
     * dialog again.
     */
    public void removeAttachedDialog(){
        if(attachedDialog!=null){
            attachedDialog.setVisible(false);
            attachedDialog.dispose();
        }
    }

    /**
     * Hides the button and clears its icon. The text stays until showAttachedButton sets it again.
     */
    public void removeAttachedButton(){
        if (attachedFileBotton!=null) {
            attachedFileBotton.setVisible(false);
            attachedFileBotton.setIcon(null);
        }
    }

    /*  添付ボタン */
    private JButton getAddFileButton() {
        // Clicking opens the chooser through the attachment history window rather than a plain
        // JFileChooser.
        if (addFileButton == null) {
            addFileButton = new JButton();
            addFileButton.setText("添付");
            addFileButton.setPreferredSize(new Dimension(30, 28));
            addFileButton.setAlignmentY(JButton.BOTTOM_ALIGNMENT);
            addFileButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        AttaHistoryWindow.showChooserFromHistory();
                    }
                }
            );

            if(RuntimeUtil.isDefaultFontMeirio()){
                addFileButton.setFont(CAMConst.defaultFont12);
            }
        }
        return addFileButton;
    }

    /* その他オプションツリー*/
    private JTree getOtherOptsTree() {
        // Builds a checkbox tree with an "オプション" root and two children, in the order that the
        // OTHER_OPTION_* indexes depend on.
        if (otherOptsTree == null) {

            DefaultMutableTreeNode fusenNode = new DefaultMutableTreeNode(
                    new CheckBoxNode("付箋送信"));

            DefaultMutableTreeNode attViewNode = new DefaultMutableTreeNode(
                new jp.brisalor.cam.ui.swing.common.tree.check.CheckBoxNode("添付を表示"));

            otherOptsNode = new DefaultMutableTreeNode(
                new CheckBoxNode("オプション"));

            otherOptsNode.add(fusenNode);
            otherOptsNode.add(attViewNode);

            DefaultTreeModel model =
                    new DefaultTreeModel(otherOptsNode);
            otherOptsTree = new CheckBoxTree();
            otherOptsTree.setModel(model);

            otherOptsTree.setPreferredSize(new Dimension(100, 40));

            // A null background lets the tree take on the panel behind it.
            otherOptsTree.setBackground(null);
            otherOptsTree.setCellRenderer(new CheckBoxNodeRenderer());

            // Starts collapsed, and one click on the root toggles it.
            otherOptsTree.collapsePath(
                new TreePath(otherOptsNode.getPath()));

            //1回クリックで展開する
            otherOptsTree.setToggleClickCount(1);
        }
        return otherOptsTree;
    }

    /** 本文及び下部パネルを含むパネル*/
    private JPanel getMainPanel() {
        // Holds the text area in CENTER. initAfter adds the bottom tool row in SOUTH.
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout());
            mainPanel.setPreferredSize(new Dimension(330, 220));
            mainPanel.add(getInputTextPanel(), BorderLayout.CENTER);
        }
        return mainPanel;
    }


    /** 送信パネル、送信・添付・保存・封書・オプションを縦に並べる */
    private JPanel getSendPanel() {
        // The field is set before BoxLayout is built, so the nested getSendPanel call returns the
        // new panel instead of recursing.
        if (sendPanel == null) {
            sendPanel = new JPanel();
            sendPanel.setLayout(new BoxLayout(getSendPanel(), BoxLayout.Y_AXIS));
            sendPanel.setPreferredSize(new Dimension(100, 100));
            // The send column stacks send, attach, save, the sealed-letter box and the options
            // panel from top to bottom.
            sendPanel.add(getSendButton(), null);
            sendPanel.add(getAddFilePanel(), null);
            sendPanel.add(getSavePanel(), null);
            sendPanel.add(getSealedLetterCheckBox(), null);
            sendPanel.add(getOptionPanel(), null);
        }
        return sendPanel;
    }

    /** その他オプションパネル */
    private JPanel getOptionPanel() {
        // A one-row grid, empty at first. initAfter puts the options tree into it.
        if (optionPanel == null) {
            GridLayout gridLayout1 = new GridLayout();
            gridLayout1.setRows(1);
            optionPanel = new JPanel();
            optionPanel.setPreferredSize(new Dimension(100, 40));
            optionPanel.setLayout(gridLayout1);

        }
        return optionPanel;
    }

    /* 保存ボタン */
    private JButton getSaveButton() {
        // Both a click and Ctrl+S anywhere in the focused window run the same SaveActionListener.
        if (saveButton == null) {
            saveButton = new JButton();
            saveButton.setText("保存");
            saveButton.setPreferredSize(new Dimension(30, 25));
            saveButton.setAlignmentX(JButton.LEFT_ALIGNMENT);

            SaveActionListener save = new SaveActionListener();
            saveButton.addActionListener(save);

            saveButton.getActionMap().put("SaveAction", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    save.actionPerformed(e);
                }
            });
            saveButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK),"SaveAction");

            if(RuntimeUtil.isDefaultFontMeirio()){
                saveButton.setFont(CAMConst.defaultFont12);
            }

        }

        return saveButton;
    }

    /**
     * Turns the current tree selection and active tab into a recipient list, confirms with the
     * user, then builds and sends the message. Checks run in order, and any failure stops before a
     * message id is created.
     */
    public class SendActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Sending is refused while the absence mode is on.
            if(RuntimeUtil.isAbsence()){
                MsgDialog.showInfoMessage("現在不在モードに設定されています。\n不在モードを解除してから送信してください。");
                return;
            }

            //送信先パネル名（メッセージ・チャットモード）
            String panelName = UIUtils.getActiveRightTabPaneName();

            //選択されているツリーパスを取得して送信可否をチェック
            TreePath[] paths = getTreePath(panelName);
            // A failed check returns focus to the input so the user can fix it and send again.
            if(!check(panelName, paths)) {

                // 入力エリアにフォーカスを戻す
                jTextPane.requestFocusInWindow();
                return;
            }

            //選択されたノードがユーザだったらユーザ名をリストに
            int type = 0;
            //ルームの場合はルーム名
            String groupName = "";
            //メッセージ送信用・ユーザリスト
            List sendUsers = new ArrayList();
            // A set, so a user picked both in the tree and in the candidate panel is mentioned
            // only once.
            HashSet mentionUsers = new HashSet();

            for (int i = 0; i < paths.length; i++) {

                DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i]
                    .getLastPathComponent();

                if (node instanceof User) {
                    User user = UserManager.get(((User) node).getUserId());
                    if (user != null){
                        // A user picked under a chat room node counts as a mention, not as a
                        // separate recipient.
                        if(node.getParent() instanceof ChatRoomNode){
                            mentionUsers.add(user.getUserId());
                        }else{
                            sendUsers.add(user);
                        }
                    }
                }
                //選択されたノードがルーム
                else if (node instanceof MsgrGroupNode || node instanceof ChatRoomNode
                        ||node instanceof GroupUnitNode) {
                    //配下のユーザを送信先に追加

                    List subList = Collections.list(node.children());
                    Iterator itr = subList.iterator();
                    while (itr.hasNext()) {
                        User user = ((User) itr.next());
                        user = UserManager.get(user.getUserId());
                        if (user != null) {
                            sendUsers.add(user);
                        }
                    }
                    type = 1;
                    groupName = node.toString();
                }
            }

            // メッセンジャーモードでない場合
            if (!UIItemMgr.isMessenger(panelName)) {
                groupName = panelName;
                type = 2;
                // When no individual recipients were gathered, every known member of the tab's
                // room node is used.
                if (sendUsers.isEmpty()) {
                    List subList = Collections.list(UIItemMgr.get(groupName).getNode().children());
                    Iterator itr = subList.iterator();
                    while (itr.hasNext()) {
                        User user = ((User) itr.next());
                        user = UserManager.get(user.getUserId());
                        if (user != null) {
                            sendUsers.add(user);
                        }
                    }
                }

                // Mentions from the candidate panel are merged in, and the set is stored
                // comma-joined under MENTION_USERS.
                mentionUsers.addAll(candidatePanel.userIDS);
                // 指名ユーザが設定されていた場合はメッセージに登録しておく
                if(!mentionUsers.isEmpty()){
                    message.addGeneralPurposes("MENTION_USERS",CollectionsUtil.entryList(mentionUsers,","));
                }

                // 自分を送信先から外す
                Iterator<User> iter = sendUsers.iterator();
                while (iter.hasNext()) {
                    if (UserManager.currentUser().getUserId().equals(iter.next().getUserId())) {
                        iter.remove();
                    }
                }
            }

            // 送信ユーザ０の場合は送信不可
            if (sendUsers.size() == 0) {
                MsgDialog.showInfoMessageStop("送信ユーザがいません。");
                return;
            }

            //送信確認を毎回表示する設定であれば、確認ダイアローグ表示
            if (!isCondirmSend(type, panelName, groupName, sendUsers, mentionUsers)) {
                return;
            }

            // ここまで来たらID生成して送信処理へ
            message.createID(0);
            createMessage(panelName, sendUsers);
            send(message, panelName, sendUsers);

        } //End ActionPerformed Method

        /**
         * Returns true to go ahead. The dialog shown depends on the ALL mention, the chat tab, the
         * type value and the confirm settings.
         */
        private boolean isCondirmSend(int type, String panelName, String groupName,
                                      List sendUsers, HashSet mentionUsers){
            // チャットで ALL 指名の場合は全員通知の確認
            if(!UIItemMgr.isMessenger(panelName) && !mentionUsers.isEmpty()
                && mentionUsers.contains("__ALL__")){

                int ret = MsgDialog.showOptionDialog(
                    "チャットのメンションで ALL 指定すると\nメンバ全員にバルーンが通知されますがよろしいですか？");

                return (ret == 0);
            }else{
                // Index 0 sends, 1 sends and turns off later confirmation, 2 cancels. A closed
                // dialog, giving -1, is treated as cancel.
                String[] options = { "はい", "はい、以降確認しない", "いいえ" };
                // Group sends always ask with a plain yes/no dialog, so confirmation cannot be
                // turned off for them.
                if (type == 1) {
                    //ルーム、グループへの送信確認
                    int ret = MsgDialog.showOptionDialog(
                            "グループ " + groupName + " のメンバー全員に送信しますか？");

                    if(ret!=0) return false;
                    return true;

                }else if(type == 2) {
                    //チャットモードの場合
                    //チャットルームノードの送信確認設定を参照
                    UIItem item = UIItemMgr.get(panelName);
                    // Chat confirmation is a flag on each room node. Choosing option 1 clears that
                    // room's flag only.
                    ChatRoomNode node = (ChatRoomNode)item.getNode();
                    boolean b = node.isConfirmSend();

                    if (b) {
                        int ret = MsgDialog.showOptionDialog("送信確認",
                                "チャットルーム「"+panelName+"」に送信しますか？",
                                options,
                                null);
                        if (ret == 2 || ret == -1) {
                            return false;
                        }
                        if (ret == 1) {
                            node.setConfirmSend(false);
                        }
                    }
                    return true;

                }else{
                    //送信確認を毎回表示する設定であれば、確認ダイアローグ表示
                    boolean b = config.isConfirmSend();
                    if (b) {
                        // Names are joined with "、". Example: userA and userB are listed as
                        // "userA、userB".
                        StringBuffer str = new StringBuffer("");
                        Iterator iter = sendUsers.iterator();
                        while(iter.hasNext()) {
                            User user = (User)iter.next();
                            str.append(user.getUserName());
                            if(iter.hasNext()) str.append("、");
                        }
                        int ret = MsgDialog.showOptionDialog(
                                "送信確認",
                                "次のユーザに送信しますか？\n\n"+"  "+str.toString(),
                                options,
                                null
                        );
                        if (ret == 2 || ret == -1) {
                            return false;
                        }
                        if (ret == 1) {
                            config.setConfirmSend(false);
                            config.save();
                        }
                    }//END IF
                    return true;
                }//END IF rommtype
            }
        }

        /**
         * Runs the selection checks first and the content checks after, showing one message and
         * returning false on the first failure.
         */
        private boolean check(String panelName, TreePath[] paths){
            //ツリー選択可能ノードが選択されてない場合
            if (paths == null || paths.length==0
                    || paths[0].getLastPathComponent() instanceof MsgrRootNode) {
                MsgDialog.showInfoMessage("一人以上のメッセンジャーユーザ、またはチャットルームを選択してください。\nまたメッセージタブが閉じてる場合も送信できません。");
                return false;
            }

            //自分が参加していないルームノードを選択している場合
            if(paths[0].getLastPathComponent() instanceof ChatRoomNode
                    && !( (ChatRoomNode)paths[0].getLastPathComponent()).hasMember(UserManager.currentUser())) {
                MsgDialog.showInfoMessage("自分が参加していないチャットルームへメッセージを送信できません。");
                return false;
            }
            //指定したルームタブとチャットツリー選択ルームが異なる場合
            if(paths[0].getLastPathComponent() instanceof ChatRoomNode
                    && !((ChatRoomNode)paths[0].getLastPathComponent()).getName().equals(panelName)) {
                MsgDialog.showInfoMessage("指定されたタブが閉じているため送信できません。");
                return false;
            }

            String name = UIUtils.getActiveRightTabPaneName();
            // On a single-user tab, the first selected node must be a User.
            if(UIItemMgr.isMessengerUserTab(name)){
                //タブ名のユーザと選択されたユーザが一致しない場合は送信できない
                if(paths[0].getLastPathComponent() instanceof User == false){
                    MsgDialog.showInfoMessage("送信ユーザが選択されていません。");
                    return false;
                }
                User u = (User)paths[0].getLastPathComponent();

                //ツリーで選択されたユーザとタブのユーザを比較
                if(paths.length==1 && ( u!=null && !u.getUserId().equals(name))) {
                    MsgDialog.showInfoMessage(
                        "ユーザタブと選択されたユーザが一致しません。\n送信対象ユーザを確認してください。"
                    );
                    return false;
                }
            }

            //メッセージ本文がない、かつ添付もない場合は入力なしダイアローグ返す
            if(jTextPane.getText()!=null && !StringUtil.isExist(jTextPane.getText().trim())
                    && message.getAttachments().size()==0) {
                MsgDialog.showInfoMessage("メッセージが入力されていません。");
                return false;
            }

            //本文が13000バイトを超える場合はファイル転送で送信する
            if(jTextPane.getText().getBytes().length>13000) {
                int ret = MsgDialog.showOptionDialog(
                    "メッセージは送信可能な文字数を超えています。\n"
                    + "ファイル転送で送信しますか？\n");
                if(ret==0){
                    //本文をテキストファイルに書き出して添付
                    String path = Main.getInstance().getWorkPath()
                        + File.separator + System.currentTimeMillis()
                        + ".txt";
                    try {
                        IOUtil.writeFileLine(path,jTextPane.getText());
                        jTextPane.setText("");

                        message.addAttachment(new File(path));
                        showAttachedButton();

                        MsgDialog.showInfoMessage("メッセージをファイルに添付しました。");
                    }
                    catch (IOException e) {
                        // A write failure is rethrown as an unchecked exception, leaving the text
                        // in the pane.
                        throw new RuntimeException(e);
                    }
                }
                return false;
            }

            //サーバへはメッセージを送信できない
            for (int i = 0; i < paths.length; i++) {

                DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i]
                    .getLastPathComponent();

                if (node instanceof User && ((User) node).isServer()) {

                    MsgDialog.showInfoMessage("CAMServerへはメッセージを送信できません。");
                    return false;

                }
            }

            return true;
        }
    }

    /**
     * Example: "a\r\r\nb\t" becomes "a\r\nb". Only one trailing tab is removed.
     */
    private String getJTextPaneText(String s) {
        //\r\r\n を \r\n に正規化する
        s= StringUtil.replace(s,"\r\r\n","\r\n");
        //末尾のタブを除去する
        if (s.endsWith("\t")) {
            s = s.substring(0,s.length()-1);
        }
        return s;
    }

    /**
     * Fills the shared message from the pane, the sender identity, the sealed-letter box and the
     * options. The message id must already exist because attachment paths are stored under it.
     */
    public void createMessage(final String panelName, final List members){

        //本文組み立て
        String s = jTextPane.getText();

        s= getJTextPaneText(s);

        //メッセージ生成
        message.message = s;

        //書式付きメッセージ生成
        if(isIncludeTagAndEnable(s)){

                try {
                    // Post-processing of the HTML export: spaces before a CRLF become <br>, and
                    // each tab becomes four &#32;. Each line is trimmed and rejoined with CRLF,
                    // and blank lines vanish because StringTokenizer merges adjacent '\r' and '\n'
                    // delimiters.
                    String msg = TextPaneUtil.convHTMLTag(jTextPane);

                    //行末の空白を改行タグに変換する
                    msg = msg.replaceAll(" +\\r\\n", "<br>\r\n");
                    if(msg.indexOf('\t')!=-1){
                        msg = msg.replaceAll("\t", "&#32;&#32;&#32;&#32;");
                    }

                    StringBuffer buff = new StringBuffer();
                    StringTokenizer token = new StringTokenizer(msg,"\r\n");
                    while(token.hasMoreTokens()){
                        String element = (String)token.nextToken();
                        buff.append(element.trim()+"\r\n");
                    }

                    msg = buff.toString();

                    //<body>以前の文字が不要
                    String startstr = "<body>\r\n";
                    // Keeps only what lies between "<body>\r\n" and "</body>". Example:
                    // "...<body>\r\n<p>hi</p>\r\n</body>..." gives "<p>hi</p>\r\n".
                    int start = msg.indexOf(startstr);

                    if(start != -1){

                        msg = msg.substring(start + startstr.length());

                        //</body>以降の文章が不要
                        int end = msg.indexOf("</body>");
                        // If no closing tag follows, substring throws. The catch below reports the
                        // exception and tagMessage stays unset.
                        msg = msg.substring(0, end);

                        // tagMessage is set only when the body marker was found, so a message may
                        // carry a plain body without formatting.
                        message.tagMessage = msg;
                    }
            }
            catch (Exception e) {
                ErrorHandler.dispose(e);
            }
        }

        //ユーザ名
        message.userName = (String) config.getUserName();

        //ユーザIDもセット
        message.setUserId(UserManager.currentUserId());

        //ログイン名
        message.loginName = RuntimeUtil.getLoginName();

        //ホスト名
        message.hostName = RuntimeUtil.getHostName();

        //ローカル時間
        message.setCurrentTime();

        //送信先パネル名
        message.panelName = panelName;

        //マルチキャスト
        if (members.size() > 1) {
            // Two or more members make a multicast. With one member it stays as the fresh Message
            // set it.
            message.isMulticast = true;
        }

        //封書チェック
        message.setOpened(!sealedLetterCheckBox.isSelected());
        //封書チェックBoxは設定値にリセットしておく
        if (UIItemMgr.isMessenger(panelName)) {
            // The box is read first and reset afterwards, so the next message starts from the
            // messenger or chat default.
            sealedLetterCheckBox.setSelected(config.isSealedLetter());
        }else{
            sealedLetterCheckBox.setSelected(config.isChatSealedLetter());
        }

        /** 付箋送信オプション */
        CheckBoxNode fusenNode = this.getOtherOptionView(
            jp.brisalor.cam.ui.swing.InputPanel.OTHER_OPTION_FUSEN_SEND);

        // Only a ticked option sets the flag; an unticked box leaves the fresh message's value
        // untouched.
        if (fusenNode.isSelected()) {
            message.setFusenSend(true);
        }

        //添付がなければ終了
        if (!message.hasAttachment()) return;

        //添付ファイル
        for(int i=0;i<message.getAttachments().size();i++){

            // Attachment ids are their list positions starting at 0. Example: three files get ids
            // 0, 1 and 2.
            AttachedFile att = (AttachedFile)message.getAttachments().get(i);

            //添付ファイルIDセット　0から
            att.id = i;
            // The lowercased name is used for the image check.
            String name = att.getName().toLowerCase();
            if(ImageUtil.isImageFile(name)){

                final CheckBoxNode viewChkNode = getOtherOptionView(
                    jp.brisalor.cam.ui.swing.InputPanel.OTHER_OPTION_CAPTURE_SEND);

                // Image attachments are marked for view only when the view option is ticked; other
                // files are never marked.
                if(viewChkNode.isSelected()) att.isFileView = true;

            }

            // Each attachment's local path is stored under the message id.
            MessageAttachPathMap.savePath(message.getMsgID(),att.getLocalPath());
        }
    }

    /**
     * Returns false without checking once the message is marked sanitized, so the warning appears
     * at most once per message.
     */
    private boolean isIncludeTagAndEnable(String s){

        //サニタイズ後はチェックを行わない
        if(message.isSanitizeTag()) return false;

        //サニタイズ検証
        boolean ret = XSS.isIncludeTag(s);
        // Text with tag characters is reported once, marked sanitized and sent without formatting.
        if(ret){
            MsgDialog.showInfoMessage(jTextPane,"HTMLタグ等(< > \" ')が含まれるメッセージに書式設定を\n行うことはできません。\n書式設定無しで送信します。");
            //サニタイズ済みフラグを立てる
            message.setSanitizeTag(true);
            return false;
        }else{
            return true;
        }
    }

    /**
     * その他オプションの指定番目のチェックボックスノードを取得
     */
    public CheckBoxNode getOtherOptionView(int index){
        // Looks up the option by child position. Only 0 and 1 exist; other indexes make getChildAt
        // throw.
        CheckBoxNode viewChkNode = (CheckBoxNode)((DefaultMutableTreeNode)otherOptsNode.getChildAt(index))
            .getUserObject();
        return viewChkNode;
    }

    /**
     * 送信・保存後に入力エリアを作り直して初期状態に戻す
     */
    public void doAfter(){
        // Resets the panel after a send, save or clear: the old pane is emptied and removed, the
        // field is set to null, and getJTextPane builds a new pane that initAfter wires up.
        jTextPane.setText("");
        jScrollPane.remove(jTextPane);
        jTextPane.setVisible(false);
        jTextPane = null;
        jScrollPane.setViewportView(getJTextPane());
        initAfter();

        // The toolbar exists by now because the first initAfter built the bottom panel, which
        // creates it. The toolbar is pointed at the new pane.
        fontStyleToolBar.clearToggleButton();
        fontStyleToolBar.setJTextPane(getJTextPane());

        // The outgoing message is kept so its thread parent can carry over to the next one.
        Message preMsg = message;
        message = new Message();
        if(message.messageClass == 0){
            // With force set, the next message's parent becomes the id whose div was found in the
            // panel.
            giveParentMsgId(preMsg, true);
        }

        // The attachment dialog and button go away and the bottom row shrinks back if it had
        // grown.
        removeAttachedDialog();
        removeAttachedButton();
        bottomResize.actionPerformed(null);

        //その他オプションのチェックをクリア
        boolean collapsed = otherOptsTree.isCollapsed(0);
        Enumeration enumeration = otherOptsNode.children();
        while(enumeration.hasMoreElements()){
            // Every option box is unticked for the next message.
            DefaultMutableTreeNode element = (DefaultMutableTreeNode)enumeration.nextElement();
            CheckBoxNode c = (CheckBoxNode)element.getUserObject();
            c.setSelected(false);
        }
        ((DefaultTreeModel)otherOptsTree.getModel()).reload();
        if(collapsed){
            otherOptsTree.collapseRow(0);
        }

        jTextPane.requestFocusInWindow();
        // Clears the invite-in-progress flag, so an invite applies only to the message just sent.
        FriendInvite.isDoingInviteIPMsg = false;
    }

    public FontStyleToolBar getFontStyleToolBar(){
        // Built once and hidden. The palette button toggles it, and doAfter repoints it at each
        // new pane.
        if(fontStyleToolBar==null){
            fontStyleToolBar = new FontStyleToolBar();
            fontStyleToolBar.setVisible(false);
        }
        return fontStyleToolBar;
    }

    /**
     * Saves the draft for later instead of sending it. Unlike sending, it needs no valid selection
     * and performs no recipient checks.
     */
    public class SaveActionListener implements ActionListener{
        public void actionPerformed(ActionEvent e) {

            // A blank body with no attachments shows an error and saves nothing.
            if(jTextPane.getText() != null && !StringUtil.isExist(
                    jTextPane.getText().trim())
                    && message.getAttachments().size()==0) {
                MsgDialog.showErrorMessage("メッセージが入力されていません。");
                return;
            }

            //送信先パネル名（メッセージ・チャットモード）
            String panelName = UIUtils.getActiveRightTabPaneName();

            TreePath[] paths = getTreePath(panelName);

            List sendNode = new ArrayList();
            // A null selection gives an empty node list, so the saved message has no recipients
            // and is not multicast.
            if (paths != null) {
                for (int i = 0; i < paths.length; i++) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i]
                        .getLastPathComponent();
                    if (node instanceof User
                            || node instanceof MsgrGroupNode
                            || node instanceof ChatRoomNode) {
                        // User, group and room nodes are collected; other node types are skipped.
                        sendNode.add(node);
                    }
                }
            }
            // The id must exist before createMessage stores attachment paths under it.
            message.createID(0);
            createMessage(panelName, sendNode);

            doSave(sendNode);

            // The panel resets once doSave returns, discarding the draft from the input.
            doAfter();
        }

        /**
         * Adds the message to the saved list as sendType 0 and then shows the list dialog without
         * its north panel.
         */
        private void doSave(List sendNode){

            List newlist=new ArrayList();
            Iterator itr = sendNode.iterator();
            while(itr.hasNext()){
                Object obj = itr.next();
                // Only user ids are kept, so selected groups and rooms are not part of the saved
                // recipients.
                if(obj instanceof User){
                    User user = (User)obj;
                    newlist.add(user.getUserId());
                }
            }

            SaveMsgBean bean = new SaveMsgBean();
            bean.setCreateTime(DateUtil.getStrToday("yyyy/MM/dd HH:mm:ss"));
            bean.setMessage(message);
            bean.setNodeList(newlist);
            bean.setSendType(0);
            List saveList = new ArrayList();
            saveList.add(bean);

            SaveMsgListDialog.addSaveMsg(saveList);

            // The list dialog gets the panel's window as owner. Any window that is not a Frame is
            // cast to Dialog.
            Window win = SwingUtilities.getWindowAncestor(InputPanel.this);
            SaveMsgListDialog dialog = null;
            if(win instanceof Frame){
                dialog = new SaveMsgListDialog((Frame)win, true);
            }else{
                dialog = new SaveMsgListDialog((Dialog)win, true);
            }
            dialog.initialize();
            dialog.notDisplayNorthPanel();
            dialog.setVisible(true);
        }

    }

    /**
     * The messenger tab reads the messenger tree. Otherwise the chat tree is read if it exists,
     * and the result may be null, which check rejects.
     */
    private TreePath[] getTreePath(String panelName){
        //選択されているTreePathを取得
        TreePath[] paths = null;
        if (UIItemMgr.isMessenger(panelName)) {
            paths = CAMTaskPane.jTreeMsgr.getSelectionPaths();
        } else {
            if(CAMTaskPane.jTreeChat!=null){
                paths = CAMTaskPane.jTreeChat.getSelectionPaths();
            }
        }
        return paths;
    }

    /**
     * Records and shows the message locally, adds multicast details, clears the input and starts
     * delivery in the background.
     */
    public void send(final Message msg, String panelName, final List sendUsers){

        LoggerMan.getLogger().info("Send ucount="+sendUsers.size()
            +" msglen="+msg.getMessage().length() + " ismsg=" + UIItemMgr.isMessenger(panelName));

        // The field points at the sent message until doAfter swaps in a new one below. The send
        // thread keeps its own reference.
        message = msg;

        //ユーザタブからマルチキャスト送信した場合はメッセンジャータブに表示させる
        if (msg.isMulticast() && UIItemMgr.isMessengerUserTab(msg.getPanelName())) {
            msg.panelName = "メッセンジャー";
            panelName = "メッセンジャー";
            UIUtils.selectPane(panelName);
        }

        //ステータスオブジェクトを作成する
        MessageStatusMgr.createStatus(sendUsers, msg);
        MessagePanel.setSealedLetterView(sendUsers, msg);

        PanelWriter.writeSendMsg(msg, sendUsers);

        // The photo hash is attached only when one is configured, after the local copy has been
        // written.
        if(StringUtil.isExist(ApplicationConfig.getInstance().getUserPhotoHash())){
            msg.addGeneralPurposes("PARAM_PHASH",ApplicationConfig.getInstance().getUserPhotoHash());
        }

        //マルチキャストなら、送信ユーザリストを追加
        if(msg.isMulticast() && UIItemMgr.isMessenger(msg.getPanelName())){
            User user;
            Iterator iter;
            StringBuffer buffer = new StringBuffer();
            StringBuffer bufferId = new StringBuffer();
            for(iter=sendUsers.iterator();iter.hasNext();) {
                user = (User) iter.next();
                buffer.append(CAMUtil.escapeColon(user.getUserName()));
                bufferId.append(CAMUtil.escapeColon(user.getUserId()));

                if(iter.hasNext()) {
                    buffer.append("、");
                    bufferId.append(";,");
                }
            }
            msg.setMulticastUserlist(buffer.toString());
            msg.setMulticastUserIdList(bufferId.toString());
        }

        // 送信を開始する前に画面をクリアする
        jTextPane.setText("");
        removeAttachedButton();
        startSendThread(msg,panelName,sendUsers);
        // doAfter replaces the message field here, but the send thread still holds the sent
        // message through threadMsg.
        doAfter();

    }

    /**
     * Delivery runs in a Runnable passed to RuntimeUtils.runLater. Failed recipients are then
     * forwarded to the server if it is available, and also queued for offline delivery.
     */
    private void startSendThread(final Message threadMsg, final String panelName, final List sendUsers){

        RuntimeUtils.runLater(
            new Runnable(){
                public void run() {

                    // Sends to every user and then reads the per-user results stored on the
                    // message.
                    SendMessage.sendUsers(threadMsg,sendUsers);

                    List errorUsers = new ArrayList();
                    for(Iterator itr=threadMsg.getResults().iterator();itr.hasNext();){
                        SendResult reslt = (SendResult)itr.next();
                        // A failed result whose user id is no longer known is skipped, so that
                        // user is neither forwarded nor saved.
                        if (!reslt.getResult()) {
                            User user = UserManager.get(reslt.getUserId());
                            if(user != null){
                                errorUsers.add(user);

                                // A warning is shown only for an abnormal failure to a user below
                                // version 2.57.35 when the body is over 300 characters.
                                if(reslt.isAbnormalStatus()
                                    && !user.isAboveVersion("2.57.35")
                                    && threadMsg.getMessage().length() > 300){
                                    MsgDialog.showInfoMessageStop(user.getUserName() + " へ送信したメッセージですが、\n"
                                    + "Chat&Messenger v2.57.35 未満のユーザ宛に(IP Messenger 含む)、\n"
                                    + "300以上のメッセージを送信すると、ネットワーク環境依存で稀に送信に失敗する場合があります。\n"
                                    + "再送にも失敗する場合は、メッセージを分割してください。\n\n"
                                    + "尚、Chat&Messenger v2.57.35 以上のユーザ同士では問題が発生しません\n");
                                }
                            }
                        }
                    }

                    //チャットルーム招待完了処理
                    if(FriendInvite.isDoingInviteIPMsg) {
                        FriendInvite.confirmInvite(threadMsg);
                    }

                    if(errorUsers.size()==0) return;

                    //正しく送信できなかったメッセージをサーバへ転送する
                    if(errorUsers.isEmpty()==false) {
                        // If the server is available, failed users' messages go to it. They are
                        // still queued locally below.
                        if(RuntimeUtil.isServerAvailable()){
                            ForwardMessage.forwardServer(errorUsers, threadMsg);
                        }
                    }

                    if(errorUsers.isEmpty()==true) return;

                    //送信失敗時の保管処理
                    if(!UIItemMgr.isMessenger(panelName)){
                        //チャットモードの場合
                        //チャットルームノードを取得
                        UIItem item = UIItemMgr.get(panelName);
                        ChatRoomNode node = (ChatRoomNode)item.getNode();

                        //チャット送信失敗時の送信を選択している場合
                        boolean b = node.isOfflineSend();
                        if (b) {
                            doAbsenceSaveChat(errorUsers,threadMsg);
                        }
                    }else{
                        //メッセンジャーモードの場合
                        doAbsenceSave(errorUsers,threadMsg);
                    }
                }
            }
        );
    }

    /**
     * Queues one bean per failed chat user with sendType 3, keyed by the bean with the user id as
     * value.
     */
    private void doAbsenceSaveChat(List offlineUsers,Message m){
        HashMap absenceDataMap = new HashMap();
        for (int i = 0; i < offlineUsers.size(); i++) {
            User user = (User) offlineUsers.get(i);
            SaveMsgBean bean = getMsgBean(m);
            bean.addUsers(user.getUserId());
            bean.setSendType(3);
            absenceDataMap.put(bean, user.getUserId());
        }
        OfflineSend.addSaveMsgSendWait(absenceDataMap);
    }

    /**
     * オフラインユーザへのメッセージ保管処理
     */
    private void doAbsenceSave(List offlineUsers,Message m) {

        // Asks how to store the message for each offline user, unless the message is silent or has
        // another reservation action.
        String scheduleReserve = m.getScheduleReserveAction();

        //サイレントでなく、予約アクションが未設定・"0"・"1" の場合は保管方法をダイアログで確認する
        if (!m.isSilent()
            && (scheduleReserve==null
            || "0".equals(scheduleReserve)
            || "1".equals(scheduleReserve))) {

            HashMap absenceDataMap = new HashMap();
            // Once the "same from now on" box is ticked, later users reuse the last answer without
            // a dialog.
            boolean afterSame = false;

            //ダイアログ終了後の選択値取得
            int ans = 0;
            for (int i = 0; i < offlineUsers.size(); i++) {
                User user = (User) offlineUsers.get(i);

                if(!afterSame){
                    //以降同じにチェック入れる
                    JCheckBox checkBox = MsgDialog.getAfterSameCheckBox();
                    ans = MsgDialog.showOptionDialog(Main.getInstance(),
                            "メッセージを保管しますか?",
                            user.getUserName()
                            + " さんは現在オフラインです。メッセージをローカルファイルへ保管しますか？\n\n"
                            + "・「はい(即時送信)」・・・" + user.getUserName()
                            + " さんがオンライン後、自動送信されます。\n"
                            + "・「はい(確認後送信)」・・・" + user.getUserName()
                            + " さんがオンライン後、再度送信の確認を行います。\n\n"
                            + "※互いにオンラインになった時にこの処理は実行されます。",
                            new String[]{"即時送信","確認後送信","いいえ"},
                            new char[]{'S','C','N'},
                            null,
                            checkBox
                            );

                    afterSame = checkBox.isSelected();
                }

                // Answer 0 queues sendType 1, answer 1 queues sendType 2, and both set the save
                // type to 1. Answer 2 or a closed dialog sets the save type to 9.
                if (ans != 2 && ans != -1) {
                    //ユーザ配信状況更新　保存中
                    MessageStatusMgr.setSaveType(m.getMsgID(),user.getUserId(),1);

                    SaveMsgBean bean = getMsgBean(m);
                    bean.addUsers(user.getUserId());

                    if(ans==0) bean.setSendType(1);
                    if(ans==1) bean.setSendType(2);
                    absenceDataMap.put(bean,user.getUserId());
                } else {
                    //ユーザ配信状況更新
                    MessageStatusMgr.setSaveType(m.getMsgID(),user.getUserId(),9);
                }
            }

            // If anything was queued, the saved-message list opens. Otherwise a message that
            // reached nobody is deleted from the view.
            if(absenceDataMap.size()!=0){
                OfflineSend.addSaveMsgSendWait(absenceDataMap);

                SaveMsgListDialog.openDialog(1);
            }else{
                //誰にも送信されていなければメッセージを削除する
                if(m.getResults().isEmpty()){
                    UIUtils.deleteMessage(m.getMsgID());
                    return;
                }
            }
        }else{
            // Silent or reserved messages are queued for every offline user as sendType 1 without
            // asking.
            HashMap absenceDataMap = new HashMap();
            for (int i = 0; i < offlineUsers.size(); i++) {
                User user = (User)offlineUsers.get(i);
                SaveMsgBean bean = getMsgBean(m);
                bean.addUsers(user.getUserId());
                bean.setSendType(1);
                absenceDataMap.put(bean, user.getUserId());
            }
            OfflineSend.addSaveMsgSendWait(absenceDataMap);
        }
    }

    /**
     * Note that this also overwrites the sender id on the message itself with the current user.
     */
    private SaveMsgBean getMsgBean(Message m){
        SaveMsgBean bean = new SaveMsgBean();
        bean.setCreateTime(DateUtil.getStrToday("yyyy/MM/dd HH:mm:ss"));
        bean.setMessage(m);
        //送信者IDを自分にセットする
        m.setUserId(UserManager.currentUserId());
        return bean;
    }

    /**
     * Built once. The field is set before BoxLayout is built, so the nested getter call returns
     * the new panel.
     */
    private JPanel getAddFilePanel(){
        if (addFilePanel == null) {

            addFilePullLabel = new ClickableLabel() ;
            addFilePullLabel.setIcon(ImageRegistry.getImageIcon("other_options.gif")) ;
            addFilePullLabel.setAlignmentY(JLabel.BOTTOM_ALIGNMENT) ;
            addFilePullLabel.setHorizontalAlignment(SwingConstants.LEFT);
            addFilePullLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            addFilePullLabel.setPreferredSize(new Dimension(16, 16)) ;
            addFilePullLabel.addMouseListener(
                new MouseAdapter(){
                    public void mouseClicked(MouseEvent e) {
                        AttaHistoryWindow window = new AttaHistoryWindow();
                        window.setVisible(true);
                    }
                }
            );

            addFilePanel = new JPanel();
            addFilePanel.setLayout(new BoxLayout(getAddFilePanel(), BoxLayout.X_AXIS));
            addFilePanel.setPreferredSize(new Dimension(50, 25));
            addFilePanel.add(getAddFileButton(), null);
            addFilePanel.add(addFilePullLabel,null);
            addFilePanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        }
        return addFilePanel;
    }

    /**
     * ファイル選択ダイアログを表示して選択ファイルを添付する
     */
    public void showFileChooser(String path) {

        // The file chooser is not opened for a restricted user when the panel sits in the main
        // window.
        if(isLimitFileTransUser()) return;

        //ファイル選択
        JFileChooser chooser = new JFileChooser(new File(path));
        // Several files or folders can be picked. Each is attached and recorded in the attachment
        // history.
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setMultiSelectionEnabled(true);

        int returnVal = chooser.showOpenDialog(Application.getMainWindow());
        if(returnVal == JFileChooser.APPROVE_OPTION) {

            File[] selectedFile = chooser.getSelectedFiles();

            for(int i=0;i<selectedFile.length;i++){
                message.addAttachment(selectedFile[i]);
                AttaHistoryWindow.saveHistory(selectedFile[i]);
            }
            showAttachedButton();

        }

    }

    private JPanel getTopPanel() {
        // The field is set before the nested getTopPanel call, so BoxLayout receives the new
        // panel.
        if (topPanel == null) {
            topPanel = new JPanel();
            topPanel.setLayout(new BoxLayout(getTopPanel(), BoxLayout.X_AXIS));
            topPanel.add(getMainPanel(), null);
            topPanel.add(getSendPanel(), null);
        }
        return topPanel;
    }

    public SendUserCandidatePanel getSendUserCandidatePanel() {
        // Built once on first request. The constructor requests it first, so it exists for every
        // later use.
        if(candidatePanel==null){
            candidatePanel = new SendUserCandidatePanel();
        }
        return candidatePanel;
    }

    private JPanel getSavePanel() {
        // Built once. The label opens the saved-message list, and the panel is set before the
        // nested getter call.
        if (savePanel == null) {

            saveMsgLabel = new ClickableLabel() ;
            saveMsgLabel.setAlignmentY(0.4F);
            saveMsgLabel.setHorizontalAlignment(SwingConstants.LEFT);
            saveMsgLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            saveMsgLabel.setIcon(ImageRegistry.getImageIcon("other_options.gif")) ;
            saveMsgLabel.setPreferredSize(new Dimension(16, 16)) ;
            saveMsgLabel.setToolTipText("<html>保存されたメッセージを確認<br>ショートカットキーAlt+B");
            saveMsgLabel.addMouseListener(
                new MouseAdapter(){
                    public void mouseClicked(MouseEvent e) {
                        Window w = SwingUtilities.getWindowAncestor(InputPanel.this);
                        SaveMsgListDialog dialog = null;
                        if(w instanceof Frame){
                            dialog = new SaveMsgListDialog((Frame)w,true);
                        }else{
                            dialog = new SaveMsgListDialog((Dialog)w,true);
                        }
                        dialog.setActionName("メッセージの保管");
                        dialog.setDesc("保存されたメッセージを管理します。また、オフラインユーザに対して送信したメッセージもここで保管されます。");
                        dialog.initialize();
                        dialog.setVisible(true);
                    }
                }
            );

            savePanel = new JPanel();
            savePanel.setLayout(new BoxLayout(getSavePanel(),BoxLayout.X_AXIS));
            savePanel.setPreferredSize(new Dimension(50,28));
            savePanel.add(getSaveButton(),null);
            savePanel.add(saveMsgLabel,null);

            savePanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        }

        return savePanel;
    }

    private IconButton getOpenEditorLabel(){
        // Built once. Clicking runs a new CreateMsgWithEditor action with the same event.
        if(openEditorLabel ==null) {
            openEditorLabel =new IconButton();
            openEditorLabel.setToolTipText("<html>普段ご利用のテキストエディタからメッセージを作成します。<br>ショートカットキーCtrl+E");
            openEditorLabel.setIcon(ImageRegistry.getImageIcon("page_edit.png"));
            openEditorLabel.addActionListener(
                new ActionListener(){
                    public void actionPerformed(ActionEvent e) {
                        CreateMsgWithEditor editor = new CreateMsgWithEditor();
                        editor.actionPerformed(e);
                    }
                }
            );
        }
        return openEditorLabel;
    }


    /**
     * ドキュメントを監視し、改行の数に応じて
     * メッセージエリアを拡げる処理
     */
    private final class DocAutoSizeListener implements DocumentListener {

        /**
         * Main's instance is read once, when the listener is created.
         */
        Main m = Main.getInstance();

        /**
         * Grows the input area when inserted text contains a newline and the pane holds more than
         * four newlines.
         */
        public void insertUpdate(DocumentEvent e) {

            try {
                // Returns if the feature is off. A failed read of the inserted range also returns
                // quietly.
                if(!CAMIniFile.getBoolean(ENABLE_INPUT_SIZE_AUTO,true)) return;

                //改行を含まない入力は無視
                String str = e.getDocument().getText(e.getOffset(),e.getLength());
                if( str.indexOf('\n')==-1) return;
            }
            catch (Exception p_e) {
                return;
            }

            // Newlines across the whole pane are counted, capped at 12.
            int cnt = getCharMatchCount(jTextPane.getText());

            // ４行以内の場合は動作しない
            if(cnt<=4) return;

            double mainh = m.getSize().getHeight();
            double inputh = getSize().getHeight();
            double divh = m.getRightSplitPane().getDividerLocation();

            //入力エリアがメイン画面の半分未満の場合のみ拡げる
            if(mainh/2>inputh){
                //仕切り位置を調整
                int h = (int)Math.max((divh * (4.8 / cnt)), mainh/2.8);
                m.getRightSplitPane().setDividerLocation(h);
            }
        }

        /**
         * When the pane becomes empty, Main recalculates the layout sizes.
         */
        public void removeUpdate(DocumentEvent e) {
            String s = jTextPane.getText();
            if(!StringUtil.isExist(s)){
                m.decisionTreeSize();
            }
        }

        /**
         * Attribute-only changes do not change the line count, so they are ignored.
         */
        public void changedUpdate(DocumentEvent e) {

        }

        // 改行数を数える（最大12）
        private int getCharMatchCount(String str) {
            int count = 0;
            for (int i=0; i < str.length(); i++) {
                if (str.charAt(i) == '\n') {
                    if(++count == 12){
                        return count;
                    }
                }
            }
            return count;
        }
    }

    /**
     * Grows the bottom row and its window by 25 pixels when both the toolbar and the attachment
     * button show, and shrinks them back when either hides.
     */
    private final class BottomResize implements ActionListener{
        /**
         * Tracks whether the 25-pixel growth is applied, so repeated calls never add or remove it
         * twice.
         */
        boolean expsize = false;
        public void actionPerformed(ActionEvent e) {
            int addHighat = 0;

            if(fontStyleToolBar==null) return;
            if(!fontStyleToolBar.isVisible() && !attachedFileBotton.isVisible()) return;

            if(fontStyleToolBar.isVisible() &&attachedFileBotton.isVisible()) {
                if(expsize) return;
                addHighat = 25;
                expsize = true;
            }else{
                if(!expsize) return;
                //拡張分を元に戻す
                addHighat = -25;
                expsize = false;
            }

            // Both the bottom panel and its window are resized by the same amount.
            Window w = SwingUtilities.getWindowAncestor(bottomPanel);
            ComponentUtil.reSize(bottomPanel,addHighat);
            ComponentUtil.reSize(w,addHighat);
        }
    }

    /**
     * Built once. Each click builds a fresh popup whose checkboxes show the current ini values.
     */
    private JButton getInputPullButton() {
        if (inputPullButton == null) {
            inputPullButton = new IconButton() ;
            inputPullButton.setIcon(ImageRegistry.getImageIcon("other_options.gif")) ;

            inputPullButton.addActionListener(
                new ActionListener(){
                    public void actionPerformed(ActionEvent e) {
                        String enable_input_ime = "日本語入力ON";
                        String enable_input_ime_help = "チェックすると、入力ペインにフォーカスした時に、IMEの「かな漢字変換」を自動的に有効化します。";

                        String enable_input_size_auto = "入力エリアの自動サイズ拡張有効化";
                        String enable_input_size_auto_help = "チェックすると、入力メッセージに応じて、入力エリアサイズの自動拡張が有効化されます。";

                        String enable_quick_user_search = "クイックユーザ検索有効化";
                        String enable_quick_user_search_help  = "入力エリアへ @ を入力するだけでクイックユーザ検索画面を表示します。";

                        JPopupMenu menu = new JPopupMenu();

                        // ヒント
                        JMenuItem item = new JMenuItem("ヒント",ImageRegistry.getImageIcon("quickassist.gif"));
                        item.addActionListener(
                            new ActionListener(){
                                public void actionPerformed(ActionEvent e) {

                                    String hint = "● 送信用ショートカット\n"
                                    +"メッセージ送信 ： Shift+Enter or Alt+Enter \n"
                                    +"メッセージ保存 ： Ctrl+S \n"
                                    +"クイックメッセージ挿入：Ctrl+Q \n"
                                    +"顔文字挿入： Ctrl+K \n"
                                    +"定型文挿入：Ctrl+T\n\n";

                                    hint += "● 日本語入力ON \n"
                                    + enable_input_ime_help + "\n\n";

                                    hint += "● 入力エリアの自動サイズ拡張有効化 \n"
                                    + enable_input_size_auto_help + "\n\n";

                                    hint += "● クイックユーザ検索有効化 \n"
                                    + enable_quick_user_search_help + "\n\n";

                                    MsgDialog.showInfoMessage(jScrollPane, hint);
                                }
                            }
                        );
                        menu.add(item);

                        // Saves the IME choice and then rebuilds the pane through doAfter, because
                        // initAfter is the only place that reads it. The rebuild also clears the
                        // draft.
                        JCheckBoxMenuItem item1 = new JCheckBoxMenuItem(enable_input_ime);
                        item1.setSelected(CAMIniFile.getBoolean(ENABLE_INPUT_IME_KEY,true));
                        item1.setToolTipText(enable_input_ime_help);
                        item1.addActionListener(
                            new ActionListener(){
                                public void actionPerformed(ActionEvent e) {
                                    CAMIniFile.save(ENABLE_INPUT_IME_KEY,item1.isSelected()+"");
                                    doAfter();
                                }
                            }
                        );
                        menu.add(item1);

                        // No rebuild is needed here: DocAutoSizeListener reads this flag on every
                        // insert.
                        JCheckBoxMenuItem item2 = new JCheckBoxMenuItem(enable_input_size_auto);
                        item2.setSelected(CAMIniFile.getBoolean(ENABLE_INPUT_SIZE_AUTO,true));
                        item2.setToolTipText(enable_input_size_auto_help);
                        item2.addActionListener(
                            new ActionListener(){
                                public void actionPerformed(ActionEvent e) {
                                    CAMIniFile.save(ENABLE_INPUT_SIZE_AUTO,item2.isSelected()+"");
                                }
                            }
                        );
                        menu.add(item2);

                        // Also needs no rebuild, because the key handler reads the flag on every
                        // key release.
                        JCheckBoxMenuItem item3 = new JCheckBoxMenuItem(enable_quick_user_search);
                        item3.setSelected(CAMIniFile.getBoolean(ENABLE_QUICK_USER_SERACH, true));
                        item3.setToolTipText(enable_quick_user_search_help);
                        item3.addActionListener(
                            new ActionListener(){
                                public void actionPerformed(ActionEvent e) {
                                    CAMIniFile.save(ENABLE_QUICK_USER_SERACH, item3.isSelected()+"");
                                }
                            }
                        );
                        menu.add(item3);

                        // The popup opens 25 pixels to the right of the button's origin.
                        menu.show(inputPullButton,25,0);
                    }
                }
            );
        }
        return inputPullButton;
    }

    /**
     * Restricts file transfer only when the bottom panel's window is Main's instance. In any other
     * window it returns false without checking FunctionDef.
     */
    private boolean isLimitFileTransUser(){
        Window w = SwingUtilities.getWindowAncestor(bottomPanel);
        if(!w.equals(Main.getInstance())) return false;

        if(FunctionDef.isLimitFileTransUser()){
            MsgDialog.showInfoMessage("この機能は利用できないよう制限されています。");
            return true;
        }
        return false;
    }
}
