/*
 * Searches message log files, lists the matching messages in a table and shows the selected one as
 * HTML in a side pane. createRows reads each chosen log file, splits it into messages at separator
 * lines, and drops messages that fail the send/receive type, date, selected-user or hidden-id
 * checks. Every message it keeps goes into records as a six-field string array. The quick-search
 * paths (serchActionPerformed, QickSAction, addRowWithFilter) rebuild the table from records
 * through isFiler without reading the files again. Selecting a row runs showDetail, which sets the
 * shared showMsgId that the popup menu, info label and delete label act on. Star flags, hidden ids
 * and attachment paths come from persisted maps loaded when the dialog is built.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.common.AppLogger;
import app.common.ErrorHandler;
import app.swing.component.ClickableLabel;
import app.swing.component.ClickableLinkLabel;
import app.swing.component.IconButton;
import app.swing.component.TableSorter;
import app.swing.component.ThinScrollBarUI;
import app.swing.util.ComponentUtil;
import app.swing.util.TextPaneUtil;
import app.util.CollectionsUtil;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.HTMLUtil;
import app.util.IOUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.XSS;
import app.util.logging.LoggerMan;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import jp.co.flatsoft.fscomponent.FSCalenderCombo;
import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.DeleteMsgMap;
import jp.brisalor.cam.config.MessageAttachPathMap;
import jp.brisalor.cam.config.MsgStarLabel;
import jp.brisalor.cam.config.MsgStarLabelMap;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.msgstatus.MessageStatusMgr;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Fusen;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.PanelWriter;
import jp.brisalor.cam.ui.swing.UIItem;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.actions.searchlog.SearchLogWithUser;
import jp.brisalor.cam.ui.swing.common.CalenderCombo;
import jp.brisalor.cam.ui.swing.common.LeafIterator;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.common.table.ColumnBean;
import jp.brisalor.cam.ui.swing.common.table.TableInnerDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.ClipboardUtil;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * The dialog relies on inherited members: jTable, jScrollPane, serchTextField, executeButton,
 * cancelButton, serchHint, tableComments and the table model. The isActive flag stays false until
 * the first window activation. While it is false, QickSAction and the date check box listener do
 * nothing, so listeners fired while components are being built do not start searches.
 */
@SuppressWarnings("serial")
public class SearchLogDialog extends TableInnerDialog {
	
	//ヘッダー位置で使用
	private static final int INDEX_TIME = 0;
	/**
	 * Positions inside a table row and inside each records array. Slot 4 holds the message id and
	 * slot 5 holds the log file name, so INDEX_ATTACH and INDEX_FILEPATH name the same slot.
	 */
	private static final int INDEX_FROM_TO = 1;
	private static final int INDEX_USER = 2;
	private static final int INDEX_NSG = 3;
	private static final int INDEX_STAR_AND_NSGID = 4;
	private static final int INDEX_ATTACH = 5;
	private static final int INDEX_FILEPATH = 5;
	
	/**
	 * Placeholder shown in a fresh user list. While the list still contains it,
	 * createSerchUserList leaves the user set empty and no user filter applies.
	 */
	private static final String SERCH_USET_INITIAL_VALUE = "指定なし";

	/**
	 * Marks attachment header lines in a log. appendAttachStr also adds it to the message text,
	 * and getMessage cuts the text back at it.
	 */
	private static final String ATTACH_STRING = "(添付)";

	/**
	 * Log file extension. It is stripped for the combo entries and added back whenever a path is
	 * built from a combo entry.
	 */
	protected static final String FILE_SUFFIX = ".log";

	/**
	 * Length of the dash separator literal that createRows searches for. Adding it to the
	 * separator's index gives the first character of the message body.
	 */
	private static int PARTITION_LENGTH = "-------------------------------------".length();
	/**
	 * Column definitions handed to the table through getColumnList. Their order must match the
	 * INDEX constants and the records arrays; the two untitled columns hold the star and
	 * attachment cells.
	 */
	private static ArrayList columnList = new ArrayList();
	static {
		ColumnBean bean = null;
		bean = new ColumnBean("日時", String.class, JLabel.LEFT);
		columnList.add(bean);
		bean = new ColumnBean("送/受", String.class, JLabel.LEFT);
		columnList.add(bean);
		bean = new ColumnBean("ユーザ名", String.class, JLabel.LEFT);
		columnList.add(bean);
		bean = new ColumnBean("メッセージ", String.class, JLabel.LEFT);
		columnList.add(bean);
		bean = new ColumnBean("", JButton.class, JLabel.CENTER);//star & msgid
		columnList.add(bean);
		bean = new ColumnBean("", JButton.class, JLabel.CENTER);//attach & file path
		columnList.add(bean);
	}
	
	/**
	 * Static cache from log path to file name, shared by every instance of the dialog and never
	 * cleared.
	 */
	private static HashMap map = new HashMap();
	
	/**
	 * Single instance reused by the radio buttons and check boxes to re-filter records without
	 * reading the files again.
	 */
	private QickSAction qickSAction = new QickSAction();
	/**
	 * The title is rewritten with the row count after every search or filter, and mainPanel is
	 * repainted so the new count shows.
	 */
	private TitledBorder titleBorder = UIUtils.createTitledBorder("検索結果 0件");
	
	/**
	 * Parses the part of an "at" header line after its three-character prefix. Locale.US lets
	 * English weekday and month names parse under any default locale, and the trailing space in
	 * the pattern is why getDate appends one when it is missing.
	 */
	private SimpleDateFormat dateFormat1 = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy ", Locale.US);
	/**
	 * Produces the 17-character "yy/MM/dd HH:mm:ss" text. That text fills the date column, is the
	 * key for the descending sort, and is compared as a string with searchDateStr.
	 */
	private SimpleDateFormat dateFormat2 = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
	/**
	 * Holds the computer names and user ids of the selected users. When it is empty, the user
	 * filter is off.
	 */
	private HashSet serchUserList = new HashSet();
	private ButtonGroup group = new ButtonGroup();
	/**
	 * Every message that passed the file-level filters in the last createRows, in descending date
	 * order. Quick filters rebuild the table only from this list.
	 */
	private ArrayList records = new ArrayList();
	private AttachButtonColumn attachButtonColumn = new AttachButtonColumn();
	private StartColumn startColumn = new StartColumn();

	private MsgStarLabelMap starLabelMap = (MsgStarLabelMap)XMLPersistence.load(MsgStarLabelMap.class, true);
	private DeleteMsgMap deleteMsgMap = (DeleteMsgMap)XMLPersistence.load(DeleteMsgMap.class, true);
	private MessageAttachPathMap attachPathMap = MessageAttachPathMap.getInstance();
	/**
	 * Maps a message id to the text that getCreatedDate cut from the "at" header line.
	 * getMessageHeader reads it for received messages.
	 */
	private HashMap<String,String> createTimes = new HashMap<String, String>();
	public JCheckBox searchDateCheckBox = null;

	private JPanel centerPanel = null;
	private JPanel topPanel = null;
	private JPanel mainPanel = null;
	protected JComboBox logFileJComboBox = null;
	private JPopupMenu jPopupMenu = null;
	private JMenuItem copyItem = null;
	private JMenuItem createMsgItem = null;
	private JMenuItem openTextMenuItem = null;
	private JMenuItem createFusenItem = null;
	private JList userList = null;
	private JScrollPane userScrollPane = null;
	private JButton serchUserButton = null;
	protected JButton openButton = null;
	private JButton cancelSelectUserButton = null;
	/**
	 * Set by executeButtonPerformed to "From:", "To:" or "". matcheLogType compares it with the
	 * first token of each address header line, and "" accepts every type.
	 */
	public String searchLogType = "";
	public JRadioButton logTypeNoRadio = null;
	public JRadioButton logTypeRecvRadio = null;
	public JRadioButton logTypeSendRadio = null;
	private JPanel selectUserPanel = null;
	private JPanel selectUserSubPanel = null;
	private JPanel selectUserLeftPanel = null;
	private JPanel selectUserBtmPanel = null;
	protected JPanel searchDatePanel = null;
	private FSCalenderCombo dateCombo = null;
	/**
	 * Either "" (no date limit) or a "yy/MM/dd" day taken from dateCombo while the date check box
	 * is ticked.
	 */
	private String searchDateStr = "";
	private JButton canButton = null;
	private JLabel hlpLabel = null;
	private ThinScrollBarUI mbarUI = new ThinScrollBarUI();
	private ThinScrollBarUI tbarUI = new ThinScrollBarUI();
	protected JCheckBox starCheckBox = null;
	private JCheckBox attachCheckBox = null;
	private JPanel quickSearchPanel = null;
	private JPanel logPanel = null;
	private JPanel messagePanel = null;
	private JScrollPane messageScrollPane = null;
	private JTextPane messageTextPane = null;
	private JPanel messageCtlPanel = null;
	private ClickableLabel infoLabel = new ClickableLinkLabel();
	/**
	 * 初回のウィンドウアクティブ化が済んでいるかどうか
	 */
	private boolean isActive;
	/**
	 * Static, so every open instance shares it. showDetail sets it to the id of the selected row,
	 * and the menu items, the info label and the delete label act on that id.
	 */
	static String showMsgId;

	/**
	 * This is the default constructor
	 */
	public SearchLogDialog() {
	    // Window.setIconImage exists only from Java 1.6, so older runtimes keep the default icon.
	    if (RuntimeUtils.isJava16Above()) {
	        this.setIconImage(ImageRegistry.getImage("serch_log.gif"));
	    }
	}
	
	public SearchLogDialog(Frame owner, boolean modal) {
		super(owner, modal);
		// This constructor puts the icon on the owner frame, not on the dialog itself.
		owner.setIconImage(ImageRegistry.getImage("serch_log.gif"));
	}

	/**
	 * serchHint is the placeholder text that isFiler ignores as a search term, and tableComments
	 * collects usage notes. Both are set before super.initialize runs.
	 */
	public void initialize() {
		serchHint = "インクリメンタルサーチ";
		tableComments.add("結果レコードを右クリックでメニューを表示");
		tableComments.add("ユーザの検索はホスト名をキーにしている");
		
		this.setModal(false);
		super.initialize();
		this.setFocusTraversalPolicy(new MyFocusPolicy());
		this.setPreferredSize(new Dimension(1100, 680));
		this.getSerchPanel().add(this.getQuickSearchPanel());
		
        // Each activation posts a task, but only the first posted task selects the first row and
        // sets isActive. From then on the quick filters and the date check box react to changes.
        this.addWindowListener(new WindowAdapter() {
            public void windowActivated(WindowEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if(!isActive) {
                            selectFirstRowWithShowMessage();
                            isActive = true;
                        }
                    }
                });
            }
        });

        // Packs to the preferred size set above, then centres the window on the screen.
        this.pack();
        this.setLocationRelativeTo(null);
	}

    protected JComponent getFocusComponent() {
        return super.getFocusComponent();
    }
	
	/**
	 * Both hooks hide the inherited north and south panels, because this dialog builds its own top
	 * panel in getCenterPanel.
	 */
	protected boolean isDisplayNorthPanel() {
		return false;
	}
	protected boolean isDisplaySouthPanel() {
		return false;
	}
	
	/**
	 * Gates the attachment-column click, the click on attachment icons in the message pane, and
	 * whether the delete label is added at all.
	 */
	protected boolean enableClickAttach() {
		return true;
	}

	public String helpURL() {
		return "http://docs.example/blog-entry-16.html#SearchLog";
	}

	/**
	 * This method initializes userList	
	 * 	
	 * @return javax.swing.JList	
	 */
	public JList getUserList() {
		// Created lazily with only the placeholder entry. setUserList can replace the whole list,
		// and createSerchUserList casts every entry to User whenever the placeholder is absent.
		if (userList == null) {
			DefaultListModel listModel = new DefaultListModel();
			listModel.addElement(SERCH_USET_INITIAL_VALUE);
			userList = new JList(listModel);
		}
		return userList;
	}

	/**
	 * This method initializes userScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	public JScrollPane getUserScrollPane() {
		if (userScrollPane == null) {
			userScrollPane = new JScrollPane();
			userScrollPane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			userScrollPane.setPreferredSize(new java.awt.Dimension(120,35));
			userScrollPane.setViewportView(getUserList());
		}
		return userScrollPane;
	}

	/**
	 * This method initializes serchUserButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getSerchUserButton() {
		if (serchUserButton == null) {
			serchUserButton = new JButton();
			serchUserButton.setText("選択");
			serchUserButton.setPreferredSize(new java.awt.Dimension(60,22));
			serchUserButton.setFont(CAMConst.defaultFont11);
			// The anonymous listener keeps a reference to this dialog so the user-picker dialog
			// can be given its parent.
			final SearchLogDialog parentDialog = this;
			serchUserButton.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {   
					// When SearchLogWithUser reports no server, the button does nothing.
					if (!SearchLogWithUser.isServerAvailable()) {
						return;
					}
					
					SearchUserWithLogSDialog dialog
						= new SearchUserWithLogSDialog(CAMConst.commonFrame, true);
					// The picker starts with the users already in the list; the placeholder string
					// is skipped by the instanceof check.
					ListModel  model = getUserList().getModel();
					int size = model.getSize();
					for (int i = 0; i < size; i++) {
						Object obj = model.getElementAt(i);
						if (obj instanceof User) {
							dialog.selectedUserList.add((User)obj);
						}
					}
					dialog.initialize();
					dialog.setSearchLogDialog(parentDialog);
					dialog.setLocationRelativeTo(serchUserButton);
					dialog.setVisible(true);
					// The search runs again after setVisible returns, so the table matches
					// whatever users are in the list by then.
					executeButtonPerformed(null);
				}
			});
		}
		return serchUserButton;
	}

	/**
	 * This method initializes centerPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */    
	protected JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			// centerPanel is already assigned, so the nested getCenterPanel call returns the same
			// panel rather than recursing further.
			centerPanel.setLayout(new javax.swing.BoxLayout(getCenterPanel(), javax.swing.BoxLayout.Y_AXIS));
			centerPanel.setSize(new java.awt.Dimension(890,680));
			centerPanel.add(getTopPanel(), null);    
			centerPanel.add(getMainPanel(), null);
		}
		return centerPanel;
	}

	/**
	 * Reads the radio buttons and the date controls into searchLogType and searchDateStr, then
	 * runs createRows. If no rows result, an auto-closing notice is shown; otherwise the first row
	 * is selected, which shows its detail.
	 */
	public void executeButtonPerformed(ActionEvent e) {
		if (logTypeRecvRadio.isSelected()) {
			searchLogType = "From:";
		} else if (logTypeSendRadio.isSelected()) {
			searchLogType = "To:";
		} else {
			searchLogType = "";
		}
		
		searchDateStr = "";
		if (searchDateCheckBox != null && searchDateCheckBox.isSelected()) {
			// The date is written as "yy/MM/dd", which matcheLogDate compares as a string against
			// the "yy/MM/dd HH:mm:ss" row dates.
			searchDateStr = DateUtil.toStringDate(dateCombo.getDate(), "yy/MM/dd");
		}

		this.createRows();
		
		int count = jTable.getRowCount();
		if (count == 0) {
			// The notice is posted to run later, after the table update finishes, and is anchored
			// on jTable.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					PopupView.showAutoDispose(jTable, "検索条件に該当するデータはありません");
				}
			});
		} else {
			this.selectFirstRowWithShowMessage();
		}
	}

	/**
	 * Left empty; rows are filled by createRows and addRowWithFilter.
	 */
	protected void addRows() {
		
	}

	protected List getColumnList() {
		return columnList;
	}
	
	/**
	 * Single selection is needed because getMessage, getMessageHeader, getFilePath and
	 * getMessageID only read the first converted row index.
	 */
	protected void initTable() {
		super.initTable();
		jTable.addMouseListener(new TableMouseClick());
		jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
            	int[] index = jTable.getSelectedRows();
            	if (index.length == 0) {
                    return;
                }
                // Detail is shown once per final selection, not for each intermediate adjusting
                // event; an empty selection is ignored before that check.
                if (!e.getValueIsAdjusting()) {
                	showDetail();
                }
            }
        });
		
		jTable.setRowHeight(23);
		
		TableColumn col = null;
		col = jTable.getColumnModel().getColumn(0);
		// Column 0 holds the 17-character date text and gets a fixed width, 10 pixels wider on
		// Mac. Columns 4 and 5 are fixed 30-pixel icon columns with their own renderers and
		// editors.
		if (RuntimeUtils.isMac()) {
			col.setMinWidth(130);
			col.setMaxWidth(130);
		} else {
			col.setMinWidth(120);
			col.setMaxWidth(120);
		}
	    	
		col = jTable.getColumnModel().getColumn(1);
		col.setResizable(false);
		col.setMinWidth(45);
		col.setMaxWidth(45);
		
	    col = jTable.getColumnModel().getColumn(2);
	    col.setResizable(true);
	    col.setMinWidth(90);
	    col.setMaxWidth(200);
	    
		col = jTable.getColumnModel().getColumn(3);
		col.setResizable(true);
		col.setMinWidth(160);

		col = jTable.getColumnModel().getColumn(4);
		col.setResizable(false);
		col.setMinWidth(30);
		col.setMaxWidth(30);
		col.setCellRenderer(startColumn);
		col.setCellEditor(startColumn);

		col = jTable.getColumnModel().getColumn(5);
		col.setResizable(false);
		col.setMinWidth(30);
		col.setMaxWidth(30);
		col.setCellRenderer(attachButtonColumn);
		col.setCellEditor(attachButtonColumn);
	}
	
	public boolean isTableCellEditable(int row, int col) {
		return false;
	}
	
	protected AbstractButton getNextFocusButtonFromTable() {
		return canButton;
	}

	/**
	 * Quick search over records. The text is split at ASCII or full-width spaces, and a record is
	 * added only if no term makes isFiler exclude it, so every term must match. Each isFiler call
	 * also reapplies the type, star and attachment checks.
	 */
	public void serchActionPerformed(String text, KeyEvent e) {
		DefaultTableModel model = this.getTableModel();
		model.setRowCount(0);

		Iterator itr = records.iterator();
		
		l1:
		while (itr.hasNext()) {
			String[] objs = (String[])itr.next();
            String[] arry = text.split(" |　");
            for (int i=0; i<arry.length; i++) {
            	// A labelled continue skips to the next record as soon as one term excludes it.
            	if (isFiler(objs, arry[i])) {
                    continue l1;
            	}
            }

			model.addRow(objs);
		}
		
		titleBorder.setTitle("検索結果 " + model.getRowCount() + "件");
		mainPanel.repaint();
	}
	
	/**
	 * Full search. It clears the table, records and the search text, rebuilds the user set, then
	 * reads every selected log file message by message. The resulting records are sorted by date,
	 * newest first, and filtered into the table. Read failures show an error dialog, and running
	 * out of memory shows a message asking for smaller logs.
	 */
	protected void createRows() {
		
		try {
			LoggerMan.getLogger().config("===== start createRows =================================== ");
			DefaultTableModel model = this.getTableModel();
			model.setRowCount(0);
			records.clear();
			// The search field is emptied here, so the addRowWithFilter call at the end applies no
			// text term.
			serchTextField.setText("");
			serchUserList = this.createSerchUserList();
			
			String[] headLines = null;
			List logList = createLogList();
			
			Iterator iter = logList.iterator();
			while (iter.hasNext()) {
				String msgBody = "";
				String msgAll = "";
				boolean hit = false;
				String date = "";
				String toOrFrom = "";
				StringBuffer user = new StringBuffer("");
				String attaStr = "";
				FileInputStream stream = null;
				BufferedReader br = null;
				String msgid = "";
				String headTimeLine = "";
				// Zero means no users are selected, and every message skips the host check.
				int serchUserSize = serchUserList.size();
				final String path = (String)iter.next();
				LoggerMan.getLogger().config("path " + path);
				stream = new FileInputStream(new File(path).getAbsoluteFile());
				// Files are decoded with the encoding that RuntimeUtil reports for logs, not with
				// the platform default.
				String enc = RuntimeUtil.getLogEncoding();
				br = new BufferedReader(new InputStreamReader(stream, enc));
				int i = 0;
				// i counts chunks read from the current file. A "" chunk at i == 0 is only
				// skipped, so an empty file ends on its second read. A "" chunk later, at end of
				// file or between two back-to-back separators, closes the file and ends its loop.
				while (true) {
					// 1メッセージ分の処理（スキップ時はこのブロックを抜ける）
					readMessage: {
						try {
							msgAll = nextLine(br);
							if ("".equals(msgAll)) {
								if (i != 0) {
									br.close();
									stream.close();
									break;
								}
								break readMessage;
							}

							// The header is everything before the dash line and the body is
							// everything after it. A chunk without the dash line is skipped.
							int point = msgAll.indexOf("-------------------------------------");
							//区切りのない行は読み飛ばす
							if (point == -1) {  
								break readMessage;
							}
							
							String header = msgAll.substring(0, point).trim();
							// A header of a single line is skipped, so a message needs at least
							// two header lines.
							headLines = header.split(StringUtil.getLineSeparator());
							//ヘッダー情報が１行しかない場合は読み飛ばす
							if (headLines.length == 1) {
								break readMessage;
							}
								
							hit = false;
							date = "";
							toOrFrom = "";
							user = new StringBuffer("");  
							attaStr ="";
							msgid = "";
							headTimeLine = "";
							//ユーザーのヘッダー取得
							for (int j = headLines.length - 1; j >= 0; j--) {
								String headLin = headLines[j].trim();
								
								if (headLin.startsWith("at")) { //日付のヘッダー取得
									headTimeLine = headLin;
									date = getDate(headLin);
									// The date check runs as soon as the "at" line is met and ends
									// this message at once. An unparsable date gives "" from
									// getDate, which sorts below any set day and so is excluded
									// whenever a date limit is active.
									if (!matcheLogDate(date)) {
										break readMessage;
									}
									continue;
								}

								if (headLin.startsWith("MSGID_")) {
									msgid = headLin;
									// The created time is recorded even for ids that are then
									// found in deleteMsgMap and skipped.
									createTimes.put(msgid, getCreatedDate(headTimeLine));
									if (deleteMsgMap.contains(msgid)) {
										break readMessage;
									} else {
										continue;
									}
								}
								
								if (headLin.startsWith(ATTACH_STRING)) {
									attaStr = headLin;
									continue;
								}

								// Any other header line is taken as an address line whose first
								// token is "From:" or "To:" and whose second token is a user name.
								// A line with no space makes firstLineElements[1] throw, and the
								// Throwable handler below logs the chunk and skips it.
								String[] firstLineElements = headLin.split(" ");
								
								toOrFrom = firstLineElements[0];//From,To
								if (!matcheLogType(toOrFrom)) {
									break readMessage;//送信/受信フィルター
								}
								// Names from several address lines are joined with "、"; the
								// trailing separator is cut off before the record is built.
								user = user.append(firstLineElements[1]+"、");
								
								if (serchUserSize <= 0) {
									//ユーザーが指定されていない
								} else {
									//特定ユーザー指定されている
									int start = headLin.lastIndexOf("(");
									int end   = headLin.lastIndexOf(")");
									// The host is taken from the last pair of parentheses. For
									// "(a/b/c)" the host is "b", for "(a)" it is "a", and for
									// "(a/b)" either part may match. In the two-part case host
									// stays "a/b", so the check after the if chain only matches if
									// that whole text is in the set.
									if (start != - 1 && end != - 1) {
										String host = headLin.substring(start + 1, end); 
										String[] hosts = host.split("/");
										
										if (hosts.length == 3) {
											host = hosts[1];
										} else if (hosts.length == 1) {
											host = hosts[0];
										} else if (hosts.length == 2) {
											for (int k=0; hosts.length>k; k++) {
												String s = hosts[k];
												if (serchUserList.contains(s)) {
													hit = true;
												}
											}
										} else {
											host = hosts[0]; 
										}
										if (serchUserList.contains(host)) {
											hit = true;
										} 
									} 
								}
							}
							// A message is kept when no users are selected or when any of its
							// address lines matched a selected user.
							if (serchUserSize <= 0 || hit) {
								point += PARTITION_LENGTH;
								msgBody = msgAll.substring(point).trim();
								//添付ファイルが存在時はその文字を追加
								if (StringUtil.isExist(attaStr) && attachPathMap.containsKey(msgid)) {
									msgBody = appendAttachStr(msgBody, msgid);
								}
								String userStr = user.toString();
								if (userStr.endsWith("、")) {
									userStr = userStr.substring(0, userStr.length() - 1);
								}
								// The colon is dropped so the table shows "From" or "To". Any
								// other token is shown as "To".
								if (toOrFrom.equals("From:")) {
									toOrFrom = "From";
								} else {
									toOrFrom = "To";
								}

								// Record layout: date, From/To, user names, body, message id, log
								// file name. It must stay in step with the INDEX constants and
								// columnList.
								records.add(new String[] {
										date,
										toOrFrom,
										userStr,
										msgBody,
										msgid,
										getFileName(path)
								});
							}
						} catch (IOException e) {
							throw e;
						} catch (OutOfMemoryError e) {
							throw e;
						} catch (Throwable e) {
							AppLogger.debug(msgAll);
							AppLogger.error(e.getMessage());
							System.gc();
						}
					}
					i++;
				}
			}
			
			LoggerMan.getLogger().config("===== end createRows =================================== ");
			
			// Sorts by the "yy/MM/dd HH:mm:ss" text, arguments swapped so the newest comes first.
			// The ordering is plain string order.
			Collections.sort(records, new Comparator() {
			    public int compare(Object arg0, Object arg1) {
			        Object[] o0 = (Object[])arg0;
			        Object[] o1 = (Object[])arg1;
			        return o1[0].toString().compareTo(o0[0].toString());
			    }
			});
			
			model = this.getTableModel();
			addRowWithFilter(model);
			
			titleBorder.setTitle("検索結果 " + getTableModel().getRowCount() + "件");
			mainPanel.repaint();
		} catch (IOException e) {
			ErrorHandler.dispose(e);
			MsgDialog.showErrorMessage("検索に失敗しました。");
		} catch (OutOfMemoryError e) {
			MsgDialog.showErrorMessage(
					"メモリーがた足りません。\nログファイルのサイズが大きすぎますので分割してください。");
			RuntimeUtils.doLaterGC();
		}
	}
	
	/**
	 * 行内に添付アイコン文字を語尾に追加
	 * @param msgBody
	 * @param msgid
	 */
	private String appendAttachStr(String msgBody, String msgid) {
		// The file names of the attachment paths are joined with ", ". For example, paths ending
		// in a.txt and b.png turn the body into "body (添付) a.txt, b.png". The caller checks
		// containsKey first, so list is expected to be present.
		StringBuffer attabuff = new StringBuffer();
		ArrayList list = (ArrayList)attachPathMap.get(msgid);
		for (int j = 0; j < list.size(); j++) {
			String string = (String) list.get(j);
			attabuff.append(new File(string).getName());
			if (j < list.size() - 1) {
				attabuff.append(", ");
			}
		}
		msgBody += " " + ATTACH_STRING + " " + attabuff.toString();
		return msgBody;
	}

	/**
	 * Refills the model from records, passing the whole search-field text to isFiler as a single
	 * term rather than splitting it at spaces.
	 */
	private void addRowWithFilter(DefaultTableModel model) {
		
		Iterator itr = records.iterator();
		while (itr.hasNext()) {
			String[] objs = (String[])itr.next();
			if (isFiler(objs, serchTextField.getText())) {
				continue;
			}
			model.addRow(objs);
		}
	}

	/**
	 * Returns true when the record should be hidden. It checks, in order: the text term, a missing
	 * message id, the From/To radio buttons, the star box and the attachment box.
	 */
	private boolean isFiler(String[] objs, String qickSearchText) {
		//テキストフィルター
		if (StringUtil.isExist(qickSearchText) && !serchHint.equals(qickSearchText)) {
        	// Every column except the message id is joined with spaces and searched without regard
        	// to case. A term equal to the placeholder hint is treated as no term.
        	StringBuffer buff = new StringBuffer();
        	for (int i=0; i<objs.length; i++) {
        		if (i != INDEX_STAR_AND_NSGID) {
        			buff.append(objs[i] + " ");
        		}
        	}
        	String serchstr = buff.toString();
            if (StringUtil.indexOfIgnoreCase(serchstr, qickSearchText) == -1) {
                return true;
            }
		}
		
		//msgidのないレコードは除外
		String msgid = objs[INDEX_STAR_AND_NSGID].toString();
		// Records without a message id are always hidden, so quick filters never show them.
		if (!StringUtil.isExist(msgid)) {
			return true;
		}
		
		//送信/受信
		String fromTo = objs[INDEX_FROM_TO].toString();
		if (logTypeRecvRadio.isSelected() && !"From".equals(fromTo)) {
			return true;
		}
		if (logTypeSendRadio.isSelected() && !"To".equals(fromTo)) {
			return true;
		}
		
		//スターflag
		if (starCheckBox.isSelected()) {
			// With the star box ticked, only ids whose stored label reports isStart pass.
			MsgStarLabel starLabel = starLabelMap.get(msgid);
			if (starLabel == null || !starLabel.isStart()) {
				return true;
			}
		}

		//添付flag
		if (attachCheckBox.isSelected()) {
			// With the attachment box ticked, only ids that have a non-empty attachment list pass.
			List atts = (List)attachPathMap.get(msgid);
			if (!CollectionsUtil.isExist(atts)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An empty searchLogType accepts every line. Otherwise an empty type is rejected and any other
	 * type must equal it exactly, for example "From:".
	 */
	private boolean matcheLogType(String type) {
		if ("".equals(searchLogType)) {
			return true;
		}
		if (!StringUtil.isExist(type)) {
			return false;
		}
		return type.equals(searchLogType);
	}
	 
	/**
	 * A string comparison of "yy/MM/dd" with "yy/MM/dd HH:mm:ss". A row on the chosen day starts
	 * with the same eight characters and is longer, so compareTo is negative and the row is kept.
	 * Earlier days compare positive and are dropped, and so does an empty date.
	 */
	private boolean matcheLogDate(String date) {
		if ("".equals(searchDateStr)) {
			return true;
		}
		return searchDateStr.compareTo(date) < 0;
	}
	
	/**
	 * パスからファイル名を取得（結果はキャッシュする）
	 */
	private String getFileName(final String path) {
		// The first lookup computes the name through IOUtil and stores it in the static map; later
		// lookups for the same path reuse it.
		String name = (String)map.get(path);
		if (name == null) {
			name = IOUtil.getFileName(path);
			map.put(path, name);
		}
		return name;
	}
	
	/**
	 * Clears and refills the shared set. While the placeholder is listed, the set stays empty.
	 * Otherwise every entry must be a User, and both its computer name and its user id are added.
	 * A list emptied by the cancel button also gives an empty set, which turns the user filter
	 * off.
	 */
	private HashSet createSerchUserList() {
		serchUserList.clear();
		ListModel lmodel = userList.getModel();
    	DefaultListModel listModel = (DefaultListModel)lmodel;
    	if (!listModel.contains(SERCH_USET_INITIAL_VALUE)) {
            Object[] users = listModel.toArray();
            for (int j = 0; j < users.length; j++) {
            	serchUserList.add(((User)users[j]).getComputerName());
            	serchUserList.add(((User)users[j]).getUserId());
            } 
        }
    	return serchUserList;
	}
	
	/**
	 * "*" selects every file with the log suffix in the log directory. A missing directory makes
	 * listFiles return null, and the list is then left empty. Any other entry names a single file.
	 */
	protected List createLogList() {
		List logList = new ArrayList();
		String logDir = ApplicationConfig.getInstance().getLogDir();
		String selectedlog = (String)logFileJComboBox.getSelectedItem();
		if (!"*".equals(selectedlog)) {
			logList.add(logDir + File.separator + selectedlog + FILE_SUFFIX);
		} else {
			File[] files = new File(logDir).getAbsoluteFile().listFiles(
				new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.endsWith(FILE_SUFFIX);
					}
				}
			);
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					logList.add(files[i].getAbsolutePath());
				}
			}
		}
		return logList;
	}
	
	/**
	 * Cuts the text after the three-character "at " prefix, up to index 28. The weekday, month,
	 * day, time and year come to 24 characters, plus one space, and end exactly there. Any
	 * failure, such as a short line or a parse error, yields "".
	 */
	private String getDate(String date) {
		try {
			date = date.trim().substring(3, Math.min(date.length(), 28));
			if (!date.endsWith(" ")) {
				date += " ";
			}
			Date d = dateFormat1.parse(date);
			String dstr = dateFormat2.format(d);
			return dstr;
		} catch (Exception e) {
			//Do nothing
		}
		return "";
	}

	/**
	 * Skips 11 characters from the start of "(Created" and returns the next 17. A header without
	 * the marker, or one too short for the cut, gives "".
	 */
	private String getCreatedDate(String header) {
		try {
			int point = header.indexOf("(Created");
			if (point == -1) {
				return "";
			}
			String create = header.substring(point + 11, point + 28);
			return create;
		} catch (Exception e) {
			//Do nothing
		}
		return "";
	}
	
	/**
	 * Uses a null layout, so each child has fixed bounds. The help label comes from the inherited
	 * getHelpLabel with its text cleared, which leaves only its icon.
	 */
	private JPanel getTopPanel() {
		if (topPanel == null) {
			topPanel = new JPanel();
			topPanel.setPreferredSize(new java.awt.Dimension(200,150));
			topPanel.setLayout(null);
			topPanel.add(getSelectUserPanel(), null);
			topPanel.add(getSearchDatePanel(), null);
			topPanel.add(getCanButton(), null);
			hlpLabel = getHelpLabel();
			hlpLabel.setText("");
			hlpLabel.setBounds(new Rectangle(840, 66, 30, 19));
			topPanel.add(hlpLabel, null);
			topPanel.add(getLogPanel(), null);
		}
		return topPanel;
	}


	/**
	 * This method initializes mainPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */    
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(0, 10, 10, 10), titleBorder));
			
			JPanel panel = getTablePanel();
			panel.setPreferredSize(new Dimension(630, 500));
			
			// The table's vertical scroll bar gets its own ThinScrollBarUI instance, separate from
			// the one used for the message pane.
			jScrollPane.getVerticalScrollBar().setUI(tbarUI);
			mainPanel.add(panel, BorderLayout.CENTER);
			mainPanel.add(getMessagePanel(), BorderLayout.EAST);
		}
		return mainPanel;
	}

	/**
	 * This method initializes logFileJComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	public JComboBox getLogFileJComboBox() {
		// Built once. The entries are the log file names without the suffix, followed by "*" for
		// all files.
		if (logFileJComboBox != null) {
			return logFileJComboBox;
		}
		final String logDir = ApplicationConfig.getInstance().getLogDir();
		Vector vector = new Vector();
		String[] files = new File(logDir).getAbsoluteFile().list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".log");
			}
		});
		if (StringUtil.isExist(files)) {
			for (int i = 0; i < files.length; i++) {
				String string = (String)files[i];
				vector.add(string.replace(FILE_SUFFIX, ""));
			}
		}
		vector.add("*");
		if (logFileJComboBox == null) {
			logFileJComboBox = new JComboBox(vector);
			logFileJComboBox.setPreferredSize(new Dimension(170,20));
		}
		// The default entry is selected first and is then replaced by the name of the active
		// right-hand tab when the list contains it.
		logFileJComboBox.setSelectedItem("メッセンジャー");
		
		//アクティブタブのログ設定
		String name = UIUtils.getActiveRightTabPaneName();
		for (Iterator iter = vector.iterator(); iter.hasNext();) {
			String element = (String) iter.next();
			if (element.equals(name)) {
				logFileJComboBox.setSelectedItem(element);
				break;
			}
		}
		
		// The listener is added after the initial selections, so building the combo does not start
		// a search; later changes do.
		logFileJComboBox.addItemListener(new java.awt.event.ItemListener() { 
			public void itemStateChanged(java.awt.event.ItemEvent e) {    
				if (e.getStateChange() == ItemEvent.SELECTED) {
				    executeButtonPerformed(null);
				}
			}
		});
		
		return logFileJComboBox;
	}

	/**
	 * ユーザーリストの設定
	 * @param userList
	 */
	public void setUserList(JList userList) {
		// Replaces the list used by getUserList, the user scroll pane (if not yet created) and
		// createSerchUserList.
		this.userList = userList;
	}

	/**
	 * This method initializes openButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getOpenButton() {
		if (openButton == null) {
			openButton = new IconButton();
			openButton.setToolTipText("ログファイルを開く");
			openButton.setIcon(ImageRegistry.getImageIcon("text.png"));
			openButton.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					// Nothing opens while "*" is selected, because there is no single file to
					// open.
					String selectedlog = (String)logFileJComboBox.getSelectedItem();
					if (!"*".equals(selectedlog)) {
						String logDir = new File(ApplicationConfig.getInstance().getLogDir())
							.getAbsolutePath();
						UIUtils.openFile(logDir + File.separator + selectedlog + FILE_SUFFIX);
					}
				}
			});
		}
		return openButton;
	}

	/**
	 * This method initializes cancelSelectUserButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCancelSelectUserButton() {
		if (cancelSelectUserButton == null) {
			cancelSelectUserButton = new IconButton();
			cancelSelectUserButton.setToolTipText("ユーザの選択を解除");
			cancelSelectUserButton.setIcon(ImageRegistry.getImageIcon("del_offline.gif"));
			cancelSelectUserButton.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					// Removing every entry also removes the placeholder, and an empty list
					// disables the user filter just as the placeholder does.
					DefaultListModel listModel = (DefaultListModel)userList.getModel();
					listModel.removeAllElements();
				    executeButtonPerformed(null);
				}
			});
		}
		return cancelSelectUserButton;
	}

	/**
	 * This method initializes selectUserPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getSelectUserPanel() {
		if (selectUserPanel == null) {
			selectUserPanel = new JPanel();
			// selectUserPanel is assigned before this nested call, so getSelectUserPanel returns
			// the panel under construction.
			selectUserPanel.setLayout(new BoxLayout(getSelectUserPanel(), BoxLayout.X_AXIS));
			selectUserPanel.setBounds(new Rectangle(256, 8, 241, 81));
			selectUserPanel.setBorder(UIUtils.createTitledBorder("ユーザ指定"));
			selectUserPanel.add(getUserScrollPane(), null);
			selectUserPanel.add(getSelectUserLeftPanel(), null);
		}
		return selectUserPanel;
	}

	/**
	 * This method initializes selectUserSubPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getSelectUserSubPanel() {
		if (selectUserSubPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(javax.swing.JLabel.CENTER);
			flowLayout.setVgap(0);
			flowLayout.setHgap(5);
			selectUserSubPanel = new JPanel();
			selectUserSubPanel.setLayout(flowLayout);
			selectUserSubPanel.setPreferredSize(new java.awt.Dimension(50,23));
			selectUserSubPanel.add(getSerchUserButton(), null);
		}
		return selectUserSubPanel;
	}

	/**
	 * This method initializes selectUserLeftPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getSelectUserLeftPanel() {
		if (selectUserLeftPanel == null) {
			selectUserLeftPanel = new JPanel();
			selectUserLeftPanel.setLayout(new BoxLayout(getSelectUserLeftPanel(), BoxLayout.Y_AXIS));
			selectUserLeftPanel.add(getSelectUserSubPanel(), null);
			selectUserLeftPanel.add(getSelectUserBtmPanel(), null);
		}
		return selectUserLeftPanel;
	}

	/**
	 * This method initializes selectUserBtmPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getSelectUserBtmPanel() {
		if (selectUserBtmPanel == null) {
			FlowLayout flowLayout1 = new FlowLayout();
			flowLayout1.setAlignment(javax.swing.JLabel.CENTER);
			flowLayout1.setVgap(4);
			selectUserBtmPanel = new JPanel();
			selectUserBtmPanel.setLayout(flowLayout1);
			selectUserBtmPanel.setPreferredSize(new java.awt.Dimension(60,25));
			selectUserBtmPanel.add(getCancelSelectUserButton(), null);
		}
		return selectUserBtmPanel;
	}

	/**
	 * This method initializes searchDatePanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	protected JPanel getSearchDatePanel() {
		if (searchDatePanel == null) {
			FlowLayout flowLayout2 = new FlowLayout();
			flowLayout2.setHgap(0);
			flowLayout2.setVgap(1);
			searchDatePanel = new JPanel();
			searchDatePanel.setLayout(flowLayout2);
			searchDatePanel.setBounds(new Rectangle(512, 8, 161, 81));
			searchDatePanel.add(getSearchDateCheckBox(), null);
			searchDatePanel.add(getFSCalenderCombo(), null);
			
			searchDatePanel.setBorder(UIUtils.createTitledBorder("指定日付"));
		}
		return searchDatePanel;
	}

	/**
	 * This method initializes searchDateCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getSearchDateCheckBox() {
		if (searchDateCheckBox == null) {
			searchDateCheckBox = new JCheckBox();
			searchDateCheckBox.setText("指定日付以降を対象");
			searchDateCheckBox.setOpaque(true);
			// Ticked by default, so the first search is limited to the date shown in dateCombo.
			searchDateCheckBox.setSelected(true);
			searchDateCheckBox.setBackground(CAMConst.fusenColor);
			searchDateCheckBox.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// The calendar is enabled only while the box is ticked, and the tinted
					// background marks the date limit as active.
					dateCombo.setEnabled(
							e.getStateChange() == ItemEvent.SELECTED ? true : false);
					if (searchDateCheckBox.isSelected()) {
						searchDateCheckBox.setBackground(CAMConst.fusenColor);
					} else {
						searchDateCheckBox.setBackground(null);
					}
					// Before the first activation this only updates the controls, so building the
					// dialog does not start a search.
					if(isActive) {
					    executeButtonPerformed(null);
					}
				}
			});
		}
		return searchDateCheckBox;
	}

	/**
	 * This method initializes dateCombo	
	 * 	
	 * @return jp.co.flatsoft.fscomponent.FSCalenderCombo	
	 */
	private FSCalenderCombo getFSCalenderCombo() {
		if (dateCombo == null) {
			// The combo starts from the Calendar returned by DateCalculate.addYera(-1). Every
			// change to the date runs a full search.
			Calendar cal = DateCalculate.addYera(-1);
			dateCombo = new CalenderCombo(cal);
			dateCombo.setEnabled(true);
			dateCombo.setPreferredSize(new java.awt.Dimension(100,21));
			dateCombo.setFont(new Font(CAMConst.defaultFontName, Font.PLAIN, 12));
			dateCombo.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
				    executeButtonPerformed(null);
				}
			});
		}
		return dateCombo;
	}

	/**
	 * This method initializes canButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCanButton() {
		if (canButton == null) {
			canButton = new JButton();
			canButton.setBounds(new Rectangle(696, 64, 121, 24));
			canButton.setText("閉じる(Esc)");
			canButton.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					dispose();
				}
			});
		}
		return canButton;
	}

	/**
	 * This method initializes jPopupMenu	
	 * 	
	 * @return javax.swing.JPopupMenu	
	 */
	private JPopupMenu getJPopupMenu() {
		// The same menu serves the table's right click, the message pane's right click and the
		// menu label.
		if (jPopupMenu == null) {
			jPopupMenu = new JPopupMenu();
			jPopupMenu.add(getCopyItem());
			jPopupMenu.add(getCreateMsgItem());
			jPopupMenu.add(getCreateFusenItem());
			jPopupMenu.add(getOpenTextMenuItem());
		}
		return jPopupMenu;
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
					// Opens the plain text of the whole detail pane, header lines included.
					String msg = getSelectedTextMessagePane();
					UIUtils.oepnTextFile(msg);
				}
			});
		}
		return openTextMenuItem;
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
					String str = getSelectedTextMessagePane();
					// The copied text is the full pane text with surrounding whitespace trimmed.
					ClipboardUtil.copyToClipboad(str.trim());
				}
			});
		}
		return copyItem;
	}

	/**
	 * This method initializes createMsgItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getCreateMsgItem() {
		if (createMsgItem == null) {
			createMsgItem = new JMenuItem();
			createMsgItem.setText("メッセージ作成");
			createMsgItem.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					// getMessage still works after dispose because it reads the table model, which
					// is kept in memory. The text has the attachment suffix removed, and the files
					// stored for showMsgId are attached again.
					SearchLogDialog.this.dispose();
					String s = getMessage();
					Main.getInstance().getInputPanel().doAfter();
					Main.getInstance().getInputPanel().getJTextPane().setText(s);
					//添付ファイル追加
					List atts = (List)attachPathMap.get(showMsgId);
					if (CollectionsUtil.isExist(atts)) {
						for (int i = 0; i < atts.size(); i++) {
							File f = new File((String)atts.get(i));
							Main.getInstance().getInputPanel().setAttachedFile(f);
						}
					}
					Main.active();
				}
			});
		}
		return createMsgItem;
	}

	/**
	 * This method initializes createFusenItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getCreateFusenItem() {
		if (createFusenItem == null) {
			createFusenItem = new JMenuItem();
			createFusenItem.setText("付箋作成");
			createFusenItem.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					String s = getMessage();
					Point p = mainPanel.getLocationOnScreen();
					Message message = new Message();
					// The text after "MSGID_" must be a decimal number, otherwise Long.parseLong
					// throws.
					message.setId(Long.parseLong(showMsgId.replace("MSGID_", "")));
					message.setMessage(s);
					//添付ファイル追加
					List atts = (List)attachPathMap.get(showMsgId);
					if (CollectionsUtil.isExist(atts)) {
						for (int i = 0; i < atts.size(); i++) {
							File f = new File((String)atts.get(i));
							message.addAttachment(f);
						}
					}
					// The new item is placed 100 pixels right of the main panel's top-left corner
					// on screen.
					Fusen.show(message, p.x + 100, p.y, false);
				}
			});
		}
		return createFusenItem;
	}

	/**
	 * This method initializes quickSearchPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getQuickSearchPanel() {
		if (quickSearchPanel == null) {
			quickSearchPanel = new JPanel();
			// The radio buttons and check boxes here only re-filter records through QickSAction;
			// they do not read the files again.
			quickSearchPanel.setLayout(new FlowLayout());
			quickSearchPanel.setPreferredSize(new Dimension(420, 28));
			//ラジオボタン
			quickSearchPanel.add(getLogTypeNoRadio(), null);
			quickSearchPanel.add(getLogTyepeRecvRadio(), null);
			quickSearchPanel.add(getLogTypeSendRadio(), null);
			JPanel panel = new JPanel();
			panel.setPreferredSize(new Dimension(5, 20));
			quickSearchPanel.add(panel);
			//Starボタン
			quickSearchPanel.add(getStarCheckBox(), BorderLayout.CENTER);
			//添付ファイルボタン
			quickSearchPanel.add(getAttachCheckBox(), BorderLayout.EAST);
		}
		return quickSearchPanel;
	}

	/**
	 * This method initializes logTypeNoRadio	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getLogTypeNoRadio() {
		if (logTypeNoRadio == null) {
			logTypeNoRadio = new JRadioButton();
			logTypeNoRadio.setText("全て");
			group.add(logTypeNoRadio);
			logTypeNoRadio.setOpaque(true);
			logTypeNoRadio.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						logTypeNoRadio.setBackground(CAMConst.fusenColor);
						// ここではcreateRows()を呼ばずに、クイック検索する
						qickSAction.actionPerformed(null);
					} else {
						logTypeNoRadio.setBackground(null);
					}
				}
			});
			// Selected after the listener is attached, so the listener runs now; QickSAction
			// returns early because isActive is still false.
			logTypeNoRadio.setSelected(true);
		}
		return logTypeNoRadio;
	}

	/**
	 * This method initializes logTypeRecvRadio	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getLogTyepeRecvRadio() {
		if (logTypeRecvRadio == null) {
			logTypeRecvRadio = new JRadioButton();
			logTypeRecvRadio.setText("From");
			logTypeRecvRadio.setOpaque(true);
			logTypeRecvRadio.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						logTypeRecvRadio.setBackground(CAMConst.fusenColor);
						// ここではcreateRows()を呼ばずに、クイック検索する
						qickSAction.actionPerformed(null);
					} else {
						logTypeRecvRadio.setBackground(null);
					}
				}
			});
			group.add(logTypeRecvRadio);
		}
		return logTypeRecvRadio;
	}

	/**
	 * This method initializes logTypeSendRadio	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getLogTypeSendRadio() {
		if (logTypeSendRadio == null) {
			logTypeSendRadio = new JRadioButton();
			logTypeSendRadio.setText("To");
			logTypeSendRadio.setOpaque(true);
			logTypeSendRadio.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						logTypeSendRadio.setBackground(CAMConst.fusenColor);
						// ここではcreateRows()を呼ばずに、クイック検索する
						qickSAction.actionPerformed(null);
					} else {
						logTypeSendRadio.setBackground(null);
					}
				}
			});
			group.add(logTypeSendRadio);
		}
		return logTypeSendRadio;
	}

	/**
	 * This method initializes starCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getStarCheckBox() {
		if (starCheckBox == null) {
			starCheckBox = new JCheckBox();
			starCheckBox.setPreferredSize(new Dimension(87, 18));
			starCheckBox.setHorizontalTextPosition(SwingConstants.RIGHT);
			starCheckBox.setHorizontalAlignment(SwingConstants.RIGHT);
			ComponentUtil.setButtonInputMap(
					starCheckBox, "スター", 'S', new AbstractAction()  {
					public void actionPerformed(ActionEvent e)  {
						// The box is toggled here only when the action command is one character
						// long; in other cases its state is left as the event found it before the
						// filter runs.
						if (e.getActionCommand().length() == 1) {
							starCheckBox.setSelected(!starCheckBox.isSelected());
						}
						// ここではcreateRows()を呼ばずに、クイック検索する
						qickSAction.actionPerformed(null);
					}
				}
			);
		}
		return starCheckBox;
	}

	/**
	 * This method initializes attachCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getAttachCheckBox() {
		if (attachCheckBox == null) {
			attachCheckBox = new JCheckBox();
			attachCheckBox.setPreferredSize(new Dimension(75, 18));
			attachCheckBox.setHorizontalTextPosition(SwingConstants.RIGHT);
			attachCheckBox.setHorizontalAlignment(SwingConstants.RIGHT);
			ComponentUtil.setButtonInputMap(
					attachCheckBox, "添付", 'A', new AbstractAction()  {
					public void actionPerformed(ActionEvent e)  {
						if (e.getActionCommand().length() == 1) {
							attachCheckBox.setSelected(!attachCheckBox.isSelected());
						}
						// ここではcreateRows()を呼ばずに、クイック検索する
						qickSAction.actionPerformed(null);
					}
				}
			);
		}
		return attachCheckBox;
	}

	/**
	 * Selecting row 0 triggers the table's selection listener, which shows the detail. With no
	 * rows, the pane is cleared directly.
	 */
	private void selectFirstRowWithShowMessage() {
		if (jTable.getRowCount() > 0) {
			jTable.getSelectionModel().setSelectionInterval(0, 0);
		} else {
			messageTextPane.setText("");
		}
	}
	
	/**
	 * Builds the log path from the log directory and the file name kept in slot 5 of the selected
	 * row's model data.
	 */
	private String getFilePath() {
		int[] index = convertRowIndexToModel();
		DefaultTableModel model = this.getTableModel();
		Vector vector = model.getDataVector();
		
		Vector child = (Vector)vector.get(index[0]);
		String s = (String)child.get(INDEX_FILEPATH);
		return ApplicationConfig.getInstance().getLogDir() + File.separator + s;
	}

	/**
	 * Returns the body column of the selected row. The text is cut at the attachment marker only
	 * when the marker is not at position 0.
	 */
	private String getMessage() {
		int[] index = convertRowIndexToModel();
		DefaultTableModel model = this.getTableModel();
		Vector vector = model.getDataVector();
		
		Vector child = (Vector)vector.get(index[0]);
		String s = (String)child.get(INDEX_NSG);
		
		int attIndex = s.indexOf(ATTACH_STRING);
		if (attIndex > 0) {
			s = s.substring(0, attIndex);
		}
		return s;
	}
	
	/**
	 * Builds a small HTML table: log name, received and created times for "From" rows or only the
	 * created time for others, then the direction and user names.
	 */
	private String getMessageHeader() {
		int[] index = convertRowIndexToModel();
		DefaultTableModel model = this.getTableModel();
		Vector vector = model.getDataVector();
		
		Vector child = (Vector)vector.get(index[0]);
		String path = (String)child.get(5);
		String time = (String)child.get(0);
		String fromTo = (String)child.get(1);
		String user = (String)child.get(2);
		String msgId = (String)child.get(4);
		
		StringBuffer buff = new StringBuffer ("<table border='0'>");
		buff.append("<tr><td>ログ : ");
		// When a log file name without its suffix splits into exactly two parts at "__", the
		// second part is looked up as a user and replaced by that user's string form if found.
		String logName = new File(path).getName().replace(FILE_SUFFIX, "");
		String[] array = logName.split("__");
		if (StringUtil.isExist(array) && array.length == 2) {
			logName = array[1];
			User u = UserManager.get(logName);
			if (u != null) {
				logName = u.toString();
			}
		}
		buff.append(logName);
		
		if ("From".equals(fromTo)) {
			buff.append("</td></tr><tr><td>受信日時 : ");
			buff.append(time);
			// The created time recorded during parsing is used when present; otherwise the row's
			// own time is repeated.
			String createdTime = createTimes.get(msgId);
			if (!StringUtil.isExist(createdTime)) {
				createdTime = time;
			}
			buff.append("</td></tr><tr><td>作成日時 : ");
			buff.append(createdTime);
		} else {
			buff.append("</td></tr><tr><td>作成日時 : ");
			buff.append(time);
		}
		
		buff.append("</td></tr><tr><td>" + fromTo + " : ");
		buff.append(user);
		buff.append("</td></tr></table>");
		return buff.toString();
	}
	
	private String getMessageID() {
		int[] index = convertRowIndexToModel();
		DefaultTableModel model = this.getTableModel();
		Vector vector = model.getDataVector();
		
		Vector child = (Vector)vector.get(index[0]);
		String s = (String)child.get(4);
		return s;
	}
	
	/**
	 * Collects lines up to a line that is exactly the "=" separator, joined with the platform line
	 * separator. At end of file it returns whatever was collected, which is "" when nothing was
	 * left.
	 */
	private String nextLine(BufferedReader br) throws IOException {
		StringBuffer msgLine = new StringBuffer();
		String lien;
		while ((lien = br.readLine()) != null) {
			if (lien.equals("=====================================")) {
				return msgLine.toString();
			} else {
				msgLine.append(lien + StringUtil.getLineSeparator());
			}
		}
		return msgLine.toString();
	}
	
	/**
	 * Hides a message instead of editing the log file. The star is removed, the id is added to
	 * deleteMsgMap, both maps are saved, and a new search then skips the id in createRows.
	 */
	private void deleteLog(String msgid) {
		if (!StringUtil.isExist(msgid)) {
			MsgDialog.showInfoMessage(this, "バージョンv2.50.32以降のログから削除可能です。");
			return;
		}
		String msg = getSelectedTextMessagePane();
		// Texts longer than 205 characters are cut to 200 characters plus a marker for the
		// confirmation prompt.
		if (msg.length() > 205) {
			msg = msg.substring(0, 200) + "\n. . .";
		}
		int ret = MsgDialog.showOptionDialog(this,
			"次のメッセージを非表示にしますか？\n\n" + msg);
		// Only choice 0 of the option dialog goes on to hide the message.
		if (ret != 0) {
			return;
		}
		
		starLabelMap.remove(msgid);
		starLabelMap.save();
		deleteMsgMap.add(msgid);
		deleteMsgMap.save();
		executeButtonPerformed(null);
	}

	/**
	 * Selects the whole document in the pane as a side effect and returns it as plain text.
	 */
	private String getSelectedTextMessagePane() {
		messageTextPane.select(0, messageTextPane.getDocument().getLength());
		String msg = messageTextPane.getSelectedText();
		return msg;
	}

	/**
	 * This method initializes logPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getLogPanel() {
		if (logPanel == null) {
			logPanel = new JPanel();
			logPanel.setBorder(UIUtils.createTitledBorder("ログファイル"));
			logPanel.setLayout(new FlowLayout());
			logPanel.setBounds(new Rectangle(16, 8, 225, 81));
			logPanel.add(getLogFileJComboBox(), null);
			logPanel.add(getOpenButton(), null);
		}
		return logPanel;
	}
	
	/**
	 * Builds the detail HTML. The header and the tag-sanitized body are highlighted for each
	 * search term, links are converted, and the result is wrapped in divs. It then records
	 * showMsgId and shows the info label only when MessageStatusMgr has data for that id.
	 */
	private void showDetail() {
		String header = getMessageHeader();
		// The body is sanitized before highlighting and link conversion, so only the tags those
		// steps add are markup.
		String msg = XSS.sanitizeTag(getMessage());
		String selectedSearchText = serchTextField.getText();
		if (StringUtil.isExist(selectedSearchText)) {
			String[] selects = selectedSearchText.split(" |　");
			for (int j = 0; j < selects.length; j++) {
				header = highlightOutsideTags(header, selects[j]);
				msg = highlightOutsideTags(msg, selects[j]);
			}
		}
		msg = PanelWriter.convLink(msg);
		StringBuffer buff = new StringBuffer
			("<div style='margin:2px; padding:3px; background-color: #F0F8FF;'>");
		buff.append(header);
		buff.append("</div><hr width='98%'>");
		buff.append("<div style='margin:3px;'>");
		buff.append(msg);
		buff.append("</div");
		messageTextPane.setText(buff.toString());
		showMsgId = getMessageID();
		infoLabel.setVisible(MessageStatusMgr.has(showMsgId));
		
		//添付ファイル表示
		final List atts = (List)attachPathMap.get(showMsgId);
		// Without attachments the caret simply returns to the top. With attachments, a thread
		// posts the icon insertion to the event thread.
		if (!CollectionsUtil.isExist(atts)) {
			messageTextPane.setCaretPosition(0);
		} else {
			new Thread() {
				public void run() {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							for (int i = 0; i < atts.size(); i++) {
								final File f = new File((String)atts.get(i));
								UIUtils.addIcon(messageTextPane, f, new MouseAdapter() {
									public void mouseClicked(java.awt.event.MouseEvent e) {
										if (!RuntimeUtil.isAvailablePremiumFunc("")) {
											return;
										}
										if (!enableClickAttach()) {
											return;
										}
										UIUtils.clickPath(f.getAbsolutePath());
									}
								});
							}
							
							// This task is queued from inside the icon task, so it runs after all
							// the icons are in. It appends a space through the editor kit and then
							// scrolls back to the top.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									try {
										HTMLEditorKit ekit = (HTMLEditorKit)messageTextPane.getEditorKit();
										ekit.insertHTML((HTMLDocument)messageTextPane.getDocument(), messageTextPane.getDocument().getLength(),
												" ", 0, 0, null);
										messageTextPane.setCaretPosition(0);
									} catch (Exception e) {
									}
								}
							});
						}
					});
				}
			}.start();
		}
	}

	/**
	 * Wraps the word in red font tags only in the text between tags, leaving tag markup as is.
	 */
	private static String highlightOutsideTags(String html, String word) {
		// Example: for "<b>ab</b>ab" with word "ab", the loop copies "<b>" unchanged, wraps the
		// "ab" between the tags, copies "</b>" and wraps the final "ab". A '<' with no closing '>'
		// makes the rest of the text count as a tag.
		if (word.length() == 0) {
			return html;
		}
		StringBuffer buff = new StringBuffer();
		int pos = 0;
		while (pos < html.length()) {
			int tagStart = html.indexOf('<', pos);
			if (tagStart == -1) {
				tagStart = html.length();
			}
			buff.append(StringUtil.replace(html.substring(pos, tagStart), word,
					"<font color='#FF0000'>" + word + "</font>"));
			int tagEnd = html.indexOf('>', tagStart);
			tagEnd = (tagEnd == -1) ? html.length() : tagEnd + 1;
			buff.append(html.substring(tagStart, tagEnd));
			pos = tagEnd;
		}
		return buff.toString();
	}

	/**
	 * This method initializes messagePanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getMessagePanel() {
		if (messagePanel == null) {
			messagePanel = new JPanel();
			// messagePanel is assigned first, so the nested getMessagePanel call returns the panel
			// being built.
			messagePanel.setLayout(new BoxLayout(getMessagePanel(), BoxLayout.Y_AXIS));
			messagePanel.add(Box.createVerticalStrut(4), null);
			messagePanel.add(getMessageCtlPanel(), null);
			messagePanel.add(getMessageScrollPane(), null);
		}
		return messagePanel;
	}

	/**
	 * This method initializes messageScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getMessageScrollPane() {
		if (messageScrollPane == null) {
			messageScrollPane = new JScrollPane();
			// The vertical bar is always shown, and it gets its own ThinScrollBarUI instance.
			messageScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			messageScrollPane.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(0, 6, 0, 2),
					BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)));
			messageScrollPane.getVerticalScrollBar().setUI(mbarUI);
			messageScrollPane.setViewportView(getMessageTextPane());
		}
		return messageScrollPane;
	}

	/**
	 * This method initializes messageCtlPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getMessageCtlPanel() {
		if (messageCtlPanel == null) {
			FlowLayout flowLayout3 = new FlowLayout(javax.swing.JLabel.LEFT);
			flowLayout3.setHgap(5);
			messageCtlPanel = new JPanel();
			messageCtlPanel.setLayout(flowLayout3);
			messageCtlPanel.setPreferredSize(new Dimension(250, 40));
			final ClickableLinkLabel optionMenuLabel = new ClickableLinkLabel();
			optionMenuLabel.setIcon(ImageRegistry.getImageIcon("other_options.gif"));
			optionMenuLabel.setText("メニュー");
			optionMenuLabel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					JPopupMenu menu = getJPopupMenu();
					menu.show(optionMenuLabel, e.getX(), e.getY());
				}
			});
			messageCtlPanel.add(optionMenuLabel);
			infoLabel.setIcon(ImageRegistry.getImageIcon("information.gif"));
			infoLabel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					StringBuffer buffer = new StringBuffer();
					String selectedlog = (String)logFileJComboBox.getSelectedItem();
					// MessageStatusMgr fills the buffer for the shown id and the selected log and
					// returns the popup width. The popup opens 600 pixels left of the click.
					int width = MessageStatusMgr.getStatusInfo(showMsgId, buffer, selectedlog);
					PopupView.show((Component)e.getSource(), buffer.toString(), e.getX() - 600, e.getY(), width);
				}
			});
			messageCtlPanel.add(infoLabel, infoLabel.getName());
			
			// The delete label exists only when enableClickAttach allows it, and it hides whatever
			// message showMsgId names at click time.
			if (enableClickAttach()) {
				final ClickableLabel deleteLabel = new ClickableLinkLabel();
				deleteLabel.setIcon(ImageRegistry.getImageIcon("trash.gif"));
				deleteLabel.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						deleteLog(showMsgId);
					}
				});
				messageCtlPanel.add(deleteLabel, deleteLabel.getName());
			}
		}
		return messageCtlPanel;
	}

	/**
	 * This method initializes messageTextPane	
	 * 	
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getMessageTextPane() {
		if (messageTextPane == null) {
			messageTextPane = new JTextPane();
			messageTextPane.setPreferredSize(new Dimension(300, 700));
			messageTextPane.setEditable(false);
			messageTextPane.setEditorKit(new HTMLEditorKit());
			messageTextPane.setDocument(TextPaneUtil.getHTMLDocument(
					CAMConst.defaultFontName, CAMConst.defaultFontSize+1));
			
			messageTextPane.addMouseListener(new MouseAdapter() { 
				public void mouseClicked(MouseEvent e) {    
					// Only a right click opens the popup menu; other clicks are ignored.
					if (SwingUtilities.isRightMouseButton(e)) {
						JPopupMenu menu = getJPopupMenu();
						menu.show(messageTextPane, e.getX(), e.getY());
					} else {
						return;
					}
				}
			});
			messageTextPane.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent e) {
					// Only activated links that match the URL pattern are opened; other link
					// descriptions do nothing.
					if (!e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
						return;
					}
					String id = e.getDescription();
					if (HTMLUtil.convURLLinkPtn.matcher(id).matches()) {
						UIUtils.clickPath(id);
						return;
					} 
				}
			});
		}
		return messageTextPane;
	}

	// start Inner Class
	// ======== QickSAction ==============================================

	private final class QickSAction extends AbstractAction {
		/**
		 * Re-filters records into the table with the current controls, updates the count title and
		 * selects the first row. Before the first activation it returns at once.
		 */
		public void actionPerformed(ActionEvent e) {
			if(!isActive) {
				return;
			}
			DefaultTableModel model = SearchLogDialog.this.getTableModel();
			model.setRowCount(0);
			addRowWithFilter(model);
			titleBorder.setTitle("検索結果 " + model.getRowCount() + "件");
			mainPanel.repaint();
			selectFirstRowWithShowMessage();
		}
	}
	
	// start Inner Class
	// ======== TableMouseClick ==============================================

	private class TableMouseClick extends MouseInputAdapter {
		/**
		 * Any click first selects the row under the pointer. A right click opens the popup menu. A
		 * left click on column 4 toggles the star, and a left click on column 5 opens the
		 * attachment menu.
		 */
		public void mouseClicked(MouseEvent e) {
			Point p = e.getPoint();
			int rowNumber = jTable.rowAtPoint(p);
			ListSelectionModel model = jTable.getSelectionModel();
			model.setSelectionInterval(rowNumber, rowNumber);
			if (SwingUtilities.isRightMouseButton(e)) {
				JPopupMenu menu = getJPopupMenu();
				menu.show((Component)e.getSource(), e.getX() + 30, e.getY() + 5);
				return;
			}
			
			if (SwingUtilities.isLeftMouseButton(e)) {
				// Before Java 1.6 there is no view-to-model row conversion, so left clicks are
				// refused while the table is sorted.
				if (!RuntimeUtils.isJava16Above()) {
					if (((TableSorter)jTable.getModel()).isSorting()) {
						MsgDialog.showInfoMessage("データ並べ替え後の表示はJRE1.6以上が必要ですm(_ _)m");
						return;
					}
				}

				// The column is converted to model order so that moved columns still map to the
				// star and attachment slots.
				int col = jTable.convertColumnIndexToModel(jTable.columnAtPoint(e.getPoint()));
				
				String msgid = getMessageID();
				//star clicked
				if (col == 4) {
					if (!StringUtil.isExist(msgid)) {
						MsgDialog.showInfoMessage(SearchLogDialog.this,
								"バージョンv2.50.32以降のログにスターを付ける事ができます。");
						return;
					}
					
					MsgStarLabel starLabel = starLabelMap.get(msgid);
					boolean currentStarOpend = false;
					// The star state is read before the flip. The current state is passed on to
					// changeStarIcon, which uses it to find the icon that is still showing the old
					// state.
					if (starLabel != null && starLabel.isStart()) {
						currentStarOpend = true;
					}
					starLabel.setStart(!currentStarOpend);
					starLabelMap.save();
					
					// The matching message in the log's own chat panel is updated too, so both
					// views show the same star.
					changeStarIcon(getFilePath(), msgid, currentStarOpend);
					jTable.repaint();
					return;
				}

				//attach button clicked
				if (col == 5 && enableClickAttach()) {
					clickAttachBotton(e, msgid);
					return;
				}
			}
		}

		/**
		 * 添付クリック処理
		 * @param e
		 * @param msgid
		 */
		private void clickAttachBotton(MouseEvent e, String msgid) {
			// Lists each attached file, then an entry that opens the folder of the first file,
			// then a close entry. A moved file or folder gives a notice instead of opening.
			final List atts = (List)attachPathMap.get(msgid);
			if (!CollectionsUtil.isExist(atts)) {
				return;
			}
			JPopupMenu attachMenu = new JPopupMenu();
			for (Iterator iter = atts.iterator(); iter.hasNext();) {
				final String attachedFile =  (String) iter.next();
				JMenuItem item = new JMenuItem(IOUtil.getFileName(attachedFile));
				item.setIcon(UIUtils.getSystemIcon(attachedFile));
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Opening is allowed only when RuntimeUtil reports the premium function as
						// available.
						if (!RuntimeUtil.isAvailablePremiumFunc("")) {
							return;
						}
						File file = new File(attachedFile);
						if (!file.exists()) {
							MsgDialog.showInfoMessage(file.getAbsolutePath() 
									+ " は移動された可能性があります。\n開く事ができません。");
							return;
						}
						UIUtils.openFileSafe(file);
					}
				});
				attachMenu.add(item);
			}
			attachMenu.addSeparator();
			JMenuItem item = new JMenuItem("保存先フォルダを開く", 
					ImageRegistry.getImageIcon("open.gif"));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (!RuntimeUtil.isAvailablePremiumFunc("")) {
						return;
					}
					File file = new File((String)atts.get(0)).getParentFile();
					if (!file.exists()) {
						MsgDialog.showInfoMessage(file.getAbsolutePath() 
								+ " は移動された可能性があります。\n開く事ができません。");
						return;
					}
					UIUtils.openFile(file);
				}
			});
			attachMenu.add(item);
			// This entry has no listener; choosing it only dismisses the menu.
			attachMenu.add(new JMenuItem("閉じる", ImageRegistry.getImageIcon("exit.gif")));
			attachMenu.show((Component)e.getComponent(), e.getX() + 30, e.getY() + 5);
		}

		/**
		 * Finds the UIItem keyed by the log path's prefix and walks the IMG leaves of its
		 * document. At the first image whose src ends with the old-state icon and whose title
		 * equals msgid, it swaps in the other icon and stops.
		 */
		private void changeStarIcon(String logFileName, String msgid, boolean currentStarOpend) {
			UIItem item = UIItemMgr.get(StringUtil.getPreffix2(logFileName));
			HTMLDocument hdoc = (HTMLDocument)item.getPanel().getJTextPane().getDocument();
			javax.swing.text.html.HTMLDocument.Iterator iterator = new LeafIterator(HTML.Tag.IMG, hdoc); 
			while (iterator.isValid()) {
				HTMLDocument.RunElement run = (HTMLDocument.RunElement)iterator.getAttributes();
				//SRCは詳細ファイル名なので取得
				String att = (String)run.getAttribute(HTML.Attribute.SRC);
				// currentStarOpend is the state before the toggle. For example, true means the
				// image still shows star_on.png and must become star_off.png.
				String icon = (currentStarOpend)? "star_on.png" : "star_off.png";
				if (att.endsWith(icon)) {
					String id = (String)run.getAttribute(HTML.Attribute.TITLE);
					if (msgid.equals(id)) {
						icon = (currentStarOpend)? "star_off.png" : "star_on.png";
						item.getPanel().changeIcon(msgid, run.getParentElement(), icon);
						break;
					}
				}
				iterator.next();
			}
		}
	}

	/**
	 * Renders the star column from starLabelMap rather than from the cell value. Rows without a
	 * message id show "-", and ids with no label or an unset label show the off icon.
	 */
	private class StartColumn extends AbstractCellEditor 
			implements TableCellRenderer, TableCellEditor {

		private static final String LABEL = "";
		private JLabel startONLb;
		private JLabel startOffLb;
		private final JLabel label = new JLabel("-");
		
		public StartColumn() {
			startONLb = new ClickableLabel(ImageRegistry.getImageIcon("star_on.png"));
			startOffLb = new ClickableLabel(ImageRegistry.getImageIcon("star_off.png"));
			label.setHorizontalAlignment(JLabel.CENTER);
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value,
		        boolean isSelected, boolean hasFocus, int row, int column) {
			Vector vector = getTableModel().getDataVector();
			// The model data vector is indexed by model row. On Java 1.6 and later the view row is
			// converted first; on older runtimes the view row is used as is.
			if (RuntimeUtils.isJava16Above()) {
				row = jTable.convertRowIndexToModel(row);
			}
			Vector recoedVec = (Vector)vector.get(row);
			String msgid = (String)recoedVec.get(4);
			if (!StringUtil.isExist(msgid)) {
				return label;
			}
			
			MsgStarLabel starLabel = starLabelMap.get(msgid);
			if (starLabel == null || !starLabel.isStart()) {
				return startOffLb;
			}
			return startONLb;
		}

		// This method is called when a cell value is edited by the user.
		public Component getTableCellEditorComponent(JTable table, Object value,
		        boolean isSelected, int row, int column) {
			// Editing always shows the off icon and stores "" as the cell value.
			return startOffLb;
		}

		// This method is called when editing is completed.
		// It must return the new value to be stored in the cell.
		public Object getCellEditorValue() {
			return LABEL;
		}
	}
	
	/**
	 * Renders the attachment column from attachPathMap. An id with any entry, even an empty list,
	 * shows the clip icon; other rows show "-".
	 */
	private class AttachButtonColumn extends AbstractCellEditor 
			implements TableCellRenderer, TableCellEditor {

		private JLabel attachLabel = null;
		private final JLabel nonlabel = new JLabel("-");
		
		public AttachButtonColumn() {
			attachLabel = new ClickableLabel(ImageRegistry.getImageIcon("attach.png"));
			nonlabel.setHorizontalAlignment(JLabel.CENTER);
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value,
		        boolean isSelected, boolean hasFocus, int row, int column) {
			Vector vector = getTableModel().getDataVector();
			if (RuntimeUtils.isJava16Above()) {
				row = jTable.convertRowIndexToModel(row);
			}
			Vector recoedVec = (Vector)vector.get(row);
			String msgid = (String)recoedVec.get(4);
			if (attachPathMap.get(msgid) != null) {
				return attachLabel;
			}
			return nonlabel;
		}

		// This method is called when a cell value is edited by the user.
		public Component getTableCellEditorComponent(JTable table, Object value,
		        boolean isSelected, int row, int column) {
			return attachLabel;
		}

		// This method is called when editing is completed.
		// It must return the new value to be stored in the cell.
		public Object getCellEditorValue() {
			return "";
		}
	}
		
	/**
	 * Fixes the Tab order as search field, table, execute button, cancel button and back to the
	 * search field. Tabbing out of the search field also selects the first row so its detail is
	 * shown.
	 */
	class MyFocusPolicy extends LayoutFocusTraversalPolicy {
		public Component getComponentAfter(Container container, Component component) {
			if (component == serchTextField) {
				selectFirstRowWithShowMessage();
				return jTable;
			} else if (component == jTable) {
				return executeButton;
			} else if (component == executeButton) {
				return cancelButton;
			} else if (component == cancelButton) {
				return serchTextField;
			}
			return super.getComponentAfter(container, component);
		}

		/**
		 * The reverse order mirrors getComponentAfter. Any other component falls back to the
		 * layout order.
		 */
		public Component getComponentBefore(Container container, Component component) {
			if (component == serchTextField) {
				return cancelButton;
			} else if (component == jTable) {
				return serchTextField;
			} else if (component == executeButton) {
				return jTable;
			} else if (component == cancelButton) {
				return executeButton;
			}
			return super.getComponentBefore(container, component);
		}
	}
}
