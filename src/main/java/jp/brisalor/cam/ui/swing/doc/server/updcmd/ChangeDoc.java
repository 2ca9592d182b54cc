/*
 * Replaces a stored document with an edited copy, carrying over the stored children, read times
 * and, when the edit omits them, attachments; returns "5" if no stored copy has that ID.
 */
package jp.brisalor.cam.ui.swing.doc.server.updcmd;

import jp.brisalor.cam.ui.swing.doc.DocShareMessage;
import jp.brisalor.cam.ui.swing.doc.server.DocShareDelegate;

/**
 * 掲示の変更をする。
 */
public class ChangeDoc extends DocShareCommand {
    @Override
    public String execute() {
        DocShareMessage beforeDoc = DocShareDelegate.loadDocShare(thisDoc.getDocShareID());

        if (beforeDoc == null) {
            logger.severe("RETURN_ERROR_RETRAY");
            return "5";
        }

        // Marks the editor as having read the document at its new update time, before the old
        // read-time map is moved onto the edited copy.
        beforeDoc.getReadTimes().put(thisDoc.getUserId(), thisDoc.getUpdateTime());
        thisDoc.setChilds(beforeDoc.getChilds());
        thisDoc.setReadTimes(beforeDoc.getReadTimes());
        if (thisDoc.isDocTypeCircular() && beforeDoc.isDocTypeCircular()) {
            thisDoc.setReadComments(beforeDoc.getReadComments());
        }

        // 添付ファイルがない場合は、添付ファイルの内容を復元
        if (!thisDoc.hasAttachment() && beforeDoc.hasAttachment()) {
            thisDoc.setAttachments(beforeDoc.getAttachments());
        }
        DocShareDelegate.storeDocShare(thisDoc);

        return "1";
    }
}
