/*
 * Starts the automatic version-up after checking network access, the remote camhome property,
 * server function permission and the operating system. If the remote version string is newer than
 * ApplicationConfig.version, it removes data for that version via AutoVerUp and shows a processing
 * popup. It then schedules the confirmation through RuntimeUtils.runLater.
 */
package jp.brisalor.cam.ui.swing.actions.help;

import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.RemoteProperties;
import jp.brisalor.cam.server.FunctionDef;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.util.AutoVerUp;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.util.URLOpenStream;

/**
 * 自動バージョンアップ実行アクション.
 */
public class AutoVerUpAction extends CustomAction {

	protected void execute(ActionEvent anEvent) throws Exception {

		if ( URLOpenStream.directConnect && StringUtil.isExist(RemoteProperties.getProperty("camhome")) ) {
			// Outside server mode, FunctionDef's message stops the action only when the "2.40.01"
			// server check passes and auto-update is not available.
			if ( ! RuntimeUtil.isRunningServerMode()  // サーバーモードのときは常にOK
					&& RuntimeUtil.isServerAvailable("2.40.01") 
					&& ! FunctionDef.availableAutoVerup() ) {
				FunctionDef.showMsg();
				return;
			}
			if ( RuntimeUtils.isMac() ) {
				MsgDialog.showInfoMessageStop("Mac OS X版は、まだ自動バージョンアップに対応出来ていません。");
				return;
			}
			// Properties are reloaded so the version read below is current; debug mode reads
			// testversion instead of version.
			RemoteProperties.load();
			String autoVerUpVersion = "";
			
			if ( RuntimeUtil.isDebugMode() ) {
				autoVerUpVersion = RemoteProperties.getProperty("testversion");
			}else{
				autoVerUpVersion = RemoteProperties.getProperty("version");
			}
			// This is a plain String comparison: remote "2.41.00" against local "2.40.01" is
			// greater, so the update proceeds, while an equal or smaller value only shows the
			// message.
			if ( autoVerUpVersion.compareTo(ApplicationConfig.version) <= 0 ) {
				MsgDialog.showInfoMessage("有効な最新バージョンは公開されていません。\n\n自動バージョンアップは、安定した最新バージョンが公開された場合に実行できます。\n先にバージョンアップしたい場合は手動でダウンロードしてください。");
			}else {
				AutoVerUp.remove(autoVerUpVersion);
				PopupView.processing(Main.getInstance(), "バージョンアップ確認");
				{
					// The version is copied into a final local so the anonymous Runnable can
					// capture it.
					final String version = autoVerUpVersion; 
					RuntimeUtils.runLater(new Runnable(){
						public void run(){AutoVerUp.cofirmAutoVerUpVersion(version);}
					});
				}				
			}			
		}else {
			MsgDialog.showInfoMessageStop("ご利用の環境は自動バージョンアップをご利用できません。\nインターネットへ接続できないか、Webページへの自由なアクセスが\n規制されている可能性があります。");
		}	
	}
	

}
