/*
 * Turns the message in MessagePanel.linkedMessage into a calendar entry: it picks a title from the
 * text, then opens the calendar and the schedule dialog filled with that title and the whole
 * message. The action command chooses between a dated schedule and a to-do.
 */
package jp.brisalor.cam.ui.swing.actions.panel;

import app.util.DateUtil;
import app.util.StringUtil;

import java.awt.event.ActionEvent;
import java.util.StringTokenizer;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.calendar.CalendarBean;
import jp.brisalor.cam.ui.swing.calendar.CalendarUtil;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class CreateScheduleFromMsg extends CustomAction {

	protected void execute(ActionEvent evt) throws Exception {

		//メッセージからタイトルを抽出する
		Message message = MessagePanel.linkedMessage;
		if(message == null) return;
		// The title is the first non-blank line, with full-width spaces removed, that starts with
		// neither greeting and contains neither the sender's nor the current user's name; if no
		// line qualifies, the last line read is kept. For example, the lines "Taro", "お疲れ様です",
		// "会議の件" from sender Taro give "会議の件".
		StringTokenizer tokenizer = new StringTokenizer(message.message, "\n\r\f");
		String title = "";
		while(tokenizer.hasMoreElements()){
			title = tokenizer.nextToken().trim();
			//全角スペース削除
			title = StringUtil.replace(title, "　", "");
			//送り主の名前が入っている行は除外
			//やや手抜き
			if(StringUtil.isExist(title.trim())
				&& ! title.startsWith("お疲れ") && ! title.startsWith("おはよう")
				&& title.indexOf(message.getUserName()) == -1 && title.indexOf(UserManager.currentUser().getUserName()) == -1
				&& StringUtil.isExist(title.trim()) ) break;
		}
		//messagePArtにタイトルが入っている場合それを優先
		if(StringUtil.isExist(message.getTitle())){
			// A non-empty message title overrides the line picked from the text.
			title = message.getTitle();
		}

		// The command CreateScheduleFromMsg gives a loaded schedule bean dated today; any other
		// command gives a new to-do bean.
		if("CreateScheduleFromMsg".equals(evt.getActionCommand())){

			//予定の登録画面を開く
			CalendarBean bean = (CalendarBean)XMLPersistence.load(CalendarBean.class, true);
			bean.setDate(DateUtil.getStrToday8());
			bean.setTitle(title);
			bean.setContents(message.getMessage());
			UIUtils.openCalendar();
			CalendarUtil.showScheduleDialog(0, bean);
		}
		else{

			CalendarBean bean = CalendarUtil.createNewTodoBean();
			bean.setTitle(title);
			bean.setContents(message.getMessage());
			UIUtils.openCalendar();
			CalendarUtil.showScheduleDialog(0, bean);
		}
	}
}
