/*
 * Adds, removes and displays emoji-style reaction icons on chat messages shown as HTML in a
 * message panel, and sends each reaction to the other users of the conversation. Reaction counts
 * live in MessageStatusMgr, keyed by the reacted message id and then by icon name. Each change
 * updates that store first and then calls updateReactIcon, which rebuilds the icon table inside
 * the message's div from the store. A popup built by getReactionInfo lists who reacted and when.
 * Its add.png and remove.png image links lead back into the add and remove paths through a
 * hyperlink listener.
 */
package jp.brisalor.cam.ui.swing.actions.quickmsg;

import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.DateUtil;
import app.util.HTMLUtil;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import images.ImageRegistry;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.config.MessageList;
import jp.brisalor.cam.config.msgstatus.MessageStatus;
import jp.brisalor.cam.config.msgstatus.MessageStatusMgr;
import jp.brisalor.cam.config.msgstatus.MessageUserStatus;
import jp.brisalor.cam.config.msgstatus.ReactIconStatus;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.MessageUtil;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * All members are static. The single popup reference in the class is overwritten by each showPopup
 * call, so only the most recent popup is closed from its listener.
 */
public class ReactIconUtil {
	
	// REACT_ICONのIDキー
	private static final String REACT_ICON_KEY = "REACT_ICON_";
	// REACT_ICONのID
	private static final String REACT_ICON_ID = REACT_ICON_KEY + "${MSGID}";

	// リアクションアイコンタグ
	private static final String react_Icon_tag = "<table style=\"margin-top:4px;\" cellpadding='3' id='" + REACT_ICON_ID + "'><tr>%s</tr></table>";
	
	// ポップアップビュー
	private static PopupView view;





	/**
	 * リアクションアイコン追加
	 * @param reactedMsgId
	 * @param msgForReaction
	 */
public static void addReactIcon(final String reactedMsgId, Message msgForReaction) {
		// Uses the defaults for a local click: the current user, the active right-hand tab pane,
		// and sending the reaction to the other users.
		addReactIcon(reactedMsgId, msgForReaction, RuntimeUtil.getUserId(), UIUtils.getActiveRightTabPane(), true);
	}

	/**
	 * リアクションアイコン追加
	 * @param reactedMsgId
	 * @param msgForReaction
	 * @param userId
	 * @param panel
	 * @param needSend
	 */
	public static void addReactIcon(final String reactedMsgId, Message msgForReaction, String userId, MessagePanel panel, boolean needSend) {
		// Records the reaction time only when the message carries a REACT_ICON property. Without
		// one, the display is still refreshed from whatever the store already holds.
		String iconFileName =  msgForReaction.getGeneralProperty("REACT_ICON");
		if (StringUtil.isExist(iconFileName)) {
			MessageStatusMgr.setReactIconTime(reactedMsgId, iconFileName, userId, msgForReaction.createdTime());
		}
		// アイコン表示更新
		updateReactIcon(reactedMsgId, msgForReaction, userId, panel, needSend);
	}

	/**
	 * Removes any existing icon table first and then inserts a fresh one built from the current
	 * store, so the message never shows two tables. If the store is now empty, for example after
	 * the last reaction was removed, no new table is inserted and the icons disappear.
	 */
	public static void updateReactIcon(final String reactedMsgId, Message msgForReaction, String userId, MessagePanel panel, boolean needSend) {
		try {
			// リアクション追加されたメッセージのdivブロック取得
			HTMLDocument.BlockElement div = UIUtils.findMessageInnerDiv(reactedMsgId, panel);
			// The message may not be rendered in this panel, for example on another day or tab. In
			// that case nothing is sent either.
			if (div == null) {
				LoggerMan.getLogger().warning(" return updateReactIcon so div == null.");
				return;
			}

			// リアクションアイコンテーブル差し替え
			String reactId = StringUtil.replace(REACT_ICON_ID, "${MSGID}", reactedMsgId);
			AbstractDocument.AbstractElement reactElem = UIUtils.findTagByID(div, "table", reactId);
			if (reactElem != null) {
				UIUtils.removeElement(panel.getHTMLDocument(), reactElem);
			}

			// Marks the HTML for the message's imported day as changed before the document is
			// edited again.
			panel.updateHTMLFlg(MessageUtil.getImportedDay(reactedMsgId));
			if (needSend) {
				// 非同期でリアクションアイコン追加を送信する
				sendAsync(reactedMsgId, msgForReaction);
			}
			LinkedHashMap<String, ReactIconStatus> reactIconStatus = MessageStatusMgr.getStatus(reactedMsgId).getReactIconStatuses();
			// Returns after any send, so a removal is still transmitted even when no icons remain
			// to draw.
			if (!CollectionsUtil.isExist(reactIconStatus)) return;

			// 子DIVの前にリアクションアイコンタグを挿入(子DIVがなければdivの末尾に挿入)
			Vector<Element> subDivElem = UIUtils.findChildElement(div, HTML.Tag.DIV);
			// The table must sit above nested reply divs. Without a child div it goes at the end
			// of the message div; otherwise it goes just before the first child div.
			if (subDivElem.isEmpty()) {
				panel.getHTMLDocument().insertBeforeEnd(div, getReactIconTableTag(reactedMsgId));
			}else {
				panel.getHTMLDocument().insertBeforeStart(subDivElem.get(0), getReactIconTableTag(reactedMsgId));
			}
		}catch(Exception e) {
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * リアクションアイコン用テーブルタグ取得
	 * 形式:<table style="margin-top:4px;" cellpadding='3' id='REACT_ICON_${MSGID}'><tr>%s</tr></table>
	 * @param reactedMsgId
	 * @return
	 */
	public static String getReactIconTableTag(String reactedMsgId) {
		// Returns an empty string when nothing has been reacted, so callers insert nothing.
		LinkedHashMap<String, ReactIconStatus> reactIconStatus = MessageStatusMgr.getStatus(reactedMsgId).getReactIconStatuses();
		if (!CollectionsUtil.isExist(reactIconStatus)) return "";

		String reactTagStr = StringUtil.replace(react_Icon_tag, "${MSGID}", reactedMsgId);

		StringBuilder buff = new StringBuilder();
		// Adds one cell per icon, in the map's insertion order. The number beside each icon is the
		// count of distinct users in that icon's user-to-time map, so three users reacting with
		// the same icon show "3".
		for(ReactIconStatus status : reactIconStatus.values()) {
			final String reactMsgIdTag = ImageRegistry.getBundleImageTag(status.getIconName(), reactedMsgId);
			buff.append("<td>" + reactMsgIdTag + "<font size='2' color='" + "#C0C0C0" + "'>" +status.getUserReactTimes().size() + "</font></td>");
		}
		return String.format(reactTagStr, buff.toString());
	}

	/**
	 * Shows the popup 15 pixels below the given point, at 400 wide. It is skipped when
	 * getReactionInfo finds no status for the icon.
	 */
	public static void showPopup(JTextPane jTextPane, final String originMsgID, final String iconName, Point point, boolean needSelfIcon) {
		String str = getReactionInfo(originMsgID, iconName, needSelfIcon);
		if (!StringUtil.isExist(str)) return;

		view = PopupView.show(jTextPane, str, (int)point.getX(), (int)point.getY()+15 , 400, CAMConst.defaultFontSize, PopupView.BACKGROUND_COLOR, new HyperlinkListener() {

			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Looks the message up again at click time, because it may have been removed from
				// the list after the popup opened.
				Message originMessage = MessageList.getMessage(originMsgID);
				if (originMessage == null) return;

				if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)){
					String linkID = getLinkID(e);
					Message reactionMsg = createReactionMsg(originMessage, originMessage.getMsgID(), iconName);
					// The links are identified by the image src that getReactionInfo put into the
					// HTML. Any other link only closes the popup.
					if (linkID.endsWith("add.png")) {
						addReactIcon(originMessage.getMsgID(), reactionMsg);

					}else if(linkID.endsWith("remove.png")) {
						// Updates the local store before refreshing, so the rebuilt table already
						// excludes this user. The DELETE text and the REACT_DELETE flag mark the
						// outgoing message as a removal.
						MessageStatusMgr.removeReactIcon(originMessage.getMsgID(), iconName, RuntimeUtil.getUserId());
						reactionMsg.setMessage("DELETE");
						reactionMsg.addGeneralPurposes("REACT_DELETE", "1");
						updateReactIcon(originMessage.getMsgID(), reactionMsg, RuntimeUtil.getUserId(), UIUtils.getActiveRightTabPane(), true);
					}
					view.dispose();
				}

			}

			private String getLinkID(HyperlinkEvent e) {
				Element el = e.getSourceElement();
				AttributeSet set =  el.getAttributes();
				return (String)set.getAttribute(HTML.Attribute.SRC);
			}
		});
	}

	/**
	 * 通信用のメッセージを作成する
	 * @param originMsg
	 * @param reactMsgId
	 * @param iconFileName
	 * @return
	 */
	public static Message createReactionMsg(Message originMsg, String reactMsgId, String iconFileName) {
		// The text part is only a label; receivers rely on the REACT_ICON and REACT_MSGID
		// properties. The opened, silent and no-log flags are set together with NO_EMAIL.
		Message reactMsg = MessageUtil.createSendMessage(originMsg.getPanelName(), "ReactionIcon:" + getIconDesc(iconFileName));
		reactMsg.setOpened(true);
		reactMsg.setSilent(true);
		reactMsg.setNolog(true);
		// Copies the original's parent id, so the reaction stays in the same thread.
		String pMsgId = originMsg.takeParentMsgId();
		if (StringUtil.isExist(pMsgId))
		{
			reactMsg.giveParentMsgId(pMsgId);
		}
		reactMsg.addGeneralPurposes("REACT_ICON", iconFileName);
		reactMsg.addGeneralPurposes("REACT_MSGID", reactMsgId);
		reactMsg.addGeneralPurposes("NO_EMAIL", "1");
		return reactMsg;
	}

	/**
	 * 表示用のリアクション情報を取得する
	 * @param msgId
	 * @param iconName(path)
	 * @return
	 */
	public static String getReactionInfo(String msgId, String iconName, boolean needSelfIcon) {
		LinkedHashMap<String, ReactIconStatus> reactIconStatus = MessageStatusMgr.getStatus(msgId).getReactIconStatuses();
		if (!CollectionsUtil.isExist(reactIconStatus)) return "";
		ReactIconStatus status = reactIconStatus.get(iconName);
		if (status == null) return "";

		// Builds a two-column table: the large icon with its description in the first column, and
		// one row per reacting user with the time (HH:mm) and name in the second.
		StringBuffer infoBuffer = new StringBuffer();
		infoBuffer.append("^^^<br><div style='background-color: " + "#000000" + ";'>");
		infoBuffer.append("<table width='100%' cellspacing='1' cellpadding='5'>");
		infoBuffer.append(String.format("<tr><td width='64' align='center' bgcolor='" + "#C0C0C0" + "'>%s</td><td width='120' align='center' bgcolor='" + "#C0C0C0" + "'>%s</td></tr>",CAMString.get("アイコン"), CAMString.get("ユーザー")));
		infoBuffer.append("<tr>");
		// 追加アイコン
		String addIcon =  null;
		// The add link is offered only when the current user has not yet reacted with this icon,
		// which prevents duplicate reactions. Passing needSelfIcon false shows the popup with no
		// add or remove links at all.
		if (needSelfIcon) {
			if (!status.getUserReactTimes().containsKey(RuntimeUtil.getUserId())) {
				addIcon = ImageRegistry.getBundleImageTag("add.png", msgId);
			}
		}
		infoBuffer.append("<td align='center' bgcolor='" + "#ffffff"  + "' bgcolor='" + "#ffffff" + "'>"+ ImageRegistry.getBundleImageTag("24/" + status.getIconName()) + HTMLUtil.makeTableTag(3,0, new Object[]{getIconDesc(status.getIconName()), addIcon}) + "</td>");

		// 誰がいつリアクションしたか
		infoBuffer.append("<td bgcolor='" + "#ffffff" + "'>");
		for(String userID : status.getUserReactTimes().keySet()) {

			Object del ="";
			// A remove link appears only on the current user's own row.
			if (needSelfIcon) {
				if (RuntimeUtil.getUserId().equals(userID)) {
					del= new HTMLUtil.TDInfo(40, ImageRegistry.getBundleImageTag("remove.png", msgId));
				}
			}

			infoBuffer.append(HTMLUtil.makeTableTag(3,0, new Object[] {
					DateUtil.toStringDate(status.getUserReactTimes().get(userID), "HH:mm"),
					UserManager.getUserName(userID),
					del}));
		}

		infoBuffer.append("</td>");
		infoBuffer.append("</tr>");
		infoBuffer.append("</table></div>");
		return infoBuffer.toString();
	}

	/**
	 * Takes the third underscore-separated field of what StringUtil.getPreffix returns. For
	 * example, a prefix "emoji_24_smile" yields "smile".
	 */
	public static String getIconDesc(String iconFilePath) {
		String text = StringUtil.getPreffix(iconFilePath);
		text = text.split("_")[2];
		return text;
	}


	/**
	 * Filters the recipients in place. Null users are dropped silently. Users below 3.05.00 are
	 * dropped and trigger a one-time notice. Server entries and the current user are dropped
	 * because they need no copy. For example, with A (old version), B (current) and self, only B
	 * is sent to, and the notice is shown.
	 */
	private static void sendAsync(final String reactedMsgId, Message msgForReaction) {
		List<User> sendUsers = getReactSendUsers(reactedMsgId);

		// アイコンリアクション非対応ユーザー判定
		boolean hasNotSupportVersion = false;
		for(Iterator<User> it = sendUsers.iterator(); it.hasNext();) {
			User user = it.next();
			if (user == null || !user.isAboveVersion("3.05.00")) {
				it.remove();
				if (user != null ) {
					hasNotSupportVersion = true;
				}
			}else if (user.isServer() || user.isOneself()) {
				it.remove();
			}
		}

		// アイコン非対応ユーザーがいる場合のガイド表示
		if (hasNotSupportVersion) {
			PopupView.showAutoDispose("\u30a2\u30a4\u30b3\u30f3\u3067\u306e\u30ea\u30a2\u30af\u30b7\u30e7\u30f3\u306f\u76f8\u624b\u30e6\u30fc\u30b6\u304c\nChat&Messenger\u304b\u3064 v3.05 \u4ee5\u4e0a\u304c\u5fc5\u8981\u3067\u3059\u3002\n\u5bfe\u8c61\u5916\u306e\u30e6\u30fc\u30b6\u3078\u306f\u4f55\u3082\u901a\u77e5\u3057\u307e\u305b\u3093\u3002");
		}

		// 送信対象ユーザーがいないならリアクション送信しない
		if (sendUsers.isEmpty()) return;
		MessageUtil.sendAsync(msgForReaction, msgForReaction.getPanelName(), sendUsers);
	}


	/**
	 * Chooses the recipients from the first source that applies: users already tracked in the
	 * message status, then the sender and multicast list for messenger panels, and otherwise the
	 * users currently selected in the UI. UserManager.get results are added unchecked; nulls are
	 * removed later in sendAsync.
	 */
	private static List<User> getReactSendUsers(final String reactedMsgId) {

		// 送信先ユーザー
		List<User> sendUsers = new ArrayList<User>();

		// すでに送信先ユーザーが保持済みの場合、そのユーザーのすべてに送信する
		MessageStatus status = MessageStatusMgr.getStatus(reactedMsgId);
		if (CollectionsUtil.isExist(status.getUserStatuses())) {
			Iterator itr =  status.getUserStatuses().values().iterator();
			while(itr.hasNext()) {
				MessageUserStatus userStatus = (MessageUserStatus) itr.next();
				User user = UserManager.get(userStatus.getUserId());
				sendUsers.add(user);
			}
			return sendUsers;
		}

		// 送信先ユーザーがまだ保持されていない場合は、元のメッセージ（リアクションの対象）から送信先ユーザーを定義
		Message originalMsg = MessageList.getMessage(reactedMsgId);
		// An unknown message with no tracked users yields an empty list, and sendAsync then sends
		// nothing.
		if (originalMsg == null) return sendUsers;

		// メッセンジャーの場合
		if (UIItemMgr.isMessenger(originalMsg.getPanelName())) {
			User user = UserManager.get(originalMsg.getUserId());
			sendUsers.add(user);
			String liststr = originalMsg.getMulticastUserIdList();
			if (StringUtil.isExist(liststr)) {
				// Splits on the literal two-character sequence ";,", not on either character
				// alone.
				String[] userids = liststr.split(";,");
				for (int i = 0; i < userids.length; i++) {
					String key = userids[i];
					User u = UserManager.get(key);
					sendUsers.add(u);
				}
			}
		}else {
			//メッセンジャー以外の場合はユーザー選択画面のユーザーに対して送信する
			return UIUtils.getSelectionUsers();
		}
		return sendUsers;
	}


}
