/*
 * Shows a captured screen region and offers what to do with it: attach it to an outgoing message,
 * pin it to a sticky note (Fusen), save a copy, put it on the clipboard, or print it. A
 * CaptureFrame builds the dialog, passes itself in through setFrame, and later calls addCapImage,
 * addCapCopy or addCapFusen with the cropped image. Each of those first writes the image as a JPEG
 * to captureFile. The save, print, attach and note actions work from that file, while the
 * clipboard copy uses the in-memory captureImage. finish() ends the session: it restores the main
 * window if needed, disposes the dialog, cleans up the frame and forces a GC.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.swing.util.ImageUtil;
import app.swing.util.TextPaneUtil;
import app.util.IOUtil;
import app.util.RuntimeUtils;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ui.swing.Fusen;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.actions.edit.Capture;
import jp.brisalor.cam.ui.swing.common.ImageSelection;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

import org.jdesktop.jdic.desktop.Desktop;

/**
 * スクリーンショットダイアログ
 * <br>
 */
public class CaptureDialog extends CommonDialog {

	/**
	 * Refers to this instance so listeners can reach it; finish() skips hiding and disposing once
	 * the re-capture button has set it to null.
	 */
	private CaptureDialog dialog = null;//　転送用　変数

	/**
	 * Selection frame given by setFrame. addCapImage and finish clean it and drop it, and while it
	 * is set the view pane's mouse listener raises it.
	 */
	private CaptureFrame frame = null;//倉庫
	private JPanel mainPanel = null;
	private JPanel southPanel = null;
	private JButton reCaptureBtn = null;
	private JButton addCaptureBtn = null;
	private JButton saveBtn = null;
	private JButton canBtn = null;
	private JButton copyBtn = null;
	private JButton printBtn = null;
	/**
	 * The name is computed once, when the dialog is built, so every action of this dialog reads
	 * and writes the same temp JPEG.
	 */
	private File captureFile = new File(getCaptureFileName());
	private java.awt.image.BufferedImage captureImage = null;
	private JTextPane captureVirePane = null;
	private JScrollPane captureScrollPane = null;
	private JButton createFusenButton = null;

	static {
		// Runs once when the class loads; if switching to the system look and feel fails, the
		// error is printed and the default look stays.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 *  コンストラクタ
	 */
	public CaptureDialog() {
		// Uses the shared frame from JOptionPane.getRootFrame() as owner, so no application window
		// has to be passed in.
		super(javax.swing.JOptionPane.getRootFrame(), false);
		dialog = this;
	}

	public void initialize() {
		super.initialize();
		// Starts as a small box holding only the instructions; addCapImage later resizes it around
		// the capture.
		this.setSize(220, 150);
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				finish();
			}
		});
		this.centerPanel.add(getMainPanel());
		this.notDisplayNorthPanel();
		//スクリーンの右上に表示する
		java.awt.Rectangle sc = getGraphicsConfiguration().getBounds();
		// Right-aligns the box on this screen: for screen bounds at x 0 with width 1920, x is 1920
		// - 220 = 1700, and y 0 puts it at the top.
		int x = sc.x + sc.width - this.getSize().width;
		this.setLocation(x, 0);

		//Escape で 終了するための設定
		String ESC_ACTION_KEY = "ESC_ACTION_KEY";
		this.getRootPane().getActionMap().put(ESC_ACTION_KEY, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				finish();
			}
		});
		// Keeps the instruction box above the full-screen selection frame; addCapImage turns this
		// off once a capture is shown.
		if(RuntimeUtils.isJava15Above()) {
			dialog.setAlwaysOnTop(true);
		}
	}

	protected String helpURL() {
		return "http://capture-help.example/entry-27.html ";
	}

	/**
	 * This method initializes jPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.setSize(new Dimension(289, 111));
			mainPanel.setBackground(java.awt.SystemColor.textInactiveText);
			mainPanel.add(getCaptureScrollPane(), java.awt.BorderLayout.CENTER);
		}
		return mainPanel;
	}

	/**
	 * 画像の追加
	 * @param captureImage
	 */
	public void addCapImage(java.awt.image.BufferedImage captureImage) {
		// Kept so the clipboard button can copy the pixels later; finish() drops it.
		this.captureImage = captureImage;
		try {

			// The selection frame is cleaned and dropped because the screenshot is done; frame
			// must already be set, as CaptureFrame.createDialog does through setFrame.
			frame.clean();
			frame = null;

			// The preview and the save, print, attach and note actions all read this file, so it
			// is written before any of them is offered.
			ImageUtil.writeJpeg(this.captureImage, captureFile.getAbsolutePath());

			// Each button is inserted at index 0, so the last one added ends up first: the row
			// reads attach, note, save, copy, print, then the cancel button and help label from
			// getSouthPanel.
			southPanel.add(getPrintBtn(), 0);
			southPanel.add(getCopyBtn(), 0);
			southPanel.add(getSaveBtn(), 0);
			southPanel.add(getCreateFusenButton(), 0);
			southPanel.add(getAddCaptureBtn(), 0);

			// The preview is HTML whose image tag comes from ImageRegistry for captureFile, so it
			// shows the JPEG as written to disk rather than the in-memory image.
			String text
				= new StringBuffer()
					.append("<br><br><table border='3' width='100%' height='600'><tr><td align='center' valign='middle'>")
					.append(ImageRegistry.getImageTag(captureFile))
					.append("</td></tr></table>")
					.toString();
			int width = this.captureImage.getWidth();
			int heigh = this.captureImage.getHeight();

			captureVirePane.setText(text);

			dialog.setTitle(
				new StringBuffer()
					.append("キャプチャの確認  幅")
					.append(width)
					.append(" × 高")
					.append(heigh)
					.append(" ピクセル")
					.toString()
			);
			// Grows the view to fit the capture with a margin, but never below 600 by 500: an 800
			// by 300 capture gives 850 by 500, and a 100 by 100 one gives 600 by 500.
			Dimension resize =
				new Dimension(
					Math.max(600, width + 50),
					Math.max(500, heigh + 80));
			captureVirePane.setPreferredSize(resize);
			// pack() resizes the dialog to the new preferred size; the dialog is then centred on
			// the screen.
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			if(RuntimeUtils.isJava15Above()) {
				dialog.setAlwaysOnTop(false);
			}
		} catch (Exception e) {
			// Any failure in writing the file or building the preview is reported in one critical
			// message box.
			MsgDialog.showCriticalMsg("キャプチャに失敗しました。", e);
		}
	}

	/**
	 * 画像を付箋にはる
	 * @param captureImage
	 */
	public void addCapFusen(java.awt.image.BufferedImage captureImage) {
		try {
			// Writes the file first because createFusen attaches captureFile; in this mode the
			// dialog is hidden and disposed without ever showing a preview.
			ImageUtil.writeJpeg(captureImage, captureFile.getAbsolutePath());
			this.setVisible(false);
			createFusen();
			dispose();
		} catch (Exception e) {
			MsgDialog.showCriticalMsg("キャプチャに失敗しました。", e);
			// On failure the method returns here, so the forced GC below runs only after success.
			return;
		}
		RuntimeUtils.doForceGC();
	}

	/**
	 * 画像をコピーする
	 * @param captureImage
	 */
	public void addCapCopy(java.awt.image.BufferedImage captureImage) {
		try {
			// The JPEG is still written, but the clipboard receives the in-memory image wrapped in
			// ImageSelection, which is passed both as contents and as owner.
			ImageUtil.writeJpeg(captureImage, captureFile.getAbsolutePath());
			//ClipBoard
			java.awt.datatransfer.Clipboard clip = null;
			ImageSelection is = new ImageSelection(captureImage);
			clip = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
			clip.setContents(is, is);
			this.setVisible(false);
			PopupView.showAutoDispose("クリップボードへコピーしました。");
			dispose();
		} catch (Exception e) {
			MsgDialog.showCriticalMsg("キャプチャに失敗しました。", e);
			return;
		}
		RuntimeUtils.doForceGC();
	}

	protected JPanel getSouthPanel() {
		// Starts with only the cancel button and the help label; addCapImage inserts the action
		// buttons ahead of them.
		if (southPanel == null) {
			southPanel = new JPanel();
			southPanel.setLayout(new java.awt.FlowLayout());
			southPanel.add(getCanBtn(), null);
			southPanel.add(getHelpLabel(), null);
		}
		return southPanel;
	}
	/**
	 * やり直しボタン
	 * @return
	 */
	protected JButton getReCaptureBtn() {
		if (reCaptureBtn == null) {
			reCaptureBtn = new JButton();
			reCaptureBtn.setText("やり直し");
			reCaptureBtn.setToolTipText("キャプチャをやり直します。");
			reCaptureBtn.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Hides the main window, throws this dialog away, and starts a new CreateFrame
					// to select again. dialog is nulled so a later finish() will not touch it.
					Main m = Main.getInstance();
					m.setVisible(false);
					dialog.setVisible(false);
					dialog.dispose();
					dialog = null;
					new CreateFrame().start();
				}
			});
		}
		return reCaptureBtn;
	}
	/**
	 * 送信用に添付する
	 * @return
	 */
	private JButton getAddCaptureBtn() {
		if (addCaptureBtn == null) {
			addCaptureBtn = new JButton();
			addCaptureBtn.setText("添付");
			addCaptureBtn.setToolTipText("送信用にファイルを添付します。");
			addCaptureBtn.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Hands captureFile to the main window's input panel as an attachment. If a
					// browser panel is selected, it switches to the messenger pane. The finally
					// block closes the dialog even if this fails.
					try {
						Main m = Main.getInstance();
						Main.active();
						m.getInputPanel().setAttachedFile(captureFile);
						if (UIUtils.selectedBrowserPanel()) {
							UIUtils.selectPane("メッセンジャー");
						}
					} finally {
						finish();
					}
				}
			});
		}
		return addCaptureBtn;
	}
	/**
	 * 名前をつけて保存
	 * @return
	 */
	private JButton getSaveBtn() {
		if (saveBtn == null) {
			saveBtn = new JButton();
			saveBtn.setText("名前を付けて保存");
			saveBtn.setToolTipText("名前を付けて保存します。");
			saveBtn.setMnemonic(0);
			saveBtn.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {

					// Suggests the workspace's temp folder when a main window exists; otherwise an
					// empty path is passed to the chooser.
					String dir = "";
					if (Main.getInstance() != null) {
						dir =
							new StringBuffer()
								.append(Main.getInstance().getWorkSpacePath())
								.append(File.separator)
								.append("temp")
								.toString();
					}
					JFileChooser chooser = new JFileChooser(dir);
					chooser.setSelectedFile(new File("capture.jpg"));

					int returnVal = chooser.showSaveDialog(dialog);
					try {
						if (returnVal == JFileChooser.APPROVE_OPTION) {
							File jpgFile = chooser.getSelectedFile();
							// Copies the bytes of the JPEG already written, so the saved file
							// matches the preview. Errors are shown to the user.
							byte[] data = IOUtil.readFileByte(captureFile.getAbsolutePath());
							IOUtil.writeFileByte(jpgFile.getAbsolutePath(), data);
							MsgDialog.showInfoMessage("保存が完了しました。");
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						MsgDialog.showCriticalMsg("保存に失敗しました。", ex);
					}

				}
			});
		}
		return saveBtn;
	}
	/**
	 * 取り消しボタン
	 * @return
	 */
	private JButton getCanBtn() {
		if (canBtn == null) {
			canBtn = new JButton();
			canBtn.setText("ｷｬﾝｾﾙ");
			canBtn.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					finish();
				}
			});
		}
		return canBtn;
	}
	/**
	 * コピーボタン
	 * @return
	 */
	private JButton getCopyBtn() {
		if (copyBtn == null) {
			copyBtn = new JButton();
			copyBtn.setText("ｸﾘｯﾌﾟﾎﾞｰﾄﾞへｺﾋﾟｰ");
			copyBtn.setToolTipText("クリップボードへコピーします。");
			copyBtn.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Copies whatever captureImage holds now, which is the image set by
					// addCapImage; the popup closes itself.
					ImageSelection is = new ImageSelection(captureImage);
					java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(is, is);
					PopupView.showAutoDispose(null, "クリップボードへコピーしました。<br>※このウィンドウは自動的に消えます。", 0, 0, 300, 3, 13, java.awt.Color.WHITE);
				}
			});
		}
		return copyBtn;
	}


	public void setFrame(CaptureFrame frame) {
		this.frame = frame;
	}

	private void finish() {
		// Called from the window close, the cancel button and the attach button. It brings back
		// the main window only if Capture.isBeforeVisible says the window was visible before
		// capturing.
		Main m = Main.getInstance();
		if (Capture.isBeforeVisible)
			m.setVisible(true);
		// dialog is null after a re-capture, and in that case the dispose here is skipped.
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.dispose();
			captureImage = null;
		}
		// Cleans the selection frame if it is still held, as when the dialog is closed before any
		// area is chosen.
		if (frame != null) {
			frame.clean();
			frame = null;
		}
		RuntimeUtils.doForceGC();
	}

	public static String getCaptureFileName() {
		// Builds the temp path from AttachedFile.getImageTempDir() and a fresh name from
		// getCaptureName.
		return new StringBuffer().append(AttachedFile.getImageTempDir()).append(File.separator).append(getCaptureName()).toString();
	}

	public static String getCaptureName() {
		// Subtracting the clock from a constant makes later names smaller. Two calls 1000 ms apart
		// give numbers that differ by 1000, with the later one lower, so while the digit count
		// stays the same an ascending name sort lists the newest capture first.
		return new StringBuffer().append("cap_").append(10000000000000L - System.currentTimeMillis()).append(".jpg").toString();
	}

	/**
	 * 印刷
	 * @return
	 */
	private JButton getPrintBtn() {
		if (printBtn == null) {
			printBtn = new JButton();
			printBtn.setText("印刷");
			printBtn.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					try {

						// Sends the JPEG file to the desktop's print handler through JDIC;
						// failures are printed and shown in a message box.
						Desktop.print(captureFile);

					} catch (Exception ex) {
						ex.printStackTrace();
						MsgDialog.showCriticalMsg("印刷に失敗しました。", ex);
					}
				}
			});
		}
		return printBtn;
	}

	private JEditorPane getCaptureVirePane() {
		if (captureVirePane == null) {
			captureVirePane = new JTextPane();
			captureVirePane.setEditorKit(new HTMLEditorKit());
			captureVirePane.setDocument(TextPaneUtil.getHTMLDocument(CAMConst.defaultFontName, 13));
			// Instructions shown before anything is captured; addCapImage replaces this text with
			// the preview.
			captureVirePane.setText(
				"<table width='100%'><tr><td align='center'><font size='3' color='#FFFF00'><b>バックに表示されている<br>画面イメージから、<br>キャプチャする範囲を<br>マウスで選択してください。</b></font></td></tr></table>");
			captureVirePane.setBackground(CAMConst.desktopColor);
			captureVirePane.setEditable(false);
			// While the frame is set, moving the mouse into this pane raises the selection frame
			// above the dialog, so the drag stays on the screenshot.
			captureVirePane.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					if (CaptureDialog.this.frame != null) {
						CaptureDialog.this.frame.toFront();
					}
				}
			});
		}
		return captureVirePane;
	}
	/**
	 * This method initializes captureScrollPane
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getCaptureScrollPane() {
		if (captureScrollPane == null) {
			captureScrollPane = new JScrollPane();
			captureScrollPane.setViewportView(getCaptureVirePane());
		}
		return captureScrollPane;
	}



	/**
	 * This method initializes createFusenButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getCreateFusenButton() {
		if (createFusenButton == null) {
			createFusenButton = new JButton();
			createFusenButton.setText("付箋に貼り付け");
			createFusenButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {

					// Does nothing if RuntimeUtil.confirmAndShowInfoJava15Above returns false.
					if (!RuntimeUtil.confirmAndShowInfoJava15Above()) {
						return;
					}
					createFusen();
				}
			});
		}
		return createFusenButton;
	}

	/**
	 *  付箋を作成する
	 */
	private void createFusen() {
		//付箋を出す
		Message message = new Message();
		// The note carries a single newline as its text and the capture file as its attachment,
		// and it opens at the position of CAMConst.commonFrame.
		message.setMessage("\n");
		message.addAttachment(captureFile);
		java.awt.Point p = CAMConst.commonFrame.getLocation();
		Fusen.show(message, (int) p.getX(), (int) p.getY(), false);
	}
}
