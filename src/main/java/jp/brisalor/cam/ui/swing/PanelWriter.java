/*
 * Renders sent and received messages as HTML fragments and appends them to a message panel's
 * buffer. Header templates are static strings with ${...} placeholders, filled one by one with
 * StringUtil.replace. writeSendMsg and writeRecvMsg pick a template, fill it, register the message
 * in MessageList, and append the header, the mention block, the body or an open link, and closing
 * divs. They then flush the buffer either at the end of the panel or inside the parent message's
 * inner div when threading applies. Attachment handling can start downloads and records local
 * paths on each AttachedFile. The invitedUsers list and rnd are static state shared by every PR
 * line.
 */
package jp.brisalor.cam.ui.swing;

import app.base.AppLevelException;
import app.common.ErrorHandler;
import app.swing.util.ImageUtil;
import app.swing.util.TextPaneUtil;
import app.util.CollectionsUtil;
import app.util.DateUtil;
import app.util.IOUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.XSS;

import images.ImageRegistry;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.swing.text.html.HTMLDocument;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.MessageList;
import jp.brisalor.cam.config.SaveFileOptionConfig;
import jp.brisalor.cam.config.bean.IFConfig;
import jp.brisalor.cam.config.msgstatus.NoticeDownloaded;
import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ipmsg.DownloadFileClient;
import jp.brisalor.cam.ipmsg.DownloadFileInfo;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.dialog.RecvAttachedFileDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.CAMUtil;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.GetChatSendInfo;

/**
 * All members are static, and the template constants are built once at class initialisation.
 */
public class PanelWriter {

	/**
	 * These icon links keep ${MSGID} unreplaced and are filled when the surrounding template's
	 * ${MSGID} is replaced. They are not compile-time constants, so static initialisation runs in
	 * textual order and they must stay above the templates that concatenate them, or those
	 * templates would read null.
	 */
	public static final String star_text = getIconLinkAtMSGID("star_off.png"); 
	public static final String sealed_letter_text = getIconLinkAtMSGID("panel-sealedletter.png"); 
	public static final String information_text = getIconLinkAtMSGID("panel-info.png"); 
	public static final String messageOpend_text = getIconLinkAtMSGID("messageOpend.png"); 
	public static final String messageClosed_text = getIconLinkAtMSGID("messageClosed.png"); 
	/**
	 * The threaded writers swap the literal "#F0F8FF" for "#ffffff" to whiten quoted headers, so
	 * changing this value without changing those literals stops that swap.
	 */
	public static final String bgcolor = "#F0F8FF";
	public static final String bgcolorGrayLite = "#ffffff";
	public static final String bgcolorGray = "#C0C0C0";
	public static final String bgcolorYello = "#fafad7";
	public static final String bgcolorWhitesmoke = "#f5f5f5";
	public static final String bgcolorFloralwhite = "#fffaf0";
	
	public static final String NEWLINW = "\r\n";
public static final String MSGID_VAR = "${MSGID}";

public static final String OUTER_KEY = "OUTER_";
/**
 * After ${MSGID} is replaced, these ids become, for example, OUTER_123 and INNER_123 for message
 * id 123.
 */
public static final String OUTER_ID = OUTER_KEY + MSGID_VAR;
public static final String DIV_START_TITLE = "<div id=\""+ OUTER_ID + "\" style=\"margin-bottom: 14px;\">";
public static final String DIV_START_QUOT_TITLE = "<div id=\""+ OUTER_ID + "\">";
public static final String INNER_KEY = "INNER_";
public static final String INNER_ID = INNER_KEY + MSGID_VAR;
/**
 * This div is left open; every writer appends "</div></div>" to close it and the enclosing outer
 * div.
 */
public static final String DIV_START_MSG = "<div id=\"" + INNER_ID + "\" style=\"margin-left: 3px; margin-bottom:2px;text-align: left;\">";
public static final String DIV_START_QUOT = "<div style=\"margin-left:15px;\">";
public static final String DIV_START_QUOT_TOP = "<div style=\"margin-left:15px; margin-top:8px;\">";
public static final String DIV_START_BGCOLOR = "<div style='margin-left:20px; background-color: ${COLOR}; width: 380px;'>";
public static final String DIV_START_QUOT_MENTION = "<div style=\"margin-left:3px; margin-top: 2px; margin-bottom: 2px;\">";
public static final String IMAGE_TEXT_VERTICAL_ALIGN_MIDDLE = "<table><tr bgcolor='%s'><td align='center' width='30'>%s</td><td width='150'>%s</td></tr></table>";
public static final String IMAGE_TEXT_ATTACH = "<table><tr><td align='center' width='30'>%s</td><td width='300'>%s</td></tr></table>";
public static final String LOG_HISTORY_COMMENT = "<br class=\"LOG_HISTORY\">";
public static final String DIV_ID_LOG_HISTORY = "LOG_HISTORY";
public static final String DIV_START_LOG_HISTORY = "<div id=\"" + DIV_ID_LOG_HISTORY + "_%s\">";
public static final String DIV_END = "</div>";
public static final String HR_BOTTOM5 = "<hr style='margin-bottom: 5px;'>";
/**
 * The separator carries CR and LF character references next to <br>; getMsgPanelString puts it
 * between lines and convLink puts it after each line.
 */
public static final String BR = "<br>&#13;&#10;";
public static final String FONT_2_START = "<font size='2'>";
public static final String FONT_END = "</font>";

	/**
	 * The header placeholders are ${MSGID}, ${FONT_NAME}, ${FONT_SIZE}, ${TIME}, ${USER},
	 * ${SEALED_LETTER} and ${INFO}, and the private writeSendMsg fills all of them.
	 */
	static final String send_text_content = 
	"<table cellspacing='0' cellpadding='2'><tr bgcolor='" + bgcolor + "'><td><a href ='${MSGID}'>"
+ImageRegistry.getImageTagWithId("new.gif", "${MSGID}")
+"</a></td>"
+"<td nowrap>"
+"<b><font face='${FONT_NAME}' size='${FONT_SIZE}'>&nbsp;${TIME} &nbsp; To &nbsp; ${USER} &nbsp;</font></b></td>"
+"${SEALED_LETTER}"
+"<td>"+star_text+"</td><td><a href ='${MSGID}'>"+ ImageRegistry.getImageTag("panel-etc.png") + "</a></td>${INFO}<td>" + messageOpend_text + "</td></tr></table>";

	/**
	 * The top-level variant adds a bottom margin to the outer div, while the quoted variant used
	 * inside threads has none. Both end with the inner div still open.
	 */
	static final String send_text = 
		DIV_START_TITLE + send_text_content + DIV_START_MSG;
	
	static final String send_text_qute = 
		DIV_START_QUOT_TITLE + send_text_content + DIV_START_MSG;

	static final String send_auto_recv_text =		
		"<br><br> &nbsp; &nbsp; <span bgcolor='"+bgcolorWhitesmoke+"'><font face='${FONT_NAME}' size='2'>&nbsp;&nbsp;このメッセージは ${TIME} に作成されました&nbsp;&nbsp;</span>";

	/**
	 * This is a format string with one %s, which receives a whole quoted line.
	 */
	static final String quotation_tag = "<span style=\"font-size: '8px'; background-color: '" + bgcolorWhitesmoke + "';\">&nbsp;%s&nbsp;</span>";

	/**
	 * On top of the send header, the receive header carries ${MARUTI}, ${REPLY} and ${QUOTATION};
	 * the reply and quote icons link to the message id.
	 */
	static final String rcv_text_content =
		"<table cellspacing='0' cellpadding='2'><tr bgcolor='" + bgcolor + "'><td><a href ='${MSGID}'>"
+ImageRegistry.getImageTagWithId("new.gif", "${MSGID}")
+"</a>"				
+"</td>"
+"<td nowrap>"
+"<b><font face='${FONT_NAME}' size='${FONT_SIZE}' color='#800000'>&nbsp;${TIME} From &nbsp;${USER} &nbsp;</font></b>"
+"</td>"
+"${SEALED_LETTER}"
+"${MARUTI}"
+"<td><a href ='${MSGID}'>${REPLY}</a></td>"
+"<td><a href ='${MSGID}'>${QUOTATION}</a></td>"
+"<td>"+star_text+"</td><td><a href ='${MSGID}'>"+ ImageRegistry.getImageTag("panel-etc.png") + "</a></td>${INFO}<td>" + messageOpend_text + "</td></tr></table>";

	/**
	 * getMention fills ${MENTION_USERS} and the font placeholders.
	 */
	static final String mention_users =
		"<table cellspacing='2' cellpadding='2'><tr bgcolor='#FFF0ED'><td>"
+ ImageRegistry.getImageTag("email_go.png") + "</td>"
+"<td nowrap>"
+"<font face='${FONT_NAME}' size='${FONT_SIZE}'>${MENTION_USERS}</font></td>"
+"</tr></table>";		


	
	static final String rcv_text = 
		DIV_START_TITLE + rcv_text_content + DIV_START_MSG;
		
	static final String rcv_text_qute = 
		DIV_START_QUOT_TITLE + rcv_text_content + DIV_START_MSG;

	public static void writeSendMsg(Message message, List members){
		if(message.isSilent()){
			return;
		}		
		UIItem item = UIItemMgr.get(message.panelName);
		MessagePanel panel = item.getPanel();
		String toNameStr = "";		
		StringBuffer usersBuff = new StringBuffer("");
		int i=0;
		for(Iterator iter=members.iterator(); iter.hasNext();){
			User member = (User)iter.next();
			usersBuff.append(member.getUserName());
			if(i==4){
				usersBuff.append(" ... 他");
				break;
			}
			if(iter.hasNext()){
				usersBuff.append("　");
			}
			i++;
		}
		toNameStr = usersBuff.toString();		
		// Offline auto-send messages return here, before anything is registered or written.
		if(message.isOfflineSendAuto()){
			return;
		}
		// On chat panels, the header shows the panel's name instead of the recipient list.
		if(UIItemMgr.isChat(item.getName())){
			toNameStr = item.getName();
		}
		// Threading applies only when a parent id exists, the panel enables threads, and the
		// parent's inner div is still found. Otherwise the message falls through to a normal
		// top-level entry.
		String parentMsgid = message.takeParentMsgId();
			if (StringUtil.isExist(parentMsgid) && item.isEnableMessageThread()) {
				HTMLDocument.BlockElement div = UIUtils.findMessageInnerDiv(parentMsgid, panel);
				if (div != null) {
					panel.addHTMLBuff("<div style=\"margin-left:15px; margin-top:8px;\">");
					// The quoted template is indented by the wrapper div and given a white
					// background. flushBuffByQuot then inserts the buffer at the parent's div
					// instead of the panel end.
					writeSendMsg(message, item, toNameStr, send_text_qute.replace("#F0F8FF", "#ffffff"));
					panel.addHTMLBuff("</div>");
					panel.flushBuffByQuot(div);
					UIUtils.moveMessage(message.getPanelName(), message.getMsgID());
					return;
				}			
			}
		writeSendMsg(message, item, toNameStr, send_text);
		panel.flushBuff();			
		
	}
	
	/**
	 * ${MSGID} is replaced after ${SEALED_LETTER} and ${INFO}, because the snippets inserted for
	 * those placeholders themselves contain ${MSGID}. Nothing is flushed here, so the caller must
	 * flush.
	 */
	private static void writeSendMsg(Message message, UIItem item, String toNameStr, String template) {
		template = StringUtil.replace(template, "${TIME}", RuntimeUtil.getDayTime());
		template = StringUtil.replace(template, "${INFO}", "<td>" + information_text + "</td>");
		template = StringUtil.replace(template, "${USER}", XSS.sanitizeTag(toNameStr));
		if(message.isOpened()){
			template = StringUtil.replace(template, "${SEALED_LETTER}", "");
		}else{
			String s = "<td>" + "<font color='" + bgcolor + "'>" + sealed_letter_text + "</font>" + "</td>";
			template = StringUtil.replace(template, "${SEALED_LETTER}", s );
		}
		template = StringUtil.replace(template, "${MSGID}", message.getMsgID());
		template = fontReplace(template, item.getPanel());
		MessagePanel panel = item.getPanel();
		MessageList.add(message);
		panel.addHTMLBuff(template);
		panel.addHTMLBuff(getMention(message, panel));
		panel.addHTMLBuff(getMessageRecvSendCommon(message, panel).toString());
		panel.addHTMLBuff("</div></div>");
	}

	/**
	 * This mirrors the send path. Before a reply is nested, a folded parent is restored from its
	 * saved HTML file so the reply is not inserted into a collapsed block.
	 */
	public static void writeRecvMsg(Message message, UIItem item) {
			
		MessagePanel panel = item.getPanel();
		String parentMsgid = message.takeParentMsgId();
		if(StringUtil.isExist(parentMsgid) && item.isEnableMessageThread()){
			HTMLDocument.BlockElement div = UIUtils.findMessageInnerDiv(parentMsgid, panel);
			if(div != null){
				
				// 折りたたまれた親メッセージを元に戻す
				String path = String.format(MessagePanel.FOLDING_PATH, parentMsgid);
				// The saved bytes are decoded with the platform default charset. The file is
				// deleted once it has been applied, so restoration happens only once.
				if(new File(path).exists()){
					try {
						byte[] b = IOUtil.readFileByte(path);
						StringBuffer buff = new StringBuffer();
						buff.append(new String(b));
						panel.getHTMLDocument().setOuterHTML(div, buff.toString());
						new File(path).delete();
						// setOuterHTML replaces the element, so the parent's div is looked up
						// again before inserting into it.
						div = UIUtils.findMessageInnerDiv(parentMsgid, panel);
					}catch(Exception e) {
						ErrorHandler.dispose(e);
					}
				}
				panel.addHTMLBuff("<div style=\"margin-left:15px; margin-top:8px;\">");
				writeRecvMsg(rcv_text_qute.replace("#F0F8FF", "#ffffff"), message, panel);
				panel.addHTMLBuff("</div>");
				panel.flushBuffByQuot(div);
				UIUtils.moveMessage(message.getPanelName(), message.getMsgID());
				return;
			}			
		}
		writeRecvMsg(rcv_text, message, panel);
		panel.flushBuff();			
		
	}

	/**
	 * Attachments are handled first. Image attachments of DocShareMessage classes are downloaded
	 * when any attachment is in file view. Other messages that have no schedule-reserve action
	 * either open an auto-download dialog, when configured and nothing is in file view, or
	 * download images and report the download time if unopened.
	 */
	public static void writeRecvMsg(String text, Message message, MessagePanel panel) {
		if (message.getClass().getName().endsWith("DocShareMessage") && message.hasAttachment()) {
			if (isFileView(message.getAttachments())) {
				autoDownloadImage(message);
			}					
		}else if(!message.getClass().getName().endsWith("DocShareMessage") && message.hasAttachment()
				    && !StringUtil.isExist(message.getScheduleReserveAction()) ) {
			if (SaveFileOptionConfig.getConfig().isAutoDownload() && !isFileView(message.getAttachments())) {
				// The dialog runs on a new thread with preset options. It is stored in
				// MSG_DIALOG_MAP under the message's id string before execute(true) is called.
				new Thread() {
					@Override
					public void run() {
						RecvAttachedFileDialog dialog = new RecvAttachedFileDialog(message);
						dialog.openFirstCheckBox.setSelected(false);
						dialog.openFolderCheckBox.setSelected(false);
						dialog.addSendUserNameCheckBox.setSelected(true);
						dialog.addDateFolderCheckBox.setSelected(true);
						dialog.sameFileConfirmCheckBox.setSelected(true);
						dialog.autoDownloadCheckBox.setSelected(true);
						RecvAttachedFileDialog.MSG_DIALOG_MAP.put(message.getIdStr(), dialog);
						dialog.execute(true);
					}
				}.start();
			}else if(isFileView(message.getAttachments()) && !message.isOpened()){
				autoDownloadImage(message);
				// ダウンロード時刻を通知
				NoticeDownloaded.sendDownloadTime(message);
			
			}
		}
		String id = message.getMsgID();
		
		// オフラインメッセジの生成時間を取得
		String createTimeOfflineSendAuto = message.getGeneralProperty("OFFLINE_SEND_CREATE_TIME");
		if(StringUtil.isExist(createTimeOfflineSendAuto)){
			try{
				createTimeOfflineSendAuto = DateUtil.toStringDate(createTimeOfflineSendAuto, "MM/dd HH:mm");
			}catch(Exception ex){
				ErrorHandler.dispose(ex);
			}
			text = StringUtil.replace(text, "${TIME}", createTimeOfflineSendAuto);
		}else{
			text = StringUtil.replace(text, "${TIME}", RuntimeUtil.getDayTime());
		}
		if(StringUtil.isExist(message.getTitle())){
			text = StringUtil.replace(text, "${TITLE}", message.getTitle());			//Ｃｈａｔタイトルの変更
		}
		text = StringUtil.replace(text, "${USER}", XSS.sanitizeTag(message.userName));
		text = fontReplace(text, panel);
		// The sealed-letter icon appears only on non-messenger panels for unopened messages, and
		// it links directly to the id.
		if(UIItemMgr.isMessenger(message.panelName) 	//グループチャット以外
				|| message.isOpened() ){	//既読
			text = StringUtil.replace(text, "${SEALED_LETTER}", "");
		}else{
			String s = "<td><a href ='" + id + "'>" +  ImageRegistry.getImageTag("panel-sealedletter-chat.png") + "</a></td>";
			text = StringUtil.replace(text, "${SEALED_LETTER}", s );
		}
		// The info icon is added only for chat messages whose sender passes
		// GetChatSendInfo.isAboveVersion.
		if(UIItemMgr.isChat(message) && GetChatSendInfo.isAboveVersion(message.getUserId())){
			text = StringUtil.replace(text, "${INFO}", "<td>" + information_text + "</td>");
		}else{
			text = StringUtil.replace(text, "${INFO}", "");
		}
		// The multicast icon appears only for multicast messages on messenger panels. Wrapping it
		// in a td only when it is present avoids an empty cell.
		String maruti = message.isMulticast && UIItemMgr.isMessenger(message.panelName) ? 
				"<a href ='${MSGID}'>" +  ImageRegistry.getImageTag("panel-maruti.gif") + "</a>" : "";
		if(StringUtil.isExist(maruti)){
			maruti = "<td>" + maruti + "</td>";
		}
		text = StringUtil.replace(text, "${MARUTI}", maruti);
		text = StringUtil.replace(text, "${REPLY}", ImageRegistry.getOpenImageTag("panel-reply.png", id));
		text = StringUtil.replace(text, "${QUOTATION}", ImageRegistry.getOpenImageTag("panel-quote.png", id));
		text = StringUtil.replace(text, "${DELETE}", ImageRegistry.getOpenImageTag("trash.gif", id));
		// ${MSGID} goes last, because the maruti snippet and the star, etc and opened icons in the
		// template contain it.
		text = StringUtil.replace(text, "${MSGID}", id);

		MessageList.add(message);
		panel.addHTMLBuff(text);
		panel.addHTMLBuff(getMention(message, panel));
		// An unopened message shows only an open link with the id "MSGID_"+getId(), and its body
		// is not written yet. isChatOneSelf runs only when the message is unopened, and for the
		// user's own chat message it also updates the sealed-letter view.
		if(!message.isOpened()  && !isChatOneSelf(message)){
			String mid = "MSGID_" + message.getId();
			panel.addHTMLBuff("<a href ='" + mid + "' id='" + mid + "'>" 
					+  ImageRegistry.getOpenImageTag("panel-open.png", mid) + "</a>");
		}else{
			StringBuffer buff = getMessageRecvSendCommon(message, panel);
			panel.addHTMLBuff(buff.toString());
		}
		panel.addHTMLBuff("</div></div>");
	}
	
	/**
	 * The body comes first and attachment or PR text follows after two breaks. An
	 * AppLevelException from attachment rendering is replaced by a notice that the image could not
	 * be fetched because the sender was offline.
	 */
	public static StringBuffer getMessageRecvSendCommon(Message message, MessagePanel panel) {
		StringBuffer buff = new StringBuffer();
		String msg = getMsgPanelString(message);
		if(StringUtil.isExist(msg)){
			buff.append(msg);
		}				
		try {
			String attinfo = getAttachmentInfoString(message);
			if (StringUtil.isExist(attinfo)) {
				buff.append("<br><br>" + attinfo);
			}
		} catch (AppLevelException e) {
			buff.append("<br>※ 添付画像が含まれていましたが、相手先がオフラインのため取得できませんでした。\n");
		}
		
		return buff;
	}

	/**
	 * The anchor's href and the image id both keep the placeholder, so one ${MSGID} replacement
	 * fixes both.
	 */
	public static String getIconLinkAtMSGID(String iconname) {
		return "<a href ='${MSGID}'>" + ImageRegistry.getImageTagWithId(iconname, "${MSGID}") + "</a>";
	}

	/**
	 * Returns "" for an empty message. Sanitized messages are split into lines after tags are
	 * escaped and tabs become spaces. Unsanitized messages use the tag message as one piece. For
	 * example, on Windows "a\n>b" becomes "a", then BR, then "&gt;b" wrapped in quotation_tag,
	 * with no BR after the last line.
	 */
	public static String getMsgPanelString(Message message) {
		if( ! StringUtil.isExist(message.message)){
			return "";
		}
		String[] elements = null;
		if (message.isSanitizeTag()) {
			String msg = XSS.sanitizeTag(message.getMessage());
			msg = TextPaneUtil.convTabToSpace(msg);
			elements = msg.split("\n|\r\n");
		}else{
			String msg = message.getTagMessage();
			elements = new String[]{msg};
		}
		StringBuffer buff = new StringBuffer();
		for(int i = 0; i < elements.length; i++){
			String s = elements[i];
			s = CAMUtil.convURLLink(s);
			// A line starting with "/" has its slashes replaced by the entity &#47;.
			if(s.startsWith("/")){
				s = StringUtil.replace(s, "/", "&#47;");			//スラッシュは外部リンクになるため
			}
			if (RuntimeUtils.isWindows() && s.startsWith("&gt;")) {
				s = String.format(quotation_tag, s);
			}
			buff.append(s);
			if(i+1 < elements.length){
				buff.append(BR);
			}
		}
		return buff.toString();
	}

	/** メッセージに添付ファイルがあればそのhtmlを取得し、なければPR文字列を返す */
	public static String getAttachmentInfoString(Message message) {
		if(message.message != null && message.hasAttachment()){
			String id = message.getId() + "";
			MessagePanel.downloadIDs.put(id, message);
			List attachments = message.getAttachments();
			if("0".equals(message.getScheduleReserveAction()) || "1".equals(message.getScheduleReserveAction())){
				
				if (message.getMessageClass() == 2) {
					String todoFlg = message.getGeneralPurposes().getProperty("COMMON_TODO_CREATEFLG");
					String type = "1".equals(todoFlg) ? "ToDo" : "スケジュール";
					AttachedFile att = (AttachedFile)attachments.get(0);
					String ret = "　<u><font size='2' color='3300FF'><a href ='schedule_" + att.getLocalPath() + "'>"+type+"を確認 ＞＞</a></font></u>";
					return ret;
				}
				
				return "";
				
			}else{
				String ret = "";
				if(!isFileView(attachments)){ 		// 添付ファイルのみ表示		
					AttachedFile att = (AttachedFile)attachments.get(0);
					String fileName = null;
					if(attachments.size() > 1){
						fileName = att.name + "...";
					}else{
						fileName = att.name;
						if(CAMUtil.isFileScheduleFileFromServerReturn(fileName)){
							return ret;
						}
					}
					fileName = "　添付：" + fileName + " (" + attachments.size() + ")";
					ret = getAttachString(message, fileName, id);
					return ret;
				}else{
					StringBuffer buff = new StringBuffer();
					for(int i=0; i<attachments.size(); i++){
						AttachedFile attached = (AttachedFile)attachments.get(i);
						// Inline display needs an image name, the file-view flag, and a size of at
						// most 10,000,000. Outside class 0, an image without a local path is first
						// downloaded to a unique temp "cap_<millis>_<i>.jpg".
						if(ImageUtil.isImageFile(attached.name) 
								&& attached.isFileView && attached.size <= 10000000L){
							String path = attached.getLocalPath();
							if (message.messageClass == 0) {
								ret = getImageLinkTag(path);
							}else{
								if( ! StringUtil.isExist(path)){
									// ダウンロードチェック
									File dest = new File(AttachedFile.getImageTempDir() + File.separator + "cap_" + System.currentTimeMillis() + "_" + i + ".jpg");
									path = autoDownload(message, attached, dest);
								}
								ret = getImageLinkTag(path);
							}
						}else{
							ret = getAttachString(message, attached.name, id);
						}
						buff.append(ret + "<br>&#13;&#10;");
					}
					return buff.toString();
				}
			}
		} else {
			// With no attachment, PR text is returned, which may be null.
			return getPRString(message);
		}
	}
	
	/**
	 * Holds the user ids already shown a PR line. The shown code never removes entries, so each
	 * user gets at most one PR line per process.
	 */
	private static ArrayList invitedUsers = new ArrayList();
	private static Random rnd = new Random();

	/**
	 * Returns null unless every guard passes: the message class is not 0, the campaign applies,
	 * the user is known and not already on the app, and the sort level is at least 3. Level 4 gets
	 * a 1-in-4 draw and other levels a 1-in-6 draw, only ran==1 passes, and IFConfig must allow
	 * the invite. The user is recorded only after all checks, so a failed draw can be retried on
	 * later messages. Any exception also yields null.
	 */
	public static String getPRString(Message message) {
		try {
			if (message.getMessageClass() == 0) {
				return null;
			}
			if (!RuntimeUtil.isFriendInviteCanpaneUser()) {
				return null;
			}
			String userid = message.getUserId();
			User user = UserManager.get(userid);
			if (user == null) {
				return null;
			}
			if(user.isUserChatAndMessenger()){
				// すでにChatが使用可能のユーザー
				return null;
			}
			if (user.getSortLevel() < 3) {
				// 最低レベルよりも下のユーザー
				return null;
			}
			int ran = 0;
			if (user.getSortLevel() == 4) {
				ran = rnd.nextInt(4);
			} else {
				ran = rnd.nextInt(6);
			}
			if (ran != 1) {
				return null;
			}
			if (invitedUsers.contains(userid)) {
				// すでにPRメッセージを出した人
				return null;
			}
			if (!IFConfig.getConfig().enableInviteUser(user)) {
				return null;
			}
			invitedUsers.add(userid);
			StringBuffer buffer = new StringBuffer();
			buffer.append("　<font size='2' color='#3300FF'><u>");
			buffer.append("<a href ='" + CAMConst.INVITE_IPMSG+user.getUserId() + "'>");
			buffer.append("[PR] " + XSS.sanitizeTag(user.getUserName()) + " さんに Chat&Messengerを紹介しプレミアム機能を有効化</a>");
			buffer.append("</u></font>");
			return buffer.toString();
		}catch(Exception e) {
			ErrorHandler.dispose(e);
		}
		return null;
	}

	/**
	 * Returns "" without a MENTION_USERS property. If "__ALL__" is among the comma-separated ids,
	 * only a red ALL is shown. Otherwise names of known users are joined with ", " and unknown ids
	 * are skipped.
	 */
	private static String getMention(Message message, MessagePanel panel) {
		String mentionUserids = message.getGeneralProperty("MENTION_USERS");
		if( ! StringUtil.isExist(mentionUserids)){
			return "";
		}
		StringBuffer mention = new StringBuffer();
		if (CollectionsUtil.split(mentionUserids, ",").contains("__ALL__")) {
			mention.append("<b><font color='#ff0000'>ALL</font></b>");
		}else {
			ArrayList<String> userids = CollectionsUtil.split(mentionUserids, ",");
			Iterator<String> it = userids.iterator();
			while (it.hasNext()) {
				User u = UserManager.get(it.next());
				if(u != null){
					mention.append(XSS.sanitizeTag(u.getUserName()));
					if(it.hasNext()){
						mention.append(", ");
					}
				}
			}
			
		}
		StringBuffer buff = new StringBuffer();
		String mentionUseridsText = StringUtil.replace(mention_users, "${MENTION_USERS}", mention.toString());
		mentionUseridsText = fontReplace(mentionUseridsText, panel);
		buff.append("<div style=\"margin-left:3px; margin-top: 2px; margin-bottom: 2px;\">");
		buff.append(mentionUseridsText);
		buff.append("</div>");
		return buff.toString();
	}

	/**
	 * Returns true as soon as any attachment has isFileView set, and false for an empty list.
	 */
	private static boolean isFileView(List attachments){
		for (Iterator iter = attachments.iterator(); iter.hasNext();) {
			AttachedFile element = (AttachedFile)iter.next();
			if(element.isFileView){
				return true;
			}
		}
		return false;
	}

	/** 
	 * 添付ファイル表示用のhtmlを返す
	 */
	private static String getAttachString(Message message, String fileName, String id) {
		String ret = "";
		fileName = XSS.sanitizeTag(fileName);
		String clipIcon = ImageRegistry.getImageTag("clip.gif");
		if (message.messageClass == 0) {
			ret = ret + "<table><tr><td align='center' width='30'>" + clipIcon+ "</td>" 
					+ "<td nowrap><font size='3'>" + fileName + "</font></td></tr></table>";
		}else{
			ret = "　" + ImageRegistry.getImageTag("clip.gif")
				+ " <u><font size='3' color='#3300FF'>" 
				+ "<a href ='" 
				+ id+"'>" 
				+ fileName +"</a></font></u>"
				+ "　<a href ='"+message.getMsgID()+"'>" + ImageRegistry.getImageTag("file_open.gif")+"</a><br>";
		}
		return ret;
	}

	/**
	 * Downloads every image attachment regardless of its file-view flag. The millisecond stamp
	 * plus the index keeps file names distinct within one call.
	 */
	private static void autoDownloadImage(Message message) {
		ArrayList attachments = message.getAttachments();
		for (int i = 0;i < attachments.size(); i++) {
			AttachedFile attached = (AttachedFile)attachments.get(i);
			if(ImageUtil.isImageFile(attached.name)){
				// ダウンロードチェック
				File dest = new File(AttachedFile.getImageTempDir() + File.separator + "cap_" 
						+ System.currentTimeMillis() + "_" + i + ".png");
				autoDownload(message, attached, dest);
			}
		}
	}

	/**
	 * DocShareMessage classes leave messageId unset. The destination path is set on the attachment
	 * right after saveAttachment returns and is returned, so later rendering points at it.
	 */
	static String autoDownload(Message message, AttachedFile attachedFile, File dest) {
		DownloadFileInfo info = new DownloadFileInfo();
		info.attach = attachedFile;
		info.dest = dest;
		info.packetId = message.getPacketID();
		if(!message.getClass().getName().endsWith("DocShareMessage")) info.messageId = message.getMsgID();
		info.addr = message.getAddress();
		info.port = message.port;
		info.listener = new DownloadSimpler();
		DownloadFileClient client = new DownloadFileClient();
		client.saveAttachment(info);
		String path = dest.getAbsolutePath();
		attachedFile.setLocalPath(path);
		return path;
	}

	/**
	 * When image display is off, a text link is returned. Images wider than 300 get a thumbnail
	 * built by ImageUtil.getBufferedImage with "230", saved under a "thumbnail" folder beside the
	 * image with the same name and linked to the full image. For example, /t/cap.jpg gets the
	 * thumbnail /t/thumbnail/cap.jpg. A shorter indent is used when isDefaultFontMeirio is true.
	 */
	private static String getImageLinkTag(String path) {
		String ret;
		if(!ApplicationConfig.getInstance().isShowImageFile()){
			ret = "　　<u><font size='3' color='#3300FF'><a href ='" 
				+ path 
				+ "'>画像を表示</a></font></u>";
		}else{
			if(ImageUtil.getWidth(path) > 300){
				// 幅の大きい画像はサムネイルを作成して表示
				BufferedImage bimage = ImageUtil.getBufferedImage(path, "230", Main.getInstance());
				File file = new File(path).getAbsoluteFile();
				String spath = file.getParent() + File.separator + "thumbnail"+ File.separator;
				IOUtil.mkdirs(spath);
				spath = spath + new File(path).getName();
				ImageUtil.writePng(bimage, spath, false);
				String space = "<br>　　　　　　　　　";
				if(RuntimeUtil.isDefaultFontMeirio()){
					space = "<br>　　　　　　";
				}
				ret = "　" + ImageRegistry.getImageLinkTag(spath, path, "")
					+ space
					+ "<font size='2'>※画像クリックで拡大</font>";
			}else{
				ret = "　" + ImageRegistry.getImageLinkTag(path, path, "");
			}
		}
		return ret;
	}
	
	/**
	 * Only messages outside the "メッセンジャー" panel that were sent by the current user count. For
	 * these, the sealed-letter view is updated as a side effect before the method returns true.
	 */
	private static boolean isChatOneSelf(Message message) {
		if( ! "メッセンジャー".equals(message.getPanelName())){
			if(UserManager.currentUser().getUserId().equals(message.getUserId())){
				MessagePanel.replaceSealedLetterView(message.getPacketID() + "", message.getUserId(), message.getUserName(), message.getLocalTime());
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Sizes below CAMConst.defaultFontSize map to HTML size "2", and equal or larger sizes map to
	 * "3".
	 */
	private static String fontReplace(String text, MessagePanel panel) {
		String fontName = panel.getSelectedFontName();
		text = StringUtil.replace(text, "${FONT_NAME}", fontName);
		int fontSize = panel.getSelectedFontSize();
		String size = fontSize < CAMConst.defaultFontSize ? "2" : "3";
		text = StringUtil.replace(text, "${FONT_SIZE}", size);
		return text;
	}


	/**
	 * Like getMsgPanelString without escaping or quote styling, except that BR is appended after
	 * every line, including the last.
	 */
	public static String convLink(String msg){
		String[] elements = msg.split("\n|\r\n");
		StringBuffer buff = new StringBuffer();
		for(int i = 0; i < elements.length; i++){
			String s = elements[i];
			s = CAMUtil.convURLLink(s);
			if(s.startsWith("/")){
				s = StringUtil.replace(s, "/", "&#47;");			//スラッシュは外部リンクになるため
			}
			buff.append(s + BR);
		}
		return buff.toString();
	}

	
		
}
