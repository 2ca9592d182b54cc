/*
 * Focus listener that checks a text field holds a resolvable network address. Focus gain limits
 * input to Latin digits and selects the text. Focus loss restores the input method, then applies
 * the required check, a digits-and-dots check when okHostName is false, and finally resolution
 * through InetAddress. Each rejection shows a dialog, resets the field to the default value and
 * pulls focus back; leaving toward noCheckComponent skips every step.
 */
package app.swing.check;

import app.swing.component.ShowDialog;
import app.util.StringUtil;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.im.InputSubset;
import java.net.InetAddress;

import javax.swing.JTextField;

/**
 * 着目を失ったらアドレスチェックするテキストフィールド用
 * 半角英数入力
 *
 */
public class NetAddressFieldFocusListener extends FocusAdapter {

    private String name;
    private boolean inputRequired;
    /**
     * When false, input is limited to digits and dots before resolution is tried.
     */
    private boolean okHostName;
    private String defaultValue;
    private Component noCheckComponent;

    /**
     * okHostName が false なら数字とドットのIPアドレスのみ可
     * @param name 表示用項目名
     * @param inputRequired 必須ならTRUE
     * @param okHostName ホスト名を許可するならTRUE
     * @param defaultValue 初期値
     * @param noCheckComponent チェックしないフォーカス移動先
     */
    public NetAddressFieldFocusListener(String name, boolean inputRequired, boolean okHostName, String defaultValue, Component noCheckComponent) {
        this.name = StringUtil.replace(name, "：", "");
        this.inputRequired = inputRequired;
        this.okHostName = okHostName;
        this.defaultValue = defaultValue;
        this.noCheckComponent = noCheckComponent;
    }


    public void focusGained(FocusEvent e) {
        JTextField field = (JTextField)e.getComponent();
        field.getInputContext().setCharacterSubsets(new Character.Subset[]{InputSubset.LATIN_DIGITS});    // 半角英数
        field.select(0, field.getDocument().getLength());
    }

    public void focusLost(FocusEvent e) {
        if (e.getOppositeComponent() == this.noCheckComponent) return;
        JTextField field = (JTextField)e.getComponent();
        field.getInputContext().setCharacterSubsets(null);    // 標準状態に戻す

        String ip = field.getText();
        if (!inputRequired && !StringUtil.isExist(ip)) return;

        if (inputRequired && !StringUtil.isExist(ip)) {
            ShowDialog.showErrorMessage(field, "「" + this.name + "」が入力されていません。");
            this.requestFocus(field);
            return;
        }
        // 有効な文字列判断
        if(!this.okHostName && StringUtil.isExist(ip)){
           String s = StringUtil.replace(ip, ".", "");
           if(!StringUtil.isNumber(s)){
              ShowDialog.showErrorMessage("「" + this.name + "」に数値以外が入力されました。[" + ip + "]");
              this.requestFocus(field);
              return;
           }
           int c = StringUtil.countMatches(ip, "\\.");
           if(c != 3 && c != 5){
              // 区切りのドット数が3または5でなければ不正
              ShowDialog.showInfoMessage("「" + this.name + "」が正しく指定されていません。[" + ip + "]");
              this.requestFocus(field);
              return;
           }
        }

        if(!isAvailbleAddress(ip)){
            ShowDialog.showErrorMessage(field, "「" + this.name + "」に入力したアドレス \"" + ip + "\"は不正です。");
            this.requestFocus(field);
            return;
        }
    }

    // 自動選択時に リクエストフォーカスを実行
    private void requestFocus(JTextField field) {
        field.setText(this.defaultValue);
        new Thread() { public void run() { field.requestFocusInWindow();}}.start();
    }

    /**
     * ＩＰアドレスかホスト名が解決可能か問合せ
     * @param add IPアドレスまたはホスト名
     * @return 空または解決できればtrue
     */
    public boolean isAvailbleAddress(String add){
       // Empty input counts as valid; InetAddress.getByName checks a literal address's format
       // without a lookup but may query the name service for a host name, and any exception it
       // throws means invalid.
       try{
           if(!StringUtil.isExist(add)) return true;
           InetAddress.getByName(add);
           return true;
       }catch(Exception ex){
           return false;
       }
    }
}
