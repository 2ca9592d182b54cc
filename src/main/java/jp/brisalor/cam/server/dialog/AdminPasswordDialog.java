/*
 * Dialog for setting the password that remote clients use for the server's admin functions. The
 * password field is filled from ApplicationConfig through setTextDecrypt with the
 * CertfyPassword.PASSWORD key. On execute, the value is read back with getTextEnctipt using the
 * same key, stored in the config and saved. Panels and the field are built lazily on first use.
 * The field is shared by the focus listener, the execute handler and the show-password button.
 */
package jp.brisalor.cam.server.dialog;

import app.swing.component.EncryptPasswordField;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.server.CertfyPassword;
import jp.brisalor.cam.ui.swing.common.HintIconLabel;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class AdminPasswordDialog extends CommonDialog {

	private JPanel centerPanel = null;
	private JPanel mainPanel = null;
	private EncryptPasswordField jPasswordField = null;
	private ApplicationConfig config = ApplicationConfig.getInstance();
	private JLabel passCommentLabel = null;
	private JLabel hintLabel = null;

	@Override
	public void initialize() {
		super.initialize();
		setSize(450, 300);
		// Focus is requested once the window has opened, because the field cannot take focus
		// before it is displayed.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				jPasswordField.requestFocusInWindow();
			};
		});
	}

	@Override
	public String helpURL() {
		return "http://help.example/blog-entry-126.html#input_mgr_remoto";
	}

	@Override
	protected void executeButtonPerformed(ActionEvent e) {

		// If check() fails the dialog stays open and nothing is saved; any message is left to the
		// field.
		if (!jPasswordField.check())
			return;
		// The same CertfyPassword.PASSWORD key is used here and in getJPasswordField, so a value
		// saved now loads back on the next open.
		config.setServerAdminPassword(jPasswordField
				.getTextEnctipt(CertfyPassword.PASSWORD));

		// setServerAdminPassword only changes the in-memory config, and this save call is what
		// writes it out before the dialog closes.
		config.save();
		dispose();
	}

	@Override
	protected JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			// centerPanel is already assigned at this point, so the nested getCenterPanel() call
			// returns it at once; BoxLayout needs its own target container.
			centerPanel.setLayout(new BoxLayout(getCenterPanel(),
					BoxLayout.Y_AXIS));
			centerPanel.setSize(new Dimension(347, 119));
			centerPanel.add(getMainPanel());
		}
		return centerPanel;
	}

	private JPanel getMainPanel() {
		if (mainPanel == null) {

			hintLabel = new HintIconLabel(
					"・リモートクライアントがCAMServerの管理機能にアクセスする際に\n" +
					"　設定するパスワードを登録します。\n" +
					"・クライアント側の「CAMServerメニュー」の一部の機能が該当します。");

			FlowLayout flowLayout1 = new FlowLayout();
			flowLayout1.setHgap(10);
			flowLayout1.setAlignment(FlowLayout.LEFT);
			flowLayout1.setVgap(15);
			mainPanel = new JPanel();
			mainPanel.setPreferredSize(new Dimension(300, 270));
			mainPanel.setLayout(flowLayout1);
			mainPanel.setBorder(UIUtils.createEmpt5TitledBorder("パスワードを登録"));

			passCommentLabel = new JLabel();
			passCommentLabel.setText("※英数小文字、4文字以上");
			passCommentLabel.setPreferredSize(new Dimension(130, 20));
			passCommentLabel.setFont(CAMConst.commentFont);
			// The first call creates the field and loads the stored password, and the second call
			// returns the same instance.
			mainPanel.add(getJPasswordField(), getJPasswordField().getName());
			mainPanel.add(passCommentLabel, null);
			mainPanel.add(hintLabel, null);

			JButton button = new JButton("一時的に表示");
			button.setPreferredSize(new Dimension(130, 20));
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Shows the current password as plain text in a popup that closes by itself.
					PopupView.showAutoDispose(AdminPasswordDialog.this,
							"パスワード：" + jPasswordField.getText());
				}
			});
			mainPanel.add(button, null);
		}
		return mainPanel;
	}

	private JPasswordField getJPasswordField() {
		if (jPasswordField == null) {
			// The field is created only here, so jPasswordField is null until the panels are
			// built; the window listener and execute handler rely on that having happened.
			jPasswordField = new EncryptPasswordField(null);
			jPasswordField.setPreferredSize(new Dimension(140, 20));
			// 設定ファイルからロード
			jPasswordField.setTextDecrypt(config.getServerAdminPassword(),
					CertfyPassword.PASSWORD);
		}
		return jPasswordField;
	}
}
