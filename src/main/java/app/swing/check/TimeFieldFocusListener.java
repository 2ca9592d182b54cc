/*
 * Focus listener for a time text field in HH:mm form. Focus gain strips colons and selects the
 * text. Focus loss checks for a four-character numeric entry with an hour part not above "23" and
 * a minute part not above "59", then writes the value back with a colon. A rejection shows a
 * dialog, resets the field to the default value and pulls focus back; an empty entry passes when
 * the field is optional.
 */
package app.swing.check;

import app.swing.component.ShowDialog;
import app.util.StringUtil;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.text.JTextComponent;

/**
 * 着目を失ったら時間チェックするテキストフィールド用<br>
 * 必須入力のテキストフィールド用<br>
 */
public class TimeFieldFocusListener extends FocusAdapter {

    private String name;
    private String defaultValue;
    private boolean inputRequired;

    /**
     * コンストラクタ<br>
     * 入力なし指定可能<br>
     *
     * @param name 表示用項目名
     * @param defaultValue 初期値
     */
    public TimeFieldFocusListener(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /**
     * コンストラクタ<br>
     * 必須入力を指定<br>
     *
     * @param name 表示用項目名
     * @param defaultValue 初期値
     * @param inputRequired 入力必須
     */
    public TimeFieldFocusListener(String name, String defaultValue, boolean inputRequired) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.inputRequired = inputRequired;
    }


    public void focusGained(FocusEvent e) {
      JTextComponent field = (JTextComponent)e.getComponent();
      // Colons are stripped so a value such as "09:30" appears as "0930" for editing.
      field.setText(StringUtil.replace(field.getText(), ":", ""));
      field.select(0, field.getDocument().getLength());
    }

    public void focusLost(FocusEvent e) {
        JTextComponent field = (JTextComponent)e.getComponent();
        String inputText = field.getText();

        // 「inputRequired」「inputText空白」を条件に詳細はこのあとに判断
        if (!this.inputRequired && !StringUtil.isExist(inputText)) return;

        // 「必須入力」で「inputText空白」
        if (this.inputRequired && !StringUtil.isExist(inputText)) {
            ShowDialog.showErrorMessage(field, "「" + this.name + "」が入力されていません。");
            this.requestFocus(field);
            return;
        }

        // 半角・数字判定
        inputText = StringUtil.replace(inputText, ":", "");
        if (!StringUtil.isNumber(inputText)) {
            this.showError(field, inputText);
            this.requestFocus(field);
            return;
        }

        // 桁数チェック【条件：４桁】
        if (inputText.length() != 4) {
            this.showError(field, inputText);
            this.requestFocus(field);
            return;
        }

        // 時刻の大小 チェック　【条件：時間0-23　分0-59】
        String h = inputText.substring(0, 2);
        String m = inputText.substring(2, 4);
        // For two-digit strings of digits, string order matches numeric order: "24" compares above
        // "23" and "60" above "59", so "2400" and "0960" are rejected.
        if (h.compareTo("23") > 0) {
            this.showError(field, inputText);
            this.requestFocus(field);
            return;
        }
        if (m.compareTo("59") > 0) {
            this.showError(field, inputText);
            this.requestFocus(field);
            return;
        }
        // コロンの付加
        inputText = new StringBuffer(inputText).insert(2, ":").toString();


        // The colon goes in after the hour digits, so "0930" is written back as "09:30".
        field.setText(inputText);
    }

    /**
     * Returns the pattern matching the text focusLost writes back.
     */
    protected String getTimeFormat() {
        return "HH:mm";
    }

    protected void showError(JTextComponent field, String inputText) {
        ShowDialog.showErrorMessage(field, "「" + this.name + "」に入力した値 \"" + inputText + "\" は入力できません。" + "\n4桁で時刻を入力してください。例）15時 ⇒ 1500");
    }

    /**
     * Restores the default, then asks for focus from a separate thread, outside this focus-lost
     * callback.
     */
    private void requestFocus(JTextComponent field) {
        field.setText(this.defaultValue);
        new Thread() { public void run() { field.requestFocusInWindow();}}.start();
    }
}
