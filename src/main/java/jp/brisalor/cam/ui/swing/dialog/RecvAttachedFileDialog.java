/*
 * Shows the attachments of one received message in a table, lets the user choose a save folder and
 * save options, and downloads each attachment through a DownloadFileClient while acting as its
 * DownloadListener. The save-all button calls execute, which checks the folder with
 * confirmAndCreateDir, locks the buttons and runs downloadFile2 on a new thread (or on the
 * caller's thread when sync is true). downloadFile2 builds an optional date and sender subfolder,
 * picks a destination for each attachment and starts one client per file. The listener callbacks
 * update the shared progress fields, the progress bar and an HTML log pane, and they set
 * complateDownload. That flag decides whether the dialog's entry in the static MSG_DIALOG_MAP is
 * removed when the dialog closes.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.base.AppLevelException;
import app.common.ErrorHandler;
import app.swing.component.EditableCombBox;
import app.swing.component.ExpandPanel;
import app.swing.component.IconButton;
import app.swing.component.TableCellHighlighter;
import app.swing.util.ChooserUtil;
import app.swing.util.TableUtil;
import app.swing.util.TextPaneUtil;
import app.util.BeanUtil;
import app.util.DateUtil;
import app.util.IOUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.SoftBevelBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.SaveFileOptionConfig;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.msgstatus.NoticeDownloaded;
import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ipmsg.DownloadFileClient;
import jp.brisalor.cam.ipmsg.DownloadFileInfo;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.DownloadListener;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.CAMTextPane;
import jp.brisalor.cam.ui.swing.common.HelpIconLabel;
import jp.brisalor.cam.ui.swing.common.dialog.AbstractDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.CAMUtil;

public class RecvAttachedFileDialog extends AbstractDialog implements
		DownloadListener {

	/**
	 * Maps a message's idStr to its open dialog. The constructor adds an entry unless the message
	 * class name ends in DocShareMessage. The entry is removed when the dialog is closed or loses
	 * focus, or when downloadFile ends, while complateDownload is false. It is also removed when
	 * the user refuses the last large attachment.
	 */
	public static final HashMap MSG_DIALOG_MAP = new HashMap();

	private static final Logger logger = Logger
			.getLogger(RecvAttachedFileDialog.class.getName());

	public JButton allSaveBtn = null;

	public JCheckBox openFirstCheckBox = null;

	public JCheckBox autoDecriptCheckBox = null;

	public JCheckBox addSendUserNameCheckBox = null;

	public JCheckBox addDateFolderCheckBox = null;

	public JCheckBox openFolderCheckBox = null;

	public JCheckBox sameFileConfirmCheckBox = null;

	public JCheckBox autoDownloadCheckBox = null;

	/**
	 * Set to what BeanUtil.copy returns in the constructor. Every download step and every table
	 * fill reads its attachments from this object.
	 */
	public Message message;

	final static String helpURL = "http://help.example/entry-17.html";

	/**
	 * Set to true just before each attachment's transfer starts. onAbort and the cancel button set
	 * it back to false. Its value when downloadFile2's loop ends decides whether the completion
	 * steps run and whether the map entry is kept.
	 */
	private boolean complateDownload = false;

	private JPanel jContentPane = null;

	/**
	 * Sum of the attachment sizes, taken from sumAttachment. It is the divisor for each file's
	 * share of the progress bar, and a value of zero skips the share in onFinished.
	 */
	private long maxSize = -1;

	/**
	 * Stays -1 until execute first starts a download. After that it holds the whole percent (0 to
	 * 100) of the files finished so far, and execute treats any value other than -1 as a repeat
	 * request.
	 */
	private long complateSize = -1;

	private JPanel buttonPanel = null;

	private JScrollPane jScrollPane = null;

	private JTable jTable = null;

	private JButton closeBtn = null;

	private JPanel downloadMonitorPanel = null;

	private JEditorPane downloadMonitorEditorPane = null;

	private JScrollPane downloadMonitorScrollPane = null;

	private JButton openButton = null;

	private JPanel buttonPanel2 = null;

	private JPanel centerPanel = null;

	private JLabel jLabel2 = null;

	private JPanel saveDirPanel = null;

	private JLabel saveDirLabel = null;

	private EditableCombBox saveDirComboBox = null;

	private JButton saveDirButton = null;

	private JPanel saveOptionPanel = null;

	private JButton optionSaveButton = null;

	private JPanel jPanel = null;

	/**
	 * Holds the saved defaults. The checkbox getters read their initial states from it, and the
	 * option-save button writes the current states back into it.
	 */
	private SaveFileOptionConfig config = SaveFileOptionConfig.getConfig();

	/**
	 * Renders every table cell. Its onLink flag also records whether the click and highlight
	 * listeners have already been added to the table.
	 */
	private AttachedFileRenderer renderer = new AttachedFileRenderer();

	private JPanel statusPanel1 = null;

	private JProgressBar jProgressBar = null;

	private JTextPane jTextPane = null;

	private JButton cancelDownLoadButton = null;

	private JPanel statusPanel2 = null;

	/**
	 * Client for the attachment currently being transferred. downloadFile2 replaces it for each
	 * attachment, so the cancel button sets the flag only on the latest client.
	 */
	private DownloadFileClient client = null;

	private JLabel statusLabel = null;

	private JLabel autoDwnHelpLB = null;

	private JCheckBox confirm100MCheckBox = null;

	/**
	 * @param message
	 */
	public RecvAttachedFileDialog(Message message) {
		// The owner window is the main window returned by Application.
		super(Application.getMainWindow(), "添付ファイルの保存");

		// The dialog keeps the object returned by BeanUtil.copy, while maxSize is computed from
		// the argument that was passed in.
		this.message = (Message) BeanUtil.copy(message);
		maxSize = message.sumAttachment();

		// idStr をKeyにしてMAPに登録
		if (message.getClass().getName().endsWith("DocShareMessage") == false) {
			// The dialog is registered before initialize runs, so the map finds it from
			// construction onward. DocShare messages are never registered.
			MSG_DIALOG_MAP.put(message.getIdStr(), this);
		}

		// The temp folder is the fallback save location and the first entry in the combo box, so
		// it is created here if it is missing. File.mkdir creates only the last level of the path.
		String tempDir = this.getTempDir();
		File f = new File(tempDir);
		if (!f.exists()) {
			f.mkdir();
		}

		// initialize builds every component before it fills the table. makeTbale reads checkboxes
		// that only exist after that build.
		initialize();
	}

	/**
	 * Folder the last download wrote into, including any date or sender subfolder. The open button
	 * and the open-folder option both open it, and downloadFile2 switches it to the temp folder
	 * when a destination cannot be created.
	 */
	private File savedBaseDir;

	/**
	 * Returns false when a repeat download is refused or the folder is unusable. With sync true
	 * the download runs on the calling thread and the method returns complateDownload. Otherwise
	 * it starts a thread and returns true at once, before any file has been saved.
	 */
	public boolean execute(boolean sync) {
		// A value other than -1 means this dialog has started a download before. A repeat is
		// allowed for DocShare messages. For other messages it is allowed only when the sender is
		// a known user whose isUserChatAndMessenger returns true.
		if (complateSize != -1) {

			User u = UserManager.get(message.getUserId());
			if (message.getClass().getName().endsWith("DocShareMessage") == false) {
				if (u == null || !u.isUserChatAndMessenger()) {
					MsgDialog.showInfoMessage("相手ユーザがIP Messengerの場合、複数回のダウンロード要求は拒否されます。\n"
							+ "必要な場合再送を依頼してください。");
					return false;
				}
			}
		}
		// The user can type any text in the combo box. confirmAndCreateDir canonicalises it, asks
		// before creating a missing folder, and returns null when the user refuses or creation
		// fails.
		File tempDir = new File(saveDirComboBox.getSelectedItem().toString());
		final File baseDir = confirmAndCreateDir(tempDir);
		if (baseDir == null) {
			return false;
		}
		// The folder is added to the combo history only after it has been confirmed.
		saveDirComboBox.saveHistory();
		// The save, close and open buttons stay disabled until downloadFile2 re-enables them at
		// the end or after the last file is refused. onAbort re-enables save and close, and the
		// cancel button re-enables close.
		downloadMonitorPanel.setVisible(true);
		allSaveBtn.setEnabled(false);
		closeBtn.setEnabled(false);
		openButton.setEnabled(false);
		statusLabel.setVisible(false);
		cancelDownLoadButton.setVisible(true);
		cancelDownLoadButton.setEnabled(true);
		jProgressBar.setValue(0);

		// Setting the value to 0 starts the per-file accounting in onFinished and also marks that
		// a download has begun.
		complateSize = 0;
		if (sync) {
			downloadFile(baseDir);
			return complateDownload;// 最後のトランスファがうまくいったかで決める。
		} else {
			// The thread captures the final baseDir. The dialog returns control to the caller
			// while the files download.
			new Thread() {
				@Override
				public void run() {
					downloadFile(baseDir);
				}
			}.start();
		}
		return true;
	}

	/**
	 * @param basePath
	 */
	private void downloadFile(File basePath) {
		// Every Throwable from downloadFile2 is reported here. An AppLevelException shows its
		// message with advice to redo the transfer with the sender, and any other error is shown
		// as a critical message.
		try {
			logger.config("ダウンロード開始：" + basePath.getAbsolutePath());
			downloadFile2(basePath);
			// A download that did not complete leaves no reason to keep the dialog findable, so
			// its map entry is dropped.
			if (!complateDownload) {

				MSG_DIALOG_MAP.remove(message.getIdStr());
			}
			logger.config("ダウンロード終了：" + basePath.getAbsolutePath());

		} catch (Throwable e) {
			ErrorHandler.dispose(e);
			logger.warning(basePath.getAbsolutePath());
			if (e instanceof AppLevelException) {
				MsgDialog
						.showErrorMessage(
								"ダウンロード処理に失敗しました。",
								e.getMessage()

										+ "\n必要な場合、もう一度相手側と送受信処理をし直す必要があります。"
										+ "\n\n※エラーになる原因は以下を参照してください。"
										+ "\n"
										+ "http://help.example/entry-17.html#error"
										+ "\n※この情報は、選択後Ctrl+Cでクリップボードへコピーされます。");
			} else {
				MsgDialog.showCriticalMsg("ダウンロード処理に失敗しました。", e);
			}
		}
	}

	/**
	 * @param basePath
	 */
	private void downloadFile2(File basePath) {
		// Builds the subfolder name. With only the date option it is the current time as
		// yyyyMMdd_HHmm. With only the sender option it is the sender's name made file-name safe.
		// With both it is the date, then "_", then the name. With neither option, the name stays
		// empty and files go straight into basePath. The same happens with only the sender option
		// and an unknown sender. With both options and an unknown sender, the name ends in "_".
		String name = "";
		if (addDateFolderCheckBox.isSelected()
				|| addSendUserNameCheckBox.isSelected()) {
			if (addDateFolderCheckBox.isSelected()) {
				name = DateUtil.getStrToday("yyyyMMdd_HHmm");
			}

			if (addDateFolderCheckBox.isSelected()
					&& addSendUserNameCheckBox.isSelected()) {
				name = name + "_";
			}

			if (addSendUserNameCheckBox.isSelected()) {
				User u = UserManager.get(message.getUserId());
				if (u != null) {
					name = name + IOUtil.getWinLinuxSafeFileName(u.getUserName());
				}
			}
		}

		// savedBaseDir is fixed before the loop. IOUtil.mkdirs creates any missing levels of the
		// path.
		savedBaseDir = new File(basePath, name);
		if (!savedBaseDir.exists()) {
			IOUtil.mkdirs(savedBaseDir.getAbsolutePath());
		}

		// Attachments are handled in message order, and each one gets its own DownloadFileClient.
		Iterator itr = message.getAttachments().iterator();

		while (itr.hasNext()) {
			AttachedFile att = ((AttachedFile) itr.next());

			// The size check runs only when the confirm option is selected. The comparison is >=,
			// so an attachment of exactly 100000000 bytes also triggers the question.
			if (confirm100MCheckBox.isSelected() && att.size >= 100000000) {// 100MB以上なら確認する。

				String msg = "「" + att.getName() + "」はサイズが"
						+ CAMUtil.formatSizeMG(att.getSize()) + "あります。\n"
						+ "ダウンロードしますか？";

				int ret = MsgDialog.showOptionDialog(msg);
				// A refused attachment is skipped. If it was the last attachment, the buttons are
				// restored, the dialog is unregistered and the method returns before the notice
				// and the table refresh below.
				if (ret != JOptionPane.OK_OPTION) {
					if (!itr.hasNext()) {
						// 100MB以上のファイルかつ拒否された場合終了。
						allSaveBtn.setEnabled(true);
						closeBtn.setEnabled(true);
						openButton.setEnabled(true);
						cancelDownLoadButton.setEnabled(false);
						jProgressBar.setValue(0);
						MSG_DIALOG_MAP.remove(message.getIdStr());
						return;
					}
					continue;
				}

			}
			// toLocalName flattens path separators, so each attachment lands directly inside
			// savedBaseDir.
			String localName = toLocalName(att.name);
			File destination = new File(savedBaseDir, localName);

			// Type 0 is saved as a plain file. Every other type takes the directory branch.
			if (att.type == 0) { // ファイルタイプの場合
				// With the rename option on, createUniqueFile picks a free name and is given a
				// limit of 50. With it off, an existing file is deleted so it can be overwritten.
				// Only if that deletion fails does the code tell the user and fall back to a
				// unique name.
				if (sameFileConfirmCheckBox.isSelected()) {
					// 同じファイル名はリネーム
					destination = CAMUtil.createUniqueFile(savedBaseDir,
							localName, 50);

				} else if (destination.exists()) { // 存在して、かつ

					boolean ret = destination.exists() && destination.delete();
					if (!ret) {
						MsgDialog
								.showInfoMessage(
										"同じ名前のファイルが存在し、削除ができませんでした。\n"
												+ destination.getAbsolutePath()
												+ "\n\n"
												+ "リネームして保存します。");
						destination = CAMUtil.createUniqueFile(savedBaseDir,
								localName, 50);

					}

				}
			} else { // ディレクトリの場合
				// Directories always get a unique name, whatever the rename option says. makeTbale
				// disables that option when the message contains a type 1 entry.
				destination = CAMUtil.createUniqueDierectory(savedBaseDir,
						localName, 50);
			}

			// When no destination could be created, the chosen folder is dropped from history.
			// savedBaseDir switches to the temp folder, and the combo box selects and saves that
			// path. Because savedBaseDir stays changed, later attachments in this loop also go to
			// the temp folder.
			if (destination == null) {// つくれなかった場合、保存先をTmpにする。
				saveDirComboBox.removeHistory(saveDirComboBox
						.getSelectedItem().toString());
				savedBaseDir = new File(getTempDir());
				destination = CAMUtil.createUniqueFile(savedBaseDir, localName,
						50);
				saveDirComboBox.setSelectedItem(savedBaseDir.getAbsolutePath());
				saveDirComboBox.saveHistory();
			}
			// Each encrypted attachment carries two things into its transfer: the auto-decrypt
			// choice and the key from the message property PARAM_ATT_KEY.
			if (att.isEncript()) {
				att.setDownloadAndAutoDecrypt(autoDecriptCheckBox.isSelected());
				att.setSecretKey(message
						.getGeneralProperty("PARAM_ATT_KEY"));
			}

			// This is set to true before every transfer. An onAbort for an earlier attachment is
			// therefore overwritten by the next transfer, and only the last transfer's outcome
			// remains when the loop ends.
			complateDownload = true;

			// Bundles the attachment and its destination with the message's packet id, message id,
			// address, port and sender id. This dialog is the listener that receives the
			// transfer's callbacks.
			DownloadFileInfo info = new DownloadFileInfo();
			info.attach = att;
			info.dest = destination;
			info.packetId = message.getPacketID();
			info.messageId = message.getMsgID();
			info.addr = message.getAddress();
			info.port = message.port;
			info.listener = this;

			info.userid = message.getUserId();

			client = new DownloadFileClient();
			client.saveAttachment(info);

		}

		// When the last transfer aborted or was cancelled, onAbort or the cancel button has
		// already set the controls, so the completion steps are skipped.
		if (!complateDownload) {

			return;
		}

		// ダウンロードタイムを送信。
		NoticeDownloaded.sendDownloadTime(message);

		// Completion path: the download-time notice has been sent, so the controls are unlocked,
		// the cancel button gives way to the done label, and the bar is filled.
		allSaveBtn.setEnabled(true);
		closeBtn.setEnabled(true);
		openButton.setEnabled(true);

		cancelDownLoadButton.setVisible(false);
		statusLabel.setVisible(true);

		jProgressBar.setValue(100);

		// 個別の添付リストに追加
		// クリア
		DefaultTableModel model1 = TableUtil.getTableModel(jTable);

		// The rows are cleared and rebuilt so that each one shows the localPath that onFinished
		// recorded. addRow places that path in the first cell.
		model1.setRowCount(0);

		// This guard makes repeated downloads add the highlight and click listeners only once.
		// Column 1, the file-name column, is the one highlighted.
		if (renderer.onLink == false) {

			renderer.onLink = true;
			jTable.addMouseMotionListener(new TableCellHighlighter(new int[] { 1 }));
			jTable.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Any click on the table passes the table and the message to
					// UIUtils.openSelectedFiles.
					UIUtils.openSelectedFiles(RecvAttachedFileDialog.this.jTable, RecvAttachedFileDialog.this.message);
				}

			});

		}

		for (Iterator iterator = message.getAttachments().iterator(); iterator
				.hasNext();) {
			AttachedFile element = (AttachedFile) iterator.next();
			addRow(element);
		}

		// 保存先フォルダを開く。

		if (openFolderCheckBox.isSelected()
				&& message.getAttachments().size() > 0) {
			// The size check above keeps a message with no attachments from opening the save
			// folder.
			UIUtils.openFile(savedBaseDir);
		}

		if (openFirstCheckBox.isSelected()
				&& message.getAttachments().size() > 0) {
			// Only the first attachment is opened, and only when isSafeFile accepts its name.
			AttachedFile att = message.referAttachment(0);
			if (CAMUtil.isSafeFile(att.getName())) {
				UIUtils.openFile(att.getFile());
			}
		}

	}

	/**
	 * 添付ファイル名を保存先フォルダ直下の名前に変換する。
	 */
	private static String toLocalName(String name) {
		// For example, "docs/a.txt" becomes "docs_a.txt". A name of exactly "." or ".." would
		// point at the folder itself or its parent, so its dots become "_" or "__". Every other
		// name passes through unchanged.
		String local = name.replace('/', '_').replace('\\', '_');
		if (local.equals(".") || local.equals("..")) {
			local = local.replace('.', '_');
		}
		return local;
	}

	/**
	 * Callback for a failed transfer. It logs the reason to the monitor pane and marks the
	 * attachment status -5. It re-enables save and close but not open, hides the done label,
	 * zeroes the bar and clears complateDownload.
	 */
	@Override
	public void onAbort(AttachedFile attachment, String reason) {
		String s = "ダウンロードは異常終了しました\n" + reason;
		this.onMessege(s);
		attachment.status = -5L;

		allSaveBtn.setEnabled(true);
		closeBtn.setEnabled(true);
		openButton.setEnabled(false);
		cancelDownLoadButton.setEnabled(false);
		statusLabel.setVisible(false);
		jProgressBar.setValue(0);
		complateDownload = false;
	}

	/**
	 * Logs the saved path followed by HTML line breaks, marks the attachment status -4 and records
	 * localPath for the table rebuild. With maxSize 0 the bar is left unchanged.
	 */
	@Override
	public void onFinished(AttachedFile attachment, String localPath) {
		String s = "save - " + localPath + "<br><br>";
		this.onMessege(s);

		attachment.status = -4L;
		attachment.localPath = localPath;

		if (maxSize == 0) {
			return;
		}

		// Adds this file's share of the total as a whole percent, using integer division: a 30 MB
		// file in a 120 MB message adds 25. Shares round down and may not sum to 100, so the bar
		// is set to 100 after the loop.
		long size = attachment.size * 100 / maxSize;
		complateSize += size;
		jProgressBar.setValue((int) complateSize);
	}

	/**
	 * Stores the bytes done as the attachment status, which stays non-negative during a transfer.
	 * A zero total returns before any division. For example, 512 of 2048 bytes logs 25%. If
	 * finished files account for 25 and the current file's share is 50, half done gives 25 + 50 *
	 * 1 / 2, so the bar shows 50.
	 */
	@Override
	public void onProgress(AttachedFile attachment, long all, long done) {

		attachment.status = done;

		if (all == 0) {
			return;
		}
		String s = "　" + done * 100 / all + "% ("
				+ CAMUtil.formatSizeKB(all) + "中 / "
				+ CAMUtil.formatSizeKB(done) + "をコピーしました。)";

		this.onMessege(s);

		// The files finished so far plus the done part of this file's share, as in onFinished.
		jProgressBar.setValue((int) (complateSize + attachment.size * 100 / maxSize * done / all));
	}

	/**
	 * Every text is logged at CONFIG level and appended as HTML to the monitor pane.
	 */
	@Override
	public void onMessege(String msg) {

		if (RecvAttachedFileDialog.logger.isLoggable(Level.CONFIG)) {
			RecvAttachedFileDialog.logger.config(msg);
		}
		HTMLDocument doc = (HTMLDocument) downloadMonitorEditorPane
				.getDocument();

		HTMLEditorKit ekit = (HTMLEditorKit) downloadMonitorEditorPane
				.getEditorKit();

		try {
			// Inserting at doc.getLength() appends the text, and insertion failures are ignored.
			ekit.insertHTML(doc, doc.getLength(), msg, 0, 0, null);
		} catch (Exception e) {
		}

		// Moving the caret to the last position makes the scroll pane follow the newest text.
		downloadMonitorEditorPane.setCaretPosition(downloadMonitorEditorPane
				.getDocument().getLength() - 1);

	}

	/**
	 * Save-option area with three parts: the folder row on top, the checkboxes in the centre and
	 * the save-defaults button on the right.
	 */
	private JPanel getButtonPanel2() {
		if (buttonPanel2 == null) {
			buttonPanel2 = new JPanel();

			buttonPanel2.setLayout(new BorderLayout());
			buttonPanel2.setPreferredSize(new Dimension(240, 150));
			buttonPanel2.setBorder(UIUtils.createTitledBorder("保存オプション"));
			buttonPanel2.add(getSaveDirPanel(), BorderLayout.NORTH);
			buttonPanel2.add(getSaveOptionPanel(), BorderLayout.CENTER);
			buttonPanel2.add(getJPanel(), BorderLayout.EAST);
		}
		return buttonPanel2;
	}

	/**
	 * The initial state comes from the config. When the box is off, downloadFile2 deletes an
	 * existing file with the same name before saving.
	 */
	private JCheckBox getSameFileConfirmCheckBox() {
		if (sameFileConfirmCheckBox == null) {
			sameFileConfirmCheckBox = new JCheckBox();

			sameFileConfirmCheckBox.setSelected(config.isSameFileConfirm());
			sameFileConfirmCheckBox.setText("同じ名前のファイルはリネームして保存");
			sameFileConfirmCheckBox.setHorizontalAlignment(SwingConstants.LEFT);
			sameFileConfirmCheckBox.setPreferredSize(new Dimension(279, 15));
			sameFileConfirmCheckBox.setToolTipText("チェックしない場合は、自動で上書きします。");
		}
		return sameFileConfirmCheckBox;
	}

	/**
	 * jLabel2 is created before getButtonPanel runs, because that method adds it to the button
	 * panel.
	 */
	private JPanel getCenterPanel() {
		if (centerPanel == null) {
			BorderLayout borderLayout = new BorderLayout();
			borderLayout.setVgap(5);
			jLabel2 = new JLabel();
			jLabel2.setText("※全て保存ボタンをクリックしてダウンロードを開始");
			jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
			jLabel2.setHorizontalTextPosition(SwingConstants.LEADING);
			jLabel2.setPreferredSize(new Dimension(340, 18));
			centerPanel = new JPanel();
			centerPanel.setLayout(borderLayout);
			centerPanel.setPreferredSize(new Dimension(480, 210));
			centerPanel.add(getButtonPanel(), BorderLayout.NORTH);
			centerPanel.add(getButtonPanel2(), BorderLayout.CENTER);
		}
		return centerPanel;
	}

	/*
	 * 保存先フォルダを開くか？ @return
	 */
	private JCheckBox getOpenFolderCheckBox() {
		if (openFolderCheckBox == null) {
			openFolderCheckBox = new JCheckBox();
			openFolderCheckBox.setSelected(config.isOpenFolder());
			openFolderCheckBox.setPreferredSize(new Dimension(220, 21));
			openFolderCheckBox.setText("保存完了後、保存先フォルダを開く");
		}
		return openFolderCheckBox;
	}

	/**
	 * The panel has a null layout, so each child is positioned by its own setBounds call.
	 */
	private JPanel getSaveDirPanel() {
		if (saveDirPanel == null) {
			saveDirLabel = new JLabel();
			saveDirLabel.setText("保存先：");
			saveDirLabel.setBounds(new Rectangle(5, 9, 49, 21));
			saveDirLabel.setPreferredSize(new Dimension(42, 20));

			saveDirPanel = new JPanel();
			saveDirPanel.setLayout(null);
			saveDirPanel.setPreferredSize(new Dimension(400, 40));
			saveDirPanel.add(saveDirLabel, null);
			saveDirPanel.add(getSaveDirComboBox(), null);
			saveDirPanel.add(getSaveDirButton(), null);
		}
		return saveDirPanel;
	}

	/**
	 * Default entries: the temp folder first, then the home Desktop folder if it exists, otherwise
	 * the Japanese-named desktop folder if that one exists.
	 */
	private JComboBox getSaveDirComboBox() {
		if (saveDirComboBox == null) {
			Vector saveDirValues = new Vector();
			String deskEn = System.getProperty("user.home") + File.separator
					+ "Desktop";
			String deskJP = System.getProperty("user.home") + File.separator
					+ "デスクトップ";

			if (new File(deskEn).exists()) {
				saveDirValues.add(deskEn);
			} else if (new File(deskJP).exists()) {
				saveDirValues.add(deskJP);
			}

			saveDirValues.add(0, getTempDir());

			EditableCombBox tempDirComboBox = new EditableCombBox(
					"saveDirComboBox", saveDirValues, true);

			// A first box built with the same key loads the stored history and removes entries
			// that are not existing, writable directories. The real box is built afterwards with
			// that same key.
			Vector newvec = tempDirComboBox.loadHistory();
			for (Iterator iterator = newvec.iterator(); iterator.hasNext();) {
				Object object = iterator.next();
				String path = object.toString();
				File f = new File(path);
				if (f.exists() && f.isDirectory() && f.canWrite()) {
				} else {// 存在せず、作成不可能、、、はリストから削除。
					tempDirComboBox.removeHistory(path);
				}
			}

			saveDirComboBox = new EditableCombBox("saveDirComboBox",
					saveDirValues, true);

			// The folder saved in the config is selected only if it is still an existing, writable
			// directory. Otherwise the setting is cleared and the application config is saved.
			String saveDir = config.getSaveDir();

			if (StringUtil.isExist(saveDir)) {
				File f = new File(saveDir);

				if (f.exists() && f.isDirectory() && f.canWrite()) {
					saveDirComboBox.setSelectedItem(saveDir);
				} else {// 存在していない場合プロパティをクリア。
					config.setSaveDir(null);
					ApplicationConfig.getInstance().save();
				}
			}
			saveDirComboBox.setPreferredSize(new Dimension(320, 19));
			saveDirComboBox.setBounds(new Rectangle(60, 7, 337, 25));
		}
		return saveDirComboBox;
	}

	/**
	 * Opens a folder chooser that starts at the workspace path, and a null result means the user
	 * cancelled. A chosen path goes through confirmAndCreateDir and is added to history only when
	 * it is usable.
	 */
	private JButton getSaveDirButton() {

		if (saveDirButton == null) {
			saveDirButton = new JButton();
			saveDirButton.setText("変更...");
			saveDirButton.setBounds(new Rectangle(408, 6, 77, 24));
			saveDirButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {

					String path = ChooserUtil.selectedDir(saveDirComboBox,
							new File(Main.getInstance().getWorkSpacePath()));
					if (path == null) {
						return;
					}

					File file = confirmAndCreateDir(new File(path));

					if (file != null) {
						saveDirComboBox.saveHistory();
					}
				}
			});
		}
		return saveDirButton;
	}

	private void initialize() {
		this.setSize(548, 580);
		if (RuntimeUtils.isJava15Above()) {
			setPreferredSize(new Dimension(520, 550));
		}

		this.setContentPane(getJContentPane());
		this.setContentPane(getJContentPane());
		// Closing the window, or letting it lose focus, drops the map entry unless a download has
		// completed. A dialog that is only deactivated before downloading is therefore no longer
		// found through the map.
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				RecvAttachedFileDialog.this.setVisible(false);
				RecvAttachedFileDialog.this.dispose();
				if (complateDownload == false) {

					MSG_DIALOG_MAP.remove(message.getIdStr());
				}
			}

			public void windowDeactivated(java.awt.event.WindowEvent e) {
				if (complateDownload == false) {
					MSG_DIALOG_MAP.remove(message.getIdStr());
				}
			}
		});

		if (Main.getInstance() != null) {
			setLocationRelativeTo(Main.getInstance().messengerPanel);
		}

		// This must run after the content pane is set, because the content pane getters create
		// jTable and the checkboxes that makeTbale reads.
		makeTbale();

	}

	/**
	 * Installs a read-only model with three headers and adds one row per attachment. Any
	 * attachment that isSafeFile rejects disables the open-first option. Any type 1 attachment
	 * disables the rename option.
	 */
	private void makeTbale() {
		Vector vec = new Vector();
		vec.add(""); // 00
		vec.add("ファイル名");
		vec.add("サイズ(KB)");

		DefaultTableModel model = new DefaultTableModel(vec, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}

		};

		jTable.setModel(model);

		for (Iterator iterator = message.getAttachments().iterator(); iterator
				.hasNext();) {
			AttachedFile element = (AttachedFile) iterator.next();
			addRow(element);
			boolean ret = CAMUtil.isSafeFile(element.getName());
			if (!ret) {
				openFirstCheckBox.setSelected(false);
				openFirstCheckBox.setEnabled(false);
			}
			if (element.type == 1) {
				sameFileConfirmCheckBox.setEnabled(false);
			}
		}

		// Column widths: the first column is at most 30, names get at least 120, and the size
		// column is fixed at 100.
		TableColumn col = jTable.getColumnModel().getColumn(0);

		col.setMaxWidth(30);

		col = jTable.getColumnModel().getColumn(1);
		col.setMinWidth(120);
		col.setResizable(true);

		col = jTable.getColumnModel().getColumn(2);

		col.setMinWidth(100);
		col.setMaxWidth(100);

	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {

			jContentPane = new JPanel();
			// The field is assigned before this call, so the nested getter returns the same panel
			// instead of recursing. Children stack vertically: the table, then the buttons and
			// options, then the monitor.
			jContentPane.setLayout(new BoxLayout(getJContentPane(), BoxLayout.Y_AXIS));

			jContentPane.setPreferredSize(new Dimension(452, 500));

			jContentPane.add(getJScrollPane(), null);
			jContentPane.add(getCenterPanel(), null);
			jContentPane.add(getDownloadMonitorPanel(), null);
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
			jScrollPane
					.setVerticalScrollBarPolicy(
					JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			jScrollPane.setPreferredSize(new Dimension(469, 130));
			jScrollPane.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
			jScrollPane.setViewportView(getJTable());

		}
		return jScrollPane;
	}

	/**
	 * This method initializes jTable
	 *
	 * @return javax.swing.JTable
	 */
	private JTable getJTable() {
		// Selecting several rows lets a single click open several files through the click listener
		// that downloadFile2 adds.
		if (jTable == null) {
			jTable = new JTable();
			jTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			jTable.setPreferredSize(new Dimension(375, 200));
			jTable.setDefaultRenderer(Object.class, renderer);
			jTable.setRowHeight(20);
		}
		return jTable;
	}

	/**
	 * This method initializes buttonPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setPreferredSize(new Dimension(500, 60));
			buttonPanel.add(getAllSaveBtn(), null);
			buttonPanel.add(getOpenButton(), null);
			buttonPanel.add(getCloseBtn(), null);
			buttonPanel.add(jLabel2, null);
			buttonPanel.add(getHelpLabel(), null);
		}
		return buttonPanel;
	}

	/**
	 * @return the helpURL
	 */
	@Override
	protected String helpURL() {
		return helpURL;
	}

	private void addRow(AttachedFile att) {
		Vector vec = new Vector();

		// The first cell holds the saved local path once it is known, and the attachment name
		// before that.
		if (StringUtil.isExist(att.getLocalPath())) {
			vec.add(att.getLocalPath());
		} else {
			vec.add(att.getName());
		}
		vec.add(att.getName());
		vec.add(CAMUtil.formatSizeKB(att.size));
		vec.add(att.localPath);

		((DefaultTableModel) jTable.getModel()).addRow(vec);

	}

	/**
	 * This method initializes closeBtn
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getCloseBtn() {
		// Performs the same cleanup as the window-closing handler: it hides and disposes the
		// dialog, and unregisters it unless a download completed.
		if (closeBtn == null) {
			closeBtn = new JButton();
			closeBtn.setText("閉じる");
			closeBtn.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					RecvAttachedFileDialog.this.setVisible(false);
					RecvAttachedFileDialog.this.dispose();
					if (complateDownload == false) {

						MSG_DIALOG_MAP.remove(message.getIdStr());
					}
				}
			});
		}
		return closeBtn;
	}

	/**
	 * This method initializes allSaveBtn
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getAllSaveBtn() {
		// The save-all button always starts an asynchronous download.
		if (allSaveBtn == null) {
			allSaveBtn = new JButton();
			allSaveBtn.setText("全て保存");
			allSaveBtn.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					execute(false);
				}
			});
		}
		return allSaveBtn;
	}

	/**
	 * Resolves to the "temp" folder under the workspace path, so Main must already have an
	 * instance.
	 */
	public static String getTempDir() {
		Main main = Main.getInstance();
		String tempDir = new File(main.getWorkSpacePath(), "temp")
				.getAbsolutePath();
		return tempDir;
	}

	/**
	 * This method initializes downloadMonitorPanel
	 *
	 * @return javax.swing.JPanel

	 */
	private JPanel getDownloadMonitorPanel() {
		if (downloadMonitorPanel == null) {
			downloadMonitorPanel = new JPanel();
			// The field is already assigned at this point, so the nested getter returns this same
			// panel.
			downloadMonitorPanel.setLayout(new BoxLayout(getDownloadMonitorPanel(), BoxLayout.Y_AXIS));
			downloadMonitorPanel.setPreferredSize(new Dimension(450, 135));
			downloadMonitorPanel.setBorder(UIUtils.createTitledBorder("ダウンロード状況"));
			downloadMonitorPanel.add(getStatusPanel1(), null);
			downloadMonitorPanel.add(getStatusPanel2(), null);
		}
		return downloadMonitorPanel;
	}

	/**
	 * This method initializes downloadMonitorEditorPane
	 *
	 * @return javax.swing.JEditorPane
	 */
	private JEditorPane getDownloadMonitorEditorPane() {
		if (downloadMonitorEditorPane == null) {
			// The text/html content type supplies the HTMLEditorKit that onMessege casts to. The
			// document is then replaced by the one TextPaneUtil.getHTMLDocument builds with the
			// default font at size 12.
			downloadMonitorEditorPane = new JEditorPane("text/html", "");
			downloadMonitorEditorPane.setText("\n");
			downloadMonitorEditorPane.setEditable(false);
			downloadMonitorEditorPane.setSize(new Dimension(540, 70));
			downloadMonitorEditorPane.setBackground(Color.white);
			downloadMonitorEditorPane.setPreferredSize(new Dimension(520, 70));
			downloadMonitorEditorPane.setDocument(TextPaneUtil
					.getHTMLDocument(CAMConst.defaultFontName, 12));
		}
		return downloadMonitorEditorPane;
	}

	/**
	 * This method initializes downloadMonitorScrollPane
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getDownloadMonitorScrollPane() {
		if (downloadMonitorScrollPane == null) {
			downloadMonitorScrollPane = new JScrollPane();
			downloadMonitorScrollPane.setPreferredSize(new Dimension(500, 120));
			downloadMonitorScrollPane
					.setViewportView(getDownloadMonitorEditorPane());

		}

		return downloadMonitorScrollPane;
	}

	/**
	 * This method initializes openButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getOpenButton() {

		// This getter builds a new button on every call, and it is called from getButtonPanel. The
		// button starts disabled. Completion in downloadFile2 enables it and onAbort disables it.
		// Its action opens savedBaseDir only when that folder exists.
		openButton = new JButton();
		openButton.setText("保存先を開く");
		openButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (savedBaseDir != null && savedBaseDir.exists()) {
					UIUtils.openFile(savedBaseDir);
				}
			}
		});
		openButton.setEnabled(false);
		return openButton;
	}

	/**
	 * This method initializes openFirstCheckBox
	 *
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getIsOpenFirstCheckBox() {

		// The initial state comes from the config. makeTbale unselects and disables the box when
		// any attachment name fails isSafeFile.
		if (openFirstCheckBox == null) {
			openFirstCheckBox = new JCheckBox();
			openFirstCheckBox.setSelected(config.isOpenFirstFile());
			openFirstCheckBox.setText("保存完了後、最初のファイルを開く");
			openFirstCheckBox.setToolTipText("安全なファイルのみこのオプションが有効となります。");
			openFirstCheckBox.setHorizontalAlignment(SwingConstants.LEFT);
			openFirstCheckBox.setMnemonic(KeyEvent.VK_UNDEFINED);
			openFirstCheckBox.setPreferredSize(new Dimension(220, 15));
		}
		return openFirstCheckBox;
	}

	private File confirmAndCreateDir(File baseDir) {
		try {
			// The path is canonicalised first, so "." and ".." parts are resolved before the user
			// sees the prompt. An IOException here shows an error and returns null.
			String path = baseDir.getCanonicalPath();

			if (baseDir.exists()) {
			} else {

				int ret = MsgDialog.showOptionDialog(
						"指定のフォルダ[" + path + "]は存在しません。\n"
								+ "作成しますか？");

				// When the user declines, removeHistory is called with no argument and null tells
				// the caller to stop.
				if (ret != JOptionPane.OK_OPTION) {// 中止

					saveDirComboBox.removeHistory();
					return null;
				}

				try {
					// A failed mkdirs and a folder that is still missing afterwards both go
					// through error.
					IOUtil.mkdirs(path);
				} catch (Exception e1) {
					error(path);
					return null;
				}

				if (!new File(path).exists()) {
					error(path);
					return null;
				}
			}

			// An existing folder is returned in canonical form without any write check.
			return new File(path).getCanonicalFile();
		} catch (IOException e) {
			ErrorHandler.dispose(e);
			MsgDialog.showErrorMessage("指定のフォルダ[" + baseDir.getAbsolutePath()
					+ "]には保存できません。");

			return null;
		}
	}

	/**
	 * @param path
	 */
	private void error(String path) {
		// Clears history through the no-argument removeHistory, then shows the path that could not
		// be created.
		saveDirComboBox.removeHistory();
		MsgDialog.showErrorMessage("指定のフォルダ[" + path + "]は作成できませんでした。");
	}

	/**
	 * This method initializes autoDecriptCheckBox
	 *
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getAutoDecriptCheckBox() {
		// Enabled and selected only when the message has an encrypted attachment. downloadFile2
		// copies its state onto each encrypted attachment.
		if (autoDecriptCheckBox == null) {
			autoDecriptCheckBox = new JCheckBox();
			autoDecriptCheckBox.setText("ダウンロード後暗号化ファイル復号");
			autoDecriptCheckBox.setEnabled(message.hasEncriptFile());
			// enable:ファイルが暗号化されているか？
			autoDecriptCheckBox.setPreferredSize(new Dimension(220, 21));
			autoDecriptCheckBox.setSelected(message.hasEncriptFile());
		}
		return autoDecriptCheckBox;
	}

	/**
	 * This method initializes addSendUserNameCheckBox
	 *
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getAddSendUserNameCheckBox() {
		// When selected, downloadFile2 saves into a subfolder named after the sender's
		// file-name-safe user name.
		if (addSendUserNameCheckBox == null) {
			addSendUserNameCheckBox = new JCheckBox();
			addSendUserNameCheckBox.setSelected(config.isAddSendUserName());
			addSendUserNameCheckBox.setPreferredSize(new Dimension(220, 21));
			addSendUserNameCheckBox.setToolTipText("保存先フォルダの直下に、送信者の名前でフォルダを作成して保存します");
			addSendUserNameCheckBox.setText("送信者の名前でフォルダを作成");
		}
		return addSendUserNameCheckBox;
	}

	/**
	 * This method initializes addDateFolderCheckBox
	 *
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getAddDateFolderCheckBox() {
		// When selected, downloadFile2 saves into a subfolder named with the current time in
		// yyyyMMdd_HHmm form.
		if (addDateFolderCheckBox == null) {
			addDateFolderCheckBox = new JCheckBox();
			addDateFolderCheckBox.setSelected(config.isAddDateFolder());
			addDateFolderCheckBox.setPreferredSize(new Dimension(220, 21));
			addDateFolderCheckBox.setToolTipText("保存先フォルダの直下に、日付時刻でフォルダを作成して保存します");
			addDateFolderCheckBox.setText("日付時刻でフォルダを作成");
		}
		return addDateFolderCheckBox;
	}

	/**
	 * This method initializes saveOptionPanel
	 *
	 * @return javax.swing.JPanel

	 */
	private JPanel getSaveOptionPanel() {
		if (saveOptionPanel == null) {
			java.awt.FlowLayout flowLayout1 = new FlowLayout();
			flowLayout1.setAlignment(java.awt.FlowLayout.LEFT);
			saveOptionPanel = new JPanel();
			saveOptionPanel.setPreferredSize(new Dimension(160, 31));
			saveOptionPanel.setLayout(flowLayout1);
			saveOptionPanel.add(getSameFileConfirmCheckBox(), null);
			saveOptionPanel.add(getAddSendUserNameCheckBox(), null);
			saveOptionPanel.add(getAddDateFolderCheckBox(), null);
			saveOptionPanel.add(getOpenFolderCheckBox(), null);
			saveOptionPanel.add(getIsOpenFirstCheckBox(), null);
			saveOptionPanel.add(getAutoDecriptCheckBox(), null);
			saveOptionPanel.add(getAutoDownloadCheckBox(), null);

			// The help text quotes the labels of four other checkboxes, so those getters must run
			// first, which the add calls above ensure.
			autoDwnHelpLB = new HelpIconLabel("こ" +
					"のチェックをオンにした場合、受信直後自動的にダウンロードを開始しま" +
					"す。\nまた、ダウンロードの際に強制的に次のオプションがオンになり、\n" +
					"・" + addSendUserNameCheckBox.getText() + "\n"
					+ "・" + addDateFolderCheckBox.getText() + "\n\n" +
					"次のオプションはオフになります。\n" + "・" + openFirstCheckBox.getText() + "\n"
					+ "・" + openFolderCheckBox.getText() + "\n");

			saveOptionPanel.add(autoDwnHelpLB, null);
			saveOptionPanel.add(getConfirm100MCheckBox(), null);

			// For DocShare messages the auto-download box and its help label are removed from the
			// panel. The box still exists, so the option-save button still stores its state.
			if (message.getClass().getName().endsWith("DocShareMessage")) {
				saveOptionPanel.remove(getAutoDownloadCheckBox());
				saveOptionPanel.remove(autoDwnHelpLB);
			}
		}
		return saveOptionPanel;
	}

	/**
	 * This method initializes optionSaveButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getOptionSaveButton() {
		if (optionSaveButton == null) {
			// The button shows only an icon and a tooltip, with no text.
			optionSaveButton = new IconButton();
			optionSaveButton.setIcon(ImageRegistry.getImageIcon("save.gif"));
			optionSaveButton.setHorizontalAlignment(SwingConstants.CENTER);
			optionSaveButton.setMnemonic(KeyEvent.VK_UNDEFINED);
			optionSaveButton
					.setHorizontalTextPosition(SwingConstants.CENTER);
			optionSaveButton
					.setToolTipText("保存先、チェックボックスの状態を初期値として保存");
			optionSaveButton
					.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(java.awt.event.ActionEvent e) {

							// 保存先ディレクトリのチェック。
							String path = "";
							try {
								path = saveDirComboBox.getSelectedItem()
										.toString();
								if (!StringUtil.isExist(path)) {
									throw new IllegalStateException();
								}

								// A missing directory is created after confirmation, then
								// writability is tested by creating a ".test" file, which is
								// removed right after the check. Any failure, including an empty path, ends
								// in the access-error message.
								File baseDir = new File(path).getCanonicalFile();
								if (!baseDir.exists()) {
									baseDir = confirmAndCreateDir(baseDir);
									if (baseDir == null) {
										return;
									}
								}

								File testF = new File(baseDir, ".test");
								testF.deleteOnExit();

								if (testF.createNewFile() == false) {
									throw new IllegalStateException();
								}
								testF.delete();
								String saveDir = baseDir.getCanonicalPath();

								// Each value written here becomes the initial state the getters
								// read when the next dialog is built. The rename, open-folder,
								// open-first, subfolder, auto-download and 100 MB choices are all
								// included.
								config.setSaveDir(saveDir);
								config.setSameFileConfirm(sameFileConfirmCheckBox
										.isSelected());
								config.setOpenFolder(openFolderCheckBox
										.isSelected());
								config.setOpenFirstFile(openFirstCheckBox
										.isSelected());

								config
										.setAddSendUserName(addSendUserNameCheckBox
												.isSelected());
								config.setAddDateFolder(addDateFolderCheckBox
										.isSelected());

								config.setAutoDownload(autoDownloadCheckBox
										.isSelected());

								config.setConfirm100MBFile(confirm100MCheckBox
										.isSelected());

								// XMLPersistence.store writes the config, and the confirmation
								// message is shown only after it returns without an exception.
								XMLPersistence.store(config);

								MsgDialog
										.showInfoMessage(
												JOptionPane.getRootFrame(),
												"保存オプションを初期値として保存しました。");

							} catch (Exception e2) {
								MsgDialog
										.showInfoMessage(
												JOptionPane.getRootFrame(),
												"保存先 [" + path
														+ "]"
														+ " のフォルダはアクセスできません。変更してください。");
							}

						}
					});

		}
		return optionSaveButton;
	}

	/**
	 * This method initializes jPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel() {

		if (jPanel == null) {
			java.awt.FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(java.awt.FlowLayout.LEFT);
			// The large vertical gap pushes the save-defaults button down within its narrow
			// column.
			flowLayout.setVgap(80);
			jPanel = new JPanel();
			jPanel.setLayout(flowLayout);
			jPanel.setPreferredSize(new Dimension(63, 40));
			jPanel.add(getOptionSaveButton(), null);
			jPanel.setAlignmentY(1.0f);

		}
		return jPanel;
	}

	/**
	 * This method initializes statusPanel1
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getStatusPanel1() {
		if (statusPanel1 == null) {
			// The done label stays hidden until downloadFile2 completes. The bar, text pane,
			// cancel button and label share one left-aligned row.
			statusLabel = new JLabel();
			statusLabel.setText(" 完了 ");
			statusLabel.setVisible(false);
			statusLabel.setOpaque(true);
			statusLabel.setBackground(new Color(255, 204, 204));
			java.awt.FlowLayout flowLayout2 = new FlowLayout();
			flowLayout2.setAlignment(java.awt.FlowLayout.LEFT);
			statusPanel1 = new JPanel();
			statusPanel1.setLayout(flowLayout2);
			statusPanel1.add(getJProgressBar(), null);
			statusPanel1.add(getJTextPane(), null);
			statusPanel1.add(getCancelDownLoadButton(), null);
			statusPanel1.add(statusLabel, null);
		}
		return statusPanel1;
	}

	/**
	 * This method initializes jProgressBar
	 *
	 * @return javax.swing.JProgressBar
	 */
	private JProgressBar getJProgressBar() {
		if (jProgressBar == null) {
			jProgressBar = new JProgressBar();
			jProgressBar.setPreferredSize(new Dimension(380, 16));
			// The range 0 to 100 matches the percent values built by the listener callbacks and by
			// downloadFile2.
			jProgressBar.setMinimum(0);
			jProgressBar.setMaximum(100);

		}
		return jProgressBar;
	}

	/**
	 * This method initializes jTextPane
	 *
	 * @return javax.swing.JTextPane
	 */
	private JTextPane getJTextPane() {
		if (jTextPane == null) {
			jTextPane = new CAMTextPane();

		}
		return jTextPane;
	}

	/**
	 * This method initializes cancelDownLoadButton
	 *
	 * @return javax.swing.JButton

	 */
	private JButton getCancelDownLoadButton() {
		if (cancelDownLoadButton == null) {
			cancelDownLoadButton = new JButton();
			// The button starts disabled. execute shows and enables it for each download.
			cancelDownLoadButton.setEnabled(false);
			cancelDownLoadButton.setIcon(ImageRegistry
					.getImageIcon("delete.png"));
			cancelDownLoadButton.setPreferredSize(new Dimension(77, 25));
			cancelDownLoadButton.setText("中止");
			cancelDownLoadButton.setBorder(null);
			cancelDownLoadButton
					.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(java.awt.event.ActionEvent e) {

							// Cancelling needs the sender to be on v2.50.66 or later. Otherwise
							// nothing is changed. A sender absent from the list is cancelled locally.
							User sender = UserManager.get(message.getUserId());
							if (sender != null && sender.isAboveVersion("2.50.66") == false) {
								MsgDialog
										.showInfoMessage("ダウンロードの中止処理は、相手ユーザがv2.50.66以降で対応可能です。");
								return;
							}

							// Hides the bar and enables close, then sets client.cancel on the
							// current client. Clearing complateDownload means that closing the
							// dialog afterwards unregisters it.
							jProgressBar.setVisible(false);
							closeBtn.setEnabled(true);
							client.cancel = true;
							complateDownload = false;
						}
					});
		}
		return cancelDownLoadButton;
	}

	/**
	 * This method initializes statusPanel2
	 *
	 * @return javax.swing.JPanel

	 */
	private JPanel getStatusPanel2() {
		if (statusPanel2 == null) {
			java.awt.FlowLayout flowLayout3 = new FlowLayout();
			flowLayout3.setAlignment(java.awt.FlowLayout.LEFT);
			// An ExpandPanel titled "詳細" holds the scrollable HTML log.
			statusPanel2 = new ExpandPanel();
			statusPanel2.setLayout(flowLayout3);
			statusPanel2.setPreferredSize(new Dimension(520, 50));
			statusPanel2.add(getDownloadMonitorScrollPane(), null);
			((ExpandPanel) statusPanel2).initialize("詳細", true, 120);
		}
		return statusPanel2;
	}

	/**
	 * This method initializes autoDownloadCheckBox
	 *
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getAutoDownloadCheckBox() {
		if (autoDownloadCheckBox == null) {
			autoDownloadCheckBox = new JCheckBox();
			// Within this dialog the box is read only by the option-save button, which stores its
			// state in the config.
			autoDownloadCheckBox.setSelected(config.isAutoDownload());
			autoDownloadCheckBox.setPreferredSize(new Dimension(160, 21));
			autoDownloadCheckBox.setText("自動ダウンロードを行う");
		}
		return autoDownloadCheckBox;
	}

	/**
	 * This method initializes confirm100MCheckBox
	 *
	 * @return javax.swing.JCheckBox

	 */
	private JCheckBox getConfirm100MCheckBox() {
		if (confirm100MCheckBox == null) {
			confirm100MCheckBox = new JCheckBox();
			// When selected, downloadFile2 asks before each attachment of at least 100000000
			// bytes. A refusal skips that file.
			confirm100MCheckBox.setSelected(config.isConfirm100MBFile());
			confirm100MCheckBox.setText("100MB以上のファイルは確認");
		}
		return confirm100MCheckBox;
	}

}
