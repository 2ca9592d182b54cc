/*
 * Lists the sticky-note memos held in the shared Fusen.memoList in a table, newest first, and lets
 * the user flash a note's window, show or hide notes, delete them, or copy a note's text and
 * attachments into the main input panel. fList is a sortable copy of the memo set, and it is
 * rebuilt after deletions. addRows and serchActionPerformed refill the table model and keep
 * modelCopyList in step with it, so a model row index finds its MemoBean. Visibility changes and
 * deletions are written back through XMLPersistence.storeAsync.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.util.CollectionsUtil;
import app.util.DateUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.MemoList;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.bean.MemoBean;
import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ui.swing.Fusen;
import jp.brisalor.cam.ui.swing.InputPanel;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.table.ColumnBean;
import jp.brisalor.cam.ui.swing.common.table.TableInnerDialog;

public class FusenListDialog extends TableInnerDialog {

    /**
     * Holds the same MemoList object as Fusen.memoList, so removing a bean here removes it from
     * the list every other user of Fusen.memoList sees.
     */
    private MemoList memoSet = jp.brisalor.cam.ui.swing.Fusen.memoList;
    /***
     * 一覧表示用のリスト。
     */
    private ArrayList fList;
    /**
     * Entry i is the MemoBean shown in table model row i. It is cleared together with the model
     * and appended in addMsgBean right after each row, which keeps the two aligned.
     */
    private Vector modelCopyList = new Vector();
    /**
     * Filled once in the static block and shared by every dialog instance. Its order must match
     * the order of values added in addMsgBean.
     */
    private static ArrayList columnList = new ArrayList();
    /**
     * Parses stored time strings that end in a zone offset; addMsgBean reformats them without the
     * offset for display.
     */
    private static SimpleDateFormat format = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm:ss Z");

    /**
     * This is the default constructor
     */
    public FusenListDialog() {
        super();
        // Copies the memo set into a list so that addRows can sort it without reordering the
        // shared set.
        fList = new ArrayList(memoSet);
        setModal(false);
    }

    public FusenListDialog(Frame owner, boolean modal) {
        super(owner, modal);
        // The icon is set on the owner frame, not on this dialog.
        owner.setIconImage(ImageRegistry.getImage("fusenList.png"));
        fList = new ArrayList(memoSet);
    }

    protected String helpURL() {
        return "http://help.example/blog-entry-54.html#fusenList";
    }

    /**
     * This method initializes this
     * 
     * @return void
     */
    public void initialize() {
        Fusen.allVisible(true);
        Fusen.load();

        this.tableComments.add("結果レコードを右クリックでポップアップメニューを表示");

        this.setTitle("付箋一覧");
        this.setActionName(this.getTitle());
        this.setDesc("付箋の表示／非表示の状態を設定します。ここでの設定は再起動後も有効です。");

        super.initialize();

        this.setSize(700, 450);

        centerPanel.add(getTablePanel());

        centerPanel.setBorder(CAMConst.emptyBorder7);

        this.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent e) {
                jp.brisalor.cam.ui.swing.common.dialog.PopupView.viewDispose();
            }
        });

        // A right click opens a context menu offset 30 pixels right and 5 down from the cursor. A
        // left click flashes the note of the first selected row; it returns early when nothing is
        // selected.
        jTable.addMouseListener(new javax.swing.event.MouseInputAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    JPopupMenu menu = FusenListDialog.this.getJPopupMenu();
                    // The menu is rebuilt on each right click, so its show/hide entry reflects the
                    // first selected note's current state.
                    menu.show((Component) e.getSource(), e.getX() + 30, e.getY()
                            + 5);
                } else if (SwingUtilities.isLeftMouseButton(e)) {
                    int[] index = FusenListDialog.this.convertRowIndexToModel();
                    if (index.length == 0) {
                        return;
                    }
                    FusenListDialog.this.showPopup(index[0]);
                }
            }
        });

        // Intermediate events sent while a selection is still adjusting are ignored, so a drag
        // flashes a note only once. View indices are converted to model indices before they are
        // used with modelCopyList.
        jTable.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    public void valueChanged(javax.swing.event.ListSelectionEvent e) {
                        int[] index = FusenListDialog.this.jTable.getSelectedRows();
                        if (index.length > 0 && !e.getValueIsAdjusting()) {
                            index = FusenListDialog.this.convertRowIndexToModel();
                            FusenListDialog.this.showPopup(index[0]);
                        }
                    }
                });

    }

    private void showPopup(int index) {
        // index is a model row index, resolved to its bean through modelCopyList and then to its
        // note window through Fusen.fusenMap.
        final MemoBean b = (MemoBean) modelCopyList.get(index);
        final Fusen f = (Fusen) Fusen.fusenMap.get(b);

        // Nothing flashes when the bean has no window in the map or the note is hidden.
        if( f == null || b.isVisible() == false){
            return;
        }

        // ToFrontする
        f.toFront();
        // Blinks the note's text pane. Each step is handed to RuntimeUtils.updateUI with 500,
        // nested so the steps run in order: orange now, own colour, orange, then own colour again.
        f.getJTextPane().setBackground(CAMConst.orangeColor);
        RuntimeUtils.updateUI(new Runnable(){
            public void run(){
                f.getJTextPane().setBackground(b.getBackgroundColor());
                RuntimeUtils.updateUI(new Runnable(){
                    public void run(){
                        f.getJTextPane().setBackground(CAMConst.orangeColor);
                        RuntimeUtils.updateUI(new Runnable(){
                            public void run(){
                                f.getJTextPane().setBackground(b.getBackgroundColor());
                            }
                        }, 500);
                    }
                }, 500);
            }
        }, 500);
    }

    protected void initTable() {
        super.initTable();

        // A double click copies the first selected note into the input panel, and copy then
        // disposes this dialog. This listener is in addition to the click listener added in
        // initialize, so both run on the same clicks.
        jTable.addMouseListener(new MouseInputAdapter() {
            public void mouseClicked(MouseEvent me) {
                if (me.getClickCount() == 2) {
                    FusenListDialog.this.copy();
                } else {
                    super.mouseClicked(me);
                }
            }
        });
        this.jTable.setRowHeight(21);
    }

    /**
     * Every cell is read-only; all changes go through the popup menu and the buttons.
     */
    public boolean isTableCellEditable(int row, int column) {
        return false;
    }

    static {
        // Defines the four columns: creation date, content, attachments and display state, in the
        // order addMsgBean fills them.
        ColumnBean bean = null;
        bean = new ColumnBean("作成日");
        columnList.add(bean);

        bean = new ColumnBean("内容");
        columnList.add(bean);

        bean = new ColumnBean("添付ファイル");
        columnList.add(bean);

        bean = new ColumnBean("表示");
        columnList.add(bean);

        // compare is declared further down without an initializer, so the comparator assigned here
        // is the value it keeps.
        compare = new TimeComparator();
    }

    /**
     * 付箋の情報をテーブルモデルに追加する。
     */
    @SuppressWarnings("unchecked")
	protected void addRows() {
        // The model and modelCopyList are cleared together so that row indices start aligned at
        // zero.
        DefaultTableModel model = this.getTableModel();
        model.setRowCount(0);
        modelCopyList.clear();

        // ソートする。
        Collections.sort(fList, compare);

        Iterator iterator = fList.iterator();
        while (iterator.hasNext()) {
            MemoBean element = (MemoBean) iterator.next();
            addMsgBean(model, element);
        }

        // カラムサイズの設定
        TableColumn col = null;
        // Column widths are reapplied on every refill. The date column is fixed at 140 and the
        // display column at 70; content and attachments only get minimum widths and may grow.
        col = jTable.getColumnModel().getColumn(0);
        col.setMinWidth(140);
        col.setMaxWidth(140);

        col = jTable.getColumnModel().getColumn(1);
        col.setMinWidth(210);
        col.setResizable(true);

        col = jTable.getColumnModel().getColumn(2);
        col.setMinWidth(100);
        col.setResizable(true);

        col = jTable.getColumnModel().getColumn(3);
        col.setMinWidth(70);
        col.setMaxWidth(70);

    }

    private static TimeComparator compare;

    /** 付箋を作成日時の新しい順に並べる比較クラス */
    private static class TimeComparator implements Comparator {
        /**
         * Compares the raw time strings with the arguments swapped (m1 against m0), so the larger
         * string sorts first. With the fixed-width yyyy/MM/dd HH:mm:ss prefix, that puts later
         * creation times first.
         */
        public int compare(Object o0, Object o1) {
            MemoBean m0 = (MemoBean) o0;
            MemoBean m1 = (MemoBean) o1;

            return m1.getInnerMsg().getTime().compareTo(
                    m0.getInnerMsg().getTime());
        }
    }

    /**
     * Builds one row in column order. When the stored time cannot be parsed, the date cell shows
     * "-" instead of failing.
     */
    private void addMsgBean(DefaultTableModel model, MemoBean element) {
        Vector v = new Vector();
        try {
            Date d = format.parse(element.getInnerMsg().getTime());
            v.add(DateUtil.toStringDate(d, "yyyy/MM/dd HH:mm:ss"));
        } catch (ParseException e) {
            v.add("-");
        }
        v.add(element.getInnerMsg().getMessage());
        v.add(this.getFilePathList(element));
        v.add(element.isVisible() ? "表示" : "非表示");
        model.addRow(v);
        // Added only after model.addRow, so row n and modelCopyList entry n always refer to the
        // same bean.
        modelCopyList.add(element);
    }

    /* カラムリストをリターンします。 */
    protected List getColumnList() {
        return columnList;
    }

    /**
     * 条件にマッチしたものを検索します。
     */
    protected void serchActionPerformed(String s, KeyEvent e) {
        // Rebuilds the table with only the notes whose text matches, keeping fList's current
        // order. The KeyEvent argument is not read, which lets setFusenVisible pass null.
        DefaultTableModel model = this.getTableModel();
        model.setRowCount(0);
        modelCopyList.clear();

        MemoBean element;

        Iterator itr = fList.iterator();
        while (itr.hasNext()) {
            element = (MemoBean) itr.next();

            String str = element.getInnerMsg().getMessage();
            // The message and the attachment paths are joined without a separator, so a match can
            // span the end of the message and the start of the first path.
            str = str + getFilePathList(element);
            // A note matches when s appears anywhere in the joined text, ignoring case; other
            // notes are skipped.
            if (StringUtil.indexOfIgnoreCase(str, s) == -1) {
                continue;
            }
            this.addMsgBean(model, element);
        }

    }

    private JPopupMenu getJPopupMenu() {
        JPopupMenu jPopupMenu = new JPopupMenu();
        int[] rows = this.convertRowIndexToModel();
        // Only the first selected row decides whether the menu offers hide or show, although the
        // chosen action applies to every selected row.
        MemoBean b = (MemoBean) modelCopyList.get(rows[0]);

        if (b.isVisible()) {
            jPopupMenu.add(getNoVisibleItem());
        } else {
            jPopupMenu.add(getVisivleItem());
        }

        jPopupMenu.add(getCreateMsgItem());
        jPopupMenu.add(this.getDeleteItem());
        return jPopupMenu;
    }

    private JMenuItem createMsgItem = null;

    /**
     * Copies the first selected note into the input panel, the same as a double click, after
     * confirmIfShowSort allows it.
     */
    private JMenuItem getCreateMsgItem() {
        if (createMsgItem == null) {
            createMsgItem = new JMenuItem();
            createMsgItem.setText("メッセージ作成");
            createMsgItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    if (!FusenListDialog.this
                            .confirmIfShowSort(finishButton)) {
                        return;
                    }
                    FusenListDialog.this.copy();
                    Main.active();
                }
            });
        }
        return createMsgItem;
    }

    private JMenuItem deleteItem = null;

    private JMenuItem getDeleteItem() {
        if (deleteItem == null) {
            deleteItem = new JMenuItem();
            deleteItem.setText("削除");
            deleteItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    if (!FusenListDialog.this
                            .confirmIfShowSort(finishButton)) {
                        return;
                    }

                    // Rows are removed from the highest index down. removeRow shifts later rows in
                    // the model but modelCopyList is not shrunk, so going downward keeps each
                    // remaining lower index valid for both.
                    int[] rows = FusenListDialog.this.convertRowIndexToModel();
                    for (int i = rows.length - 1; i >= 0; i--) {
                        int index = rows[i];

                        MemoBean b = (MemoBean) modelCopyList
                                .get(index);

                        // テーブルから削除
                        FusenListDialog.this.getTableModel().removeRow(index);
                        // 実際のメモ付箋から削除
                        Fusen f = (Fusen) jp.brisalor.cam.ui.swing.Fusen.fusenMap
                                .get(b);
                        // Each deletion closes the note's window and removes the bean from the
                        // shared memo set, not only from the table.
                        f.remove();
                        // memoListから削除
                        memoSet.remove(b);
                    }

                    // 新しい一覧表示用リストを作成
                    fList = new ArrayList(memoSet);

                    // テーブルの再描画
                    FusenListDialog.this.addRows();
                    // MemoListを永続化
                    XMLPersistence.storeAsync(memoSet);

                }
            });
        }
        return deleteItem;
    }

    /**
     * Uses only the first selected row. The input panel's doAfter runs before the text is
     * replaced, and attachments are transferred only when the note has some.
     */
    private void copy() {
        int[] index = this.convertRowIndexToModel();

        if (index.length > 0) {
            MemoBean bean = (MemoBean) modelCopyList.get(index[0]);
            InputPanel i = Main.getInstance().getInputPanel();
            i.doAfter(); // 前処理
            i.getJTextPane().setText(bean.getInnerMsg().getMessage());
            // Attached処理
            ArrayList al = bean.getInnerMsg().getAttachments();
            if (CollectionsUtil.isExist(al)) {
                i.message.setAttachments(al);
                i.showAttachedButton();
            }

            Main.active();
            // Closing the list after copying hands focus to the activated main window.
            this.dispose();
        }
    }

    private JMenuItem visivleItem = null;

    private JMenuItem getVisivleItem() {
        if (visivleItem == null) {
            visivleItem = new JMenuItem();
            visivleItem.setText("表示");
            visivleItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    FusenListDialog.this.setFusenVisible(true);
                }
            });
        }
        return visivleItem;
    }

    private JMenuItem noVisibleItem = null;

    private JMenuItem getNoVisibleItem() {
        if (noVisibleItem == null) {
            noVisibleItem = new JMenuItem();
            noVisibleItem.setText("非表示");
            noVisibleItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    FusenListDialog.this.setFusenVisible(false);
                }
            });
        }
        return noVisibleItem;
    }

    /**
     * Applies the new visibility to every selected row, both on the bean and on its note window.
     */
    private void setFusenVisible(boolean b) {
        if (!FusenListDialog.this.confirmIfShowSort(this)) {
            return;
        }

        int[] rows = this.convertRowIndexToModel();
        for (int i = 0; i < rows.length; i++) {
            MemoBean bean = (MemoBean) modelCopyList.get(rows[i]);
            bean.setVisible(b);
            Fusen f = (Fusen) jp.brisalor.cam.ui.swing.Fusen.fusenMap.get(bean);
            f.setVisible(b);
        }

        // 表示の切り替え
        if (StringUtil.isExist(this.serchTextField.getText())) {
            serchActionPerformed(serchTextField.getText(), null);
        } else {
            addRows();
        }
        // Persists the changed visibility flags of the shared memo set.
        XMLPersistence.storeAsync(memoSet);
    }

    private JPanel southPanel = null;
    private JButton finishButton = null;

    protected JPanel getSouthPanel() {
        if (this.southPanel == null) {
            this.southPanel = new JPanel();
            // Buttons are added in this order: show all, hide all, close.
            this.southPanel.setSize(new java.awt.Dimension(105, 64));
            this.southPanel.add(getAllVisibleButton(), null);
            this.southPanel.add(getAllNoVisibleButton(), null);
            this.southPanel.add(getFinishButton(), null);
        }
        return this.southPanel;
    }

    private JButton getFinishButton() {
        if (this.finishButton == null) {
            this.finishButton = new JButton();
            this.finishButton.setText("閉じる");
            this.finishButton
                    .addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent e) {
                            FusenListDialog.this.dispose();
                        }
                    });
        }
        return finishButton;
    }

    private JButton allVisibleButton = null;

    private JButton getAllVisibleButton() {
        if (allVisibleButton == null) {
            allVisibleButton = new JButton();
            allVisibleButton.setText("全て表示");
            allVisibleButton
                    .addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(
                                java.awt.event.ActionEvent e) {
                            FusenListDialog.this.allVisible(true);
                        }
                    });
        }
        return allVisibleButton;
    }

    private JButton allNoVisibleButton = null;

    private JButton getAllNoVisibleButton() {
        if (allNoVisibleButton == null) {
            allNoVisibleButton = new JButton();
            allNoVisibleButton.setText("全て非表示");
            allNoVisibleButton
                    .addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(
                                java.awt.event.ActionEvent e) {
                            FusenListDialog.this.allVisible(false);
                        }
                    });
        }
        return allNoVisibleButton;
    }

    /**
     * Goes through all of fList, including notes filtered out by a search. Each call to addRows
     * shows the full, unfiltered list again.
     */
    private void allVisible(boolean b) {
        for (int i = 0; i < fList.size(); i++) {
            MemoBean bean = (MemoBean) fList.get(i);
            bean.setVisible(b);
            Fusen f = (Fusen) jp.brisalor.cam.ui.swing.Fusen.fusenMap.get(bean);
            f.setVisible(b);

            addRows();
        }

        // A single save of the whole memo set once every note has been updated.
        XMLPersistence.storeAsync(memoSet);
    }

    /**
     * 添付ファイル一覧をカンマ区切り文字列で返す
     */
    private String getFilePathList(MemoBean bean) {
        // Appends each attachment's absolute path followed by a comma; for files a and b in /x
        // this gives "/x/a,/x/b,". A note with no attachments gives "". The result serves both as
        // the attachments cell and as search text.
        StringBuffer b = new StringBuffer();
        List list = bean.getInnerMsg().getAttachments();
        for (Iterator itr = list.iterator(); itr.hasNext();) {
            AttachedFile file = (AttachedFile) itr.next();
            b.append(file.getFile().getAbsoluteFile() + ",");
        }
        return b.toString();
    }

}
