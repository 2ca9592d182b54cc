/*
 * Focus listener for a date text field: on focus gain it strips slashes and selects the text, and
 * on focus loss it checks the entry and rewrites it as a yyyy/MM/dd date. A rejected entry shows
 * an error dialog, then requestFocus replaces the text with the default value and pulls focus
 * back, so a rejected entry does not stay in the field. Empty input passes when the field is
 * optional.
 */
package app.swing.check;

import app.swing.component.ShowDialog;
import app.util.DateUtil;
import app.util.StringUtil;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * 着目を失ったら日付チェックするテキストフィールド用<br>
 * 必須入力のテキストにも使用可<br>
 */
public class DateFieldFocusListener extends FocusAdapter {

    private String name;
    private String defaultValue;
    /**
     * Left false by the two-argument constructor, so such a field accepts empty input.
     */
    private boolean inputRequired;

    /**
     * コンストラクタ<br>
     * 入力なしの指定は可能<br>
     *
     * @param name 表示用項目名
     * @param defaultValue 初期値
     */
    public DateFieldFocusListener(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /**
     * コンストラクタ<br>
     * 必須入力の指定<br>
     *
     * @param name 表示用項目名
     * @param defaultValue 初期値
     * @param inputRequired 必須入力
     */
    public DateFieldFocusListener(String name, String defaultValue, boolean inputRequired) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.inputRequired = inputRequired;
    }


    public void focusGained(FocusEvent e) {
        JTextField field = (JTextField)e.getComponent();
        // Slashes are stripped so a value such as "2005/12/01" appears as "20051201" for editing.
        field.setText(StringUtil.replace(field.getText(), "/", ""));
        // Selecting everything lets the first keystroke replace the whole value.
        field.select(0, field.getDocument().getLength());
    }

    public void focusLost(FocusEvent e) {
        JTextField field = (JTextField)e.getComponent();
        String inputText = field.getText();

        // 「inputRequired」「inputText空白」を条件に詳細はこのあとに判断
        if (!this.inputRequired && !StringUtil.isExist(inputText)) return;

        // 「必須入力」で「inputText空白」
        if (this.inputRequired && !StringUtil.isExist(inputText)) {
            ShowDialog.showErrorMessage(field, "「" + this.name + "」が入力されていません。");
            requestFocus(field);
            return;
        }
        // 数字判定
        if (!StringUtil.isNumber(inputText)) {
            this.showError(field, inputText);
            requestFocus(field);
            return;
        }
        // 桁数チェック【条件：８桁】
        if (inputText.length() != 8) {
            ShowDialog.showErrorMessage(field, "「" + this.name + "」に入力した値 \"" + inputText + "\" は入力できません。" + "\n8桁の日付を入力してください。");
            requestFocus(field);
            return;
        }


        // Only an eight-character string that StringUtil.isNumber accepted gets here;
        // DateUtil.toStringDate reformats it with the yyyy/MM/dd pattern, and any exception it
        // throws is reported as an invalid date.
        try{
            inputText = DateUtil.toStringDate(inputText, "yyyy/MM/dd");
        } catch(Exception ex){
            // エラーの場合
            ShowDialog.showErrorMessage(field, "「" + this.name +"」に入力した値 \"" + inputText + "\" は入力できません。" + "\n正しい日付を入力してください。");
            requestFocus(field);
            return;
        }

        // The text is rewritten only on success, in the slashed form that the next focusGained
        // strips again.
        field.setText(inputText);
    }


    private void showError(JTextField field, String inputText) {
           ShowDialog.showErrorMessage(field, "「" + this.name + "」に入力した値 \"" + inputText + "\" は入力できません。" + "\n8桁の日付を入力してください。例）2005年12月1日 ⇒ 20051201");
    }

    /**
     * Discards the rejected text in favour of the default and asks for focus from a separate
     * thread, outside this focus-lost callback.
     */
    private void requestFocus(JTextField field) {
        field.setText(this.defaultValue);
        new Thread() { public void run() { field.requestFocusInWindow();}}.start();
    }
}
