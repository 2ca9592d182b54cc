/*
 * Records, on the stored document, the read time of the user named in the incoming document's
 * general properties.
 */
package jp.brisalor.cam.ui.swing.doc.server.updcmd;

import jp.brisalor.cam.ui.swing.doc.DocShareMessage;
import jp.brisalor.cam.ui.swing.doc.server.DocShareDelegate;

/**
 * 文章に既読日時をつける
 */
public class ReadTimeDoc extends DocShareCommand {

    @Override
    public String execute() {

        DocShareMessage preDocShare = DocShareDelegate.loadDocShare(thisDoc.getDocShareID());

        // A missing document is not treated as an error: nothing is stored and "1" is returned.
        if (preDocShare == null) {
            return "1";
        }

        String useid = thisDoc.getGeneralProperty("OTHER_USERID_KEY");
        String readtime = thisDoc.getGeneralProperty("READ_TIME_KEY");

        preDocShare.getReadTimes().put(useid, readtime);

        DocShareDelegate.storeDocShare(preDocShare);
        return "1";
    }
}
