/*
 * Shows a modal dialog when the application cannot start, explains the cause and offers recovery
 * actions. showDialog first classifies the failure with getErrorCode, then initialize builds the
 * panels and createMdg picks the message and button set for that code. setVisible then blocks
 * until a button handler sets returnCode and disposes the dialog. Slow work such as killing a
 * process or stopping the service runs on background threads, and UI changes are passed back to
 * the event thread through SwingUtilities.invokeLater.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.common.ErrorHandler;
import app.util.ProcessUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.JTextArea;

import jp.brisalor.cam.StartLock;
import jp.brisalor.cam.boot.ChatAndMessenger;
import jp.brisalor.cam.boot.Service;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.CAMShutdown;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.AbstractDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * Chat&Messenger が起動できない
 */
public class StartErrorDialog extends AbstractDialog {

	/**
	 * Results of showDialog. returnCode starts as RETRY_RETURN and keeps it unless the close
	 * button sets CLOSE_RETURN.
	 */
	public static final int RETRY_RETURN = 1;
	public static final int CLOSE_RETURN = 2;
	
	/**
	 * Failure categories produced by getErrorCode and switched on in createMdg. PORT_ERROR is also
	 * the fallback when classification fails.
	 */
	private static final int PORT_ERROR = 1; 	// 通信ポートが利用できない
	private static final int DUPLICATION_ERROR = 2;		// 重複しています
	private static final int DUPLI_SRV_SVC_ERROR = 3;		// サーバーサービスがすでに起動しています
	private int errorCode = PORT_ERROR;
	
	/**
	 * Written by button handlers before dispose and read by showDialog once the modal setVisible
	 * returns.
	 */
	private int returnCode = RETRY_RETURN;
	
	private JPanel mainPanel = null;
	private JTextArea jTextArea = null;
	private JPanel btnPanel = null;
	private JButton killButton = null;
	private JButton exitButton = null;
	private JButton continueForceButton = null;
	private JButton restartButton = null;
	private JButton portstatusButton = null;
	private JButton canButton= null;
	private JButton stopSVCButton = null;
	private JButton helpButton = null;
	/**
	 * Name of the competing messenger found in createMdg. The kill handler reuses it to build its
	 * kill command.
	 */
	private String ipmsgName;
	
	
	/**
	 * 
	 * 
	 * <pre>
	 * リターンコード
	 * RETRY_RETURN = 1 リトライ
	 * CLOSE_RETURN = 2 閉じる
	 * </pre>
	 * 
	 * @return　リターンコード
	 */
	public static int showDialog() {
		// errorCode must be set before initialize, because createMdg runs inside initialize and
		// switches on it. Because initialize makes the dialog modal, setVisible blocks until a
		// handler disposes it.
		StartErrorDialog dialog = new StartErrorDialog();
		dialog.errorCode = getErrorCode();
		dialog.initialize();
		dialog.setVisible(true);
		return dialog.returnCode;
	}

	/**
	 * エラーコードを取得します
	 * 
	 * @return　エラーコード
	 * <pre>
	 * PORT_ERROR = 1 通信ポートが利用できない
	 * DUPLICATION_ERROR = 2 重複しています
	 * DUPLI_SRV_SVC_ERROR = 3 サーバーサービスがすでに起動しています
	 * </pre>
	 */
	private static int getErrorCode() {
		//　1.チェック
		try {
			// Checks run in priority order: a running server service wins over a lost start lock,
			// which wins over the process count.
			if (RuntimeUtil.isRunningServerMode() && Service.existService()) {
				return DUPLI_SRV_SVC_ERROR;
			}
			// Not holding the start lock means another instance already owns it.
			if (!StartLock.getInstance().hasLock()) {
				return DUPLICATION_ERROR;
			}
			String out =  RuntimeUtils.cmdTasklist();
			String appName = Main.getExeName();
			// On Mac the process listing shows the boot class name rather than an executable name,
			// so that name is counted instead.
			if(RuntimeUtils.isMac()){
				appName = ChatAndMessenger.class.getName();
			}
			
			// With no listing, duplicates cannot be detected, so a port problem is assumed.
			if(!StringUtil.isExist(out)){
				return PORT_ERROR;
			}
			
			// This instance appears in the listing itself, so one match gives PORT_ERROR and two
			// or more give DUPLICATION_ERROR.
			int count = StringUtil.countMatches(out, appName);
			
			if (count < 2)
				return PORT_ERROR;
			return DUPLICATION_ERROR;
		} catch(Exception e) {
			// Any exception during the checks falls back to PORT_ERROR.
			ErrorHandler.dispose(e);
			return PORT_ERROR;
		}
	}
	
	/**
	 * Needs btnPanel and jTextArea to exist already, which getCenterPanel ensures. Buttons appear
	 * in FlowLayout in the order they are added.
	 */
	private void createMdg() {
		setTitle(Main.getAppName() + "が起動できません"); 
		String msg = "";
		
		switch (errorCode) {
		case PORT_ERROR:
			// Empty when no known messenger is running or when the lookup fails.
			ipmsgName = getIPMsgOntherSoftName();
			// IPメッセンジャー等の他ソフトが起動している場合
			if (StringUtil.isExist(ipmsgName)) {
				// A competing program is known, so the dialog offers to end it; the exit and
				// force-stop buttons are left out.
				setKillBtn();
				msg = msg.concat(Main.getAppName() + " が使用する通信ポート " + IPMessenger.port + " を " + ipmsgName + "\n"
						+ "が使用しているため起動できません。\n\n"
						+ "Chat&Messenger を起動するために、" + ipmsgName + " を\n"
						+ "一時的に終了させてよろしいですか？\n\n" + " (または、" + ipmsgName + " を手動で終了し [再確認] を押してください)"
						+ "");
			} else {
				setDefaultBtn();
				msg = msg.concat(Main.getAppName() + "が使用する通信ポート[" + IPMessenger.port + "]が"
						+ "利用できません。\n\n"
						+ "他のメッセンジャーが既に使用されていませんか？\n\n"
						+ "起動するためにはそのソフトを終了し、[再確認] を押してください。");
		}
			break;
		case DUPLICATION_ERROR:
			setDefaultBtn();
			msg = msg.concat(Main.getAppName() + "が重複して起動されています。\n\n"
					+ "重複して起動することはできませんので、この起動を終了するか、\n"
					+ "既存の" + Main.getAppName() + "を終了し [再確認] を押してください。\n\n"
					+ "");
			break;
		case DUPLI_SRV_SVC_ERROR:
			// The service case uses its own buttons with no restart or help; the stop-service
			// handler triggers the retry itself.
			btnPanel.add(getStopSVCButton(), null);
			btnPanel.add(getExitButton(), null);
			btnPanel.add(getPortstatusButton(), null);
			btnPanel.add(getCanButton(), null);
			// Replaces the title set at the start of this method.
			setTitle(Main.getAppName() + " 起動確認");
			msg = msg.concat(Main.getAppName() + "のサービスが既に起動されています。\n\n"
					+ "サービスを停止してからこの起動処理を行う場合、\n"
					+ "「サービス停止」を実行してください");
			break;
		// Any other code leaves both the text and the button row empty.
		default:
			break;
		}
		jTextArea.setText(msg);
	}

	/**
	 * The port-status button is skipped on Mac because showPortList runs netstat, findstr and
	 * tasklist.
	 */
	private void setDefaultBtn() {
		btnPanel.add(getRestartButton(), null);
		btnPanel.add(getExitButton(), null);
		btnPanel.add(getContinueForceButton(), null);
		if(!RuntimeUtils.isMac()){
			btnPanel.add(getPortstatusButton(), null);
		}
		btnPanel.add(getCanButton(), null);
		btnPanel.add(getHelpButton(), null);
	}
	
	/**
	 * Same as setDefaultBtn, but it leads with the kill button and has no exit or force-stop
	 * button.
	 */
	private void setKillBtn() {
		btnPanel.add(getKillButton(), null);
		btnPanel.add(getRestartButton(), null);
		if(!RuntimeUtils.isMac()){
			btnPanel.add(getPortstatusButton(), null);
		}
		btnPanel.add(getCanButton(), null);
		btnPanel.add(getHelpButton(), null);
	}
	public StartErrorDialog() {
		// The main window is the owner; createMdg sets the title later.
		super(Main.getInstance(), "");
	}

	private void initialize() {
		// The content pane must be built before createMdg so btnPanel exists to receive buttons.
		this.setContentPane(getCenterPanel());
		createMdg();
		this.setModal(true);
		this.setSize(500, 280);
		// A null argument centres the dialog on the screen.
		this.setLocationRelativeTo(null);
	}
	
	protected JPanel getCenterPanel() {
		// Built once; the text area fills the centre and the buttons run along the bottom.
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout());
			mainPanel
					.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
			mainPanel.setPreferredSize(new Dimension(530, 250));
			mainPanel.add(getJTextArea(), BorderLayout.CENTER);
			mainPanel.add(getBtnPanel(), BorderLayout.SOUTH);
		}
		return mainPanel;
	}

	private JTextArea getJTextArea() {
		if (jTextArea != null)
			return jTextArea;
		jTextArea = new JTextArea();
		jTextArea.setFont(CAMConst.defaultFont13);
		jTextArea.setBackground(SystemColor.control);
		jTextArea.setEditable(false);
		return jTextArea;
	}
	
	private JPanel getBtnPanel() {
		if (btnPanel == null) {
			btnPanel = new JPanel();
			btnPanel.setLayout(new FlowLayout());
			// BorderLayout.SOUTH stretches the width, so only the height of 80 matters, leaving
			// room for wrapped button rows.
			btnPanel.setPreferredSize(new Dimension(10, 80));
		}
		return btnPanel;
	}
	
	private JButton getExitButton() {
		if (exitButton == null) {
			exitButton = new JButton();
			exitButton.setText("こちらを終了");
			exitButton.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Ends the whole JVM, so showDialog never returns.
					System.exit(0);
				}
			});
		}
		return exitButton;
	}

	private JButton getContinueForceButton() {
		if (continueForceButton == null) {
			continueForceButton = new JButton();
			continueForceButton.setText("既存を終了");
			continueForceButton.addActionListener(
					new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Asks the running instance to shut down, then disables the button with a
					// loading icon so it cannot be pressed twice.
					CAMShutdown.requestShutdown();
					continueForceButton.setEnabled(false);
					continueForceButton.setIcon(ImageRegistry.getImageIcon(ImageRegistry.LOADING_NAME));
					// Set before the deferred dispose so the blocked showDialog reads
					// RETRY_RETURN.
					returnCode = RETRY_RETURN;
					RuntimeUtils.updateUI(new Runnable() {
						@Override
						public void run() {
							dispose();
						}
					}, 5000);
				}
			});
		}
		return continueForceButton;
	}

	private JButton getKillButton() {
		if (killButton == null) {
			killButton = new JButton();
			killButton.setText("はい");
			killButton.addActionListener(
					new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The title is saved so the failure path can restore it. The kill runs on a
					// new thread so the dialog stays responsive.
					final String title = getTitle();
					setTitle("処理中...");
					killButton.setEnabled(false);
					killButton.setIcon(ImageRegistry.getImageIcon(ImageRegistry.LOADING_NAME));
					new Thread(){
						@Override
						public void run() {
							returnCode = RETRY_RETURN;
							try{
								// Windows kills by image name. On Mac, pgrep -f matches whole
								// command lines containing the name and pipes the PIDs to kill.
								String cmd = "taskkill /im " + ipmsgName;
								if(RuntimeUtils.isMac()){
									cmd = "pgrep -f '"+ipmsgName+"' | xargs kill";
								}
								//バックグラウンドで実行
								String[] rets = ProcessUtil.readCommand(cmd);
								// Success is counted only when the third entry of the result is
								// "0". The thread then sleeps 5 seconds so the port can free, and
								// closes with RETRY_RETURN.
								if(rets[2].equals("0")){
									RuntimeUtils.sleepSec(5);
									dispose();
									return;
								}
							} catch(Exception e1){
								ErrorHandler.dispose(e1);
							}
							// Reached on a non-zero result or an exception: the title and button
							// are restored on the event thread.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									setTitle(title);
									killButton.setIcon(null);
									killButton.setEnabled(true);
									MsgDialog.showInfoMessage("継続できませんでした。手動で終了し [再開] を実行してください。");
								}
							});
						}
					}.start();
				}
			});
		}
		return killButton;
	}
	
		private JButton getRestartButton() {
			if (restartButton == null) {
				restartButton = new JButton();
				restartButton.setText("再確認");
				restartButton.addActionListener(
						new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent e) {
						// Closes so the caller can run the startup checks again.
						returnCode = RETRY_RETURN;
						dispose();
					}
				});
			}
			return restartButton;
		}
		
		private JButton getPortstatusButton() {
			if (portstatusButton == null) {
				portstatusButton = new JButton();
				portstatusButton.setText("ポート使用状況");
				portstatusButton.addActionListener(
						new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent e) {
						showPortList();
					}
				});
			}
			return portstatusButton;
		}
		
		private JButton getCanButton() {
			if (canButton == null) {
				canButton = new JButton();
				canButton.setText("閉じる");
				canButton.addActionListener(
						new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent e) {
						// The only handler that returns CLOSE_RETURN.
						returnCode = CLOSE_RETURN;
						dispose();
					}
				});
			}
			return canButton;
		}
		
		private JButton getStopSVCButton() {
			if (stopSVCButton == null) {
				stopSVCButton = new JButton();
				stopSVCButton.setText("サービス停止");
				stopSVCButton.addActionListener(
						new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent e) {
						// The popup stays up while one thread stops the service and a second
						// thread polls for it to disappear.
						final PopupView view = PopupView.processing(mainPanel, "サービス停止");
						new Thread(){
							@Override
							public void run() {
								Service.stopService();
							}
						}.start();
						new Thread(){
							@Override
							public void run() {
								boolean flag = false;
								// Polls up to 15 times at 2 second intervals, about 30 seconds, while
								// stopService runs on its own thread. This loop runs on a separate
								// polling thread.
								for(int i = 0; i < 15; i++) {
									RuntimeUtils.sleepSec(2);
									if(!Service.existService()) {
										flag = true;
										break;
									}
								}
								// Copied into a final variable so the Runnable below can read it.
								final boolean stopped = flag;
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										view.dispose();
										if(stopped) {
											// Users are reloaded before the retry once the service
											// is gone; the dialog stays open on failure so the
											// user can stop it by hand.
											UserManager.load();
											MsgDialog.showInfoMessage("サービスを停止しこの起動処理を有効化しました。");
											returnCode = RETRY_RETURN;
											dispose();
										} else {
											// 失敗
											MsgDialog.showErrorMessage("サービスを停止に失敗しました。手動で停止を行ってください。");
										}
									}
								});
							}
						}.start();
					}
				});
			}
			return stopSVCButton;
		}
		
		/**
		 * Lists the lines from netstat for the messenger port. When tasklist is available, it also
		 * maps each line's PID to an image name. Any exception is only printed, and no dialog
		 * appears.
		 */
		private void showPortList() {
			try{
				StringBuffer msg = new StringBuffer();
				String out = ProcessUtil.readCmd("netstat -ano | findstr :" + IPMessenger.port);
				String[] outs = out.split("\\n");
				boolean ret = false;
				for(int j=1;j<outs.length;j++){
					if(StringUtil.isExist(outs[j]) && (outs[j].indexOf("TCP")!=-1 || outs[j].indexOf("UDP")!=-1))
					{
						if(!ret){
							// The header is added once, before the first TCP or UDP line.
							msg.append("\n\n【ポート使用状況】\n    Proto  Local Address          Foreign Address        State           PID");
							ret=true;
						}
						msg.append("\n　" + outs[j]);
					}
				}
				ret=false;
				// The PID section is built only when the tasklist probe result reports "0".
				if(ProcessUtil.readCommand("tasklist /?")[2].equals("0")){	
					for(int j=0;j<outs.length;j++){
						if(StringUtil.isExist(outs[j]) && (outs[j].indexOf("TCP")!=-1 || outs[j].indexOf("UDP")!=-1))
						{
							if(!ret){
								msg.append("\n\n\n【実行ファイルの一覧】\n　PID　 イメージ名");
								ret=true;
							}

							int point = outs[j].lastIndexOf(" ");
							String pid = outs[j].substring(point+1);
							String task = ProcessUtil.readCmd("tasklist /nh /fi \"PID eq " + pid + "\"");
							String[] taskouts = task.split("\\n");

							// The image name is taken from the fourth output line, up to its first
							// space.
							point = taskouts[3].indexOf(" ");
							task = taskouts[3].substring(0 , point);

							msg.append("\n　" + pid + "　" + task);
						}
					}
				}
				JTextArea area = new JTextArea();
				area.setFont(new Font("ＭＳ ゴシック", Font.PLAIN, 13));
				area.setBackground(SystemColor.control);
				area.setText(msg.toString());
				MsgDialog.showInfoMessage(mainPanel, "", area);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	private JButton getHelpButton() {
		if (helpButton == null) {
			helpButton = new JButton();
			helpButton.setText("ヘルプ");
			helpButton.addActionListener(
					new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Guidance for a stale cam.exe process or a chance port clash with other
					// software.
					String lb = "改善されない場合、以下確認してください。\n\n"
							+ "⇒ Windowsのタスクマネージャーを開き「プロセス」タブに cam.exe が残っている場合、\n"
							+ "　 "+Main.getExeName()+" に対し右クリックから「プロセスを終了」を実行してください。\n"
							+ "　 ※Windowsのタスクマネージャーは"+"Ctrl+Alt+Deleteで開きます。 \n\n"
							+ "⇒ cam.exe がない場合、他の通信ソフトの一時的なポートと偶然バッティング\n"
							+ "　した可能性があります。この場合Windowsを再起動すると改善されます。";
					MsgDialog.showInfoMessage(lb);
				}
			});
		}
		return helpButton;
	}
		
	/**
	 * Searches the Windows or Mac process listing for four known names in order and returns the
	 * first found. Returns an empty string when none match or the command fails, which callers
	 * test with StringUtil.isExist.
	 */
	public static String  getIPMsgOntherSoftName(){
		try{
			String[] names = new String[] {"ipmsg.exe", "petaclone.exe","IPMessenger.app","Petaclone.app"};
			String psStr="";
			if(RuntimeUtils.isMac()){
				psStr = ProcessUtil.readCmd("ps -e");
			}else{
				psStr = ProcessUtil.readCmd("tasklist");
			}
			for(int i=0;i<names.length;i++){
				if(psStr.contains(names[i])){
					return names[i];
				}
			}
		} catch(Exception e){
			ErrorHandler.dispose(e);
		}
		return "";
	}
}
