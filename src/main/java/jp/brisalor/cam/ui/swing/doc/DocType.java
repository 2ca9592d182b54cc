/*
 * Holds a document-type code and its display name in public, mutable fields, and toString returns
 * the name.
 */
package jp.brisalor.cam.ui.swing.doc;

/**
 * 文書種別（コードと表示名）。
 */
public class DocType {

	/** 種別コード（DocShareConst.DOC_TYPE_*） */
	public String type;
	/** 表示名 */
	public String name;

	public DocType(String type, String name) {
		this.type = type;
		this.name = name;
	}

	/** コンボボックスの表示 */
	public String toString() {
		return name;
	}
}
