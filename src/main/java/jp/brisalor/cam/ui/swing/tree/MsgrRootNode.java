/*
 * GroupNode subtype adding nothing; both constructors defer to GroupNode's.
 */
package jp.brisalor.cam.ui.swing.tree;

public class MsgrRootNode extends GroupNode {

    public MsgrRootNode() {
    }

    public MsgrRootNode(String name) {
        super(name);
    }
}
