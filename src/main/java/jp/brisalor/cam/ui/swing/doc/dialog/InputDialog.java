/*
 * Builds and runs the modal dialog for posting a new shared document or editing an existing one.
 * Before it is shown, the dialog binds its form controls to the DocShareMessage held in doc. On
 * execute, check() validates the input, setValue() and setCommonValue() copy the form back into
 * doc, and after the user confirms, attachments are prepared and a background thread sends doc to
 * the server. While the dialog is open, its own InputPanel replaces the main window's input panel,
 * and the original is put back when the window is closed.
 */
package jp.brisalor.cam.ui.swing.doc.dialog;

import app.swing.component.EditableCombBox;
import app.swing.component.EncryptPasswordField;
import app.swing.component.ExpandPanel;
import app.swing.component.IconButton;
import app.swing.util.ComponentUtil;
import app.swing.util.ExpandPanelUtil;
import app.util.BeanUtil;
import app.util.CollectionsUtil;
import app.util.EncryptUtil;
import app.util.IOUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ipmsg.AttachedXXX;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.InputPanel;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.HintIconLabel;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.doc.DocShareConst;
import jp.brisalor.cam.ui.swing.doc.DocShareMessage;
import jp.brisalor.cam.ui.swing.doc.DocShareUtil;
import jp.brisalor.cam.ui.swing.doc.DocType;
import jp.brisalor.cam.ui.swing.doc.JTreeDocShare;
import jp.brisalor.cam.ui.swing.doc.NodeDocFolder;
import jp.brisalor.cam.ui.swing.doc.NodeDocShare;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * 文書共有 新規投稿、修正ダイヤログ
 */
public class InputDialog extends CommonDialog {

	private static final Logger logger = Logger.getLogger(InputDialog.class.getName());

	/**
	 * Dialog width; DIALOG_HSIZE is its height, and both are applied in initialize().
	 */
	protected static int DIALOG_WSIZE = 630;

	protected static int DIALOG_HSIZE = 750;

	protected static int COMPRNENT_WSIZE = 600;

	protected static int COMPRNENT_HSIZE = 640;

	/**
	 * Base height of the embedded InputPanel; DocBottomResize sets the panel to this height, or
	 * this plus 25 when it expands.
	 */
	protected static int INPUTPANEL_HSIZE = 200;

	/**
	 * The document being posted or edited; the getters read it to seed the controls, and
	 * setValue() writes the form back into it.
	 */
	public DocShareMessage doc = new DocShareMessage();

	/**
	 * Snapshot of doc taken when an edit starts; setValue() checks it to tell whether the document
	 * was already circular before the edit.
	 */
	public DocShareMessage beforeDoc;

	protected JPanel centerPanel = null;

	protected JPanel contributePanel = null;

	protected JLabel folderLb = null;

	protected EditableCombBox folderCB = null;

	protected JLabel contentsLb = null;

	protected InputPanel inputPanel = null;

	protected JPanel aclPanel = null;

	protected ButtonGroup openAclGroup = new ButtonGroup();

	protected JRadioButton allRB = null;

	protected JRadioButton groupRB = null;

	protected JRadioButton userRB = null;

	protected ButtonGroup noticeGroup = new ButtonGroup();

	protected JRadioButton instancyRB = null;

	protected JRadioButton periodicRB = null;

	protected JRadioButton noNoticeRB = null;

	protected JRadioButton instancyNoRB = null;

	protected JPanel groupPanel = null;

	protected JLabel selectGroupLB = null;

	protected JPanel userPanel = null;

	protected JLabel selectUserLB = null;

	protected JButton userSelectButton = null;

	protected JPanel allPanel = null;

	protected JPanel noticePanel = null;

	protected JLabel noticeHintLB = null;

	protected JLabel typeLB = null;

	protected JComboBox typeCB = null;

	protected JLabel titleLabel = null;

	protected JComboBox titleCB = null;

	protected JLabel typeHintLB = null;

	protected JLabel folderHIntLB = null;

	/**
	 * Holds the main window's input panel while this dialog's panel is installed in its place, so
	 * it can be restored on close.
	 */
	protected InputPanel mainInputPanel = null;

	/**
	 * アクセス権限：パスワード暗号化
	 */
	protected JCheckBox passCheckBox = null;

	protected EncryptPasswordField jPasswordField = null;

	protected JLabel passLabel = null;

	protected JLabel passCommentLabel = null;

	private JButton insSlashButton = null;
	private JButton selectGroupButton = null;

	/**
	 * 添付ファイル暗号化
	 */
	private JCheckBox encriptFileCheckBox = null;

	/**
	 * This is the default constructor
	 */
	public InputDialog() {
		// Opens as a modal dialog owned by the main window.
		super(Main.getInstance(), true);
	}

	@Override
	protected String helpURL() {
		return "http://help.example/blog-entry-131.html#input";
	}

	/**
	 * This method initializes this
	 */
	@Override
	public void initialize() {
		// Runs before super.initialize(), so actionName, desc and, for edits, beforeDoc are
		// already set when the base initialization runs.
		initUpdateOperation();
		super.initialize();
		setSize(DIALOG_WSIZE, DIALOG_HSIZE);
		setPreferredSize(new java.awt.Dimension(DIALOG_WSIZE, DIALOG_HSIZE));
		// The radio buttons are grouped so only one access-scope choice and one notice choice can
		// be selected at a time.
		openAclGroup.add(allRB);
		openAclGroup.add(groupRB);
		openAclGroup.add(userRB);
		noticeGroup.add(instancyRB);
		noticeGroup.add(periodicRB);
		noticeGroup.add(noNoticeRB);
		noticeGroup.add(instancyNoRB);

		if (RuntimeUtils.isJava16Above()) {
			setIconImage(DocShareConst.docshare_editIcon.getImage());
		}

		setDisable();
		// inputパネルをアクティブにする
		mainInputPanel = Main.getInstance().inputPanel;
		Main.getInstance().inputPanel = inputPanel;
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// 自分の親に設定を戻す
				Main.getInstance().inputPanel = mainInputPanel;
			}
		});
		setLocationRelativeTo(null);
	}

	/**
	 * 各種更新(新規投稿、投稿内容の修正)時の初期設定を行う
	 */
	protected void initUpdateOperation() {
		// Operation 0 is a new post and 2 is an edit; any other value leaves actionName and desc
		// unset and takes neither branch's setup.
		switch (doc.getUpdateOperation()) {
		case 0:
			// 共有文書手続き
			doc.setUpdateOperation(0);
			actionName = "新規投稿";
			desc = "文書管理へ新規投稿を行います。";
			this.selectOpenACLGroup();
			break;
		case 2:
			// 修正手続き
			beforeDoc = (DocShareMessage) BeanUtil.copy(doc);
			doc.setUpdateOperation(2);
			actionName = "投稿内容の修正";
			desc = "投稿内容の修正を行います。";
			// For an edit, existing attachments are dropped, so an edit that is not reattached is
			// sent without files.
			this.hasAttachmentConfirm();
			break;
		default:
			break;
		}
	}

	/**
	 * 公開先がグループでユーザ未指定の場合、自分のグループを公開先に加える
	 */
	protected void selectOpenACLGroup() {
		// Example: the open scope is group, the user is in group "sales", no user IDs are chosen,
		// and the group list lacks "sales", so "sales" is appended; if any condition fails, the
		// list is left unchanged.
		String group = UserManager.currentUser().getGroup();

		if (doc.getOpenAcl().equals(DocShareConst.OPENACL_GROUP)
				&& StringUtil.isExist(group)
				&& doc.getOpenAclUserIDs().isEmpty()
				&& !doc.getOpenAclGroups().contains(group)) {

			doc.getOpenAclGroups().add(group);
		}
	}

	/**
	 * 添付ファイルが存在する場合は<br>
	 * 再度添付させる対応を行う<br>
	 *
	 * テキスト以外の修正を行ったとみなす
	 */
	protected void hasAttachmentConfirm() {
		// Clearing happens before the message, so the dialog opens with no attachments shown.
		if (doc.hasAttachment()) {
			doc.getAttachments().clear();
			MsgDialog.showInfoMessage(this,
					"添付ファイルの修正が必要な場合は、再度添付し直してください。\n\n"
							+ "※添付ファイルが無い場合は、添付ファイル以外を修正します。");
		}
	}

	/**
	 * 各処理に対応したコンポネントを使用不可にする
	 */
	protected void setDisable() {
	}

	/**
	 * 公開設定の変更を可能にするコンポネントをEnableにする
	 */
	protected void setSelectOpenACL() {
		// Enables only the radio button that matches doc's current scope, so the other two cannot
		// be chosen.
		this.allRB.setEnabled(doc.getOpenAcl().equals(DocShareConst.OPENACL_ALL));
		this.groupRB.setEnabled(doc.getOpenAcl().equals(DocShareConst.OPENACL_GROUP));
		this.userRB.setEnabled(doc.getOpenAcl().equals(DocShareConst.OPENACL_USER));
	}

	/**
	 * 実行ボタンが押下された後の処理
	 *
	 * @param e
	 */
	@Override
	protected void executeButtonPerformed(ActionEvent e) {
		// Validation comes first; check() may also convert long text into an attachment and still
		// return false, so the user has to press execute again.
		if (!check()) {
			return;
		}
		// doc is filled before the confirmation prompt, because the prompt text comes from doc; if
		// the user declines, doc keeps these values.
		setValue();

		int ret = MsgDialog.showOptionDialog(this, "サーバに送信しますが"
				+ "よろしいですか？\n\n" + doc.getDocShareConfirmInfo());
		// Any answer other than the first option (index 0) cancels without sending.
		if (ret != 0) {
			return; // 終了
		}
		// 暗号化チェックボックスを削除する
		inputPanel.addFilePanel.remove(encriptFileCheckBox);
		// 添付ファイル暗号化
		createAttacheFile();
		startProgress();
		// Sending, stopping the progress display, the balloon notice and deleting encrypted files
		// run in this order on one background thread, so deletion happens only after forwardServer
		// has returned.
		new Thread() {
			@Override
			public void run() {
				DocShareUtil.forwardServer(doc, InputDialog.this);
				stopProgress();
				DocShareUtil.noticeBallon(doc);
				// 暗号化されたファイルは削除する
				deleteEncriptAttacheFile();
			}
		}.start();
	}

	/***
	 * 添付されたファイルを暗号化、識別可能な添付ファイルを作成する。<br>
	 * ＜暗号化されるもの＞<br>
	 * １，チェックボックスが選択されている場合、添付ファイルは暗号化される。<br>
	 *
	 * @see DocShareUtil#isFileView
	 */
	private void createAttacheFile() {
		// Random offset from 0 to 999 added to each index; for example, with add = 417, three
		// attachments get ids 417, 418 and 419.
		int add = (int) (Math.random() * 1000);
		for (int i = 0; i < doc.getAttachments().size(); i++) {
			AttachedFile att = (AttachedFile) doc.getAttachments().get(i);
			att.id = (i + add);
			String name = att.getName().toLowerCase();
			// When the encryption box is checked, every attachment is encrypted; otherwise only
			// names accepted by DocShareUtil.isFileView are flagged isFileView.
			if (encriptFileCheckBox.isSelected()) {
				att.setSecretKey("<PASSPHRASE>");
				AttachedXXX.encriptFile(att);
				// The key is cleared right after encryption so it does not travel with the
				// attachment.
				att.setSecretKey(null); // セキュアデータは転送しない
			} else if (DocShareUtil.isFileView(name)) {
				// 転送不要
				att.isFileView = true;
			}
		}
	}

	/**
	 * 暗号化された添付ファイルを削除する
	 */
	private void deleteEncriptAttacheFile() {
		for (int i = 0; i < doc.getAttachments().size(); i++) {
			AttachedFile att = (AttachedFile) doc.getAttachments().get(i);
			String name = att.getName().toLowerCase();
			// Only attachments that are both marked encrypted and named with the .encryptcam
			// suffix are deleted; the name is lowercased first, so the suffix check ignores case.
			if (att.isEncript() && name.endsWith(".encryptcam")) {
				att.getFile().delete();
				logger.config("delete : " + att.getFile().getAbsolutePath());
			}
		}
	}

	/**
	 * 文書共有キューに登録する準備
	 */
	protected void setValue() {
		// Common fields and the message body are set first; currentTime is then reused so create,
		// read and update times match.
		setCommonValue();
		String currentTime = DocShareUtil.getCurrentTime();

		switch (doc.getUpdateOperation()) {
		case 0: // 共有文書手続き
			// Only a new post gets a fresh thread ID and creation time; an edit keeps the existing
			// ones.
			doc.createThreadID();
			doc.setCreateTime(currentTime);
			break;
		case 2: // 修正手続き
			break;
		}

		// 文書情報設定
		doc.setDocType(((DocType) this.typeCB.getSelectedItem()).type);
		// Records the poster as having read the document at the update time.
		doc.getReadTimes().put(UserManager.currentUserId(), currentTime);
		doc.setUpdateTime(currentTime);

		// 各選択項目を登録、変更
		doc.setFolder(this.folderCB.getSelectedItem().toString());
		doc.setTitle(this.titleCB.getSelectedItem().toString());

		String openacl = "";
		// Each scope clears the lists it does not use: all clears both, group clears user IDs, and
		// user clears groups. If no button is selected, openacl stays an empty string.
		if (this.allRB.isSelected()) {
			openacl = DocShareConst.OPENACL_ALL;
			doc.getOpenAclGroups().clear();
			doc.getOpenAclUserIDs().clear();
		} else if (this.groupRB.isSelected()) {
			openacl = DocShareConst.OPENACL_GROUP;
			doc.getOpenAclUserIDs().clear();
		} else if (this.userRB.isSelected()) {
			openacl = DocShareConst.OPENACL_USER;
			doc.getOpenAclGroups().clear();
		}
		doc.setOpenAcl(openacl);

		if (passCheckBox.isSelected()) {
			// The password is lowercased before it is encrypted, which matches the lowercase hint
			// shown next to the field; leaving the box unchecked clears any stored password.
			doc.setPassword(EncryptUtil.encryptStr(new String(
					jPasswordField.getPassword()).toLowerCase(),
					"<PASSPHRASE>"));
		} else {
			doc.setPassword(null);
		}

		// 回覧文書の場合は回覧完了フラグリストを作成
		if (doc.isDocTypeCircular()
				&& (doc.getUpdateOperation() == 0 || doc
						.getUpdateOperation() == 2
						&& !beforeDoc.isDocTypeCircular())) {

			List<User> noticeList = doc.getOpenUsers(true);
			for (Iterator<User> iter = noticeList.iterator(); iter.hasNext();) {
				User user = iter.next();
				// Each open user starts with an empty comment list, keyed by user ID.
				doc.getReadComments().put(user.getUserId(), new ArrayList<>());
			}
		}

	}

	/**
	 * 共通設定
	 */
	protected void setCommonValue() {
		doc.setVersion(ApplicationConfig.version);
		// メッセージ情報を作成する
		inputPanel.createMessage("文書管理", new ArrayList<User>());
		// Marked as opened because the poster is the author.
		doc.setOpened(true); // 新規投稿は開封済みとする
		User user = UserManager.currentUser();
		doc.setUserId(user.getUserId());
		doc.setIpAddress(user.getIpAddress());
		doc.setPort(IPMessenger.port);
		// Message class is fixed at 2 for document-share posts.
		doc.setMessageClass(2);
		// 通知
		String notice = "";
		// The notice value follows the selected button; if none is selected, it is stored as an
		// empty string.
		if (this.instancyRB.isSelected()) {
			notice = DocShareConst.NOTICE_INSTANCY;
		} else if (this.periodicRB.isSelected()) {
			notice = DocShareConst.NOTICE_PERIODIC;
		} else if (this.noNoticeRB.isSelected()) {
			notice = DocShareConst.NOTICE_NO;
		} else if (this.instancyNoRB.isSelected()) {
			notice = DocShareConst.NOTICE_INSTANCY_NO;
		}
		doc.setNotice(notice);
	}

	/**
	 * 入力内容を検査する<br>
	 *
	 * @return boolean チェック結果
	 */
	protected boolean check() {
		// Checks run in order and stop at the first failure, which shows a message and, where
		// there is a field, moves focus to it.
		if (!UserManager.isServerAvailable()) {
			MsgDialog.showInfoMessage(this, "CAMServerを認識できないため、\n文書管理への投稿をできません。");
			return false;
		}
		if (!checkFolder()) {
			return false;
		}
		if (!StringUtil.isExist(titleCB.getSelectedItem().toString())) {
			MsgDialog.showInfoMessage(titleCB, "タイトルが入力されていません");
			titleCB.requestFocusInWindow();
			return false;
		}
		// Empty text is accepted only when doc already has an attachment.
		if (!StringUtil.isExist(inputPanel.getJTextPane()) && !doc.hasAttachment()) {
			MsgDialog.showInfoMessage(inputPanel, "内容が入力されていません");
			inputPanel.requestFocusInWindow();
			return false;
		}
		// The password rule is checked only when a password is required;
		// EncryptPasswordField.check() decides whether it passes.
		if (passCheckBox.isSelected() && !jPasswordField.check()) {
			return false;
		}

		// メッセージの文字数を規定より超えた場合は送信しない。
		if (inputPanel.getJTextPane().getText().getBytes().length > 30000) {

			int ret = MsgDialog.showOptionDialog("メッセージは送信可能な文字数を超えています。\n"
					+ "(UDPパケットの最大長を超えています。)\n" + "\n"
					+ "ファイルに添付しますか？\n");
			if (ret == 0) {
				// The overflow text is written to a file in the work directory, named by the
				// current milliseconds, then attached, and the text pane is emptied.
				String path = Main.getInstance().getWorkPath() + File.separator
						+ System.currentTimeMillis() + ".txt";
				try {
					IOUtil.writeFileLine(path, inputPanel.getJTextPane().getText());
					inputPanel.getJTextPane().setText("");
					doc.addAttachment(new File(path));
					inputPanel.showAttachedButton();
					MsgDialog.showInfoMessage("文書をファイルに添付しました。");

				} catch (IOException e) {
					// A write failure is rethrown unchecked, so the dialog does not attach
					// anything.
					throw new RuntimeException(e);
				}
			}
			// Returns false whether the user accepts or declines, so nothing is sent on this
			// press.
			return false;
		}

		return true;
	}

	/**
	 * フォルダを確認
	 */
	protected boolean checkFolder() {
		// フォルダ名前チェック
		if (folderCB != null) {
			String fol = folderCB.getSelectedItem().toString();
			if (!StringUtil.isExist(fol)) {
				MsgDialog.showInfoMessage(folderCB, "フォルダが入力されていません");
				folderCB.requestFocusInWindow();
				return false;
			}
			// Examples: "Sales/Board" passes, while "/Sales" and "Sales/" are rejected, because
			// slashes only separate subfolders.
			if (fol.startsWith("/") || fol.endsWith("/")) {
				MsgDialog.showInfoMessage(folderCB, "フォルダ名の先頭、または最後に/を入力できません。"
						+ "\nサブフォルダを作成する場合は下記のように入力してください。"
						+ "\n\n　例）システム部/掲示板");
				folderCB.requestFocusInWindow();
				return false;
			}
			// Any name beginning with ゴミ箱, including a subfolder such as ゴミ箱/old, is rejected.
			if (fol.startsWith("ゴミ箱")) {
				MsgDialog.showInfoMessage(folderCB, "フォルダにゴミ箱が設定されています");
				folderCB.requestFocusInWindow();
				return false;
			}

		}
		return true;
	}

	@Override
	protected String getExecuteButtonText() {
		// The execute button's label comes from doc, so it reflects the operation set in
		// initUpdateOperation().
		return doc.getOperationString();
	}

	@Override
	protected String getCancelButtonText() {
		return "キャンセル";
	}

	/**
	 * This method initializes centerPanel
	 *
	 * @return javax.swing.JPanel
	 */
	@Override
	protected JPanel getCenterPanel() {

		// Built once; the lazy getters below create the contribute, access and notice sections in
		// that order.
		if (centerPanel == null) {
			FlowLayout flowLayout6 = new FlowLayout();
			flowLayout6.setHgap(10);
			flowLayout6.setVgap(10);
			centerPanel = new JPanel();
			centerPanel.setSize(new java.awt.Dimension(615, 640));
			centerPanel.setLayout(flowLayout6);
			centerPanel.setPreferredSize(new java.awt.Dimension(COMPRNENT_WSIZE, COMPRNENT_WSIZE));
			centerPanel.add(getContributePanel(), null);
			centerPanel.add(getAclPanel(), null);
			centerPanel.add(getNoticePanel(), null);
			centerPanel.setBorder(CAMConst.emptyBorder5);
		}
		return centerPanel;
	}

	/**
	 * This method initializes contributePanel
	 *
	 * @return javax.swing.JPanel
	 */
	protected JPanel getContributePanel() {
		// Uses a null layout, so every child is placed by the absolute bounds given here.
		if (contributePanel == null) {
			folderHIntLB = new HintIconLabel("フォルダ名は左ペインの文書管理タブでツリー上に整理されます。\n半角スラッシュ / で区切るとサブフォルダとして作成されます。");
			folderHIntLB.setBounds(new java.awt.Rectangle(408, 46, 23, 23));
			typeHintLB = new HintIconLabel(DocShareConst.DOC_TYPE_DESC);
			typeHintLB.setBounds(new java.awt.Rectangle(279, 18, 22, 23));
			titleLabel = new JLabel();
			titleLabel.setBounds(new java.awt.Rectangle(12, 75, 59, 25));
			titleLabel.setText("件名：");
			typeLB = new JLabel();
			typeLB.setBounds(new java.awt.Rectangle(12, 18, 61, 21));
			typeLB.setText("形式：");
			contentsLb = new JLabel();
			contentsLb.setBounds(new java.awt.Rectangle(12, 108, 59, 22));
			contentsLb.setText("内容：");
			folderLb = new JLabel();
			folderLb.setBounds(new java.awt.Rectangle(11, 45, 57, 21));
			folderLb.setText("フォルダ：");
			contributePanel = new JPanel();
			contributePanel.setBorder(UIUtils.createTitledBorder("投稿内容"));
			contributePanel.setLayout(null);
			contributePanel.setPreferredSize(new java.awt.Dimension(580, 330));
			contributePanel.add(folderLb, null);
			contributePanel.add(contentsLb, null);
			contributePanel.add(getInputPanel(), null);
			contributePanel.add(typeLB, null);
			contributePanel.add(getTypeCB(), null);
			contributePanel.add(titleLabel, null);
			contributePanel.add(getTitleCB(), null);
			contributePanel.add(getFolderCB(), null);
			contributePanel.add(typeHintLB, null);
			contributePanel.add(folderHIntLB, null);
			contributePanel.add(getInsSlashButton(), null);
		}
		return contributePanel;
	}

	/**
	 * This method initializes folderCB
	 *
	 * @return javax.swing.JComboBox
	 */
	protected JComboBox getFolderCB() {
		if (folderCB == null) {
			// The list is seeded with the folder names currently in the document tree.
			Vector<String> init = new Vector<String>(JTreeDocShare.rootNode.getFolderNames());
			folderCB = new EditableCombBox("category", init);
			folderCB.setSelectedItem(doc.getFolder());
			folderCB.setBounds(new java.awt.Rectangle(78, 45, 286, 25));
			folderCB.setPreferredSize(new java.awt.Dimension(122, 22));
			ComponentUtil.enableIME_KANJI(folderCB, true, false);
			// When the folder text ends with "/", focusing the field puts the caret at the end, so
			// the user can type a subfolder name straight away.
			folderCB.getTextComp().addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					String str = folderCB.getTextComp().getText();
					if (StringUtil.isExist(str) && str.endsWith("/")) {
						folderCB.getTextComp().setSelectionStart(
								folderCB.getTextComp().getDocument().getLength());
						folderCB.getTextComp().setSelectionEnd(
								folderCB.getTextComp().getDocument().getLength());
					}
				}
			});

			// 選択しているフォルダを表示する
			DefaultMutableTreeNode node = JTreeDocShare.getNode();
			// A folder already on doc wins; otherwise the folder comes from the tree selection,
			// either a folder node's name or the folder of a selected document. Any error here
			// leaves the selection unchanged.
			if (node != null && !StringUtil.isExist(doc.getFolder())) {
				try {
					String path = "";
					if (node instanceof NodeDocFolder) {
						NodeDocFolder f = (NodeDocFolder) node;
						path = f.getName();
					} else if (node instanceof NodeDocShare) {
						NodeDocShare d = (NodeDocShare) node;
						path = ((DocShareMessage) d.getUserObject()).getFolder();
					}
					folderCB.setSelectedItem(path);
				} catch (Exception e) {

				}
			}
			// 選択したフォルダがゴミ箱だった場合は空白表示とする
			if ("ゴミ箱".equals(folderCB.getTextComp()
					.getText())) {
				folderCB.setSelectedItem("");
			}
		}
		return folderCB;
	}

	/**
	 * This method initializes inputPanel
	 *
	 * @return jp.brisalor.cam.ui.swing.InputPanel
	 */
	protected InputPanel getInputPanel() {
		if (inputPanel == null) {
			inputPanel = new InputPanel();
			// Links the panel to doc, so attachments and message content are read from and written
			// to this document.
			inputPanel.message = doc;
			inputPanel.bottomResize = new DocBottomResize();

			inputPanel.setBounds(new java.awt.Rectangle(78, 108, 490, INPUTPANEL_HSIZE));
			inputPanel.setBorder(null);
			// 送信ボタン部のサイズを100にする
			inputPanel.sendPanel.setBorder(BorderFactory.createEmptyBorder(100, 5, 0, 2));
			inputPanel.sendPanel.setPreferredSize(new java.awt.Dimension(100, 100));

			inputPanel.addFileButton.setIcon(null);
			inputPanel.saveButton.setIcon(null);
			inputPanel.sealedLetterCheckBox.setVisible(false);
			inputPanel.addFilePullLabel.setVisible(false);
			inputPanel.sendButton.setVisible(false);
			inputPanel.initAfter();
			inputPanel.compactButtonText();
			inputPanel.bottomPanel.setPreferredSize(new java.awt.Dimension(320, 30));
			inputPanel.otherOptsTree.setVisible(false);
			inputPanel.getJTextPane().setText(doc.getMessage());
			inputPanel.getJTextPane().setToolTipText("");
			inputPanel.inputPullButton.setVisible(false);
			// The font toolbar is removed and added back so the encryption checkbox comes before
			// it in the bottom panel.
			inputPanel.bottomPanel.remove(inputPanel.fontStyleToolBar);
			inputPanel.bottomPanel.add(getEncriptFileCheckBox());
			inputPanel.bottomPanel.add(inputPanel.fontStyleToolBar);

			// The encryption checkbox is visible only while the attached-file button is showing.
			inputPanel.attachedFileBotton.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentShown(ComponentEvent e) {
					// 表示したら暗号化ボックスを表示する
					encriptFileCheckBox.setVisible(true);
				}

				@Override
				public void componentHidden(ComponentEvent e) {
					// 非表示になったら暗号化ボックスを非表示にする
					encriptFileCheckBox.setVisible(false);
				}
			});
			// Shows the attachment button at once when doc already has files.
			if (doc.hasAttachment()) {
				inputPanel.showAttachedButton();
			}
		}
		return inputPanel;
	}

	/**
	 * This method initializes typeCB
	 *
	 * @return javax.swing.JComboBox
	 */
	protected JComboBox getTypeCB() {
		if (typeCB == null) {
			// Items are DocType values; the current type is preselected by looking up doc's type
			// code.
			typeCB = new JComboBox(DocShareConst.DOC_TYPE_MAP.values().toArray());
			typeCB.setBounds(new java.awt.Rectangle(78, 18, 190, 22));
			typeCB.setPreferredSize(new java.awt.Dimension(88, 25));
			typeCB.setSelectedItem(DocShareConst.DOC_TYPE_MAP.get(doc.getDocType()));
		}
		return typeCB;
	}

	/**
	 * This method initializes aclPanel
	 *
	 * @return javax.swing.JPanel
	 */
	protected JPanel getAclPanel() {
		if (aclPanel == null) {

			passCommentLabel = new JLabel();
			passCommentLabel.setText("※英数小文字、4文字以上");
			passCommentLabel.setPreferredSize(new java.awt.Dimension(140, 20));
			passCommentLabel.setFont(CAMConst.commentFont);
			// The password hint and label start enabled only when doc already has a password; the
			// checkbox listener updates them later.
			passCommentLabel.setEnabled(StringUtil.isExist(doc.getPassword()));

			passLabel = new JLabel();
			passLabel.setText("パスワード：");
			passLabel.setPreferredSize(new java.awt.Dimension(70, 18));
			passLabel.setEnabled(StringUtil.isExist(doc.getPassword()));
			passLabel.setFont(CAMConst.commentFont);

			FlowLayout flowLayout5 = new FlowLayout();
			flowLayout5.setAlignment(java.awt.FlowLayout.LEFT);
			flowLayout5.setVgap(2);
			flowLayout5.setHgap(20);
			aclPanel = new ExpandPanel();
			aclPanel.setPreferredSize(new java.awt.Dimension(580, 150));
			aclPanel.setLayout(flowLayout5);
			aclPanel.add(getAllPanel(), null);
			aclPanel.add(getGroupPanel(), null);
			aclPanel.add(getUserPanel(), null);
			// The checkbox is created before the password field because EncryptPasswordField takes
			// it as a constructor argument.
			aclPanel.add(getPassCheckBox(), null);
			aclPanel.add(passLabel, null);
			aclPanel.add(getJPasswordField(), null);
			aclPanel.add(passCommentLabel, null);
			ExpandPanelUtil.makeExpandPanel(aclPanel, "公開設定", true);
		}
		return aclPanel;
	}

	/**
	 * This method initializes allRB
	 *
	 * @return javax.swing.JRadioButton
	 */
	protected JRadioButton getAllRB() {
		if (allRB == null) {
			allRB = new JRadioButton();
			// setSelected runs before any listener is added, so building the button never opens a
			// selection dialog.
			allRB.setSelected(doc.getOpenAcl().equals(DocShareConst.OPENACL_ALL));
			allRB.setText(DocShareConst.OPENACL_MAP
					.getProperty(DocShareConst.OPENACL_ALL));

			allRB.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
					}
				}
			});
		}
		return allRB;
	}

	/**
	 * This method initializes groupRB
	 *
	 * @return javax.swing.JRadioButton
	 */
	protected JRadioButton getGroupRB() {
		if (groupRB == null) {
			groupRB = new JRadioButton();
			groupRB.setSelected(doc.getOpenAcl().equals(DocShareConst.OPENACL_GROUP));
			groupRB.setText(DocShareConst.OPENACL_MAP
					.getProperty(DocShareConst.OPENACL_GROUP));

			groupRB.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// Selecting group shows the group button and opens the group chooser;
					// deselecting clears the chosen groups and their label and hides the button.
					if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
						selectGroupButton.setVisible(e.getStateChange() == java.awt.event.ItemEvent.SELECTED);
						showSelectGroup();
					} else {
						selectGroupLB.setText("");
						doc.getOpenAclGroups().clear();
						selectGroupButton.setVisible(e.getStateChange() == java.awt.event.ItemEvent.SELECTED);
					}
				}
			});
		}
		return groupRB;
	}

	private JButton getSelectGroupButton() {
		if (selectGroupButton == null) {
			selectGroupButton = new IconButton();
			// Visible only while the scope is group, matching the radio button listener.
			selectGroupButton.setVisible(doc.getOpenAcl().equals(
					DocShareConst.OPENACL_GROUP));
			selectGroupButton.setPreferredSize(new java.awt.Dimension(20, 20));
			selectGroupButton.setIcon(ImageRegistry.getImageIcon("group_unit.gif"));
			selectGroupButton.addActionListener(new java.awt.event.ActionListener() {

				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					showSelectGroup();
				}
			});
		}
		return selectGroupButton;
	}

	private void showSelectGroup() {

		// The dialog is modal, so setVisible blocks until it closes; its openAclGroups list is
		// then read.
		SelectGroupForDocDialog dialog = new SelectGroupForDocDialog(this, true);
		dialog.initialize();
		dialog.setVisible(true);
		String group = UserManager.currentUser().getGroup();
		// The poster's own group is always added, so the chosen group list includes the poster's
		// group, and it replaces doc's list.
		if (!dialog.openAclGroups.contains(group)) {
			dialog.openAclGroups.add(group);
		}
		doc.setOpenAclGroups(dialog.openAclGroups);
		selectGroupLB.setText(doc.getOpenAclGroupsStr());

	}

	/**
	 * This method initializes userRB
	 *
	 * @return javax.swing.JRadioButton
	 */
	protected JRadioButton getUserRB() {
		if (userRB == null) {
			userRB = new JRadioButton();
			userRB.setSelected(doc.getOpenAcl().equals(DocShareConst.OPENACL_USER));
			userRB.setText(DocShareConst.OPENACL_MAP.getProperty(DocShareConst.OPENACL_USER));

			userRB.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// Selecting user opens the user chooser; deselecting clears the user IDs, the
					// label's text and styling, and hides the button.
					if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
						showSelectUser();
					} else {
						selectUserLB.setText("");
						doc.getOpenAclUserIDs().clear();
						selectUserLB.setBorder(null);
						selectUserLB.setBackground(null);
						userSelectButton.setVisible(false);
					}
				}
			});
		}
		return userRB;
	}

	private void showSelectUser() {

		SelectUserDialog dialog = new SelectUserDialog(this, true);
		dialog.message = doc;
		dialog.initialize();
		dialog.setVisible(true);

		// Computed before the chooser's result is applied, to record whether users had already
		// been chosen.
		boolean update = doc.getOpenAclUserIDs().size() >= 1;

		ArrayList<String> openAclUserIDs = UserManager.convertUserIDs(dialog.getSelectedUserList());
		// && binds tighter than ||. Example: with no users chosen before, cancelling falls back to
		// group scope; with users chosen before, cancelling keeps them unless the returned list is
		// empty, in which case it also falls back to group.
		if (openAclUserIDs.size() == 0 || !dialog.ok
				&& !update) {
			this.groupRB.setSelected(true);
		} else {
			// 自分を加える
			if (!openAclUserIDs.contains(UserManager.currentUserId())) {
				// The poster is always added to the user list.
				openAclUserIDs.add(UserManager.currentUserId());
			}
			doc.setOpenAclUserIDs(openAclUserIDs);
			setSelectUserLabel();
		}
	}

	protected void setSelectUserLabel() {
		// The button and the highlighted label appear only when at least one user ID is set.
		userSelectButton.setVisible(CollectionsUtil.isExist(doc.getOpenAclUserIDs()));

		if (CollectionsUtil.isExist(doc.getOpenAclUserIDs())) {
			selectUserLB.setText("<html>　" + doc.getOpenAclUsersStr());
			selectUserLB.setOpaque(true);
			selectUserLB.setBorder(BorderFactory.createRaisedBevelBorder());
			selectUserLB.setBackground(new Color(251, 239, 251, 255));
		} else {
			selectUserLB.setText("");
		}
	}

	/**
	 * This method initializes groupPanel
	 *
	 * @return javax.swing.JPanel
	 */
	protected JPanel getGroupPanel() {
		if (groupPanel == null) {
			selectGroupLB = new JLabel();
			// The label starts with doc's current group list and is rewritten by
			// showSelectGroup().
			selectGroupLB.setText(doc.getOpenAclGroupsStr());
			selectGroupLB.setPreferredSize(new java.awt.Dimension(320, 20));
			FlowLayout flowLayout2 = new FlowLayout();
			flowLayout2.setAlignment(java.awt.FlowLayout.LEFT);
			flowLayout2.setVgap(3);
			flowLayout2.setHgap(5);
			groupPanel = new JPanel();
			groupPanel.setLayout(flowLayout2);
			groupPanel.setPreferredSize(new java.awt.Dimension(520, 25));
			groupPanel.add(getGroupRB(), null);
			groupPanel.add(selectGroupLB, null);
			groupPanel.add(getSelectGroupButton(), null);
		}
		return groupPanel;
	}

	/**
	 * This method initializes userPanel
	 *
	 * @return javax.swing.JPanel
	 */
	protected JPanel getUserPanel() {
		if (userPanel == null) {
			selectUserLB = new JLabel();
			selectUserLB.setPreferredSize(new java.awt.Dimension(350, 20));
			// Shows doc's existing user list; setSelectUserLabel() restyles it after a selection.
			selectUserLB.setText(doc.getOpenAclUsersStr());
			FlowLayout flowLayout3 = new FlowLayout();
			flowLayout3.setAlignment(java.awt.FlowLayout.LEFT);
			flowLayout3.setHgap(5);
			flowLayout3.setVgap(3);
			userPanel = new JPanel();
			userPanel.setLayout(flowLayout3);
			userPanel.setPreferredSize(new java.awt.Dimension(520, 25));
			userPanel.add(getUserRB(), null);
			userPanel.add(selectUserLB, null);
			userPanel.add(getUserSelectButton(), null);
		}
		return userPanel;
	}

	/**
	 * This method initializes userSelectButton
	 *
	 * @return javax.swing.JButton
	 */
	protected JButton getUserSelectButton() {
		if (userSelectButton == null) {
			userSelectButton = new IconButton();
			userSelectButton.setPreferredSize(new java.awt.Dimension(20, 20));
			// Visible only when doc already lists users, so it can be used to change that
			// selection.
			userSelectButton.setVisible(CollectionsUtil.isExist(doc.getOpenAclUserIDs()));
			userSelectButton.setIcon(ImageRegistry.getImageIcon("serch_user.gif"));
			userSelectButton.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					showSelectUser();
				}
			});
		}
		return userSelectButton;
	}

	/**
	 * This method initializes allPanel
	 *
	 * @return javax.swing.JPanel
	 */
	protected JPanel getAllPanel() {
		if (allPanel == null) {
			FlowLayout flowLayout4 = new FlowLayout();
			flowLayout4.setAlignment(java.awt.FlowLayout.LEFT);
			flowLayout4.setHgap(5);
			allPanel = new JPanel();
			allPanel.setLayout(flowLayout4);
			allPanel.setPreferredSize(new java.awt.Dimension(200, 25));
			allPanel.add(getAllRB(), null);
		}
		return allPanel;
	}

	/**
	 * This method initializes noticePanel
	 *
	 * @return javax.swing.JPanel
	 */
	protected JPanel getNoticePanel() {
		if (noticePanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(java.awt.FlowLayout.LEFT);
			flowLayout.setVgap(5);
			flowLayout.setHgap(15);
			noticeHintLB = new HintIconLabel(DocShareConst.NOTICE_DESC);
			noticePanel = new JPanel();
			noticePanel.setLayout(flowLayout);
			noticePanel.setPreferredSize(new java.awt.Dimension(580, 60));
			noticePanel.add(getInstancyRB(), null);
			noticePanel.add(getPeriodicRB(), null);
			noticePanel.add(getNoNoticeRB(), null);
			noticePanel.add(getInstancyNoRB(), null);
			noticePanel.add(noticeHintLB, null);
			ExpandPanelUtil.makeExpandPanel(noticePanel, "通知方法", true);
		}
		return noticePanel;
	}

	/**
	 * This method initializes instancyRB
	 *
	 * @return javax.swing.JRadioButton
	 */
	protected JRadioButton getInstancyRB() {
		if (instancyRB == null) {
			instancyRB = new JRadioButton();
			// Each notice button is preselected when doc's notice equals its constant; if none
			// matches, none is selected and setCommonValue() stores an empty notice.
			instancyRB.setSelected(doc.getNotice().equals(DocShareConst.NOTICE_INSTANCY));
			instancyRB.setText(DocShareConst.NOTICE_MAP
					.getProperty(DocShareConst.NOTICE_INSTANCY));
		}

		return instancyRB;
	}

	/**
	 * This method initializes periodicRB
	 *
	 * @return javax.swing.JRadioButton
	 */
	protected JRadioButton getPeriodicRB() {
		if (periodicRB == null) {
			periodicRB = new JRadioButton();
			periodicRB.setSelected(doc.getNotice().equals(DocShareConst.NOTICE_PERIODIC));
			periodicRB.setText(DocShareConst.NOTICE_MAP
					.getProperty(DocShareConst.NOTICE_PERIODIC));
		}
		return periodicRB;
	}

	/**
	 * This method initializes noNoticeRB
	 *
	 * @return javax.swing.JRadioButton
	 */
	protected JRadioButton getNoNoticeRB() {
		if (noNoticeRB == null) {
			noNoticeRB = new JRadioButton();
			noNoticeRB.setSelected(doc.getNotice().equals(DocShareConst.NOTICE_NO));
			noNoticeRB.setText(DocShareConst.NOTICE_MAP
					.getProperty(DocShareConst.NOTICE_NO));
		}
		return noNoticeRB;
	}

	/**
	 * This method initializes instancyNoRB
	 *
	 * @return javax.swing.JRadioButton
	 */
	protected JRadioButton getInstancyNoRB() {
		if (instancyNoRB == null) {
			instancyNoRB = new JRadioButton();
			instancyNoRB.setSelected(doc.getNotice().equals(
					DocShareConst.NOTICE_INSTANCY_NO));
			instancyNoRB.setText(DocShareConst.NOTICE_MAP
					.getProperty(DocShareConst.NOTICE_INSTANCY_NO));
		}
		return instancyNoRB;
	}

	/**
	 * This method initializes titleCB
	 *
	 * @return javax.swing.JComboBox
	 */
	protected JComboBox getTitleCB() {
		if (titleCB == null) {
			// Editable title field with the identifier "title" and no preset choices; it is
			// preselected with doc's title.
			titleCB = new EditableCombBox("title", null);
			titleCB.setBounds(new java.awt.Rectangle(78, 75, 380, 25));
			titleCB.setPreferredSize(new java.awt.Dimension(28, 25));
			titleCB.setSelectedItem(doc.getTitle());
			ComponentUtil.enableIME_KANJI(titleCB, true, false);
		}
		return titleCB;
	}

	/**
	 * 添付ファイルの貼付有無で InputPaneのボトムパネルの高さを調整する
	 */
	protected final class DocBottomResize implements ActionListener {
		/**
		 * True while the bottom area is expanded by 25 pixels; it stops the same change from being
		 * applied twice.
		 */
		boolean expsize = false; // 拡大

		@Override
		public void actionPerformed(ActionEvent e) {
			// Expands only when both the font toolbar and the attachment button are visible, and
			// shrinks back when only one of them is visible.
			if (inputPanel != null && inputPanel.fontStyleToolBar != null
					&& inputPanel.attachedFileBotton != null) {
				// どちらも表示されていない場合は処理しない
				if (!inputPanel.fontStyleToolBar.isVisible()
						&& !inputPanel.attachedFileBotton.isVisible()) {
					return;
				}
				int addHighat = 0;
				if (inputPanel.fontStyleToolBar.isVisible()
						&& inputPanel.attachedFileBotton.isVisible()) {

					// 既に拡大されている場合は処理しない
					if (expsize) {
						return;
					}

					addHighat = 25; // 高さ25で表示
					expsize = true; // 拡大フラグを立てる
				} else {
					// 既に拡大されていない場合は処理しない
					if (!expsize) {
						return;
					}

					addHighat = -25;
					expsize = false; // 拡大フラグを下げる
				}
				Window w = SwingUtilities.getWindowAncestor(inputPanel);
				Rectangle rec = inputPanel.getBounds();
				// Example: expanding gives a height of 225, and shrinking gives max(-25, 0), so it
				// returns to 200.
				rec.height = INPUTPANEL_HSIZE + Math.max(addHighat, 0);
				inputPanel.setBounds(rec);
				ComponentUtil.reSize(inputPanel, addHighat);
				ComponentUtil.reSize(inputPanel.bottomPanel, addHighat);
				// The center panel changes by (int)(±25 × 1.2), which is 30 pixels, while the
				// other components and the window change by 25.
				ComponentUtil.reSize(centerPanel, (int) (addHighat * 1.2)); // dialogを広げるために1.2倍広げる
				ComponentUtil.reSize(w, addHighat); // windowを広げる

			}

		}
	}

	private JCheckBox getPassCheckBox() {
		if (passCheckBox == null) {

			passCheckBox = new JCheckBox();
			passCheckBox.setPreferredSize(new Dimension(160, 28));
			passCheckBox.setText("閲覧時パスワードが必要");
			passCheckBox.setHorizontalAlignment(SwingConstants.CENTER);
			passCheckBox.setSelected(StringUtil.isExist(doc.getPassword()));
			passCheckBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Unchecking disables the password controls and erases the typed password;
					// jPasswordField exists by then because getAclPanel() creates it before any
					// click can happen.
					boolean select = e.getStateChange() == ItemEvent.SELECTED;
					jPasswordField.setEnabled(select);
					passCommentLabel.setEnabled(select);
					passLabel.setEnabled(select);
					if (!select) {
						jPasswordField.setText("");
					}
				}
			});
		}
		return passCheckBox;
	}

	private JPasswordField getJPasswordField() {
		if (jPasswordField == null) {
			jPasswordField = new EncryptPasswordField(passCheckBox);
			jPasswordField.setPreferredSize(new Dimension(120, 22));
			// Fills the field from doc's stored encrypted password, so an edit shows the current
			// password.
			jPasswordField.setTextDecrypt(doc.getPassword(),
					"<PASSPHRASE>");
		}
		return jPasswordField;
	}

	/**
	 * This method initializes insSlashButton
	 *
	 * @return javax.swing.JButton
	 */
	protected JButton getInsSlashButton() {
		if (insSlashButton == null) {
			insSlashButton = new IconButton();
			insSlashButton.setBounds(new Rectangle(375, 46, 27, 21));
			insSlashButton.setBorder(null);
			insSlashButton.setPreferredSize(new Dimension(27, 25));
			insSlashButton.setText("/");
			insSlashButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Appends "/" to the folder editor's text to begin a subfolder name.
					JTextComponent jTextComponent = (JTextComponent) folderCB.getEditor()
							.getEditorComponent();
					jTextComponent.setText(jTextComponent.getText() + "/");
				}

			});
		}
		return insSlashButton;
	}

	/**
	 * This method initializes encriptFileCheckBox
	 *
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getEncriptFileCheckBox() {
		if (encriptFileCheckBox == null) {
			encriptFileCheckBox = new JCheckBox();
			// Hidden at first; the attached-file button's listener shows it whenever attachments
			// are displayed.
			encriptFileCheckBox.setVisible(false);
			encriptFileCheckBox.setText("添付ﾌｧｲﾙ暗号化");
			encriptFileCheckBox.setToolTipText("添付ファイルを暗号化してサーバで保存します");
		}
		return encriptFileCheckBox;
	}
}
