/*
 * Adds or updates a reply under its parent: the reply is attached as a child and indexed by ID,
 * marked as read by its author on the parent, and the parent is stored with the reply's update
 * time; returns "4" when the parent is missing.
 */
package jp.brisalor.cam.ui.swing.doc.server.updcmd;

import jp.brisalor.cam.ui.swing.doc.DocShareMessage;
import jp.brisalor.cam.ui.swing.doc.server.DocShareDelegate;

/**
 * 文章を 返信する
 */
public class FollowDoc extends DocShareCommand {

    @Override
    public void init() {
        // An ID of 0 marks a new reply, which gets a fresh ID; a reply that already has one keeps
        // it, so its earlier version can be found in the parent.
        if (0 == thisDoc.getId()) {
            thisDoc.createDocShareID();
        }
    }

    @Override
    public String execute() {

        DocShareMessage parentDocShare = DocShareDelegate.loadParentDocShare(thisDoc);

        if (parentDocShare == null) {
            logger.info("RETURN_ERROR_NOT_FOUND_PARENT");
            return "4";
        }

        // 現在保持している子文書を取得(添付ファイルを引き継ぐかどうかの判定に使用)
        // 添付ファイルが無い場合のみ復元
        DocShareMessage beforeChild = parentDocShare.findChild(thisDoc.getDocShareID());
        if (beforeChild != null) {
            if (!thisDoc.hasAttachment() && beforeChild.hasAttachment()) {
                thisDoc.setAttachments(beforeChild.getAttachments());
            }
        }

        // 子に追加する
        parentDocShare.addChild(thisDoc);

        // IDでインデックスし直す
        DocShareDelegate.docIDIndex.put(thisDoc.getDocShareID(), thisDoc);

        // 既読を更新する(返信した時点で既読にする)
        parentDocShare.getReadTimes().put(thisDoc.getUserId(), thisDoc.getUpdateTime());
        // 親の更新日時を変更する
        parentDocShare.setUpdateTime(thisDoc.getUpdateTime());

        DocShareDelegate.storeDocShare(parentDocShare);

        return "1";
    }

}
