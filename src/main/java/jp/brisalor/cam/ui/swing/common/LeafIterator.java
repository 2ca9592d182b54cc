/*
 * Walks an HTML document's element tree depth first and stops only at leaf elements tagged with
 * the given tag, either as the element name or as an attribute key, which is how character tags
 * are stored. The constructor moves to the first match, so isValid tells at once whether any match
 * exists. Once the walk is done, the offset getters return -1.
 */
package jp.brisalor.cam.ui.swing.common;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * HTMLDocument の中から指定タグ（IMG 等）の葉要素を先頭から順にたどる Iterator。
 * getAttributes() は葉要素そのもの（RunElement）を返す。
 */
public class LeafIterator extends HTMLDocument.Iterator {

	private final HTML.Tag tag;
	private final ElementIterator pos;

	public LeafIterator(HTML.Tag tag, HTMLDocument doc) {
		this.tag = tag;
		this.pos = new ElementIterator(doc);
		// The iterator moves to the first match here, so a new one is already in position.
		next();
	}

	public AttributeSet getAttributes() {
		Element elem = pos.current();
		if (elem == null) {
			return null;
		}
		// 文字タグ（A 等）は属性の中に入っている
		Object a = elem.getAttributes().getAttribute(tag);
		// For a character tag the attribute value is itself a set, such as a link's attributes,
		// and that set is returned instead of the leaf's own.
		return a instanceof AttributeSet ? (AttributeSet) a : elem.getAttributes();
	}

	public int getStartOffset() {
		Element elem = pos.current();
		return elem == null ? -1 : elem.getStartOffset();
	}

	public int getEndOffset() {
		Element elem = pos.current();
		return elem == null ? -1 : elem.getEndOffset();
	}

	public void next() {
		// The loop ends with current() null when no more matches exist, and isValid and the offset
		// getters report that state.
		for (pos.next(); pos.current() != null; pos.next()) {
			Element elem = pos.current();
			if (elem.isLeaf()) {
				AttributeSet a = elem.getAttributes();
				// This matches leaves named by the tag, such as IMG, and text runs that carry the
				// tag as an attribute, such as A.
				if (a.getAttribute(StyleConstants.NameAttribute) == tag || a.isDefined(tag)) {
					return;
				}
			}
		}
	}

	public HTML.Tag getTag() {
		return tag;
	}

	public boolean isValid() {
		return pos.current() != null;
	}
}
