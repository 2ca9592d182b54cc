/*
 * Turns the document input dialog into a form for a folder's template, whose content gives the
 * initial values for new posts in that folder. initialize empties the document's list before the
 * superclass builds the form. check() refuses to submit when the server is unreachable, when there
 * are attachments, when the folder is invalid, or when the password box is ticked but its field
 * fails. initUpdateOperation sets the wording and, for code 2, locks the folder controls.
 */
package jp.brisalor.cam.ui.swing.doc.dialog;

import app.util.RuntimeUtils;

import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.doc.DocShareConst;

/**
 * 文書共有テンプレートの投稿ダイアログ。
 */
public class TemplDialog extends InputDialog {
    public void initialize() {
        doc.clearList(); // テンプレートには添付ファイルを使えないようにする
        super.initialize();
        if (RuntimeUtils.isJava16Above()) setIconImage(DocShareConst.docshare_templeIcon.getImage());
    }

    /**
     * 投稿内容の入力チェック。
     */
    protected boolean check() {
        if (!UserManager.isServerAvailable()) {
            MsgDialog.showInfoMessage(this, "CAMServerを認識できないため、\n" + "文書管理への投稿をできません。");
            return false;
        }
        if (doc.hasAttachment()) {
            MsgDialog.showInfoMessage(this, "テンプレートに添付ファイルをつける事はできません。\n" + "添付ファイルを取り消してください。");
            return false;
        }
        if (!checkFolder()) return false;
        // Passes when no password is required or when the entered one passes its check. A ticked
        // box with a failing field stops the post.
        if (!passCheckBox.isSelected() || jPasswordField.check()) {
            // 正常に処理完了
        } else {
            // 公開パスワード未入力
            return false;
        }
        return true;
    }

    protected void initUpdateOperation() {
        switch (doc.getUpdateOperation()) {
        case 0:
            // オープンＡＣＬ（グループ）を選択する
            selectOpenACLGroup();
            break;
        // Code 2 (edit) disables the folder combo and slash button, so an edited template stays in
        // its folder and overwrites the template there.
        case 2:
            getFolderCB().setEnabled(false);
            getInsSlashButton().setEnabled(false);
            break;
        default:
            break;
        }
        actionName = "[テンプレートの登録]";
        desc = "フォルダ直下の新規投稿文書の初期値を設定する事ができます。フォルダ単位で一つ作成する事ができ、修正の場合既存のテンプレートは上書き登録されます。";
    }
}
