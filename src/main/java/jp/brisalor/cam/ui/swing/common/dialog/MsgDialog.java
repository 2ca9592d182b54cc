/*
 * Static helpers that show information, error, critical-error and choice dialogs over the main
 * window or a given parent. The main entry points first check the Windows-service run mode and
 * then log the text or return 0 instead of opening a window. Plain showInfoMessage and
 * showErrorMessage queue the dialog on the event thread with invokeLater and return at once, while
 * the Stop and option variants block until the user answers. String messages are rendered by
 * getHTMLEditor, which turns URLs into blue links carrying an href attribute that getUrl reads
 * back for clicks and cursor changes. The confirm variants remember a dismissed prompt through
 * CAMIniFile.
 */
package jp.brisalor.cam.ui.swing.common.dialog;

import app.base.AppLevelException;
import app.common.AppLogger;
import app.common.ErrorHandler;
import app.swing.util.ComponentUtil;
import app.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.RecvMessage;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.CAMUtil;
import jp.brisalor.cam.util.RuntimeUtil;

public class MsgDialog {
	
	public static String YES = "はい";
	public static String NO = "いいえ";
	/**
	 * Built from YES and NO when the class loads, so later assignments to those fields do not
	 * change this array.
	 */
	public static String[] YES_NO = {YES, NO};

	public static void showInfoMessage(String message) {
		showInfoMessage("", message);
	}

	public static void showMessage(String message) {
		showInfoMessage(CAMConst.commonFrame, "", message);
	}

	public static void showInfoMessage(Component parentComponent, String message) {
		showInfoMessage(parentComponent, "", message);
	}

	public static void showInfoMessage(String title, String message) {
		showInfoMessage(Application.getMainWindow(), title, message);
	}

	/**
	 * In service mode only the log line is written. Otherwise the text is turned into a link-aware
	 * pane before the dialog is queued.
	 */
	public static void showInfoMessage(final Component parentComponent, final String title, final String message) {
		if (RuntimeUtil.isWinServiceMode()) {
			AppLogger.info(title + " " + message);
			return;
		}
		Object msg = getHTMLEditor(message.toString());
		showInfoMessage(parentComponent, title, msg);
	}

	/**
	 * Queues the dialog on the event dispatch thread and returns immediately, so the caller does
	 * not wait for the user to dismiss it.
	 */
	public static void showInfoMessage(final Component parentComponent, final String title, final Object msg) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(parentComponent, msg, title, JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}

	public static void showInfoMessageStop(String message) {
		showInfoMessageStop(Main.getInstance(), "", message);
	}

	public static void showInfoMessageStop(String title, String message) {
		showInfoMessageStop(Main.getInstance(), title, message);
	}

	/**
	 * Unlike showInfoMessage, this calls JOptionPane directly and blocks the caller until the
	 * dialog is closed.
	 */
	public static void showInfoMessageStop(Component parentComponent, String title, String message) {
		if (RuntimeUtil.isWinServiceMode()) {
			AppLogger.info(title + " " + message);
			return;
		}
		Object msg = getHTMLEditor(message.toString());
		JOptionPane.showMessageDialog(parentComponent, msg, title, JOptionPane.INFORMATION_MESSAGE);
	}
	
	public static void showLightMsg(String msg) {
		showLightMsg(msg, 3);
	}
	
	/**
	 * Appends a fixed auto-close notice after the message. The one-argument form passes 3 as
	 * delaytime.
	 */
	public static void showLightMsg(String msg, int delaytime) {
		PopupView.showAutoDispose(
				null, msg + "<br>※このウィンドウは自動的に消えます。", 
				0, 0, 300, delaytime, 13, Color.WHITE);
	}

	/**
	 * エラーメッセージを表示する
	 * @param e
	 */
	public static void showErrorMessage(Throwable e) {
		// The exception goes to ErrorHandler, and the user sees only a generic retry message, not
		// the exception text.
		ErrorHandler.dispose(e);
		showErrorMessage("エラーが発生しました。再実行してください。");
	}

	/**
	 * エラーメッセージを表示する
	 * @param message
	 */
	public static void showErrorMessage(String message) {
		showErrorMessage(null, "エラー", message);
	}

	public static void showErrorMessage(String title, String message) {
		showErrorMessage(null, title, message);
	}

	/**
	 * エラーメッセージを表示する
	 * @param message
	 */
	public static void showErrorMessage(Component parentComponent, String message) {
		showErrorMessage(parentComponent, "エラー", message);
	}
	
	public static void showErrorMessage(Component component, String title, final String message) {
		if (RuntimeUtil.isWinServiceMode()) {
			AppLogger.info(title + " " + message);
			return;
		}
		// The mode check and the dialog both run later on the event thread, so this method returns
		// before anything is shown.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// In server mode the error is routed through RecvMessage instead of a dialog. For
				// example, title "Error" with message "a\nb" becomes "Error<br>a<br>b".
				if (RuntimeUtil.isRunningServerMode()) {
					String str = message;
					if (StringUtil.isExist(title)) {
						str = title + "\n" + message;
					}
					str = StringUtil.replace(str, "\n", "<br>");
					RecvMessage.recv(CAMUtil.createMessage(str));
				} else {
					JTextArea jTextArea = MsgDialog.getMegTxt(message);
					// Falls back to the main window as parent when no component is given.
					JOptionPane.showMessageDialog(component != null ? component : Application.getMainWindow(), jTextArea, title, JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	}

	public static void showErrorMessageStop(Component parentComponent, String message) {
		showErrorMessageStop(parentComponent, "エラー", message);
	}

	public static void showErrorMessageStop(Component parentComponent, String title, String message) {
		if (RuntimeUtil.isWinServiceMode()) {
			AppLogger.info(message);
			return;
		}
		JTextArea jTextArea = getMegTxt(message);
		JOptionPane.showMessageDialog(parentComponent, jTextArea, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * In server mode the exception only goes to ErrorHandler, with no dialog. An AppLevelException
	 * shows its toString as a plain error. Anything else, including null, goes to the full report
	 * dialog.
	 */
	public static void showCriticalMsg(final Throwable e) {
		if (RuntimeUtil.isRunningServerMode()) {
			ErrorHandler.dispose(e);
		} else if (e != null && e instanceof AppLevelException) {
			showErrorMessage(e.toString());
			ErrorHandler.dispose(e);
		} else {
			showCriticalMsg("予期せぬエラーが発生しました。", e);
		}
	}
	
	public static void showCriticalMsg(String message, Throwable e) {
		if (RuntimeUtil.isWinServiceMode()) {
			AppLogger.info(message + " " + ErrorHandler.toString(e));
			return;
		} else if (e instanceof AppLevelException) {
			showErrorMessage(message);
			return;
		}
		JTextArea jTextArea = null;
		message = message + "\n\n●システム情報\n" + RuntimeUtil.getEnv();
		if (e != null) {
			String trace = ErrorHandler.toString(e);
			// Keeps the dialog short: a 600-character trace is cut to its first 480 characters,
			// while one of exactly 500 is kept whole.
			if (trace.length() > 500) {
				trace = trace.substring(0, 480);
			}
			message = message + "\n\n●スタックトレース\n" + trace;
			ErrorHandler.dispose(e);
		}

		// The button indices drive the branches below: 0 zips the logs, 1 opens the report page
		// and 2 just closes. The second button is the initial choice.
		String[] opts = new String[] {"ログ圧縮して報告", "報告", "閉じる"};
		message += 
				"\n\n※この情報を報告すると、"
				+ "Chat&Messengerの品質が改善されより快適にご利用できます。\n";
		message +=
				"※この情報は、選択後Ctrl+Cでクリップボードへコピーされます。\n";

		message +=
				"※「ログ圧縮して報告」を行うと、この情報が記録されたログファイルを障害報告用に圧縮します。障害報告が手軽になります。\n";
		message +=
				"※「報告」ボタンをクリックすると障害報告ページ[WEB]へ遷移します。" ;
		
		jTextArea = getMegTxt(message);
		// Closing the window returns -1, which, like index 2, matches neither branch.
		int ret = JOptionPane.showOptionDialog(null, jTextArea, 
				"ご迷惑をお掛け申し訳ありません", JOptionPane.DEFAULT_OPTION,
				JOptionPane.ERROR_MESSAGE, null, opts, opts[1]);

		if (ret == 0) {
			// System properties are written out before createLogZip runs. Only the first element
			// of its result is used, as the text of the follow-up dialog.
			RuntimeUtil.outputSystemProperties(false);
			String msg = RuntimeUtil.createLogZip()[0];
			ret = showOptionDialog("ログファイル確認", msg, new String[] {"障害報告ページを開く"}, null);
			if (ret == 0) {
				UIUtils.openBrowser("http://bugreport.example/form/?id=000000");
				showInfoMessage("ログファイル確認", msg);
			}
		} else if (ret == 1) {
			UIUtils.openBrowser("http://bugreport.example/form/?id=000000");
			try {
				// Waits three seconds after launching the browser, then shows the same text area
				// again with a single close button.
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
			}
			JOptionPane.showOptionDialog(null, jTextArea, "ご迷惑をお掛け申し訳ありません", JOptionPane.DEFAULT_OPTION,
					JOptionPane.ERROR_MESSAGE, null, new String[] {"閉じる"}, null);
		}
	}

	public static int showOptionDialog(Object message) {
		return showOptionDialog(Application.getMainWindow(), message);
	}

	public static int showOptionDialog(String title, Object message, String[] options, Icon icon) {
		return showOptionDialog(Application.getMainWindow(), title, message, options, icon);
	}

	public static int showOptionDialog(Component comp, Object message) {
		return showOptionDialog(comp, "", message, YES_NO, null);
	}

	public static int showOptionDialog(Component comp, String title, Object message, String[] options, Icon icon) {
		return showOptionDialog(comp, title, message, options, icon, null);
	}

	/**
	 * In service mode this answers 0, as if the first option were chosen. A checkbox is appended
	 * by wrapping the message in an Object array, which JOptionPane stacks vertically. options
	 * needs at least one entry because options[0] is the initial choice. The result is the chosen
	 * index, or -1 when the window is closed.
	 */
	public static int showOptionDialog(Component comp, String title, Object message, String[] options, Icon icon, JCheckBox checkBoxText) {
		if (RuntimeUtil.isWinServiceMode()) {
			return 0;
		}
		if (message instanceof String) {
			message = getHTMLEditor(message.toString());
		}
		if (checkBoxText != null) {
			message = new Object[] { message, checkBoxText};
		}
		int ret = JOptionPane.showOptionDialog(
				comp, 
				message, title,
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE, icon, options, options[0]);
		return ret;
	}

	/**
	 * Builds its own buttons so each can carry a mnemonic. mnemonics is indexed alongside options,
	 * so it needs at least as many entries.
	 */
	public static int showOptionDialog(Component comp, String title, Object message, 
			final String[] options, char[] mnemonics, Icon icon, JCheckBox checkBoxText) {
		if (RuntimeUtil.isWinServiceMode()) {
			return 0;
		}
		if (message instanceof String) {
			message = getHTMLEditor(message.toString());
		}
		if (checkBoxText != null) {
			message = new Object[] { message, checkBoxText};
		}
		final JOptionPane optionPane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, icon);
		JButton[] buttons = new JButton[options.length];
		for (int i = 0; i < options.length; i++) {
			final JButton button = new JButton();
			
			ComponentUtil.setButtonInputMap(button, options[i], mnemonics[i], new AbstractAction() {
				public void actionPerformed(ActionEvent event) {
					// Each button stores its own text as the pane's value, which closes the modal
					// dialog.
					optionPane.setValue(button.getText());
				}
			});
			
			buttons[i] = button;
		}
		optionPane.setOptions(buttons);
		optionPane.setInitialValue(buttons[0]);
		// setVisible blocks until a button sets the value or the window is closed. The dialog is
		// disposed before the value is read.
		JDialog dialog = optionPane.createDialog("確認ダイアログ");
		dialog.setVisible(true);
		dialog.dispose();
		Object selectedValue = optionPane.getValue();
		// Closing the window without pressing a button leaves the value null, which gives -1.
		if (selectedValue == null) {
			return -1;
		} 
		int maxCounter = options.length;
		for (int counter = 0; counter < maxCounter; counter++) {
			// Maps the chosen text back to an index: the first option that the text starts with
			// wins.
			if (selectedValue.toString().startsWith(options[counter])) {
				return counter;
			} 
		} 
		return -1;
	}

	public static JCheckBox getNonConfirmCheckBox() {
		return new JCheckBox("以降確認しない");
	}

	public static JCheckBox getAfterSameCheckBox() {
		final JCheckBox checkBox = new JCheckBox();
		ComponentUtil.setButtonInputMap(checkBox, "以降同様に処理する", 'A', new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Toggles the box only when the action command is a single character; any other
				// action event leaves the selection as it is.
				if (e.getActionCommand().length() == 1) {
					checkBox.setSelected(!checkBox.isSelected());
				}
			}
		});

		return checkBox;
	}

	public static JCheckBox getConfirmCheckBox(String message) {
		return new JCheckBox(message);
	}

	/**
	 * Offers an acknowledge button and a do-not-ask-again button at index 1, so choosing the
	 * second button suppresses this prompt from then on.
	 */
	public static int showOptionConfirm(String optineName, Component comp, Object message) {
		if (RuntimeUtil.isWinServiceMode()) {
			return 0;
		}
		return showOptionConfirm(optineName, comp, message, new String[] {"了解", "以降確認しない"}, 1);
	}

	/**
	 * 表示可能チェックをoptionNameより確認して表示する
	 * 選択結果 nonConfirmRetと選択時は以降表示不要とするためoptionNameに保存する
	 * @param optineName
	 * @param comp
	 * @param message
	 * @param btns
	 * @param nonConfirmRet
	 * @return
	 */
	public static int showOptionConfirm(String optineName, Component comp, 
			Object message, String[] btns, int nonConfirmRet) {
		
		
		// The setting defaults to true when absent; once it reads "false", the dialog is skipped
		// and -1 is returned. For example, with two buttons and nonConfirmRet 1, choosing the
		// second button saves "false" under optineName, and the next call returns -1 without
		// showing anything.
		String str = CAMIniFile.getString(optineName, "true");
		if ("false".equals(str)) {
			return -1;
		}
		int ret = showOptionDialog(comp, null, message, btns, null);

		if (ret == nonConfirmRet) {
			CAMIniFile.save(optineName, "false");
		}
		return ret;
	}

	/**
	 * 指定のいいえ確認を表示する
	 * @param comp
	 * @param showOptineName
	 * @param title
	 * @param message
	 * @return
	 */
	public static boolean showOptionNotConfirm(Component comp, String showOptineName,
			String title, String message) {

		int ret = 0;
		// Returns true only when the first button is chosen; closing the window gives -1 and so
		// false. Once the prompt is suppressed, it is skipped and false is returned without
		// asking.
		if (CAMIniFile.getBoolean(showOptineName, true)) {

			JCheckBox checkBox = getNonConfirmCheckBox();
			ret = showOptionDialog(comp, title, message, new String[] {"はい", "いいえ"}, null, checkBox);
			if (checkBox.isSelected()) {
				// Inside this branch the box is selected, so the saved value is always "false".
				CAMIniFile.save(showOptineName, !checkBox.isSelected() + "");
			}
			return ret == 0;
		} else {
			return false;
		}
	}

	/**
	 * 選択肢を追加して表示する
	 * @param title
	 * @param message
	 * @return
	 */
	public static int showOptionDialogAddOption(String title, Object message) {
		return showOptionDialog(title, message, new String[] {"はい", "いいえ"}, null);
	}

	/**
	 * 選択肢を追加して表示する
	 * @param title
	 * @param message
	 * @param option
	 * @param icon
	 * @return
	 */
	public static int showOptionDialogAddOption(String title, Object message, String option, Icon icon) {
		return showOptionDialogAddOption(title, message, new String[] {option}, icon);
	}

	/**
	 * 選択肢を追加して表示する
	 * @param title
	 * @param message
	 * @param options
	 * @param icon
	 * @return
	 */
	public static int showOptionDialogAddOption(String title, Object message, String[] options, Icon icon) {
		// Yes and no always take indices 0 and 1, so extra options start at index 2. For example,
		// passing {"A"} makes choosing A return 2.
		ArrayList<String> list = new ArrayList<String>();
		list.add("はい");
		list.add("いいえ");
		if (StringUtil.isExist(options)) {
			list.addAll(Arrays.asList(options));
		}
		return showOptionDialog(title, message, list.toArray(new String[list.size()]), icon);
	}

	private static JTextArea getMegTxt(String message) {
		// A read-only area on the system control color looks like a label but keeps its text
		// selectable for copying.
		JTextArea jTextArea = new JTextArea(message);
		jTextArea.setEditable(false);
		jTextArea.setBackground(SystemColor.control);
		jTextArea.setFont(new Font(CAMConst.defaultFontName, Font.PLAIN, 13));
		jTextArea.setEditable(false);
		return jTextArea;
	}
	
    /**
     * Matches an http or https scheme, in any letter case, followed by one or more URL characters.
     * A space or any character outside the class ends the link.
     */
    static final Pattern convURLLinkPtn = Pattern.compile("(http://|https://){1}[\\w\\.\\-/:,\\#\\?\\=\\&\\;\\%\\~\\+]+", Pattern.CASE_INSENSITIVE);

    public static JTextPane getHTMLEditor(String text) {
		JTextPane jTextPane = new JTextPane();

		if (StringUtil.isExist(text)) {
			// Trims the text, appends one newline and removes carriage returns, so CRLF line ends
			// become plain newlines.
			text = text.trim() + "\n";
			text = StringUtil.replace(text, "\r", "");
		}
		
		jTextPane.setEditable(false);
		jTextPane.setFont(CAMConst.defaultFont13);
		jTextPane.setBackground(SystemColor.control);

		jTextPane.addMouseListener(new MouseAdapter() {
		    public void mouseClicked(MouseEvent e) {
		    	if (SwingUtilities.isLeftMouseButton(e)) {
		    		String url = getUrl(e);
		    		if (url != null) {
			    		UIUtils.openBrowser(url);
		    		}
		    	}
		    }
		});

		jTextPane.addMouseMotionListener(new MouseMotionAdapter() {
		    public void mouseMoved(MouseEvent e) {
		    	JTextPane textPane = (JTextPane) e.getSource();
		    	if (getUrl(e) != null) {
		    		textPane.setCursor(CAMConst.HAND_CURSOR);
		    	} else {
		    		textPane.setCursor(CAMConst.DEFAULT_CURSOR);
		    	}
		    }
		});

    	Document document = jTextPane.getDocument();
    	
    	// URLを区切り文字で囲んで分割する
    	Matcher objMch = convURLLinkPtn.matcher(text);
    	text = objMch.replaceAll("\0@$0\0");

    	String[] ss = text.split("\0");

    	for (int i = 0; i < ss.length; i++) {
    		
    		try {
                SimpleAttributeSet attr = new SimpleAttributeSet();
                
                // Link segments drop the '@' marker and carry the URL in an href attribute, which
                // getUrl reads back.
                if (ss[i].startsWith("@")) {
                    StyleConstants.setForeground(attr, Color.blue);
                    StyleConstants.setUnderline(attr, true);
                    attr.addAttribute("href", ss[i].substring(1));
                    document.insertString(document.getLength(), ss[i].substring(1), attr);
                } else if (ss[i].startsWith("#")) {
                	try {
						JLabel label = new JLabel(new ImageIcon(new URL(ss[i].substring(1))));
						jTextPane.insertComponent(label);
					} catch (MalformedURLException e1) {
						document.insertString(document.getLength(), ss[i], attr);
					}
                } else {
					document.insertString(document.getLength(), ss[i], attr);
                }
				
			} catch (BadLocationException e) {
			}
    	}
    	// Sizes the pane to the inserted text before it is returned to the dialog.
    	ComponentUtil.resizeComponentFromText(jTextPane);

		return jTextPane;
	}

	private static String getUrl(MouseEvent e) {
    	JTextPane jTextPane = (JTextPane) e.getSource();
        // Maps the mouse point to a document offset and returns the href of the character run
        // there, or null over ordinary text.
        int pos = jTextPane.viewToModel(e.getPoint());
        DefaultStyledDocument dsd = (DefaultStyledDocument) jTextPane.getDocument();
        Element e2 = dsd.getCharacterElement(pos);
        return (String) e2.getAttributes().getAttribute("href");
	}
}
