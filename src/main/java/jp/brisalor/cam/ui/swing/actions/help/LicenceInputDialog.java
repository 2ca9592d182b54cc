/*
 * Swing dialog for registering a licence key pasted as text. On execute, it takes the first
 * whitespace-separated token starting with the prefix, strips the prefix, decrypts the rest, and
 * reads its properties. It then rejects keys past the 14-day window and writes a LicenceBean.
 * Glade "3" goes to the server licence file and only in server mode; every other glade goes to the
 * premium licence file. After saving, it refreshes licence state and the window title, then
 * disposes. The panel and text area are created lazily on first request.
 */
package jp.brisalor.cam.ui.swing.actions.help;

import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.EncryptUtil;
import app.util.RunLaterExec;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jp.brisalor.cam.StartupMessage;
import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.server.CAMServer;
import jp.brisalor.cam.server.CertfyPassword;
import jp.brisalor.cam.server.FunctionDef;
import jp.brisalor.cam.server.LicenceBean;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.CAMTextArea;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.CAMUtil;
import jp.brisalor.cam.util.Encrypt;
import jp.brisalor.cam.util.PremiumLicense;
import jp.brisalor.cam.util.RuntimeUtil;

public class LicenceInputDialog extends CommonDialog {

	public static final String LisencePrefix = "LISENCE";

	private JPanel centerPanel = null;

	private CAMTextArea textArea = null;

	@Override
	public void initialize() {
		super.initialize();
		this.setPreferredSize(new Dimension(480, 300));
		this.setSize(this.getPreferredSize());
		this.addWindowListener(new WindowAdapter() {

			@Override
			public void windowOpened(WindowEvent e) {
				// Moves focus to the key field once the dialog is shown, so a key can be pasted
				// straight away.
				textArea.requestFocusInWindow();
			}

		});
	}

	@Override
	public String helpURL() {
		return "http://messenger-site.example/blog-entry-121.html#input";
	}

	@Override
	protected void executeButtonPerformed(ActionEvent e) {

		String encLisenceKey = this.textArea.getTextArea().getText();
		try {
			String lisenceKey = "";
			// The default delimiters are whitespace, so a key containing spaces or line breaks is
			// split; only the first token with the prefix is used.
			StringTokenizer token = new StringTokenizer(encLisenceKey);
			while (token.hasMoreTokens()) {
				String line = token.nextToken();
				if (line.startsWith(LisencePrefix)) {
					lisenceKey = line.trim();
					break;
				}
			}
			if (!StringUtil.isExist(lisenceKey)) {
				MsgDialog.showErrorMessage(centerPanel, "正しいライセンスキーを入力してください", "ライセンスキーは LISENCE から始まる文字列です。");
				return;
			}
			// replace removes every occurrence of the prefix, not only the leading one.
			lisenceKey = lisenceKey.replace(LisencePrefix, "");
			lisenceKey = EncryptUtil.decryptStr(lisenceKey, CertfyPassword.PASSWORD);
			LoggerMan.getLogger().config("licence key decrypted");

			// 有効期限チェック
			Properties prop = new Properties();
			// The decrypted text fills prop, and the keys read below come from it; a missing glade
			// makes glade.equals throw, which the catch block reports as a generic failure.
			CollectionsUtil.putToken(prop, lisenceKey);

			// グレード 2 で有効期限の指定がない場合は無期限とする
			String glade = prop.getProperty("glade");
			String expire = prop.getProperty("expire");
			String termOfValidity = prop.getProperty("termOfValidity");
			if (!StringUtil.isExist(termOfValidity) && glade.equals("2")) {
				termOfValidity = "2999/12/31";
			}
			int diff = DateCalculate.differenceDays(DateUtil.getStrToday(), expire);
			// A difference of exactly 14 still passes; 15 or more stops registration before
			// anything is written.
			if (14 < diff) {
				String str = "ライセンスキー発行日から14日以上経過していますので利用できません。\n再発行を依頼してください。";
				MsgDialog.showErrorMessage(centerPanel, str);
				return;
			}

			LicenceBean bean = new LicenceBean();
			bean.setId("P" + ApplicationConfig.getInstance().getAgentNum());
			bean.setGlade(glade);
			// Glade "3" fields are stored through Encrypt.angou, while the premium branch stores
			// termOfValidity as given.
			if ("3".equals(glade)) {
				if (!RuntimeUtil.isRunningServerMode()) {
					MsgDialog.showErrorMessage(centerPanel, "CAMServer 用のライセンスキーは登録できません", "CAMServer 側でライセンスキーを登録するだけで\n全員ビジネスプレミアム機能が利用できます。");
					return;
				}
				// The file is made writable first because saveEncrypt overwrites it.
				if (CAMServer.licenceFile.exists()) {
					CAMServer.licenceFile.setWritable(true);
				}

				bean.setEffectiveUserNumber(Encrypt.angou(prop.getProperty("effectiveUserNumber")));
				bean.setStartDay(Encrypt.angou(prop.getProperty("startDay")));
				bean.setTermOfValidity(Encrypt.angou(termOfValidity));
				bean.setEffectiveUserNumber(Encrypt.angou(prop.getProperty("effectiveUserNumber")));

				// タイマー停止
				if (CAMServer.exitThread != null) {
					// Cancels the pending server timer before saving; checkTrialPeriod then
					// re-evaluates using the new licence file.
					CAMServer.exitThread.cancel();
				}

				LicenceBean.saveEncrypt(bean, CAMServer.licenceFile, true);
				CAMServer.checkTrialPeriod();
				// Rebuilding the function map and re-entry run later through the scheduler rather
				// than inside this button handler.
				RuntimeUtils.runScheduled(new RunLaterExec() {

					@Override
					public void execue() throws Throwable {
						FunctionDef.initFunctionMap();
						IPMessenger.brEntry();
					}

				});

			}
			else {
				// 1の場合もこちらへ
				if (PremiumLicense.licenceFile.exists()) {
					PremiumLicense.licenceFile.setWritable(true);
				}
				// For premium licences the start day is always today, not a value from the key.
				bean.setStartDay(DateUtil.getStrToday());
				bean.setTermOfValidity(termOfValidity);
				LicenceBean.saveEncrypt(bean, PremiumLicense.licenceFile, true);
				PremiumLicense.checkLicense();
			}

			bean.printPlain();

			StartupMessage.showStartupMessage(2);

			String title = Main.getAppTitle();
			Main.getInstance().setTitle(title);
			MsgDialog.showInfoMessage(centerPanel, "ライセンスキーの登録が完了しました");
			// The dialog is closed before the raw pasted text, not the decrypted key, is passed to
			// sendLicenceInput.
			dispose();
			CAMUtil.sendLicenceInput(encLisenceKey);
		}
		catch (Exception ex) {
			// Any failure lands here, including a bad decryption, a missing property or a file
			// write error.
			MsgDialog.showErrorMessage(centerPanel, "ライセンスキーを登録できません");
			ErrorHandler.dispose(ex, encLisenceKey);
		}
	}

	@Override
	protected String getExecuteButtonText() {
		return "登録";
	}

	@Override
	protected JPanel getCenterPanel() {
		// Built once; later calls return the same panel that holds the text area.
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new BorderLayout());
			centerPanel.setBorder(UIUtils.createEmpt7TitledBorder("ライセンスキー登録"));
			centerPanel.add(getTextArea(), BorderLayout.CENTER);
		}
		return centerPanel;
	}

	private CAMTextArea getTextArea() {
		if (textArea == null) {
			textArea = new CAMTextArea();
			// Wrapping with no horizontal scrollbar keeps a long single-token key fully visible.
			textArea.getTextArea().setLineWrap(true);
			textArea.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		}
		return textArea;
	}

}
