/*
 * A password field whose content moves in and out in encrypted form. setTextDecrypt fills it by
 * decrypting with a key, and getTextEnctipt encrypts the lowercased entry with a key. check
 * insists on a non-empty entry of at least the minimum length unless the control checkbox is
 * cleared.
 */
package app.swing.component;

import app.common.ErrorHandler;
import app.swing.check.HankakuEisuLimitedDocument;
import app.swing.util.ComponentUtil;
import app.util.EncryptUtil;
import app.util.StringUtil;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;

import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

/**
 * 暗号化対応のPasswordField
 *
 */
public class EncryptPasswordField extends JPasswordField{

	/**
	 * 入力の最小値
	 */
	private int min = 4;

	/**
	 * 入力の最大値
	 */
	private int max = 14;

	/**
	 * 更新を制御するチェックボックス
	 */
	private JCheckBox contrlCheckBox;

	public EncryptPasswordField(int _min, int _max, JCheckBox contrlCheckBox) {
		// The maximum sets both the document limit and the column count, while min is used only by
		// check. Only the checkbox-only constructor also switches the IME mode.
		super(new HankakuEisuLimitedDocument(_max), null, _max);
		min = _min;
		max = _max;
		this.contrlCheckBox = contrlCheckBox;
	}

	public EncryptPasswordField(JCheckBox contrlCheckBox) {
		this(4, 14, contrlCheckBox);
		ComponentUtil.enableIME_EISU(this);
	}

	public void setTextDecrypt(String encriptText, String key) {
		// An absent value leaves the field untouched; a decrypt failure is reported and empties
		// the field.
		if(StringUtil.isExist(encriptText)){
			try{
				encriptText = EncryptUtil.decryptStr(encriptText, key);
			}catch (Exception e) {
				ErrorHandler.dispose(e);
				encriptText = "";
			}
			super.setText(encriptText);
			updateUI();
		}
	}

	public String getTextEnctipt(String key) {
		// Lowercasing here and in getText means entries that differ only in case give the same
		// result.
		String pass = new String(getPassword()).toLowerCase();
		return EncryptUtil.encryptStr(pass, key);
	}

	public String getText() {
		String pass = new String(getPassword()).toLowerCase();
		return pass;
	}

	/**
	 * 文字列の最小値をチェックします。
	 */
	public boolean check(){
		// A null checkbox means the check always applies; a cleared checkbox skips it.
		if(contrlCheckBox != null && !contrlCheckBox.isSelected()) return true;

		char[] cs = getPassword();
		if(cs.length == 0){
			MsgDialog.showInfoMessage(this, "パスワードが入力されていません");
			requestFocusInWindow();
			return false;
		}
		if(cs.length < min){
			MsgDialog.showInfoMessage(this, CAMString.get("パスワードは %s 文字以上を入力してください。", min));
			requestFocusInWindow();
			return false;
		}
		return true;
	}
}
