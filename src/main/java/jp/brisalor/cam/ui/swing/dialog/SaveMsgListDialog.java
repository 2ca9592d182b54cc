/*
 * Shows stored messages and queued unsent messages in one table dialog whose four tabs each pick a
 * different set of SaveMsgBean objects. Each time the tab changes, addRows asks getMsgBeanList for
 * the tab's source, filters it through addMsgBean by send type and rebuilds both the table model
 * and modelCopyList. modelCopyList holds the bean for each model row at the same index, so the
 * copy, edit, delete and popup actions turn selected rows into model indices and use them as
 * indices into that list. Edits and deletes are written back through XMLPersistence to either the
 * saved-message list or OfflineSend.saveSendWaitMap, depending on the selected tab title.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.common.ErrorHandler;
import app.swing.component.TableSorter;
import app.swing.util.ComponentUtil;
import app.util.CollectionsUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SingleSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import jp.brisalor.cam.config.SaveMsgList;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.bean.SaveMsgBean;
import jp.brisalor.cam.config.msgstatus.MessageStatusMgr;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.remoteaction.GetOfflineMsgOnServerAction;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.OfflineSend;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.common.table.ColumnBean;
import jp.brisalor.cam.ui.swing.common.table.TableInnerDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.XMLSendHandler;

public class SaveMsgListDialog extends TableInnerDialog {

	/**
	 * The tab titles double as keys: getTabTitle returns one of them, and every branch on the
	 * current source compares against these strings.
	 */
	private String TABNAME_SAVE_MSG = "メッセージの保存";

	private String TABNAME_SAVE_MSG_SEND_WAIT = "メッセンジャー送信待ち";

	private String TABNAME_SAVE_CHAT_SEND_WAIT = "チャット送信待ち";

	private String TABNAME_CHAT_PACKET_SEND_WAIT = "チャット操作送信待ち";

	/**
	 * Persisted saved messages, loaded in each constructor; the source for the TABNAME_SAVE_MSG
	 * tab and the collection stored after edits or deletes there.
	 */
	private SaveMsgList absenceMsgList;

	/**
	 * Beans in the same order as the current table model rows, so model row i shows
	 * modelCopyList.get(i); every row add or remove must change both together.
	 */
	private Vector modelCopyList = new Vector();

	/**
	 * Five column definitions, in the same order as the values that addMsgBean puts into each row
	 * vector.
	 */
	private ArrayList columnList = new ArrayList();

	private JPanel listBtnPanel = null;

	private JButton delBtn = null;

	private JButton openBtn = null;

	private JButton closeBtn = null;

	private JTextArea openMsgTextArea = null;

	private JDialog openDialog = null;

	private JPanel openContentPane = null;

	private JScrollPane openScrollPane = null;

	private JPanel openBtnPanel = null;

	private JButton updataButton = null;

	private JButton closeButton = null;

	/**
	 * Bean chosen by the last copy or edit; the update action writes the edited text into its
	 * message.
	 */
	private SaveMsgBean msgBean;

	private JButton copyButton = null;

	private JTabbedPane jTabbedPane = null;

	/**
	 * Messages held on the server, refreshed each time getMsgBeanList loads a send-wait tab;
	 * delete checks it to decide whether a server-side delete is needed.
	 */
	private ArrayList<SaveMsgBean> offlineMsgServerList;

	/**
	 * Both runnables go on the event queue in order, so the dialog is initialized and its tabs
	 * exist before the second one selects tab inde. initialize makes the dialog non-modal, so
	 * setVisible does not block the queue.
	 */
	public static void openDialog(final int inde) {
		final SaveMsgListDialog dialog = new SaveMsgListDialog();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				dialog.initialize();
				dialog.notDisplayNorthPanel();
				dialog.setVisible(true);
			}

		});

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				SingleSelectionModel s = dialog.getJTabbedPane().getModel();
				s.setSelectedIndex(inde);
			}

		});

	}

	/**
	 * 複数のメッセージを追加する
	 *
	 * @param list
	 *            追加するメッセージ
	 */
	public static synchronized void addSaveMsg(List list) {
		// Loads the persisted list fresh, puts the new messages at its front and stores it again;
		// the method is synchronized, so concurrent callers cannot interleave load and store.
		SaveMsgList absenceMsgList = (SaveMsgList) XMLPersistence.load(SaveMsgList.class, true);
		absenceMsgList.addAll(0, list);
		XMLPersistence.store(absenceMsgList);
	}

	/**
	 * The three constructors differ only in their owner; each loads the saved list and defines the
	 * columns. The first three columns are fixed-width string columns, and the last two use
	 * ColumnBean defaults.
	 */
	public SaveMsgListDialog() {
		super();
		absenceMsgList = (SaveMsgList) XMLPersistence.load(SaveMsgList.class, true);
		ColumnBean bean = null;
		bean = new ColumnBean("作成時刻", String.class, 2, 145, 145, false);
		columnList.add(bean);
		bean = new ColumnBean("送信完了時刻", String.class, 2, 145, 145, false);
		columnList.add(bean);
		bean = new ColumnBean("ステータス", String.class, 2, 100, 100, false);
		columnList.add(bean);
		bean = new ColumnBean("宛先ユーザ");
		columnList.add(bean);
		bean = new ColumnBean("メッセージ");
		columnList.add(bean);
	}

	public SaveMsgListDialog(Frame owner, boolean modal) {
		super(owner, modal);
		absenceMsgList = (SaveMsgList) XMLPersistence.load(SaveMsgList.class, true);
		ColumnBean bean = null;
		bean = new ColumnBean("作成時刻", String.class, 2, 145, 145, false);
		columnList.add(bean);
		bean = new ColumnBean("送信完了時刻", String.class, 2, 145, 145, false);
		columnList.add(bean);
		bean = new ColumnBean("ステータス", String.class, 2, 100, 100, false);
		columnList.add(bean);
		bean = new ColumnBean("宛先ユーザ");
		columnList.add(bean);
		bean = new ColumnBean("メッセージ");
		columnList.add(bean);
	}

	public SaveMsgListDialog(Dialog owner, boolean modal) {
		super(owner, modal);
		absenceMsgList = (SaveMsgList) XMLPersistence.load(SaveMsgList.class, true);
		ColumnBean bean = null;
		bean = new ColumnBean("作成時刻", String.class, 2, 145, 145, false);
		columnList.add(bean);
		bean = new ColumnBean("送信完了時刻", String.class, 2, 145, 145, false);
		columnList.add(bean);
		bean = new ColumnBean("ステータス", String.class, 2, 100, 100, false);
		columnList.add(bean);
		bean = new ColumnBean("宛先ユーザ");
		columnList.add(bean);
		bean = new ColumnBean("メッセージ");
		columnList.add(bean);
	}

	@Override
	protected String helpURL() {
		return "http://help.example/blog-entry-15.html";
	}

	/**
	 * This method initializes copyButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getCopyButton() {
		if (copyButton == null) {
			copyButton = new JButton();
			// Bound to the label and the C key; any exception from copy is caught and dropped, so
			// the dialog stays open.
			ComponentUtil.setButtonInputMap(copyButton, "入力エリアへコピー", 'C', new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {

					// Below Java 1.6, while the TableSorter reports an active sort, the action
					// stops with a notice instead of reading selected rows.
					if (!RuntimeUtils.isJava16Above()) {
						if (((TableSorter) jTable.getModel()).isSorting()) {
							MsgDialog.showInfoMessage("データ並べ替え後の操作はJRE1.6以上が必要ですm(_ _)m");
							return;
						}
					}
					try {
						copy();
					} catch (Exception e2) {
					}

				}
			});
		}
		return copyButton;
	}

	/**
	 * コピー処理
	 */
	private void copy() {
		// Only the first selected row is used; with no selection nothing happens. The text goes
		// into the main window's input pane, the bean's recipient ids are selected, and the dialog
		// is disposed.
		int[] index = convertRowIndexToModel();
		if (index.length > 0) {
			msgBean = (SaveMsgBean) modelCopyList.get(index[0]);
			String str = msgBean.getMessage().getMessage();
			Main.getInstance().getInputPanel().getJTextPane().setText(str);
			UIUtils.selectUsers(msgBean.selectUserIds(), true);
			dispose();
		}
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.brisalor.cam.ui.swing.common.table.TableInnerDialog#initialize()
	 */
	@Override
	public void initialize() {
		// The search hint is inserted at the front of tableComments before super.initialize()
		// runs.
		tableComments.add(0, "メッセージを部分一致で検索");
		super.initialize();
		setModal(false);
		// Closing the window also closes any message popup opened by showPopup.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				PopupView.viewDispose();
			}
		});
		setSize(800, 400);
		centerPanel.add(getJTabbedPane());
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.brisalor.cam.ui.swing.common.table.TableInnerDialog#getSouthPanel()
	 */
	@Override
	protected JPanel getSouthPanel() {
		if (listBtnPanel == null) {
			listBtnPanel = new JPanel();
			listBtnPanel.add(getCopyButton(), null);
			listBtnPanel.add(getOpenBtn(), null);
			listBtnPanel.add(getDelBtn(), null);
			listBtnPanel.add(getCloseBtn(), null);
		}
		return listBtnPanel;
	}

	/**
	 * This method initializes delBtn
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getDelBtn() {
		if (delBtn == null) {
			delBtn = new JButton();
			ComponentUtil.setButtonInputMap(delBtn, "削除", 'D', new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (!RuntimeUtils.isJava16Above()) {
						if (((TableSorter) jTable.getModel()).isSorting()) {
							MsgDialog.showInfoMessage("データ並べ替え後の操作はJRE1.6以上が必要ですm(_ _)m");
							return;
						}
					}

					// The deletion runs later on the event queue. It reads the selection at that
					// point, not at the moment of the click.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							int[] index = convertRowIndexToModel();
							String title = getTabTitle();
							// For the saved-message tab, each row is removed from the table,
							// modelCopyList and the persisted list together, then the list is
							// stored once. Walking from the last index keeps earlier indices
							// pointing at the same rows as later rows are removed.
							if (TABNAME_SAVE_MSG.equals(title)) {
								for (int i = index.length - 1; i >= 0; i--) {
									int ind = index[i];
									getTableModel().removeRow(ind);
									absenceMsgList.remove(modelCopyList.remove(ind));
								}
								XMLPersistence.store(absenceMsgList);
							} else {
								// While OfflineSend.sendLock is set, send-wait deletes are
								// refused. Otherwise saveSendWaitMap is locked for the whole loop
								// so no other thread changes it mid-delete.
								if (OfflineSend.sendLock) {
									MsgDialog.showInfoMessage("現在削除を実行できません。\n少し時間をあけてください。");
									return;
								}
								synchronized (OfflineSend.saveSendWaitMap) {
									for (int i = index.length - 1; i >= 0; i--) {
										int ind = index[i];
										SaveMsgBean obj = (SaveMsgBean) modelCopyList
												.get(ind);
										boolean delete = true;
										// A bean also held on the server, with a non-zero id and
										// the server reachable, is first deleted there. A thrown
										// exception sets delete to false and keeps the row. Reply
										// "1" removes it from offlineMsgServerList and shows a
										// notice. Any other reply still removes it locally below.
										if (CollectionsUtil
												.isExist(offlineMsgServerList)) {
											if (offlineMsgServerList.contains(obj)) {
												if (obj.getId() != 0 && RuntimeUtil.isServerAvailable()) {
													String ret = "";
													try {
														ret = XMLSendHandler.send("DELETE_OFFLINE_MSG", obj, UserManager.getServer());
													} catch (Exception e) {
														ErrorHandler.dispose(e);
														delete = false;
													}
													if ("1".equals(ret)) {
														offlineMsgServerList.remove(obj);
														PopupView.viewDispose();
														PopupView.showAutoDispose(delBtn, obj.getUserName() + " 宛の CAMServer 保管メッセージを\n削除しました。");
													}

												}
											}
										}
										// The local delete drops the row, the bean and its
										// wait-map entry, and marks the message's save type for
										// each node in the bean's node list.
										if (delete) {
											getTableModel().removeRow(ind);
											modelCopyList.remove(ind);
											OfflineSend.saveSendWaitMap.remove(obj);
											Message msg = obj.getMessage();
											for (Object userid : obj.getNodeList()) {
												MessageStatusMgr.setSaveType(
														msg.getMsgID(), userid.toString(), 9);
											}
										}
									}
								}
								// The wait map is stored after the loop, even when the loop
								// removed nothing.
								XMLPersistence.store(OfflineSend.saveSendWaitMap);
							}
						}

					});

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
			ComponentUtil.setButtonInputMap(openBtn, "編集", 'E', new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (!RuntimeUtils.isJava16Above()) {
						if (((TableSorter) jTable.getModel()).isSorting()) {
							MsgDialog.showInfoMessage("データ並べ替え後の操作はJRE1.6以上が必要ですm(_ _)m");
							return;
						}
					}
					// Opens the modal editor on the first selected row's text. Beans with send
					// type 99 are shown read-only on a grey background, with update disabled.
					// Other beans are editable with the look-and-feel text-area background.
					int[] index = convertRowIndexToModel();
					if (index.length > 0) {
						msgBean = (SaveMsgBean) modelCopyList.get(index[0]);
						getOpenMsgTextArea().setText(msgBean.getMessage().message);
						if (msgBean.getSendType() == 99) {
							openMsgTextArea.setEditable(false);
							openMsgTextArea.setBackground(SystemColor.LIGHT_GRAY);
							getUpdataButton().setEnabled(false);
						} else {
							openMsgTextArea.setEditable(true);
							openMsgTextArea.setBackground(UIManager.getColor("TextArea.background"));
							getUpdataButton().setEnabled(true);
						}
						getJDialog().setVisible(true);
					}
				}
			});
		}
		return openBtn;
	}

	/**
	 * This method initializes closeBtn
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getCloseBtn() {
		if (closeBtn == null) {
			closeBtn = new JButton();
			closeBtn.setText("閉じる(Esc)");
			closeBtn.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// dispose triggers windowClosed, which also closes the popup.
					setVisible(false);
					dispose();
				}
			});
		}
		return closeBtn;
	}

	/**
	 * This method initializes openMsgTextArea
	 *
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getOpenMsgTextArea() {
		if (openMsgTextArea == null) {
			openMsgTextArea = new JTextArea();
			openMsgTextArea.setEditable(true);
			openMsgTextArea.setSize(new Dimension(450, 354));
		}
		return openMsgTextArea;
	}

	/**
	 * This method initializes openDialog
	 *
	 * @return javax.swing.JDialog
	 */
	private JDialog getJDialog() {
		if (openDialog == null) {
			// Owned by this dialog and modal, so setVisible(true) in the edit action blocks until
			// update or cancel hides it; Escape cancels too.
			openDialog = new JDialog(this);
			ComponentUtil.setEscapeCanselAction(openDialog);
			openDialog.setLocationRelativeTo(null);
			openDialog.setSize(new Dimension(500, 450));
			openDialog.setContentPane(getOpenContentPane());
			openDialog.setModal(true);
		}
		return openDialog;
	}

	/**
	 * This method initializes openContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getOpenContentPane() {
		if (openContentPane == null) {
			openContentPane = new JPanel();
			openContentPane.setLayout(new BorderLayout());
			openContentPane.setPreferredSize(new Dimension(500, 300));
			openContentPane.add(getOpenScrollPane(), BorderLayout.CENTER);
			openContentPane.add(getOpenBtnPanel(), BorderLayout.SOUTH);
		}
		return openContentPane;
	}

	/**
	 * This method initializes openScrollPane
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getOpenScrollPane() {
		if (openScrollPane == null) {
			openScrollPane = new JScrollPane();
			openScrollPane.setPreferredSize(new Dimension(500, 300));
			openScrollPane.setViewportView(getOpenMsgTextArea());
		}
		return openScrollPane;
	}

	/**
	 * This method initializes openBtnPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getOpenBtnPanel() {
		if (openBtnPanel == null) {
			openBtnPanel = new JPanel();
			openBtnPanel.setPreferredSize(new Dimension(70, 60));
			openBtnPanel.add(getUpdataButton(), null);
			openBtnPanel.add(getCloseButton(), null);
		}
		return openBtnPanel;
	}

	/**
	 * This method initializes updataButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getUpdataButton() {
		if (updataButton == null) {
			updataButton = new JButton();
			ComponentUtil.setButtonInputMap(updataButton, "更新", 'U', new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Writes the edited text into msgBean's message. It then stores the collection
					// that matches the current tab, because the bean belongs to it. The table is
					// rebuilt from scratch so the message column shows the new text.
					msgBean.getMessage().setMessage(
							openMsgTextArea.getText());
					String title = getTabTitle();
					if (TABNAME_SAVE_MSG.equals(title)) {
						XMLPersistence.store(absenceMsgList);
					} else {
						XMLPersistence.store(OfflineSend.saveSendWaitMap);
					}
					DefaultTableModel model = getTableModel();
					model.setRowCount(0);
					addRows();
					openDialog.setVisible(false);
					jTable.repaint();
				}
			});
		}
		return updataButton;
	}

	/**
	 * This method initializes closeButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new JButton();
			closeButton.setText("キャンセル(Esc)");
			closeButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					openDialog.setVisible(false);
				}
			});
		}
		return closeButton;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * jp.brisalor.cam.ui.swing.common.table.TableInnerDialog#initTable()
	 */
	@Override
	protected void initTable() {
		super.initTable();
		// A double click copies the row and closes the dialog; a single left click shows the popup
		// for the first selected row.
		jTable.addMouseListener(new MouseInputAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					copy();
				} else {
					if (SwingUtilities.isLeftMouseButton(e)) {
						int[] index = convertRowIndexToModel();
						if (index.length > 0) {
							showPopup(index[0]);
						}
					}
				}

			}
		});
		// Adjusting events are skipped, so a drag selection shows the popup once, when it settles.
		jTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {

					@Override
					public void valueChanged(ListSelectionEvent e) {
						int[] index = jTable.getSelectedRows();

						if (index.length > 0 && !e.getValueIsAdjusting()) {
							index = convertRowIndexToModel();
							showPopup(index[0]);
						}
					}

				});
		jTable.setRowHeight(21);
	}

	/**
	 * 選択行のメッセージをポップアップ表示
	 *
	 * @param index
	 *            表示するメッセージ行
	 */
	private void showPopup(int index) {
		// The popup appears only for exactly one selected row; any other count closes an open
		// popup. index is a model index into modelCopyList.
		if (jTable.getSelectedRowCount() != 1) {
			PopupView.viewDispose();
			return;
		}
		SaveMsgBean bean = (SaveMsgBean) modelCopyList.get(index);
		String title = "";
		// The room line is added only when the message's panel is not a messenger panel and the
		// send type is not 99.
		if (!UIItemMgr.isMessenger(bean.getMessage().panelName)
				&& bean.getSendType() != 99) {
			title = "ルーム：" + bean.getMessage().panelName + "\n";
		}
		PopupView.show(jTabbedPane, title + bean.getMessage().message,
				600, 0, 380, 13, null, new PopupView.DefaultLinkListener(), false);
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.brisalor.cam.ui.swing.common.table.TableInnerDialog#isTableCellEditable
	 * (int, int)
	 */
	@Override
	public boolean isTableCellEditable(int row, int column) {
		// All cells are read-only; text changes go through the edit dialog instead.
		return false;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.brisalor.cam.ui.swing.common.table.TableInnerDialog#getNextFocusButtonFromTable
	 * ()
	 */
	@Override
	protected AbstractButton getNextFocusButtonFromTable() {
		return closeBtn;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see jp.brisalor.cam.ui.swing.common.table.TableInnerDialog#addRows()
	 */
	@Override
	protected void addRows() {
		// Clears the rows and modelCopyList together, then re-adds beans sorted by
		// OfflineSend.compare. The sort runs under the list's lock, and for the saved tab it
		// reorders the persisted list itself.
		DefaultTableModel model = getTableModel();
		model.setRowCount(0);
		modelCopyList.clear();
		List list = getMsgBeanList();
		synchronized (list) {
			Collections.sort(list, OfflineSend.compare);
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				SaveMsgBean bean = (SaveMsgBean) iterator.next();

				addMsgBean(model, bean);
			}
		}
		TableColumn col = null;
		// Minimum widths are applied again after each rebuild; the last three columns are also
		// made resizable.
		col = jTable.getColumnModel().getColumn(0);
		col.setMinWidth(80);
		col = jTable.getColumnModel().getColumn(1);
		col.setMinWidth(80);

		col = jTable.getColumnModel().getColumn(2);
		col.setResizable(true);
		col.setMinWidth(80);

		col = jTable.getColumnModel().getColumn(3);
		col.setResizable(true);
		col.setMinWidth(90);

		col = jTable.getColumnModel().getColumn(4);
		col.setResizable(true);
		col.setMinWidth(200);
	}

	/**
	 * 選択中のタブに該当するメッセージを行として追加する
	 *
	 * @param model
	 *            追加先のテーブルモデル
	 * @param element
	 *            追加するメッセージ
	 */
	private void addMsgBean(DefaultTableModel model, SaveMsgBean element) {
		// Filters by the current tab. The messenger tab drops types 99, 3 and 11; the chat tab
		// keeps only 3 and 11; the packet tab keeps only 99; the saved tab keeps everything. For
		// example, a server bean whose type getMsgBeanList changed from 1 to 10 passes the
		// messenger filter, while one changed from 3 to 11 shows on the chat tab.
		final String title = getTabTitle();

		if (TABNAME_SAVE_MSG_SEND_WAIT.equals(title)) {
			if (element.getSendType() == 99
					|| element.getSendType() == 3
					|| element.getSendType() == 11) {
				return;
			}
		} else if (TABNAME_SAVE_CHAT_SEND_WAIT.equals(title)) {
			if (element.getSendType() != 3
					&& element.getSendType() != 11) {
				return;
			}
		} else if (TABNAME_CHAT_PACKET_SEND_WAIT.equals(title)) {
			if (element.getSendType() != 99) {
				return;
			}
		}

		// Row values follow columnList order. The bean is appended to modelCopyList right after
		// its row so indices stay matched.
		Vector v = new Vector();
		v.add(element.getCreateTime());
		v.add(element.getSendTime());
		v.add(element.typeString());
		v.add(element.getUserName());
		v.add(element.getMessage().message);
		model.addRow(v);
		modelCopyList.add(element);
	}

	@Override
	protected List getColumnList() {
		return columnList;
	}

	@Override
	protected void serchActionPerformed(final String text, KeyEvent e) {
		// Rebuilds the table with only beans whose message text contains the search text, ignoring
		// case. Unlike addRows, it does not sort or reset column widths, and it still applies the
		// current tab's filter.
		DefaultTableModel model = getTableModel();

		model.setRowCount(0);
		modelCopyList.clear();
		final Collection list = getMsgBeanList();
		synchronized (list) {
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				SaveMsgBean msgBean = (SaveMsgBean) iterator.next();

				String userstr = msgBean.getMessage().getMessage();
				if (StringUtil.indexOfIgnoreCase(userstr, text) == -1) {
					continue;
				}
				addMsgBean(model, msgBean);

			}
		}
	}

	/**
	 * This method initializes jTabbedPane
	 *
	 * @return javax.swing.JTabbedPane
	 */
	public JTabbedPane getJTabbedPane() {
		if (jTabbedPane == null) {
			// The field is set before the tabs are added because the change listener and
			// getTabTitle read it. Adding the first tab to the empty pane selects it, which fires
			// the listener and fills the table. Only the first tab carries the table panel; the
			// other three are added without a component.
			jTabbedPane = new JTabbedPane();
			jTabbedPane.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					addRows();
					setForegroundColor();
				}
			});

			jTabbedPane.addTab(TABNAME_SAVE_MSG, ImageRegistry.getImageIcon("save_msg.png"), getTablePanel());
			jTabbedPane.addTab(TABNAME_SAVE_MSG_SEND_WAIT, ImageRegistry.getImageIcon("save_msg_send_wait.png"),
					null);
			jTabbedPane.addTab(TABNAME_SAVE_CHAT_SEND_WAIT, ImageRegistry.getImageIcon("save_chat_send_wait.png"),
					null);
			jTabbedPane.addTab(TABNAME_CHAT_PACKET_SEND_WAIT, ImageRegistry.getImageIcon("chat_packet_send_wait.png"),
					null);
			setForegroundColor();
		}
		return jTabbedPane;
	}

	private void setForegroundColor() {
		// The selected tab is drawn blue and every other tab grey; the method runs again on each
		// tab change.
		int sindex = jTabbedPane.getSelectedIndex();
		for (int i = 0; i < jTabbedPane.getTabCount(); i++) {
			if (i == sindex) {
				jTabbedPane.setForegroundAt(i, Color.BLUE);
			} else {
				jTabbedPane.setForegroundAt(i, Color.gray);
			}

		}
	}

	private String getTabTitle() {
		// Before any tab is selected the index is -1, and the saved-message title is returned so
		// callers fall back to that source.
		int i = jTabbedPane.getSelectedIndex();
		if (i == -1) {
			return TABNAME_SAVE_MSG;
		}
		return jTabbedPane.getTitleAt(i);
	}

	private List getMsgBeanList() {
		String title = getTabTitle();
		if (TABNAME_SAVE_MSG.equals(title)) {
			return absenceMsgList;
		} else {
			// For the send-wait tabs a new list is built from the wait-map keys plus the
			// server-held messages. It is not the wait map itself, so sorting it does not reorder
			// stored data.
			ArrayList list = new ArrayList(OfflineSend.saveSendWaitMap.keySet());
			offlineMsgServerList = GetOfflineMsgOnServerAction.getOfflineMsg();
			// サーバー保管のメッセージは送信種別を付け替える
			for (SaveMsgBean bean : offlineMsgServerList) {
				// Types 1 and 3 become 10 and 11. The beans returned by getOfflineMsg are changed
				// in place, and the changed values are what addMsgBean filters on.
				if (bean.getSendType() == 1) {
					bean.setSendType(10);
				} else if (bean.getSendType() == 3) {
					bean.setSendType(11);
				}
			}
			list.addAll(offlineMsgServerList);
			return list;
		}
	}

}
