/*
 * Validates a premium licence file at startup and publishes the result in static fields.
 * checkLicense decrypts the file into a LicenceBean through loadEncrypt. On first use it binds the
 * bean to the host name and writes it back with saveEncrypt, then compares the term of validity
 * with today to add notices or stop. Failures show an error over a temporary topmost frame.
 */
package jp.brisalor.cam.util;

import app.common.AppLogger;
import app.common.ErrorHandler;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.IOUtil;
import app.util.StringUtil;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.swing.JFrame;

import jp.brisalor.cam.StartupMessage;
import jp.brisalor.cam.server.LicenceBean;
import jp.brisalor.cam.ui.swing.actions.view.DisplayGroupUnitAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

/**
 * プレミアムライセンスファイルの読み込みと設定を行う
 */
public class PremiumLicense {

	private static final Logger logger = Logger
			.getLogger(PremiumLicense.class.getName());

	static {
		AppLogger.debug(PremiumLicense.class, "@@@ load");
	}
	
	/**
	 * A relative path, resolved against the process working directory.
	 */
	public static File licenceFile = new File("premium.cam");
	public static LicenceBean bean;
	/**
	 * Set to true only at the end of checkLicense; every early return leaves it false.
	 */
	public static boolean okLicence = false;
	// サービス開始初日か
	private static boolean firstLicence = false;

	// 契約期限
	public static String termOfValidity = "";
	// ライセンスID
	public static String ID = "";

	// エラーメッセージ表示用の最前面に表示されるフレーム
	static JFrame licenceFrame;

	/**
	 * ライセンスファイルを確認する
	 */
	public static void checkLicense() {
		// Server mode and a missing file both return before the frame is created and before the
		// try, so the dispose in finally does not run for them.
		if (RuntimeUtil.isRunningServerMode()) {
			return;
		}

		if (!licenceFile.exists()) {
			return;
		}
		// An undecorated, topmost frame used only as the parent of error dialogs; the finally
		// block disposes it on every later path.
		licenceFrame = new JFrame("プレミアムエディションの確認");
		licenceFrame.setUndecorated(true);
		licenceFrame.setLocationRelativeTo(null);
		WindowHandle.setAlwaysOnTop(licenceFrame);
		try {
			// ライセンスファイルを読み込むbeanにコピー
			try {
				bean = (LicenceBean) loadEncrypt(licenceFile);
			} catch (Exception e) {
				// ライセンスファイルを正しく認識できない場合終了する
				ErrorHandler.dispose(e);
				return;
			}
			logger.config("ライセンスファイルを読込みました。");

			String user = bean.getUser();
			// An empty user field marks a file that has not yet been bound to a machine.
			if (StringUtil.isExist(user) == false) {
				// 初回起動の場合
				firstLicence = true;
				// ユーザーにホスト名を設定
				bean.setUser(RuntimeUtil.getHostName());
				String startDay = bean.getStartDay();
				// A diff of 7 is still accepted and 8 or more is rejected. Only after this check
				// is the file saved with the host name and marked read-only.
				int diff = DateCalculate
						.differenceDays(DateUtil.getStrToday(), startDay);
				// ライセンス発行日から7日以上経過している場合は利用させない
				if (7 < diff) {
					String str = "ライセンスファイル発行日から7日以上経過していますので利用できません。";
					logger.info(str);
					showErrorMessage(str);
					return;
				}

				// 初回起動処理の場合ライセンスファイルに情報書き込み
				saveEncrypt(bean, licenceFile, true);
			} else {
				// On later runs the stored user must equal this machine's host name.
				if (RuntimeUtil.getHostName().equals(user) == false) {
					// ホスト名が異なる場合は途中で終了
					String str = "ライセンスファイル premium.cam は異なる端末で利用できません。";
					logger.info(str);
					showErrorMessage(str);
					return;
				}
			}
			bean.printPlain();

			// ライセンス期間を比較して終了日程から三日以内の場合は警告を表示する
			termOfValidity = bean.getTermOfValidity();
			DateUtil.format(termOfValidity);
			String today = DateUtil.getStrToday();
			// The checks below treat diff as the days left: 0 still passes, and a negative value
			// means the term has ended.
			int diff = DateCalculate.differenceDays(termOfValidity, today);
			if (diff < 0) {
				// 有効期限を過ぎてるので
				logger.info("ライセンス契約期間が終了しました。");
				noticeLicence("Chat&Messenger プレミアム機能のライセンス契約期間が終了しました。");
				// グループからの削除を呼び出す
				DisplayGroupUnitAction.removeGroupIfPremiumEnd();
				// 3日以上過ぎた場合はファイルを削除
				if (-3 > diff) {
					// The file is deleted only when diff is -4 or lower; at -1 to -3 it is kept
					// and the expiry notice repeats on each start.
					licenceFile.delete();
				}
				return;
			}
			// With 0, 1 or 2 days left a near-expiry notice is added, and the licence is still
			// enabled.
			if (diff < 3) {
				// 期限間近のメッセージを表示
				noticeLicence("Chat&Messenger プレミアム機能のライセンス期限の " + diff + " 日前です。");
			}
			logger.info("ライセンス契約期限=" + termOfValidity + " 有効な残りの日数=" + diff);
			ID = bean.getId();
			// The welcome notice with the ID, term and days left is added only on the run that
			// bound the file.
			if (firstLicence) {
				StringBuffer str = new StringBuffer("プレミアム機能がご利用できます！\n\n");
				str.append("下記URLに掲載されているプレミアム機能は全て開放されています。\n");
				str.append("　http://app-home.example/blog-entry-121.html#premium\n");
				str.append("\n");
				str.append("ライセンスID  : " + ID + "\n");
				str.append("ライセンス期限 : " + termOfValidity + "\n");
				str.append("有効な残り日数 : " + diff + "\n");
				StartupMessage.addNoticeMessage(str.toString());
			}

			// ライセンスファイルが正常に認証されたのでライセンス有効に
			okLicence = true;
		} catch (Exception e) {
			e.printStackTrace();
			showErrorMessage("ライセンスファイルを正しく認識できません。");
			return;
		} finally {
			licenceFrame.dispose();
		}
	}

	/**
	 * エラーメッセージ表示して終了
	 * 
	 * @param msg
	 */
	private static void showErrorMessage(String msg) {
		WindowHandle.setAlwaysOnTop(licenceFrame);
		MsgDialog.showErrorMessageStop(licenceFrame, msg);
	}

	/**
	 * ライセンス期限に関するお知らせを起動時メッセージに追加する
	 * 
	 * @param title
	 */
	private static void noticeLicence(String title) {
		StringBuffer sb = new StringBuffer(title);
		sb.append("\n\n今後もプレミアム機能をご利用する場合は、");
		sb.append("ライセンスのご購入が必要となります。");
		sb.append("ライセンスのご購入は次のURLで確認してください。\n");
		sb.append("\n");
		sb.append("　http://app-home.example/blog-entry-121.html#premium\n");
		sb.append("\n");
		sb.append("今後ともよろしくお願いします。\n");
		sb.append("\n");
		StartupMessage.addNoticeMessage(sb.toString());
	}

	/**
	 * Reads the whole file, trims surrounding whitespace, decrypts it with Encrypt.hukugou and
	 * decodes the result as XMLEncoder output. Both this method and saveEncrypt use the platform
	 * default charset.
	 */
	public static Object loadEncrypt(File file) throws IOException {
		byte[] bytes = IOUtil.readFileByte(file.getAbsolutePath());
		String str = new String(bytes);
		String ret = Encrypt.hukugou(str.trim());
		return readXML(ret.getBytes());

	}

	public static void saveEncrypt(Object bean, File file, boolean readOnly)
			throws IOException {
		byte[] b = writeXML(bean);
		
		String ret = Encrypt.angou(b);
		IOUtil.writeFileByte(file.getAbsolutePath(), ret.getBytes());
		// checkLicense passes true when it first binds the file.
		if (readOnly) {
			file.setReadOnly();
		}
	}

	/**
	 * obj => byte[]
	 * 
	 * @return
	 * @throws IOException
	 */
	private static synchronized byte[] writeXML(Object object)
			throws IOException {
		XMLEncoder enc = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			enc = new XMLEncoder(out);
			enc.writeObject(object);
			// The encoder must be closed before the buffer is read, because closing writes the end
			// of the XML document.
			enc.close();

			byte[] xmlbuff = out.toByteArray();
			return xmlbuff;
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * byte[] => obj
	 * 
	 * @param buff
	 * @return
	 */
	private static Object readXML(byte[] buff) {
		XMLDecoder decoder = null;
		try {
			// byte[]をInputStreamへ変換  
			decoder = new XMLDecoder(new BufferedInputStream(		
					new ByteArrayInputStream(buff)));
			// Returns only the first object in the stream.
			return decoder.readObject();
		} finally {
			if (decoder != null) {
				decoder.close();
			}
		}
	}

}
