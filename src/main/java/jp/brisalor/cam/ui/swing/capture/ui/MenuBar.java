/*
 * Builds the menu bar for the capture painting window. A File menu saves the current CamPaint
 * image as PNG or sends its image file to the desktop print service, and an Edit menu copies the
 * image to the system clipboard and passes undo and redo on to the painter. Save, print and copy
 * read CamPaint.i each time they fire. Save and copy share a premium check that only applies once
 * the image has been painted on. Save and print failures print a stack trace and then show an
 * error dialog.
 */
package jp.brisalor.cam.ui.swing.capture.ui;

import app.swing.util.ImageUtil;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.capture.CamPaint;
import jp.brisalor.cam.ui.swing.common.ImageSelection;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.util.RuntimeUtil;

import org.jdesktop.jdic.desktop.Desktop;

public class MenuBar extends JMenuBar{
	/**
	 * Captured once, so CamPaint.i must already be set when the menu bar is built; undo and redo
	 * use this instance.
	 */
	CamPaint paint = CamPaint.i;
	
	JMenu fileMenu = new JMenu();
	JMenuItem openMenuItem = new JMenuItem();
	JMenuItem printPreviewMenuItem = new JMenuItem();
	JMenuItem recentMenuItem = new JMenuItem();
	
	JMenu editMenu = new JMenu();
	JMenuItem undoMenuItem = new JMenuItem();
	JMenuItem repeatMenuItem = new JMenuItem();
	JMenuItem Cut = new JMenuItem();
	JMenuItem copy = new JMenuItem();
	JMenuItem Paste = new JMenuItem();
	
	JMenuItem save = new JMenuItem();
	
	public MenuBar() {
		fileMenu.setText("File");
		add(fileMenu);
		
		save.setText("保存");
		save.setToolTipText("名前を付けて保存します。");
		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// A capture that has been painted on needs the premium check before saving; if the
				// check fails, nothing is written.
				if(CamPaint.i.useTool) {
					if(!RuntimeUtil.isAvailablePremiumFunc(CAMConst.commonFrame, "※キャプチャ画像にペイントをする場合はプレミアムエディションが必要です。\nフリー版はペイント無しで添付お願いします。")) {
						return;
					}
				}
				
				String dir = "";
				// Without a Main instance, dir stays empty and no workspace folder is given to the
				// chooser; otherwise the chooser starts in the workspace's temp subfolder.
				if (Main.getInstance() != null) {
					dir = Main.getInstance().getWorkSpacePath() + File.separator + "temp";
				}

				JFileChooser chooser = new JFileChooser(dir);
				// Preselects a file name, so accepting the dialog unchanged writes capture.png in
				// the starting folder.
				chooser.setSelectedFile(new File("capture.png"));
				int returnVal = chooser.showSaveDialog(CamPaint.i);
				try {
					// Cancelling or closing the dialog gives a value other than APPROVE_OPTION, so
					// nothing is written and no message appears.
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File file = chooser.getSelectedFile();
						// This always writes PNG data, whatever extension the user types.
						ImageUtil.writePng(CamPaint.i.getImage(), file.getAbsolutePath(), false);
						MsgDialog.showInfoMessage(CAMConst.commonFrame, "保存が完了しました。");
					}
				} catch (Exception ex) {
					// Any exception raised while writing the image or showing the success message
					// reaches this block, and the user sees the save-failed dialog.
					ex.printStackTrace();
					JOptionPane.showMessageDialog(CamPaint.i, "保存に失敗しました。", "保存", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		fileMenu.add(save);
		
		printPreviewMenuItem.setText("Print");
		printPreviewMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {
					// Prints the file that CamPaint supplies, not the in-memory image, and skips
					// the premium check that save and copy apply.
					Desktop.print(CamPaint.i.getImageFile());
				} catch (Exception e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(CamPaint.i, "印刷に失敗しました。", "印刷", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		fileMenu.add(printPreviewMenuItem);
		
		editMenu.setText("Edit");
		add(editMenu);
		
		copy.setText("ｸﾘｯﾌﾟﾎﾞｰﾄﾞﾍｺﾋﾟｰ");
		copy.setMnemonic('C');
		// Ctrl+C triggers the copy even when the menu is closed.
		copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,InputEvent.CTRL_MASK));
		copy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Copying follows the same premium gating as saving.
				if(CamPaint.i.useTool) {
					if(!RuntimeUtil.isAvailablePremiumFunc(CAMConst.commonFrame, "※キャプチャ画像にペイントをする場合はプレミアムエディションが必要です。\nフリー版はペイント無しで添付お願いします。")) {
						return;
					}
				}
				
				ImageSelection is = new ImageSelection(CamPaint.i.getImage());
				// The selection acts as both the clipboard contents and the owner.
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(is, is);
				PopupView.showAutoDispose(null, "クリップボードへコピーしました", 0, 0, 300, 3, 13, Color.WHITE);
			}
		});
		editMenu.add(copy);
		
		undoMenuItem.setText("Undo");
		undoMenuItem.setMnemonic('Z');
		undoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,InputEvent.CTRL_MASK));
		undoMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Undo and redo hand the event to the painter captured at construction.
				paint.UndoAction(evt);
			}
		});
		editMenu.add(undoMenuItem);
		
		repeatMenuItem.setText("Redo");
		repeatMenuItem.setMnemonic('Y');
		// This item performs redo despite its field name, bound to Ctrl+Y next to undo's Ctrl+Z.
		repeatMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,InputEvent.CTRL_MASK));
		repeatMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				paint.RedoAction(evt);
			}
		});
		editMenu.add(repeatMenuItem);
	}
}
