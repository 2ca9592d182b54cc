/*
 * A non-modal Swing dialog that edits the shared sort list used to order users. Each table row
 * shows one Sorter's name, a button cell that moves that entry up one place, and a checkbox for
 * ascending order. Mouse clicks on the table rewrite sortList and rebuild the table model from it
 * through addRow. They then queue a re-sort and refresh of the messenger tree, and of the chat
 * tree when enabled, and store the order. Components are built lazily by getter methods, and
 * initialize wires the content pane and places the dialog beside CAMTaskPane.i.
 */
package jp.brisalor.cam.ui.swing.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import jp.brisalor.cam.ipmsg.usercomp.SortList;
import jp.brisalor.cam.ipmsg.usercomp.Sorter;
import jp.brisalor.cam.ipmsg.usercomp.UserComparator;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;

/**
 * The Class SortSettingDialog.
 *
 */
public class SortSettingDialog extends CommonDialog {

	/**
	 * Model column indexes: getColumnClass and the mouse handler compare them after
	 * convertColumnIndexToModel, so the checks stay right even if the user drags columns into
	 * another order.
	 */
	private static int BUTTON_COLUMN =1;
	private static int CHK_COLUMN =2;

	/** The sort list. */
	public static SortList sortList = UserComparator.sortList;


	/** The button column. */
	private ButtonColumn buttonColumn = new ButtonColumn();

	private static final long serialVersionUID = 1L;
	
	
	private javax.swing.JPanel jContentPane = null;
	
	
	private javax.swing.JTable jTable = null;
	
	
	private javax.swing.JPanel btmPanel = null;

	private javax.swing.JButton jButton = null;
	
	
	private javax.swing.JScrollPane jScrollPane = null;
	
	
	/**
	 * Rows start empty and are filled by addRow in list order, one row per Sorter, so a row index
	 * always equals the matching index in sortList.
	 */
	private DefaultTableModel model = new DefaultTableModel(
			new String[] {"項目", "ソート順序", "並べ替え（昇順）"}, 0);
	
	
	private javax.swing.JLabel jLabel = null;
	
	
	private javax.swing.JPanel jPanel = null;
	

	/**
	 * Sizes the dialog to 350x270 and places it 155 px right of and 18 px below the task pane's
	 * screen origin; getLocationOnScreen requires CAMTaskPane.i to be showing, or it throws.
	 */
	public void initialize() {
		super.initialize();
		this.setSize(350, 270);
		this.setContentPane(getJContentPane());
		setModal(false);	
		Point p = CAMTaskPane.i.getLocationOnScreen();
		p.setLocation(p.getX() + 155, p.getY() + 18);
		this.setLocation(p);
	}

	
	/**
	 * This method initializes jContentPane.
	 *
	 * @return the j content pane
	 */
	protected JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJScrollPane(), BorderLayout.NORTH);
			jContentPane.add(getBtmPanel(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	
	/**
	 * This method initializes jTable.
	 *
	 * @return the j table
	 */
	private JTable getJTable() {
		if (jTable == null) {
			// Reporting Boolean for the checkbox column makes the table render and edit that
			// column as a checkbox; every other column falls back to Object.
			jTable = new JTable(){
				public Class getColumnClass(int column) {
					if(convertColumnIndexToModel(column) == CHK_COLUMN){
						return Boolean.class;
					}
					else {
						return Object.class;
					}
				}
			};
			jTable.setRowHeight(18);
			jTable.setPreferredSize(new Dimension(300, 200));
			jTable.setModel(model);
			jTable.setDefaultEditor(Boolean.class, 
				new javax.swing.DefaultCellEditor(new javax.swing.JCheckBox()));
			jTable.addMouseListener(new javax.swing.event.MouseInputAdapter(){
				public void mouseClicked(java.awt.event.MouseEvent e) {
					// The column comes from the click point, but the row comes from the current
					// selection, which is -1 when nothing is selected; then both branches are
					// skipped and only the deferred refresh runs.
					int	col = jTable.convertColumnIndexToModel(jTable.columnAtPoint(e.getPoint()));
					int row = jTable.getSelectedRow();
					System.out.println(row);
					// Moves the selected entry up one place; row > 0 leaves the top row alone. For
					// example, clicking row 2 removes list element 2, inserts it at index 1,
					// rebuilds the model and reselects row 1, so repeated clicks keep lifting the
					// same entry.
					if(row > 0 && col == BUTTON_COLUMN){
						Object ret = sortList.remove(row);
						sortList.add(--row, ret);
						model.setRowCount(0);
						addRow();
						jTable.setRowSelectionInterval(row, row);
					}
					// Copies the Boolean currently held in the model's row into the Sorter, as 1
					// for ascending or -1 otherwise, and then rebuilds the rows from the list.
					if(row >= 0 && col == CHK_COLUMN){
						Sorter sorter = (Sorter)sortList.get(row);
						Vector v = model.getDataVector();
						Vector vec = (Vector)v.get(row);
						Boolean b = (Boolean)vec.get(CHK_COLUMN);
						sorter.setIsAsc(b ? 1 : -1);
						model.setRowCount(0);
						addRow();
					}
					// The re-sort is deferred to a later event. Tree sorting and storing run while
					// holding the sortList lock, so they see one consistent order.
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							synchronized(sortList){
								jp.brisalor.cam.ui.swing.tree.JTreeMsgr.msgrNode.sortChildren();
								jp.brisalor.cam.ui.swing.tree.JTreeMsgr.doRefreshNode();
								if(jp.brisalor.cam.ui.swing.SaveWindow.getLocation().isAddChat()){
									jp.brisalor.cam.ui.swing.tree.JTreeChat.commonChatNode.sortChildren();
									jp.brisalor.cam.ui.swing.tree.JTreeChat.doRefreshNode();
								}
								jp.brisalor.cam.ipmsg.usercomp.UserComparator.store();
							}
						}
					});
					
				}
			});
			
			// Fills the initial rows. This happens before the column setup below, which needs the
			// model's three columns to exist.
			addRow();
			
			TableColumn col = null;
			col = jTable.getColumnModel().getColumn(0);
			col.setMinWidth(80);
			col = jTable.getColumnModel().getColumn(1);
			col.setMinWidth(70);
			// One ButtonColumn instance serves as both the renderer and the editor for the button
			// column.
			col.setCellRenderer(buttonColumn);
			col.setCellEditor(buttonColumn);
			col = jTable.getColumnModel().getColumn(2);
			col.setMinWidth(70);

		}
		return jTable;
	}
	
	/**
	 * Adds the row.
	 */
	private void addRow(){
		// Appends rows without clearing the model; callers first call setRowCount(0), or every
		// entry would appear twice.
		Iterator iterator = sortList.iterator();
		while(iterator.hasNext()){
			Sorter element = (Sorter)iterator.next();
			// Only the value 1 counts as ascending; -1 or any other value shows an unchecked box.
			boolean ret = element.getIsAsc() == 1 ? true : false;
			model.addRow(new Object[]{element.getName(), "", ret });
		}
	}
	
	/**
	 * This method initializes btmPanel.
	 *
	 * @return the j panel
	 */
	private JPanel getBtmPanel() {
		if(btmPanel == null){
			jLabel = new JLabel();
			jLabel.setText("※変更するとユーザリストが並び変わります。");
			jLabel.setPreferredSize(new Dimension(320, 17));
			btmPanel = new JPanel();
			// btmPanel is already assigned at this point, so getBtmPanel returns this same panel
			// instead of recursing.
			btmPanel.setLayout(new BoxLayout(getBtmPanel(), BoxLayout.Y_AXIS));
			btmPanel.setPreferredSize(new Dimension(100, 70));
			btmPanel.add(jLabel, null);
			btmPanel.add(getJPanel(), null);
		}
		return btmPanel;
	}
	
	
	/**
	 * This method initializes jButton.
	 *
	 * @return the j button
	 */
	private JButton getJButton() {
		if(jButton == null){
			jButton = new JButton();
			jButton.setText("閉じる");
			// Closing disposes of the dialog. Sort changes need no save step here, because each
			// click already stores them.
			jButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
		}
		return jButton;
	}
	
	
	/**
	 * The Class ButtonColumn.
	 */
	class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor{
		
		/** The Constant LABEL. */
		private static final String LABEL="▲上へ";
		
		
		/** The render button. */
		private final JButton renderButton = new JButton(LABEL);
		
		
		/** The editor button. */
		private final JButton editorButton;
				
		
		/**
		 * Instantiates a new button column.
		 */
		public ButtonColumn(){
			
			// The button only ends editing. The table writes LABEL back into the cell, and the
			// actual move is done by the table's mouse listener.
			editorButton = new JButton(new AbstractAction(LABEL){
				public void actionPerformed(ActionEvent e){
					fireEditingStopped();
				}
			});
			editorButton.setBorder(BorderFactory.createEmptyBorder());
			renderButton.setBorder(BorderFactory.createEmptyBorder());
			editorButton.setFocusPainted(false);
			editorButton.setRolloverEnabled(false);
			renderButton.setToolTipText("ソート条件を上げます。");
			editorButton.setToolTipText("Delete(editorButton)");
			
		}
		
		
		/* (非 Javadoc)
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Disables the top row's button to match the row > 0 check: the first entry has
			// nowhere higher to go.
			if(row == 0){
				renderButton.setEnabled(false);
			}
			else{
				renderButton.setEnabled(true);
			}
			return renderButton;
		}
		
		
		/* (非 Javadoc)
		 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column){
			return editorButton;
		}

		
		/* (非 Javadoc)
		 * @see javax.swing.AbstractCellEditor#getCellEditorValue()
		 */
		public Object getCellEditorValue(){
			return LABEL;
		}
		
		

	}

	
	/**
	 * This method initializes jScrollPane
	 *
	 * @return the j scroll pane
	 */
	private JScrollPane getJScrollPane() {
		// Wraps the table, building it on first use through getJTable.
		if(jScrollPane == null){
			jScrollPane = new JScrollPane();
			jScrollPane.setPreferredSize(new Dimension(300, 120));
			jScrollPane.setViewportView(getJTable());
		}
		return jScrollPane;
	}


	/* (非 Javadoc)
	 * @see jp.brisalor.cam.ui.swing.common.dialog.CommonDialog#helpURL()
	 */
	protected String helpURL() {
		return "http://help.example/blog-entry-61.html";
	}
	
	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		// A right-aligned row holding the close button and the help label supplied by
		// CommonDialog.
		if (jPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(java.awt.FlowLayout.RIGHT);
			jPanel = new JPanel();
			jPanel.setLayout(flowLayout);
			jPanel.add(getJButton(), null);
			jPanel.add(getHelpLabel());
		}
		return jPanel;
	}

}
