/*
 * Deletes a top-level document, or removes one reply from its parent, after checking that the
 * requester is the stored author or is on the admin list. A parent is removed through the delegate
 * directly; a reply is detached from its parent, the parent is stored again, and the reply's
 * attachments are deleted.
 */
package jp.brisalor.cam.ui.swing.doc.server.updcmd;

import java.util.List;

import jp.brisalor.cam.config.AdminUserList;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ui.swing.doc.DocShareMessage;
import jp.brisalor.cam.ui.swing.doc.server.DocShareDelegate;

/**
 * 文章を削除する
 */
public class DeleteDoc extends DocShareCommand {

    @Override
    public String execute() {

        if (thisDoc.isParent()) {

            DocShareMessage preDocShare = DocShareDelegate.loadDocShare(thisDoc.getDocShareID());

            if (preDocShare == null) {
                logger.severe("RETURN_ERROR_NOT_FOUND_PARENT");
                return "4";
            }

            // Permission compares the requester with the author of the stored copy, not with
            // fields of the request.
            if (!enableDelete(thisDoc, preDocShare)) {
                logger.severe("RETURN_ERROR_NOT_DELETE");
                return "6";
            }

            DocShareDelegate.removeDocShare(thisDoc);
            return "1";

        } else {

            DocShareMessage parentDocShare = DocShareDelegate.loadParentDocShare(thisDoc);

            if (parentDocShare == null) {
                logger.severe("RETURN_ERROR_NOT_FOUND_PARENT");
                return "4";
            }

            // 紐付く子を探す
            DocShareMessage preChild = parentDocShare.findChild(thisDoc.getDocShareID());
            // Unlike a missing parent, a missing reply is thrown as an exception rather than
            // returned as a code.
            if (preChild == null) {
                throw new IllegalStateException("preDocShare == null");
            }

            // 削除チェック
            if (!enableDelete(thisDoc, preChild)) {
                return "6";
            }

            // 親から子を外す
            parentDocShare.removeChild(thisDoc);

            // 親を登録し直し
            DocShareDelegate.storeDocShare(parentDocShare);

            // 添付ファイルをすべて削除する
            DocShareDelegate.deleteAllAttach(thisDoc);
        }

        return "1";
    }

    /**
     * 掲示を削除できるかチェック
     * @return 削除可能な場合true
     */
    private boolean enableDelete(DocShareMessage thisBBS, DocShareMessage preBBS) {

        // True when the requester wrote the stored document, otherwise when the requester's ID is
        // in the admin list; that list is loaded only when the author test fails.
        if (thisBBS.getUserId().equals(preBBS.getUserId())) {
            return true;
        }

        @SuppressWarnings("rawtypes")
        List sendlist = (AdminUserList) XMLPersistence.load(AdminUserList.class, true);

        if (sendlist.contains(thisBBS.getUserId())) {
            // 管理グループに登録されていたら削除可能
            return true;
        }

        return false;
    }

}
