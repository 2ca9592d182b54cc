/*
 * Tree node that wraps one DocShareMessage. It stores a back-reference in doc.node and orders its
 * children with DocShareUtil.updCompare.
 */
package jp.brisalor.cam.ui.swing.doc;

import java.util.Collections;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public class NodeDocShare extends DefaultMutableTreeNode {

	private DocShareMessage doc;

	public NodeDocShare(DocShareMessage userObject) {
		super(userObject);
		doc = userObject;
		doc.node = this;
	}

	public void sortChildren() {
		List list = Collections.list(children());
		Collections.sort(list, DocShareUtil.updCompare);

		if (children != null) {
			children.clear();
			children.addAll(list);
		}
	}

	/**
	 * 表示名
	 */
	public String toString() {
		// Templates get a suffix, document-type posts show only their title, and other posts are
		// prefixed with getUpdateMMdd.
		if (doc instanceof DocShareTempl) {
			return doc.getTitle() + "[テンプレート]";
		} else if (doc.isDocTypeDoc())	 {
			return doc.getTitle();
		} else {
			return doc.getUpdateMMdd() + " " + doc.getTitle();
		}
	}


}
