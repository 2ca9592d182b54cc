/*
 * Lists the files attached to the message being composed and lets the user add, remove, open,
 * encrypt or convert them. Every attachment is shown as one row of a read-only table. Adding,
 * dragging, deleting, encrypting and PDF conversion all change the message's attachment list and
 * the table together, so table row i always stands for attachment i. After each change the
 * handlers call back into the owning InputPanel to refresh its attachment button and dialog. The
 * content pane is built lazily, and the table model is filled only after the table exists.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.swing.component.DropDragListener;
import app.swing.util.ComponentUtil;
import app.swing.util.TableUtil;
import app.util.EncryptUtil;
import app.util.IOUtil;
import app.util.OfficeUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ipmsg.AttachedXXX;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ui.swing.InputPanel;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.dialog.AbstractDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.CAMUtil;
import jp.brisalor.cam.util.RuntimeUtil;

public class SendAttachedFileDialog extends AbstractDialog {


	static final int FILE_ADD   = 1;
	static final int FILE_OPEN   = 2;
	static final int FILE_DEL   = 3;

	private JPanel jContentPane = null;

	/**
	 * Replaced by the InputPanel's own message when one is given, so changes made here are made
	 * directly to the message being composed.
	 */
	private Message message = new Message();

	private JPanel jPanel = null;  

	private JButton addBtn = null;

	private JButton delBtn = null;

	private JButton openBtn = null;

	private JScrollPane jScrollPane = null;

	private InputPanel inputPanel = null;

	private JButton closeBtn = null;

	private JTable jTable = null;

	private JButton encriptButton = null;

	private JButton cnvPDFToImgButton = null;

	public SendAttachedFileDialog(InputPanel inputPanel) {
		super(Application.getMainWindow(), "\u6dfb\u4ed8\u30d5\u30a1\u30a4\u30eb\u78ba\u8a8d", true);
		this.inputPanel = inputPanel;
		if (inputPanel != null) {
			message = inputPanel.message;
		}
		initialize();
	}

	private void initialize() {

		this.setSize(600, 250);
		this.setContentPane(getJContentPane());
		if ((Main) Application.getMainWindow() != null) {
			this.setLocationRelativeTo(((Main) Application.getMainWindow()).messengerPanel);
		}
		// Whenever the dialog loses activation, the InputPanel's attachment button is enabled
		// again and keyboard focus goes back to the main window's text pane.
		addWindowListener(new WindowAdapter() {
			
			public void windowDeactivated(WindowEvent e) {
				if (inputPanel.attachedFileBotton != null) {
					inputPanel.attachedFileBotton.setEnabled(true);
				}
				Main.getInstance().getInputPanel().getJTextPane().requestFocusInWindow();
			}
		});
		// Must run after setContentPane, because getJContentPane is what creates jTable through
		// getJScrollPane. The dialog and the table both take dropped files.
		makeTbale();
		setDropListener(this);
		setDropListener(jTable);

	}

	/**
	 * Installs a fresh model whose cells can never be edited, then adds one row per attachment in
	 * list order, which sets up the row-to-attachment index match. Column 0 holds the absolute
	 * path and is capped at 30 pixels. The name and folder columns have minimum widths so they
	 * stay readable.
	 */
	private void makeTbale() {
		Vector vec = new Vector();
		vec.add("");
		vec.add("\u30d5\u30a1\u30a4\u30eb\u540d");
		vec.add("\u30b5\u30a4\u30ba(KB)");
		vec.add("\u30d5\u30a9\u30eb\u30c0");

		DefaultTableModel model = new DefaultTableModel(vec, 0) {

			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		this.jTable.setModel(model);

		for (Iterator iterator = message.getAttachments().iterator(); iterator.hasNext();) {
			AttachedFile element = (AttachedFile) iterator.next();
			addRow(element.getFile());
		}
		
		
		TableColumn col = jTable.getColumnModel().getColumn(0);
		col.setMaxWidth(30);
		
		col = jTable.getColumnModel().getColumn(1);
		col.setMinWidth(120);
		col.setResizable(true);
			
		col = jTable.getColumnModel().getColumn(2);
		col.setMaxWidth(100);
		
		col = jTable.getColumnModel().getColumn(3);
		col.setMinWidth(180);
		col.setResizable(true);

		
	}

	/**
	 * Row layout is absolute path, name, size formatted by CAMUtil.formatSizeKB, and parent
	 * folder. A file with no parent gets an empty folder cell, so the row never holds null.
	 */
	private void addRow(File file) {
		Vector vec = new Vector();
		vec.add(file.getAbsolutePath());
		vec.add(file.getName());
		vec.add(CAMUtil.formatSizeKB(IOUtil.getFileSize(file)));
		vec.add(file.getParentFile() != null ? file.getParentFile().getAbsolutePath() : "");
		((DefaultTableModel) jTable.getModel()).addRow(vec);
	}

	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJScrollPane(), BorderLayout.CENTER);
			jContentPane.add(getJPanel(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			jScrollPane.setPreferredSize(new Dimension(500, 200));
			jScrollPane.setViewportView(getJTable());
		}
		return jScrollPane;
	}

	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel();
			jPanel.add(getOpenBtn(), null);
			jPanel.add(getAddBtn(), null);
			jPanel.add(getDelBtn(), null);
			// The encrypt button is left out when the message's runtime class name ends in
			// "DocShareMessage". The PDF button appears only if PDF support is available and some
			// attachment name ends in ".pdf" (the test is case-sensitive).
			if (message.getClass().getName().endsWith("DocShareMessage") == false) {
				jPanel.add(getEncriptButton(), null);
			}
			if (OfficeUtil.isAvailablePDF() && hasPDF()) {
				jPanel.add(getCnvPDFToImgButton(), null);
			}
			jPanel.add(getCloseBtn(), null);
			jPanel.add(getHelpLabel(), null);
		}
		return jPanel;
	}

	
	
	/**
	 * Scans the attachment names and stops at the first one ending in ".pdf". It returns false
	 * when there are no attachments.
	 */
	private boolean hasPDF() {
		
		for (Iterator iter = message.getAttachments().iterator(); iter.hasNext();) {
			AttachedFile element = (AttachedFile) iter.next();
			if (element.name.endsWith(".pdf")) {
				return true;
			}
		}
		return false;
	}
	
	
	protected String helpURL() {
		return "http://docs.example/blog-entry-17.html";
	}

	/**
	 * This method initializes addBtn
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getAddBtn() {
		if (addBtn == null) {
			addBtn = new JButton();
			ComponentUtil.setButtonInputMap(addBtn, "\u8ffd\u52a0\u3067\u6dfb\u4ed8", 'A', new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// The chooser opens in the folder of the most recently added attachment. When
					// there are none, the directory argument is null, which gives JFileChooser's
					// default directory.
					AttachedFile file = message.getAttachments().size() == 0 ? null : (AttachedFile) message.getAttachments().get(message.getAttachments().size() - 1);
					JFileChooser chooser = new JFileChooser(file == null ? null : new File(file.getLocalPath()).getParentFile());
					chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					chooser.setMultiSelectionEnabled(true);
					int returnVal = chooser.showOpenDialog(jContentPane);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File[] selectedFile = chooser.getSelectedFiles();
						for (int i = 0; i < selectedFile.length; i++) {
							// Each chosen file or folder is appended to the message and to the
							// table in the same order, keeping the index match.
							message.addAttachment(selectedFile[i]);
							addRow(selectedFile[i]);
						}
						inputPanel.showAttachedButton();
						inputPanel.showAttachedDialog();
					}
				}
			});
		}
		return addBtn;
	}

	/**
	 * This method initializes delBtn	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getDelBtn() {
		if (delBtn == null) {
			delBtn = new JButton();
			ComponentUtil.setButtonInputMap(delBtn, "\u53d6\u6d88", 'D', new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// JTable returns the selected rows in ascending order. With no selection, row
					// 0 is removed. With an empty table, nothing happens.
					int[] index = jTable.getSelectedRows();
					int i = index.length - 1;
					if (index.length == 0) {
						if (jTable.getRowCount() == 0) {
							return;
						}
						index = new int[] {0};
						i = 0;
					}
					// Deleting from the highest index down keeps the lower indices valid. For
					// example, with rows {1,3} selected, 3 is removed first and row 1 stays row 1.
					// The message list and the model lose the same index on each pass.
					for (; i >= 0; i--) {
						int ind = index[i];
						message.deleteAttachment(ind);
						((DefaultTableModel) jTable.getModel()).removeRow(ind);
					}
					if (message.hasAttachment()) {
						inputPanel.showAttachedDialog();
						inputPanel.showAttachedButton();
					} else {
						// Once no attachments are left, the attachment dialog is removed and the
						// button is taken out of bottomPanel. The panel is repainted, and the
						// button from getAttachedFileBotton is added back later on the event
						// thread.
						inputPanel.removeAttachedDialog();
						inputPanel.bottomPanel.remove(inputPanel.attachedFileBotton);
						inputPanel.bottomPanel.repaint();
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								inputPanel.bottomPanel.add(inputPanel.getAttachedFileBotton());
							}
						});
					}
				}
			});

		}
		return delBtn;
	}

	/**
	 * This method initializes openBtn	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getOpenBtn() {
		if (openBtn == null) {
			openBtn = new JButton();
			ComponentUtil.setButtonInputMap(openBtn, "\u958b\u304f", 'O', new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					UIUtils.openSelectedFiles(jTable, message);
				}
			});
		}
		return openBtn;
	}

	private void setDropListener(Component c) {
		new DropDragListener(c) {

			public void processingDrag(File[] files, DropTargetDropEvent e) {
				// Dropped items are stored in the message by absolute path string rather than as
				// File objects, and each one is appended as a row.
				if (files.length == 0)
					return;
				for (int i = 0; i < files.length; i++) {
					message.addAttachment(files[i].getAbsolutePath());
					addRow(files[i]);
				}
				inputPanel.showAttachedDialog();
				inputPanel.showAttachedButton();

			}
		};
	}

	/**
	 * This method initializes closeBtn	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCloseBtn() {
		if (closeBtn == null) {
			closeBtn = new JButton();
			closeBtn.setText("\u9589\u3058\u308b(Esc)");
			closeBtn.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					setVisible(false);
					inputPanel.showAttachedButton();
				}
			});
		}
		return closeBtn;
	}

	/**
	 * This method initializes jTable	
	 * 	
	 * @return javax.swing.JTable	
	 */
	private JTable getJTable() {
		if (jTable == null) {
			jTable = new JTable();
			jTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			jTable.setPreferredSize(new java.awt.Dimension(500, 300));
			jTable.setDefaultRenderer(Object.class, new AttachedFileRenderer());
			jTable.setRowHeight(20);
			// When the table gains focus, the first row is selected, so the open and delete
			// actions have a target at once.
			jTable.addFocusListener(new java.awt.event.FocusListener() {
				public void focusLost(java.awt.event.FocusEvent e) {
				}
				public void focusGained(java.awt.event.FocusEvent e) {
					if (jTable.getRowCount() > 0) {
						jTable.getSelectionModel().setSelectionInterval(0, 0);
					}
				}
			});
			ActionMap am = jTable.getActionMap();
			// Replacing the table's selectPreviousColumnCell action with an empty one makes that
			// key binding do nothing inside the table.
			am.put("selectPreviousColumnCell", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {

							}
			});
			// The table's selectNextColumnCell action now moves focus out to the open button and
			// clears the row selection instead of stepping between cells.
			am.put("selectNextColumnCell", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					openBtn.requestFocus();
					ListSelectionModel smodel = jTable.getSelectionModel();
					smodel.clearSelection();
				}
			});
		}
		return jTable;
	}

	/**
	 * This method initializes encriptButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	
	
	private JButton getEncriptButton() {
		if (encriptButton == null) {
			encriptButton = new JButton();
			encriptButton.setText("\u5168\u3066\u6697\u53f7\u5316");
			encriptButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The checks run in order: premium function, no file already encrypted, an
					// environment that supports encryption, and isFileOnly. Each one stops the
					// action, and every check after the first shows a message first.
					if (RuntimeUtil.isAvailablePremiumFunc() == false) {
						return ;
					}

					if (message.hasEncriptFile()) {
						MsgDialog.showInfoMessage(encriptButton, "\u6697\u53f7\u5316\u30d5\u30a1\u30a4\u30eb\u3092\u542b\u3093\u3067\u3044\u308b\u5834\u5408\u306f\u5b9f\u884c\u3067\u304d\u307e\u305b\u3093");
						return ;
					}
					
					if (RuntimeUtil.isEncryptopt() == false) {
						MsgDialog.showInfoMessage(encriptButton, "\u6697\u53f7\u5316\u975e\u5bfe\u5fdc\u306e\u74b0\u5883\u3067\u306f\u5b9f\u884c\u3067\u304d\u307e\u305b\u3093\u3002");
						return ;
					}
					if (message.isFileOnly() == false) {
						MsgDialog.showInfoMessage(encriptButton, "\u30d5\u30a9\u30eb\u30c0\u306f\u6697\u53f7\u5316\u3067\u304d\u307e\u305b\u3093");
						return ;
					}

					// The table is emptied first and then rebuilt from getFile() after each
					// attachment is encrypted, so the rows show each attachment as encriptFile
					// leaves it.
					TableUtil.getTableModel(jTable).setRowCount(0);

					// One key is generated for the whole message. It is stored under
					// "PARAM_ONETIME_KEY" and also set on every attachment, so all files share it.
					String key = EncryptUtil.generateKey();
					message.addGeneralPurposes("PARAM_ONETIME_KEY", key);

					for (Iterator iterator = message.getAttachments().iterator(); iterator.hasNext();) {
						AttachedFile atta = (AttachedFile) iterator.next();
						atta.setSecretKey(key);
						AttachedXXX.encriptFile(atta);
						addRow(atta.getFile());
					}

									}
			});

		}
		return encriptButton;
	}

	/**
	 * This method initializes cnvPDFToImgButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	
	
	private JButton getCnvPDFToImgButton() {
		if (cnvPDFToImgButton == null) {
			cnvPDFToImgButton = new JButton();
			cnvPDFToImgButton.setText("PDF\u30a4\u30e1\u30fc\u30b8\u5909\u63db");
			cnvPDFToImgButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					// The processing popup stays up while conversion runs on a new thread. The
					// popup is disposed before the results are applied.
					final PopupView view = PopupView.processing(jContentPane, "\u5909\u63db");
					(new Thread() {
						public void run() {
							final ArrayList addFiles = new ArrayList();
							for (Iterator iter = message.getAttachments().iterator(); iter.hasNext();) {
								AttachedFile element = (AttachedFile) iter.next();
								if (element.name.endsWith(".pdf")) {
									try {
										// An IOException for one PDF shows a critical message and
										// moves on to the next attachment. Images already
										// collected are still added.
										ArrayList selectedFile = OfficeUtil.convertPDFtoJPEG(element.localPath, 99);
										addFiles.addAll(selectedFile);
									} catch (IOException e) {
										MsgDialog.showCriticalMsg(e);
									}
								}
							}
							view.dispose();

							// The message and table are changed only on the event thread, after
							// conversion finishes. Each new image is appended to both, flagged
							// isFileView, and then the InputPanel is refreshed.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									for (int i = 0; i < addFiles.size(); i++) {
										AttachedFile att = message.addAttachment((File) addFiles.get(i));
										att.isFileView = true;
										addRow((File) addFiles.get(i));
									}
									inputPanel.showAttachedButton();
									inputPanel.showAttachedDialog();
								}
							});
						}
					}).start();
				}
			});

		}
		return cnvPDFToImgButton;
	}

	

	
	
	
	
}
