/*
 * Holds the single document sharing panel: a vertical split with the document list on top and the
 * message panel below. The instance is built at class load with no children. initialize lays it
 * out only once, guarded by initialized. The child panels are created lazily by their getters, so
 * other code gets the same objects before or after initialize.
 */
package jp.brisalor.cam.ui.swing.doc;

import app.common.AppLogger;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class DocShareMainPanel extends JPanel {

	/**
	 * Built eagerly at class load; the field initializer runs before the static block, so the load
	 * message is logged after construction.
	 */
	public static DocShareMainPanel i = new DocShareMainPanel();

	static {
		AppLogger.debug(DocShareMainPanel.class, "load");
	}

	public static DocShareMainPanel getInstance() {
		return i;
	}

	private DocListPanel docListPanel = null;
	private MessagePanelDoc messagePanelDoc = null;
	private JSplitPane topSplitPane = null;

	private DocShareMainPanel() {
	}

	/**
	 * Set before layout begins, so a repeated call returns without adding a second split pane.
	 */
	public boolean initialized = false;

	public void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;

		this.setLayout(new BorderLayout());
		this.setPreferredSize(new Dimension(600, 500));
		add(getTopSplitPane(), BorderLayout.CENTER);
	}

	public DocListPanel getDocListPanel() {
		if (docListPanel == null) {
			docListPanel = new DocListPanel();
		}
		return docListPanel;
	}

	/**
	 * The name and initDocument are applied only at first creation.
	 */
	public MessagePanelDoc getDocMessagePanel() {
		if (messagePanelDoc == null) {
			messagePanelDoc = new MessagePanelDoc();
			messagePanelDoc.setName("文書管理");
			messagePanelDoc.initDocument();
		}
		return messagePanelDoc;
	}

	private JSplitPane getTopSplitPane() {
		if (topSplitPane == null) {
			topSplitPane = new JSplitPane();
			topSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			// With a preferred height of 500 px, the divider at 220 px and a 3 px divider leave
			// about 277 px for messages.
			topSplitPane.setDividerLocation(220);
			topSplitPane.setDividerSize(3);
			topSplitPane.setBottomComponent(getDocMessagePanel());
			topSplitPane.setTopComponent(getDocListPanel());
		}
		return topSplitPane;
	}
}
