/*
 * Focus listener that refuses to let an enabled text component lose focus while empty. It selects
 * the text on focus gain, and on focus loss shows an error, restores the default value and asks
 * for focus back. Moving focus to the cancel component, or leaving a disabled component, skips the
 * check.
 */
package app.swing.check;

import app.swing.component.ShowDialog;
import app.util.StringUtil;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.text.JTextComponent;

/**
 * 着目を失ったら空白チェックするテキストフィールド用<br>
 * 必須入力のテキスト用<br>
 */
public class InputRequiredFieldFocusListener extends FocusAdapter {

    private String name;
    private String defaultValue;
    /**
     * Null with the two-argument constructor, in which case only a focus loss with no opposite
     * component is exempt.
     */
    private Component cancel;

    /**
     * コンストラクタ<br>
     *
     * @param name 表示用項目名
     * @param defaultValue 初期値
     */
    public InputRequiredFieldFocusListener(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /**
     * コンストラクタ<br>
     *
     * @param name 表示用項目名
     * @param defaultValue 初期値
     * @param cancel フォーカス移動先ならチェックしないコンポーネント
     */
    public InputRequiredFieldFocusListener(String name, String defaultValue, Component cancel) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.cancel = cancel;
    }


    public void focusGained(FocusEvent e) {
        // Works on any JTextComponent, not only single-line fields.
        JTextComponent field = (JTextComponent)e.getComponent();
        field.select(0, field.getDocument().getLength());
    }

    public void focusLost(FocusEvent e) {
        if (e.getOppositeComponent() == this.cancel) return;

        JTextComponent field = (JTextComponent)e.getComponent();

        // Disable Item は除外
        if (!field.isEnabled())  return;

        if (!StringUtil.isExist(field.getText())) {
            ShowDialog.showErrorMessage(field, "「" + this.name + "」が入力されていません。");
            this.requestFocus(field);
            return;
        }
    }

    /** 自動選択時に リクエストフォーカスを実行 */
    private void requestFocus(JTextComponent field) {
        field.setText(this.defaultValue);
        // Requested from a separate thread, outside this focus-lost callback.
        new Thread() { public void run() { field.requestFocusInWindow();}}.start();
    }
}
