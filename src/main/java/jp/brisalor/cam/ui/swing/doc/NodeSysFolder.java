/*
 * Extends the document folder node, adding a document type field with a preset value.
 */
package jp.brisalor.cam.ui.swing.doc;

/**
 * 文書管理　ノード　システムフォルダー情報
 */
public class NodeSysFolder extends NodeDocFolder {

	/**
	 * Package-private, so other classes in this package can read or reassign it.
	 */
	String docType = DocShareConst.typeDOC.type;
}
