/*
 * Handles a document-share message panel: it replaces the text pane's inherited mouse listener
 * with its own, and acts on clicks on icon hyperlinks according to the icon's file name. Each icon
 * action works on the object that BeanUtil.copy returns for linkedMessage, not on linkedMessage
 * itself. Edit and trash first require the current user to be the poster. Delete, confirm and the
 * dialogs that open for follow or edit send the changed message to the server through
 * DocShareUtil.forwardServer.
 */
package jp.brisalor.cam.ui.swing.doc;

import app.util.BeanUtil;
import app.util.CollectionsUtil;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.BalloonView;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.doc.dialog.CircularConfirmPanel;
import jp.brisalor.cam.ui.swing.doc.dialog.FollowDialog;
import jp.brisalor.cam.ui.swing.doc.dialog.InputDialog;
import jp.brisalor.cam.ui.swing.doc.dialog.TemplDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

import org.bushe.swing.action.ActionManager;
import org.bushe.swing.action.ActionUIFactory;

public class MessagePanelDoc extends MessagePanel {

	private JPopupMenu jPopupMenu = null;

	public JTextPane getJTextPane() {
		if (jTextPane == null) {
			// The super call is relied on to create jTextPane; its inherited mouseAdapter is then
			// removed so that only the listener below reacts to clicks.
			super.getJTextPane();

			jTextPane.removeMouseListener(mouseAdapter);

			MouseAdapter adp = new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (SwingUtilities.isRightMouseButton(e)) {
						getJPopupMenu().show(e.getComponent(), e.getX(), e.getY());
					}
					// Any mouse button, not only the right one, removes the balloon with this
					// name.
					BalloonView.removeBallon("文書管理");
				}
			};
			jTextPane.addMouseListener(adp);

		}
		return jTextPane;
	}

	protected void hyperlinkUpdateSub(String id, String iconname, HyperlinkEvent e) {
		DocShareMessage doc =  (DocShareMessage) BeanUtil.copy(linkedMessage);

		// Icons are matched by file-name suffix, and branch order matters: the permission check
		// for trash and edit has to come before their own branches.
		if (iconname.endsWith("panel-DocShare-etc.gif")) {
			JPopupMenu menu = ActionUIFactory.getInstance().createPopupMenu("panel-etc");
			menu = UIUtils.removeMenu(menu, "SendUserCreateGroup", false);
			menu = UIUtils.removeMenu(menu, "DeleteMsg", false);
			menu = UIUtils.removeMenu(menu, "HelpIcon", false);

			Point p = getPoint(e);
			// The menu opens 30 pixels right of and 5 pixels below the link point.
			menu.show((Component) e.getSource(), (int) p.getX() + 30, (int) p.getY() + 5);

		} else if (iconname.endsWith("panel-DocShare-info.gif")) {
			Point p = getPoint(e);
			PopupView.show(jTextPane, doc.getDocShareInfo(), (int) p.getX(), (int) p.getY(), 400);

		} else if ((iconname.endsWith("panel-DocShare-trash.gif")	|| iconname.endsWith("panel-DocShare-edit.gif"))
						&& isEnabledUpdate(doc) == false) {
			return;

		} else if (iconname.endsWith("panel-DocShare-trash.gif")) {

			String message = "次の投稿を削除しますか？\n" + "\n" + doc.getTitle()	+ "\n" + doc.getMessage();
			// Longer prompts are cut to 200 characters plus an ellipsis. For example, 300
			// characters become 200 plus "\n. . .", while 201 to 205 characters are kept whole.
			if (message.length() > 205)
				message = message.substring(0, 200) + "\n. . .";

			doc.getAttachments().clear(); // 送らない

			// The recipient list is cloned before the access list is narrowed below, so the
			// balloon still reaches the users who could see the post before it was deleted.
			List noticeusers = (List) doc.getOpenUsers(false).clone();
			doc.setNotice(DocShareConst.NOTICE_INSTANCY_NO);

			// A follow post is deleted outright with operation 3 and a balloon is sent. A parent
			// that is already deleted gets operation 3 with no balloon. Only a live parent is
			// moved to the trash.
			if (doc.isParent() == false) {
				// follow投稿
				int ret = MsgDialog.showOptionDialog(message);
				// 0 is the first option of the dialog; any other answer leaves the post unchanged.
				if (ret == 0) {
					doc.setUpdateOperation(3);
					DocShareUtil.forwardServer(doc, null);
					DocShareUtil.noticeBallon(doc, noticeusers);
				}
				return;

			} else if (doc.isDeleted()) {
				// 論理削除済み投稿
				message += "\n\n" + "論理削除されているため、完全削除になります";
				int ret = MsgDialog.showOptionDialog(message);
				if (ret == 0) {
					doc.setUpdateOperation(3);
					DocShareUtil.forwardServer(doc, null);
				}
				return;
			}

			message += "\n\n"
					+ "※削除は論理削除となりゴミ箱へ移動され、削除者のみが閲覧可能となります。\n"
					+ "※各ユーザへは「" + DocShareConst.NOTICE_MAP.get(DocShareConst.NOTICE_INSTANCY_NO) + "」オプションにより、\n"
					+ "　バルーンの通知なしで、即時削除されます\n"
					+ "※完全な削除が必要な場合、しばらくたってからゴミ箱から削除してください。\n";

			int ret = MsgDialog.showOptionDialog(message);

			if (ret == 0) {

				// A soft delete flags the post as deleted, moves it to the trash folder and
				// restricts access to the current user's id only.
				doc.setDeleted(true);
				doc.setFolder("ゴミ箱");
				doc.setOpenAcl(DocShareConst.OPENACL_USER);
				doc.getOpenAclUserIDs().clear();
				doc.getOpenAclUserIDs().add(RuntimeUtil.getUserId());
				doc.setUpdateOperation(2);
				doc.setUpdateTime(DocShareUtil.getCurrentTime());

				// サーバーへ登録
				DocShareUtil.forwardServer(doc, null);
				// バルーン
				DocShareUtil.noticeBallon(doc, noticeusers);

				// ゴミ箱へと移動
				JTreeDocShare.selectNotListDoc(doc);
			}

		} else if (iconname.endsWith("panel-DocShare-confirm.gif")) {
			// The current user's entry holds the read time at index 0 and the comment at index 1,
			// and "" is the fallback for either one.
			List vals = (List) doc.getReadComments().get(RuntimeUtil.getUserId());
			String reaTime = CollectionsUtil.getValue(vals, 0, "");
			String comment =  CollectionsUtil.getValue(vals, 1, "");

			CircularConfirmPanel panel = new CircularConfirmPanel();
			panel.reaTime = reaTime;
			panel.comment = comment;
			panel.initialize();
			int ret = MsgDialog.showOptionDialog(Main.getInstance(), "回覧版の確認", panel,
					new String[] { "登録する", "キャンセル" }, null);
			if (ret == 0) {
				// 登録処理

				doc.getAttachments().clear(); // 送らない

				// 通知はなし
				doc.getReadComments().clear();
				doc.getReadTimes().clear();
				String currnetUserid = UserManager.currentUserId();
				// 「日付」は「readComments」の0番目、「コメント」は1番目。 readComments はボタンを付けたユーザIDと一緒に登録
				doc.addGeneralPurposes("OTHER_USERID_KEY", currnetUserid);
				doc.addGeneralPurposes("READ_TIME_KEY", panel.getConfirmTimeTextField().getText());
				doc.addGeneralPurposes("COMMENT_KEY", panel.getJTextArea().getText());
				doc.setUpdateOperation(5);
				DocShareUtil.forwardServer(doc, null, true);	
			}

		} else {

			// ダイアログ

			InputDialog dialog = null;
			// A follow starts with an empty message, takes the parent's title as its follow title
			// and uses operation 4.
			if (iconname.endsWith("panel-DocShare-follow.gif")) {
				// 「フォロー投稿」は、親ドキュメントからfollowする
				dialog = new FollowDialog();
				doc.setMessage("");
				doc.setUpdateOperation(4);
				doc.setFollowTitle(doc.getTitle());

			} else if (iconname.endsWith("panel-DocShare-edit.gif") && doc.isParent() == false) {
				// 訂正もとがfollow投稿
				dialog = new FollowDialog();
				doc.setUpdateOperation(2);

			} else if (iconname.endsWith("panel-DocShare-edit.gif")) {

				if (doc instanceof DocShareTempl)  {
					dialog = new TemplDialog();
				} else {
					dialog = new InputDialog();
				}
				doc.setUpdateOperation(2);

			} else {
				// Other icons open nothing.
				return;

			}

			dialog.doc = doc;
			dialog.initialize();

			final InputDialog showDialog = dialog;
			// invokeLater makes the dialog appear only after this hyperlink event has finished
			// being handled.
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					showDialog.setVisible(true);
				}
			});
			
		}
	}

	/**
	 * Returns true only when the post's user id equals the current user's id. Otherwise it shows
	 * an info message and returns false.
	 */
	private boolean isEnabledUpdate(DocShareMessage doc) {
		if (doc.getUserId().equals(UserManager.currentUser().getUserId()) == false) {
			String delstr = "投稿した文書は、投稿者本人のみ変更・削除可能です。";
			MsgDialog.showInfoMessageStop(delstr);
			return false;
		}
		return true;
	}

	/**
	 * The popup is built once on first use and reused after that.
	 */
	private JPopupMenu getJPopupMenu() {
		if (jPopupMenu == null) {
			jPopupMenu = new JPopupMenu();

			ActionManager manager = ActionManager.getInstance();
			jPopupMenu.add(new JMenuItem(manager.getAction("CopyPane")));
			jPopupMenu.add(new JMenuItem(manager.getAction("CreateScheduleFromSelected")));
			jPopupMenu.add(new JMenuItem(manager.getAction("CreateToDoFromSelected")));
		}
		return jPopupMenu;
	}
}
