/*
 * Handles the Help menu commands by switching on the action command string of each event. Most
 * branches open a help, support or report page in the browser and fall back to opening readme.txt
 * when that open reports failure. The Info branch shows system information with options to copy
 * it, or to write system properties to the log and zip the log files. The firewall check runs
 * netsh on a background thread and scans its text output for this program's executable path. The
 * Debug branch asks for confirmation before raising the log level to CONFIG.
 */
package jp.brisalor.cam.ui.swing.actions.help;

import app.util.Debug;
import app.util.ProcessUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.ClipboardUtil;
import jp.brisalor.cam.util.RuntimeUtil;

@SuppressWarnings("serial")
public class HelpAction extends CustomAction {
	/**
	 * Each branch compares the command with a fixed string, so a command that matches none of them
	 * does nothing.
	 */
	@Override
	protected void execute(ActionEvent evt) throws Exception {
		if ("Info".equals(evt.getActionCommand())) {
			//システム情報
			String message = RuntimeUtil.getEnv() + "\n\n";
			message += "※「ログ圧縮」を行うと不具合報告用に「sys\\logs」以下のログファイルを圧縮します。\n";
			message += "※「ログ圧縮（詳細）」はIPアドレス、ホスト名などネットワークの構成情報もログへ出力します。\n";
			String[] items = { "閉じる", "コピー", "ログ圧縮", "ログ圧縮（詳細）", "不具合報告ページを開く" };
			// The return value is compared with positions in items, so 1 is copy, 2 and 3 are the
			// two log zip choices and 4 is the report page; any other value falls through to the
			// cleanup below.
			int ret = MsgDialog.showOptionDialog(CAMConst.commonFrame, "システム情報", message, items, null);
			if (ret == 1) {
				//コピー
				ClipboardUtil.copyToClipboad(message);
				MsgDialog.showInfoMessage("クリップボードへコピーしました。");
				return;
			} else if (ret == 2 || ret == 3) {
				//ログ圧縮
				boolean verbose = false;
				// Choice 3 is the detailed zip, which passes verbose as true so network
				// configuration is written to the log as well.
				if (ret == 3) {
					verbose = true;
				}
				//システム情報をログへ出力
				RuntimeUtil.outputSystemProperties(verbose);
				//ログファイルを圧縮
				String msg = RuntimeUtil.createLogZip()[0];
				//ダイアログ表示
				items = new String[] { "閉じる", "不具合報告ページを開く" };
				// In this second dialog, index 1 is the report page option, and after opening it
				// the same log message is shown again.
				ret = MsgDialog.showOptionDialog("ログファイル確認", msg, items, null);
				if (ret == 1) {
					//ブラウザ既定で開く
					UIUtils.openBrowser("http://form1.fc2.com/form/?id=FORM_ID");
					//ログファイル情報を表示
					MsgDialog.showInfoMessage("ログファイル確認", msg);
				}
				return;
			} else if (ret == 4) {
				//不具合報告ページを開く
				UIUtils.openBrowser("http://form1.fc2.com/form/?id=FORM_ID");
			}
			//メモリ解放
			RuntimeUtils.doForceGC();
			//ロード済みクラスを出力
			if (Logger.getLogger(HelpAction.class.getName()).isLoggable(Level.CONFIG)) {
				// Loaded classes are listed only when CONFIG logging is enabled for this class,
				// which is the level the Debug command asks for.
				Debug.listLoadedClass();
			}
		} else if ("HomePage".equals(evt.getActionCommand())) {
			//ホームページを開く
			boolean ret = UIUtils.openBrowser("http://www.product.example/");
			// The browser open returns false on failure, and the local readme is opened instead;
			// the same fallback is repeated in the branches below.
			if (!ret) {
				//関連付け実行
				UIUtils.openFile("readme.txt");
			}
		} else if ("Help".equals(evt.getActionCommand())) {
			//使い方を開く
			boolean ret = UIUtils.openBrowser("http://www.product.example/blog-entry-3.html");
			if (!ret) {
				//関連付け実行
				UIUtils.openFile("readme.txt");
			}
		} else if ("ShortcutKeyList".equals(evt.getActionCommand())) {
			//ショートカットキー一覧
			boolean ret = UIUtils.openBrowser("http://www.product.example/blog-entry-85.html");
			if (!ret) {
				//関連付け実行
				UIUtils.openFile("readme.txt");
			}
		} else if ("Tips".equals(evt.getActionCommand())) {
			//お役立ち情報
			boolean ret = UIUtils.openBrowser("http://www.product.example/blog-entry-115.html");
			if (!ret) {
				//関連付け実行
				UIUtils.openFile("readme.txt");
			}
		} else if ("Premium".equals(evt.getActionCommand())) {
			//プレミアムサービスを開く
			UIUtils.openBrowser("http://www.product.example/blog-entry-121.html#premium");
		} else if ("HelpIcon".equals(evt.getActionCommand())) {
			//アイコンのヘルプを開く
			boolean ret = UIUtils.openBrowser("http://www.product.example/blog-entry-62.html");
			if (!ret) {
				//関連付け実行
				UIUtils.openFile("readme.txt");
			}
		} else if ("Inquiry".equals(evt.getActionCommand())) {
			//ソフトについてのお問い合わせを開く
			boolean ret = UIUtils.openBrowser("http://support.example/js/redirect.html?mail");
			if (!ret) {
				//関連付け実行
				UIUtils.openFile("readme.txt");
			}
		} else if ("BBS".equals(evt.getActionCommand())) {
			//掲示板を開く
			boolean ret = UIUtils.openBrowser("http://bbs.example/");
			if (!ret) {
				//関連付け実行
				UIUtils.openFile("readme.txt");
			}
		} else if ("ObstacleReport".equals(evt.getActionCommand())) {
			//不具合報告
			String message = RuntimeUtil.getEnv() + "\n\n";
			ClipboardUtil.copyToClipboad(message);
			// System information is put on the clipboard and the paste instruction is shown before
			// the report form is opened.
			MsgDialog.showInfoMessageStop("システム情報をコピーしました。\n不具合報告フォームの「１.システム情報」へ Ctrl + V で貼り付けてください。");
			boolean ret = UIUtils.openBrowser("http://form1.fc2.com/form/?id=FORM_ID");
			if (!ret) {
				//関連付け実行
				UIUtils.openFile("readme.txt");
			}
		} else if ("ConfirmFirewall".equals(evt.getActionCommand())) {
			//Windowsファイアウォールの確認
			if (RuntimeUtils.isWindowsXP() || RuntimeUtils.isWindowsVistaAbove()) {

			} else {
				// Only Windows XP and Vista or later are supported; the empty branch above just
				// lets those systems continue.
				MsgDialog.showInfoMessage("Windows XP、Windows Vista、Windows 7で利用可能です。");
				return;
			}

			MsgDialog.showInfoMessageStop("Windowsファイアウォールで通信がブロックされていないか確認します。");
			PopupView.processing(Main.getInstance(), "確認");

			// The netsh calls and the output parsing run on a separate thread rather than on the
			// thread that delivered the event.
			new Thread() {
				@Override
				public void run() {
					try {
						String exe = "cam.exe";
						// In server mode the rule is looked up for camserver.exe instead of
						// cam.exe.
						if (RuntimeUtil.isRunningServerMode()) {
							exe = "camserver.exe";
						}
						String exePath = new File("").getAbsolutePath() + File.separator + exe;
						// Backslashes become slashes so the path compares equally with netsh
						// output, which is normalised the same way.
						exePath = exePath.replace('\\', '/');

						//Windows XP
						if (RuntimeUtils.isWindowsXP()) {
							// findstr filters by the base name, for example cam for cam.exe.
							String results[] = ProcessUtil.readCommand("netsh firewall show config verbose = ENABLE | findstr " + exe.replace(".exe", ""));
							String ss[] = results[0].split("\n\r|\n");
							String line = "";
							for (int i = 0; i < ss.length; i++) {
								String l = ss[i].trim();
								// Blank lines and any line echoing the netsh command are skipped,
								// and the first line containing the full executable path is kept.
								if (StringUtil.isExist(l) && l.indexOf("netsh") == -1) {
									l = l.replace('\\', '/');
									if (l.indexOf(exePath) != -1) {
										line = l;
										break;
									}
								}
							}
							// If no matching line was found, line stays empty, so the check fails
							// and the block message follows.
							if (line.toLowerCase().startsWith("enable")) {
								//正常
								MsgDialog.showInfoMessage("正常です。");
								return;
							}

							String ngMsg = "Windowsファイアウォールで通信がブロックされており、不安定の可能性があります。\n";
							ngMsg += "ブロックを解除しますか？\n\n";
							ngMsg += "次のURLに詳細情報を記載しています。\n";
							ngMsg += "http://blog.example/blog-entry-82.html\n";

							int ret = MsgDialog.showOptionDialog(ngMsg + results[0] + "\n\n「はい」をクリックするとブロックを解除するコマンドを発行します。");
							// Index 0 is the yes answer that the message asks the user to click to
							// run the unblock command.
							if (ret == 0) {
								//コマンド実行
								String pat = new File("").getAbsolutePath() + File.separator + exe;
								results = ProcessUtil.readCommand("netsh firewall add allowedprogram program=\"" + pat + "\" name=\"" + StringUtil.replace(exe, ".exe", "") + "\" mode=ENABLE");
								// Success is judged only by the command output ending in OK.
								if (results[0].trim().endsWith("OK")) {
									MsgDialog.showInfoMessage("成功しました！！\n念のためもう一度「ヘルプ」⇒「Windowsファイアウォールの確認」を実行してください。\n直ぐに改善されない場合、Windowsを再起動してみてください。");
									return;
								} else {
									MsgDialog.showInfoMessage("この環境では利用できませんでした。\n対処方法は次のURLをご覧ください。\nhttp://blog.example/blog-entry-82.html\n");
								}
							}
						} else if (RuntimeUtils.isWindowsVistaAbove()) {
							String cmd = "netsh advfirewall firewall show rule name=" + exe + " verbose";
							String results[] = ProcessUtil.readCommand(cmd);

							String text = results[0];
							text = text.replace('\\', '/');
							String ss[] = text.split("\n\r|\n");
							for (int i = 0; i < ss.length; i++) {
								String l = ss[i].trim().toLowerCase();
								// Both sides are lowercased here, so the path match ignores case.
								if (StringUtil.isExist(l) && l.indexOf("netsh") == -1 && l.indexOf(exePath.toLowerCase()) != -1) {
									//見つかった
									//許可されているか
									while (i < ss.length) {
										l = ss[i].trim().toLowerCase();
										if (l.indexOf("allow") != -1 || l.indexOf("許可") != -1) {
											MsgDialog.showInfoMessage("正常です。");
											return;
										} else if (l.indexOf("block") != -1 || l.indexOf("ブロック") != -1) {
											//ブロック状態
											String ngMsg = "Windowsファイアウォールで通信がブロックされており、不安定の可能性があります。\n";
											ngMsg += "対処方法は次のURLをご覧ください。\n";
											ngMsg += "http://blog.example/blog-entry-82.html\n";
											MsgDialog.showInfoMessage(ngMsg);
											return;
										}
										i += 1;
									}
								}
							}
							// Reached when no rule line matched the path or no later line had
							// either keyword, and this is reported as blocked.
							String ngMsg = "Windowsファイアウォールで通信がブロックされており、不安定の可能性があります。\n";
							ngMsg += "対処方法は次のURLをご覧ください。\n";
							ngMsg += "http://blog.example/blog-entry-82.html\n";
							MsgDialog.showInfoMessage(ngMsg);
							return;
						} else {
							return;
						}
					} catch (Exception e) {
						// Any exception from running or parsing the command is shown in a critical
						// error dialog.
						MsgDialog.showCriticalMsg(e);
					}
				}
			}.start();
		} else if ("Debug".equals(evt.getActionCommand())) {
			int ret = MsgDialog.showOptionDialog("デバッグモードにしますか？\n起動中のみ詳細ログが出力されます。");
			// Index 0 is the confirming answer; any other answer leaves the log level unchanged.
			if (ret == 0) {
				LoggerMan.setLevel("CONFIG");
			}
		}
	}
}
