/*
 * Declares a DocShareMessage subclass that adds no fields, constructors or methods.
 */
package jp.brisalor.cam.ui.swing.doc;

public class DocShareTempl extends DocShareMessage {
}
