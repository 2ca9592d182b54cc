/*
 * Accepts files dragged in from outside the application. A DropTarget bound to a component routes
 * drops to drop, which accepts copy or move actions, extracts the dropped file list and hands it
 * to processingDrag, the hook a subclass overrides. The other listener callbacks do nothing, and
 * the last dropped list stays readable through getFileList.
 */
package app.swing.component;

import app.common.ErrorHandler;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

/**
 * 外部からのファイルのドラッグ・アンド・ドロップに応答するリスナ
 */
public class DropDragListener implements DropTargetListener {

	/**
	 * Registers nothing; bind a component later with createDropTaget.
	 */
	public DropDragListener() {}

	/**
	 * コンポーネントにDropTargetを定義
	 * @param c
	 */
	public DropDragListener(Component c)
	{
		new DropTarget(c,DnDConstants.ACTION_COPY_OR_MOVE,this);
	}

	/**
	 * コンポーネントにDropTargetを定義
	 * @param c
	 */
	public DropTarget createDropTaget(Component c)
	{
		return new DropTarget(c,DnDConstants.ACTION_COPY_OR_MOVE,this);
	}

	private List fileList;
	public void drop(DropTargetDropEvent dtde) {
		int action = dtde.getDropAction();
		// Any action other than a plain copy or move is rejected before the data is read.
		switch ( action )
		{
			case DnDConstants.ACTION_COPY:
			dtde.acceptDrop(DnDConstants.ACTION_COPY);
			break;
			case DnDConstants.ACTION_MOVE:
			dtde.acceptDrop(DnDConstants.ACTION_MOVE);
			break;
			default:
			dtde.dropComplete(false);
			return;
		} // switch(action)

		try
		{
			Transferable tran = dtde.getTransferable();
			if(tran.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				// Kept in the field so getFileList returns the last dropped list; it stays null
				// until a drop carries a file list.
				fileList = (java.util.List)tran.getTransferData(DataFlavor.javaFileListFlavor);
				// ドロップされたファイルを処理する
				processingDrag((File[])fileList.toArray(new File[0]), dtde);
				dtde.dropComplete(true);
				return;
			}
			logger.config("サポート可能なDataFlavorがありません");
			dtde.dropComplete(false);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			dtde.dropComplete(false);
		} catch(Exception e) {
			// Exceptions thrown by processingDrag also land here and mark the drop as failed.
			ErrorHandler.recovered(e);
			dtde.dropComplete(false);
		}
	} //drop

	/**
	 * Empty by default; it runs before dropComplete(true), so a drop counts as successful only
	 * once this returns normally.
	 */
	public void processingDrag(File[] files, DropTargetDropEvent e)
	{
	}

	public void dragEnter(DropTargetDragEvent e) {}

	public void dragOver(DropTargetDragEvent e) {}

	public void dropActionChanged(DropTargetDragEvent e) {}

	public void dragExit(DropTargetEvent e) {	}
	/**
	 * fileListを取得します
	 */
	public List getFileList()
	{
		return fileList;
	}
	private static final Logger logger = Logger.getLogger(DropDragListener.class.getName());
}
