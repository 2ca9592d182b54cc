/*
 * Focus listener that checks a text field holds a whole number, optionally within bounds. Focus
 * gain limits input to Latin digits and selects the text. Focus loss restores the input method and
 * checks, in order, emptiness against the required flag, non-ASCII input, whether the text is a
 * long, then the minimum and maximum. The first failure shows a dialog, resets the field to the
 * default value and pulls focus back; an accepted value is left exactly as typed.
 */
package app.swing.check;

import app.swing.component.ShowDialog;
import app.util.StringUtil;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.im.InputSubset;

import javax.swing.JTextField;

/**
 * 着目を失ったら数字チェックするテキストフィールド用<br>
 * 必須入力のテキストフィールド用<br>
 */
public class NumberFieldFocusListener extends FocusAdapter {

    private String name;
    private String defaultValue;
    private boolean inputRequired;
    /**
     * -1 is the "no bound" marker for min and max, so -1 itself can never serve as a limit; both
     * stay -1 unless the five-argument constructor sets them.
     */
    private long min = -1;
    private long max = -1;

    /**
     * コンストラクタ<br>
     * 数字なら何もいれてもＯＫ<br>
     *
     * @param name 表示用項目名
     * @param defaultValue 初期値
     */
    public NumberFieldFocusListener(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /**
     * コンストラクタ<br>
     * 必須入力の指定可(入力なしの指定可能)<br>
     *
     * @param name 表示用項目名
     * @param defaultValue 初期値
     * @param inputRequired 入力必須
     */
    public NumberFieldFocusListener(String name, String defaultValue, boolean inputRequired) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.inputRequired = inputRequired;
    }

    /**
     * コンストラクタ<br>
     * 最小値以上・最大値以下<br>
     * minが-1ならminはチェックしない。maxが-1ならmaxはチェックしない。<br>
     * @param name 表示用項目名
     * @param defaultValue 初期値
     * @param inputRequired 入力必須
     * @param min 最小値
     * @param max 最大値
     */
    public NumberFieldFocusListener(String name, String defaultValue, boolean inputRequired, long min, long max) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.inputRequired = inputRequired;
        this.min = min;
        this.max = max;
    }


    public void focusGained(FocusEvent e) {
        JTextField field = (JTextField)e.getComponent();
        field.getInputContext().setCharacterSubsets(new Character.Subset[]{InputSubset.LATIN_DIGITS});    // 半角英数
        field.select(0, field.getDocument().getLength());
    }

    public void focusLost(FocusEvent e) {
        JTextField field = (JTextField)e.getComponent();
        field.getInputContext().setCharacterSubsets(null);    // 標準状態に戻す

        if (!inputRequired && !StringUtil.isExist(field.getText())) {
            return;
        }
        if (inputRequired && !StringUtil.isExist(field.getText())) {
            ShowDialog.showErrorMessage(field, "「" + this.name + "」が入力されていません。");
            this.requestFocus(field);
            return;
        }
        // A non-null result from extractNOT_ASCII is treated as non-ASCII input and gets its own
        // message asking for half-width digits, before the integer check runs.
        if (StringUtil.extractNOT_ASCII(field.getText()) != null) {
            ShowDialog.showErrorMessage(field, "「" + this.name + "」に入力した値 \"" + field.getText() + "\" は入力できません。" + "\n半角の数値で入力してください。");
            this.requestFocus(field);
            return;
        }
        if (!StringUtil.isLong(field.getText())) {
            ShowDialog.showErrorMessage(field, "「" + this.name + "」に入力した値 \"" + field.getText() + "\" は入力できません。" + "\n整数値で入力してください。");
            this.requestFocus(field);
            return;
        }
        // 最小値チェック
        if(min != -1 && Long.parseLong(field.getText()) < min){
            ShowDialog.showErrorMessage(field, "「" + this.name + "」に入力した値 \"" + field.getText() + "\" は入力できません。" + "\n「" + min +"」以上の数値を入力してください。");
            requestFocus(field);
            return;
        }
        // 最大値チェック
        if(max != -1 && Long.parseLong(field.getText()) > max){
            ShowDialog.showErrorMessage(field, "「" + this.name + "」に入力した値 \"" + field.getText() + "\" は入力できません。" + "\n「" + max +"」以下の数値を入力してください。");
            requestFocus(field);
            return;
        }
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
