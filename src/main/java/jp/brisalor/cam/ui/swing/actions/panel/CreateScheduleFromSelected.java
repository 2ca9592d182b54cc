/*
 * Makes a schedule or to-do from the text selected in the message pane: the first non-blank
 * fragment becomes the title, the full selection becomes the contents, and then the calendar and
 * its schedule dialog open.
 */
package jp.brisalor.cam.ui.swing.actions.panel;

import app.util.DateUtil;
import app.util.StringUtil;

import java.awt.event.ActionEvent;
import java.util.StringTokenizer;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ui.swing.actions.edit.EditAction;
import jp.brisalor.cam.ui.swing.calendar.CalendarBean;
import jp.brisalor.cam.ui.swing.calendar.CalendarUtil;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/*
 * メッセージパネル内で選択されたテキストから予定 or ToDo の作成 
 */
public class CreateScheduleFromSelected extends EditAction{

	@Override
	protected void execute(ActionEvent evt) throws Exception {
		String select = getMessageSelectedText();
		if( ! StringUtil.isExist(select) ){
			MsgDialog.showInfoMessage("テキスト情報がありません。");
			return;
		}
		// Only one leading CRLF is removed.
		if(select.startsWith("\r\n")) select = select.replaceFirst("\r\n", "");
		
		// タイトルとして設定しておく。
		String title = "";
		StringTokenizer tokenizer = new StringTokenizer(select, "\n\r\f　。");
		while(tokenizer.hasMoreElements()){
			title = tokenizer.nextToken().trim();
			//全角スペース削除
			title = StringUtil.replace(title, "　", "");
			if(StringUtil.isExist(title.trim())) break;
		}

		UIUtils.openCalendar();

		// The command CreateScheduleFromSelected gives a schedule dated today; any other command
		// gives a new to-do.
		if( evt.getActionCommand().equals("CreateScheduleFromSelected") ){

			//予定の登録画面を開く
			CalendarBean bean = (CalendarBean)XMLPersistence.load(CalendarBean.class, true);
			bean.setDate(DateUtil.getStrToday8());
			bean.setTitle(title);
			bean.setContents(select);
			CalendarUtil.showScheduleDialog( 0, bean );
		}
		else{

			CalendarBean bean = CalendarUtil.createNewTodoBean();
			bean.setTitle(title);
			bean.setContents(select);
			CalendarUtil.showScheduleDialog( 0, bean );
		}
	}

}
