/*
 * Shows shared documents in a Swing tree of nested folders, built from each document's
 * slash-separated folder path, with a right-click menu for new posts, copies and templates. The
 * constructor stores the live instance in the static field i, and the static methods reach the
 * tree through it, so one instance must be built before they are used. The sync and fetch methods
 * get a document map from GetDocShareAction and pass it to buildTreeAndList. That method rebuilds
 * the shared root folder on the event thread, refreshes the tree and gives the remaining documents
 * to the list panel.
 */
package jp.brisalor.cam.ui.swing.doc;

import app.common.AppLogger;
import app.util.CollectionsUtil;
import app.util.DataTransfer;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ui.swing.doc.dialog.InputDialog;
import jp.brisalor.cam.ui.swing.doc.dialog.TemplDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class JTreeDocShare extends JTree {
	/**
	 * Set by the constructor and read by every static method; doRefreshNode and expandPath swallow
	 * the exception they get while it is still null.
	 */
	public static JTreeDocShare i;
	/**
	 * Static root shared by the model and rebuilt in place by each buildTreeAndList run.
	 */
	public static NodeDocFolder rootNode = new NodeDocFolder();
	/**
	 * Cache of the last synced documents, whose values are DocShareMessage; updLatestDocs patches
	 * it in place.
	 */
	static HashMap syncDocShareMap;
	private DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
	private JPopupMenu jPopupMenu = null;
	private JMenuItem newDocItem;
	private JMenuItem templItem;
	private JMenuItem templUpdItem;
	private JMenuItem copyDocItem;

	static {
		AppLogger.debug(JTreeDocShare.class, "load");
	}

	/**
	 * The root stays hidden, so top-level folders look like roots, and a single click toggles a
	 * folder open or closed.
	 */
	public JTreeDocShare() {
		i = this;
		setRootVisible(false);
		setToggleClickCount(1);
		setModel(treeModel);

		addMouseListener(new TreeListener());
		setCellRenderer(new Renderer());
	}

	/**
	 * reload() drops the expansion state, so the saved selection path is expanded and selected
	 * again afterwards; any failure is ignored.
	 */
	public static void doRefreshNode() {
		try {
			TreePath path = i.getSelectionPath();

			i.treeModel.reload();

			if (path != null) {
				i.expandPath(new TreePath(path.getPath()));
				i.setSelectionPath(path);
			}
		} catch (Exception e) {
		}
	}

	public static void expandPath(DefaultMutableTreeNode node) {
		try {
			i.expandPath(new TreePath(node.getPath()));
			i.setSelectionPath(new TreePath(node.getPath()));
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null when no instance exists or nothing is selected.
	 */
	public static DefaultMutableTreeNode getNode() {
		if (i == null)
			return null;

		TreePath path = i.getSelectionPath();
		if (path == null)
			return null;

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		return node;
	}

	/**
	 * 文書を同期してツリーとリストを構築
	 * 
	 * @param showWhatNewBallon
	 *            最新ドキュメントバロンの表示実行フラグ
	 */
	public static void syncDocShare(boolean showWhatNewBallon) {
		syncDocShareMap = GetDocShareAction.syncDocShares();
		// A copy is passed because buildTreeAndList removes trash and template entries from its
		// map, and the cache must keep them.
		buildTreeAndList(new HashMap(syncDocShareMap));
		if (showWhatNewBallon)
			DocShareUtil.showWhatsNewBallon(syncDocShareMap);
	}

	/**
	 * With an empty cache this falls back to a full sync. Otherwise it drops the cached documents
	 * that DocShareUtil.isLatestDos flags against the reference date, merges the fresh ones (equal
	 * keys are replaced) and rebuilds. The balloon is shown on both paths.
	 */
	public static void updLatestDocs() {
		if (!CollectionsUtil.isExist(syncDocShareMap)) {
			syncDocShare(false);
		} else {
			// 最新ドキュメントを取得
			HashMap renewedDocsMap = GetDocShareAction.getLatestDocs();
			// 再取得の基準日付を取得
			String latestDate = DocShareUtil.getLatestDate();
			// 削除
			for (Iterator iter = syncDocShareMap.values().iterator(); iter.hasNext();) {
				DocShareMessage doc = (DocShareMessage) iter.next();
				if (DocShareUtil.isLatestDos(doc, latestDate)) {
					iter.remove();
					if (AppLogger.isDebugEnabled()) {
						AppLogger.debug("remove latestDate : " + latestDate + " doc.getUpdateTime() = "
								+ doc.getUpdateTime());
					}
				}
			}
			// 上で取得したものを足す
			syncDocShareMap.putAll(renewedDocsMap);
			// ツリーとリストを再構築
			buildTreeAndList(new HashMap(syncDocShareMap));
		}
		DocShareUtil.showWhatsNewBallon(syncDocShareMap);
	}

	/**
	 * 指定年月の投稿一覧を取得
	 * 
	 * @param yyyyMM
	 *            年月
	 */
	public static void buildSpecifiedMonthDocs(String yyyyMM) {
		// This month's map is not cached in syncDocShareMap, and buildTreeAndList strips its trash
		// and template entries directly.
		HashMap map = GetDocShareAction.getSpecifiedMonthDocs(yyyyMM);
		buildTreeAndList(map);
	}

	/**
	 * 指定年の投稿一覧を取得
	 * 
	 * @param yyyy
	 *            年
	 */
	public static void buildSpecifiedYearDocs(String yyyy) {
		HashMap map = GetDocShareAction.getSpecifiedYearDocs(yyyy);
		buildTreeAndList(map);

	}

	/**
	 * ツリーとリストを作成
	 * 
	 * @param docMap
	 *            取得した文書
	 */
	public synchronized static void buildTreeAndList(final HashMap docMap) {

		// The outer lock only guards the scheduling. The real work runs later on the event thread,
		// so it takes the class lock again.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				synchronized (JTreeDocShare.class) {

					// 既存のドキュメントを削除
					rootNode.removeDocShare();

					// フォルダツリーを構築
					for (Iterator ite = docMap.values().iterator(); ite.hasNext();) {
						DocShareMessage doc = (DocShareMessage) ite.next();

						// パス生成
						String folderStr = doc.getFolder();
						// Example: "A/B/C" splits into A, B, C, and the loop adds or finds folders
						// keyed "A", "A/B" and "A/B/C" in turn, each under the previous one. The
						// last one becomes folderNode.
						String folders[] = folderStr.split("/");
						StringBuffer path = new StringBuffer();
						NodeDocFolder folderNode = null;
						for (int i = 0; i < folders.length; i++) {

							String folderName = folders[i];
							if (i == 0) {
								path.append(folderName);
								// Only a top-level trash folder gets sort level 9999, which
								// sortChildren uses to place it last.
								folderNode = rootNode.addFolder(path.toString());
								// ゴミ箱は別
								if ("ゴミ箱".equals(folderName))
									folderNode.setSortLevel(9999);
							} else {
								path.append("/" + folderName);
								folderNode = folderNode.addFolder(path.toString());
							}
						}

						// ドキュメント追加
						if (doc instanceof DocShareTempl) {
							// フォルダのプロパティとして保存
							folderNode.docTempl = (DocShareTempl) doc;
							// The template is stored on its folder, where the template-register
							// menu reads it, and it is also shown as a child node.
							folderNode.add(new NodeDocShare(doc));
						} else {
							// ドキュメントをノードに登録
							folderNode.add(new NodeDocShare(doc));
						}

						// ゴミ箱とテンプレートはリストに表示しない
						if ("ゴミ箱".equals(folderStr) || doc instanceof DocShareTempl) {
							ite.remove();
						}
					}

					// ゴミ箱を最後に並び替え
					rootNode.sortChildren();
					// ツリーを再構築
					doRefreshNode();
					// リスト再構築
					DocShareMainPanel.i.getDocListPanel().addRow(docMap);

				}
			};
		});

	}

	/**
	 * This item is only offered when the selected node holds a DocShareTempl, so the cast holds; 2
	 * is the same code getTemplItem sets for an existing template.
	 */
	private JMenuItem getTemplUpdItem() {
		if (templUpdItem == null) {
			templUpdItem = new JMenuItem();
			templUpdItem.setIcon(DocShareConst.docshare_templeIcon);
			templUpdItem.setText("テンプレート修正");
			templUpdItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							TemplDialog dialog = new TemplDialog();

							DefaultMutableTreeNode node = getNode();
							DocShareTempl doc = (DocShareTempl) node.getUserObject();
							doc.setUpdateOperation(2);
							dialog.doc = doc;
							dialog.initialize();
							dialog.setVisible(true);
						}
					});
				}
			});
		}
		return templUpdItem;
	}

	private JMenuItem getCopyDocItem() {
		if (copyDocItem == null) {
			copyDocItem = new JMenuItem();
			copyDocItem.setIcon(ImageRegistry.getImageIcon("page_copy.png"));
			copyDocItem.setText("複写して新規投稿");
			copyDocItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							InputDialog dialog = new InputDialog();

							DocShareMessage doc = new DocShareMessage();
							DefaultMutableTreeNode node = getNode();
							// With nothing selected, the dialog opens on an empty document.
							Object obj = node != null ? node.getUserObject() : null;
							if (obj != null) {
								try {
									// A copy failure is only printed, and the dialog still opens
									// with whatever fields were transferred.
									DataTransfer.transfer(obj, doc);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							doc.clearList();

							// 基本情報を設定
							doc.setUpdateOperation(0);
							dialog.doc = doc;
							dialog.initialize();
							dialog.setVisible(true);
						}
					});
				}
			});
		}
		return copyDocItem;
	}

	// リストに無い記事をツリー上で選択して表示
	public static void selectNotListDoc(final DocShareMessage doc) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				NodeDocFolder node = NodeDocFolder.getFolderNode(doc.getFolder());
				if (node != null) {
					for (Enumeration en = node.children(); en.hasMoreElements();) {
						DefaultMutableTreeNode treenode = (DefaultMutableTreeNode) en.nextElement();
						if (treenode instanceof NodeDocShare) {
							NodeDocShare nodeDoc = (NodeDocShare) treenode;
							DocShareMessage _doc = (DocShareMessage) nodeDoc.getUserObject();
							String _id = _doc.getDocShareID();
							String id = doc.getDocShareID();
							if (_id.equals(id)) {
								DocShareMainPanel.i.getDocListPanel().showDoc(doc);
								DocShareMainPanel.i.getDocListPanel().selectTableRow(-1);
								expandPath(nodeDoc);
								return;
							}
						}
					}
				}
			}
		});
	}

	/**
	 * The popup is built from the current selection, not from the clicked row, because a right
	 * click here does not change the selection.
	 */
	private class TreeListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			DefaultMutableTreeNode node = selectedNode(e);
			if (SwingUtilities.isRightMouseButton(e)) {
				// 右クリックでポップアップメニューを表示
				JPopupMenu menu = getJPopupMenu();
				menu.show(e.getComponent(), e.getX(), e.getY());
			}
			if (node == null)
				return;

			// Templates are DocShareMessage too, so a left click on one also opens it in the list
			// panel.
			if (SwingUtilities.isLeftMouseButton(e) && (node.getUserObject() instanceof DocShareMessage)) {
				DocShareMessage doc = (DocShareMessage) selectedNode(e).getUserObject();
				UIUtils.openDocShare();
				DocShareMainPanel.i.getDocListPanel().showDoc(doc);
				// 一覧の該当行を選択状態に
				DocShareMainPanel.i.getDocListPanel().selectTableRow(doc);
			}

		}

		private DefaultMutableTreeNode selectedNode(MouseEvent e) {
			TreePath path = getPathForLocation(e.getX(), e.getY());
			if (path != null) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
				return node;
			}
			return null;
		}

		/**
		 * A new menu is built on each right click, but its items are created once and reused.
		 * Folders get new-post and template items, template nodes get template edit, and
		 * everything else, including no selection, gets copy.
		 */
		private JPopupMenu getJPopupMenu() {
			jPopupMenu = new JPopupMenu();
			DefaultMutableTreeNode node = getNode();
			if (node instanceof NodeDocFolder) {
				// フォルダ
				jPopupMenu.add(getNewDocItem());
				jPopupMenu.add(getTemplItem());
			} else if (node != null && node.getUserObject() instanceof DocShareTempl) {
				// テンプレート
				jPopupMenu.add(getTemplUpdItem());
			} else {
				jPopupMenu.add(getCopyDocItem());
			}
			return jPopupMenu;
		}

		private JMenuItem getNewDocItem() {
			if (newDocItem == null) {
				newDocItem = new JMenuItem();
				newDocItem.setIcon(DocShareConst.docshare_editIcon);
				newDocItem.setText("新規投稿");
				newDocItem.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								InputDialog dialog = new InputDialog();
								// The new post starts from DocShareUtil.createDocFromTempl()
								// rather than a blank document.
								dialog.doc = DocShareUtil.createDocFromTempl();
								dialog.initialize();
								dialog.setVisible(true);
							}
						});
					}
				});
			}
			return newDocItem;
		}

		private JMenuItem getTemplItem() {
			if (templItem == null) {
				templItem = new JMenuItem();
				templItem.setIcon(DocShareConst.docshare_templeIcon);
				templItem.setText("テンプレート登録");
				templItem.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								TemplDialog dialog = new TemplDialog();
								DefaultMutableTreeNode node = getNode();
								DocShareTempl doc = null;
								// A folder that already has a template opens it for editing with
								// code 2. Otherwise a new template is made for that folder with
								// code 0, using the node's toString() as the folder.
								if (node instanceof NodeDocFolder) {
									NodeDocFolder nodeFolder = (NodeDocFolder) node;
									doc = nodeFolder.docTempl;
									if (doc != null) {
										doc.setUpdateOperation(2);
									} else {
										doc = new DocShareTempl();
										doc.setFolder(node.toString());
										doc.setUpdateOperation(0);
									}
									dialog.doc = doc;
									dialog.initialize();
									dialog.setVisible(true);
								}

							}
						});
					}
				});
			}
			return templItem;
		}

	}

	/**
	 * A new label is built for every cell instead of reusing the default renderer's label, so
	 * colours and fonts are set by hand.
	 */
	private class Renderer extends DefaultTreeCellRenderer {

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			JLabel label = new JLabel();
			String name = value.toString();
			if (name == null)
				return label;
			if (node instanceof NodeDocFolder) {
				// Folder text is cut after its last slash, so "A/B/C" shows as "C".
				int start = name.lastIndexOf('/');
				if (start != -1)
					name = name.substring(start + 1);
			}
			label.setText(name);
			// 日本語凸凹メイリオ対策
			if (RuntimeUtil.isDefaultFontMeirio()) {
				label.setFont(CAMConst.defaultFont12);
			}

			// ノードの種類ごとにアイコンを設定
			if (node instanceof NodeDocFolder) {
				// フォルダ
				NodeDocFolder fnode = (NodeDocFolder) node;
				if ("ゴミ箱".equals(fnode.getName())) {
					label.setIcon(NodeDocFolder.trashIcon);
				} else {
					label.setIcon(NodeDocFolder.folderIcon);
				}
			} else if (node instanceof NodeDocShare) {
				// Icon order: a template comes first and is drawn grey, then any password, then
				// the open ACL (group, user, otherwise public).
				DocShareMessage doc = (DocShareMessage) node.getUserObject();
				if (doc instanceof DocShareTempl) {
					// テンプレート
					label.setIcon(DocShareConst.docshare_templeIcon);
					label.setForeground(Color.lightGray);
				} else if (StringUtil.isExist(doc.getPassword())) {
					// ページアイコン変更
					label.setIcon(DocShareConst.docshare_page_keyIcon);
				} else {
					// ページアイコン変更
					if (doc.getOpenAcl().equals(DocShareConst.OPENACL_GROUP)) {
						// 所属グループ内公開
						label.setIcon(DocShareConst.docshare_aclgroupIcon);
					} else if (doc.getOpenAcl().equals(DocShareConst.OPENACL_USER)) {
						// 対象ユーザのみ
						label.setIcon(DocShareConst.docshare_acluserIcon);
					} else {
						// 全体公開
						label.setIcon(DocShareConst.docshare_pageIcon);
					}
				}
			}

			// Selected cells are made opaque, because a plain JLabel paints no background.
			if (selected) {
				label.setOpaque(true);
				label.setBackground(Color.BLUE);
				label.setForeground(Color.RED);
			}
			return label;
		}

	}
}
