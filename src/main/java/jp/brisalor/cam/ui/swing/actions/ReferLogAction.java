/*
 * Opens a log file in the configured viewer or editor. The default path is the log directory plus
 * the active right tab's name, converted for user tabs, plus ".log"; a command starting with "："
 * overrides it. Text mode, or an empty viewer setting, uses the editor path; otherwise the viewer
 * is started with the file path, and failures end in an error message.
 */
package jp.brisalor.cam.ui.swing.actions;

import app.util.ProcessUtil;
import app.util.StringUtil;

import java.awt.event.ActionEvent;
import java.io.File;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * アクティブなタブのログファイルをエディタまたはビューアで開く.
 */
public class ReferLogAction extends CustomAction {

	@Override
	protected void execute(final ActionEvent evt) throws Exception {
		try {
			ApplicationConfig config = ApplicationConfig.getInstance();
			String logDir = config.getLogDir();

			String title = UIUtils.getActiveRightTabPaneName();
			title = UIItemMgr.convertMessngerNameIfUserTab(title);
			String path = logDir + File.separator + title + ".log";
			// ログファイル一覧（LogMainMenuAction）の項目「：パス」から選ばれた時はそのファイル
			if (evt.getActionCommand() != null && evt.getActionCommand().startsWith("：")) {
				// Drops the single prefix character, e.g. "：C:\logs\a.log" becomes
				// "C:\logs\a.log".
				path = evt.getActionCommand().substring(1);
			}
			File f = new File(path).getAbsoluteFile();
			if (!f.exists()) {
				MsgDialog.showInfoMessage("ログファイルがありません。");
				return;
			}

			// テキスト参照指定時、またはビューア未設定時はエディタで開く
			if ("ReferLogText".equals(evt.getActionCommand()) || !StringUtil.isExist(config.getLogViewer())) {
				String editor = config.getLogEditor();
				// With no editor configured, the file goes to the platform's default opener.
				if (!StringUtil.isExist(editor)) {
					UIUtils.openFile(f);
					return;
				}

				String[] args = getEditorArgs(f, editor);
				if (StringUtil.isExist(args)) {
					open(args, f);
					return;
				}

				// The editor setting is used as a template when getEditorArgs returns null (not an
				// .exe), e.g. "myedit %1 -n %2" becomes myedit "path" -n 999999999.
				editor = StringUtil.replace(editor, "%1", "\"" + f.getAbsolutePath() + "\"");
				editor = StringUtil.replace(editor, "%2", "999999999");
				final String command = editor;
				// The command runs on its own thread, so the action returns at once; a failure is
				// reported from that thread.
				Thread th = new Thread() {
					@Override
					public void run() {
						try {
							ProcessUtil.readCmd(command);
						} catch (Exception e) {
							e.printStackTrace();
							MsgDialog.showErrorMessage("指定したエディタが無効です。");
						}
					}
				};
				th.start();
				return;
			}

			open(new String[] { ApplicationConfig.getInstance().getLogViewer(), f.getAbsolutePath() }, f);

		} catch (Exception e) {
			MsgDialog.showErrorMessage("ログファイルが参照できません。");
		}
	}

	/**
	 * Lowercases the whole editor path, so args[0] is the lowercased path. It matches by name
	 * suffix and returns null for anything not ending in ".exe".
	 */
	private String[] getEditorArgs(File f, String editor) {
		editor = editor.toLowerCase();
		if (editor.endsWith("hidemaru.exe")) {
			// 秀丸
			return new String[] { editor, "/j", "999999999", "\"" + f.getAbsolutePath() + "\"" };
		}
		if (editor.endsWith("terapad.exe")) {
			// テラパッド
			return new String[] { editor, "/jl=999999999", "\"" + f.getAbsolutePath() + "\"" };
		}
		if (editor.endsWith("sakura.exe")) {
			// 桜エディタ
			return new String[] { editor, "\"" + f.getAbsolutePath() + "\"", "-Y=999999999" };
		}
		if (editor.endsWith("xyzzy.exe")) {
			return new String[] { editor, "\"" + f.getAbsolutePath() + "\"", "-g", "999999999" };
		}
		if (editor.endsWith(".exe")) {
			return new String[] { editor, "\"" + f.getAbsolutePath() + "\"" };
		}
		return null;
	}

	/**
	 * If exec throws, the error names args[0] and the file falls back to the platform's default
	 * opener.
	 */
	private void open(String[] args, File f) {
		Runtime runtime = Runtime.getRuntime();
		try {
			runtime.exec(args);
		} catch (Exception e) {
			MsgDialog.showErrorMessage("指定したエディタが無効です。\n『" + args[0] + "』\n通常のテキストエディタで開きます");
			UIUtils.openFile(f);
		}
	}

}
