/*
 * Offers a dialog for recommending the application through the messenger, a mail client, Twitter
 * or Facebook. After a mail, Twitter or Facebook share the dialog opens again, until the user
 * closes it or picks the messenger. Each pass rebuilds the list of messenger invitees. That list
 * decides whether the messenger option is shown at all. Picking the messenger only selects those
 * users and fills the main input pane with a recommendation text.
 */
package jp.brisalor.cam.ui.swing.actions.help;

import app.common.ErrorHandler;

import images.ImageRegistry;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.InputPanel;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class FriendInvite extends CustomAction{

	@Override
	protected void execute(ActionEvent evt) throws Exception {
		executeInvite();
	}

	public static void executeInvite(){
		// The loop runs on the return value of _execute. A value of -1 (dialog closed, messenger
		// chosen or the close button) ends it, while 1 to 3 after an external share show the
		// dialog again. An exception goes to ErrorHandler and also ends the loop.
		while(true){
			try{
				if(_execute() != -1){
					continue;
				}
			}catch(Exception e){
				ErrorHandler.dispose(e);
			}
			break;
		}
	}

	private static int _execute() throws Exception{
		String ipmsg = "Messenger";
		String[] selecteds = new String[] {ipmsg , "Mail" , "Twitter" , "Facebook" , "閉じる"};
		List invites = new ArrayList();
		// Collects up to five user IDs, in sortIterator order, from online users for whom
		// isUserChatAndMessenger is false.
		Iterator it = UserManager.sortIterator();
		while(it.hasNext()){
			User user = (User)it.next();
			if(!user.isOnline() || user.isUserChatAndMessenger()){
				continue;				
			}
			invites.add(user.getUserId());
			if(invites.size() >= 5){
				break;
			}
		}
		if(invites.isEmpty()){
			selecteds = new String[] {"Mail" , "Twitter" , "Facebook" , "閉じる"};
		}

		String message = "Chat&Messenger を友達に紹介しよう！\n";
		int ret = MsgDialog.showOptionDialog(Main.getInstance() , "友達に紹介" , message , selecteds , ImageRegistry.getImageIcon("friendInvite.png"));
		// Closing the dialog gives -1, which is returned unchanged so executeInvite stops.
		if(ret == -1){
			return ret;
		}

		// Messenger is not offered when there are no invitees, so shift the index
		if(invites.isEmpty()){
			// Example: with no invitees, picking Mail yields 0 here, which becomes 1 and matches
			// case 1.
			ret++;
		}

		switch (ret) {
		case 0:
			inviteIPMsg(invites);
			// Returning -1 means the dialog is not shown again after the text is placed in the
			// input pane.
			return -1;
		case 1:
			{
				// Subject and body are URL-encoded as UTF-8 before they go into the mailto URI.
				// The invite URL gets the suffix mail, while Twitter, Facebook and the messenger
				// text use t, f and msg.
				String m = "mailto:?subject=" + URLEncoder.encode("Chat&Messengerがお勧め！！" , "UTF-8") +
						"&body=" +
						URLEncoder.encode("メッセンジャー、チャット、テレビ会議、カレンダー、付箋、キャプチャ等が\n統合されたChat&Messengerがお勧めです。\n(メッセンジャーではIPMessenger互換)\n\n職場のコミュニケーションソフトに最適です。\n\nダンロードはこちらから\n" + CAMConst.INVITE_URL + "mail\n" , "UTF-8");
				URI mailtoURI = new URI(m);
				Desktop desktop = Desktop.getDesktop();
				desktop.mail(mailtoURI);
			}
			break;
		case 2:
			{	
				String t = "http://twitter.com/intent/tweet?&text="
						+ URLEncoder.encode("メッセンジャー、チャット、テレビ会議、カレンダー、付箋が統合された #ChatAndMessenger がお勧め！ IPMessenger互換。ダウンロードはこちら "
								+ CAMConst.INVITE_URL + "t", "UTF-8");
				UIUtils.openBrowser(t);
			}
			break;
		case 3:
			{
				String s = "http://www.facebook.com/sharer/sharer.php?u=" + CAMConst.INVITE_URL + "f" + "&t=" + URLEncoder.encode("メッセンジャー、チャット、テレビ会議、カレンダー、付箋が統合された Chat&Messenger がお勧め！ IPMessenger互換。" , "UTF-8");
				UIUtils.openBrowser(s);
			}
			break;
		case 4:
			return -1;
		}

		return ret;
	}
	
	/**
	 * Passes the invitees to UIUtils.selectionPathsMsgr with false, then replaces the text of the
	 * main input pane with the recommendation. Nothing is sent from here.
	 */
	public static void inviteIPMsg(List invites){
		UIUtils.selectionPathsMsgr(invites , false);
		
		InputPanel input = Main.getInstance().getInputPanel();
		String msg = "メッセンジャー、チャット、テレビ会議、カレンダー、付箋が統合された Chat&Messenger がお勧めです！\n (メッセンジャーでは IPMessenger 互換) \n\nこちらからダウンロードできます。 \n" + CAMConst.INVITE_URL + "msg";
		input.getJTextPane().setText(msg);
	}

}
