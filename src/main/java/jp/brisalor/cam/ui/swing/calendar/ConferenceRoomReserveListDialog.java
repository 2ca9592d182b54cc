/*
 * Shows the conference-room bookings held in reserveMap as a table with one row per booking,
 * newest date key first, and lets the current user cancel their own bookings from the last column.
 * addRows and serchActionPerformed both clear the model and refill it through addBean, which puts
 * the CalendarBean itself in model column 4. The mouse listener, the Renderer and the ButtonColumn
 * all read that column back from the row's data vector. Cancelling or pressing the refresh button
 * disposes the dialog; refresh then refetches the month's bookings on a separate thread.
 */
package jp.brisalor.cam.ui.swing.calendar;

import app.swing.component.IconButton;
import app.util.CollectionsUtil;
import app.util.DateUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.conferenceroom.ConferenceRoomBean;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.common.table.ColumnBean;
import jp.brisalor.cam.ui.swing.common.table.TableInnerDialog;

/**
 * 会議室の予約状況情報一覧ダイアログクラスです
 */
public class ConferenceRoomReserveListDialog extends TableInnerDialog {
	
	/** 会議室の予約一覧情報を持つマップです */
	public Map reserveMap;
	
	/**
	 * A single instance is both renderer and editor for column 4, so the cell that is drawn and
	 * the cell that is clicked are the same button object.
	 */
	private ButtonColumn buttonColumn = new ButtonColumn();
	
	private static final long serialVersionUID = 1L;
	
	private JPanel btmPanel = null;
	
	private JButton jButton = null;
	
	private JPanel jPanel = null;
	
	private JButton refleshButton = null;
	/**
	 * コンストラクタです。
	 */
	public ConferenceRoomReserveListDialog(){
		super(Main.getInstance(),false);
	}
	/**
	 * 初期化処理です。
	 */
	@Override
	public void initialize(){

		// The search hint is assigned before the base initialize runs, so it is already in place
		// while the base dialog is built.
		serchHint = SERCH_COMMENT;
		super.initialize();
		serchPanel.setPreferredSize(new Dimension(500,40));
		serchPanel.add(getRefleshButton());
		int y = CalendarUtil.getMainCalendarPane().getCurrentYear();
		int m = CalendarUtil.getMainCalendarPane().getCurrentMon();
		// Day 01 is appended only so DateUtil can parse a full date; the title shows just year and
		// month, e.g. year 2 and month 3 give "0002年03月" style output from "2/3/01".
		String str = y+"/"+m+"/01";
		str = DateUtil.toStringDate(str,"yyyy年MM月");
		setTitle("会議室予約状況の一覧　" +str);
		setSize(650,500);
		jScrollPane.setPreferredSize(new Dimension(550,400));
		jTable.setRowHeight(20);
		
		Renderer tr = new Renderer();
		jTable.setDefaultRenderer(Object.class, tr);
		// Only clicks on rows whose 登録者 column equals the current user's name do anything, and
		// only column 4 triggers a cancel; the row is taken from the first selected row converted
		// to model order.
		jTable.addMouseListener(new MouseInputAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				int col   = jTable.convertColumnIndexToModel(jTable.columnAtPoint(e.getPoint()));
				int[] index = convertRowIndexToModel();
				int row   = index[0];
				Vector vector = getTableModel().getDataVector();
				Vector vec = (Vector)vector.get(row);
				String user = (String)vec.get(3);
				if(! UserManager.currentUser().getUserName().equals(user)){
					return;
				}
				if(col == 4){
					String date = (String)vec.get(0);
					String name = (String)vec.get(1);
					int ret = MsgDialog.showOptionDialog(jTable,date + " の 「" + name + "」の予約を取り消しますか？");
					// Any answer other than 0 from the option dialog leaves the booking untouched.
					if(ret != 0){
						return;
					}
					CalendarBean bean = (CalendarBean)vec.get(4);
					final CalendarContainer container = CalendarUtil.getContainer(bean.getDateCalendar());
					// The booking is looked up in the user's own calendar container to decide how
					// it is cancelled: one that is not tied to a schedule of the user is cancelled
					// directly with type 2, which ConferenceRoomReserveSendUDP.execute handles as
					// a removal.
					CalendarBean myBean = container.getCalendarBean(bean.getDate(), bean.getID());
					if(myBean == null){
						CalendarUtil.updConferenceRoom(bean,2);
					} else {
						//自分のスケジュールに紐付く予約は、スケジュールの修正画面から取り消してもらう。
						MsgDialog.showInfoMessageStop(jTable,"","会議室予約の取消しは、スケジュールの修正画面で\n「会議室を予約」のチェックをオフにして変更を実行してください。");
						// A booking linked to the user's schedule is cancelled by opening the
						// schedule dialog in mode 1 instead; when that dialog closes, the month's
						// list is refetched and the table rows are rebuilt.
						JDialog d = CalendarUtil.showScheduleDialog(1,myBean);
						d.addWindowListener(new WindowAdapter(){
							@Override
							public void windowClosed(WindowEvent e) {
								ConferenceRoomGetList.getGetConferenceRoomReserveList(container.getYyyyMM());
								getTableModel().setRowCount(0);
								addRows();
								PopupView.showAutoDispose("最新の会議室予約状況を表示しました。");
							}
						});
					}

					// The dialog is disposed on both branches, so a new list has to be opened to
					// see the result.
					dispose();
				}
			}
		});
		// Column 4 gets a fixed width of 100 and uses buttonColumn to draw and edit its cells; the
		// other columns only get minimum widths.
		TableColumn col = null;
		col = jTable.getColumnModel().getColumn(0);
		col.setMinWidth(70);
		col = jTable.getColumnModel().getColumn(1);
		col.setMinWidth(100);
		col = jTable.getColumnModel().getColumn(2);
		col.setMinWidth(80);
		col = jTable.getColumnModel().getColumn(3);
		col.setMinWidth(90);
		col = jTable.getColumnModel().getColumn(4);
		col.setMinWidth(100);
		col.setMaxWidth(100);
		col.setCellRenderer(buttonColumn);
		col.setCellEditor(buttonColumn);
	}
	/**
	 * テーブルにモデルを直接設定します。
	 * @param model
	 */
	@Override
	protected void setTableSorter(DefaultTableModel model)
	{
		// The model is set without a sorter, so view and model row order only differ if something
		// else installs one.
		jTable.setModel(model);
	}
	/**
	 * getTableModel
	 * @return テーブルモデル
	 */
	@Override
	protected DefaultTableModel getTableModel() 
	{
		DefaultTableModel model = (DefaultTableModel)jTable.getModel();
		return model;
	}
	/**
	 * @param row
	 * @param column
	 * @return 常にfalseです。
	 */
	@Override
	public boolean isTableCellEditable(int row, int column) {
		// Always false, so no cell in this table is editable through this check, including the
		// button column.
		return false;
	}
	/**
	 * パネルを構成します。
	 */
	@Override
	protected JPanel getJContentPane() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new BorderLayout());
			centerPanel.add(getTablePanel(), BorderLayout.CENTER);
			centerPanel.add(getBtmPanel(), BorderLayout.SOUTH);
		}
		return centerPanel;
	}
	/**
	 * テーブルに行を追加します。
	 */
	@Override
	protected void addRows()
	{
		// Keys are copied into a TreeMap to sort them, then reversed, so the greatest key string
		// comes first; with keys "A" and "B", rows for "B" are added before rows for "A".
		getTableModel().setRowCount(0);
		List list = new ArrayList(new TreeMap(reserveMap).keySet());
		Collections.reverse(list);
		for(Iterator ite1 = list.iterator();ite1.hasNext();){
			String key = (String)ite1.next();
			ArrayList alist = (ArrayList)reserveMap.get(key);
			for(Iterator ite2 = alist.iterator();ite2.hasNext();){
				ConferenceRoomBean b = (ConferenceRoomBean)ite2.next();
				addBean(key, b);
			}
		}
	}
	/**
	 * 会議室の予約ごとに1行ずつテーブルへ追加します。
	 * @param key 日付
	 * @param b 会議室情報
	 */
	private void addBean(String key, ConferenceRoomBean b)
	{
		// A room bean can hold several bookings on one date, and each becomes its own row.
		List list = b.getCalendarBeanList();
		for(Iterator ite3 = list.iterator();ite3.hasNext();){
			CalendarBean bean = (CalendarBean)ite3.next();
			StringBuffer buffer = new StringBuffer();
			if(bean.isAllDay()){
				buffer.append("終日");
			} else {
				buffer.append(bean.getTimeFrom()+"～"+bean.getTimeTo());
			}
			String username = "";
			// If the user ID cannot be resolved, the exception is swallowed and the 登録者 cell stays
			// empty, so such rows never match the current user and get no cancel button.
			try{
				String userid = CalendarBean.getUserIDFromID(bean.getID());
				username = UserManager.get(userid).getUserName();
			}catch(Exception e){
				
			}
			// Cell order must match getColumnList, and index 3 (user name) and index 4 (the
			// CalendarBean) are read back by position elsewhere in this class.
			getTableModel().addRow(new Object[]{
					 DateUtil.toStringDate(key,"yyyy/MM/dd")	
					,b.getName()
					,buffer.toString()
					,username
					,bean
					});
		}
	}
	private JPanel getBtmPanel() {
		if(btmPanel == null){
			btmPanel = new JPanel();
			// The nested getBtmPanel call returns the panel just created, because btmPanel is no
			// longer null at this point.
			btmPanel.setLayout(new BoxLayout(getBtmPanel(), BoxLayout.Y_AXIS));
			btmPanel.setPreferredSize(new Dimension(100, 70));
			btmPanel.add(getJPanel(), null);
		}
		return btmPanel;
	}
	private JButton getJButton() {
		if(jButton == null){
			jButton = new JButton();
			jButton.setText("閉じる");
			jButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e){
					dispose();
				}
			});
		}
		return jButton;
	}
	@Override
	protected String helpURL() {
		return "http://help.example/blog-entry-109.html#list";
	}
	private JPanel getJPanel() {
		if(jPanel == null){
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			jPanel = new JPanel();
			jPanel.setLayout(flowLayout);
			jPanel.add(getJButton(), null);
			jPanel.add(getHelpLabel());
		}
		return jPanel;
	}
	/**
	 * テーブルの表示項目に関する情報を持つListを設定します。
	 * @return コラム情報　ID：タイトルの表示文字列
	 */
	@Override
	protected List getColumnList()
	{
		// A new list is built on each call, and Renderer calls this for every cell it paints.
		ArrayList columnList = new ArrayList();
		ColumnBean bean = null;
		bean = new ColumnBean("日付",String.class,SwingConstants.LEFT);
		columnList.add(bean);
		bean = new ColumnBean("会議室・施設名",String.class,SwingConstants.LEFT);
		columnList.add(bean);
		bean = new ColumnBean("予約時刻",String.class,SwingConstants.LEFT);
		columnList.add(bean);
		bean = new ColumnBean("登録者",String.class,SwingConstants.LEFT);
		columnList.add(bean);
		bean = new ColumnBean("取消",JButton.class,SwingConstants.LEFT);
		columnList.add(bean);
		return columnList;
	}
	/**
	 * 検索文字列に一致する予約だけをテーブルに表示します。
	 * @param text 検索フィールドの入力文字列
	 * @param e キーイベント
	 */
	@Override
	protected void serchActionPerformed(String text, KeyEvent e){
		// Matching is done per room and date: the search string joins the room name, the formatted
		// date and every booking's user name and time, so one matching booking brings in all
		// bookings of that room on that date.
		getTableModel().setRowCount(0);
		List plist = new ArrayList(new TreeMap(reserveMap).keySet());
		Collections.reverse(plist);
		for(Iterator ite1 = plist.iterator();ite1.hasNext();){
			String key = (String)ite1.next();
			ArrayList alist = (ArrayList)reserveMap.get(key);
			for(Iterator ite2 = alist.iterator();ite2.hasNext();){
				ConferenceRoomBean b = (ConferenceRoomBean)ite2.next();
				String username = "";
				List list = b.getCalendarBeanList();
				for(Iterator ite3 = list.iterator();ite3.hasNext();){
					CalendarBean bean = (CalendarBean)ite3.next();
					try{
						String userid = CalendarBean.getUserIDFromID(bean.getID());
						username += " " + UserManager.get(userid).getUserName();
						username += " " + bean.getTimeStr();
					}catch(Exception e1){
						
					}
				}
				String serchstr = b.getName()+" "+DateUtil.toStringDate(key,"yyyy/MM/dd")+" "+username;
				// The text is matched as a case-insensitive substring, so an empty text is
				// expected to match every room.
				if(StringUtil.indexOfIgnoreCase(serchstr, text) == -1){
					continue;
				}
				addBean(key, b);
			}
		}
	}
	
	
	/**
	 * Renders a 予約を取消 button only on rows whose 登録者 equals the current user and a "-" label on all
	 * other rows; pressing the editor button just ends editing.
	 */
	class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
		private static final String LABEL = "予約を取消";
		private final JButton renderButton = new JButton(LABEL);
		private final JButton editorButton;
		private final JLabel label;
		public ButtonColumn() {
			super();
			label = new JLabel("-");
			editorButton = new JButton(new AbstractAction(LABEL) {
				@Override
				public void actionPerformed(ActionEvent e) {
					fireEditingStopped();
				}
			});
			editorButton.setBorder(BorderFactory.createEmptyBorder());
			renderButton.setBorder(BorderFactory.createEmptyBorder());
			editorButton.setFocusPainted(false);
			editorButton.setRolloverEnabled(false);
			label.setHorizontalTextPosition(SwingConstants.CENTER);
		}
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// The row index is used on the model data vector directly, with no view-to-model
			// conversion.
			Vector vector = getTableModel().getDataVector();
			Vector vec = (Vector)vector.get(row);
			String user = (String)vec.get(3);
			if(UserManager.currentUser().getUserName().equals(user)){
				return renderButton;
			}			
			return label;
		}
		@Override		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			return editorButton;
		}
		@Override
		public Object getCellEditorValue() {
			// The editor value is always the button label, not the CalendarBean already in the
			// cell.
			return LABEL;
		}
	}
	class Renderer extends JLabel implements TableCellRenderer {
	     /**
	      * Today's date is captured once, when the renderer is created, and is not updated while
	      * the dialog stays open.
	      */
	     String today = DateUtil.getStrToday8();
	     public Renderer(){
	         this.setOpaque(true);
	         this.setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 5 ) );
	     }
	     @Override
	     public Component getTableCellRendererComponent(
	         JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	     {
	         if (isSelected) {
	             setForeground(table.getSelectionForeground());
	             setBackground(table.getSelectionBackground());
	         } else {
	             setForeground(table.getForeground());
		         // Even rows get the inactive caption colour and odd rows the table background,
		         // giving striped rows.
		         if ((row % 2) == 0) {
		             this.setBackground( CAMConst.inactiveCaptionColor );
		         } else {
		             this.setBackground( table.getBackground() );
		         }
		         // The view-to-model row conversion is only done on Java 1.6 and later, where
		         // JTable provides convertRowIndexToModel.
		         if(RuntimeUtils.isJava16Above()){
		        	 row = table.convertRowIndexToModel(row);
		         }
		         Vector vector = getTableModel().getDataVector();
		         Vector vec = (Vector)vector.get(row);
		         CalendarBean bean = (CalendarBean)vec.get(4);
		         // 過去日の予約はグレーで表示する
		         if(today.compareTo(bean.getDate()) > 0){
		        	 this.setBackground(Color.lightGray);
		         }
	         }
	 		int sortedColumn = table.convertColumnIndexToModel(column);
			// Alignment comes from the ColumnBean at the model column index, so it follows the
			// column even if the user moves it.
			if(CollectionsUtil.isExist(getColumnList())){
				ColumnBean bean = (ColumnBean)getColumnList().get(sortedColumn);
				this.setHorizontalAlignment(bean.getHorizontalAlignment());
			}
	         this.setFont(table.getFont());
	         this.setText((value ==null) ? "" : value.toString() );
	
	         return this;
	     }
	}
	private JButton getRefleshButton() {
		if(refleshButton == null){
			refleshButton = new IconButton();
			refleshButton.setText("最新表示");
			refleshButton.setIcon(ImageRegistry.getImageIcon("docshare_refresh.png"));
			refleshButton.setPreferredSize(new Dimension(120, 22));
			refleshButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e){
					// The dialog closes at once, and the month shown in the main calendar is
					// refetched on a new thread so the Swing event thread is not blocked.
					dispose();
					Thread t = new Thread(){
						@Override
						public void run() {
							String yyyyMM = DateUtil.toStringDate(CalendarUtil.getMainCalendarPane().calender,"yyyyMM");
							ConferenceRoomGetList.getGetConferenceRoomReserveList(yyyyMM);
						}
					};
					t.start();
				}
			});
		}
		return refleshButton;
	}
}
