/*
 * Focus listener that checks a text field holds an e-mail address. Focus gain limits the input
 * method to Latin digits and selects the text. Focus loss restores the input method, then rejects
 * an empty required entry or one that fails the isAvailbleAddress pattern, showing an error dialog
 * and pulling focus back. Leaving toward noCheckComponent skips all of this.
 */
package app.swing.check;

import app.swing.component.ShowDialog;
import app.util.StringUtil;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.im.InputSubset;

import javax.swing.JTextField;

/**
 * 着目を失ったらメールアドレスチェックするテキストフィールド用
 * 半角英数入力
 *
 */
public class EmailAddressFieldFocusListener extends FocusAdapter {

    protected String name;
    protected boolean inputRequired;
    protected String defaultValue;
    protected Component noCheckComponent;

    /**
     * コンストラクタ
     * noCheckComponent へのフォーカス移動ではチェックしない
     * @param name 表示用項目名
     * @param inputRequired 必須ならTRUE
     * @param defaultValue 初期値
     * @param noCheckComponent チェックしないフォーカス移動先
     */
    public EmailAddressFieldFocusListener(String name, boolean inputRequired, String defaultValue, Component noCheckComponent) {
        // Full-width colons are removed so a label such as "Mail：" appears as "Mail" inside the
        // messages.
        this.name = StringUtil.replace(name, "：", "");
        this.inputRequired = inputRequired;
        this.defaultValue = defaultValue;
        this.noCheckComponent = noCheckComponent;
    }


    /**
     * Takes the required flag and default value in the opposite order and delegates to the
     * constructor above.
     */
    public EmailAddressFieldFocusListener(String name, String defaultValue, boolean inputRequired, Component noCheckComponent) {
        this(name, inputRequired, defaultValue, noCheckComponent);
    }

    public void focusGained(FocusEvent e) {
        JTextField field = (JTextField)e.getComponent();
        field.getInputContext().setCharacterSubsets(new Character.Subset[]{InputSubset.LATIN_DIGITS});    // 半角英数
        field.select(0, field.getDocument().getLength());
    }

    public void focusLost(FocusEvent e) {
        // This return also skips the input-method reset below; with a null noCheckComponent, a
        // focus loss for which AWT reports no opposite component is skipped too.
        if (e.getOppositeComponent() == this.noCheckComponent) return;
        JTextField field = (JTextField)e.getComponent();
        field.getInputContext().setCharacterSubsets(null);    // 標準状態に戻す

        String email = field.getText();
        if (!inputRequired && !StringUtil.isExist(email)) return;

        if (inputRequired && !StringUtil.isExist(email)) {
            ShowDialog.showErrorMessage(field, "[" + this.name + "] が入力されていません。");
            this.requestFocus(field);
            return;
        }

        if(!isAvailbleAddress(email)){
            ShowDialog.showErrorMessage(field, "[" + this.name + "] に入力したアドレス \"" + email + "\" は形式が正しくありません。");
            requestFocus(field);
            return;
        }
    }

    // 自動選択時に リクエストフォーカスを実行
    protected void requestFocus(JTextField field) {
        // Only a required field is reset to the default; an optional field keeps the rejected
        // address.
        if (this.inputRequired) {
            field.setText(this.defaultValue);
        }
        new Thread() { public void run() { field.requestFocusInWindow();}}.start();
    }

    /**
     * メールアドレスの形式が正しいか判定
     * @param email メールアドレス
     * @return 形式が正しければtrue
     */
    public static boolean isAvailbleAddress(String email){
       String emailreg = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
       return(email.matches(emailreg));
    }
}
