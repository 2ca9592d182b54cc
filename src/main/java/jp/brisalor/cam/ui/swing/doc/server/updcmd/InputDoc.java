/*
 * Registers a new document: init always assigns a fresh ID, then execute stores the document as
 * given and returns "1".
 */
package jp.brisalor.cam.ui.swing.doc.server.updcmd;

import jp.brisalor.cam.ui.swing.doc.server.DocShareDelegate;

/**
 * 「新規登録」する
 */
public class InputDoc extends DocShareCommand {

    @Override
    public void init() {
        thisDoc.createDocShareID();
    }

    @Override
    public String execute() {

        DocShareDelegate.storeDocShare(thisDoc);

        return "1";
    }

}
