/*
 * Builds the folder nodes of the document-share tree. The static folderMap is shared by every
 * instance and maps a path to its folder node, so addFolder called on any node checks and
 * registers paths globally. A new folder becomes a child of the node it was added through.
 * sortChildren puts folders before documents, orders folders by sortLevel and then by name, orders
 * documents by DocShareUtil.updCompare, and recurses into subfolders.
 */
package jp.brisalor.cam.ui.swing.doc;

import app.util.CollectionsUtil;

import images.ImageRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class NodeDocFolder extends DefaultMutableTreeNode {

	/**
	 * The icons are loaded once, when the class initializes.
	 */
	static Icon folderIcon = ImageRegistry.getImageIcon("folder.png");

	static Icon trashIcon = ImageRegistry.getImageIcon("trash.gif");

	static Icon docshare_type_docIcon = ImageRegistry.getImageIcon("docshare_type_doc.png");

	static Icon docshare_type_updIcon = ImageRegistry.getImageIcon("docshare_type_upd.png");

	DocShareTempl docTempl;

	// SortLevel
	private static FolderComparator comparator = new FolderComparator();

	// Folder
	public static HashMap folderMap = new HashMap();

	private String name;

	/**
	 * Lower levels sort first, and the default is 1.
	 */
	private int sortLevel = 1;

	boolean isSysFolder = false;

	public NodeDocFolder() {
	}
	
	public NodeDocFolder(String name) {
		this.name = name;
	}

	/**
	 * Returns null for a path that is not registered.
	 */
	public static NodeDocFolder getFolderNode(String path) {
		NodeDocFolder node = (NodeDocFolder) folderMap.get(path);

		return node;
	}

	public NodeDocFolder addFolder(String path) {
		// An existing path returns its registered node without moving it to another parent. For a
		// new node, the path also becomes its name.
		NodeDocFolder node = (NodeDocFolder) folderMap.get(path);

		if (node == null) {
			node = new NodeDocFolder(path);
			folderMap.put(path, node);
			this.add(node);
		}

		return node;
	}

	public boolean hasFolder(String folder) {
		return folderMap.containsKey(folder);
	}

	public List getFolderNames() {
		// ソートさせる
		TreeSet list = new TreeSet(folderMap.keySet());
		return new ArrayList(list);
	}

	public void sortChildren() {
		List list = Collections.list(children());
		Collections.sort(list, comparator);

		// children stays null until a first child is added, and then there is nothing to reorder.
		if (children != null) {
			children.clear();
			children.addAll(list);
		}

		// 子供以下もソートする
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) iter.next();
			if (node instanceof NodeDocFolder) {
				NodeDocFolder fol = (NodeDocFolder) node;
				// Recursion goes only into folders that have children; document nodes are not
				// sorted here.
				if (CollectionsUtil.isExist(fol.children)) {
					fol.sortChildren();
				}
			}
		}
	}

	public void removeDocShare() {
		removeAllChildren();
		// Clearing the static map forgets every registered folder, not just those under this node.
		folderMap.clear();
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 表示名
	 */
	public String toString() {
		return name;
	}

	/**
	 * @return the sortLevel
	 */
	public int getSortLevel() {
		return sortLevel;
	}

	/**
	 * @param sortLevel the sortLevel to set
	 */
	public void setSortLevel(int sortLevel) {
		this.sortLevel = sortLevel;
	}

	static class FolderComparator implements Comparator {

		/* (非 Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Object o1, Object o2) {
			if ((o1 instanceof NodeDocFolder) && (o2 instanceof NodeDocFolder)) {
				NodeDocFolder f1 = (NodeDocFolder) o1;
				NodeDocFolder f2 = (NodeDocFolder) o2;

				// For example, level 0 sorts before level 1. At equal levels, "A" sorts before "B"
				// by String.compareTo.
				if (f1.getSortLevel() < f2.getSortLevel())
					return -1;
				if (f1.getSortLevel() > f2.getSortLevel())
					return 1;

				return f1.getName().compareTo(f2.getName());
				
			} else if ((o1 instanceof NodeDocShare) && (o2 instanceof NodeDocShare)) {
				NodeDocShare d1 = (NodeDocShare) o1;
				NodeDocShare d2 = (NodeDocShare) o2;

				int ret = DocShareUtil.updCompare.compare(d1.getUserObject(), d2.getUserObject());
				return ret;
				
			} else if (((o1 instanceof NodeDocShare) && (o2 instanceof NodeDocFolder))) {
				// Documents sort after folders. Any other pairing compares as equal and keeps its
				// order, because Collections.sort is stable.
				return 1;
				
			} else if (((o1 instanceof NodeDocFolder) && (o2 instanceof NodeDocShare))) {
				return -1;
				
			}
			return 0;

		}

	}

}
