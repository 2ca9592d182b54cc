/*
 * Base for document commands, each run through init and then execute, which returns a result code
 * string. Subclass init methods read thisDoc, so setThisDoc must be called before init.
 */
package jp.brisalor.cam.ui.swing.doc.server.updcmd;

import java.util.logging.Logger;

import jp.brisalor.cam.ui.swing.doc.DocShareMessage;

/**
 * 文書回覧のコマンド
 */
abstract public class DocShareCommand {

    protected static final Logger logger = Logger.getLogger(DocShareCommand.class.getName());

    /** 対象の文書 */
    protected DocShareMessage thisDoc;

    /** 更新年月 */
    protected String updYYYYMM;

    public DocShareCommand() {
        super();
    }

    /**
     * 初期処理
     **/
    public void init() {
        // 処理無し
    }

    /**
     * 実行
     * @return 結果コード
     */
    public abstract String execute();

    /**
     * Stores the reference itself, so commands modify this object in place.
     */
    public void setThisDoc(DocShareMessage thisDocShare) {
        this.thisDoc = thisDocShare;
    }

    public void setUpdYYYYMM(String updYYYYMM) {
        this.updYYYYMM = updYYYYMM;
    }

}
