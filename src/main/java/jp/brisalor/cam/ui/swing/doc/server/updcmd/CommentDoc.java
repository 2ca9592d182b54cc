/*
 * Records one user's read time and comment on a stored circular, both taken from the incoming
 * document's general properties, then saves the stored copy; returns "4" if that copy is not
 * found.
 */
package jp.brisalor.cam.ui.swing.doc.server.updcmd;

import java.util.ArrayList;

import jp.brisalor.cam.ui.swing.doc.DocShareMessage;
import jp.brisalor.cam.ui.swing.doc.server.DocShareDelegate;

/**
 * 回覧のコメントを記録
 */
public class CommentDoc extends ReadTimeDoc {

    @Override
    public String execute() {

        // 現在保持している文書を取得
        DocShareMessage preDocShare = DocShareDelegate.loadDocShare(thisDoc.getDocShareID());

        if (preDocShare == null) {
            logger.severe("RETURN_ERROR_NOT_FOUND_PARENT");
            return "4";
        }

        // 現在保持している文書の回覧コメントを更新
        // (1)UserId
        String useid = thisDoc.getGeneralProperty("OTHER_USERID_KEY");
        // (2)回覧リスト
        @SuppressWarnings("rawtypes")
        ArrayList list = new ArrayList();
        // (2-1)既読日時
        String readTime = thisDoc.getGeneralProperty("READ_TIME_KEY");
        list.add(readTime);
        // (2-2)コメント
        String comment = thisDoc.getGeneralProperty("COMMENT_KEY");
        list.add(comment);
        // Each entry is a [read time, comment] list; a repeat from the same user replaces the
        // earlier entry. The read-time map itself is left unchanged.
        preDocShare.getReadComments().put(useid, list);

        DocShareDelegate.storeDocShare(preDocShare);

        return "1";
    }

}
