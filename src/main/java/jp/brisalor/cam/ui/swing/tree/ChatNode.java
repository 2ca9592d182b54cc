/*
 * A group node whose label is fixed to UIItemMgr.CHAT_NAME at construction.
 */
package jp.brisalor.cam.ui.swing.tree;

import jp.brisalor.cam.ui.swing.UIItemMgr;

/**
 * チャットのルートノード.<br>
 */
public class ChatNode extends GroupNode {
    public ChatNode() {
        super(UIItemMgr.CHAT_NAME);
    }
}
