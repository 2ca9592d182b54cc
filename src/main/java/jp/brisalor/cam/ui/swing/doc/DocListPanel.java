/*
 * Lists shared documents in a sortable table, filters them by search text, document type and a
 * star flag, and renders the chosen document as HTML in a shared message panel. The public
 * addRow(HashMap) takes a map from document id to document, sorts its values into initSortedlist,
 * and the private addRow() rebuilds the table from that list under the current filters. Table
 * clicks and filter widgets lead to showDoc or showFirestDoc, and showDoc fills the docShare_text
 * template on the event thread. The month and year buttons move thisCal and ask JTreeDocShare to
 * rebuild documents for that period on a worker thread. Every lookup from a row back into
 * docShareMap reads the id held in the last model column.
 */
package jp.brisalor.cam.ui.swing.doc;

import app.base.AppLevelException;
import app.swing.component.ClickableLinkLabel;
import app.swing.component.EditableCombBox;
import app.swing.component.IconButton;
import app.swing.component.StripesRenderer;
import app.swing.component.TableSorter;
import app.swing.util.ComponentUtil;
import app.swing.util.TableUtil;
import app.swing.util.TextPaneUtil;
import app.util.BeanUtil;
import app.util.CollectionsUtil;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.EncryptUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.MsgStarLabel;
import jp.brisalor.cam.config.MsgStarLabelMap;
import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.usercomp.UserComparator;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.PanelWriter;
import jp.brisalor.cam.ui.swing.common.HintIconLabel;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.doc.dialog.InputDialog;
import jp.brisalor.cam.ui.swing.doc.dialog.TemplDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class DocListPanel extends JPanel {
	/**
	 * Model column indexes used by the renderer and the row lookups; ID_COLUMN holds the document
	 * id, which the renderer draws as a star icon.
	 */
	private static int TITLE_COLUMN = 1;
	private static int ID_COLUMN = 4;

	/**
	 * Keyed by document id string, as the lookups from ID_COLUMN show; replaced on each call to
	 * addRow(HashMap).
	 */
	private HashMap docShareMap;
	/**
	 * Values of docShareMap sorted with DocShareUtil.updCompare; each filter change rebuilds the
	 * table from this list, not from the map.
	 */
	private ArrayList initSortedlist;
	/**
	 * Set by showDoc after any password check passes, and cleared by month or year navigation;
	 * addRow(HashMap) uses it to select the same document again.
	 */
	DocShareMessage currentShowDoc;

	JTable jTable = null;

	private JScrollPane jScrollPane = null;

	private DefaultTableModel model;

	private JPanel northPanel = null;

	private IconButton refreshLb = null;

	private JPanel rightPanel = null;

	private JLabel helpLabel = null;

	private JPanel leftPanel = null;

	private JButton previousButton = null;

	private JButton nextButton = null;

	private JButton contributeButton = null;

	private IconButton exSearchButton = null;
	
	/**
	 * One listener instance serves all four navigation buttons and tells them apart by event
	 * source.
	 */
	private GETMonthDocListener monthDoc = new  GETMonthDocListener();

	/**
	 * The period being browsed; the navigation buttons shift it and the refresh button resets it
	 * to the current time.
	 */
	private Calendar thisCal = DateUtil.getCalendar();
	
	private MsgStarLabelMap starLabelMap = MsgStarLabelMap.getInstance();

	/**
	 * Fetched once at construction, so DocShareMainPanel.i must already exist when this panel is
	 * built; showDoc writes here and the private addRow clears it.
	 */
	MessagePanel panle = DocShareMainPanel.i.getDocMessagePanel();

	/**
	 * Created in getLeftPanel but placed in the bottom right panel, so the north panel has to be
	 * built before the bottom panel.
	 */
	JLabel yyyyMMLabel = null;

	private JPanel bottomPanel = null;

	private JLabel commentLabel = null;

	private JLabel countLabel = null;

	private JPanel btmRightPanel = null;

	private JPanel btmLeftPanel = null;

	private JButton previousYearButton = null;
	
	private JButton nextYearButton = null;

	/**
	 * While visible, the private addRow filters by the star flag only, and the text and type
	 * listeners ignore their events.
	 */
	private ExSerachPanel exSerachPanel = null;

	JComboBox searchTypeComboBox = null;

	EditableCombBox searchCombBox = null;

	JCheckBox starCheckBox = null;
	/**
	 * This is the default constructor
	 */
	public DocListPanel() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		// The order matters: getNorthPanel creates yyyyMMLabel, helpLabel and exSerachPanel, which
		// getBottomPanel and the listeners use, and getJScrollPane creates the model that addRow
		// writes to.
		this.setLayout(new BorderLayout());
		this.add(getNorthPanel(), BorderLayout.NORTH);
		this.add(getJScrollPane(), BorderLayout.CENTER);
		this.add(getBottomPanel(), BorderLayout.SOUTH);
	}

	/**
	 * When no filter is active the search widgets are reset first, so a hidden extended-search
	 * state can't linger. The map is then stored, sorted and written to the table. getSelectedRow
	 * returns 0 when nothing was shown yet, so the first row is picked; it returns -1 when the
	 * shown document is gone, and nothing is picked.
	 */
	public void addRow(HashMap bbsMap) {
		if (!isSerach()) {
			resetSearchItem();
		} 
		docShareMap = bbsMap;
		initSortedlist = new ArrayList(bbsMap.values());
		Collections.sort(initSortedlist, DocShareUtil.updCompare);
		addRow();
		int selectedRow = getSelectedRow(currentShowDoc);
		// This check comes after the rebuild, so an empty or null map still leaves an emptied
		// table.
		if (!CollectionsUtil.isExist(bbsMap)) {
			return;
		}
		// The row is only picked again while the document-share pane is selected and the row
		// exists; a password-protected document is selected but not displayed, so a refresh never
		// opens a password prompt.
		if (UIUtils.selectedDocSharePane() &&selectedRow >= 0
				) {
			try{
			selectTableRow(selectedRow);
			// The id is read from the ID_COLUMN of the model's row vector and then looked up in
			// the new map.
			Vector vector = TableUtil.getTableModel(jTable).getDataVector();
			Vector vec = (Vector) vector.get(selectedRow);
			String bbsid = (String) vec.get(ID_COLUMN);
			DocShareMessage doc = (DocShareMessage) bbsMap.get(bbsid);
			if (!StringUtil.isExist(doc.getPassword())) {
				showDoc(doc);
			}
			} catch(ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the output panel and the model, then adds each sorted document that passes the
	 * filters. With the extended panel visible only matchStar applies; otherwise every document is
	 * added when isSerach is false, and only documents passing matchDos when it is true.
	 */
	private void addRow() {
		panle.clear();
		model.setRowCount(0);
		boolean isSerach = isSerach();
		for (int i = 0; i < initSortedlist.size(); i ++) {
			DocShareMessage doc = (DocShareMessage) initSortedlist.get(i);
			if (exSerachPanel.isVisible()) {
				if (matchStar(doc) ) {
					addDoc(doc);
				}
			} else {
				if (!isSerach || matchDos(doc)) {
					addDoc(doc);
				}
			}
		}
		// Shows the row count followed by the counter suffix, for example "12 件" after twelve rows
		// were added.
		countLabel.setText(model.getRowCount() + " 件");
	}

	/**
	 * Checks run in order: star flag, then document type, then text. The first type entry is a
	 * plain String prompt, so the type test only applies when a DocType is chosen. Example: star
	 * unchecked and the prompt selected, with text "abc", so the result is doc.matchDos("abc").
	 */
	private boolean matchDos(DocShareMessage doc) {
		if (!matchStar(doc)) {
			return false;
		}
		Object typeSelect = searchTypeComboBox.getSelectedItem();
		if (typeSelect instanceof DocType) {
			String docType = ((DocType) searchTypeComboBox.getSelectedItem()).type;
			if (!docType.equals(doc.getDocType())) {
				return false;
			}
		}
		String serachText = searchCombBox.getTextComp().getText();
		return doc.matchDos(serachText);
	}
	/**
	 * Every document passes while the checkbox is clear; when it is checked, a document passes
	 * only if it has a MsgStarLabel whose isStart is true.
	 */
	private boolean matchStar(DocShareMessage doc) {
		boolean selectStart = starCheckBox.isSelected();
		if (selectStart) {
			MsgStarLabel starLabel = starLabelMap.get(doc.getDocShareID());
			if (starLabel == null || !starLabel.isStart()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when any of the three simple filters is active: non-empty text, a DocType chosen, or
	 * the star box checked. The extended panel's own fields are not consulted.
	 */
	private boolean isSerach() {
		String serachText = searchCombBox.getTextComp().getText();
		Object selectType = searchTypeComboBox.getSelectedItem();
		boolean selectStart = starCheckBox.isSelected();
		if (!StringUtil.isExist(serachText) && !(selectType instanceof DocType)
				&& !selectStart) {
			return false;
		}
		return true;
	}

	/**
	 * Uses the current user name from UserManager when the user is known, else the name stored on
	 * the document.
	 */
	private void addDoc(DocShareMessage doc) {
		String userName = doc.getUserName();
		User u = UserManager.get(doc.getUserId());
		if(u != null){
			userName = u.getUserName();
		}
		// The value order must match the headers in getTableModel and the TITLE_COLUMN and
		// ID_COLUMN indexes. The update time keeps characters 2 to 15, so a string shorter than 16
		// characters throws.
		model.addRow(new Object[] {
				DocShareConst.DOC_TYPE_NAME_MAP.get(doc.getDocType()),
				doc.getTitle(), userName,
				doc.getUpdateTime().substring(2, 16),
				doc.getDocShareID() });

	}

	/**
	 * Returns 0 for a null document, the index of the model row whose id matches, or -1 when no
	 * row matches. The search runs over model rows, not view rows.
	 */
	private int getSelectedRow(DocShareMessage doc) {
		int selectedRow = 0;
		if (doc != null) {
			int index = -1;
			for (int i = 0; i < model.getRowCount(); i++) {
				if (doc.getDocShareID().equals(model.getValueAt(i, ID_COLUMN))) {
					index = i;
					break;
				}
			}
			selectedRow = index;
		}
		return selectedRow;
	}

	public void selectTableRow(DocShareMessage doc) {
		selectTableRow(getSelectedRow(doc));
	}
	
	/**
	 * Scrolls to row times row height, with the 22-pixel rows set in getJTable, so row 10 scrolls
	 * to 220. An index the table rejects, such as -1, falls into the catch and leaves no
	 * selection.
	 */
	public void selectTableRow(int selectedRow) {
		try {
			jTable.setRowSelectionInterval(selectedRow, selectedRow);
			jScrollPane.getVerticalScrollBar().setValue(
					selectedRow * jTable.getRowHeight());
		} catch (Exception e) {
			jTable.getSelectionModel().clearSelection();
		}
	}

	/**
	 * Moves thisCal by one month for the month buttons or one year for the year buttons, then
	 * fills exactly one of yyyyMM or yyyy and hands both to buildDoc.
	 */
	private class GETMonthDocListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			String yyyyMM = "";
			String yyyy = "";
			if(nextButton.equals(e.getSource())) {
				// The month buttons change the second argument of DateCalculate.add and the year
				// buttons change the first.
				thisCal = DateCalculate.add(thisCal, 0, 1, 0, 0, 0, 0, 0);
				yyyyMM = DocShareUtil.toYYYYMM(thisCal);
			}
			else if(previousButton.equals(e.getSource())) {
				thisCal = DateCalculate.add(thisCal, 0, -1, 0, 0, 0, 0, 0);
				yyyyMM = DocShareUtil.toYYYYMM(thisCal);
			} else if(nextYearButton.equals(e.getSource())) {
				thisCal = DateCalculate.add(thisCal, 1, 0, 0, 0, 0, 0, 0);
				yyyy = DocShareUtil.toYYYY(thisCal);
			} else if(previousYearButton.equals(e.getSource())) {
				thisCal = DateCalculate.add(thisCal, -1, 0, 0, 0, 0, 0, 0);
				yyyy = DocShareUtil.toYYYY(thisCal);
			}
			buildDoc(yyyyMM, yyyy);
		}
		
		/**
		 * Clears currentShowDoc so the next addRow(HashMap) selects the first row. The
		 * JTreeDocShare rebuild runs on a new thread, and the label update is posted back with
		 * invokeLater so the Swing label is changed on the event thread. An empty yyyyMM takes the
		 * year path.
		 */
		private void buildDoc(final String yyyyMM, final String yyyy) {
			currentShowDoc = null;
			new Thread() {
				public void run() {
					if (StringUtil.isExist(yyyyMM)) {
						JTreeDocShare.buildSpecifiedMonthDocs(yyyyMM);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// The label shows the browsed month, or the year in the other
								// branch, on the note colour; refresh and the extended-search
								// toggle clear it again.
								yyyyMMLabel.setText(DateUtil.toStringDate(thisCal,
										"yyyy年MM月"));
								yyyyMMLabel.setBackground(CAMConst.fusenColor);
							}
						});
					} else {
						JTreeDocShare.buildSpecifiedYearDocs(yyyy);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								yyyyMMLabel.setText(DateUtil.toStringDate(thisCal,
										"yyyy年"));
								yyyyMMLabel.setBackground(CAMConst.fusenColor);
							}
						});
					}
				}

			}.start();
		}
	}
	
	/**
	 * HTML header for one document. showDoc, showFollow and replaceText replace ${TIME} and the
	 * DOC_SHARE placeholders and swap the colours #F0F8FF and #800000 by text search, so changing
	 * those literals breaks the swaps. The remaining placeholders go unchanged to
	 * PanelWriter.writeRecvMsg. The INNER div is opened here and not closed.
	 */
	private static final String docShare_text = new StringBuilder()
	.append("<div id=\"OUTER_${MSGID}\" style=\"margin-bottom: 14px;\"><table cellspacing='0' cellpadding='2'><tr bgcolor='#F0F8FF'>")
	.append("<td><a href ='${MSGID}'>").append(ImageRegistry.getImageTag("recv_msg.gif")).append("</a></td>")
	.append("<td nowrap>")
	.append("<b><font face='${FONT_NAME}' size='${FONT_SIZE}' color='#800000'>").append(" ${TITLE} ：From ${USER}：${TIME}　</font></b>")
	.append("</td>")
	.append("<td><a href ='${MSGID}'>${DOC_SHARE_INFO}</a></td>")
	.append("${DOC_SHARE_FOLLOW}")
	.append("${DOC_SHARE_EDIT}")
	.append("${DOC_SHARE_DELETE}")
	.append("<td><a href ='${MSGID}'>${DOC_SHARE_ETC}</a></td>")
	.append("<td>").append(PanelWriter.messageOpend_text).append("</td>")
	.append("</tr></table>")
	.append("<div id=\"INNER_${MSGID}\" style=\"margin-left: 3px; margin-bottom:2px;text-align: left;\">")
	.toString();
	private JButton contoributePullButton = null;

	/**
	 * The tree path is expanded and a fetching notice is shown at once; the new thread only posts
	 * the real work with invokeLater, so the rendering runs on the event thread after pending
	 * events. If the document has a password and the input is empty, cancelled or wrong, the panel
	 * is cleared and the method returns before the document is marked current or read.
	 */
	public void showDoc(final DocShareMessage doc) {
		JTreeDocShare.expandPath(doc.node);
		panle.clear();
		panle.addHTMLBuff("取得中．．．");
		panle.flushBuff();
		new Thread() {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						String pass = doc.getPassword();
						if (StringUtil.isExist(pass)) {
							String s = JOptionPane.showInputDialog(jTable,
									"閲覧するにはパスワードが必要です。");
							if (!StringUtil.isExist(s)) {
								panle.clear();
								return;
							}
							// The stored password is decrypted with a fixed key string and
							// compared case-insensitively, since both sides are lowercased.
							String hukugou = EncryptUtil.decryptStr(doc
									.getPassword(), "YOUR_ENCRYPTION_KEY");
							if (!hukugou.toLowerCase().equals(s.toLowerCase())) {
								MsgDialog.showInfoMessage(jTable,
										"パスワードが違います。");
								panle.clear();
								return;
							}
						}
						// The document is stored in the static MessagePanel.msgIDs under "MSGID_"
						// plus its id. Only then does it become current, and updReadTime starts in
						// the background.
						MessagePanel.msgIDs.put("MSGID_"
								+ doc.getDocShareID(), doc);
						currentShowDoc = doc;
						updReadTime(doc);
						
						panle.clear();
						// Attachment flags are set on the document and its children before the
						// HTML is written.
						setEncriptAttache(doc);
						String docStr = docShare_text;
						// Only BBS documents get a follow icon cell; for other types the
						// placeholder is removed so it doesn't show as text.
						if (doc.isDocTypeBBS()) {
							docStr = StringUtil.replace(docShare_text, "${DOC_SHARE_FOLLOW}","<td><a href ='${MSGID}'>"
											+ ImageRegistry.getOpenImageTag("panel-DocShare-follow.gif",
													doc.getDocShareID() + "</a></td>"));
						} else {
							docStr = StringUtil.replace(docStr, "${DOC_SHARE_FOLLOW}","");
						}
						docStr = StringUtil.replace(docStr, "${TIME}", DateUtil
								.toStringDate(doc.getUpdateTime(),
										"MM/dd HH時mm分"));

						// Fills the edit, delete, info and etc cells, and greys the header for
						// deleted documents and templates.
						docStr = replaceText(doc, docStr);

						try {
							PanelWriter.writeRecvMsg(docStr, doc,
									panle);
							// With the extended panel open, each attachment that has a non-empty
							// "ATTACH_OUTLINE_PROPERTY_" plus name property gets its text shown
							// under a heading in a beige 380-pixel box, with line breaks turned
							// into br tags.
							if (doc.hasAttachment()  //field search
									&& exSerachPanel.isVisible()) { 
								for (int i = 0; i < doc.getAttachments().size(); i ++) {
									AttachedFile att = (AttachedFile) doc.getAttachments().get(i);
									String attaKey = "ATTACH_OUTLINE_PROPERTY_" + att.name;
									String outline = doc.getGeneralProperty(attaKey);
									if (StringUtil.isExist(outline)) {
										String str = new StringBuilder("<div style=\"margin-left:15px; margin-top:8px;\">※「").append(att.name).append("」の検索結果").append("</div>").toString();
										panle.addHTMLBuff("<font size='2'>" + str + "</font>");
										
										panle.addHTMLBuff("<div style='margin-left:20px; background-color: ${COLOR}; width: 380px;'>"
												.replace("${COLOR}",
														"#faf0e6"));
										panle.addHTMLBuff("<font size='2'>" + StringUtil.replace(outline.trim(), "\n", "<br>") + "</font>");
										panle.addHTMLBuff("</div>");
										panle.flushBuff();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// Follow posts and the circular table are written into one indented div.
						panle.addHTMLBuff("<div style=\"margin-left:15px;\">");
						if (doc.isDocTypeBBS()) {
							showFollow(doc);
						} else if (doc.isDocTypeCircular()) {
							showCircular(doc);
						}
						panle.addHTMLBuff("</div>");
						panle.flushBuff();
						// Setting the caret to 0 scrolls the panel to the top, and the current
						// search text is highlighted in what was written.
						panle.getJTextPane().setCaretPosition(0);
						TextPaneUtil.setHighlight(
								panle.getJTextPane(),
								searchCombBox.getTextComp().getText());
						Main.getInstance().repaint();
					}

					// Builds a confirmation table for a circular. The viewer is added with an
					// empty list when they are not the author and not yet listed, which changes
					// the document's own readComments map. The ids are turned into User objects
					// and sorted with UserComparator. Each value list holds the time at index 0
					// and the comment at index 1, with "-" when an entry is missing; only the
					// viewer's row gets the confirm link.
					private void showCircular(final DocShareMessage doc) {
						panle.addHTMLBuff("<hr style='margin-bottom: 5px;'>");
						StringBuffer  buffer = new StringBuffer("※投稿内容を確認したら「確認処理」を行ってください。");
						buffer.append("<div style='background-color: #000000; width: 380px;'><table width='100%' cellspacing='1' cellpadding='3'>" +
								"<tr>" +
								"<td rowspan='2' height='40' width='120' bgcolor='#C0C0C0'>ユーザ名</td>" +
								"<td width='300' height='20' bgcolor='#C0C0C0'>確認日時</td>" +
								"<td rowspan='2' height='20' width='50' align='center' bgcolor='#C0C0C0'>確認<br>処理</td>" +
								"</tr><tr><td height='20' bgcolor='#C0C0C0'>コメント</td>" +
								"</tr>");
						LinkedHashMap readComments = doc.getReadComments();
						
						if (!doc.getUserId().equals(RuntimeUtil.getUserId())
								&&
							!readComments.containsKey(RuntimeUtil.getUserId())
								) {
							readComments.put(RuntimeUtil.getUserId(), new ArrayList());
						}

						//順番をユーザリストの順に合わせる。
						ArrayList userList =  new ArrayList(readComments.keySet());
						userList = UserManager.convertUsers(userList);
						Collections.sort(userList, UserComparator.comparator);
						Iterator itr = userList.iterator();
						while(itr.hasNext()) {
							User user = (User) itr.next();
							String userid = user.getUserId();
							List vals = (List) readComments.get(userid);
							String name = user.getUserName();
							if (StringUtil.isExist(user.getGroup())) {
								name +=	"<div style='font-size: 10pt;'>" + user.getGroup() +"</div>";
							} 
							String link = "-";
							// Example: a list holding only a time shows that time and "-" as the
							// comment; an empty list shows "-" in both cells.
							String time = CollectionsUtil.getValue(vals, 0, "-");
							String comment = CollectionsUtil.getValue(vals, 1, "-");
							comment = StringUtil.replace(comment, "\n", "<br>");

							if (RuntimeUtil.getUserId().equals(userid)) {
								link = "<a href ='" + doc.getMsgID() + "'>" + 
										ImageRegistry.getImageTag("panel-DocShare-confirm.gif") + "</a>";
								// A "-" time means the viewer has not confirmed yet, so a
								// self-closing reminder pops up.
								if (time.equals("-")) {
									PopupView.showAutoDispose(panle, "この投稿は回覧版です。\n投稿内容を確認したら「確認処理」を行ってください。");
								}
							}
							buffer.append(
									   "<tr>" +
									   "<td height='40' rowspan='2' bgcolor='#FFFFF0'>" + name + "</td>" +
									   "<td height='20' bgcolor='#FFFFF0'>" + time + "</td>" +
									   "<td height='20' rowspan='2' align='center' bgcolor='#FFFFF0'>" + link + "</td>" +
									   "</tr>" +
									   "<tr>" +
									   "<td height='20' bgcolor='#FFFFF0'>" + comment + "</td>" +
									   "</tr>" 
							);
						}
						buffer.append("</table></div><br>");
						panle.addHTMLBuff(buffer.toString());
					}

					// Writes each child post with the template, recoloured from #800000 to #5D5D5D
					// and with no follow cell. Each child is stored in msgIDs under "MSGID_" plus
					// getId(), not getDocShareID(). An AppLevelException shows an error dialog and
					// the loop moves on to the next child.
					private void showFollow(DocShareMessage doc) {
						if (!doc.getChilds().isEmpty()) {
							panle.addHTMLBuff("<hr style='margin-bottom: 5px;'>");
							Iterator iter = doc.getChilds().iterator();
							while (iter.hasNext()) {
								DocShareMessage follow = (DocShareMessage) iter
										.next();
								MessagePanel.msgIDs.put("MSGID_"
										+ follow.getId(), follow);
								String subText = StringUtil.replace(
										docShare_text, "#800000", "#5D5D5D");
								subText = StringUtil.replace(subText, "${TIME}",
										DateUtil.toStringDate(follow
												.getUpdateTime(),
												"MM/dd HH時mm分"));
								subText = StringUtil.replace(subText, "${DOC_SHARE_FOLLOW}","");
								subText = replaceText(follow, subText);
								try {
									PanelWriter.writeRecvMsg(subText, follow,
											panle);
								} catch (AppLevelException e) {
									e.printStackTrace();
									MsgDialog.showErrorMessage("表示に失敗しました。\n一度、最新表示を行ってみてください。");
								}
							}
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Selects view row 0 and shows the document from model row 0 unless it has a password; an
	 * empty table does nothing.
	 */
	private void showFirestDoc() {
		if (model.getRowCount() > 0) {
			selectTableRow(0);
			Vector vector = TableUtil.getTableModel(jTable).getDataVector();
			Vector vec = (Vector) vector.get(0);
			String  docid = (String) vec.get(ID_COLUMN);
			DocShareMessage doc = (DocShareMessage) docShareMap.get(docid);
			if (!StringUtil.isExist(doc.getPassword())) {
				showDoc(doc);
			}
		}
	}
	
	/**
	 * Each encrypted attachment is set to download and decrypt by itself, and the key is stored on
	 * the document under "PARAM_ATT_KEY". The method recurses into child documents so replies get
	 * the same flags.
	 */
	private void setEncriptAttache(DocShareMessage doc) {
		Iterator iterator = doc.getAttachments().iterator();
		while (iterator.hasNext()) {
			AttachedFile atta = (AttachedFile) iterator.next();
			if(atta.isEncript()) {
				atta.setDownloadAndAutoDecrypt(true);
				doc.addGeneralPurposes("PARAM_ATT_KEY", "YOUR_ENCRYPTION_KEY");
			}
			Iterator iter = doc.getChilds().iterator();
			while (iter.hasNext()) {
				DocShareMessage child = (DocShareMessage) iter.next();
				setEncriptAttache(child);
			}
		}
		Iterator iter = doc.getChilds().iterator();
		while (iter.hasNext()) {
			DocShareMessage follow = (DocShareMessage) iter
					.next();
			setEncriptAttache(follow);
		}

	}

	/**
	 * Deleted documents and templates get the grey #C0C0C0 header in place of #F0F8FF. Edit and
	 * delete become whole link cells, while info and etc are replaced inside anchors the template
	 * already has.
	 */
	private String replaceText(DocShareMessage doc, String docstr) {
			//削除・テンプレート
			if (doc.isDeleted() || doc instanceof DocShareTempl) {
				docstr = StringUtil.replace(docstr, "#F0F8FF", "#C0C0C0");
			}			
			docstr = StringUtil.replace(docstr,"${DOC_SHARE_EDIT}","<td><a href ='${MSGID}'>"
					+ ImageRegistry.getOpenImageTag("panel-DocShare-edit.gif",
							doc.getDocShareID() + "</a></td>"));
			docstr = StringUtil.replace(docstr,"${DOC_SHARE_DELETE}","<td><a href ='${MSGID}'>"
					+ ImageRegistry.getOpenImageTag("panel-DocShare-trash.gif",
							doc.getDocShareID() + "</a></td>"));
			
			docstr = StringUtil.replace(docstr,"${DOC_SHARE_INFO}",ImageRegistry.getOpenImageTag("panel-DocShare-info.gif",doc.getDocShareID()));
			docstr = StringUtil.replace(docstr,"${DOC_SHARE_ETC}",ImageRegistry.getOpenImageTag("panel-DocShare-etc.gif",doc.getDocShareID()));
			return docstr;
	}

	/**
	 * Runs on a new thread. The current user's read time is updated when it is missing or when the
	 * update time is greater in string order, so both must use one fixed-width format. The new
	 * time is stored locally. If the server is available, a copy is sent with attachments,
	 * comments and read times cleared, carrying only user id, read time and operation 1.
	 */
	private void updReadTime(final DocShareMessage bbs) {
			new Thread() {
				public void run() {
					String currnetUserid = UserManager.currentUserId();
				String readtime = (String) bbs.getReadTimes().get(currnetUserid);

				if (!StringUtil.isExist(readtime)
						|| bbs.getUpdateTime().compareTo(readtime) > 0) {
					String readTime = DocShareUtil.getCurrentTime();
					bbs.getReadTimes().put(currnetUserid, readTime);
					if(RuntimeUtil.isServerAvailable()) {
						DocShareMessage _bbs = (DocShareMessage) BeanUtil.copy(bbs);
						_bbs.getAttachments().clear();
						_bbs.getReadComments().clear();
						_bbs.getReadTimes().clear();
						_bbs.addGeneralPurposes("OTHER_USERID_KEY", currnetUserid);
						_bbs.addGeneralPurposes("READ_TIME_KEY", readTime);
						_bbs.setUpdateOperation(1);
						DocShareUtil.forwardServer(_bbs, null);
					}
				}
				}
			}.start();
	}


	/**
	 * Below Java 1.6 the view-to-model row mapping is not used, so clicks are refused while the
	 * table is sorted. A click in the star column toggles the star and repaints. Any other column
	 * closes the active balloon and shows the document of the first selected row.
	 */
	private final class MouseListener extends MouseInputAdapter {
		public void mouseClicked(MouseEvent e) {
			if (RuntimeUtils.isJava16Above()) {
			} else {
				if (((TableSorter) jTable.getModel()).isSorting()) {
					MsgDialog.showInfoMessage("データ並べ替え後の表示はJRE1.6以上が必要です");
					return;
				}
			}
			
			int col = jTable.convertColumnIndexToModel(jTable.columnAtPoint(e.getPoint()));
			String docid = getDocID();
			if (col == ID_COLUMN) {
				if (!StringUtil.isExist(docid)) {
					return;
				}
				 MsgStarLabelMap.changeStar(docid);
				jTable.repaint();
				return;
			}
			BalloonView.removeActiveBallon();
			DocShareMessage doc = (DocShareMessage) docShareMap.get(docid);
			DocListPanel.this.showDoc(doc);
		}
	}

	/**
	 * On top of the striped look, title cells show as a link for new documents and get a key icon
	 * when a password is set; star cells drop their text and show an on or off star from
	 * starLabelMap.
	 */
	private class ListRenderer extends StripesRenderer {
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			if (value == null) {
				return this;
			}
			String text = value.toString();
			setIcon(null);

			if (column == TITLE_COLUMN) {
				DocShareMessage doc = null;
				try {
				 // The renderer can be asked for a row the data vector no longer has, for example
				 // while the model is rebuilt; that row is printed and drawn plain.
				 doc = getDocShare(row);
				} catch(IndexOutOfBoundsException e)  {
					e.printStackTrace();
					System.err.println(row);
					return this;
				}
				if(DocShareUtil.isWhatsNew(doc)) {
					text = "<html><a href=''>" + text + "</a>";
					setText(text);
				}
				if (StringUtil.isExist(doc.getPassword())) {
					setIcon(DocShareConst.docshare_page_keyIcon);
				}
			}

			if (column == ID_COLUMN) {
				Vector vector = TableUtil.getTableModel(jTable).getDataVector();
				// On Java 1.6 and above the view row is mapped to the model row, because the data
				// vector is in model order.
				if (RuntimeUtils.isJava16Above()) {
					row = jTable.convertRowIndexToModel(row);
				} 
				Vector recoedVec = (Vector) vector.get(row);
				String msgid = (String) recoedVec.get(ID_COLUMN);
				if (StringUtil.isExist(msgid)) {
					setText("");
					MsgStarLabel starLabel = starLabelMap.get(msgid);
					if (starLabel != null && starLabel.isStart()) {
						setIcon(ImageRegistry.getImageIcon("star_on.png"));
					} else {
						setIcon(ImageRegistry.getImageIcon("star_off.png"));
					}
				}
			}
			return this;
		}
	}

	private DocShareMessage getDocShare(int row) {
		return (DocShareMessage) docShareMap.get(getRowDocShareID(row));
	}
	
	/**
	 * Maps the view row to the model row on Java 1.6 and above, then reads the id from ID_COLUMN
	 * of that data-vector row.
	 */
	private String getRowDocShareID(int row) {
		Vector vector = TableUtil.getTableModel(jTable).getDataVector();
		if (RuntimeUtils.isJava16Above()) {
			row = jTable.convertRowIndexToModel(row);
		} 
		Vector recoedVec = (Vector) vector.get(row);
		String msgid = (String) recoedVec.get(ID_COLUMN);
		return msgid;
	}

	/**
	 * Uses the first index returned by TableUtil.convertRowIndexToModel; an empty result throws
	 * here.
	 */
	private String getDocID() {
		int index = TableUtil.convertRowIndexToModel(jTable)[0];
		Vector vector = TableUtil.getTableModel(jTable).getDataVector();
		Vector child = (Vector)vector.get(index);
		String s = (String) child.get(ID_COLUMN);
		return s;
	}

	/**
	 * Selecting index 0 picks the prompt entry, so no type filter is left; if the index changes,
	 * the type listener runs addRow and showFirestDoc while the extended panel is hidden.
	 * setSelected on the checkbox does not fire its action listener.
	 */
	private void resetSearchItem() {
			searchCombBox.getTextComp().setText("");
			searchTypeComboBox.setSelectedIndex(0);
			starCheckBox.setSelected(false);
			exSerachPanel.initSearchItem();
	}

	/**
	 * Opens an InputDialog for a new document built from the template, posted to the event thread.
	 */
	private JButton getContributeButton() {
		if (contributeButton == null) {
			contributeButton = new IconButton();
			contributeButton.setPreferredSize(new Dimension(120, 22));
			contributeButton.setBorder(null);
			contributeButton.setText("新規投稿");
			contributeButton.setIcon(DocShareConst.docshare_editIcon);
			contributeButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							InputDialog dialog = new InputDialog();
							dialog.doc = DocShareUtil.createDocFromTempl();
							dialog.initialize();
							dialog.setVisible(true);
						}
					});
				}
			});
		}
		return contributeButton;
	}

	/**
	 * Returns early when RuntimeUtil.isServerAvailableShowInfo gives false for the given argument.
	 * Otherwise the extended panel is toggled and the north panel grows or shrinks by the panel's
	 * preferred height; for a height of 60 the panel gains 60 pixels on show and loses 60 on hide.
	 */
	private IconButton getExSearchButton() {
		if (exSearchButton == null) {
			exSearchButton = new IconButton();
			exSearchButton.setPreferredSize(new Dimension(40, 18));
			exSearchButton.setHorizontalAlignment(SwingConstants.CENTER);
			exSearchButton.setIcon(ImageRegistry
					.getImageIcon("search_form.png"));
			exSearchButton.setText("...");
			exSearchButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					if(!RuntimeUtil.isServerAvailableShowInfo("2.50.57")) {
						return;
					}
					yyyyMMLabel.setText("");
					yyyyMMLabel.setBackground(null);
					boolean visible = exSerachPanel.isVisible();
					visible = !visible;
					int addh = (int) exSerachPanel.getPreferredSize()
							.getHeight();
					exSerachPanel.setVisible(visible);
					if (!visible) {
						addh *= -1;
					}
					ComponentUtil.reSize(northPanel, addh, true);
					searchCombBox.requestFocusInWindow();

				}
			});
		}
		return exSearchButton;
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane() {
		// The vertical bar is always shown so the column widths don't shift when rows are added or
		// removed.
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setPreferredSize(new Dimension(600, 200));
			jScrollPane.setBorder(null);
			jScrollPane
					.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			jScrollPane.setViewportView(getJTable());
		}
		return jScrollPane;
	}

	/**
	 * This method initializes northPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getNorthPanel() {
		if (northPanel == null) {
			northPanel = new JPanel();
			// The 30-pixel height is changed by ComponentUtil.reSize when the extended panel is
			// shown or hidden.
			northPanel.setPreferredSize(new Dimension(570, 30));
			northPanel.setLayout(new BorderLayout());
			northPanel.add(getLeftPanel(), BorderLayout.WEST);
			northPanel.add(getRightPanel(), BorderLayout.EAST);
			northPanel.add(getExSerachPanel(), BorderLayout.SOUTH);
		}
		return northPanel;
	}

	/**
	 * This method initializes rightPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getRightPanel() {
		if (rightPanel == null) {
			FlowLayout flowLayout1 = new FlowLayout();
			flowLayout1.setAlignment(FlowLayout.RIGHT);
			flowLayout1.setVgap(5);
			flowLayout1.setHgap(5);
			rightPanel = new JPanel();
			rightPanel.setLayout(flowLayout1);
			rightPanel.setPreferredSize(new Dimension(450, 25));
			// Created here but added to the bottom right panel; a click opens the help page in a
			// browser.
			helpLabel = new ClickableLinkLabel();
			helpLabel.setIcon(ImageRegistry.getImageIcon("help.gif"));
			helpLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			helpLabel.setPreferredSize(new Dimension(20, 16));
			rightPanel.add(getSearchCombBox(), null);
			rightPanel.add(getSearchTypeComboBox(), null);
			rightPanel.add(getStarCheckBox(), null);
			rightPanel.add(getExSearchButton(), null);
			helpLabel.addMouseListener(new MouseAdapter() {

				public void mouseClicked(MouseEvent e) {
					UIUtils.openBrowser("http://help.example/blog-entry-131.html");
				}

			});
		}
		return rightPanel;
	}

	/**
	 * This method initializes leftPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getLeftPanel() {
		if (leftPanel == null) {
			// Refresh resets the period to now, clears the label and search items, and builds a
			// new table and model, so any sort order is dropped. The latest documents are fetched
			// on a new thread, which then closes the progress popup.
			refreshLb = new IconButton();
			refreshLb.setText("最新表示");
			refreshLb.setPreferredSize(new Dimension(110, 22));
			refreshLb.setIcon(DocShareConst.docshare_refreshIcon);
			refreshLb.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					final PopupView view = PopupView.processing(refreshLb, "取得");
					thisCal = DateUtil.getCalendar();
					yyyyMMLabel.setText("");
					yyyyMMLabel.setBackground(null);
					resetSearchItem();
					// Nulling jTable makes getJTable build a new table and assign a new model,
					// which the private addRow then fills.
					jTable = null;
					getJTable();
					jScrollPane.setViewportView(jTable);
					new Thread() {
						public void run() {
							JTreeDocShare.updLatestDocs();
							view.dispose();
						}
					}.start();
				}
			});

			yyyyMMLabel = new JLabel();
			yyyyMMLabel.setPreferredSize(new Dimension(80, 20));
			yyyyMMLabel.setHorizontalAlignment(SwingConstants.CENTER);
			yyyyMMLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
			yyyyMMLabel.setOpaque(true);

			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			leftPanel = new JPanel();
			leftPanel.setLayout(flowLayout);
			leftPanel.setPreferredSize(new Dimension(130, 35));
			leftPanel.add(refreshLb, null);
		}
		return leftPanel;
	}

	/**
	 * This method initializes previousButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getPreviousButton() {
		if (previousButton == null) {
			previousButton = new IconButton();
			previousButton.setPreferredSize(new Dimension(22, 22));
			previousButton.setToolTipText("前月");
			previousButton.setIcon(ImageRegistry.getImageIcon("previous.png"));
			// Each navigation button shares monthDoc, which acts on the event source.
			previousButton.addActionListener(monthDoc);
		}
		return previousButton;
	}
	
	private JButton getPreviousYearButton() {
		if (previousYearButton == null) {
			previousYearButton = new IconButton();
			previousYearButton.setPreferredSize(new Dimension(22, 22));
			previousYearButton.setToolTipText("前年");
			previousYearButton.setIcon(ImageRegistry
					.getImageIcon("backback.png"));
			previousYearButton.addActionListener(monthDoc);
		}
		return previousYearButton;
	}

	/**
	 * This method initializes nextButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getNextButton() {
		if (nextButton == null) {
			nextButton = new IconButton();
			nextButton.setPreferredSize(new Dimension(22, 22));
			nextButton.setToolTipText("次月");
			nextButton.setIcon(ImageRegistry.getImageIcon("next.png"));
			nextButton.addActionListener(monthDoc);
		}
		return nextButton;
	}

	private JButton getNextYearButton() {
		if (nextYearButton == null) {
			nextYearButton = new IconButton();
			nextYearButton.setPreferredSize(new Dimension(22, 22));
			nextYearButton.setToolTipText("次年");
			nextYearButton
					.setIcon(ImageRegistry.getImageIcon("nextnext.png"));
			nextYearButton.addActionListener(monthDoc);
		}
		return nextYearButton;
	}
	
	/**
	 * This method initializes jTable
	 * 
	 * @return javax.swing.JTable
	 */
	private JTable getJTable() {
		// The model goes through TableUtil.setTableSorter, and MouseListener casts
		// jTable.getModel() to TableSorter, so the two rely on each other. Type, poster, date and
		// star columns have fixed widths of 70, 80, 108 and 30 pixels; the title keeps at least
		// 130 and takes the rest.
		if (jTable == null) {
			jTable = new JTable();
			model = getTableModel();
			TableUtil.setTableSorter(jTable, model);

			jTable.setDefaultRenderer(Object.class, new ListRenderer());
			jTable.setRowHeight(22);
			jTable.addMouseListener(new MouseListener());

			TableColumn col = null;
			col = jTable.getColumnModel().getColumn(0);
			col.setMinWidth(70);
			col.setMaxWidth(70);
			col = jTable.getColumnModel().getColumn(1);
			col.setMinWidth(130);

			col = jTable.getColumnModel().getColumn(2);
			col.setMinWidth(80);
			col.setMaxWidth(80);

			col = jTable.getColumnModel().getColumn(3);
			col.setMinWidth(108);
			col.setMaxWidth(108);

			col = jTable.getColumnModel().getColumn(4);
			col.setMinWidth(30);
			col.setMaxWidth(30);
		}
		return jTable;
	}

	private DefaultTableModel getTableModel() {
		// Five columns matching addDoc; the star column has an empty header, and no cell can be
		// edited, so a click selects rather than edits.
		DefaultTableModel model = new DefaultTableModel(new String[] { "形式", "タイトル", "投稿者", "更新日時", "" }, 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		return model;
	}

	/**
	 * This method initializes bottomPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getBottomPanel() {
		if (bottomPanel == null) {
			countLabel = new JLabel();
			countLabel.setPreferredSize(new Dimension(45, 20));
			countLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			// Hint text explaining which documents appear and that space-separated words are
			// searched with AND.
			commentLabel = new HintIconLabel("1．このリストは次の条件で表示されています。" +
					"\n・各文書はアクセス権で許可された文書のみ一覧に表示されます。" +
					"\n・「通常文書」は直近2年分が表示されます。" +
					"\n・「お知らせ」、「掲示板」、「回覧版」は直近2カ月分のみ表示されます。" +
					"\n・過去分の閲覧が必要な場合改ページしてください。" +
					"\n\n2．検索はこのリスト内の文書を対象とし、検索語句をスペースで区切るとAND検索です。\n");
			commentLabel.setPreferredSize(new Dimension(20, 16));
			commentLabel.setHorizontalAlignment(SwingConstants.CENTER);
			commentLabel.setHorizontalTextPosition(SwingConstants.CENTER);

			bottomPanel = new JPanel();
			bottomPanel.setLayout(new BorderLayout());
			bottomPanel.setPreferredSize(new Dimension(10, 23));
			bottomPanel.add(getBtmLeftPanel(), BorderLayout.WEST);
			bottomPanel.add(getBtmRightPanel(), BorderLayout.EAST);
		}
		return bottomPanel;
	}

	/**
	 * This method initializes searchCombBox
	 * 
	 * @return app.swing.component.EditableCombBox
	 */
	private EditableCombBox getSearchCombBox() {
		if (searchCombBox == null) {
			searchCombBox = new EditableCombBox("searchDoc", null);
			searchCombBox.setSelectedItem("");
			ComponentUtil.enableIME_KANJI(searchCombBox, true, false);
			searchCombBox.setPreferredSize(new Dimension(200, 21));
			// Choosing a history entry refilters and shows the first document, unless the extended
			// panel is open.
			searchCombBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (exSerachPanel.isVisible()) {
						return;
					}
					if (e.getStateChange() == ItemEvent.SELECTED) {
						addRow();
						showFirestDoc();
					}
				}
			});

			searchCombBox.getTextComp().addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					if (exSerachPanel.isVisible()) {
						return;
					}
					// Tab and Alt do nothing. Enter shows the first result and, when there is
					// text, saves it to history, reloads the list and puts the caret at the end.
					// Any other key refilters as the user types.
					switch (e.getKeyCode()) {
					case KeyEvent.VK_TAB:
					case KeyEvent.VK_ALT:
						break;
					case KeyEvent.VK_ENTER:
						showFirestDoc();
						if (StringUtil.isExist(searchCombBox.getTextComp())) {
							searchCombBox.saveHistory();
							searchCombBox.reload();
							int len = searchCombBox.getTextComp().getDocument()
									.getLength();
							searchCombBox.getTextComp().setSelectionStart(len);
							searchCombBox.getTextComp().setSelectionEnd(len);
						}
						break;
					default:

						// Returns while initSortedlist is null or empty, for example before the
						// first addRow(HashMap).
						if (!CollectionsUtil.isExist(initSortedlist)) {
							return;
						}
						panle.clear();
						addRow();
						break;
					}
				}
			});

		}
		return searchCombBox;
	}

	/**
	 * This method initializes searchTypeComboBox
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getSearchTypeComboBox() {
		if (searchTypeComboBox == null) {
			// The prompt String at index 0 is how matchDos and isSerach tell "any type" apart from
			// a DocType.
			Vector vec = new Vector(DocShareConst.DOC_TYPE_MAP.values());
			vec.add(0, "形式で検索");
			searchTypeComboBox = new JComboBox(vec);
			searchTypeComboBox.setPreferredSize(new Dimension(90, 19));
			searchTypeComboBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (exSerachPanel.isVisible()) {
						return;
					}
					if (e.getStateChange() == ItemEvent.SELECTED) {
						addRow();
						showFirestDoc();
					}
				}
			});
		}
		return searchTypeComboBox;
	}

	/**
	 * This method initializes starCheckBox
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getStarCheckBox() {
		if (starCheckBox == null) {
			starCheckBox = new JCheckBox();
			starCheckBox.setText("スター");
			// Unlike the text and type listeners, this one refilters even while the extended panel
			// is visible.
			starCheckBox.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					addRow();
					showFirestDoc();
				}

			});
		}
		return starCheckBox;
	}

	/**
	 * This method initializes btmRightPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getBtmRightPanel() {
		if (btmRightPanel == null) {
			FlowLayout flowLayout3 = new FlowLayout();
			flowLayout3.setVgap(1);
			flowLayout3.setAlignment(FlowLayout.RIGHT);
			btmRightPanel = new JPanel();
			btmRightPanel.setLayout(flowLayout3);
			btmRightPanel.setPreferredSize(new Dimension(320, 22));
			// yyyyMMLabel and helpLabel come from the north panel, which initialize builds first.
			btmRightPanel.add(yyyyMMLabel, null);
			btmRightPanel.add(countLabel, null);
			btmRightPanel.add(getPreviousYearButton(),null);
			btmRightPanel.add(getPreviousButton(), null);
			btmRightPanel.add(getNextButton(), null);
			btmRightPanel.add(getNextYearButton(), null);
			btmRightPanel.add(commentLabel, null);
			btmRightPanel.add(helpLabel, null);
		}
		return btmRightPanel;
	}

	/**
	 * This method initializes btmLeftPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getBtmLeftPanel() {
		if (btmLeftPanel == null) {
			FlowLayout flowLayout4 = new FlowLayout();
			flowLayout4.setVgap(2);
			flowLayout4.setAlignment(FlowLayout.LEFT);
			btmLeftPanel = new JPanel();
			btmLeftPanel.setLayout(flowLayout4);
			btmLeftPanel.setPreferredSize(new Dimension(220, 22));
			btmLeftPanel.add(getContributeButton(), null);
			btmLeftPanel.add(getContoributePullButton(), null);
		}
		return btmLeftPanel;
	}

	/**
	 * This method initializes contoributePullButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getContoributePullButton() {
		if (contoributePullButton == null) {
			contoributePullButton = new IconButton();
			contoributePullButton.setIcon(ImageRegistry.getImageIcon("other_options.gif"));
			contoributePullButton.setPreferredSize(new Dimension(21, 21));
			contoributePullButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// One menu item per entry in DOC_TYPE_NAME_MAP; each opens a template-based
					// document with its own captured type. A separator and a template-registration
					// item follow.
					JPopupMenu menu = new JPopupMenu();
					Iterator iter = DocShareConst.DOC_TYPE_NAME_MAP.keySet().iterator();
					while(iter.hasNext()) {
			            String type = (String)iter.next();
						JMenuItem item = new JMenuItem(
								DocShareConst.DOC_TYPE_NAME_MAP.get(type).toString() + "の新規投稿");
			            item.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								InputDialog dialog = new InputDialog();
								dialog.doc = DocShareUtil.createDocFromTempl();
								dialog.doc.setDocType(type);
								dialog.initialize();
								dialog.setVisible(true);
								
							}
						});
				        menu.add(item);
			        }
					menu.addSeparator();
					JMenuItem item = new JMenuItem("テンプレート登録");
					item.addActionListener(new ActionListener() {

						public void actionPerformed(ActionEvent e) {
							// The template comes from the selected folder node, or from the folder
							// of the selected document. Any exception during that lookup is
							// ignored, and a new empty DocShareTempl is used when none is found.
							DefaultMutableTreeNode node = JTreeDocShare.getNode();
							DocShareTempl tdoc = null;
							if (node != null) {
								try {
								if (node instanceof NodeDocFolder) {
									NodeDocFolder f = (NodeDocFolder)node;
									tdoc = f.docTempl;
								} else if (node instanceof NodeDocShare) {
									NodeDocShare d = (NodeDocShare)node;
									String path = ((DocShareMessage)d.getUserObject()).getFolder();
									NodeDocFolder f = NodeDocFolder.getFolderNode(path);
									tdoc = f.docTempl;
								}
								} catch(Exception e1) {
									
								}
							}
							if (tdoc == null) {
								tdoc = new DocShareTempl();
							}
							TemplDialog dialog = new TemplDialog();
							dialog.doc = tdoc;
							dialog.initialize();
							dialog.setVisible(true);
						
						}

					});
					menu.add(item);

					menu.show(contoributePullButton, 20, 20);
				}
			});
		}
		return contoributePullButton;
	}

	/**
	 * This method initializes exSerachPanel
	 * 
	 * @return ExSerachPanel
	 */
	private ExSerachPanel getExSerachPanel() {
		if (exSerachPanel == null) {
			// The extended panel gets a back reference to this list and starts hidden; the button
			// reads "..." while it is hidden and is blank while it is shown.
			exSerachPanel = new ExSerachPanel();
			exSerachPanel.listPanel = this;
			exSerachPanel.setVisible(false);
			exSerachPanel.addComponentListener(new ComponentAdapter() {

				public void componentHidden(ComponentEvent e) {
					exSearchButton.setText("...");
				}

				public void componentShown(ComponentEvent e) {
					exSearchButton.setText("");
				}
			});
		}
		return exSerachPanel;
	}

}
