/*
 * Walks the application through its startup screens, registered actions and a fixed set of
 * dialogs, then calls CAMString.saveTranslate. execu queues a background loop that closes focused
 * windows once per second and then runs the first-start routines. execAction fires each registered
 * action on the UI thread, one second apart. execList is static state shared across execAction
 * calls. openOtherDialog builds sample data and shows and disposes each dialog in order.
 */
package jp.brisalor.cam.ui.swing.actions.debug;

import app.common.ErrorHandler;
import app.util.BeanUtil;
import app.util.DateUtil;
import app.util.RunLaterExec;
import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.Action;

import jp.brisalor.cam.Startup;
import jp.brisalor.cam.StartupMessage;
import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.MessageUtil;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.jmf.rtp.DesktopPlayerMgr;
import jp.brisalor.cam.jmf.rtp.PhoneConfigDialog;
import jp.brisalor.cam.jmf.rtp.RTPController;
import jp.brisalor.cam.server.dialog.AdminPasswordDialog;
import jp.brisalor.cam.server.dialog.FunctionDialog;
import jp.brisalor.cam.ui.swing.AttaHistoryWindow;
import jp.brisalor.cam.ui.swing.InputPanel;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.StartupSettingPanel;
import jp.brisalor.cam.ui.swing.calendar.CalendarBean;
import jp.brisalor.cam.ui.swing.calendar.RepeatDialog;
import jp.brisalor.cam.ui.swing.calendar.ReservationUserSelectDialog;
import jp.brisalor.cam.ui.swing.capture.CamPaint;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.dialog.CAMDialog;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.dialog.RecvAttachedFileDialog;
import jp.brisalor.cam.ui.swing.dialog.SendAttachedFileDialog;
import jp.brisalor.cam.ui.swing.dialog.StartErrorDialog;
import jp.brisalor.cam.ui.swing.dialog.UserInfoGet;
import jp.brisalor.cam.ui.swing.doc.dialog.FollowDialog;
import jp.brisalor.cam.ui.swing.doc.dialog.InputDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

import org.bushe.swing.action.ActionManager;

public class DebugAutoTranslate {

	static{
		// Runs once, when the class is first used, so these shared fields hold values before any
		// method here reads them.
		MessagePanel.linkedMessage = MessageUtil.createSystemMessage("");
		UserManager.currentUser = new User();
	}

	public static void execu(final ActionEvent evt) throws Exception{

		// closes every focused non-main window and popup once per second
		RuntimeUtils.runLater(new RunLaterExec(){
			@Override
			public void execue() throws Throwable {
				// The loop has no exit, so this background task keeps closing windows for the rest
				// of the run.
				while(true){
					RuntimeUtils.sleepSec(1);
					Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
					if (window != null){
						// The main Application window is spared so the program keeps running while
						// other windows are closed.
						if (!(window instanceof Application)){
							window.dispose();
						}
					}
					// Popups are closed on every pass, even when no window has focus.
					PopupView.viewDispose();
				}
			}
		});

		// Runs straight after the loop is queued, without waiting for it.
		otherTrance();

	}

	public static void otherTrance() {
		// The main window is marked as first start before the startup routines run.
		Application.getMainWindow().setStartFirstTime(true);
		Startup.startFirstTime();
		Startup.noticeVerUp();

		StartupMessage.showStartupMessage(1);
	}



	/**
	 * Static, so ids recorded here stay across calls; an id run once is skipped by every later
	 * execAction call.
	 */
	static ArrayList<String> execList = new ArrayList<String>();

	public static void execAction(final ActionEvent evt) {

		RuntimeUtils.runLater(new RunLaterExec(){

			@Override
			public void execue() throws Throwable {
				// The ids are copied into a HashSet, so the order in which actions fire is not
				// defined.
				HashSet<?> list = new HashSet<Object>(BarFactory.getInstance().manager.getActionIds());
				LoggerMan.getLogger().info(list.toString());
				for (Object object : list){
					final String idStr = object.toString();
					LoggerMan.getLogger().severe("**************" + idStr);

					if (execList.contains(idStr)){
						LoggerMan.getLogger().severe("contains " + idStr);
						continue;
					}
					if (idStr.startsWith("CreateContext")){
						continue;
					}
					// matches needs the whole id to equal one alternative: "Undo" is skipped, but
					// an id such as "UndoAll" would still run.
					if (idStr.toString().matches("OutputUserListAction|TCPReBind|CheckTCP|OpenTextMsg" +
							"|OpenImageFolderAction|OpenLogFolder|OpenWorkSpaceFolder|AutoVerUpAction|AutoTranslate" +
							"|AddSearchByAlphabet|ShutdownHook|CreateContext|SelectQuotation|SelectGroup|Undo|Kill|" +
							"exit-action|Unicast|BBS|Fusen|Capture|OpenCalendarToolBar|AddIPMsg|" +
							"ConferenceRoomRegisterDialog")){
						LoggerMan.getLogger().severe("skip " + idStr);
						continue;
					}
					// The id is recorded before the action runs, so an action that fails is not
					// tried again.
					execList.add(idStr);
					try {
						RuntimeUtils.updateUI(new Runnable(){

							@Override
							public void run() {
								// The action is looked up by id at run time, and an id with no
								// action is passed over.
								Action action = ActionManager.getInstance().getAction(idStr);
								if (action != null){
									action.actionPerformed(evt);
								}
							}
						});
						// The one-second pause leaves time for each action's window to appear
						// before the next one fires.
						RuntimeUtils.sleepSec(1);
					} catch (Throwable e) {
						// An error is passed on to ErrorHandler, and the loop goes on to the next
						// id.
						ErrorHandler.dispose(e);
					}
					// Saved after every id that reaches this point, including ones whose action
					// threw.
					CAMString.saveTranslate();
				}
			}
		});
	}
	/** 各種ダイアログ **/
	private static void openOtherDialog() throws Exception{
		CalendarBean cal = new CalendarBean();
		// Today's date gives the calendar bean a value for the dialogs that read it.
		cal.setDate(DateUtil.getStrToday8());

		Message message = MessageUtil.createSendMessage("メッセンジャー","");
		message.addAttachment("temp/test.jpg");

		InputPanel input = new InputPanel();
		input.message = message;

		ReservationUserSelectDialog rd = new ReservationUserSelectDialog(null,true);
		// Sets the dialog's field "bean" by name through BeanUtil.
		BeanUtil.setFieldForce(rd,"bean",cal);


		CAMDialog[] dialogs = {
				new PhoneConfigDialog(),
				new AdminPasswordDialog(),
				new FunctionDialog(),
				new RecvAttachedFileDialog(message),
				new SendAttachedFileDialog(input),
				new RepeatDialog(cal),
				new InputDialog(),
				new FollowDialog(),
				rd,
				new AttaHistoryWindow()
		};
		// Each CommonDialog is initialized before it is shown, and every dialog is disposed after
		// setVisible returns.
		for (CAMDialog d:dialogs){
			if (d instanceof CommonDialog){
				CommonDialog cd = (CommonDialog)d;
				cd.initialize();
			}
			d.setVisible(true);
			d.dispose();
		}
		StartErrorDialog.showDialog();

		CamPaint paint = new CamPaint("temp/test.jpg");
		paint.setVisible(true);
		paint.dispose();

		StartupSettingPanel.showSetting();
		UIUtils.openCalendar();
		UIUtils.openDocShare();

		DebugAutoTranslate.showDesktopPlayerMgr();

		UserInfoGet.getUserInfo(UserManager.currentUser());

		CAMString.saveTranslate();
	}

	private static void showDesktopPlayerMgr() {
		RTPController controller = new RTPController();
		// The controller goes into the static field before the users are added and the window is
		// shown.
		DesktopPlayerMgr.controller = controller;

		// Builds three sample users, for example i = 2 gives the name "2______", "OS2" and the
		// address 192.168.0.2.
		for (int i=0; i < 3; ++i){
			String name = i + "______";
			User u = new User();
			u.setUserName(name);
			u.setComputerName("OS"+i);
			u.setOsUserName("OS"+i);
			u.setIpAddress("192.168.0."+i);
			controller.addUser(u);
		}

		DesktopPlayerMgr.showWindow();
	}

}
